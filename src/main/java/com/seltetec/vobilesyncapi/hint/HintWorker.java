/*
 * Fetches an HLS-style playlist over HTTP and turns it into a Playlist of segments with their
 * durations and URLs plus the media sequence number, and downloads a list of segments to local
 * files. After each segment is written, its local path is stored on the Segment, the worker's hint
 * gets a new timestamp and length, and a "LiveHintAcquiredNotification" is published through
 * ObserverHub. The fields hint, playlist and running are shared with the polling thread in
 * LiveHintProvider, which calls fetchPlaylist, then downloadSegments, then stores the new playlist
 * while running stays true.
 */
package com.seltetec.vobilesyncapi.hint;

import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;
import com.seltetec.vobilesyncapi.utilities.ObserverHub;
import com.seltetec.vobilesyncapi.utilities.http.MultipartRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class HintWorker {
	/**
	 * The hint that is being downloaded DNA records by this worker
	 */
	Hint hint;
	/**
	 * Last playlist fetched by the polling loop; its sequence is the baseline for counting new
	 * segments in the next fetch.
	 */
	Playlist playlist;
	/**
	 * Loop condition of the polling thread; setting it to false ends the loop after the current
	 * pass.
	 */
	boolean running;
	
	HintWorker(Hint hint)
	{
		this.hint = hint;
		this.running = false;
	}
		
	
	/**
	 * Retrieve information of the playlist (hintPlaylistUrl) 
	 * @param hintPlaylistUrl
	 * @return the Playlist
	 */
	static Playlist fetchPlaylist(String hintPlaylistUrl)
	{
		String segBaseUrl = hintPlaylistUrl;
		if(!segBaseUrl.endsWith("/"))
		{
			int loc = segBaseUrl.lastIndexOf("/");
			segBaseUrl = segBaseUrl.substring(0, loc + 1);
		}
		
		Playlist returnValue = new Playlist();
		
		try {
			String playlistTxt = "";
			// If no connection is returned, playlistTxt stays empty, so the parse below yields no
			// segments.
			HttpURLConnection conn = MultipartRequest.connect(hintPlaylistUrl, null, null);
			if(conn != null)
			{
				try (InputStream in = conn.getInputStream()) {
			
		
				StringBuilder strbuilder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		        String line;
		
		        while((line = reader.readLine()) != null)
		        {
		        	// Each line is re-terminated with "\n" so the text can be split back into
		        	// lines below.
		        	strbuilder.append(line + "\n");
		        }
		        
		        /*
		         * #EXTM3U
				#EXT-X-VERSION:3
				#EXT-X-TARGETDURATION:11
				#EXT-X-DISCONTINUITY
				#EXTINF:10.67000000000000,
				../../../../../../1426.ts
				#EXTINF:10,
				../../../../../../1427.ts
				#EXTINF:10,
				../../../../../../1428.ts
				#EXT-X-ENDLIST
				 */
		        
		        playlistTxt = strbuilder.toString();
		        
				}
				finally
				{
		        conn.disconnect();
				}
			}
	        
	        String[] fields = playlistTxt.split("\n");
	        // isExtmatch is true while a parsed #EXTINF segment is waiting for its URL line.
	        boolean isExtmatch = false;
	        Segment segment = null;
	        ArrayList<Segment> segments = new ArrayList<Segment>();
	        
	        for(String metadata : fields)
	        {
	        	// The first non-blank, non-tag line after a well-formed #EXTINF counts as its segment URL.
	        	if(isExtmatch)
	        	{
	        		if(metadata.trim().isEmpty() || metadata.startsWith("#"))
	        		{
	        			continue;
	        		}
	        		isExtmatch = false;
	        		
	        		String segurl = metadata;
    				if(segurl.startsWith("http") == false)
    				{
    					segurl = segBaseUrl + segurl;
    				}

    				segment.url = segurl;
    				segments.add(segment);    				
    				
    				segment = null;
    				continue;
	        	}
	        	else if(metadata.startsWith("#EXTINF:"))
	        	{
    				segment = new Segment();
    				
    				// Only a line with exactly one colon is used: "#EXTINF:10.67," gives "10.67"
    				// once the trailing comma is removed. A value such as "10,title" fails to
    				// parse and gets duration 0; if the split is not two parts, isExtmatch stays
    				// false and no URL line is ever attached to this segment.
    				String[] content = metadata.split(":");
    				if(content.length == 2)
    				{
    					String value = content[1];
    					if(value.endsWith(","))
    					{
    						value = value.substring(0, value.length() - 1);
    					}
    					
    					try
    					{
    						segment.duration = Float.parseFloat(value);
    					}
    					catch(NumberFormatException e)
    					{
    						segment.duration = 0.0f;
    					}

    					isExtmatch = true;
    				}
	        	}    				    
        		else if(metadata.startsWith("#EXT-X-MEDIA-SEQUENCE:"))
        		{
    				// For example, "#EXT-X-MEDIA-SEQUENCE:1426" sets the playlist sequence to
    				// 1426.
    				String[] content = metadata.split(":");
    				if(content.length == 2)
    				{
    					String value = content[1];    					
    					if(value.endsWith(","))
    					{
    						value = value.substring(0, value.length() - 1);
    					}
    					
    					returnValue.sequence = Integer.parseInt(value);    					
    				}
        		}	        	
	        }
	        
	        // Reached only when no exception is caught; after a caught exception the Playlist is
	        // returned without this assignment.
	        returnValue.segments = segments;
		}
		catch(IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex)
		{
			ex.getLocalizedMessage();
		}

        return returnValue;
	}
	
	
	/**
	 * Returns how many segments were written; an exception on one segment skips it and the loop
	 * goes on with the next.
	 */
	final int downloadSegments(List<Segment> segs, String outputDir)
	{
		int downloadCount = 0;		
		
		for(Segment seg : segs)
		{
			try
			{
				new StringBuilder("Download from ").append(seg.url);
				byte[] adna = MultipartRequest.fetchBytes(seg.url);	
				
				// The file name is the last path token of the URL, e.g. ".../1427.ts" gives
				// "1427.ts".
				String[] tokens = seg.url.split("/");
				String filename = tokens[tokens.length - 1];
				new StringBuilder("got adna (").append(filename).append(" ").append(adna.length).append(")");
			
				String fullpathname = outputDir + filename;
				// A non-empty HintStore.dnaDirectory takes precedence over outputDir; it is joined
				// directly to the file name, so it has to end with a separator.
				if(HintStore.dnaDirectory != null && HintStore.dnaDirectory.length() > 0)
				{
					fullpathname = HintStore.dnaDirectory + filename;					
				}
				
				MediaFileUtils.writeBytesToFile(fullpathname, adna);
				
				seg.path = fullpathname;
				
				// The hint's timestamp and length always describe the most recently written
				// segment.
				if(hint != null)
				{
					hint.setTimestamp(System.currentTimeMillis());
					hint.setLength(adna.length);
				}
				
				JSONObject msg = new JSONObject();
				// A JSONException is ignored, so the published message may lack some of these
				// keys.
				try {
					msg.put("hint", hint);
					msg.put("dnapath", fullpathname);
					msg.put("length", adna.length);
				} catch (JSONException e) {}
				ObserverHub.getInstance().publish("LiveHintAcquiredNotification", msg);

				downloadCount++;
			}
			catch(IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex)
			{
				ex.getLocalizedMessage();
			}
		}
		return downloadCount;
	}	
}

/*
 * Builds hints from the inherited hints JSON array, resolving each entry's "hint" location to a
 * local file path. Locations starting with "http" are cached under the app's files directory in
 * "/store/hints/" and downloaded again when the file is absent or its MD5 is missing from the
 * entry or does not match; such hints get FLAG_FILE priority. Other locations are resolved against
 * the directory of the source configuration's path and get FLAG_ASSET. Each download is bracketed
 * by "will update" and "did update" broadcasts sent through the service context.
 */
package com.seltetec.vobilesyncapi.hint;

import android.content.Context;
import android.content.Intent;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;
import com.seltetec.vobilesyncapi.utilities.http.MultipartRequest;
import com.seltetec.vobilesyncapi.utilities.config.SyncFlagsHigh;
import com.seltetec.vobilesyncapi.utilities.logging.FileLogger;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class NonLiveHintProvider extends HintProvider {
	

	@Override
	protected final ArrayList<Hint> loadHints() throws VobileSyncError
	{
		ArrayList<Hint> hintdata = new ArrayList<Hint>();
		
		try {
			for(int i = 0; i < hints.length(); i++)
			{
				JSONObject hintDesc = hints.getJSONObject(i);
				if(hintDesc.has("hint") && hintDesc.has("content_id"))
				{
					String contentId = hintDesc.getString("content_id");
					Hint hintData = new Hint(contentId);
					// The source configuration's encryption setting is applied to every hint in
					// the list.
					hintData.setEncrypted(sourceConfig.isDataEncrypted());
					
					String hintLocation = hintDesc.getString("hint");					
		
					if(hintLocation.startsWith("http"))
					{
						// Cache directory for remote hints, created on first use.
						String localPath = VobileSyncService.sharedService().getContext().getFilesDir().getAbsolutePath() + "/store/hints/";
						File localDir = new File(localPath);
						if(!localDir.exists())
						{
							localDir.mkdirs();
						}
						
						// The cached file is named after the last URL path token, so two URLs
						// ending in the same name share one cache file.
						String[] tokens = hintLocation.split("/");
						String filename = tokens[tokens.length-1];
						localPath += filename;
						File hintLocalFile = new File(localPath);
						if(!hintLocalFile.exists())
						{
							downloadHint(hintLocation, localPath, filename);
						}
						else
						{
							try
							{
								String md5 = MediaFileUtils.computeFileMd5(hintLocalFile);
								new StringBuilder("MD5 of ").append(localPath).append(" is ").append(md5);
								
								// The cached copy is reused only when the entry has an "md5" and
								// it equals the hash of the file on disk.
								if(!hintDesc.has("md5") || (!md5.equals(hintDesc.getString("md5"))))
								{
									downloadHint(hintLocation, localPath, filename);
								}
							}
							catch(Exception e)
							{
								// Any exception while hashing or downloading again, including one
								// thrown by downloadHint, becomes a HintSourceNotAvailable error
								// naming the file.
								throw new VobileSyncError(
										VobileSyncErrorCode.VobileSyncConfHintSourceNotAvailable, 
										"Failed to process " + filename);
							}
						}
						
						FileLogger.log("NonLiveHintProvider", "Loaded remote hint " + i + " from: " + hintLocation);
						
						hintData.setHintPath(localPath);
						hintData.setPriority(SyncFlagsHigh.FLAG_FILE);
					}
					else
					{
						String[] sourceTokens = sourceConfig.getSource().split("/");
						// Keeps the source path up to its last "/", e.g. "/x/y/config.json" with
						// last token "config.json" (11 chars) gives "/x/y/".
						int loc = sourceConfig.getSource().length() - sourceTokens[sourceTokens.length -1].length();
						String sourcePath = sourceConfig.getSource().substring(0, loc);

						FileLogger.log("NonLiveHintProvider", "Loaded local hint " + i + " from: " + hintLocation);
						
						hintData.setHintPath(sourcePath + hintLocation);
						// Remote hints get FLAG_FILE and local ones FLAG_ASSET.
						hintData.setPriority(SyncFlagsHigh.FLAG_ASSET);
					}
					
					// The timestamp records load time, not the file's age.
					hintData.setTimestamp(System.currentTimeMillis());

					hintdata.add(hintData);
					
				}
			}
		} catch (JSONException e) {
			throw new VobileSyncError(
					VobileSyncErrorCode.VobileSyncServiceLoadHintSourceError, e.getMessage());
		}				
		
		return hintdata;		
	}
	
	/**
	 * Sends the will-update broadcast, downloads to toFilename, then sends the did-update
	 * broadcast. On failure only the first broadcast has been sent; the failure is logged and
	 * rethrown as a VobileSyncError naming hintFilename.
	 */
	private static void downloadHint(String fromUrl, String toFilename, String hintFilename) throws VobileSyncError
	{
		try
		{
			Context context = VobileSyncService.sharedService().getContext();
			
			Intent intent = new Intent();
			intent.setAction(VobileSyncQueryActivityCallbacks.VobileSyncHintWillUpdateNotification);
			intent.putExtra("URL", fromUrl);						
			context.sendBroadcast(intent);
			
			new StringBuilder("Downloading ").append(fromUrl).append(" to ").append(toFilename);
			MultipartRequest.download(toFilename, fromUrl);
			
			Intent msg = new Intent();
			msg.setAction(VobileSyncQueryActivityCallbacks.VobileSyncHintDidUpdateNotification);
			msg.putExtra("URL", fromUrl);
			
			context.sendBroadcast(msg);
			
			FileLogger.log("NonLiveHintProvider", "Updated remote hint " + fromUrl);				
		}
		catch(IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException  ex)
		{
			ex.printStackTrace();
			
			FileLogger.log("NonLiveHintProvider", "Failed to download " + fromUrl);
			
			throw new VobileSyncError(
					VobileSyncErrorCode.VobileSyncConfHintSourceNotAvailable, 
					"Failed to download " + hintFilename); 					
		}		
	}	
	
	/**
	 * No subscriptions or threads are held, so there is nothing to release.
	 */
	@Override
	protected final void releaseResources()
	{
	}
}

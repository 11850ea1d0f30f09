/*
 * Turns the inherited hints JSON array into live hints whose paths are playlist URLs, and ties
 * their download to the query lifecycle through ObserverHub. On a start or resume message, one
 * HintWorker and one background thread are created per hint; each thread fetches the playlist,
 * downloads up to five segments that are new since the previous fetch, and sleeps for the duration
 * of the last listed segment (or 2 seconds if none are listed) before repeating. A stop or pause
 * message, or releaseResources, clears every worker's running flag and drops the list, so each
 * thread ends once it next checks its flag. loadHints has to run first, since it fills liveHints
 * and does the subscribing.
 */
package com.seltetec.vobilesyncapi.hint;

import android.os.Environment;
import android.util.Log;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.internal.BaseQuery;
import com.seltetec.vobilesyncapi.utilities.ObserverHub;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveHintProvider extends HintProvider implements Observer {

	/**
	 * Non-null only while a set of workers has been started; it being non-null is what blocks a
	 * second start.
	 */
	private ArrayList<HintWorker> workers;
	private ArrayList<Hint> liveHints;
	
	@Override
	protected final ArrayList<Hint> loadHints() throws VobileSyncError
	{
		// Entries missing "hint" or "content_id" are skipped; the hint path is the playlist URL
		// exactly as given.
		liveHints = new ArrayList<Hint>();
		
		try {
			for(int i = 0; i < hints.length(); i++)
			{
				JSONObject hintDesc = hints.getJSONObject(i);
				if(hintDesc.has("hint") && hintDesc.has("content_id"))
				{
					String contentId = hintDesc.getString("content_id");
					Hint hintData = new Hint(contentId);
					hintData.setHintPath(hintDesc.getString("hint"));
					liveHints.add(hintData);
				}
			}
		} catch (JSONException e) {
			throw new VobileSyncError(
					VobileSyncErrorCode.VobileSyncServiceLoadHintSourceError, e.getMessage());
		}
		
		// Subscribing only after liveHints is filled means update never walks an unset list.
		ObserverHub.getInstance().subscribe(BaseQuery.VobileSyncQueryDidStartNotification, this);
		ObserverHub.getInstance().subscribe(BaseQuery.VobileSyncQueryDidStopNotification, this);
		ObserverHub.getInstance().subscribe(BaseQuery.VobileSyncQueryDidPauseNotification, this);
		ObserverHub.getInstance().subscribe(BaseQuery.VobileSyncQueryDidResumeNotification, this);
		
		return liveHints;			
	}
	

	/**
	 * Threads are not waited on; each sees running == false only after its current download or
	 * sleep ends.
	 */
	private void releaseWorkers()
	{
		if(workers != null)
		{
			for(HintWorker worker : workers)
			{
				worker.running = false;
			}
			
			workers.clear();
			workers = null;
		}		
	}
	
	@Override
	protected final void releaseResources()
	{
		// Stops delivery of start/stop/pause/resume messages and ends any running workers.
		ObserverHub.getInstance().unsubscribe(BaseQuery.VobileSyncQueryDidStartNotification, this);
		ObserverHub.getInstance().unsubscribe(BaseQuery.VobileSyncQueryDidStopNotification, this);
		ObserverHub.getInstance().unsubscribe(BaseQuery.VobileSyncQueryDidPauseNotification, this);
		ObserverHub.getInstance().unsubscribe(BaseQuery.VobileSyncQueryDidResumeNotification, this);		
		releaseWorkers();
	}
	
	
	@Override
	public final void update(Observable observable, Object data) {
		
		// Every message on the four subscribed topics must carry an ObserverHub.Message, or this
		// cast throws ClassCastException.
		ObserverHub.Message msg = (ObserverHub.Message) data;
		
		if(msg.topic.equals(BaseQuery.VobileSyncQueryDidStartNotification) 
			|| msg.topic.equals(BaseQuery.VobileSyncQueryDidResumeNotification))
		{
			// A start or resume while workers already exist does nothing, so each hint has at most
			// one polling thread per start.
			if(workers == null)
			{
				workers = new ArrayList<HintWorker>();
				
				for(Hint hint : liveHints)
				{
					final HintWorker worker = new HintWorker(hint);
					workers.add(worker);
					
					if(!worker.running)
					{

						worker.running = true;
						(new Thread(new Runnable() {
							
							@Override
							public void run() {
								
								// With no previous playlist the baseline sequence is 0, so the
								// first pass takes the newest segments, up to the caps below.
								worker.playlist = null;
								
								while(worker.running)
								{
									Playlist newPlaylist = HintWorker.fetchPlaylist(worker.hint.getHintPath());
						
									int startOfList = 0;
									if(worker.playlist != null)
									{
										startOfList = worker.playlist.sequence;
									}
									
									// Example: previous sequence 1426, new sequence 1428 with 3
									// segments gives delta 2, so the last 2 segments are
									// downloaded; on the first pass a sequence of 1426 is capped
									// to the list size of 3.
									int deltaLength = newPlaylist.sequence - startOfList;
		
									List<Segment> segsToDownload = null;
									if(newPlaylist.segments != null)
									{
										if(deltaLength > newPlaylist.segments.size())
										{
											deltaLength = newPlaylist.segments.size();
										}
	
										// At most the five newest segments are downloaded per
										// pass.
										if(deltaLength > 5)
										{
											deltaLength = 5;
										}
										
										// A delta of zero or less means no new segments, so
										// nothing is downloaded.
										if(deltaLength > 0)
										{
											segsToDownload = newPlaylist.segments.subList(newPlaylist.segments.size() - deltaLength, newPlaylist.segments.size());
										}
										else
										{
											segsToDownload = new ArrayList<Segment>();
										}
									}
									else
									{
										segsToDownload = new ArrayList<Segment>();
									}
									
									// Default target directory on external storage; HintWorker
									// uses HintStore.dnaDirectory instead when that is set.
									final String outputDir = Environment.getExternalStorageDirectory().getPath() + "/dnagen/";
									
									worker.downloadSegments(segsToDownload, outputDir);
									
									// Stored after the download so the next delta is measured
									// against this fetch's sequence.
									worker.playlist = newPlaylist;
									if(newPlaylist.segments != null && !newPlaylist.segments.isEmpty())
									{
										//wait till the last segment retrieved is expired, then fetch again
								        try {
								        	// Sleeps for the last segment's duration, e.g. 10.0
								        	// seconds gives 10000 ms.
								        	Thread.sleep((long) (newPlaylist.segments.get(newPlaylist.segments.size() - 1).duration * 1000));
								        }
								        catch (InterruptedException e) {
								               e.getLocalizedMessage();
								        }								
									}
									else
									{
										Log.e("mSync", "Hint segment download error.");
										
										//if no more segments, fetch again after 2 seconds
								        try {
								        	Thread.sleep(2000);
								        }
								        catch (InterruptedException e) {
								               e.getLocalizedMessage();
								        }
										
									}
								}
							}
						})).start();
					}
				}
			}
		}
		else if(msg.topic.equals(BaseQuery.VobileSyncQueryDidStopNotification) 
				|| msg.topic.equals(BaseQuery.VobileSyncQueryDidPauseNotification))
		{
			// Stop and pause are handled the same way; a later start or resume makes new workers,
			// since the list becomes null.
			releaseWorkers();
		}
	}	
}

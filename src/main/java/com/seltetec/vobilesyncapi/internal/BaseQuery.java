package com.seltetec.vobilesyncapi.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncQuerySyncAccuracy;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.query.QueryResultFetcher;
import com.seltetec.vobilesyncapi.query.QuerySampleSubmitter;
import com.seltetec.vobilesyncapi.utilities.ObserverHub;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;
import com.seltetec.vobilesyncapi.utilities.logging.LogResponse;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of all queries: keeps the query state and dispatches local messages to the callbacks.
 */
public abstract class BaseQuery 
{
	/**
	 * Enumerates the query status.
	 */
	public static enum QueryStatus
	{
	    NOT_INITIALIZED,    // The query is not initialized yet.
	    IDLE,               // The query is created and initialized, but not started yet.
	    QUERYING,           // The query is running.
	    PAUSED,             // The query is paused.
	    STOPPED             // The query is stopped.
	}

	// Defines the input sources.
	public enum InputSource
	{
	    UNDEFINED,
	    CAMERA,
	    AUDIO_RECORDER,
	    IMAGE_ASSET
	}

	// Observer notifications
    public static String VobileSyncQueryDidStartNotification = "VobileSyncQueryDidStartNotification";
    public static String VobileSyncQueryDidPauseNotification = "VobileSyncQueryDidPauseNotification";
    public static String VobileSyncQueryDidResumeNotification = "VobileSyncQueryDidResumeNotification";
	public static String VobileSyncQueryDidStopNotification = "VobileSyncQueryDidStopNotification";
	
	protected String requestID;             // Request id of the query.
    protected int sampleIndex;              // The counter for consecutive media samples.
    protected VobileSyncQueryActivityCallbacks callbacks;   // Controller callback interface.
    protected QueryStatus queryStatus;      // The status of current query.
    protected boolean releasingResources;  // Flag for resources release.
    protected QueryConfiguration configuration;  // The configuration of current query.
    protected InputSource inputSource;          // The last capture operation type.
    private Date startDate;                      // The query start date.
    /**
     * The handler is bound to the main looper, so every callback runs on the main thread whichever
     * thread sent the message, including the worker and timer threads.
     */
    private MessageHandler handler = new MessageHandler(Looper.getMainLooper());       // The handler to receive local messages.
    protected QueryResultFetcher resultListener;    // Query result listener.
    protected QuerySampleSubmitter sampleUploader;   // Sample uploader.

    /**
     * Constructs a new object by taking the parameters.
     *
     * @param requestID The query Id.
     * @param configuration The configuration of the query.
     * @param callbacks The activity callback object.
     */
	protected BaseQuery(String requestID, QueryConfiguration configuration, VobileSyncQueryActivityCallbacks callbacks)
	{	    
	    this.requestID = requestID;
	    
	    this.callbacks = callbacks;
	    this.configuration = configuration;
	    
	    // The status stays NOT_INITIALIZED until a subclass moves it on; startQuery requires IDLE.
	    queryStatus = QueryStatus.NOT_INITIALIZED;
	    inputSource = InputSource.UNDEFINED;
	    releasingResources = false;
	}
	
	/**
	 * Returns the query type.
	 *
	 * @return The query type.
	 */
	public VobileSyncQueryType getQueryType()
	{
		return configuration.getType();
	}
	
	
	// ------
	// region PUBLIC METHODS
	// ------
	
	/**
	 * Prepares the given asset for the query. No asset type is supported here.
	 *
	 * @param asset The asset related to the capture. The type would be various.
	 * @param callback The callback to launch after the prepare is complete.
	 */
	protected void prepare(Object asset, CompletionCallback callback)
	{
		// Only for subclasses to override.
		VobileSyncError error = new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryAssetTypeNotSupported, "Asset type not supported.");
		sendMessage(MessageTag.MSG_TAG_ERR, error);
	}

	/**
	 * Prepares the given list of assets for the query. No asset type is supported here.
	 *
	 * @param assetList The list of asset items. Each item would be various objects.
	 * @param callback The callback to launch after the prepare is complete.
	 */
	protected void prepare(ArrayList<Object> assetList, CompletionCallback callback)
	{
		// Only for subclasses to override.
		VobileSyncError error = new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryAssetTypeNotSupported, "Asset type not supported.");
		sendMessage(MessageTag.MSG_TAG_ERR, error);
	}

	public void captureImage()
    {
        // For the image type the base class does nothing; other types get an incorrect-type error.
        if ( getQueryType() != VobileSyncQueryType.VobileSyncQueryTypeImage )
        {
            VobileSyncError error = new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryIncorrectTypeInvocation, "This method only applies when query type is VobileSyncQueryTypeImage.");
            sendMessage(MessageTag.MSG_TAG_ERR, error);
        }
    }
	
	/**
	 * Starts the query.
	 */
	public void startQuery()
	{
        LogResponse.startQuery();

	    // Only an IDLE query can start. Any other status gets a not-ready error and is left
	    // unchanged.
	    if( queryStatus != QueryStatus.IDLE )
	    {
	        VobileSyncError error = new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryNotReady, "VobileSyncQuery is not ready to start.");
	        sendMessage(MessageTag.MSG_TAG_ERR, error);
	        return;
	    }

        queryStatus = QueryStatus.QUERYING;
	    startDate = new Date();

        ObserverHub.getInstance().publish(VobileSyncQueryDidStartNotification, (Object) null);
	}
	
	/**
	 * Stops the query, releases its resources and reports the elapsed query time.
	 */
	public void stopQuery()
	{
	    // Repeat calls do nothing. The status is set before clearResources and the messages, so a
	    // stop triggered during them returns early.
	    if( queryStatus != QueryStatus.STOPPED )
	    {
	        queryStatus = QueryStatus.STOPPED;

            long duration = 0;
            if( startDate != null )
	        {
	            // The elapsed milliseconds since startQuery, or 0 if the query never started. It
	            // is sent as a long, which handleMessage reads back as a Long.
	            duration = System.currentTimeMillis() - startDate.getTime();
	        }
            startDate = null;

	        clearResources();
	        
	        sendMessage(MessageTag.MSG_TAG_QUERY_STOPPED, duration);
	        ObserverHub.getInstance().publish(VobileSyncQueryDidStopNotification, (Object) null);
	    }
	}
	
	/**
	 * Pauses the query. Only applies in continuous query type.
	 */
	public void pauseQuery()
	{
        LogResponse.logInfo("Pause query.");

		// The base class checks only the type; subclasses change the status.
		if( !VobileSyncQuery.isContinuousType(getQueryType()) )
		{
		    VobileSyncError error = new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryIncorrectTypeInvocation, "This method only applies in continuous types of queries.");
		    sendMessage(MessageTag.MSG_TAG_ERR, error);
	
		    return;
		}

        ObserverHub.getInstance().publish(VobileSyncQueryDidPauseNotification, (Object) null);
	}
	
	/**
	 * Resumes the query. Only applies in continuous query type.
	 */
	public void resumeQuery()
	{
        LogResponse.logInfo("Resume query");

		if( !VobileSyncQuery.isContinuousType(getQueryType()) )
		{
		    VobileSyncError error = new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryIncorrectTypeInvocation, "This method only applies in continuous types of queries.");
            sendMessage(MessageTag.MSG_TAG_ERR, error);
            
		    return;
		}

        ObserverHub.getInstance().publish(VobileSyncQueryDidResumeNotification, (Object) null);
	}

    public interface CompletionCallback
    {
        void onComplete();
    }

    /**
	 * Releases the query resources.
	 */
	protected abstract void clearResources();

	// ------
	// region PROTECTED METHODS
	// ------
	
    /**
	 * Listens to the async query result response from the server.
	 */
	protected void listenQueryResult()
	{
	    if( queryStatus == QueryStatus.QUERYING )
	    {
	        if( resultListener == null )
	        {
	            resultListener = new QueryResultFetcher();
	        }

	        final BaseQuery query = this;
	        resultListener.fetchResult(requestID, new QueryResultFetcher.QueryResultCallback() {
                public void onResult(JSONObject result, Exception error) {
                    if ( result != null ) {
                        // A result that arrives after a pause or stop is dropped.
                        if ( query.queryStatus != QueryStatus.QUERYING )
                            return;

                        query.sendMessage(MessageTag.MSG_TAG_QUERY_HAS_RESULT, result);
                    } else if ( error != null ) {
                        // No result, try again.
                        VobileSyncError vobileerror = new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryNetworkError, error.getMessage());
                        query.sendMessage(MessageTag.MSG_TAG_ERR, vobileerror);
                    }

                    // Polling repeats every 500 ms after a result, an error or neither. The
                    // re-posted tag calls back into this method, which ends the cycle once the
                    // status is no longer QUERYING.
                    query.sendMessageDelayed(MessageTag.MSG_TAG_LISTEN_QUERY_RESULT, null, 500);
                }
            });
	    }
	}
	
	/**
	 * Handles the message sent from the local process.
	 *
     * @param tag The info type of the message.
     * @param obj The info object.
	 */
	protected void handleMessage(final MessageTag tag, Object obj)
	{
        // Without callbacks every message is dropped, including no-match and timeout, so those
        // never reach stopQuery.
        if( callbacks == null )
        {
            return;
        }

        // Every subclass must be a VobileSyncQuery, or this cast fails on the first message.
        VobileSyncQuery query = (VobileSyncQuery)this;
	    switch( tag )
	    {
            case MSG_TAG_ERR:
    			callbacks.didFailWithError(query, (VobileSyncError)obj);
    			break;
            case MSG_TAG_QUERY_STARTED:
            {
                callbacks.didStartQuery(query);
                break;
            }
            case MSG_TAG_QUERY_NOMATCH:
            {
                callbacks.queryHadNoMatch(query);
                // No match and timeout both end the query after the callback has run.
                stopQuery();
                break;
            }
            case MSG_TAG_QUERY_TIMEOUT:
            {
                callbacks.queryDidTimeout(query);
                stopQuery();
                break;
            }
            case MSG_TAG_QUERY_HAS_RESULT:
            {
                callbacks.didReceiveQueryResult(query, (JSONObject)obj);
                break;
            }
            case MSG_TAG_QUERY_SYNCED:
    			JSONObject result = (JSONObject)obj;
                try
                {
                    // The payload must hold the keys accuracy, offset and result, as built for the
                    // synced message.
                    callbacks.didSync(query, (VobileSyncQuerySyncAccuracy)result.get("accuracy"), result.getDouble("offset"), result.getJSONObject("result"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                break;
		    case MSG_TAG_QUERY_STOPPED:
            {
                callbacks.didEndQuery(query, (Long)obj);
                break;
            }
		    case MSG_TAG_QUERY_CLIENT_PROGRESS:
            {
                callbacks.clientProgress(query, (Integer)obj);
                break;
            }
    		case MSG_TAG_QUERY_SERVER_PROGRESS:
            {
                callbacks.serverProgress(query, (Integer)obj);
        		break;
            }
		    case MSG_TAG_LISTEN_QUERY_RESULT:
            {
                listenQueryResult();
                break;
            }
	    }
	}
	
	/**
	 * Removes all messages of current tag.
	 *
     * @param tag The info type of the message
	 */
	protected final void cancelMessage(MessageTag tag)
	{
	    // This removes only messages still queued, such as a pending listen-result poll; a message
	    // already being handled is unaffected.
	    handler.removeMessages(tag.ordinal());
	}
	
	/**
	 * Adds a message with the given tag and object.
	 *
     * @param tag The info type of the message.
     * @param obj The info object.
	 */
	protected final void sendMessageDelayed(MessageTag tag, Object obj, long delay)
	{
		handler.sendMessageDelayed(handler.obtainMessage(tag.ordinal(), obj), delay);
	}
	
	protected final void sendEmptyMessage(MessageTag tag)
    {
        handler.sendEmptyMessage(tag.ordinal());
    }
	
    protected final void sendMessage(MessageTag tag, Object obj)
    {
        handler.sendMessage(handler.obtainMessage(tag.ordinal(), obj));
    }
	
    
	// ------
	// region PUBLIC STATIC METHODS
	// ------

    /**
     * Tests whether the given VobileSyncQueryType is a valid type.
     *
     * @param type The VobileSyncQueryType needed to be tested.
     * @return  {@code true} type is within the valid range; {@code false} otherwise.
     */
	public static boolean isValidType(VobileSyncQueryType type)
	{
        // This relies on the declaration order of VobileSyncQueryType: every type from Image
        // through AudioUsingHints counts as valid.
        return (type.ordinal() >= VobileSyncQueryType.VobileSyncQueryTypeImage.ordinal() && type.ordinal() <= VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints.ordinal());
	}
	
	/**
	 * Tests whether the given VobileSyncQueryType is a continuous type.
	 *
     * @param type The VobileSyncQueryType needed to be tested.
     * @return   {@code true} if type is continuous; {@code false} otherwise.
	 */
	protected static boolean isContinuousType(VobileSyncQueryType type)
	{
        // Every type except NotDefined and Image is continuous.
        return type != VobileSyncQueryType.VobileSyncQueryTypeNotDefined && type != VobileSyncQueryType.VobileSyncQueryTypeImage;
	}

	/**
	 * Tests whether the given VobileSyncQueryType is using hints.
	 *
     * @param type The VobileSyncQueryType needed to be tested.
     * @return  {@code true} is using hints; {@code false} otherwise.
	 */
	public static boolean isUsingHintType(VobileSyncQueryType type)
	{
        return (type == VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints);
	}
	
	/**
	 * Checks whether the query object has initialized correctly and can be used immediately.
	 *
     * @return {@code true} if the query is initialized; {@code false} otherwise.
	 */
	protected boolean hasInitialized()
	{
		// True for IDLE, QUERYING and PAUSED.
		return queryStatus != QueryStatus.NOT_INITIALIZED && queryStatus != QueryStatus.STOPPED;
	}


    /**
     * Dispatches local messages to the owning query.
     */
    final class MessageHandler extends Handler
    {
        // Handle to the outer container instance.
        private BaseQuery owner;

        /**
         * Constructs a handler associated with the given Looper.
         *
         * @param looper The looper to be associated with.
         */
        MessageHandler(Looper looper)
        {
            super(looper);

            owner = BaseQuery.this;
        }

        /**
         * Handles the incoming message.
         *
         * @param msg The message to be handled.
         */
        @Override
        public final void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // The what field holds the tag's ordinal, as set by the send helpers. values()[what]
            // maps it back, so only MessageTag ordinals may be sent to this handler.
            owner.handleMessage(MessageTag.values()[msg.what], msg.obj);
        }
    }
	
}

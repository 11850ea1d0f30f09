/*
 * Runs a query on an image taken from one of two sources: a live camera opened by initialize and
 * photographed by captureImage, or caller-supplied Bitmaps or strings passed to
 * MediaFileUtils.loadBitmapFromUrl, loaded on background threads by prepare. inputSource records
 * which path was taken; initialize and beginImageAsset refuse to switch paths until clearResources
 * resets it to UNDEFINED. startQuery encodes the current image, submits it through
 * QuerySampleSubmitter and starts a QueryResultFetcher. listenQueryResult turns the reply into
 * messages, which handleMessage turns into callbacks on the main thread. With several prepared
 * assets, each result advances imageIndex and starts the next query until the list runs out.
 */
package com.seltetec.vobilesyncapi.internal;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.query.QueryResultFetcher;
import com.seltetec.vobilesyncapi.query.QuerySampleSubmitter;
import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;
import com.seltetec.vobilesyncapi.utilities.avprocessor.CameraPreview;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;
import com.seltetec.vobilesyncapi.utilities.config.SyncFlagsLow;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * Class <code>CameraQuery</code> do query either by camera onsite or by image source. 
 *
 */
public final class CameraQuery extends VobileSyncQuery implements BaseQuery.CompletionCallback {
	
	/** The opened camera. */
	private Camera camera;
	
	/** The camera preview processor. */
	private CameraPreview processor;
	
	/** Handler posting to the main thread. */
	Handler mainHandler = new Handler(VobileSyncService.sharedService().getContext().getMainLooper());
	
	/** The image to be queried. */
	private Bitmap image;

	/** The array of images to be queried. */
	ArrayList<Bitmap> images;

	/** The current query image index */
	int imageIndex;

	/**
	 * The mainHandler field is built while this constructor runs, so
	 * VobileSyncService.sharedService() must already return a context here.
	 */
	public CameraQuery(String queryId, QueryConfiguration configuration, VobileSyncQueryActivityCallbacks callbacks) {
		super(queryId, configuration, callbacks);
	}
	
	//****************************************************
	// Methods defined in VobileSyncQuery
	//****************************************************
		
	/**
	 * Opens the camera and starts its preview on the surface provided by the
	 * {@link VobileSyncQueryActivityCallbacks}.
	 */
	@Override
	public final void initialize() {
		// Only a fresh or fully cleared query may open the camera; an asset-prepared query keeps
		// IMAGE_ASSET and is rejected.
		if (inputSource != BaseQuery.InputSource.UNDEFINED) {
			Log.e("mSyncSDK", "ERROR: This query has been initialized or prepared before.");
			return;
		}
		// The source is set before any check below, so a failed open still leaves the query on the
		// camera path until clearResources.
		inputSource = BaseQuery.InputSource.CAMERA;
		SurfaceView cameraPreview = callbacks.cameraPreview(this);
		if(cameraPreview == null) {
			sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryNotReady, "No camera preview provided."));
			return;
		}
		if(Camera.getNumberOfCameras() <= 0) {
			sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryNotReady, "No camera."));
			return;
		}
		try{
			// Releasing first means a second open of the same camera id cannot collide with a
			// camera this query still holds.
			releaseCamera();
			try{// open camera
				camera = Camera.open(configuration.getCameraId());
				// The preview processor receives this query, whose onComplete marks it IDLE and
				// posts MSG_TAG_CAMERA_CONNECTED.
				processor = new CameraPreview(cameraPreview, this, camera, configuration.getCameraId());
				processor.startPreview();
			} catch(RuntimeException e) {
				e.printStackTrace();
				// Clears any half-opened camera and processor so camera and processor are never
				// left set after a failed open.
				releaseCamera();
				sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryNotReady, "Cannot open camera."));
			}
		} catch(RuntimeException e) {
			sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryNotReady, e.getMessage()));
		}
	}

	@Override
	public final void prepare(final Object asset, final BaseQuery.CompletionCallback completion) {
		// The returned error is not forwarded, so a camera-initialized query just ignores prepare.
		if (beginImageAsset() != null)
			return;

		final CameraQuery query = this;
		// Loading runs off the calling thread because a string asset may need I/O, while the
		// result is handed back through mainHandler.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				final AssetResult assetResult;
				// A null asset, a string that yields no bitmap and any other type each end as an
				// error; only a Bitmap or a loadable string gives an image.
				if (asset == null)
					assetResult = query.new AssetResult(new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryAssetNull, "Asset is null."), null);
				else if (asset instanceof Bitmap)
					assetResult = query.new AssetResult(null, (Bitmap) asset);
				else if (asset instanceof String) {
					Bitmap bmp = MediaFileUtils.loadBitmapFromUrl((String) asset);
					if (bmp != null)
						assetResult = query.new AssetResult(null, bmp);
					else
						assetResult = query.new AssetResult(new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryAssetTypeNotSupported, String.format("Asset %s not supported.", asset.toString())), null);
				} else
					assetResult = query.new AssetResult(new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryAssetTypeNotSupported, String.format("Asset %s not supported.", asset.toString())), null);

				// The query becomes IDLE as soon as an image exists, before the completion runs on
				// the main thread.
				if (assetResult.bitmap != null) {
					query.image = assetResult.bitmap;
					query.queryStatus = BaseQuery.QueryStatus.IDLE;
				}
				query.mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						// Exactly one of the two outcomes fires: an error message or the caller's
						// completion, never both.
						if (assetResult.error != null) query.sendMessage(MessageTag.MSG_TAG_ERR, assetResult.error);
						else completion.onComplete();
					}
				});
			}
		}).start();
	}

	@Override
	public final void prepare(final ArrayList<Object> assets, final BaseQuery.CompletionCallback completion) {
		if (beginImageAsset() != null)
			return;

		// A new list replaces any earlier one, so startQuery later reads from this set starting at
		// index 0.
		images = new ArrayList<>();

		final CameraQuery query = this;
		new Thread(new Runnable() {
			@Override
			public final void run() {
				// One count per asset, so the await below returns only after every loader thread
				// has finished, successful or not.
				final CountDownLatch countDownLatch = new CountDownLatch(assets.size());
				// Shared by all loader threads; if several assets fail, the error written last is
				// the one kept.
				final AssetResult errorContainer = query.new AssetResult();
				for (int i = 0; i < assets.size(); i++) {
					final int index = i;
					final Object asset = assets.get(i);
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							final AssetResult assetResult;
							if (asset == null)
								assetResult = query.new AssetResult(new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryAssetNull, "Asset is null."), null);
							else if (asset instanceof Bitmap)
								assetResult = query.new AssetResult(null, (Bitmap) asset);
							else if (asset instanceof String) {
								Bitmap bmp = MediaFileUtils.loadBitmapFromUrl((String) asset);
								if (bmp != null)
									assetResult = query.new AssetResult(null, bmp);
								else
									assetResult = query.new AssetResult(new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryAssetTypeNotSupported, String.format("Asset %s not supported.", asset.toString())), null);
							} else
								assetResult = query.new AssetResult(new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryAssetTypeNotSupported, String.format("Asset %s not supported.", asset.toString())), null);

							if (assetResult.error != null)
								errorContainer.error = assetResult.error;

							if (assetResult.bitmap != null) {
								// several loader threads add to the list at once
								synchronized (images) {
									// An index past the current size appends, otherwise it inserts
									// and shifts later entries; e.g. if asset 2 finishes first it
									// lands at 0, then asset 0 inserts at 0 and pushes it to 1.
									if (index > images.size())
										images.add(assetResult.bitmap);
									else
										images.add(index, assetResult.bitmap);
								}
							}

							// Counted down on every path, including failures, so the waiting
							// thread cannot stall on a bad asset.
							countDownLatch.countDown();
						}
					});
					thread.start();
				}
				try {
					countDownLatch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// A single failed asset leaves the query non-IDLE; an empty result with no failure
				// is turned into an "Asset set is empty" error.
				if (errorContainer.error == null) {
					if (images.size() > 0)
						query.queryStatus = BaseQuery.QueryStatus.IDLE;
					else
						errorContainer.error = new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryAssetNull, "Asset set is empty.");
				}

				query.mainHandler.post(new Runnable() {
					@Override
					public final void run() {
					}
				});
			}
		}).start();
	}

	@Override
	public final void startQuery() {
		super.startQuery();
		// For a multi-asset query the current index picks the image; past the end the previous
		// image field is kept.
		if (images != null && imageIndex < images.size())
			image = images.get(imageIndex);

		// Proceeds only when the base call left the status QUERYING.
		if(queryStatus == BaseQuery.QueryStatus.QUERYING) {
			if(image == null) {
				sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryImageNotTaken, "VobileSyncQueryTypeImage requires to take an image before query."));
				queryStatus = BaseQuery.QueryStatus.IDLE; // let caller can re-take picture.
				return;
			}
			// The camera is freed before encoding since the captured bitmap no longer needs it.
			if(inputSource == BaseQuery.InputSource.CAMERA)
				releaseCamera(); // may destroy camera
			byte[] data = null;
			// With FLAG_DNA the output of generateLut is sent instead of a JPEG.
			if (configuration.getFlags() == SyncFlagsLow.FLAG_DNA)
				data = MediaFileUtils.generateLut(VobileSyncService.sharedService().getContext(), image);
			else {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Flags other than exactly FLAG_DNA, including combinations that contain it, take
				// this JPEG path at quality 50.
				image.compress(Bitmap.CompressFormat.JPEG, 50, stream);
				data = stream.toByteArray();
				try {
					stream.flush();
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// toByteArray always returns an array, so a null here can come only from generateLut.
			if(data == null)
				sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryImageNotTaken, "Image compression failed."));
			else {
				// submit sample.
				sampleUploader = new QuerySampleSubmitter();
				final CameraQuery cq = this;
				// Upload failures arrive later through this callback as
				// VobileSyncQueryUploadFailed; a success count is ignored.
				sampleUploader.submitSamples(data, requestID, configuration, new Date(), new QuerySampleSubmitter.SampleCountCallback() {
					@Override
					public void onResult(int totalCount, Exception e) {
						if(null != e)
							cq.sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryUploadFailed, e.getMessage()));
					}
				});
				// Result polling starts right after submission rather than waiting for the upload
				// callback.
				listenQueryResult();
				sendEmptyMessage(MessageTag.MSG_TAG_QUERY_STARTED);
			}
		}
	}

	/**
	 * Capture a picture for query. This method only works for an initialized image query.
	 */
	@Override
	public final void captureImage() {
		// Silently does nothing for non-image query types or before initialization.
		if(getQueryType() != VobileSyncQueryType.VobileSyncQueryTypeImage || !hasInitialized())
			return;
		// Clearing first means MSG_TAG_CAPTURED_IMAGE always reports the new picture, and a failed
		// capture leaves no stale image for startQuery.
		image = null; // clear previous taken image.
		try{
			camera.cancelAutoFocus();
			// The picture is taken whether or not focus succeeded.
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					camera.cancelAutoFocus();
					capturePicture(camera);
				}
			});
		} catch (RuntimeException e) {
			// If autofocus throws, for example when the camera rejects it, the picture is taken
			// without focusing.
			capturePicture(camera);
		}
	}

	/**
	 * Clear query resources: camera, image, sample uploader and result listener.
	 */
	@Override
	protected final void clearResources() {
		// Order matters: the camera goes first, then the bitmap is recycled and network work
		// cancelled, and finally the source is reset so initialize or prepare may run again.
		releaseCamera();
		if(image != null) {
			image.recycle();
			image = null;
		}
		if(sampleUploader != null) {
			sampleUploader.cancel();
			sampleUploader = null;
		}
		// stop listening result as well.
		if(resultListener != null) {
			resultListener.cancel(); // ignore result delivery
			resultListener = null;
		}
		inputSource = BaseQuery.InputSource.UNDEFINED;
	}

	/**
	 * Handle query message in UI thread.
	 */
	@Override
	protected final void handleMessage(MessageTag tag, Object object) {
		// The base class handles the shared tags first; only the two camera-specific tags are
		// handled here.
		super.handleMessage(tag, object);
		switch (tag) {
			case MSG_TAG_CAMERA_CONNECTED:
				callbacks.didInitializeCamera(this);
				// Asset queries have no camera, so they get only the one-argument callback; the
				// camera overload is also skipped while releaseCamera is running.
				if(!releasingResources && camera != null)
					callbacks.didInitializeCamera(this, camera);
				break;
			case MSG_TAG_CAPTURED_IMAGE:
				callbacks.didCaptureImage(this, image);
				break;
			default:
				break;
		}
	}

	/**
	 * Background task at new thread, wait for query result asynchronously
	 */
	@Override
	protected final void listenQueryResult() {
		resultListener = new QueryResultFetcher();
		resultListener.fetchResult(requestID, new QueryResultFetcher.QueryResultCallback() {
			@Override
			public final void onResult(JSONObject responseJson, Exception e) {
				// A result arriving after the query was stopped or restarted into another status
				// is dropped.
				if(queryStatus == BaseQuery.QueryStatus.QUERYING) {
					// A JSON body means a match, null with no exception means no match, and an
					// exception is a network error.
					if(responseJson != null) {
						// deliver result to upper layer.
						sendMessage(MessageTag.MSG_TAG_QUERY_HAS_RESULT, responseJson);
					} else {
						if(e == null) {
							sendEmptyMessage(MessageTag.MSG_TAG_QUERY_NOMATCH);
						} else{
							sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryNetworkError, e.getMessage()));
						}
					}

					// Cleanup and the next query run on the main thread, after the result message
					// has been queued.
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							if (inputSource == BaseQuery.InputSource.CAMERA)
								stopQuery(); // clear all resources
							else if (inputSource == BaseQuery.InputSource.IMAGE_ASSET)
								clearResources();

							// Example with three assets: results for indexes 0 and 1 each start
							// the next query; after index 2 imageIndex becomes 3, which is not
							// below 3, so querying stops.
							if (images != null) {
								imageIndex++;
								if (imageIndex < images.size()) {
									queryStatus = BaseQuery.QueryStatus.IDLE;
									startQuery();
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Release the camera and the camera preview processor.
	 */
	private void releaseCamera() {
		// Read by handleMessage so it does not hand out the camera while it is being torn down.
		releasingResources = true;
		if(camera != null) {
			try{
				camera.cancelAutoFocus();
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
			} catch (Exception e) {
				/** Failures while releasing the camera are ignored. */
			}finally {
				// The field is cleared even if a release step threw, so no later call reuses a
				// released camera.
				camera = null;
				releasingResources = false;
			}
		}

		if(processor != null){
			processor.release();
			processor = null;
		}
		// Also reset here for the case where no camera was open.
		releasingResources = false;
	}

	/**
	 * Capture a picture to memory and decode the byte data
	 * @param camera
	 */
	private void capturePicture(final Camera camera) {
		// decode it to bitmap.
		final CameraQuery query = this;
		// Only the JPEG callback (third argument) is used; the raw callback is null and the
		// shutter callback does nothing.
		camera.takePicture(new Camera.ShutterCallback(){
			@Override
			public void onShutter() {
			}
		}, null, new Camera.PictureCallback(){
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				StringBuilder description = new StringBuilder();
				description.append("Data size: " + data.length);
				MediaFileUtils.logMemoryInfo();
				SurfaceView mCameraPreview = callbacks.cameraPreview(query);

				description.setLength(0);
				description.append("getPictureWidth: " + processor.getPictureWidth()+" getFrameWidth: " + mCameraPreview.getWidth());
				description.setLength(0);
				description.append("getPictureHeight: " + processor.getPictureHeight()+" getFrameHeight: " + mCameraPreview.getHeight());

				// A caller-given area is in preview coordinates and is scaled to picture pixels;
				// without one a crop matching the preview's aspect is built.
				Rect rect = callbacks.partialAreaForQuery(query);
				if (rect != null) {
					description.setLength(0);
					description.append("partialRect: " + rect.toString());

					// Example: a 4000x3000 picture and a 1080x1920 preview give 4000/3000 = 1.33,
					// below 1920/1080 = 1.78, so scale becomes 4000/1920 ≈ 2.08 instead of
					// 3000/1080 ≈ 2.78.
					float scale = (float)processor.getPictureHeight() / (float)mCameraPreview.getWidth();
					if ((float)processor.getPictureWidth()/(float)processor.getPictureHeight() < (float)mCameraPreview.getHeight()/(float)mCameraPreview.getWidth())
						scale = (float)processor.getPictureWidth() / (float)mCameraPreview.getHeight();

					// Each edge is multiplied by the same scale and truncated to whole pixels.
					rect.set((int) (rect.left * scale), (int) (rect.top * scale), (int) (rect.right * scale), (int) (rect.bottom * scale));
				} else {
					rect = new Rect();
					int partialHeight = processor.getPictureHeight();
					int partialWidth = processor.getPictureWidth();
					// With 4000x3000 and a 1080x1920 preview, 1.33 is not above 1.78, so
					// partialHeight becomes 4000*1080/1920 = 2250 and partialWidth stays 4000.
					if ((float) processor.getPictureWidth() / (float) processor.getPictureHeight() > (float) mCameraPreview.getHeight() / (float) mCameraPreview.getWidth())
						partialWidth = (int) ((float) processor.getPictureHeight() * (float) mCameraPreview.getHeight() / (float) mCameraPreview.getWidth());
					else
						partialHeight = (int) ((float) processor.getPictureWidth() * (float) mCameraPreview.getWidth() / (float) mCameraPreview.getHeight());
					// The rect's right edge takes partialHeight and its bottom edge partialWidth,
					// giving (0, 0, 2250, 4000) in the example above.
					rect.set(0, 0, partialHeight, partialWidth);
				}
				description.setLength(0);
				description.append("rect: " + rect.toString());
				// Decodes the JPEG bytes into a bitmap using the full picture size and the crop
				// rect.
				Bitmap capturedBitmap = MediaFileUtils.decodeSampledBitmap(data, processor.getPictureWidth(), processor.getPictureHeight(), rect);
				if(capturedBitmap != null){
					image = capturedBitmap;
					sendEmptyMessage(MessageTag.MSG_TAG_CAPTURED_IMAGE);
				}else
					sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryImageNotTaken, "Image capture failed."));
			}
		});
	}

	private VobileSyncError beginImageAsset() {
		// Allows repeated prepare calls on an asset query but resets its index, list and image
		// each time.
		if (inputSource == BaseQuery.InputSource.UNDEFINED || inputSource == BaseQuery.InputSource.IMAGE_ASSET) {
			inputSource = BaseQuery.InputSource.IMAGE_ASSET;
			imageIndex = 0;
			images = null;
			image = null;
			return null;
		}

		// Reached only for a camera-initialized query; clearResources must run first to switch to
		// assets.
		Log.e("mSyncSDK", "ERROR: This query has been initialized before.");
		return new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryInvalidOperation, "This query has been initialized before.");
	}

	// Completion callback: marks the query idle and reports the camera as connected.
	@Override
	public final void onComplete() {
		// Also runs when passed as a prepare completion, so an asset query reports
		// MSG_TAG_CAMERA_CONNECTED too.
		queryStatus = BaseQuery.QueryStatus.IDLE;
		sendEmptyMessage(MessageTag.MSG_TAG_CAMERA_CONNECTED);
	}

	/**
	 * Holds either an error or a bitmap from one asset load; the no-argument form is the shared
	 * error slot for multi-asset loading.
	 */
	final class AssetResult {
		private CameraQuery outer;
		VobileSyncError error;
		Bitmap bitmap;

		AssetResult(VobileSyncError e, Bitmap b) {
			outer = CameraQuery.this;
			error = e;
			bitmap = b;
		}

		AssetResult() {
			outer = CameraQuery.this;
			this.error = null;
			this.bitmap = null;
		}
	}
}

/*
 * Collects the full-size frames of a flash burst and sends each through the image pipeline, which
 * requests a YUV buffer. The buffer then passes through a chain of post-processors, and the result
 * is compressed and saved. startSession reads the burst size, creates a per-session thread pool
 * and registers a shadow task. addFullSizeImage tags each frame's timestamp with a capture index
 * and hands the frame to BurstProcessor, whose ProcessResultListener routes INTERMEDIATE_YUV
 * events back to onYuvReady. A shared received counter triggers tryFinish once per burst. The
 * captureError flag, guarded by lock, makes every later callback drop its work.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;
import android.util.Size;

import com.google.common.base.Optional;
import app.camera.CameraActivity2;
import app.camera.ZoomCaptureUi;
import app.device.CameraInfo;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageResult;
import app.camera.process.ImageShadowTask;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.YuvToProcess;
import app.camera.util.AsyncTasks;
import app.camera.util.ImageEncoder;
import app.camera.util.MirrorUtil;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.camera3.FeatureFlags;
import app.frame.CaptureResultInfo;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import logging.Log2;
import app.portrait.AISuperPortraitProcessor;
import app.portrait.BeautifyProcessor;
import app.portrait.ImageProcessor;
import app.portrait.LdcImageProcessor;
import app.portrait.MfnrImageProcessor;
import app.portrait.SuperResolutionProcessor;

import com.android.camera.SessionMediaManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.hmdglobal.app.camera.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays two roles: the capture side feeds it frames as an ImageProcessor, and BurstProcessor calls
 * it back as the YuvCallback with each converted YUV buffer.
 */
public class FlashBurstImageSaver implements app.bokeh.ImageProcessor, ImageProcessor2.YuvCallback {
	public static final Log2.LogTag LOG = new Log2.LogTag("FlashBurstImageSaver");

	/**
	 * Receives progress, thumbnails and the result code; when it is a ZoomCaptureUi it is also
	 * told how many images the burst will produce.
	 */
	private final CameraActivity2 ui;
	private final CameraInfo cameraInfo;
	/**
	 * BurstProcessor built in the constructor with this object as its YuvCallback, so both
	 * pipeline passes report back here.
	 */
	private final ImageProcessor2 processor;
	/**
	 * Taken once at construction and passed to the shadow task created in startSession.
	 */
	private final long startTime;

	/**
	 * Created fresh by each startSession and set to null by onCaptureError or tryFinish, each of
	 * which shuts the detached pool down. Stage launches and saves read this field at the moment
	 * they run.
	 */
	private ExecutorService processExecutor;

	/**
	 * Guards captureError and the session reset; callbacks check the flag under it before doing
	 * any work.
	 */
	private final Object lock;

	/**
	 * Session map from startSession, keyed by short constants; read by onYuvReady,
	 * buildProcessMetadata and the save step, and cleared and nulled on teardown.
	 */
	private HashMap<Short, Object> metadata;
	/**
	 * Number of images expected; the image whose received count equals this value schedules
	 * tryFinish.
	 */
	private int maxBurstCount;

	/**
	 * Set only by onCaptureError and reset by startSession; once true, frames are closed and stage
	 * results are dropped.
	 */
	private boolean captureError = false;
	/**
	 * Next capture index to assign; the first frame gets 0, the third gets 2. Reset to 0 on
	 * teardown.
	 */
	private int captureCount = 0;
	/**
	 * Maps each frame's sensor timestamp to its capture index, so onYuvReady can recover the index
	 * from the YUV result's timestamp.
	 */
	private HashMap<Long, Integer> captureIndexMap;

	/**
	 * Shadow task registered with cameraInfo for this session; both teardown paths call
	 * setResult(-1) and finish on it and then clear it.
	 */
	private ImageShadowTask processRequest;

	/**
	 * Flipped once by tryFinish; onImageProcessed checks it so late stage results are dropped
	 * after the burst has been finalized.
	 */
	private final AtomicBoolean allProcessDone;
	/**
	 * Counts images that reached the save step or failed in a stage; each one increments it
	 * exactly once.
	 */
	private AtomicInteger processReceivedCount;
	/**
	 * Counts stage failures; tryFinish uses it to decide whether some images survived.
	 */
	private AtomicInteger processFailedCount;

	/**
	 * Sets up only the counters and the index map; the executor, the metadata and the shadow task
	 * come from startSession, which has to run before any YUV buffer arrives.
	 */
	public FlashBurstImageSaver(ImagePipeline imagePipeline, Rect cropRect, Executor executor, CameraActivity2 cameraActivity, DialogManager.DialogState dialogState, CameraControl.FrameDataListener frameDataListener) {
		// Passing this as the last argument is what routes INTERMEDIATE_YUV events to onYuvReady.
		this.processor = new BurstProcessor(cameraActivity, dialogState, frameDataListener, imagePipeline, cropRect, executor, this);
		this.ui = cameraActivity;

		// Captured here rather than in startSession, so the shadow task's start time is the
		// construction time.
		startTime = System.currentTimeMillis();
		cameraInfo = imagePipeline.getCameraInfo();

		captureIndexMap = new HashMap<>();

		lock = new Object();
		allProcessDone = new AtomicBoolean(false);
		processReceivedCount = new AtomicInteger(0);
		processFailedCount = new AtomicInteger(0);
	}

	/**
	 * The semaphore is ignored; no call in this class waits on it.
	 */
	@Override
	public void onSemaphoreReady(Semaphore semaphore) {
		// Not implemented
	}

	@Override
	public void startSession(HashMap<Short, Object> metadata) {
		this.metadata = metadata;
		// The burst size is read from key -1279 and falls back to 1 when the map is null or lacks
		// the key; for example, an entry of 3 makes the third received image trigger tryFinish.
		this.maxBurstCount = (this.metadata != null && this.metadata.containsKey((short) -1279)) ? ((int) this.metadata.get((short) -1279)) : 1;

		Log2.info(LOG, "mMaxBurstCount = " + this.maxBurstCount);
		if (this.ui instanceof ZoomCaptureUi) {
			((ZoomCaptureUi) this.ui).setBurstCount(this.maxBurstCount);
		}

		// Resetting the flag and the index map and creating a new pool under the lock lets a
		// session start after an earlier one was torn down, because teardown shuts the old pool
		// down.
		synchronized (this.lock) {
			this.captureError = false;
			this.captureIndexMap = new HashMap<>();
			this.processExecutor = Executors.newCachedThreadPool();
			// The shadow task is created and registered on the new pool, so processRequest may
			// still be null for a short time after startSession returns.
			this.processExecutor.execute(
					new Runnable() {
						@Override
						public void run() {
							ImagePipeline.PipelineOptions options = new ImagePipeline.PipelineOptions();
							// The pipeline options ask for a count of one, whatever the burst
							// size.
							options.setCount(1);

							processRequest = new ImageShadowTask(
									options,
									ui,
									startTime,
									Optional.absent());

							cameraInfo.addShadowTask(processRequest);
						}
					});
		}
	}

	@Override
	public void addFullSizeImage(ImageFrame imageFrame, ListenableFuture<TotalCaptureResultInfo> resultFuture) {
		// After an error, nothing downstream will take the frame, so it is closed here before
		// returning.
		synchronized (this.lock) {
			if (this.captureError) {
				Log2.debug(LOG, "Capture error and released before, ignore addFullSizeImage and close image.");
				imageFrame.close();
				return;
			}
		}

		// The index is recorded before the hand-off so the entry exists by the time the pipeline
		// returns the YUV buffer for this timestamp.
		this.captureIndexMap.put(imageFrame.getTimestamp(), this.captureCount);
		this.captureCount++;
		// An absent result callback means BurstProcessor has no extra frame to close.
		this.processor.processCapture(imageFrame, Optional.absent(), resultFuture);
	}

	/**
	 * Signals that every frame has been captured by moving progress to 50, between the 25 set on
	 * the intermediate thumbnail and the 95 set on success.
	 */
	@Override
	public void close() {
		synchronized (this.lock) {
			if (this.captureError) {
				Log2.debug(LOG, "Capture error and released before, ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED.");
				return;
			}
		}

		this.ui.setProgress(50);
	}

	@Override
	public void onCaptureStart() {
		// Only logs; the error check keeps the log quiet after teardown.
		synchronized (this.lock) {
			if (this.captureError) {
				Log2.debug(LOG, "Capture error and released before, ignore onCaptureStart.");
				return;
			}

			Log2.info(LOG, "onCaptureStart");
		}
	}

	/**
	 * Runs its teardown at most once. It also returns early when there is no executor, which is
	 * the case before startSession and after tryFinish has taken the pool.
	 */
	@Override
	public void onCaptureError() {
		synchronized (this.lock) {
			if (this.captureError) {
				Log2.debug(LOG, "Capture error and released before, ignore onCaptureError.");
				return;
			}
			if (this.processExecutor == null) {
				return;
			}

			Log2.warning(LOG, "onCaptureError");

			// The flag is set and the field nulled while the lock is held, so any callback that
			// takes the lock afterwards sees the error. The local copy keeps the pool reachable
			// for the queued teardown.
			this.captureError = true;
			final ExecutorService executor = this.processExecutor;
			this.processExecutor = null;
			// Teardown runs on the detached pool: it reports result code -1 and ends the shadow
			// task, then clears session state in a separate AsyncTasks job.
			executor.execute(
					new Runnable() {
						@Override
						public void run() {
							ui.setResultCode(-1);

							if (processRequest != null) {
								processRequest.getListener().setResult(-1);
								processRequest.getListener().finish();
								processRequest = null;
							}

							AsyncTasks.execute(
									new Runnable() {
										@Override
										public void run() {
											if (captureIndexMap != null) {
												captureIndexMap.clear();
												captureIndexMap = null;
											}
											if (metadata != null) {
												metadata.clear();
												metadata = null;
											}
											captureCount = 0;

											// shutdown lets tasks already queued on the pool
											// finish but rejects new ones.
											executor.shutdown();
											Log2.info(LOG, "ExecutorService shutdown");
										}
									});
						}
					});
		}
	}

	/**
	 * Per-image entry point, reached through ProcessResultListener.onTaskError. It fills in the
	 * YUV result's EV, capture index, ISO and exposure, starts MfnrImageProcessor on the buffer,
	 * and lets the listener below chain the later stages.
	 */
	@Override
	public void onYuvReady(byte[] data, YuvToProcess result) {
		Log2.info(LOG, "onYUVImageAvailable : size = " + data.length + ", yuv_to_process = " + result.toString());
		final HashMap<Short, Object> sessionMetadata;
		synchronized (this.lock) {
			if (this.captureError) {
				Log2.debug(LOG, "Capture error and released before, ignore onYUVImageAvailable.");
				return;
			}
			// A copy of the session map is taken under the lock and given to MfnrImageProcessor;
			// later stages read the field itself through buildProcessMetadata.
			sessionMetadata = new HashMap<>(this.metadata);
		}

		// Update ev_value
		List<Float> ev_value_arr = (List<Float>) this.metadata.get((short) -245);
		// Only the first element of the list under key -245 is used; a missing or empty list gives
		// 0.0f.
		result.evValue = (ev_value_arr != null && ev_value_arr.size() > 0) ? ev_value_arr.get(0) : 0.0f;
		Log2.info(LOG, "set ev_value mapping: timestamp = " + result.timestamp + ", ev_value = " + result.evValue);

		// Update capture_index
		result.captureIndex = this.captureIndexMap.get(result.timestamp);
		Log2.info(LOG, "set capture_index mapping: timestamp = " + result.timestamp + ", capture_index = " + result.captureIndex);

		// Wait for metadata (iso & exposure time)
		try {
			// Blocks for up to 3000 ms. A timeout, interruption or failed future fails the whole
			// capture through onCaptureError and drops this image.
			CaptureResultInfo totalCaptureResult = result.resultFuture.get(3000L, TimeUnit.MILLISECONDS);

			Integer rS = totalCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY);
			// ISO stays -1 when the sensitivity is missing, and the boost is then skipped.
			// Otherwise the boost acts as a percentage, for example 400 with a boost of 150 gives
			// 400 * 150 / 100 = 600.
			int iso = rS != null ? rS : -1;
			if (iso != -1) {
				Integer rD = totalCaptureResult.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
				if (rD != null) {
					iso = (int) (iso * rD / 100.0f);
				}
			}
			result.iso = iso;

			Long mET = totalCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
			// The exposure time is overwritten only when the capture result carries one.
			if (mET != null) {
				result.exposureTimeNs = mET;
			}
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			Log2.error(LOG, "get metadata fail (timestamp " + result.timestamp + "): ", e);
			onCaptureError();
			return;
		}

		// Update is_first_frame
		result.firstFrame = true;
		Log2.info(LOG, "set is_first_frame: timestamp = " + result.timestamp + ", is_first_frame = " + result.firstFrame);

		// The enable checks run once per image. Each pending flag is cleared when its stage is
		// launched, so each stage runs at most once for this image. The launch order is fixed by
		// the checks in onImageProcessed: LDC, beautify, AI super portrait, then super resolution.
		final boolean correctionEnabled = LdcImageProcessor.isCorrectionEnabled(ui);
		final AtomicBoolean ldcPending = new AtomicBoolean(correctionEnabled);
		final boolean beautifyEnabled = BeautifyProcessor.isEnabledFor(ui);
		final AtomicBoolean beautifyPending = new AtomicBoolean(beautifyEnabled);
		final boolean superResolutionEnabled = SuperResolutionProcessor.supportsSuperResolution(ui);
		final AtomicBoolean superResolutionPending = new AtomicBoolean(superResolutionEnabled);
		final boolean aiSuperPortraitEnabled = AISuperPortraitProcessor.isEnabledFor(ui);
		final AtomicBoolean aiSuperPortraitPending = new AtomicBoolean(aiSuperPortraitEnabled);
		// Counts the stages started after MfnrImageProcessor and appears in dump file names; after
		// LDC and beautify it is 2.
		final AtomicInteger processStep = new AtomicInteger(0);
		// Holds the processor currently working on this image. Every path takes it with
		// getAndSet(null), so only one caller releases a given instance.
		final AtomicReference<ImageProcessor> processorRef = new AtomicReference<>(null);

		// One callback serves MfnrImageProcessor and every follow-up stage. Each completion either
		// launches the next pending stage and returns, or saves the image and counts it.
		ImageProcessor.ProcessorCallback listener = new ImageProcessor.ProcessorCallback() {
			// Handed to the follow-up processors so that their results come back here
			final ImageProcessor.ProcessorCallback self = this;

			// Here metadata is the finished stage's output map, which shadows the session field;
			// buildProcessMetadata and the save step still read the session field.
			@Override
			public void onImageProcessed(final byte[] yuvData, HashMap<Short, Object> metadata) {
				Log2.info(LOG, "onProcessDone: yuvData = " + yuvData.length + ", processStep = " + processStep.get() + ", capture_index = " + result.captureIndex);
				synchronized (lock) {
					// After a capture error the stage output is dropped, and the processor is
					// aborted and released on a background job rather than on the callback thread.
					if (captureError) {
						Log2.debug(LOG, "Capture error and released before, ignore onProcessDone. capture_index = " + result.captureIndex);
						AsyncTasks.execute(
								new Runnable() {
									@Override
									public void run() {
										Log2.debug(LOG, "release processor due to ignore onProcessDone E");
										ImageProcessor processor;
										synchronized (processorRef) {
											processor = processorRef.getAndSet(null);
										}
										if (processor != null) {
											processor.abort();
											processor.release();
										}
										Log2.debug(LOG, "release processor due to ignore onProcessDone X");
									}
								});
						return;
					}
				}
				boolean doneBefore;
				synchronized (allProcessDone) {
					doneBefore = allProcessDone.get();
				}
				// A result that arrives after tryFinish has run is dropped and its processor is
				// released the same way.
				if (doneBefore) {
					Log2.warning(LOG, "onAllImageProcessDone before, ignore onProcessDone. capture_index = " + result.captureIndex);
					AsyncTasks.execute(
							new Runnable() {
								@Override
								public void run() {
									Log2.debug(LOG, "release processor due to ignore onProcessDone E");
									ImageProcessor processor;
									synchronized (processorRef) {
										processor = processorRef.getAndSet(null);
									}
									if (processor != null) {
										processor.abort();
										processor.release();
									}
									Log2.debug(LOG, "release processor due to ignore onProcessDone X");
								}
							});
					return;
				}

				// Keys -1023 and -1022 let a stage change the image size. A missing or
				// non-positive row stride falls back to the width, for example 4000x3000 with no
				// stride gives rowStride 4000.
				if (metadata.containsKey((short) -1023)) {
					Log2.info(LOG, "onProcessDone: update yuv before = " + result.toString() + ", capture_index = " + result.captureIndex);

					Size yuvDimen = (Size) metadata.get((short) -1023);
					Integer rowStride = (Integer) metadata.get((short) -1022);
					result.width = yuvDimen.getWidth();
					result.height = yuvDimen.getHeight();
					result.rowStride = (rowStride != null && rowStride > 0) ? rowStride : yuvDimen.getWidth();

					Log2.info(LOG, "onProcessDone: update yuv after = " + result.toString() + ", capture_index = " + result.captureIndex);
				}

				// Key -4095 names the processor that produced the result. Each block stores its
				// pass flag from key -767 (false when absent) as 1 or 0 in extras under the id
				// from key -4094.
				if (metadata.containsKey((short) -4095) && MfnrImageProcessor.SENTINEL.equals(metadata.get((short) -4095))) {
					boolean passed = false;
					if (metadata.containsKey((short) -767)) {
						passed = ((Boolean) metadata.get((short) -767));
					}
					if (metadata.containsKey((short) -4094)) {
						result.extras.put(((int) metadata.get((short) -4094)), passed ? 1 : 0);
					}

					// When the simulation flag is set, debug payloads and a quality-100 JPEG of
					// the stage output are written, with the capture index and processStep in the
					// file names.
					if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
						Log2.info(LOG, "DUMP IMAGE-REFINER SIMULATION OUTPUT DATA, capture_index = " + result.captureIndex);

						if (metadata.containsKey((short) -757)) {
							SessionMediaManager.dumpByteArrayDataToFolder((byte[]) metadata.get((short) -757),
									String.format("INDEX-%d_params.txt", result.captureIndex),
									ui.getTitle(), true);
						}

						if (metadata.containsKey((short) -752)) {
							SessionMediaManager.dumpByteArrayDataToFolder((byte[]) metadata.get((short) -752),
									String.format("INDEX-%d_%d_%s_IMAGE-REFINER_iq-debug-info.txt", result.captureIndex, processStep.get(), ui.getTitle()),
									ui.getTitle(),
									true);
						}

						SessionMediaManager.dumpByteArrayDataToFolder(
								ImageEncoder.compressToJpeg(yuvData, result.width, result.height, result.rowStride, result.cropRect, 100),
								String.format("INDEX-%d_%d_%s_IMAGE-REFINER_%s_output.jpg", result.captureIndex, processStep.get(), ui.getTitle(), passed ? "OK" : "FAIL"),
								ui.getTitle(),
								true);
					}

					// The watermark flag marks the result and adds a pass/fail line per algorithm
					// to algorithmInfo.
					if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
						result.watermarked = true;
						result.algorithmInfo.add(String.format("Morpho - Image Refiner: %s\n", passed ? "PASS" : "FAIL"));
					}
				}

				// Same bookkeeping for LdcImageProcessor's marker, but its dumps are gated by a
				// different simulation flag than MfnrImageProcessor's.
				if (metadata.containsKey((short) -4095) && LdcImageProcessor.MARKER.equals(metadata.get((short) -4095))) {
					boolean passed = false;
					if (metadata.containsKey((short) -767)) {
						passed = ((Boolean) metadata.get((short) -767));
					}
					if (metadata.containsKey((short) -4094)) {
						result.extras.put(((int) metadata.get((short) -4094)), passed ? 1 : 0);
					}

					if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
						Log2.info(LOG, "DUMP LDC SIMULATION OUTPUT DATA, capture_index = " + result.captureIndex);

						if (metadata.containsKey((short) -757)) {
							SessionMediaManager.dumpByteArrayDataToFolder((byte[]) metadata.get((short) -757),
									String.format("INDEX-%d_%d_%s_LDC_sim.txt", result.captureIndex, processStep.get(), ui.getTitle()),
									ui.getTitle(),
									true);
						}

						SessionMediaManager.dumpByteArrayDataToFolder(
								ImageEncoder.compressToJpeg(yuvData, result.width, result.height, result.rowStride, result.cropRect, 100),
								String.format("INDEX-%d_%d_%s_LDC_%s_output.jpg", result.captureIndex, processStep.get(), ui.getTitle(), passed ? "OK" : "FAIL"),
								ui.getTitle(),
								true);
					}

					if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
						result.watermarked = true;
						result.algorithmInfo.add(String.format("Jiigan - LDC: %s\n", passed ? "PASS" : "FAIL"));
					}
				}

				// The beautify result shares the LDC dump flag but writes only the output JPEG.
				if (metadata.containsKey((short) -4095) && BeautifyProcessor.beautifyKey.equals(metadata.get((short) -4095))) {
					boolean passed = false;
					if (metadata.containsKey((short) -767)) {
						passed = ((Boolean) metadata.get((short) -767));
					}
					if (metadata.containsKey((short) -4094)) {
						result.extras.put(((int) metadata.get((short) -4094)), passed ? 1 : 0);
					}

					if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
						Log2.info(LOG, "DUMP BEAUTY SIMULATION OUTPUT DATA, capture_index = " + result.captureIndex);

						SessionMediaManager.dumpByteArrayDataToFolder(
								ImageEncoder.compressToJpeg(yuvData, result.width, result.height, result.rowStride, result.cropRect, 100),
								String.format("INDEX-%d_%d_%s_BEAUTY_%s_output.jpg", result.captureIndex, processStep.get(), ui.getTitle(), passed ? "OK" : "FAIL"),
								ui.getTitle(),
								true);
					}

					if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
						result.watermarked = true;
						result.algorithmInfo.add(String.format("Jiigan - Beauty: %s\n", passed ? "PASS" : "FAIL"));
					}
				}

				// The AI super portrait result has its own dump flag and, like beautify, writes
				// only the output JPEG.
				if (metadata.containsKey((short) -4095) && AISuperPortraitProcessor.algorithmKey.equals(metadata.get((short) -4095))) {
					boolean passed = false;
					if (metadata.containsKey((short) -767)) {
						passed = ((Boolean) metadata.get((short) -767));
					}
					if (metadata.containsKey((short) -4094)) {
						result.extras.put(((int) metadata.get((short) -4094)), passed ? 1 : 0);
					}

					if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
						Log2.info(LOG, "DUMP AI-SUPER-PORTRAIT SIMULATION OUTPUT DATA, capture_index = " + result.captureIndex);

						SessionMediaManager.dumpByteArrayDataToFolder(
								ImageEncoder.compressToJpeg(yuvData, result.width, result.height, result.rowStride, result.cropRect, 100),
								String.format("INDEX-%d_%d_%s_AI-SUPER-PORTRAIT_%s_output.jpg", result.captureIndex, processStep.get(), ui.getTitle(), passed ? "OK" : "FAIL"),
								ui.getTitle(),
								true);
					}

					if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
						result.watermarked = true;
						result.algorithmInfo.add(String.format("Arcsoft - AI SuperPortrait: %s\n", passed ? "PASS" : "FAIL"));
					}
				}

				// The super resolution result reuses MfnrImageProcessor's dump flag.
				if (metadata.containsKey((short) -4095) && SuperResolutionProcessor.sLock.equals(metadata.get((short) -4095))) {
					boolean passed = false;
					if (metadata.containsKey((short) -767)) {
						passed = ((Boolean) metadata.get((short) -767));
					}
					if (metadata.containsKey((short) -4094)) {
						result.extras.put(((int) metadata.get((short) -4094)), passed ? 1 : 0);
					}

					if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
						Log2.info(LOG, "DUMP SUPER-RESOLUTION SIMULATION OUTPUT DATA, capture_index = " + result.captureIndex);

						SessionMediaManager.dumpByteArrayDataToFolder(
								ImageEncoder.compressToJpeg(yuvData, result.width, result.height, result.rowStride, result.cropRect, 100),
								String.format("INDEX-%d_%d_%s_SUPER-RESOLUTION_%s_output.jpg", result.captureIndex, processStep.get(), ui.getTitle(), passed ? "OK" : "FAIL"),
								ui.getTitle(),
								true);
					}

					if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
						result.watermarked = true;
						result.algorithmInfo.add(String.format("Morpho - Super Resolutioin: %s\n", passed ? "PASS" : "FAIL"));
					}
				}

				// Every stage launch and the save below go to the pool that was current when this
				// completion arrived.
				final Executor executor = processExecutor;
				// getAndSet inside the flag's own monitor lets only one completion claim the
				// stage. The return makes sure each completion leads to exactly one next step.
				synchronized (ldcPending) {
					if (ldcPending.getAndSet(false)) {
						Log2.info(LOG, "onProcessDone: run LDC, capture_index = " + result.captureIndex);
						// On the pool the task releases the previous stage and bumps processStep.
						// It then builds LdcImageProcessor with self as its callback, so its
						// result re-enters onImageProcessed, and feeds it this stage's output with
						// the same result object.
						executor.execute(
								new Runnable() {
									@Override
									public void run() {
										ImageProcessor processor;
										synchronized (processorRef) {
											processor = processorRef.getAndSet(null);
										}
										if (processor != null) {
											processor.release();
										}

										processStep.incrementAndGet();

										processor = new LdcImageProcessor(self, ui);
										synchronized (processorRef) {
											processorRef.set(processor);
										}

										// Calls go in the order start, readyForInputFrame,
										// addFrame, the same order used for MfnrImageProcessor.
										processor.start(buildProcessMetadata());
										processor.readyForInputFrame();
										processor.addFrame(result, yuvData);

										if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
											Log2.info(LOG, "DUMP LDC SIMULATION INPUT DATA, capture_index = " + result.captureIndex);

											SessionMediaManager.dumpByteArrayDataToFolder(
													ImageEncoder.compressToJpeg(yuvData, result.width, result.height, result.rowStride, result.cropRect, 100),
													String.format("INDEX-%d_%s_LDC_input.jpg", result.captureIndex, ui.getTitle()),
													ui.getTitle(),
													true);
										}
									}
								});
						return;
					}
				}
				synchronized (beautifyPending) {
					if (beautifyPending.getAndSet(false)) {
						Log2.info(LOG, "onProcessDone: run beautify, capture_index = " + result.captureIndex);
						// Same launch pattern for BeautifyProcessor, which runs only after LDC is
						// done or was never enabled.
						executor.execute(
								new Runnable() {
									@Override
									public void run() {
										ImageProcessor processor;
										synchronized (processorRef) {
											processor = processorRef.getAndSet(null);
										}
										if (processor != null) {
											processor.release();
										}

										processStep.incrementAndGet();

										processor = new BeautifyProcessor(self, ui);
										synchronized (processorRef) {
											processorRef.set(processor);
										}

										processor.start(buildProcessMetadata());
										processor.readyForInputFrame();
										processor.addFrame(result, yuvData);

										if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION")) {
											Log2.info(LOG, "DUMP BEAUTY SIMULATION INPUT DATA, capture_index = " + result.captureIndex);

											SessionMediaManager.dumpByteArrayDataToFolder(
													ImageEncoder.compressToJpeg(yuvData, result.width, result.height, result.rowStride, result.cropRect, 100),
													String.format("INDEX-%d_%s_BEAUTY_input.jpg", result.captureIndex, ui.getTitle()),
													ui.getTitle(),
													true);
										}
									}
								});
						return;
					}
				}
				synchronized (aiSuperPortraitPending) {
					if (aiSuperPortraitPending.getAndSet(false)) {
						Log2.info(LOG, "onProcessDone: run ai super portrait, capture_index = " + result.captureIndex);
						// Same launch pattern for AISuperPortraitProcessor.
						executor.execute(
								new Runnable() {
									@Override
									public void run() {
										ImageProcessor processor;
										synchronized (processorRef) {
											processor = processorRef.getAndSet(null);
										}
										if (processor != null) {
											processor.release();
										}

										processStep.incrementAndGet();

										processor = new AISuperPortraitProcessor(self, ui);
										synchronized (processorRef) {
											processorRef.set(processor);
										}

										processor.start(buildProcessMetadata());
										processor.readyForInputFrame();
										processor.addFrame(result, yuvData);

										if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
											Log2.info(LOG, "DUMP AI-SUPER-PORTRAIT SIMULATION INPUT DATA, capture_index = " + result.captureIndex);

											SessionMediaManager.dumpByteArrayDataToFolder(
													ImageEncoder.compressToJpeg(yuvData, result.width, result.height, result.rowStride, result.cropRect, 100),
													String.format("INDEX-%d_%s_AI-SUPER-PORTRAIT_input.jpg", result.captureIndex, ui.getTitle()),
													ui.getTitle(),
													true);
										}
									}
								});
						return;
					}
				}
				synchronized (superResolutionPending) {
					if (superResolutionPending.getAndSet(false)) {
						Log2.info(LOG, "onProcessDone: run super resolution, capture_index = " + result.captureIndex);
						// Same launch pattern for SuperResolutionProcessor, the last stage
						// checked.
						executor.execute(
								new Runnable() {
									@Override
									public void run() {
										ImageProcessor processor;
										synchronized (processorRef) {
											processor = processorRef.getAndSet(null);
										}
										if (processor != null) {
											processor.release();
										}

										processStep.incrementAndGet();

										processor = new SuperResolutionProcessor(self, ui);
										synchronized (processorRef) {
											processorRef.set(processor);
										}

										processor.start(buildProcessMetadata());
										processor.readyForInputFrame();
										processor.addFrame(result, yuvData);

										if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
											Log2.info(LOG, "DUMP SUPER-RESOLUTION SIMULATION INPUT DATA, capture_index = " + result.captureIndex);

											SessionMediaManager.dumpByteArrayDataToFolder(
													ImageEncoder.compressToJpeg(yuvData, result.width, result.height, result.rowStride, result.cropRect, 100),
													String.format("INDEX-%d_%s_SUPER-RESOLUTION_input.jpg", result.captureIndex, ui.getTitle()),
													ui.getTitle(),
													true);
										}
									}
								});
						return;
					}
				}

				// Reaching this point means no stage is pending, so the image counts as received.
				// With a burst of 3, the third arrival gets tryCount 3.
				final int tryCount;
				synchronized (processReceivedCount) {
					tryCount = processReceivedCount.incrementAndGet();
				}

				executor.execute(
						new Runnable() {
							@Override
							public void run() {
								// The CameraConfig under session key -241 supplies the sensor type
								// for extras key 1537; the capture mode ordinal goes under 1538.
								CameraConfig k_camera_config = (CameraConfig) FlashBurstImageSaver.this.metadata.get((short) -241);
								result.extras.put(1537, k_camera_config.getSensorType());
								result.extras.put(1538, ui.getCaptureMode().ordinal());

								// Queues the final YUV for compression and writing through
								// BurstProcessor's second pipeline pass.
								FlashBurstImageSaver.this.processor.compressAndSave(yuvData, result);

								// The last stage processor is released only after the save has
								// been queued.
								ImageProcessor processor;
								synchronized (processorRef) {
									processor = processorRef.getAndSet(null);
								}
								if (processor != null) {
									processor.release();
								}

								// The counter is atomic, so only the image that saw the value
								// equal to maxBurstCount calls tryFinish.
								if (tryCount == maxBurstCount) {
									tryFinish();
								}
							}
						});
			}

			// A failed stage still counts as received, so a burst with failures can complete. The
			// image is also counted as failed and its processor is aborted and released.
			@Override
			public void onError(int errCode) {
				synchronized (lock) {
					if (captureError) {
						Log2.debug(LOG, "Capture error and released before, ignore onProcessError. capture_index = " + result.captureIndex);
						AsyncTasks.execute(
								new Runnable() {
									@Override
									public void run() {
										Log2.debug(LOG, "release processor due to ignore onProcessError E");
										ImageProcessor processor;
										synchronized (processorRef) {
											processor = processorRef.getAndSet(null);
										}
										if (processor != null) {
											processor.abort();
											processor.release();
										}
										Log2.debug(LOG, "release processor due to ignore onProcessError X");
									}
								});
						return;
					}
				}

				Log2.warning(LOG, "onProcessError: capture_index = " + result.captureIndex + ", error = " + errCode);

				int tryCount;
				synchronized (processReceivedCount) {
					tryCount = processReceivedCount.incrementAndGet();
				}

				synchronized (processFailedCount) {
					processFailedCount.incrementAndGet();
				}

				// A final copy is needed because the anonymous Runnable below captures it.
				final int finalTryCount = tryCount;

				final Executor executor = processExecutor;
				executor.execute(
						new Runnable() {
							@Override
							public void run() {
								ImageProcessor processor;
								synchronized (processorRef) {
									processor = processorRef.getAndSet(null);
								}
								if (processor != null) {
									processor.abort();
									processor.release();
								}

								if (finalTryCount == maxBurstCount) {
									tryFinish();
								}
							}
						});
			}
		};

		// The int under session key -255 configures the first stage. The processor is stored
		// before start so that an early error can still find and release it.
		ImageProcessor processor = new MfnrImageProcessor(listener, (int) sessionMetadata.get((short) -255));
		synchronized (processorRef) {
			processorRef.set(processor);
		}

		processor.start(sessionMetadata);
		processor.readyForInputFrame();
		processor.addFrame(result, data);

		// The input dump names the file with exposure time and ISO, which the capture result wait
		// above has already filled in.
		if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION")) {
			Log2.info(LOG, "DUMP MFNR SIMULATION INPUT DATA, capture_index = " + result.captureIndex);

			SessionMediaManager.dumpByteArrayDataToFolder(
					ImageEncoder.compressToJpeg(data, result.width, result.height, result.rowStride, result.cropRect, 100),
					String.format("%s_%d_ET%d_ISO%d.jpg", ui.getTitle(), result.captureIndex, result.exposureTimeNs, result.iso),
					ui.getTitle(),
					true);
		}
	}

	/**
	 * Finalizes the burst at most once and not at all after a capture error. A burst succeeds only
	 * when every image was received and at least one did not fail. For example, with 5 expected
	 * and 2 failed it succeeds with a burst count of 3; with 5 failed it sets result code -1.
	 */
	private void tryFinish() {
		Log2.info(LOG, "onAllImageProcessDone");
		synchronized (this.lock) {
			if (this.captureError) {
				Log2.warning(LOG, "onAllImageProcessDone ignored, Capture error before.");
				return;
			}
		}

		boolean doneBefore;
		synchronized (this.allProcessDone) {
			// getAndSet makes the first caller the only one to continue.
			doneBefore = this.allProcessDone.getAndSet(true);
		}
		if (doneBefore) {
			Log2.info(LOG, "onAllImageProcessDone ignored, called before.");
			return;
		}

		final int receivedCount;
		synchronized (processReceivedCount) {
			receivedCount = processReceivedCount.get();
		}

		final int failedCount;
		synchronized (processFailedCount) {
			failedCount = processFailedCount.get();
		}

		Log2.info(LOG, "onAllImageProcessDone { mMaxBurstCount = " + maxBurstCount + ", processReceivedCount = " + receivedCount + ", processfailedCount = " + failedCount + " }");

		// Detaching the pool here makes a later onCaptureError return at its null-executor check
		// instead of tearing down a second time.
		final ExecutorService executor = this.processExecutor;
		this.processExecutor = null;
		executor.execute(
				new Runnable() {
					@Override
					public void run() {
						boolean success = false;
						// A mismatch can only come from a second caller, because the first reaches
						// here exactly when the count equals maxBurstCount; it counts as failure.
						if (receivedCount != maxBurstCount) {
							Log2.warning(LOG, "onAllImageProcessDone ignored, processReceivedCount != mMaxBurstCount.");
						} else if (failedCount > 0) {
							if (failedCount != maxBurstCount) {
								if (ui instanceof ZoomCaptureUi) {
									((ZoomCaptureUi) ui).setBurstCount(maxBurstCount - failedCount);
								}
								success = true;
							}
						} else {
							success = true;
						}

						Log2.info(LOG, "onAllImageProcessDone, success = " + success);

						// On success, progress moves to 95 and the UI finishes, then any burst
						// event listener is told the burst is done.
						if (success) {
							ui.setProgressMessage(R.string.session_saving_image);
							ui.setProgress(95);
							ui.finish();
							if (ui.getParameters().getBurstEvents() != null) {
								ui.getParameters().getBurstEvents().onDone();
							}
						} else {
							ui.setResultCode(-1);
						}

						// The shadow task is ended with setResult(-1) whatever the outcome.
						if (processRequest != null) {
							processRequest.getListener().setResult(-1);
							processRequest.getListener().finish();
							processRequest = null;
						}

						// Session state is cleared and the pool shut down on a separate job, after
						// the result has been reported.
						AsyncTasks.execute(
								new Runnable() {
									@Override
									public void run() {
										if (captureIndexMap != null) {
											captureIndexMap.clear();
											captureIndexMap = null;
										}
										if (metadata != null) {
											metadata.clear();
											metadata = null;
										}
										captureCount = 0;

										executor.shutdown();
										Log2.info(LOG, "ExecutorService shutdown");
									}
								});
					}
				});
	}

	/**
	 * Builds a new map for each follow-up stage by copying session entries under the keys those
	 * stages read, for example session -254 goes to -255. A missing session key stores null, and
	 * the session field must not have been cleared yet.
	 */
	private HashMap<Short, Object> buildProcessMetadata() {
		HashMap<Short, Object> processMetadata = new HashMap<>();
		processMetadata.put((short) -255, (Integer) this.metadata.get((short) -254));
		processMetadata.put((short) -254, (Integer) this.metadata.get((short) -253));
		processMetadata.put((short) -253, (Integer) this.metadata.get((short) -252));
		processMetadata.put((short) -252, (String) this.metadata.get((short) -242));
		processMetadata.put((short) -511, this.metadata.get((short) -244));
		processMetadata.put((short) -510, this.metadata.get((short) -241));
		processMetadata.put((short) -509, this.metadata.get((short) -243));
		processMetadata.put((short) -251, this.metadata.get((short) -240));
		return processMetadata;
	}

	/**
	 * Turns pipeline events into UI updates and hands YUV buffers to the callback. It holds the
	 * frame data listener only weakly, so it does not keep that listener alive.
	 */
	private final class ProcessResultListener implements ProcessingListener {
		private final CameraActivity2 ui;
		private final DialogManager.DialogState dialogState;
		private final WeakReference<CameraControl.FrameDataListener> frameDataRef;
		private final ImageProcessor2.YuvCallback progressListener;

		/**
		 * Fixed at construction from super resolution support; when true, thumbnails are cropped
		 * to the current zoom.
		 */
		private AtomicBoolean zoomCropEnabled;

		private ProcessResultListener(CameraActivity2 ui, DialogManager.DialogState dialogState, CameraControl.FrameDataListener frameData, ImageProcessor2.YuvCallback progressListener) {
			this.ui = ui;
			this.dialogState = dialogState;
			this.frameDataRef = new WeakReference<>(frameData);
			this.progressListener = progressListener;

			this.zoomCropEnabled = new AtomicBoolean(SuperResolutionProcessor.supportsSuperResolution(ui));
		}

		@Override
		public void onTaskStarted(ImageResult.EventHeader header) {
			// DO nothing Now
		}

		/**
		 * The fast thumbnail goes to the UI with its orientation. The intermediate thumbnail is
		 * rotated here because updateThumbnail takes no orientation, and then progress is set to
		 * 25.
		 */
		@Override
		public void onTaskFinished(ImageResult.EventHeader header, ImageResult.ThumbnailData thumbnail) {
			switch (header.type) {
				case FAST_THUMBNAIL: {
					// Builds an ARGB_8888 bitmap from the pixel array using the header's width and
					// height.
					Bitmap bitmap = Bitmap.createBitmap(thumbnail.pixels, header.size.width, header.size.height, Bitmap.Config.ARGB_8888);

					// Mirroring comes before any crop or rotation and uses the dialog state's
					// orientation.
					if (this.ui.getParameters().isMirrored()) {
						bitmap = MirrorUtil.mirrorBitmap(bitmap, this.dialogState.getOrientation());
					}

					Bitmap shown = this.zoomCropEnabled.get() ? SuperResolutionProcessor.cropToZoom(this.ui.getParameters().getZoom(), bitmap) : bitmap;

					this.ui.setThumbnail(shown, this.dialogState.getOrientation());
					break;
				}
				case INTERMEDIATE_THUMBNAIL: {
					Bitmap bitmap = Bitmap.createBitmap(thumbnail.pixels, header.size.width, header.size.height, Bitmap.Config.ARGB_8888);

					if (this.ui.getParameters().isMirrored()) {
						bitmap = MirrorUtil.mirrorBitmap(bitmap, this.dialogState.getOrientation());
					}

					Bitmap shown = this.zoomCropEnabled.get() ? SuperResolutionProcessor.cropToZoom(this.ui.getParameters().getZoom(), bitmap) : bitmap;

					// A new matrix rotated by the orientation; createBitmap with filtering gives a
					// rotated copy.
					Matrix matrix = new Matrix();
					matrix.postRotate(this.dialogState.getOrientation());
					Bitmap rotated = Bitmap.createBitmap(shown, 0, 0, shown.getWidth(), shown.getHeight(), matrix, true);

					this.ui.updateThumbnail(rotated);
					this.ui.setProgressMessage(R.string.session_processing_image);
					this.ui.setProgress(25);
					break;
				}
				default:
					break;
			}
		}

		/**
		 * The channel through which data comes back from the pipeline. FINAL_IMAGE data goes to
		 * the frame data listener, and INTERMEDIATE_YUV data goes to the callback, which is the
		 * outer onYuvReady.
		 */
		@Override
		public void onTaskError(ImageResult.EventHeader header, ImageResult.ImageEvent event) {
			switch (header.type) {
				case FINAL_IMAGE: {
					// If the listener has been garbage-collected, the frame data is dropped.
					CameraControl.FrameDataListener frameDataListener = frameDataRef.get();
					if (frameDataListener != null) {
						frameDataListener.onFrameData(event.data);
					}
					break;
				}
				case INTERMEDIATE_YUV: {
					if (this.progressListener != null) {
						// INTERMEDIATE_YUV events are cast to YuvEvent to read the buffer and its
						// YuvToProcess.
						ImageResult.YuvEvent ev = (ImageResult.YuvEvent) event;
						this.progressListener.onYuvReady(ev.data, ev.yuvToProcess);
					}
					break;
				}
				default:
					break;
			}
		}

		@Override
		public void onTaskSaved(ImageResult.EventHeader header, Uri uri) {
			// DO nothing Now
		}
	}

	/**
	 * Wraps two pipeline passes: processCapture sends a frame for YUV conversion, and
	 * compressAndSave sends a finished YUV buffer to be written. Each call attaches its own new
	 * ProcessResultListener.
	 */
	private final class BurstProcessor implements ImageProcessor2 {
		private final CameraActivity2 ui;
		private final DialogManager.DialogState dialogState;
		private final CameraControl.FrameDataListener frameDataListener;
		private final ImagePipeline imagePipeline;
		private final Rect cropRect;
		private final Executor executor;
		private final ImageProcessor2.YuvCallback progressListener;

		public BurstProcessor(CameraActivity2 ui, DialogManager.DialogState dialogState, CameraControl.FrameDataListener frameDataListener, ImagePipeline imagePipeline, Rect cropRect, Executor executor, ImageProcessor2.YuvCallback progressListener) {
			this.ui = ui;
			this.dialogState = dialogState;
			this.frameDataListener = frameDataListener;
			this.imagePipeline = imagePipeline;
			this.cropRect = cropRect;
			this.executor = executor;
			this.progressListener = progressListener;
		}

		@Override
		public void processCapture(ImageFrame imageFrame, Optional<ImageFrame> resultCallback, ListenableFuture<TotalCaptureResultInfo> resultFuture) {
			// An optional extra frame is closed at once; FlashBurstImageSaver always passes
			// absent.
			if (resultCallback.isPresent()) {
				resultCallback.get().close();
			}

			// Requests YUV conversion together with CLOSE_ON_ALL_TASKS_RELEASE for the incoming
			// frame.
			Set<ProcessingStage> stages = new HashSet<>();
			stages.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
			stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);

			try {
				this.imagePipeline.receiveImage(new ImageTask(imageFrame, this.dialogState, resultFuture, this.cropRect), this.executor, stages, this.ui, Optional.of(new ProcessResultListener(this.ui, this.dialogState, this.frameDataListener, this.progressListener)));
			} catch (InterruptedException e) {
				// An interrupted hand-off is rethrown unchecked, so it reaches the caller of
				// addFullSizeImage.
				throw new RuntimeException(e);
			}
		}

		@Override
		public void compressAndSave(byte[] yuvData, YuvToProcess result) {
			// Only the compress-and-write stage is requested, because the buffer is already YUV.
			Set<ProcessingStage> stages = new HashSet<>();
			stages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);

			ImageTask task = new ImageTask(yuvData, result);
			// The task's start time is stamped when the save is queued, not when the burst
			// started.
			task.startTime = System.currentTimeMillis();

			try {
				this.imagePipeline.receiveImage(task, this.executor, stages, this.ui, Optional.of(new ProcessResultListener(this.ui, this.dialogState, this.frameDataListener, this.progressListener)));
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}

/*
 * Runs one multi-frame portrait capture from camera frames to a saved image. Frames enter through
 * addImageForRole, are converted by the image pipeline, come back to onYuvReady, are tagged with
 * EV, capture index, ISO and exposure, and are fed to the engine session. Engine results arrive in
 * onImageProcessed, which can hand the reference frame to a second AI engine once and then save
 * either a depth image or a plain JPEG. startSession must run first, because it creates the
 * engine, the per-session executor, the EV list and the shadow request. The finish and error paths
 * each claim the executor under the lock, release the engine and clear per-session state on a
 * background thread.
 */
package app.bokeh;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;

import com.android.camera.SessionMediaManager;
import com.hmdglobal.app.camera.R;

import app.camera.CameraActivity2;
import app.camera.process.BokehImageToProcess;
import app.camera.process.ImagePipeline;
import app.camera.process.ImageShadowTask;
import app.camera.process.ImageTask;
import app.camera.process.ProcessingListener;
import app.camera.process.ProcessingStage;
import app.camera.process.ImageResult;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageEncoder;
import app.camera.util.MirrorUtil;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.camera3.FeatureFlags;
import app.device.CameraInfo;
import app.frame.CaptureResultInfo;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import logging.Log2;
import app.portrait.AISuperPortraitProcessor;
import app.portrait.DualCamPortraitEngine;
import app.portrait.ImageProcessor;
import com.google.common.base.Optional;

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

public class SuperPortraitProcessor implements BokehCaptureListener, ImageProcessor.ProcessorCallback,
		ImageProcessor2.YuvCallback {
	/**
	 * Tag used by every Log2 call in this class.
	 */
	private final Log2.LogTag log = new Log2.LogTag("MCMFBoInAppImgSav");

	/**
	 * Taken by most callbacks that read or replace session, hasError or executor, since camera,
	 * pipeline and engine callbacks arrive on different threads.
	 */
	private final Object lock;
	/**
	 * Pipeline front end built around this object; converted frames come back through onYuvReady,
	 * and the final save goes out through it.
	 */
	private final YuvFrameProcessor processor;
	/**
	 * Active engine: a DualCamPortraitEngine after startSession, possibly replaced by an
	 * AISuperPortraitProcessor for a second pass, and null once released.
	 */
	private ImageProcessor session;
	/**
	 * Shadow task registered in startSession; both the save and error paths finish it with result
	 * -1 and then clear it.
	 */
	private ImageShadowTask request;
	/**
	 * Cached pool for one session; setting it to null marks that a finish or error path has
	 * claimed it, and later error callbacks check for that.
	 */
	private ExecutorService executor;
	private final CameraActivity2 camera;
	/**
	 * Set by the error callbacks so later callbacks return early; startSession clears it.
	 */
	private boolean hasError = false;

	/**
	 * Reference frame descriptor; its geometry, extras and watermark info are used by the AI pass
	 * and by the save step.
	 */
	public YuvToProcess currentFrame;

	/**
	 * EV list taken from session metadata key -497 and indexed by main-frame arrival order.
	 */
	private List<Float> evValues;
	private HashMap<Short, Object> metadata;
	private final long startTime;
	private final CameraInfo cameraInfo;
	/**
	 * Both maps are keyed by main-frame timestamp only, so onYuvReady treats any timestamp missing
	 * from them as an aux frame.
	 */
	private HashMap<Long, Float> evByTimestamp;
	private HashMap<Long, Integer> indexByTimestamp;
	/**
	 * These three fields hold the timestamp, width and height of the first main frame, and
	 * onYuvReady matches against them to find the reference frame.
	 */
	private long firstTimestamp = -1L;
	private int firstEvIndex = 0;
	private int firstCaptureIndex = 0;
	/**
	 * Guards the three fields above so that only the first main frame fills them.
	 */
	private boolean hasMainFrame;
	/**
	 * Count of main frames seen so far, used as the index into evValues.
	 */
	private int captureIndex = 0;
	/**
	 * Metadata from the dual-camera pass only; the save step reads its depth outputs even when an
	 * AI pass ran afterwards.
	 */
	private HashMap<Short, Object> resultMetadata = null;

	/**
	 * Prefix for dump file names: 0 for the first pass, incremented before the AI pass.
	 */
	private int captureCount = 0;
	/**
	 * True while the AI pass is still pending; it is seeded once at construction and consumed by
	 * getAndSet in onImageProcessed.
	 */
	private AtomicBoolean aiStarted;

	/**
	 * Passes this object as the frame processor's YuvCallback, so pipeline output returns here.
	 * Engines, maps and the executor come from startSession; only the AI decision is fixed at
	 * construction.
	 */
	public SuperPortraitProcessor(ImagePipeline imagePipeline, Executor executor, CameraActivity2 cameraActivity,
			DialogManager.DialogState settings, CameraControl.FrameDataListener saver) {
		this.processor = new SessionFrameProcessor(cameraActivity, settings, saver, imagePipeline,
				executor,
				this);

		this.camera = cameraActivity;
		this.lock = new Object();
		this.startTime = System.currentTimeMillis();
		this.cameraInfo = imagePipeline.getCameraInfo();

		evByTimestamp = new HashMap<Long, Float>();
		indexByTimestamp = new HashMap<Long, Integer>();
		captureIndex = 0;

		resultMetadata = null;

		aiStarted = new AtomicBoolean(AISuperPortraitProcessor.isEnabledFor(cameraActivity));
	}

	/**
	 * Submits work to the ImagePipeline in three forms (incoming frame, plain result, depth
	 * result); the stage set passed with each task decides what the pipeline does, and each task
	 * carries a ResultCallback that routes its events back.
	 */
	private final class SessionFrameProcessor implements YuvFrameProcessor {
		private final CameraActivity2 camera;
		private final DialogManager.DialogState settings;
		private final CameraControl.FrameDataListener saver;
		private final ImagePipeline imageTaskRunner;
		private final Executor executor;
		private final ImageProcessor2.YuvCallback listener;
		/**
		 * Makes the first submitted frame the only one that also produces previews.
		 */
		private boolean hasStarted;
		/**
		 * Timestamps already handed to the pipeline by processCapture.
		 */
		private final Set<Long> processedTimestamps;

		public SessionFrameProcessor(CameraActivity2 camera, DialogManager.DialogState settings,
				CameraControl.FrameDataListener saver, ImagePipeline imageTaskRunner, Executor executor,
				ImageProcessor2.YuvCallback listener) {
			this.camera = camera;
			this.settings = settings;
			this.saver = saver;
			this.imageTaskRunner = imageTaskRunner;
			this.executor = executor;
			this.listener = listener;
			this.hasStarted = false;
			this.processedTimestamps = new HashSet<>();
		}

		/**
		 * Closes the unused metadata frame straight away. The first frame also gets RGB preview
		 * and early filmstrip stages so a thumbnail can appear early; every frame gets YUV
		 * conversion and the release stage. InterruptedException is wrapped because the method
		 * declares no checked exception.
		 */
		@Override
		public void processCapture(ImageFrame image, Optional<ImageFrame> metadata,
				com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> captureResult) {
			if (metadata.isPresent()) {
				metadata.get().close();
			}

			ImageTask task = new ImageTask(image, this.settings, captureResult, image.getCropRect());
			Set<ProcessingStage> stages = new HashSet();
			if (!this.hasStarted) {
				this.hasStarted = true;
				stages.add(ProcessingStage.CONVERT_TO_RGB_PREVIEW);
				stages.add(ProcessingStage.CREATE_EARLY_FILMSTRIP_PREVIEW);
			} else if (this.processedTimestamps.contains(task.timestamp)) {
				// keep task timestamps unique
				// A later frame whose timestamp was already seen is shifted by 1 so each task has
				// a distinct timestamp. The first frame is never shifted because the set is still
				// empty.
				task.timestamp = task.timestamp + 1L;
			}

			// Records the timestamp after any shift, so a later duplicate is detected against it.
			this.processedTimestamps.add(task.timestamp);
			stages.add(ProcessingStage.CONVERT_TO_YUV_BUFFER);
			stages.add(ProcessingStage.CLOSE_ON_ALL_TASKS_RELEASE);

			try {
				this.imageTaskRunner.receiveImage(task,
						this.executor, stages, this.camera,
						Optional.of(new ResultCallback(this.camera, this.settings, this.saver, this.listener)));
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}

		/**
		 * Plain save path, used when the engine reports no depth result: a single
		 * compress-and-write stage. The task is stamped with wall-clock milliseconds rather than a
		 * sensor timestamp.
		 */
		@Override
		public void compressAndSave(byte[] data, YuvToProcess _yuv_to_process) {
			Set<ProcessingStage> stages = new HashSet();
			stages.add(ProcessingStage.COMPRESS_AND_WRITE_TO_DISK);
			ImageTask task = new ImageTask(data, _yuv_to_process);
			task.timestamp = System.currentTimeMillis();

			try {
				this.imageTaskRunner.receiveImage(task,
						this.executor, stages, this.camera,
						Optional.of(new ResultCallback(this.camera, this.settings, this.saver, this.listener)));
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}

		/**
		 * Depth save path: packs the image, raw bytes, depth at two resolutions and their strides
		 * into one BokehImageToProcess task that is written with XMP.
		 */
		@Override
		public void processYuv(byte[] yuv, byte[] raw, int yuvWidth, int yuvHeight, byte[] depth, byte[] depthHighRes,
				int depthWidth, int depthHeight, int depthStride, int depthStrideHighRes, int rawStride, Rect croprect,
				boolean success, YuvToProcess _yuv_to_process) {
			Set<ProcessingStage> stages = new HashSet();
			stages.add(ProcessingStage.COMPRESS_BOKEH_TO_XMP_AND_WRITE_TO_DISK);

			BokehImageToProcess task = new BokehImageToProcess(yuv, raw, yuvWidth, yuvHeight, depth, depthHighRes,
					depthWidth, depthHeight, depthStride, depthStrideHighRes, rawStride, success, _yuv_to_process);

			// The crop rect replaces the task's default only when it is non-null and has positive
			// area; for example, a 0x0 rect is ignored.
			if (croprect != null && croprect.width() > 0 && croprect.height() > 0) {
				task.cropRect = croprect;
			}

			task.timestamp = System.currentTimeMillis();

			try {
				this.imageTaskRunner.receiveImage(task,
						this.executor, stages, this.camera,
						Optional.of(new ResultCallback(this.camera, settings, saver, listener)));
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Static, so it holds no reference to the outer processor; the saver is held weakly, so if it
	 * has been collected the final bytes are dropped without error.
	 */
	private static class ResultCallback implements ProcessingListener {
		private final CameraActivity2 camera;
		private final DialogManager.DialogState settings;
		private final WeakReference<CameraControl.FrameDataListener> saverRef;
		private final ImageProcessor2.YuvCallback listener;

		private ResultCallback(CameraActivity2 camera, DialogManager.DialogState settings,
				CameraControl.FrameDataListener saver, ImageProcessor2.YuvCallback listener) {
			this.camera = camera;
			this.settings = settings;
			this.saverRef = new WeakReference(saver);
			this.listener = listener;
		}

		@Override
		public void onTaskStarted(ImageResult.EventHeader event) {
		}

		@Override
		public void onTaskSaved(ImageResult.EventHeader event, Uri uri) {
		}

		/**
		 * Routes two event types: INTERMEDIATE_YUV goes to the YuvCallback, which is onYuvReady of
		 * the outer processor, and FINAL_IMAGE sets progress to 95 and passes the bytes to the
		 * saver. Other types are ignored.
		 */
		@Override
		public void onTaskError(ImageResult.EventHeader event, ImageResult.ImageEvent imageEvent) {

			switch (event.type) {
			case INTERMEDIATE_YUV:
				if (listener != null) {
					ImageResult.YuvEvent yuv = ((ImageResult.YuvEvent) imageEvent);
					listener.onYuvReady(yuv.data, yuv.yuvToProcess);
				}
				break;

			case FINAL_IMAGE:
				camera.setProgress(95);
				CameraControl.FrameDataListener saver = saverRef.get();
				if (saver != null) {
					saver.onFrameData(imageEvent.data);
				}
				break;

			default:
				return;
			}
		}

		/**
		 * INTERMEDIATE_THUMBNAIL is mirrored if needed, rotated into a new bitmap and shown with
		 * progress 25. FAST_THUMBNAIL is only mirrored, and its orientation is passed to
		 * setThumbnail instead of being applied.
		 */
		@Override
		public void onTaskFinished(ImageResult.EventHeader event, ImageResult.ThumbnailData output) {
			Bitmap bitmap;
			Bitmap thumbnail;
			switch (event.type) {
			case INTERMEDIATE_THUMBNAIL:
				bitmap = Bitmap.createBitmap(output.pixels, event.size.width, event.size.height,
						Bitmap.Config.ARGB_8888);

				if (camera.getParameters().isMirrored()) {
					thumbnail = MirrorUtil.mirrorBitmap(bitmap, settings.getOrientation());
				} else {
					thumbnail = bitmap;
				}

				Matrix matrix = new Matrix();
				matrix.postRotate(settings.getOrientation());
				// The filtered rotate builds a new bitmap; at 90 or 270 degrees its width and
				// height are swapped.
				thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);

				camera.updateThumbnail(thumbnail);
				camera.setProgressMessage(R.string.session_processing_image);
				camera.setProgress(25);
				break;

			case FAST_THUMBNAIL:
				bitmap = Bitmap.createBitmap(output.pixels, event.size.width, event.size.height,
						Bitmap.Config.ARGB_8888);

				if (camera.getParameters().isMirrored()) {
					thumbnail = MirrorUtil.mirrorBitmap(bitmap, settings.getOrientation());
				} else {
					thumbnail = bitmap;
				}

				camera.setThumbnail(thumbnail, settings.getOrientation());
				break;

			default:
				return;
			}
		}
	}

	/**
	 * Signals the engine to accept input; it does nothing before startSession or after release,
	 * because session is null then.
	 */
	@Override
	public void onCaptureStart() {
		synchronized (this.lock) {
			if (this.session != null) {
				if (this.hasError) {
					Log2.warn(this.log, "Processor already error and released before, ignore onCaptureStart.");
					return;
				}

				Log2.debug(this.log, "onCaptureStart");
				this.session.readyForInputFrame();
			}
		}
	}

	/**
	 * Main frames are mapped in arrival order, so the n-th main frame gets evValues[n]. For
	 * example, with EVs [0, -2, 2] the third main frame gets EV 2 and index 2. Aux frames skip the
	 * maps. Both kinds go to the pipeline without metadata, and a null image is ignored.
	 */
	@Override
	public void addImageForRole(ImageFrame image,
			com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> captureResult,
			CameraControl.CameraRole role) {
		if (image != null) {
			if (role == CameraControl.CameraRole.MAIN) {
				if (!hasMainFrame) {
					hasMainFrame = true;
					// Stores the first main frame's identity for the reference check in
					// onYuvReady.
					firstTimestamp = image.getTimestamp();
					firstEvIndex = image.getWidth();
					firstCaptureIndex = image.getHeight();
				}

				evByTimestamp.put(image.getTimestamp(), evValues.get(captureIndex));
				indexByTimestamp.put(image.getTimestamp(), captureIndex);

				captureIndex++;
			}
			processor.processCapture(image, Optional.absent(), captureResult);
		}
	}

	@Override
	public void onYuvReady(byte[] yuv, YuvToProcess yuvToProcess) {
		Log2.debug(this.log, "onYUVImageAvailable : size = " + yuv.length + ", yuv_to_process = "
				+ yuvToProcess.toString());

		synchronized (this.lock) {
			if (this.hasError) {
				Log2.warn(this.log, "Processor already error and released before, ignore onYUVImageAvailable");
				return;
			}

			if (this.session != null) {
				// Only main frames were recorded in addImageForRole. Any timestamp not found is
				// treated as the aux camera, with EV 0 and capture index 0.
				if (evByTimestamp.containsKey(yuvToProcess.timestamp)) {
					yuvToProcess.evValue = evByTimestamp.get(yuvToProcess.timestamp).floatValue();
					Log2.debug(this.log, "set main cam ev_value mapping: timestamp = " + yuvToProcess.timestamp
							+ ", ev_value = " + yuvToProcess.evValue);
				} else {
					yuvToProcess.evValue = 0.0F;
					Log2.debug(this.log, "set aux cam ev_value mapping: timestamp = " + yuvToProcess.timestamp
							+ ", ev_value = " + yuvToProcess.evValue);
				}

				if (indexByTimestamp.containsKey(yuvToProcess.timestamp)) {
					yuvToProcess.captureStage = CameraControl.CameraRole.MAIN;
					yuvToProcess.captureIndex = indexByTimestamp.get(yuvToProcess.timestamp).intValue();
					Log2.debug(this.log, "set main cam capture_index mapping: timestamp = " + yuvToProcess.timestamp
							+ ", capture_index = " + yuvToProcess.captureIndex);
				} else {
					yuvToProcess.captureStage = CameraControl.CameraRole.AUX;
					yuvToProcess.captureIndex = 0;
					Log2.debug(this.log, "set aux cam capture_index mapping: timestamp = " + yuvToProcess.timestamp
							+ ", capture_index = " + yuvToProcess.captureIndex);
				}

				// Waits up to 3 seconds for the capture result. Any failure ends the whole capture
				// through onCaptureError; the lock is reentrant, so calling it while holding the
				// lock is allowed.
				try {
					CaptureResultInfo info = (TotalCaptureResultInfo) yuvToProcess.resultFuture.get(3000L,
							TimeUnit.MILLISECONDS);
					Integer sensitivity = info.get(CaptureResult.SENSOR_SENSITIVITY);
					int iso;
					if (sensitivity != null) {
						iso = sensitivity;
					} else {
						iso = -1;
					}
					// The boost is a percentage, so ISO 400 with boost 200 becomes 400 * 200 / 100
					// = 800. A missing sensitivity leaves -1 and skips the boost.
					if (iso != -1) {
						Integer boost = info.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
						if (boost != null) {
							iso = (int) (iso * boost.intValue() / 100.0F);
						}
					}
					yuvToProcess.iso = iso;

					// When the capture result has no exposure time, the existing value is kept.
					Long exposureTime = info.get(CaptureResult.SENSOR_EXPOSURE_TIME);
					if (exposureTime != null) {
						yuvToProcess.exposureTimeNs = exposureTime;
					}
				} catch (ExecutionException | InterruptedException | TimeoutException ex) {
					Log2.errorWithCause(this.log, "get metadata fail (timestamp " + yuvToProcess.timestamp + "): ", ex);
					onCaptureError();
					return;
				}

				// the first main frame is the reference frame
				boolean isReference;
				// A frame counts as the reference only when its timestamp, width and height all
				// match the first main frame.
				if (yuvToProcess.timestamp == firstTimestamp && yuvToProcess.width == firstEvIndex
						&& yuvToProcess.height == firstCaptureIndex) {
					isReference = true;
				} else {
					isReference = false;
				}
				yuvToProcess.firstFrame = isReference;
				if (isReference) {
					this.currentFrame = yuvToProcess;
				}

				// The frame is added to the engine even when the surrounding dump flag is off; the
				// dump below only writes a copy of the bytes.
				this.session.addFrame(yuvToProcess, yuv);

				// Simulation dump: the file name carries the size, the role and the capture index,
				// with "unknow" for any other role.
				if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
					String role = "unknow";
					switch (yuvToProcess.captureStage) {
					case MAIN:
						role = "main";
						break;
					case AUX:
						role = "aux";
						break;
					default:
						break;
					}
					SessionMediaManager.dumpByteArrayDataToFolder(yuv,
							String.format("%s_%dx%d_%s_%d.nv21", this.camera.getTitle(), yuvToProcess.width,
									yuvToProcess.height, role, yuvToProcess.captureIndex),
							this.camera.getTitle(), true);
				}
			}
		}
	}

	/**
	 * Engine result callback. Key -4095 says which engine produced the result. After the branch
	 * for that engine, either the AI pass is scheduled once or the result is saved.
	 */
	@Override
	public void onImageProcessed(byte[] output, HashMap<Short, Object> metadata) {
		Log2.debug(this.log, "onProcessDone: yuvData = " + output.length + ", data = "
				+ (metadata != null ? metadata.toString() : null));

		synchronized (this.lock) {
			if (this.hasError) {
				Log2.warn(this.log, "Processor already error and released before, ignore onProcessDone");
				return;
			}

			// Each engine branch overwrites this from key -767 and sets it false when the key is
			// absent; it decides PASS/FAIL labels and, in the save step, depth versus plain
			// output.
			boolean isBlur = true;

			if (metadata.containsKey((short) -4095)
					&& (DualCamPortraitEngine.LOCK.equals(metadata.get((short) -4095)))) {
				// Only the dual-camera pass stores its metadata here.
				this.resultMetadata = metadata;

				if (metadata.containsKey((short) -767)) {
					isBlur = (boolean) metadata.get((short) -767);
				} else {
					isBlur = false;
				}

				// Key -4094 supplies an extras id, under which the reference frame records 1 for a
				// depth result and 0 otherwise.
				if (metadata.containsKey((short) -4094)) {
					int ExtraId = (int) metadata.get((short) -4094);
					currentFrame.extras.put(ExtraId, isBlur ? 1 : 0);
				}

				if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) { // dump simulation output data
					Log2.debug(log, "DUMP MCMF_SUPERPORTRAIT SIMULATION OUTPUT DATA");

					if (metadata.containsKey((short) -757)) { // engine output elemental data
						byte[] ed = (byte[]) metadata.get((short) -757);
						SessionMediaManager.dumpByteArrayDataToFolder(ed,
								String.format("%d_%s_%dx%d.txt", captureCount, this.camera.getTitle(),
										currentFrame.width, currentFrame.height),
								this.camera.getTitle(),
								true);
					}

					if (metadata.containsKey((short) -754)) { // engine output calibration data
						byte[] cd = (byte[]) metadata.get((short) -754);
						SessionMediaManager.dumpByteArrayDataToFolder(cd,
								String.format("%d_%s_CaliData.bin", captureCount, this.camera.getTitle()),
								this.camera.getTitle(),
								true);
					}

					if (metadata.containsKey((short) -763)) { // engine output depth data
						byte[] depth = (byte[]) metadata.get((short) -763);
						SessionMediaManager.dumpByteArrayDataToFolder(depth,
								String.format("%d_%s_%dx%d_output_%s_depth.bin", captureCount, this.camera.getTitle(),
										((int) metadata.get((short) -765)),
										((int) metadata.get((short) -764)),
										isBlur ? "OK" : "FAIL"),
								this.camera.getTitle(),
								true);
					}

					// Output bytes are encoded as JPEG at quality 100 using the reference frame's
					// geometry.
					SessionMediaManager.dumpByteArrayDataToFolder(ImageEncoder.compressToJpeg(output,
							currentFrame.width,
							currentFrame.height,
							currentFrame.rowStride,
							currentFrame.cropRect, 100),
							String.format("%d_%s_MCMF-SuperPortrait_%s_output.jpg", captureCount,
									this.camera.getTitle(),
									isBlur ? "OK" : "FAIL"),
							this.camera.getTitle(), true);

					// Extra dumps are written only when the engine reported a depth result.
					if (isBlur) {
						byte[] bg = (byte[]) metadata.get((short) -766);

						SessionMediaManager.dumpByteArrayDataToFolder(ImageEncoder.compressToJpeg(bg,
								currentFrame.width,
								currentFrame.height,
								currentFrame.rowStride,
								currentFrame.cropRect, 100),
								String.format("%d_%s_MCMF-SuperPortrait_output_clean.jpg", captureCount,
										this.camera.getTitle()),
								this.camera.getTitle(), true);

						SessionMediaManager.dumpByteArrayDataToFolder((byte[]) metadata.get((short) -762),
								String.format("%d_%s_output_extraInfo.bin", captureCount, this.camera.getTitle()),
								this.camera.getTitle(), true);
					}
				}

				// Adds a PASS/FAIL line to the frame's algorithm info when the watermark flag is
				// on.
				if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
					currentFrame.watermarked = true;
					currentFrame.algorithmInfo
							.add(String.format("Arcsoft - Multi-Cam_Multi-Frame_SuperPortrait: %s\n",
									isBlur ? "PASS" : "FAIL"));
				}
			}

			// Result of the AI pass; it reads the same blur key and extras id but does not replace
			// resultMetadata.
			if (metadata.containsKey((short) -4095)
					&& (AISuperPortraitProcessor.algorithmKey.equals(metadata.get((short) -4095)))) {
				if (metadata.containsKey((short) -757)) { // engine output elemental data
					byte[] ed = (byte[]) metadata.get((short) -757);
					SessionMediaManager.dumpByteArrayDataToFolder(ed,
							String.format("%d_%s_%dx%d.txt", captureCount, this.camera.getTitle(),
									currentFrame.width, currentFrame.height),
							this.camera.getTitle(),
							true);
				}

				if (metadata.containsKey((short) -767)) {
					isBlur = (boolean) metadata.get((short) -767);
				} else {
					isBlur = false;
				}

				if (metadata.containsKey((short) -4094)) {
					int ExtraId = (int) metadata.get((short) -4094);
					currentFrame.extras.put(ExtraId, isBlur ? 1 : 0);
				}

				if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
					Log2.debug(log, "DUMP AI-SUPER-PORTRAIT SIMULATION OUTPUT DATA");

					SessionMediaManager.dumpByteArrayDataToFolder(ImageEncoder.compressToJpeg(output,
							currentFrame.width,
							currentFrame.height,
							currentFrame.rowStride,
							currentFrame.cropRect, 100),
							String.format("%d_%s_AI-SUPER-PORTRAIT_%s_output.jpg", captureCount,
									this.camera.getTitle(),
									isBlur ? "OK" : "FAIL"),
							this.camera.getTitle(), true);
				}

				if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK")) {
					currentFrame.watermarked = true;
					currentFrame.algorithmInfo
							.add(String.format("Arcsoft - AI SuperPortrait: %s\n", isBlur ? "PASS" : "FAIL"));
				}
			}

			// run AI-SuperPortrait for frame[0](main frame)
			boolean restart = false;
			// getAndSet returns true only to the first caller, so the AI pass is scheduled once
			// per processor, and the AI engine's own result falls through to the save step.
			synchronized (aiStarted) {
				restart = aiStarted.getAndSet(false);
			}
			if (restart) {
				Log2.debug(log, "onProcessDone: run AI SUPER PORTRAIT");
				// Runs on the session executor; it rechecks hasError and session under the lock
				// because an error may have ended the session after scheduling.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						synchronized (lock) {
						if (hasError || session == null) {
							return;
						}
						session.release();
						session = null;

						captureCount++;
						// The AI session replaces the dual-camera one on the session executor,
						// under the lock. captureCount is bumped first so its dump files are
						// numbered apart from the first pass.
						session = new AISuperPortraitProcessor(SuperPortraitProcessor.this, camera);

						HashMap<Short, Object> params = new HashMap<Short, Object>();
						// The AI engine is started with the reference geometry, and the first
						// pass's output bytes are fed to it as the input for currentFrame.
						params.put((short) -255, currentFrame.width);
						params.put((short) -254, currentFrame.height);
						params.put((short) -253, currentFrame.rowStride);
						session.start(params);
						session.readyForInputFrame();
						session.addFrame(currentFrame, output);
						}

						if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION")) {
							Log2.debug(log, "DUMP AI-SUPER-PORTRAIT SIMULATION INPUT DATA");

							SessionMediaManager.dumpByteArrayDataToFolder(ImageEncoder.compressToJpeg(output,
									currentFrame.width,
									currentFrame.height,
									currentFrame.rowStride,
									currentFrame.cropRect, 100),
									String.format("%s_AI-SUPER-PORTRAIT_input.jpg", camera.getTitle()),
									camera.getTitle(), true);
						}
					}
				});
				// Returns early so the first-pass result is not saved; the AI engine's callback
				// delivers the result that is saved.
				return;
			}

			// save the final result and release resources
			if (session != null) {
				final ExecutorService finisher = executor;
				executor = null;
				finisher.execute(new Runnable() {
					@Override
					public void run() {
						// Reads the camera config from startSession metadata key -508 and stores
						// the sensor type, capture mode ordinal and EV list in extras 1537 to
						// 1539.
						final CameraConfig config = (CameraConfig) SuperPortraitProcessor.this.metadata
								.get((short) -508);
						currentFrame.extras.put(1537, config.getSensorType());
						currentFrame.extras.put(1538,
								camera.getCaptureMode().ordinal());

						if (evValues != null) {
							currentFrame.extras.put(1539, evValues.toString());
						}

						// Decides the save form from the dual-camera metadata: a depth result goes
						// through processYuv with the output as its raw argument, otherwise the
						// output is saved as a plain JPEG.
						boolean isBlur = true;
						if (resultMetadata.containsKey((short) -767)) {
							isBlur = (boolean) resultMetadata.get((short) -767);
						} else {
							isBlur = false;
						}

						Log2.warn(log, "PROCESS_RESULT: " + isBlur);

						camera.setProcessResult(isBlur);

						if (isBlur) {
							processor.processYuv((byte[]) resultMetadata.get((short) -766),
									output,
									(Integer) resultMetadata.get((short) -765),
									(Integer) resultMetadata.get((short) -764),
									(byte[]) resultMetadata.get((short) -763),
									(byte[]) resultMetadata.get((short) -762),
									(Integer) resultMetadata.get((short) -761),
									(Integer) resultMetadata.get((short) -760),
									(Integer) resultMetadata.get((short) -755),
									(Integer) resultMetadata.get((short) -759),
									(Integer) resultMetadata.get((short) -756),
									(Rect) resultMetadata.get((short) -758), true, currentFrame);
						} else {
							processor.compressAndSave(output, currentFrame);
						}

						// Progress goes to 75 here; ResultCallback sets 95 when the final image
						// arrives.
						camera.setProgressMessage(R.string.session_saving_image);
						camera.setProgress(75);
						if (request != null) {
							request.getListener().setResult(-1);
							request.getListener().finish();
							request = null;
						}

						session.release();
						session = null;

						// release resources
						android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
							@Override
							public void run() {
								if (evValues != null) {
									evValues.clear();
									evValues = null;
								}

								if (evByTimestamp != null) {
									evByTimestamp.clear();
									evByTimestamp = null;
								}

								if (indexByTimestamp != null) {
									indexByTimestamp.clear();
									indexByTimestamp = null;
								}

								captureIndex = 0;
								resultMetadata = null;

								if (SuperPortraitProcessor.this.metadata != null) {
									SuperPortraitProcessor.this.metadata.clear();
									SuperPortraitProcessor.this.metadata = null;
								}

								finisher.shutdown();
								Log2.debug(log, "ExecutorService shutdown");
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Engine error: the same teardown as onCaptureError, with abort before release. It acts only
	 * while a session exists and the executor has not been claimed, so errors before startSession
	 * or after the save step are only ignored.
	 */
	@Override
	public void onError(int error) {
		synchronized (lock) {
			if (hasError) {
				Log2.warn(this.log, "Processor already error and released before, ignore onProcessError : " + error);
				return;
			}

			if (session != null && executor != null) {
				Log2.error(this.log, "onProcessError: " + error);
				hasError = true;

				final ExecutorService finisher = executor;
				executor = null;
				finisher.execute(new Runnable() {
					@Override
					public void run() {
						camera.finishWithFailure(-1);
						if (request != null) {
							request.getListener().setResult(-1);
							request.getListener().finish();
							request = null;
						}

						session.abort();
						session.release();
						session = null;

						// release resources
						android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
							@Override
							public void run() {
								if (evValues != null) {
									evValues.clear();
									evValues = null;
								}

								if (evByTimestamp != null) {
									evByTimestamp.clear();
									evByTimestamp = null;
								}

								if (indexByTimestamp != null) {
									indexByTimestamp.clear();
									indexByTimestamp = null;
								}

								captureIndex = 0;
								resultMetadata = null;

								if (metadata != null) {
									metadata.clear();
									metadata = null;
								}

								finisher.shutdown();
								Log2.debug(log, "ExecutorService shutdown");
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Full-size frames are not used by this capture, so each one is closed at once.
	 */
	@Override
	public void addFullSizeImage(ImageFrame image,
			com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> captureResult) {
		if (image != null) {
			image.close();
		}
	}

	/**
	 * Reports 50% progress once all frames are captured, unless an error has already been
	 * reported.
	 */
	@Override
	public void close() {
		synchronized (this.lock) {
			if (this.hasError) {
				Log2.warn(this.log, "Processor already error and released before, ignore setProgress: PERCENTAGE_ALL_IMAGE_CAPTURED");
				return;
			}
		}

		this.camera.setProgress(50);
	}

	/**
	 * Checks for an active, unclaimed session before checking hasError, so errors outside a
	 * session are dropped without a log line.
	 */
	@Override
	public void onCaptureError() {
		synchronized (lock) {
			if (session != null && executor != null) {
				if (hasError) {
					Log2.warn(this.log, "Processor already error and released before, ignore onCaptureError.");
					return;
				}

				Log2.error(this.log, "onCaptureError");
				hasError = true;

				final ExecutorService finisher = executor;
				executor = null;
				finisher.execute(new Runnable() {
					@Override
					public void run() {
						camera.finishWithFailure(-1);
						if (request != null) {
							request.getListener().setResult(-1);
							request.getListener().finish();
							request = null;
						}

						session.abort();
						session.release();
						session = null;

						// release resources
						android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
							@Override
							public void run() {
								if (evValues != null) {
									evValues.clear();
									evValues = null;
								}

								if (evByTimestamp != null) {
									evByTimestamp.clear();
									evByTimestamp = null;
								}

								if (indexByTimestamp != null) {
									indexByTimestamp.clear();
									indexByTimestamp = null;
								}

								captureIndex = 0;
								resultMetadata = null;

								if (metadata != null) {
									metadata.clear();
									metadata = null;
								}

								finisher.shutdown();
								Log2.debug(log, "ExecutorService shutdown");
							}
						});
					}
				});
			}
		}
	}

	/**
	 * No semaphore handling is needed here.
	 */
	@Override
	public void onSemaphoreReady(Semaphore semaphore) {
	}

	/**
	 * Must run before any frames arrive. It resets the counter, stores the metadata and, under the
	 * lock, clears the error flag, creates fresh maps, builds the engine with the type from key
	 * -255, loads the EVs from key -497, starts the engine and creates the executor.
	 */
	@Override
	public void startSession(HashMap<Short, Object> metadata) {
		this.captureCount = 0;

		this.metadata = metadata;
		synchronized (this.lock) {
			this.hasError = false;
			evByTimestamp = new HashMap<Long, Float>();
			indexByTimestamp = new HashMap<Long, Integer>();

			Integer engineType = (Integer) metadata.get((short) -255);
			session = new DualCamPortraitEngine(this, engineType);

			evValues = (List<Float>) metadata.get((short) -497);
			session.start(metadata);

			// A new cached pool is created for each session; the save or error path shuts it down.
			executor = Executors.newCachedThreadPool();
			// The shadow request is created on the executor, so request can still be null briefly;
			// the finish paths check for null before using it.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					ImagePipeline.PipelineOptions pipelineOptions = new ImagePipeline.PipelineOptions();
					pipelineOptions.setCount(1);

					request = new ImageShadowTask(pipelineOptions, camera, startTime,
							Optional.absent());
					cameraInfo.addShadowTask(request);
				}
			});
		}
	}
}

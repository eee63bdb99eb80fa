/*
 * Records frames drawn on an input Surface into an H.264 track and, when requested, microphone
 * audio into a mono AAC track, writing both through a MediaMuxer to a file path or descriptor. The
 * constructors create and start the encoders and muxer; start() then launches an encoding thread
 * that drains both encoders into the muxer and an audio thread that feeds microphone PCM to the
 * audio encoder. The threads and the caller share the state reference and the ObservableValue
 * fields speed, videoSpeed, paused and errorCode. Either thread stops its loop once errorCode
 * leaves ERROR_NONE. setSpeed animates speed toward the target kept in videoSpeed, and the
 * encoding thread retimes, skips or repeats samples to match. stop() moves to STOPPING, which
 * makes both threads end their streams, then joins them; finish() does the same when still
 * recording and then releases everything.
 */
package app.cyvitor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.util.VideoUtils;
import callback.ErrorCallback;
import callback.ProgressListener;
import speed.PlaybackSpeed;

 public class DirectorRecorder implements DirectorEngine {

  /**
   * Lifecycle: the constructor reaches CONFIGURED, start() RECORDING, stop() or finish() STOPPING
   * then DONE, and finish() RELEASED; only start and stop check the current state, through
   * compareAndSet.
   */
  public enum RecorderState {
  UNCONFIGURED,
  CONFIGURED,
  RECORDING,
  STOPPING,
  DONE,
  RELEASED
  }
 /**
  * Called from the encoding thread on every loop pass; finish() clears it.
  */
 public ProgressListener progressListener;
 public MediaCodec videoEncoder;
 public MediaCodec audioEncoder;
 public AudioRecord audioRecord;
 /**
  * Encoder timestamp of the first written video frame, -1 until then; it is subtracted from every
  * later video and audio timestamp, and a recording that ends with it still -1 makes stop() throw.
  */
 public long firstVideoTimeUs = -1;
 /**
  * When true, the encoding loop also waits for audio end-of-stream, and the muxer starts only
  * after both tracks are added.
  */
 public final boolean mNeedRecordAudio;
 public Thread audioThread;
 /**
  * Byte limit for the progress callbacks; -1 turns them off.
  */
 public long maxFileSize = -1;
 /**
  * Compared against elapsed output time in microseconds; zero or less turns the check off.
  */
 public int maxDuration=-1;

  public Thread encodingThread;
  public final int captureRate;
  public ErrorCallback errorListener;
  public boolean muxerStarted = false;
  /**
   * Current speed transition; it is created, cancelled and cleared on the looper thread that
   * called setSpeed.
   */
  public ValueAnimator speedAnimator = null;
  /**
   * Transition length in milliseconds; 0 makes setSpeed apply a new speed at once.
   */
  public long mTransitionDuration = 0;
  /**
   * Bound to the looper of the first setSpeed call that has one; stop() and finish() post animator
   * cancellation to it.
   */
  public Handler mHandler = null;
  public final AtomicReference<RecorderState> state = new AtomicReference<>(RecorderState.UNCONFIGURED);
  /**
   * Makes finish() run its body once; later calls return at once.
   */
  public final AtomicBoolean released = new AtomicBoolean(false);
  public MediaMuxer muxer;

  /**
   * Current speed, which moves gradually during a transition; the encoding thread retimes with it
   * and the audio thread mutes by it.
   */
  public final ObservableValue speed =
  new ObservableValue(PlaybackSpeed.SPEED_1X.getValue());
  /**
   * Target speed of the latest setSpeed call, set before any transition starts.
   */
  public final ObservableValue videoSpeed =
  new ObservableValue(speed.value);
  /**
   * Any thread stores a failure here; start() resets it and stop() turns a non-NONE value into an
   * exception.
   */
  public final ObservableValue errorCode = new ObservableValue(EngineError.ERROR_NONE);
  public final ObservableValue paused = new ObservableValue(false);


  /**
   * Order matters for cleanup: the video encoder is set up first and cleans up after itself, then
   * the AudioRecord and audio encoder, and the muxer last, so a failure at any later step only
   * needs releaseOnInitFail to release what was already started.
   */
  public DirectorRecorder(
  CamcorderProfile camcorderProfile,
  int captureRate,
  Surface inputSurface,
  int outputFormat,
  boolean mNeedRecordAudio,
  FileDescriptor fileDescriptor)
  throws IOException {
  if (camcorderProfile == null) {
  throw new RuntimeException("camcorderProfile is not available.");
  }
  if (inputSurface == null) {
  throw new RuntimeException("inputSurface is not available.");
  }
  if (fileDescriptor == null || !fileDescriptor.valid()) {
  throw new RuntimeException("FileDescriptor is not available.");
  }
  if (!initVideoEncoder(
  camcorderProfile, captureRate, inputSurface)) {
  throw new RuntimeException("init VideoEncoder fail.");
  }
  // captureRate also sets the encoder frame rate and bit rate; a value of 30 at 1x speed selects
  // plain timestamp passthrough in drainEncoder.
  this.captureRate = captureRate;
   Log.v("DirectorEngine", "CaptureRate: " + captureRate);
  this.mNeedRecordAudio = mNeedRecordAudio;
  Log.v("DirectorEngine", "Record Audio: " + mNeedRecordAudio);
  if (mNeedRecordAudio) {
  if (!initAudioRecord()) {
  releaseOnInitFail();
  throw new RuntimeException("init AudioRecord fail.");
  } else if (!initAudioEncoder()) {
  releaseOnInitFail();
  throw new RuntimeException("init AudioEncoder fail.");
  }
  }
   Log.v("DirectorEngine", "FileDescriptor: " + fileDescriptor.toString());
  try {
  muxer = new MediaMuxer(fileDescriptor, outputFormat);
  } catch (IOException | RuntimeException e) {
  releaseOnInitFail();
  throw e;
  }
  // CONFIGURED is the only state start() accepts.
  setState(RecorderState.CONFIGURED);
  }

  /**
   * Same sequence as the descriptor constructor, but the muxer writes to a file path that is
   * checked only for null.
   */
  public DirectorRecorder(
  CamcorderProfile camcorderProfile,
  int captureRate,
  Surface inputSurface,
  int outputFormat,
  boolean mNeedRecordAudio,
  String path)
  throws IOException {
  if (camcorderProfile == null) {
  throw new RuntimeException("camcorderProfile is not available.");
  }
  if (inputSurface == null) {
  throw new RuntimeException("inputSurface is not available.");
  }
  if (path == null) {
  throw new RuntimeException("path is not available.");
  }
  if (!initVideoEncoder(
  camcorderProfile, captureRate, inputSurface)) {
  throw new RuntimeException("init VideoEncoder fail.");
  }
  this.captureRate = captureRate;
  Log.v("DirectorEngine","CaptureRate: " + captureRate);
  this.mNeedRecordAudio = mNeedRecordAudio;
  Log.v("DirectorEngine","Record Audio: " + mNeedRecordAudio);
  if (mNeedRecordAudio) {
  if (!initAudioRecord()) {
  releaseOnInitFail();
  throw new RuntimeException("init AudioRecord fail.");
  } else if (!initAudioEncoder()) {
  releaseOnInitFail();
  throw new RuntimeException("init AudioEncoder fail.");
  }
  }
  Log.v("DirectorEngine","path: " + path);
  try {
  muxer = new MediaMuxer(path, outputFormat);
  } catch (IOException | RuntimeException e) {
  releaseOnInitFail();
  throw e;
  }
  setState(RecorderState.CONFIGURED);
  }

  /**
   * Undoes the constructor's partial setup; the muxer is not touched because creating it is the
   * final step.
   */
  private void releaseOnInitFail() {
  if (videoEncoder != null) {
  videoEncoder.stop();
  videoEncoder.release();
  videoEncoder = null;
  }
  if (audioEncoder != null) {
  audioEncoder.stop();
  audioEncoder.release();
  audioEncoder = null;
  }
  if (audioRecord != null) {
  audioRecord.release();
  audioRecord = null;
  }
  }

  /** Clears the paused flag when in RECORDING. */
  @Override
  public void resume() {
  // The encoding thread sees the cleared flag on its next pass and rebases video timing so the
  // paused span leaves no gap.
  if (getState() != RecorderState.RECORDING) {
  // Fail to resume when not in RECORDING
  return;
  }
  synchronized (paused) {
  paused.setValue(false);
  }
  }

  /** Stops a running recording, then releases all resources. */
  @Override
  public void finish() {
  // getAndSet lets only the first caller past; a second call returns without doing anything.
  boolean alreadyReleased;
  synchronized (released) {
  alreadyReleased = released.getAndSet(true);
  }
  if (alreadyReleased) {
  return;
  }
   Log.v("DirectorEngine","release E: Record Audio = " + mNeedRecordAudio);
  RuntimeException ex = null;
  // First stop record
  if (getState() == RecorderState.RECORDING) {
   Log.v("DirectorEngine","stop E");

  // Stop speedAnimator once Recorder stopped immediately
  if (mHandler != null) {
  // Posted rather than run here, so the animator is only touched on its own looper thread.
  mHandler.post(new SpeedAnimatorCanceller(this));
  }

  synchronized (state) {
  if (!state.compareAndSet(RecorderState.RECORDING, RecorderState.STOPPING)) {
  throw new RuntimeException(
  "State error when stop: " + state.get());
  }
  }
  // The audio thread queues the audio end-of-stream that the encoding thread waits for when audio
  // is recorded.
  if (audioThread != null) {
  // Wait AudioRecord thread finished
  try {
  audioThread.join();
  } catch (InterruptedException e) {
  Log.e("DirectorEngine","AudioRecord Thread.join error: " + e);
  ex = new RuntimeException("AudioRecord Thread.join error: " + e);
  } finally {
  audioThread = null;
  }
  }
  if (encodingThread == null) {
  // The state is left at STOPPING and no resource is released when this throws.
  throw new RuntimeException("Encoding Thread never start.");
  } else {
  // Wait Audio/Video encoding threads finished
  try {
  encodingThread.join();
  } catch (InterruptedException e) {
  Log.e("DirectorEngine", "Encoding Thread.join error: " + e);
  ex = new RuntimeException("Encoding Thread.join error: " + e);
  } finally {
  encodingThread = null;
  }
  }
  synchronized (paused) {
  paused.setValue(false);
  }
  // DONE is set before the checks below, so a failed recording still ends in DONE; the last
  // matching check decides which exception is kept.
  setState(RecorderState.DONE);
  if (firstVideoTimeUs == -1) {
  ex = new RuntimeException("No video frame recorded.");
  }
  EngineError error;
  synchronized (errorCode) {
  error = (EngineError) errorCode.value;
  }
  if (error != EngineError.ERROR_NONE) {
  ex = new RuntimeException("Error when recording: " + error);
  }
   Log.v("DirectorEngine", "stop X");
  }
  // Then release all resources
  if (videoEncoder != null) {
  videoEncoder.stop();
  videoEncoder.release();
  videoEncoder = null;
  }
  if (audioRecord != null) {
  audioRecord.stop();
  audioRecord.release();
  audioRecord = null;
  }
  if (audioEncoder != null) {
  audioEncoder.stop();
  audioEncoder.release();
  audioEncoder = null;
  }
  if (muxer != null) {
  // The encoding thread has already stopped the muxer if it was started; this only releases it.
  muxer.release();
  }
  if (mHandler != null) mHandler = null;
  setState(RecorderState.RELEASED);
  errorListener = null;
  progressListener = null;
  maxFileSize = -1;
  maxDuration = -1;
   Log.v("DirectorEngine", "release X: Record Audio = " + mNeedRecordAudio);
  // Thrown only after every resource is released and the state is RELEASED.
  if (ex != null) {
  throw ex;
  }
  }

  @Override
  public void setMaxDuration(int maxDuration) {
   this.maxDuration = maxDuration;
   }

  @Override
  public void setMaxFileSize(long maxFileSize) {
  this.maxFileSize = maxFileSize;
  }

  /**
   * MediaMuxer accepts an orientation hint only before it starts, which here happens at the first
   * output format change after start().
   */
  @Override
  public void setOrientationHint(int orientation) {
  if (muxer != null) muxer.setOrientationHint(orientation);
  }

  @Override
  public void setTransitionDuration(long duration) {this.mTransitionDuration = duration;}

  @Override
  public void setLocation(float latitude, float longtitude) {
  if(muxer != null) muxer.setLocation(latitude,longtitude);
  }

  @Override
  public void setListener(ProgressListener progressListener) {
  this.progressListener = progressListener;
  }

  @Override
  public void setSpeed(float speed) {
  // Compared with the target, so repeating the current target during a transition changes nothing.
  if (speed == (Float) videoSpeed.value){
  return;
  }

  final Looper mLooper = Looper.myLooper();
  if (mLooper == null) {
  // Without a looper no transition effect is used
   Log.w("DirectorEngine", "setVideoSpeed() not call from main looper, not use transition.");
  } else {
  if (mHandler == null) mHandler = new Handler(mLooper);
  // cancel() runs while the old listeners are still attached, so the old cancel listener snaps
  // speed to the previous target before the new transition starts from it.
  if (speedAnimator != null) {
  if (speedAnimator.isRunning()) speedAnimator.cancel();
  speedAnimator.removeAllUpdateListeners();
  speedAnimator.removeAllListeners();
  speedAnimator = null;
  }

  if (mTransitionDuration > 0){
  videoSpeed.setValue(speed);

  // 'cancelled' lets the UpdateListener know the animation
  // has already been cancelled
  final AtomicBoolean cancelled = new AtomicBoolean(false);
  // The transition starts from the current value; for example, from 2.0 down to 0.5 over 500 ms
  // uses a decelerate curve, and from 1.0 up to 4.0 an accelerate curve.
  float initSpeed = (Float) this.speed.value;

  speedAnimator = ValueAnimator.ofFloat(
  initSpeed, speed);
  speedAnimator.addListener(new Animator.AnimatorListener() {
  @Override
  public void onAnimationStart(Animator animation) {}
  @Override
  public void onAnimationCancel(Animator animation) {
  synchronized (cancelled) {
  cancelled.set(true);
  }
  // Snaps speed to the target so a cancelled transition never leaves an in-between value.
  DirectorRecorder.this.speed.setValue(videoSpeed
  .value);
  }
  @Override
  public void onAnimationEnd(Animator animation) {}
  @Override
  public void onAnimationRepeat(Animator animation) {}
  });
  speedAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
  @Override
  public void onAnimationUpdate(ValueAnimator transition) {
  boolean isActive;
  synchronized (cancelled) {
  isActive = !cancelled.get();
  }
  if (isActive) {
  Float speedValue = (Float) transition
  .getAnimatedValue();
  DirectorRecorder.this.speed.setValue(speedValue);
  }
  }
  });

  speedAnimator.setDuration(mTransitionDuration);
  speedAnimator.setInterpolator(initSpeed > speed ?
  new DecelerateInterpolator() : new AccelerateInterpolator());
  speedAnimator.start();
  return;
  }
  }
  // Immediate change: both values move together, so the encoding thread sees no transition.
  this.speed.setValue(speed);
  videoSpeed.setValue(speed);
  }

  /**
   * Speed curves are not supported; the call only logs and nothing changes.
   */
  @Override
  public void setSpeedCurve(SparseArray<Float> speedCurve) {
  Log.e("DirectorEngine", "Not support auto video speed.");
  }

  @Override
  public void setCallback(ErrorCallback callback) {
  this.errorListener = callback;
  }

  public final RecorderState getState() {
  synchronized (state) {
  return state.get();
  }
  }

  /**
   * Sets the state unconditionally; transitions that need a precondition use compareAndSet on
   * state instead.
   */
  public final void setState(RecorderState state) {
  synchronized (this.state) {
  this.state.set(state);
  }
  }

  /**
   * Configures an H.264 encoder at the profile's frame size; it takes its input from the given
   * surface rather than from queued buffers.
   */
  public final boolean initVideoEncoder(
  CamcorderProfile camcorderProfile,
  int captureRate, Surface inputSurface) {
  try {
  MediaFormat format = MediaFormat.createVideoFormat(
  "video/avc", // H264
  camcorderProfile.videoFrameWidth,
  camcorderProfile.videoFrameHeight);
  format.setInteger(
  MediaFormat.KEY_COLOR_FORMAT,
  MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
  format.setInteger(MediaFormat.KEY_BIT_RATE,
  VideoUtils.getBitRate(camcorderProfile, captureRate, captureRate));
  format.setInteger(MediaFormat.KEY_FRAME_RATE, captureRate);
  // An interval of 0 asks for every frame to be a key frame, which lets drainEncoder drop single
  // encoded frames at fast speeds without breaking decoding of the rest.
  format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);
  videoEncoder = MediaCodec.createEncoderByType("video/avc");
  videoEncoder
  .configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
  // MediaCodec takes a surface here only between configure and start, and only one created by
  // createPersistentInputSurface.
  videoEncoder.setInputSurface(inputSurface);
  videoEncoder.start();
  } catch (Exception e) {
  Log.e("DirectorEngine", "Exception when initVideoEncoder: " + e);
  if (videoEncoder != null) {
  videoEncoder.stop();
  videoEncoder.release();
  videoEncoder = null;
  }
  return false;
  }
  return true;
  }

  /**
   * AAC-LC, mono, 44100 Hz at 128 kbit/s, matching the PCM format used by initAudioRecord.
   */
  public final boolean initAudioEncoder() {
  try {
  MediaFormat format = MediaFormat.createAudioFormat(
  MediaFormat.MIMETYPE_AUDIO_AAC,
  44100,
  1 // mono
  );
  format.setInteger(MediaFormat.KEY_AAC_PROFILE,
  MediaCodecInfo.CodecProfileLevel.AACObjectLC);
  format.setInteger(
  MediaFormat.KEY_BIT_RATE, 128000);
  audioEncoder = MediaCodec.createEncoderByType(
  MediaFormat.MIMETYPE_AUDIO_AAC);
  audioEncoder
  .configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
  audioEncoder.start();
  } catch (Exception e) {
  Log.e("DirectorEngine", "Exception when initAudioEncoder: " + e);
  if (audioEncoder != null) {
  audioEncoder.stop();
  audioEncoder.release();
  audioEncoder = null;
  }
  return false;
  }
  return true;
  }

  @Override
  public void pause() {
  // While paused the encoding thread keeps draining the encoders but writes nothing to the muxer.
  if (getState() != RecorderState.RECORDING) {
  // Fail to pause when not in RECORDING
  return;
  }
  synchronized (paused) {
  paused.setValue(true);
  }
  }

  public final boolean initAudioRecord() {
  try {
  int minBufferSize = AudioRecord.getMinBufferSize(
  44100,
  AudioFormat.CHANNEL_IN_MONO,
  AudioFormat.ENCODING_PCM_16BIT // 16bits pcm
  );
  int frameSize = 1024;
  int frameBytes = 10240;
  // The buffer is 10240 bytes unless the platform minimum is larger; for example a minimum of
  // 14000 gives (13 + 1) * 1024 * 2 = 28672 bytes.
  if (frameBytes < minBufferSize) {
  frameBytes = (minBufferSize / frameSize + 1) * frameSize * 2;
  }

  audioRecord = new AudioRecord(
  MediaRecorder.AudioSource.MIC,
  44100,
  AudioFormat.CHANNEL_IN_MONO,
  AudioFormat.ENCODING_PCM_16BIT,
  frameBytes
  );
  } catch (Exception e) {
  Log.e("DirectorEngine", "Exception when initAudioRecord: " + e);
  if (audioRecord != null) {
  audioRecord.release();
  audioRecord = null;
  }
  return false;
  }
  return true;
  }

  @Override
  public void start() {
   Log.v("DirectorEngine", "start E");

  // First state check
  synchronized (state) {
  // Only CONFIGURED can start, and stop leaves DONE, so an instance records once; a second start()
  // throws.
  if (!state.compareAndSet(RecorderState.CONFIGURED, RecorderState.RECORDING)) {
  throw new RuntimeException(
  "State error when start: " + state.get());
  }
  }
  // Second reset error and paused in atomic
  synchronized (errorCode) {
  this.errorCode.setValue(EngineError.ERROR_NONE);
  }
  synchronized (paused) {
  paused.setValue(false);
  }
  encodingThread = new Thread() {

  // Muxer track indices, -1 until that encoder reports its output format.
  public int videoTrack = -1;
  public int audioTrack = -1;
  public MediaCodec.BufferInfo video, audio;
  public boolean videoEosSent = false;
  public boolean videoEosGot = false;
  public boolean audioEosGot = false;
  // raw (offset) time of the latest video frame, also while paused
  public long latestVideoRawTimeUs = -1;
  // raw time base of the last written video frame
  public long lastVideoRawTimeUs = -1;
  // Output timestamp of the last written video frame; it drives the progress callbacks and is the
  // base for the next frame.
  public long lastVideoTimeUs = 0;
  // Offset timestamp of the last audio buffer seen, written or not; 0 means no audio yet.
  public long lastRawTimeUs = 0;
  // Output timestamp of the last written audio sample, -1 before the first.
  public long lastTimeUs = -1;
  public boolean paused = false;
  public long timeOffUs = 0;
  // Target speed seen on the previous pass, -1 before the first pass.
  public float lastSpeed = -1.0f;
  public long totalRecordBytes = 0;
  // While set, video keeps the 1x timing in transitionSpeed until its output time reaches the
  // audio output time in lastTimeUs.
  public boolean onSpeedTransition = false;
  public boolean resetRawTimeBase = false;
  public float transitionSpeed = -1.0f;

  @Override
  public void run() {
  muxerStarted = false;
  video = new MediaCodec.BufferInfo();
  audio = new MediaCodec.BufferInfo();

  while (!(videoEosSent && videoEosGot &&
  (!mNeedRecordAudio || audioEosGot))) {
  boolean endOfStream;

  // Once STOPPING, each drain call keeps polling until its encoder returns end-of-stream.
  if (DirectorRecorder.this.getState() == RecorderState.STOPPING) {
  endOfStream = true;
  } else {
  endOfStream = false;
  }

  // handle pause event
  boolean paused;
  synchronized (DirectorRecorder.this.paused) {
  paused = (Boolean) DirectorRecorder.this.paused.value;
  }
  // A change from paused to running makes the next video frame rebase its timing.
  if (!paused && this.paused) {
  resetRawTimeBase = true;
  }
  this.paused = paused;

  // Detect speed change request
  final float speed = (Float) videoSpeed.value;

  // A transition is flagged only when the target leaves 1x while audio is recorded.
  if (lastSpeed != -1 && speed != lastSpeed && mNeedRecordAudio &&
  lastSpeed == PlaybackSpeed.SPEED_1X.getValue()) {
  onSpeedTransition = true;
  transitionSpeed = lastSpeed;
  }
  lastSpeed = speed;
  // This local named videoSpeed holds the field speed, the value that moves during a transition,
  // not the target.
  float videoSpeed = (Float) DirectorRecorder.this.speed.value;

  // drain VideoEncoder and get BUFFER_FLAG_END_OF_STREAM
  drainEncoder(
  endOfStream, videoEosGot, videoEncoder, video, videoSpeed, true);

  // drain AudioEncoder and get BUFFER_FLAG_END_OF_STREAM
  if (mNeedRecordAudio) {
  drainEncoder(
  endOfStream, audioEosGot, audioEncoder, audio, videoSpeed, false);
  }


  if (progressListener != null) {
  // Example: lastVideoTimeUs 966667 plus 33333 is 1000000 µs; rounding to whole milliseconds and
  // back keeps 1000000, and updateDuration receives 1000.
  long curTimeSec = Math.round((lastVideoTimeUs + 33333) / 1000.0f) * 1000L;
  progressListener.updateDuration(curTimeSec / 1000);

  if(maxDuration > 0 && curTimeSec >= maxDuration){
  progressListener.onMaxDurationReached();
  }

  // A maxFileSize of -1 disables these callbacks. totalRecordBytes counts every byte passed to
  // the muxer, repeats included.
  if(maxFileSize != -1) {
  if (totalRecordBytes >= maxFileSize) {
  progressListener.onMaxFileSizeReached();
  }
  else {
  progressListener.updateFileSize(maxFileSize - totalRecordBytes);
  }
  }
  }
  EngineError error;
  synchronized (errorCode) {
  error = (EngineError) errorCode.value;
  }
  // Breaking here skips end-of-stream handling; the muxer is still stopped below.
  if (error != EngineError.ERROR_NONE) {
  Log.e("DirectorEngine", "encoding error occurred: " + error);
  if (errorListener != null) {
  errorListener.onError(error.code);
  }
  break;
  }
  }
  // A failed muxer stop is stored as an error, so stop() throws for this recording.
  if (muxer != null && muxerStarted) {
  try {
  muxer.stop(); // can throw exception...
  } catch (Exception e) {
  Log.e("DirectorEngine","stop muxer error: " + e);
  synchronized (errorCode) {
  errorCode.setValue(EngineError.ERROR_MUXER_STOP_FAIL);
  }
  } finally {
  muxerStarted = false;
  }
  }
  videoTrack = -1;
  audioTrack = -1;
  video = null;
  audio = null;
  try {
  videoEncoder.flush();
  } catch (Exception e) {
  Log.e("DirectorEngine","Video Encoder flush error: " + e);
  }
  if (audioEncoder != null) {
  try {
  audioEncoder.flush();
  } catch (Exception e) {
  Log.e("DirectorEngine", "Audio Encoder flush Error: " + e);
  }
  }
  }

  /**
  * Drains encoded buffers from the encoder, adjusts their timestamps
  * for pause and speed, and writes them to the muxer.
  */
  public final void drainEncoder(
  boolean endOfStream,
  boolean endOfStreamReceived,
  MediaCodec encoder,
  MediaCodec.BufferInfo bufInfo,
  float videoSpeed,
  boolean isVideoEncoder) {

  // endOfStreamReceived is the value of the flag when the call was made.
  if (endOfStream && endOfStreamReceived) {
  //ignore further
  Log.v("DirectorEngine", "eos frame already received, return here, isVideoEncoder = " + isVideoEncoder);
  return;
  }

  // videoEncoder notify EOS by this api
  if (endOfStream && isVideoEncoder && !videoEosSent) {
  encoder.signalEndOfInputStream();
  videoEosSent = true;
  }

  final int TIMEOUT_USEC = 10000;
  int wait_eos_count = 0;
  boolean keepLooping = true;
  while (keepLooping) {
  int encoderStatus =
  encoder.dequeueOutputBuffer(bufInfo, TIMEOUT_USEC);
  // While ending, an empty poll keeps the loop waiting for the end-of-stream buffer instead of
  // returning.
  if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
  // no output available yet
  if (!endOfStream) {
  keepLooping = false;
  }
  } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
  Log.v("DirectorEngine", "INFO_OUTPUT_FORMAT_CHANGED, " +
  "isVideoEncoder = " + isVideoEncoder);
  // should happen before receiving buffers, and should only
  // happen once
  if (muxerStarted) {
  Log.e("DirectorEngine", "format changed twice");
  synchronized (errorCode) {
  errorCode.setValue(EngineError.ERROR_FORMAT_CHANGE_TWICE);
  }
  return;
  }
  MediaFormat newFormat = encoder.getOutputFormat();

  // Tracks must be added before the muxer starts; with audio, the second format to arrive starts
  // it, for example video gets track 0, then audio gets track 1 and the muxer starts.
  int track = muxer.addTrack(newFormat);
  if (isVideoEncoder) {
  videoTrack = track;
  } else {
  audioTrack = track;
  }
  // only start muxer when video and audio
  // MediaFormat ready.
  if (!mNeedRecordAudio ||
  (videoTrack != -1 && audioTrack != -1)) {
  try {
  muxer.start();
  muxerStarted = true;
  } catch (Exception e) {
  Log.e("DirectorEngine", "start muxer error: " + e);
  synchronized (errorCode) {
  errorCode.setValue(EngineError.ERROR_MUXER_START_FAIL);
  }
  }
  }
  } else if (encoderStatus < 0) {
  // let's ignore it
  Log.w("DirectorEngine", "unexpected result from dequeueOutputBuffer: " +
  encoderStatus + ", isVideoEncoder = " + isVideoEncoder);
  } else {
  // encodeStatus >= 0
  ByteBuffer encodedData =
  encoder.getOutputBuffer(encoderStatus);
  if (encodedData == null) {
  Log.e("DirectorEngine", "encodedData == null, " +
  "encoderStatus: " + encoderStatus +
  ", isVideoEncoder = " + isVideoEncoder);
  synchronized (errorCode) {
  errorCode.setValue(EngineError.ERROR_OUTPUT_BUFFER_MISSING);
  }
  return;
  }

  if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
  // encoder sent out codec config data, had been included
  // in the previous MediaFormat, ignore here.
  bufInfo.size = 0;
  }
  // drop audio data until the first video frame is written
  if (muxerStarted && !isVideoEncoder &&
  firstVideoTimeUs == -1) {
  bufInfo.size = 0;
  }


  // wait_eos_count grows by one for each buffer returned after the video end-of-stream was
  // signalled; the 17th such buffer is dropped and flagged as end-of-stream.
  if (isVideoEncoder && videoEosSent &&
  wait_eos_count > 15) {
  // BUFFER_FLAG_END_OF_STREAM never returned
  // force EOS by app.

  Log.e("DirectorEngine", "BUFFER_FLAG_END_OF_STREAM never returned, " +
  "force EOS by app: wait_eos_count = " + wait_eos_count +
  ", there should be issue on HAL, please check.");
  bufInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
  bufInfo.size = 0;
  }


  // Buffers that arrive before the muxer starts are released without being written.
  if (bufInfo.size != 0 && muxerStarted) {
  //Adjust presentationTimeUs
  if (isVideoEncoder) {
  // The first written video frame becomes time zero for both tracks; audio buffers timed earlier
  // get a negative offset and are dropped below.
  if (firstVideoTimeUs == -1) {
  // Estimate when first video frame recorded.
  this.timeOffUs =
  (System.nanoTime() / 1000 -
  bufInfo.presentationTimeUs);
  firstVideoTimeUs = bufInfo.presentationTimeUs;
  // notify that the first frame arrived
  if (progressListener !=null) {
  progressListener.onFirstFrameArrived();
  }
  }
  }

  long offsetPTS;
  offsetPTS = bufInfo.presentationTimeUs -
  firstVideoTimeUs;
  bufInfo.presentationTimeUs = offsetPTS;

  if (paused) {
  // nothing is written while paused
  if (!isVideoEncoder && lastRawTimeUs != 0) {
  // Keeping the audio raw time current while paused makes the first audio step after resume small
  // instead of spanning the pause.
  this.lastRawTimeUs = offsetPTS;
  }
  } else if (offsetPTS < 0) {
  Log.e("DirectorEngine","offsetPresentationTimeUs < 0 " +
  "after offset: = " + offsetPTS +
  ", isVideoEncoder = " + isVideoEncoder);
  } else {
  boolean writeSample;
  int duplicateCount;
  long duplicateStepUs;
  if (isVideoEncoder) {
  long rawTimeBaseUs = offsetPTS;
  writeSample = true;
  // The first video frame keeps its offset timestamp, which is 0.
  if (lastVideoRawTimeUs != -1) {
  if (resetRawTimeBase) {
  // Example: the last written frame had raw time 5000000 µs and the last paused frame 8000000; the
  // next frame at 8033333 then steps 33333 µs instead of 3033333.
  lastVideoRawTimeUs = latestVideoRawTimeUs;
  resetRawTimeBase = false;
  }

  float curSpeed;
  if (onSpeedTransition) {
  curSpeed = transitionSpeed;
  } else {
  curSpeed = videoSpeed;
  }
  long diff = offsetPTS - lastVideoRawTimeUs;

  if (curSpeed == PlaybackSpeed.SPEED_1X.getValue() &&
  captureRate == 30) {
  bufInfo.presentationTimeUs = lastVideoTimeUs + diff;
  } else if (!(curSpeed < PlaybackSpeed.SPEED_1X.getValue())) {
  long videoDurationUs = (long) (curSpeed * 33333.0f);
  long skipThresh = 3000;
  if (diff < videoDurationUs && videoDurationUs - diff >= skipThresh) {
  // too early for the current speed, skip this frame
  writeSample = false;
  } else {
  rawTimeBaseUs = lastVideoRawTimeUs + videoDurationUs;
  bufInfo.presentationTimeUs = lastVideoTimeUs + 33333;
  }
  } else {
  // slow motion, stretch the frame interval
  bufInfo.presentationTimeUs = lastVideoTimeUs +
  (int) (diff * (PlaybackSpeed.SPEED_1X.getValue() / curSpeed));
  }
  }

  // Skipped frames leave both bases unchanged, so the next frame's step is measured from the last
  // written one.
  if (writeSample) {
  lastVideoRawTimeUs = rawTimeBaseUs;
  lastVideoTimeUs = bufInfo.presentationTimeUs;
  if (onSpeedTransition) {
  onSpeedTransition = lastVideoTimeUs <
  lastTimeUs;
  }
  }
  duplicateCount = 0;
  duplicateStepUs = 0;
  }
  else {
  // At a non-1x speed, audio is written only while it is behind video, stepping by its raw
  // interval; at slow speeds each buffer is repeated, e.g. once at 0.5, four times at 0.25 or 0.3
  // via ceil.
  if (videoSpeed != PlaybackSpeed.SPEED_1X.getValue()) {
  if (lastVideoTimeUs != 0 &&
  lastRawTimeUs != 0 &&
  lastTimeUs < lastVideoTimeUs) {
  duplicateStepUs = offsetPTS - lastRawTimeUs;
  bufInfo.presentationTimeUs =
  lastTimeUs + duplicateStepUs;
  writeSample = true;
  if (videoSpeed == PlaybackSpeed.SPEED_HALF.getValue()) {
  duplicateCount = 1;
  } else if (videoSpeed < PlaybackSpeed.SPEED_1X.getValue()) {
  duplicateCount = (int) Math.ceil(
  PlaybackSpeed.SPEED_1X.getValue() / videoSpeed);
  } else {
  duplicateCount = 0;
  duplicateStepUs = 0;
  }
  } else {
  // audio must not run ahead of video
  writeSample = false;
  duplicateCount = 0;
  duplicateStepUs = 0;
  }
  } else {
  // At 1x audio follows its raw steps; the first audio buffer keeps its offset timestamp.
  if (lastRawTimeUs != 0) {
  bufInfo.presentationTimeUs =
  lastTimeUs + (offsetPTS - lastRawTimeUs);
  }
  writeSample = true;
  duplicateCount = 0;
  duplicateStepUs = 0;
  }
  // Updated even when the sample is skipped, so the next step is measured from this buffer.
  this.lastRawTimeUs = offsetPTS;
  if (writeSample) {
  this.lastTimeUs = bufInfo.presentationTimeUs;
  }
  }
  if (writeSample) {
  // adjust the ByteBuffer values to match BufferInfo
  encodedData.position(bufInfo.offset);
  encodedData.limit(bufInfo.offset + bufInfo.size);

  int track = -1;
  if (isVideoEncoder) {
  track = videoTrack;
  } else {
  track = audioTrack;
  }
  // A track still at -1 means its format never arrived, so the sample is not written.
  if (track != -1) {
  muxer.writeSampleData(
  track, encodedData, bufInfo);
  totalRecordBytes += bufInfo.size;

  // repeat the sample to fill the stretched time
  for (int k = 0; k < duplicateCount; ++k) {
  encodedData.position(bufInfo.offset);
  encodedData.limit(bufInfo.offset + bufInfo.size);

  if (isVideoEncoder) {
  lastVideoTimeUs += duplicateStepUs;
  bufInfo.presentationTimeUs =
  lastVideoTimeUs;
  } else {
  lastTimeUs += duplicateStepUs;
  bufInfo.presentationTimeUs =
  lastTimeUs;
  }
  muxer.writeSampleData(
  track, encodedData, bufInfo);
  totalRecordBytes += bufInfo.size;


  if (!isVideoEncoder &&
  lastVideoTimeUs != 0 &&
  lastTimeUs >= lastVideoTimeUs) {
  break;
  }
  }
  }
  }
  }
  if (isVideoEncoder) {
  // Updated for every video buffer with data after the muxer starts, including skipped and paused
  // ones, so it serves as the rebase point after resume.
  latestVideoRawTimeUs = offsetPTS;
  }
  }
  // Every returned buffer goes back to the encoder, written or not, so output slots are not used
  // up.
  encoder.releaseOutputBuffer(encoderStatus, false);
  if ((bufInfo.flags &
  MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
  // reached EndOfStream, exit while loop
  if (!endOfStream) {
  // encoder output EOS before it shouldn't be.
  Log.w("DirectorEngine", "reached end of stream unexpectedly, " +
  "isVideoEncoder = " + isVideoEncoder);
  }
  if (isVideoEncoder) {
  videoEosGot = true;
  } else {
  audioEosGot = true;
  }
  keepLooping = false;
  }

  if (isVideoEncoder && videoEosSent
  && !videoEosGot) {
  wait_eos_count++;
  }
  }
  }
  }
  };
  encodingThread.start();

  if (audioRecord != null) {
  audioThread = new Thread() {

  // Set once an input buffer carrying the end-of-stream flag has been queued; the thread loop ends
  // on it.
  public boolean audioEosSent = false;

  @Override
  public void run() {
  if (!mNeedRecordAudio) {
  Log.v("DirectorEngine", "AudioRecord Thread abort: " +
  "mNeedRecordAudio = " + mNeedRecordAudio);
  return;
  }
  try {
  // If recording cannot start, end-of-stream is queued at once so the encoding thread can finish,
  // and the error is reported.
  audioRecord.startRecording();
  } catch (IllegalStateException e) {
  // audioRecord start recording fail
  Log.e("DirectorEngine","start audio recording error: " + e);
  // Need send EOS here...
  sendEos();
  EngineError error = EngineError.ERROR_AUDIO_START_FAIL;
  synchronized (errorCode) {
  errorCode.setValue(error);
  }
  if (errorListener != null) {
  errorListener.onError(error.code);
  }
  return;
  }
  try {
  // Each pass reads and queues one buffer; once the state is STOPPING, that buffer carries the
  // end-of-stream flag and the loop ends.
  while (!audioEosSent) {
  final RecorderState state = DirectorRecorder.this.getState();
  final boolean endOfStream;
  endOfStream = (state == RecorderState.STOPPING);
  final float audioSpeed = (Float) speed.value;
  sendAudio(endOfStream, audioSpeed);

  EngineError error;
  synchronized (errorCode) {
  error = (EngineError) errorCode.value;
  }
  if (error != EngineError.ERROR_NONE) {
  Log.e("DirectorEngine", "send audio to encoder error occurred: " + error);
  sendEos();
  if (errorListener != null) {
  errorListener.onError(error.code);
  }
  break;
  }
  }
  } catch (Exception e) {
  Log.e("DirectorEngine",
  "Unexpected error when send audio to encoder: " + e);
  sendEos();
  EngineError error = EngineError.ERROR_READ_AUDIO_FAIL;
  synchronized (errorCode) {
  errorCode.setValue(error);
  }
  if (errorListener != null) {
  errorListener.onError(error.code);
  }
  } finally {
  // The AudioRecord is stopped here on every exit path; finish() stops and releases it again
  // later.
  try {
  audioRecord.stop();
  } catch (IllegalStateException e) {
  Log.e("DirectorEngine", "stop audio record error: " + e);
  }
  }
  }

  // If Recorder can't send EOS to encoder for any reason,
  // using this method to send EOS to encoder in this thread.
  public final void sendEos() {
  if (audioEosSent) {
  Log.v("DirectorEngine", "send EOS to encoder X: eos frame already sent, return here.");
  return;
  }
  // Blocks until an input buffer is free, then queues an empty buffer flagged as end-of-stream at
  // the current time; errors are only logged.
  int wait_eos_count = 0;
  try {
  while (!audioEosSent) {
  wait_eos_count += 1;
  int index = audioEncoder.dequeueInputBuffer(-1);
  if (index >= 0) {
  long timeUs = System.nanoTime() / 1000;
  audioEncoder.queueInputBuffer(index, 0, 0, timeUs,
  MediaCodec.BUFFER_FLAG_END_OF_STREAM);
  audioEosSent = true;
  } else {
  Log.e("DirectorEngine", "inputBuffer index not valid, " +
  "retry_count: " + wait_eos_count);
  }
  }
  } catch (Exception e) {
  Log.e("DirectorEngine", "send EOS to encoder error: " + e);
  }
  }

  public final void sendAudio(boolean endOfStream, float
  captureSpeed) {

  if (endOfStream && audioEosSent) {
  Log.v("DirectorEngine", "send audio to encoder ignore: eos frame already sent, return here.");
  return;
  }

  try {
  int audioIndex =
  audioEncoder.dequeueInputBuffer(-1);
  if (audioIndex >= 0) {
  ByteBuffer buffer =
  audioEncoder.getInputBuffer(audioIndex);
  buffer.clear();
  long frameTime = System.nanoTime();
  long us = frameTime / 1000;
  // read up to 1024 bytes of audio each time
  int totalLen = audioRecord.read(buffer, 1024);
  // An empty buffer is queued so the dequeued input slot still goes back to the encoder.
  if (totalLen < 0) {
  Log.e("DirectorEngine", "read audio data error: " +
  "inputLength = " + totalLen);
  audioEncoder.queueInputBuffer(
  audioIndex, 0, 0, us, 0);
  } else {
  // ptsUsec works out to the read time in microseconds: totalLen / 44100 is 0 for any read of up
  // to 1024 bytes.
  long ptsUsec = (frameTime - totalLen / 44100 / 1000000000) / 1000;

  // AudioRecord.read leaves the buffer position unchanged, so this writes zeros over the whole
  // buffer, including the bytes just read.
  if (captureSpeed !=
  PlaybackSpeed.SPEED_1X.getValue()) {
  // Mute audio when speed not 1
  byte[] bytes = new
  byte[buffer.limit()];
  buffer.put(bytes);
  }

  // The last data buffer also carries the end-of-stream flag, so no separate empty buffer is
  // needed.
  if (endOfStream && !audioEosSent) {
  audioEncoder.queueInputBuffer(
  audioIndex, 0, totalLen, ptsUsec,
  MediaCodec.
  BUFFER_FLAG_END_OF_STREAM);
  audioEosSent = true;
  } else {
  audioEncoder.queueInputBuffer(
  audioIndex, 0,
  totalLen, ptsUsec, 0);
  }
  }
  }
  } catch (Exception e) {
  // The thread loop sees this error code after the call returns, queues end-of-stream and exits.
  Log.e("DirectorEngine", "send audio to encoder error: " + e);
  synchronized (errorCode) {
  errorCode.setValue(EngineError.ERROR_READ_AUDIO_FAIL);
  }
  }
  }
  };
  audioThread.start();
  }
   Log.v("DirectorEngine", "start X");
  }

  @Override
  public void stop() {

  Log.v("DirectorEngine", "stop E");
  // stop Recorder and free resources
  RuntimeException ex = null;
  // Stop speedAnimator once Recorder stopped immediately
  if (mHandler != null) {
  mHandler.post(new SpeedAnimatorCanceller(this));
  }

  // Any state other than RECORDING throws here, before any thread is touched.
  synchronized (state) {
  if (!state.compareAndSet(RecorderState.RECORDING, RecorderState.STOPPING)) {
  throw new RuntimeException(
  "State error when stop: " + state.get());
  }
  }
  if (audioThread != null) {
  // Wait AudioRecord thread finished
  try {
  audioThread.join();
  } catch (InterruptedException e) {
  Log.e("DirectorEngine", "AudioRecord Thread.join error: " + e);
  ex = new RuntimeException("AudioRecord Thread.join error: " + e);
  } finally {
  audioThread = null;
  }
  }
  if (encodingThread == null) {
  throw new RuntimeException("Encoding Thread never start.");
  } else {
  // Wait Audio/Video encoding threads finished
  try {
  encodingThread.join();
  } catch (InterruptedException e) {
  Log.e("DirectorEngine", "Encoding Thread.join error: " + e);
  ex = new RuntimeException("Encoding Thread.join error: " + e);
  } finally {
  encodingThread = null;
  }
  }
  synchronized (paused) {
  paused.setValue(false);
  }
  setState(RecorderState.DONE);
  if (firstVideoTimeUs == -1) {
  ex = new RuntimeException("No video frame recorded.");
  }
  EngineError error;
  synchronized (errorCode) {
  error = (EngineError) errorCode.value;
  }
  if (error != EngineError.ERROR_NONE) {
  ex = new RuntimeException("Error when recording: " + error);
  }
  // Thrown after the state has already reached DONE.
  if (ex != null) {
  throw ex;
  }
   Log.v("DirectorEngine", "stop X");
  }

}

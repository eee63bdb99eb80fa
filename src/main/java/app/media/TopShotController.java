/*
 * Buffers camera preview frames around a shutter press, scores them for faces, eyes, smiles and
 * sharpness, and builds either a motion photo video with recommended stills or a burst of JPEGs.
 * onPreviewFrame slides frames through a before window until onShutterClick sets capturing, then
 * fills a fixed after window, while AudioRecordTask fills matching audio windows. In foreground
 * mode, analysis tasks report to eventHandler, which runs selectBestFrame once all four have
 * finished. MotionPhotoTask encodes after waiting on audioLatch and algorithmLockObject.
 * Background mode hands frames to a MotionPhotoProcessor instead, and fields shared across threads
 * are guarded in places by lock and audioLock.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.syronix.android.FaceDetectApi;
import com.syronix.eyeblink.AwEyeBlinkApi;
import com.syronix.eyeblink.EyeBlinkNative;
import com.syronix.facedetection.AwFaceDetectionApi;
import com.syronix.android.util.FaceInfo;
import com.syronix.yuvUtil.YuvEncodeJni;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import exif.ExifReader;

public class TopShotController {

    /**
     * Chooses the pipeline. False keeps analysis, scoring and encoding in this class through the
     * detect tasks and MotionPhotoTask. True sends frames and audio into a MotionPhotoProcessor
     * and ends each capture through endCapture. Being static, it applies to every instance, and it
     * is read on the preview, audio and handler threads.
     */
    public static boolean processOnBackground = false; // background || foreground

    /**
     * Used only in SaveJpegTask.saveFrame to build the File path handed to insertImage; the image
     * bytes themselves go through the ContentResolver stream.
     */
    static private String cameraDirPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera";
    /**
     * Collection that every insertImage call inserts into; relativePath below sets the row's
     * folder.
     */
    static private Uri mediaStoreUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    static private String relativePath = "DCIM/Camera";
    static private boolean motionEnabled = false;

    /**
     * Platform code set by isHighPlatform from the board name: 1, 2, 3 or 4, and 3 when the name
     * is not recognized. Within this class only the log line reads it.
     */
    public static int platformId = 3;

    /**
     * Results are delivered from eventHandler, so they arrive on the thread whose looper was
     * current when the controller was built. onBestIndex and onFramesReady fire once both windows
     * are analyzed in foreground mode. The video callbacks follow MSG_VIDEO_READY or, with a null
     * path, MSG_ENCODER_FAILED.
     */
    public interface Listener {
        /**
         * Used when saveToGallery is off. presentationTimeUs is originalPictureIndex times 40000.
         * captureId is -1 in foreground mode; in background mode it is the processor's id, rebuilt
         * from two message ints.
         */
        void onMotionVideoReady(String videoPath, long presentationTimeUs, long captureId);

        void onBestIndex(int index);

        /**
         * Receives the live window lists, not copies. The handler clears them later, when the
         * cycle completes or the encoder fails, so a listener must copy whatever it keeps.
         */
        void onFramesReady(LinkedList<FaceFrame> before, LinkedList<FaceFrame> after);

        /**
         * Receives a saved Uri in string form, a temp video path, or null. Null comes from encoder
         * failures, from a burst save, and from a motion photo save that produced no row.
         */
        void onVideoPath(String videoPath);
    }

    public interface Callback {
        /**
         * Called with true on normal completion and false after an encoder failure, only in
         * foreground mode and only when the after window had filled.
         */
        void onFinish(boolean motionPhoto);

        /**
         * Called from the save tasks' onPostExecute with the inserted Uri, which is null when
         * insertion is off or fails.
         */
        void onImageSaved(Uri uri);
        /**
         * Background mode only; carries the 64-bit value that endCapture split into the message's
         * two int arguments.
         */
        void onFrameComplete(long frameNumber);
    }

    /**
     * Shared by every instance; the constructor stores the negation of isHighPlatform(). When
     * true, eyes are checked with the blink model and the four top-scored frames are recommended.
     * When false, eye height comes from landmarks alone, weak-eye frames lose points, and the
     * recommendation list is built from category winners.
     */
    protected static boolean highPlatform = true;

    // Returns true for platforms treated as low-end (or when the platform is unknown)
    public static boolean isHighPlatform() {
        // SystemProperties is reached by reflection, with null passed as the default value.
        // findMethod and invokeMethod turn any failure into null, which lands in the null branch
        // below.
        Class[] clsArray = new Class[2];
        clsArray[0] = String.class;
        clsArray[1] = String.class;

        Method method = findMethod("android.os.SystemProperties", "get", clsArray);
        String mCpuName = (String) invokeMethod(method, null, "ro.board.platform", null);
        if (mCpuName != null) {
            // Matching is by substring on the lower-cased name, in this order, so the first
            // matching family wins. For example, a name containing both "mt" and "sc" gets code 1.
            String cpuName = mCpuName.toLowerCase(Locale.US);
            if (cpuName.contains("mt")) {
                //mtk
                platformId = 1;
            } else if (cpuName.contains("qualcomm") || cpuName.contains("msm") || cpuName.contains("sdm")) {
                //qualcomm
                platformId = 3;
            } else if (cpuName.contains("sc") || cpuName.contains("sp")) {
                //spreadtrum
                platformId = 2;
            } else if (cpuName.contains("kirin")) {
                //kirin
                platformId = 4;
            } else {
                platformId = 3;
            }
        }
        Log.i("TopShotMode", "mCpuName: " + mCpuName +", mPlatformID ="+platformId);

        // A missing board name is treated as a limited platform, and the constructor then sets
        // highPlatform to false.
        if (mCpuName == null)
            return true;

        // These checks use the name as read, not lower-cased. For example, "msm8937" contains
        // "893" and returns true, which makes highPlatform false. "sdm845" matches none, returns
        // false and makes highPlatform true.
        if (mCpuName.contains("8909")
                || mCpuName.contains("893")
                || mCpuName.contains("891")
                || mCpuName.contains("892")
                || mCpuName.contains("676")
                || mCpuName.contains("673")
                || mCpuName.contains("986")
                || mCpuName.contains("983"))
            return true;
        return false;

    }

    /**
     * One of three gates checked in the constructor. A missing brand reads as null, and
     * equalsIgnoreCase(null) is false.
     */
    private static boolean isSupportedBrand() {
        Class[] clsArray = new Class[2];
        clsArray[0] = String.class;
        clsArray[1] = String.class;

        Method method = findMethod("android.os.SystemProperties", "get", clsArray);
        String productBrand = (String) invokeMethod(method, null, "ro.product.brand", null);
        Log.i("TopShotMode", "productBrand: " + productBrand);
        return "ExampleBrand".equalsIgnoreCase(productBrand);
    }

    /**
     * Second gate: the model property must equal one of three fixed names, compared
     * case-insensitively; a null model matches none.
     */
    private static boolean isSupportedModel() {
        Class[] clsArray = new Class[2];
        clsArray[0] = String.class;
        clsArray[1] = String.class;

        Method method = findMethod("android.os.SystemProperties", "get", clsArray);
        String productModel = (String) invokeMethod(method, null, "ro.product.model", null);
        Log.i("TopShotMode", "product model: " + productModel);
        return "exampleco".equalsIgnoreCase(productModel)
                || "R678EL".equalsIgnoreCase(productModel)
                || "R678L5".equalsIgnoreCase(productModel);
    }

    //is Demo mode
    private boolean isDemoApp(Context context) {
        // Third gate: passes only when the running package name equals one fixed id exactly.
        String appId = context.getPackageName();
        Log.d("TopShotMode", "AppId " + appId);
        if ("com.exampleco.android.topshot.demo".equals(appId)) {
            return true;
        }
        return false;
    }

    /**
     * Finishes a motion photo off the main thread. It inserts the image row and fills the XMP text
     * with the real video length and still-frame time. It then hands JPEG, video and XMP to
     * XmpFileWriter and reports through MSG_VIDEO_READY and, on the main thread,
     * Callback.onImageSaved.
     */
    private class SaveMotionPhotoTask extends AsyncTask<Void, Void, Uri> {

        private byte[] jpegBytes;
        private String baseName;
        private int orientation;
        private ContentResolver resolver;
        private long captureTime;
        private int width, height;
        private String jpegPath;
        private String videoPath;
        private int rotationHint;
        private int colorFormat;
        private long presentationTimeUs;
        /**
         * saveMotionPhoto rewrites the MotionPhotoPresentationTimestampUs and Item:Length
         * attributes by exact text match. Both attributes must keep their current spelling,
         * quoting and values, or the replacements silently do nothing.
         */
        private String xmpTemplate =
                "<rdf:RDF\n" +
                "  xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>\n" +
                "  <rdf:Description\n" +
                "    rdf:about=''\n" +
                "    xmlns:Camera='http://ns.google.com/photos/1.0/camera/'\n" +
                "    xmlns:Container='http://ns.google.com/photos/1.0/container/'\n" +
                "    xmlns:Item='http://ns.google.com/photos/1.0/container/item/'\n" +
                "    Camera:MotionPhoto='1'\n" +
                "    Camera:MotionPhotoVersion='1'\n" +
                "    Camera:MotionPhotoPresentationTimestampUs='560000'\n" +
                "    Container:Version='1'>\n" +
                "    <Container:Directory>\n" +
                "      <rdf:Seq>\n" +
                "        <rdf:li>\n" +
                "          <Container:Item\n" +
                "             Item:Semantic='Primary' Item:Mime='image/jpeg'/>\n" +
                "        </rdf:li>\n" +
                "        <rdf:li>\n" +
                "          <Container:Item\n" +
                "             Item:Semantic='MotionPhoto' Item:Mime='video/mp4' Item:Length='120960'/>\n" +
                "        </rdf:li>\n" +
                "      </rdf:Seq>\n" +
                "    </Container:Directory>\n" +
                "  </rdf:Description>\n" +
                "</rdf:RDF>\n";

        /**
         * Only stores its arguments. width and height become the MediaStore row's dimensions, and
         * presentationTimeUs becomes the still-frame timestamp written into the XMP.
         */
        SaveMotionPhotoTask(byte[] jpegData, String baseName, String jpegPath, long captureTime,
                            Location location, int width, int height, int orientation,
                            int rotationHint, int colorFormat, ContentResolver resolver, String videoPath,
                            long presentationTimeUs) {
            this.jpegBytes = jpegData;
            this.baseName = baseName;
            this.jpegPath = jpegPath;
            this.captureTime = captureTime;
            this.orientation = orientation;
            this.rotationHint = rotationHint;
            this.height = height;
            this.width = width;
            this.colorFormat = colorFormat;
            this.resolver = resolver;
            this.videoPath = videoPath;
            this.presentationTimeUs = presentationTimeUs;
        }

        protected Uri saveMotionPhoto(Void... v) {
            int priority = Thread.currentThread().getPriority();
            // Raised for the heavy file work; the original priority is restored at the end of the
            // normal path.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            Uri uri = null;
            // With insertion off, or when insertImage fails, uri stays null and is still passed to
            // XmpFileWriter and reported.
            if (insertToMediaStore) {
                uri = insertImage(resolver, baseName, captureTime, null, orientation,
                        jpegBytes.length, null, width, height);
            }
            Log.d("TopShotMode", "uri " + uri);

            // Without the encoded video there is nothing to attach. Returning null here skips
            // MSG_VIDEO_READY, and onImageSaved receives null.
            File videoFile = new File(videoPath);
            if (!videoFile.exists()) {
                Log.e("TopShotMode", "video file not exist " + videoPath);
                return null;
            }

            try {
                String tmp = new String(xmpTemplate);
                // Example: a 2,345,678-byte video gives Item:Length='2345678', and a
                // presentationTimeUs of 520000 replaces 560000 in the timestamp attribute.
                tmp = tmp.replace("Item:Length='120960'", "Item:Length='" + videoFile.length() + "'");
                tmp = tmp.replace("Camera:MotionPhotoPresentationTimestampUs='560000'",
                        "Camera:MotionPhotoPresentationTimestampUs='" + presentationTimeUs + "'");
                Log.i("TopShotMode", "tmp = " + tmp);

                // Exceptions from writing are only logged; the ready message below is sent either
                // way.
                XmpFileWriter.copyFileWithXmp(jpegBytes, videoFile.toString(), uri, null,
                        tmp, resolver);
            } catch (Exception e) {
                Log.w("TopShotMode", "XMPException ", e.fillInStackTrace());
            }

            // The handler casts obj to String, so the Uri is sent in string form, or null when no
            // row exists.
            String content = uri != null ? uri.toString() : null;
            Message message = eventHandler.obtainMessage(MSG_VIDEO_READY, content);
            eventHandler.sendMessage(message);

            Process.setThreadPriority(priority);
            return uri;
        }

        /**
         * Runs on the main thread via onPostExecute. startTime was set at the shutter press, so
         * the log shows the time from shutter to saved file.
         */
        protected void onSaved(Uri uri) {
            endTime = System.currentTimeMillis();
            Log.v("TopShotMode", "dataProcessTotalTime = " + (endTime - startTime) + "ms");

            if (callback != null) {
                callback.onImageSaved(uri);
            }
        }

        @Override
        protected Uri doInBackground(Void... v) {
            return saveMotionPhoto(v);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            onSaved(uri);
        }
    }

    /**
     * Records microphone PCM into two windows that mirror the frame windows. beforeAudio slides
     * until a capture starts and that window is full; after that, buffers go to afterAudio until
     * requestStop. It counts audioLatch down once when recording ends or fails, and in background
     * mode it also ends the capture.
     */
    private class AudioRecordTask extends AsyncTask<Void, Void, Void> {

        /**
         * Length of video the audio must cover: (beforeCount + afterCount) / frameRate, e.g. (15 +
         * 15) / 25 = 1.2 s.
         */
        private float bufferSeconds;

        /**
         * Overwritten with AudioRecord.getMinBufferSize before use, so every read and every stored
         * buffer has that size.
         */
        private int bufferSize = 2048; // bytes
        private int channelConfig = AudioFormat.CHANNEL_IN_DEFAULT;
        private int sampleRate = 48000; // Hz
        private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        private int numBuffers;
        private int beforeBufferNum;
        private int afterBufferNum;

        /**
         * Volatile because onPreviewFrame, onPause and onRecordingFailed read or set it from other
         * threads. Once true, this task never records again; a new AudioRecordTask is created
         * instead.
         */
        protected volatile boolean stopped = false;

        public AudioRecordTask() {
            // Reads the counts and frameRate once at construction, so later changes do not affect
            // a running recorder.
            bufferSeconds = (float) (beforeCount + afterCount) / frameRate;
        }

        @Override
        protected Void doInBackground(Void... v) {
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

            Log.i("TopShotMode", "AudioRecorderTask: minBufferSize = " + minBufferSize);
            bufferSize = minBufferSize;

            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, channelConfig, audioFormat, minBufferSize);
            Log.i("TopShotMode", "mChannels " + channelConfig);
            // Number of buffers spanning bufferSeconds, rounded to nearest. Each buffer holds
            // bufferSize / 2 16-bit samples. For example, 3840 bytes is 1920 samples, or 0.04 s at
            // 48 kHz, so 1.2 s needs 30 buffers.
            numBuffers = (int) (bufferSeconds / ((bufferSize / 2 * 1.0) / sampleRate) + 0.5);
            Log.i("TopShotMode", "AudioRecorderTask: mNumBuffers = " + numBuffers);
            // Splits buffers in the same ratio as frames: 30 * 15 / 30 = 15 for the before window.
            // The after window gets the rest plus 5 spare, here 30 - 15 + 5 = 20.
            beforeBufferNum = (int) ((float) (numBuffers * beforeCount) /
                    (beforeCount + afterCount) + 0.5f);
            afterBufferNum = numBuffers - beforeBufferNum + 5;
            Log.d("TopShotMode", "AudioRecorderTask, mBeforeBufferNum = " + beforeBufferNum +
                    ", mAfterBufferNum = " + afterBufferNum);

            // Fresh windows for each recording replace the outer fields that MotionPhotoTask and
            // the handler read; the lists of any earlier recording are dropped.
            beforeAudio = new SlidingList<BufferWrap>(beforeBufferNum);
            afterAudio = new FixedSizeList<BufferWrap>(afterBufferNum);

            // On failure the recorder is released and onRecordingFailed counts the latch down, so
            // the encoder does not wait out its full timeout for audio.
            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                Log.e("TopShotMode", "audioRecorder.startRecording()", e.fillInStackTrace());
                audioRecord.release();
                onRecordingFailed();
                return null;
            }

            // startRecording can return without the recorder actually recording, which also counts
            // as failure. Only a recorder in the STOPPED state is released here.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {

                Log.i("TopShotMode", "AudioRecorderTask: state = " + audioRecord.getRecordingState());

                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                    audioRecord.release();
                }

                onRecordingFailed();
                return null;
            }

            // One reused read array; each chunk is put into its own newly allocated ByteBuffer
            // through BufferWrap.putBytes.
            byte[] buffer = new byte[bufferSize];
            int read;

            // Each blocking read returns up to bufferSize bytes or an error code. stopped is
            // checked between reads, so a stop request takes effect after at most one more buffer.
            while (!stopped) {
                read = audioRecord.read(buffer, 0, bufferSize);
                if (read >= 0) {
                    // Microseconds on the monotonic clock. MotionPhotoTask subtracts the first
                    // before buffer's value to place audio on the video's timeline.
                    long timestamp = System.nanoTime() / 1000;
                    ByteBuffer audioBuffer = ByteBuffer.allocate(bufferSize);
                    BufferWrap bufferWrap = new BufferWrap(audioBuffer, timestamp, 1);
                    bufferWrap.putBytes(buffer, timestamp);

                    // Catches a stop that arrived during the read: once the after window is
                    // already full, this chunk is dropped.
                    if (stopped && afterAudio.size() == afterBufferNum) {
                        break;
                    }

                    // After the shutter, and only once the before window holds its full count,
                    // chunks go to the after window; until then they slide through the before
                    // window. afterAudio ignores adds past its capacity.
                    if (capturing && beforeAudio.size() >= beforeBufferNum) {
                        afterAudio.addLast(bufferWrap);

                        // Background mode hands the before window to the processor once, on the
                        // first after chunk, then passes each after chunk as it arrives.
                        if (processOnBackground && processTask != null) {
                            if (processTask.audioBefore == null) {
                                processTask.addAudioDataBefore(beforeAudio, beforeBufferNum);
                            }
                            processTask.addAudioDataAfter(bufferWrap, afterBufferNum);
                        }
                    } else {
                        beforeAudio.addLast(bufferWrap);
                    }

                } else {
                    // A negative value is an AudioRecord error code. Recording ends, and the
                    // cleanup below still runs.
                    Log.i("TopShotMode", "AudioRecorderTask: read failed: " + read);
                    break;
                }
            }

            // In background mode the end of recording also ends the capture, because with audio on
            // onPreviewFrame only requests the stop. audioLock keeps it apart from onPreviewFrame's
            // use of the processor and the before window.
            synchronized (audioLock) {
                if (processOnBackground && capturing) {
                    endCapture();
                }
            }

            // In background mode the processor has already been given these buffers, so the
            // windows are emptied for the next capture.
            if (processOnBackground) {
                beforeAudio.clear();
                afterAudio.clear();
            }

            // The count for the end of recording. MotionPhotoTask waits for it while audio
            // records; onRecordingFailed covers the failure path.
            if (audioLatch != null) {
                audioLatch.countDown();
            }

            // Only a recorder that is recording is stopped, and only an initialized one is
            // released. A failed start has already released the recorder and returned.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
            }

            Log.i("TopShotMode", "AudioRecorderTask exit");
            return null;
        }

        /**
         * Forwards to AsyncTask's own onPostExecute, which does nothing for a Void result.
         */
        protected void postResult(Void v) {
            super.onPostExecute(v);
        }

        /**
         * Holds audioLock so that setting stopped and counting the latch down cannot interleave
         * with onPreviewFrame choosing the latch size from stopped.
         */
        private void onRecordingFailed() {
            synchronized (audioLock) {
                stopped = true;
                if (audioLatch != null) {
                    audioLatch.countDown();
                }
            }
        }

        /**
         * One-way: it can only set stopped, and an argument of false has no effect. The loop
         * notices once the current read returns.
         */
        public void requestStop(boolean stop) {
            if (!stopped && stop) {
                stopped = true;
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            postResult(v);
        }
    }

    /**
     * Reflective lookup of a public method. Returns null if the class or method is missing, after
     * printing the stack trace.
     */
    public static Method findMethod(String className, String methodName, Class<?>... parameterTypes) {
        Class<?> classObject = null;
        Method method = null;
        try {
            classObject = Class.forName(className);
            method = classObject.getMethod(methodName, parameterTypes);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return method;
    }

    /**
     * Pass a null receiver for static methods. Returns null when method is null or the call
     * throws, so callers cannot tell a failure from a genuine null result.
     */
    public static Object invokeMethod(Method method, Object receiver, Object... args) {
        if (method == null) {
            Log.i("TopShotMode", "invokeMethod method null");
            return null;
        }
        Object value = null;
        try {
            value = method.invoke(receiver, args);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            System.out.print(e.getTargetException());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Camera sensor mounting angle, set through setSensorOrientation. It selects the rotation
     * tables and the degrees by which frames are rotated for sharpness, JPEGs and score dumps.
     */
    private int sensorOrientation = 90;
    /**
     * Reset to null at each shutter. If it is still null after encoding, MotionPhotoTask builds a
     * JPEG from the last before frame.
     */
    private byte[] jpegData;
    /**
     * Camera frame number of the still capture. The value 0, set at each shutter, makes
     * encodeFrames use beforeCount - 1 as the still's index.
     */
    private long jpegFrameNumber;
    /**
     * Written under lock by the setPreviewSize worker and read by onPreviewFrame; while either is
     * 0, no frame is accepted.
     */
    private volatile int previewWidth = 0;
    private volatile int previewHeight = 0;
    /**
     * Serializes face-detector initialization in setPreviewSize with detection in onPreviewFrame,
     * and keeps the preview width and height consistent as a pair.
     */
    private final Object lock = new Object();
    private int orientation = 0;
    private int rotationHint = 0;
    /**
     * Mode 1 builds a motion photo through MotionPhotoTask, and mode 2 saves every frame as a JPEG
     * through SaveJpegTask. The mode also picks the _MP or _BURST name suffix.
     */
    private int captureMode = 1;
    private String baseName;
    private String dateStamp;
    private File jpegFile;
    private File tempVideoFile;
    private File tempJpegFile;
    private Listener listener;
    private Callback callback;
    private long bestFrameTimestamp;
    private long secondFrameTimestamp;
    private long thirdFrameTimestamp;
    private long fourthFrameTimestamp;
    private Context appContext;
    private boolean debugLog = false;
    private int facing;
    private boolean audioEnabled = true;
    private boolean saveToGallery = true;
    private boolean insertToMediaStore = true;
    /**
     * Window sizes; the constructor replaces these defaults with its arguments.
     */
    private int beforeCount = 15;
    private int afterCount = 15;
    private int totalCount = 15 + 15;
    /**
     * Spacing of the synthetic video timestamps, 40000 µs per frame, which matches frameRate 25.
     * Frame indices become times as index * frameIntervalUs.
     */
    private long frameIntervalUs = 40000L;
    /**
     * Set by onShutterClick and cleared when the cycle ends. While it is true and the before
     * window is full, new frames go to the after side.
     */
    private boolean capturing = false;
    /**
     * True from the moment the after window fills until the handler finishes the cycle. It blocks
     * new frames, and it makes onPause, onResume and destroy keep the buffered state.
     */
    private boolean afterFull = false;
    /**
     * Top four frame indices by final score from selectBestFrame; positions count through the
     * before window, then the after window.
     */
    private int bestPictureIndex;
    private int secondPictureIndex;
    private int thirdPictureIndex;
    private int fourthPictureIndex;
    /**
     * Category winners used on limited platforms; -1 means no frame qualified. selectBestFrame
     * resets them at the start of each run.
     */
    private int topJumpIndex = -1;
    private int topClearIndex1 = -1;
    private int topClearIndex2 = -1;
    private int topEyeIndex = -1;
    private int topSmileIndex = -1;
    /**
     * Index of the frame treated as the still. It defaults to beforeCount - 1, the last frame
     * before the shutter, and it also sets the motion photo presentation time.
     */
    private int originalPictureIndex = 14;
    /**
     * hasFaceRect records whether any before frame had a face box. hasSmile records whether any
     * frame's faceCount was 1, which selects the smile-width scoring branch.
     */
    private boolean hasFaceRect = false;
    private boolean hasSmile = false;
    private String jpegPath;
    private String tempJpegPath;
    private String tempVideoPath;
    private SlidingList<BufferWrap> beforeAudio;
    private FixedSizeList<BufferWrap> afterAudio;
    /**
     * Timestamp of the first before-audio buffer. Subtracting it makes audio start at 0, like the
     * video timestamps.
     */
    private long audioOffset;

    /**
     * Background mode only. Created at the shutter, fed by onPreviewFrame and the recorder, and
     * set to null by endCapture.
     */
    private volatile MotionPhotoProcessor processTask;

    /**
     * Names come from the current second, so two captures in the same second share names; the 1 s
     * shutter throttle keeps presses apart. The .tmp folder under the external cache holds the
     * intermediate files, and the result of mkdir is not checked.
     */
    private void prepareFileNames() {
        dateStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis());
        File appFileDir = appContext.getExternalCacheDir();
        File tmpDir = new File(appFileDir, "/.tmp");
        if (!tmpDir.exists()) {
            tmpDir.mkdir();
        }
        tempJpegPath = appFileDir.getAbsolutePath() + "/.tmp/LP_" + dateStamp + ".jpg";
        tempVideoPath = appFileDir.getAbsolutePath() + "/.tmp/LP_" + dateStamp + ".mp4";
        // Modes other than 1 and 2 leave baseName as an earlier call set it.
        if (captureMode == 1) {
            baseName = "IMG_" + dateStamp + "_MP";
        } else if (captureMode == 2) {
            baseName = "IMG_" + dateStamp + "_BURST";
        }
        jpegPath = appFileDir.getAbsolutePath() + "/" + baseName + ".jpg";
        tempJpegFile = new File(tempJpegPath);
        tempVideoFile = new File(tempVideoPath);
        jpegFile = new File(jpegPath);
    }

    /**
     * Background-mode end of a capture. Clears the capture flags and reads the processor's video
     * duration (-1 without a processor). Then detaches the processor and empties the before window
     * so the next capture starts fresh.
     */
    private void endCapture() {
        capturing = false;
        taskStarted = false;
        long duration;
        if (processTask != null) {
            duration = processTask.getVideoDuration();
        } else {
            duration = -1L;
        }
        processTask = null;
        beforeFrames.clear();

        Log.d("TopShotMode", "isTaskStart After");

        // A long does not fit in one Message int, so it is split: arg1 takes the high 32 bits and
        // arg2 the low 32. For -1L both halves are -1, and the handler's shift and mask rebuild
        // -1L.
        Message message = eventHandler.obtainMessage(MSG_VIDEO_COMPLETE,
                (int) (duration >> 32), (int) duration);
        eventHandler.sendMessage(message);

        // Lets destroy skip deleting the .tmp folder once a background capture has ended since the
        // last onResume.
        motionStopped = true;
    }

    /**
     * False when the device gate in the constructor fails, or when face-detector init in
     * setPreviewSize fails. Every public entry point returns early while it is false.
     */
    private boolean available = true;
    private boolean faceApiReady = false;
    /**
     * Uptime of the last accepted shutter press, used by the 1 s throttle in onShutterClick.
     */
    long lastShutterUptime = 0L;

    public void setFacing(int facing) {
        this.facing = facing;
    }

    /**
     * Writes the static field, so the change applies to every instance, and a later constructor
     * overwrites it.
     */
    public void setHighPlatform(boolean highPlatform) {
        TopShotController.highPlatform = highPlatform;
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public void setSaveToGallery(boolean save) {
        this.saveToGallery = save;
    }

    public void setInsertToMediaStore(boolean insert) {
        this.insertToMediaStore = insert;
    }

    /**
     * Device orientation in degrees. It feeds the face-rotation codes, the video orientation hint
     * and the saved image orientation, and a change empties the before window on the next frame.
     */
    public void setOrientation(int orientation) {
        Log.i("TopShotMode", "setOrientation =" + orientation);
        this.orientation = orientation;
    }

    private int viewWidth;
    private int viewHeight;

    public void setViewSize(int width, int height) {
        viewHeight = height;
        viewWidth = width;
    }

    /**
     * Maps device orientation to a 0–3 rotation code for the extra face detector and
     * FaceFrame.detectMode. orientation % 360 folds 360 and above back; angles off the 90-degree
     * grid, and negative ones, fall to the default 0. Example: back camera, sensor 90, orientation
     * 180 gives 3.
     */
    public int getFaceOrientation(int facing, int orientation) {
        int result = 0;
        int rotation = orientation % 360;
        if (1 == facing) {
            // "front"
            if (90 == sensorOrientation) {
                switch (rotation) {
                    case 0:
                        result = 1;
                        break;
                    case 90:
                        result = 0;
                        break;
                    case 180:
                        result = 3;
                        break;
                    case 270:
                        result = 2;
                        break;
                    default:
                        result = 0;
                        break;
                }

            } else {
                // With a sensor angle other than 90, the front camera uses this table, where 270
                // falls to the default 0.
                switch (rotation) {
                    case 0:
                        result = 3;
                        break;
                    case 90:
                        result = 2;
                        break;
                    case 180:
                        result = 1;
                        break;
                    default:
                        result = 0;
                        break;
                }
            }

        } else {
            // "back"
            if (90 == sensorOrientation) {
                switch (rotation) {
                    case 0:
                        result = 1;
                        break;
                    case 90:
                        result = 0;
                        break;
                    case 180:
                        result = 3;
                        break;
                    case 270:
                        result = 2;
                        break;
                    default:
                        result = 0;
                        break;
                }
            } else {
                switch (rotation) {
                    case 0:
                        result = 3;
                        break;
                    case 90:
                        result = 0;
                        break;
                    case 180:
                        result = 1;
                        break;
                    case 270:
                        result = 2;
                        break;
                    default:
                        result = 0;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Gives the rotation code for FaceDetectApi.faceDetectYUV, which is stored in
     * FaceFrame.minFaceSize. The eye tasks turn it into degrees: 1 → 270, 2 → 180, 3 → 90,
     * otherwise 0. Example: back camera, sensor 90, orientation 0 gives 3, so the eye tasks rotate
     * that frame 90 degrees. Unlisted angles give 1.
     */
    private int computeRotation(int sensorOrientation, int orientation) {
        // The camera facing comes from the field, while the sensor angle comes from the argument.
        int facing = TopShotController.this.facing;
        int rotation = orientation % 360;
        int result = 0;

        if (1 == facing) {
            // "front"
            if (90 == sensorOrientation) {
                switch (rotation) {
                    case 0:
                        result = 3;
                        break;
                    case 90:
                        result = 0;
                        break;
                    case 180:
                        result = 1;
                        break;
                    case 270:
                        result = 2;
                        break;
                    default:
                        result = 1;
                        break;
                }
            } else {
                switch (rotation) {
                    case 0:
                        result = 1;
                        break;
                    case 90:
                        result = 2;
                        break;
                    case 180:
                        result = 3;
                        break;
                    case 270:
                        result = 0;
                        break;
                    default:
                        result = 1;
                        break;
                }
            }
        } else {
            // "back"
            if (90 == sensorOrientation) {
                switch (rotation) {
                    case 0:
                        result = 3;
                        break;
                    case 90:
                        result = 0;
                        break;
                    case 180:
                        result = 1;
                        break;
                    case 270:
                        result = 2;
                        break;
                    default:
                        result = 1;
                        break;
                }
            } else {
                switch (rotation) {
                    case 0:
                        result = 1;
                        break;
                    case 90:
                        result = 0;
                        break;
                    case 180:
                        result = 3;
                        break;
                    case 270:
                        result = 2;
                        break;
                    default:
                        result = 1;
                        break;
                }
            }
        }
        return result;
    }

    //format
    protected static int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    public static boolean isMotionEnabled() {
        return motionEnabled;
    }

    public void setSensorOrientation(int orientation) {
        Log.i("TopShotMode", "setSensorOrientation " + orientation);
        sensorOrientation = orientation;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Bounded list for the after window. An add is accepted while size() is at most capacity, so
     * the list can reach capacity + 1 entries; further adds are dropped without error. Only the
     * overridden methods take the lock.
     */
    protected static class FixedSizeList<T> extends LinkedList<T> {
        private final Object lock = new Object();
        private int capacity;

        public FixedSizeList(int capacity) {
            this.capacity = capacity;
        }

        @Override
        public boolean add(final T object) {
            synchronized (lock) {
                if (size() > capacity) {
                    return false;
                }
                return super.add(object);
            }
        }

        @Override
        public void addLast(T object) {
            synchronized (lock) {
                if (size() > capacity) {
                    return;
                }
                super.addLast(object);
            }
        }

        @Override
        public void clear() {
            synchronized (lock) {
                super.clear();
            }
        }

        @Override
        public T get(int index) {
            synchronized (lock) {
                return super.get(index);
            }
        }
    }

    /**
     * Sliding window for before frames and before audio. Once full, each append first removes the
     * oldest entry, so the list never holds more than capacity. Example with capacity 15: the 16th
     * add drops entry 0, and the size stays 15.
     */
    protected static class SlidingList<T> extends LinkedList<T> {
        private final Object lock = new Object();
        private int capacity;

        public SlidingList(int capacity) {
            this.capacity = capacity;
        }

        @Override
        public boolean add(T object) {
            synchronized (lock) {
                int currentSize = size();
                if (currentSize + 1 > capacity) {
                    super.removeFirst();
                }
                return super.add(object);
            }
        }

        @Override
        public void addLast(T object) {
            synchronized (lock) {
                int currentSize = size();
                if (currentSize + 1 > capacity) {
                    super.removeFirst();
                }
                super.addLast(object);
            }
        }

        @Override
        public void clear() {
            synchronized (lock) {
                super.clear();
            }
        }

        @Override
        public T get(int index) {
            synchronized (lock) {
                return super.get(index);
            }
        }
    }

    /**
     * Foreground encoder for one capture, run on the serial motionExecutor. It encodes the before
     * frames right away, waits for the after window and audio, and waits for frame selection. Then
     * it writes the recommended stills and metadata, and saves or reports the video.
     */
    private class MotionPhotoTask extends AsyncTask<Void, Void, Void> {

        private Encoder encoder;
        private ArrayList<FaceFrame> frames = new ArrayList<FaceFrame>();

        public MotionPhotoTask() {
        }

        /**
         * Builds a full-size buffer for the still-frame track from the frame at a global index,
         * counting before frames first. Example: with 15 before frames, index 17 is
         * afterFrames[2]. For 1920x1080, ySize is 2,073,600, each chroma plane 518,400, and the
         * result 3,110,400 bytes.
         */
        private ByteBuffer frameBuffer(int index, byte[] sourceData) {
            FaceFrame motionFrame;
            if (index < beforeFrames.size()) {
                motionFrame = beforeFrames.get(index);
            } else {
                motionFrame = afterFrames.get(index - beforeFrames.size());
            }

            byte[] frameData = motionFrame.getData();

            int frameHeight = motionFrame.height;
            int frameWidth = motionFrame.width;
            int ySize = frameWidth * frameHeight;
            int uv = ySize / 4;

            byte[] resultData = new byte[ySize * 3 / 2];

            // planar I420 input
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                // Planar input is copied with its two chroma planes swapped: the plane at ySize +
                // uv goes first.
                System.arraycopy(frameData, 0, resultData, 0, ySize);
                System.arraycopy(frameData, ySize + uv, resultData, ySize, uv);
                System.arraycopy(frameData, ySize, resultData, ySize + uv, uv);
            } else {
                // Semi-planar input is converted from NV12 to I420 in the caller's scratch buffer,
                // then to NV21 in the result.
                YuvEncodeJni.getInstance().NV12ToI420(frameData, sourceData, frameWidth, frameHeight);
                YuvEncodeJni.getInstance().I420ToNV21(sourceData, resultData, frameWidth, frameHeight);
            }

            return ByteBuffer.wrap(resultData);
        }

        /**
         * Declares the tracks before any sample is queued. The audio track is seeded from the
         * first before buffer, which also fixes audioOffset. A scaled video track and a full-size
         * second track follow, all starting at 0, and only then is the muxer started.
         */
        private void startMuxer(byte[] v420, byte[] v420Scaled) {
            Log.d("TopShotMode", "addTracksAndStart E");
            // start muxer
            if (audioEnabled && beforeAudio != null && beforeAudio.size() > 0) {
                BufferWrap buffer = beforeAudio.get(0);
                audioOffset = buffer.getTimestamp();
                encoder.addAudioTrack(48000, 1, buffer.getBuffer(), 0L);
            }

            encoder.addVideoTrack(ByteBuffer.wrap(v420Scaled), 0L);
            encoder.addVideoTrack2(ByteBuffer.wrap(v420), 0L);
            encoder.startMuxer();
            Log.d("TopShotMode", "addTracksAndStart X");
        }

        private void encodeFrames() {

            Log.d("TopShotMode", "doFramesMotionPhoto");
            // Rotation written into the video. Sensor 90 adds 90 and wraps 360 to 0, so 270
            // becomes 0. Sensor 270 uses 270 - orientation for the front camera (90 → 180) and
            // (270 + orientation) % 360 for the back (90 → 0). Other sensors use orientation
            // unchanged.
            int orientationHint = orientation;
            if (sensorOrientation == 90) {
                orientationHint += 90;
                if (orientationHint >= 360) {
                    orientationHint = 0;
                }

            } else if (sensorOrientation == 270) {
                if (facing == 1) {
                    orientationHint = 270 - orientationHint;
                } else {
                    orientationHint = (270 + orientationHint) % 360;
                }
            }

            //create encoder
            FaceFrame motionFrame = beforeFrames.get(0);
            // The encoder is sized from the first before frame. Every frame must share that size,
            // which onPreviewFrame keeps by clearing the window when the size changes.
            encoder = new Encoder(tempVideoFile.toString(), motionFrame.width, motionFrame.height,
                    frameRate, orientationHint, colorFormat, highPlatform, scaleDivisor);

            int width = motionFrame.width;
            byte[] v420 = new byte[motionFrame.height * width * 3 / 2];

            // Scaled track size: divide by scaleDivisor, but never below 720 lines, then force
            // both sides even. Example: 1920x1080 / 2 = 960x540, and since 540 ≤ 720 it becomes
            // 1920 * 720 / 1080 = 1280 by 720.
            int scaledWidth = width / scaleDivisor;
            int scaledHeight = motionFrame.height / scaleDivisor;
            if (scaledHeight <= 720) {
                scaledWidth = motionFrame.width * 720 / motionFrame.height;
                scaledHeight = 720;
            }

            if (scaledHeight % 2 != 0) {
                scaledHeight -= 1;
            }
            if (scaledWidth % 2 != 0) {
                scaledWidth -= 1;
            }
            // NV21 and I420 both take width * height * 3 / 2 bytes, so 1280x720 gives 1,382,400.
            int scaledSize = scaledWidth * scaledHeight * 3 / 2;

            byte[] v420Scaled = new byte[scaledSize];
            // Scratch for the scaled I420 image in the semi-planar path, before its conversion to
            // NV21.
            byte[] mNvBuffer = new byte[scaledSize];

            // start muxer
            startMuxer(v420, v420Scaled);

            // Video timestamps are synthetic, stepping by frameIntervalUs from 0; they are not
            // taken from the frames.
            int beforeAudioBufferIndex = 0;
            long timestamp = 0;

            byte[] frameData;
            ByteBuffer buf;
            FaceFrame frame = null;

            for (int i = 0; i < beforeFrames.size(); i++) {
                frame = beforeFrames.get(i);
                // Indices are reassigned by position, so they match the values that frame
                // selection and the encoder's frame slots use.
                frame.setIndex(i);
                frameData = frame.getData();

                int frameHeight = frame.height;
                int frameWidth = frame.width;
                int ySize = frameWidth * frameHeight;
                int uv = ySize / 4;

                if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    System.arraycopy(frameData, 0, v420, 0, ySize);
                    System.arraycopy(frameData, ySize + uv, v420, ySize, uv);
                    System.arraycopy(frameData, ySize, v420, ySize + uv, uv);
                    YuvEncodeJni.getInstance().I420Scale(v420, frame.width, frame.height, v420Scaled, scaledWidth, scaledHeight, 3);
                } else {
                    YuvEncodeJni.getInstance().NV12ToI420(frameData, v420, frameWidth, frameHeight);
                    YuvEncodeJni.getInstance().I420Scale(v420, frame.width, frame.height, mNvBuffer, scaledWidth, scaledHeight, 3);
                    YuvEncodeJni.getInstance().I420ToNV21(mNvBuffer, v420Scaled, scaledWidth, scaledHeight);
                }

                // The same scaled array is refilled for every frame; each queue call gets a fresh
                // wrap of it.
                buf = ByteBuffer.wrap(v420Scaled);
                encoder.queueVideoInputAndEncoder(buf, timestamp, frame.getScore(),
                        false, 0);
                timestamp += frameIntervalUs;

                if (audioEnabled && encoder.hasAudioTrack() && beforeAudio != null &&
                        beforeAudio.size() > 0) {
                    //after this frame, put audio buffers
                    while (beforeAudioBufferIndex < beforeAudio.size()) {
                        BufferWrap buffer = beforeAudio.get(beforeAudioBufferIndex);
                        long audioTimestamp = buffer.getTimestamp() - audioOffset;
                        // Queues every before-audio buffer whose time, relative to audioOffset, is
                        // not past the next video timestamp. Example: after frame 0 the timestamp
                        // is 40000, so buffers up to 40 ms after the first one go in. The index
                        // carries over to later frames.
                        if (audioTimestamp <= timestamp) {
                            encoder.queueAudioInputAndEncoder(buffer.getBuffer(), audioTimestamp, false);
                            beforeAudioBufferIndex++;
                            Log.i("TopShotMode", "audioBufferIndex = " + beforeAudioBufferIndex + ", " +
                                    "size = " + beforeAudio.size() + ", i = " + i);
                        } else {
                            break;
                        }
                    }
                }
            }

            Log.d("TopShotMode", "after preview data is not enough");

            // The latch count is 2 while audio records: one when the after window fills and one
            // when recording ends. Without recording it is 1. The wait gives up after 10 s and encoding
            // continues with whatever after-frames exist.
            if (audioLatch != null) {
                try {
                    audioLatch.await(10000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Log.d("TopShotMode", "after preview data is enough " + afterFrames.size());

            int afterAudioBufferIndex = 0;
            // After frames continue both the index (beforeCount + i) and the timestamp sequence,
            // so the video runs without a gap.
            for (int i = 0; i < afterFrames.size(); i++) {
                frame = afterFrames.get(i);
                frame.setIndex(beforeCount + i);
                frameData = frame.getData();

                int frameHeight = frame.height;
                int frameWidth = frame.width;
                int ySize = frameWidth * frameHeight;
                int uv = ySize / 4;

                if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    System.arraycopy(frameData, 0, v420, 0, ySize);
                    System.arraycopy(frameData, ySize + uv, v420, ySize, uv);
                    System.arraycopy(frameData, ySize, v420, ySize + uv, uv);
                    YuvEncodeJni.getInstance().I420Scale(v420, frame.width, frame.height, v420Scaled, scaledWidth, scaledHeight, 3);
                } else {
                    YuvEncodeJni.getInstance().NV12ToI420(frameData, v420, frameWidth, frameHeight);
                    YuvEncodeJni.getInstance().I420Scale(v420, frame.width, frame.height, mNvBuffer, scaledWidth, scaledHeight, 3);
                    YuvEncodeJni.getInstance().I420ToNV21(mNvBuffer, v420Scaled, scaledWidth, scaledHeight);
                }

                buf = ByteBuffer.wrap(v420Scaled);
                // The last after frame is queued with the end flag set.
                if (i < afterFrames.size() - 1) {
                    encoder.queueVideoInputAndEncoder(buf, timestamp, frame.getScore(),
                            false, 0);
                } else {
                    encoder.queueVideoInputAndEncoder(buf, timestamp, frame.getScore(),
                            true, 0);
                }
                timestamp += frameIntervalUs;

                if (audioEnabled && encoder.hasAudioTrack() && afterAudio != null && afterAudio.size() > 0) {
                    //after this frame, put audio buffers
                    while (afterAudioBufferIndex < afterAudio.size()) {
                        BufferWrap buffer = afterAudio.get(afterAudioBufferIndex);
                        long audioTimestamp = buffer.getTimestamp() - audioOffset;
                        if (audioTimestamp <= timestamp) {
                            // The final after-audio buffer carries the end flag and stops the
                            // audio loop.
                            if (afterAudioBufferIndex == afterAudio.size() - 1) {
                                encoder.queueAudioInputAndEncoder(buffer.getBuffer(), audioTimestamp, true);
                                afterAudioBufferIndex++;
                                break;
                            } else {
                                encoder.queueAudioInputAndEncoder(buffer.getBuffer(), audioTimestamp, false);
                            }
                            afterAudioBufferIndex++;
                            Log.i("TopShotMode", "audioBufferIndex = " + afterAudioBufferIndex + ", " +
                                    "size = " + afterAudio.size() + ", i = " + i);
                        } else {
                            break;
                        }
                    }
                }
            }

            // The audio windows are emptied once every buffer is queued; the recorder builds new
            // ones on its next run.
            if (audioEnabled) {
                if (beforeAudio != null) {
                    beforeAudio.clear();
                }
                if (afterAudio != null) {
                    afterAudio.clear();
                }
            }

            // algorithmDone is checked under the same lock the handler uses to set it before
            // notifyAll, so a selection that finished earlier is not missed. The wait gives up
            // after 10 s, and the index fields then keep whatever they last held.
            synchronized (algorithmLockObject) {
                Log.d("TopShotMode", "doFramesMotionPhoto, before wait " + algorithmDone);
                if (!algorithmDone) {
                    try {
                        Log.i("TopShotMode", ">>>>>>>doFramesMotionPhoto wait");
                        algorithmLockObject.wait(10000L);
                        Log.i("TopShotMode", "<<< doFramesMotionPhoto wait");
                    } catch (InterruptedException e) {
                        Log.w("TopShotMode", "unexpected interruption");
                    }
                }
            }

            // Merges both windows and orders them by camera frame id to find the frame that
            // matches the still capture.
            ArrayList<FaceFrame> frameDataList = new ArrayList<FaceFrame>();
            for (int i = 0; i < beforeFrames.size(); i++) {
                frameDataList.add(beforeFrames.get(i));
            }

            for (int i = 0; i < afterFrames.size(); i++) {
                frameDataList.add(afterFrames.get(i));
            }

            //sort all frames according to frame id
            Collections.sort(frameDataList, new Comparator<FaceFrame>() {
                @Override
                public int compare(FaceFrame o1, FaceFrame o2) {
                    if (o1.getFrameId() > o2.getFrameId())
                        return 1;
                    else if (o1.getFrameId() < o2.getFrameId())
                        return -1;
                    else
                        return 0;
                }
            });

            if (jpegFrameNumber == 0) {// if didn't get the capture callback,the jpegFrame is zero
                originalPictureIndex = beforeCount - 1;
            } else {
                // Keeps the index of the last frame whose id is at most jpegFrameNumber. Example:
                // with ids 100–129 and jpegFrameNumber 112, the frame with id 112 is picked. An id
                // below every frame leaves the earlier value.
                for (int i = 0; i < frameDataList.size(); i++) {
                    FaceFrame frameData1 = frameDataList.get(i);
                    long frameNumber = frameData1.getFrameId();
                    if (jpegFrameNumber >= frameNumber) {
                        originalPictureIndex = frameData1.index;
                    }
                }
            }
            Log.i("TopShotMode", "jpegFrameNumber = " + jpegFrameNumber + ",,originalPictureIndex =" + originalPictureIndex);

            frameDataList.clear();

            // Hands originalPictureIndex, the still's frame, to the encoder.
            encoder.setFrameCount(originalPictureIndex);
            if (highPlatform) {
                Log.i("TopShotMode", "recommend frame index: " + bestPictureIndex + ", " + secondPictureIndex + ", " + thirdPictureIndex + ", " + fourthPictureIndex);
            } else {
                Log.i("TopShotMode", "recommend frame Best index: " + bestPictureIndex + ", mTopJumpIndex =" + topJumpIndex + ", mTopEyeIndex =" + topEyeIndex + ",mTopSmileIndex= " + topSmileIndex + ",mTopClearIndex1= " + topClearIndex1 + ",mTopClearIndex2= " + topClearIndex2);
            }

            // High platforms recommend the four best-scored frames. Limited ones take the best,
            // jump, eye and smile winners without duplicates. The sharpest frames are added only
            // while fewer than 4 are listed, and the second only with no face box. A lone entry
            // gets the second-best added. Example: best 12, jump -1, eye 12, smile 20 and clear1 7
            // give [12, 20, 7].
            ArrayList<Integer> list = new ArrayList<>();
            if (highPlatform) {
                list.add(bestPictureIndex);
                list.add(secondPictureIndex);
                list.add(thirdPictureIndex);
                list.add(fourthPictureIndex);
            } else {
                if (bestPictureIndex != -1) {
                    list.add(bestPictureIndex);
                }
                if (topJumpIndex != -1 && !list.contains(topJumpIndex)) {
                    list.add(topJumpIndex);
                }
                if (topEyeIndex != -1 && !list.contains(topEyeIndex)) {
                    list.add(topEyeIndex);
                }
                if (topSmileIndex != -1 && !list.contains(topSmileIndex)) {
                    list.add(topSmileIndex);
                }
                if (topClearIndex1 != -1 && !list.contains(topClearIndex1) && list.size() < 4) {
                    list.add(topClearIndex1);
                }
                if (!hasFaceRect && topClearIndex2 != -1 && !list.contains(topClearIndex2) && list.size() < 4) {
                    list.add(topClearIndex2);
                }
                if (list.size() == 1) {
                    list.add(secondPictureIndex);
                }
            }
            // Ascending order puts the stills in time order, so slot A holds the earliest, not the
            // best: [12, 20, 7] becomes [7, 12, 20].
            list.sort(new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    if (o1 < o2)
                        return -1;
                    else if (o1 > o2)
                        return 1;
                    else
                        return 0;
                }
            });

            int recommendNum = list.size();
            boolean frameSaved = firstFrameSaved;
            // The number of recommended frames tells the encoder how many still slots to fill.
            encoder.setMotionMode(recommendNum);

            Log.i("TopShotMode", "jpegframeNumer = " + jpegFrameNumber + ",,pictureIndex =" + originalPictureIndex + ",recommendNum =" + recommendNum);
            encoder.setFrameIndexA(list.get(0));
            // Each slot's time is its index times frameIntervalUs; index 7 gives 280000 µs.
            encoder.setTimeOffsetA(list.get(0) * frameIntervalUs);

            if (recommendNum > 1) {
                encoder.setFrameIndexB(list.get(1));
                encoder.setTimeOffsetB(list.get(1) * frameIntervalUs);
            }
            if (recommendNum > 2) {
                encoder.setFrameIndexC(list.get(2));
                encoder.setTimeOffsetC(list.get(2) * frameIntervalUs);
            }
            if (recommendNum > 3) {
                encoder.setFrameIndexD(list.get(3));
                encoder.setTimeOffsetD(list.get(3) * frameIntervalUs);
            }

            // Only the last recommended frame is queued with the gallery flag. Qualities fall 0.8,
            // 0.7, 0.6, 0.5 in time order, and only the first call passes true as its last
            // argument.
            boolean isInsertGalleryFrame = recommendNum == 1;
            // Scratch for frameBuffer's semi-planar conversion, reused for each still.
            byte[] nv21Temp = new byte[motionFrame.width * motionFrame.height * 3 / 2];
            long time = list.get(0) * frameIntervalUs;
            float bestQuality =0.8f;
            ByteBuffer jpeg = frameBuffer(list.get(0), nv21Temp);
            encoder.queueVideo2InputAndEncoder(jpeg, time, bestQuality, isInsertGalleryFrame, 1, true);

            if (recommendNum > 1) {
                float secondQuality =0.7f;
                isInsertGalleryFrame = recommendNum == 2;
                jpeg = frameBuffer(list.get(1), nv21Temp);
                time = list.get(1).longValue() * frameIntervalUs;
                encoder.queueVideo2InputAndEncoder(jpeg, time, secondQuality, isInsertGalleryFrame, 1, false);
            }

            if (recommendNum > 2) {
                float thirdQuality =0.6f;
                isInsertGalleryFrame = recommendNum == 3;
                jpeg = frameBuffer(list.get(2), nv21Temp);
                time = list.get(2).longValue() * frameIntervalUs;
                encoder.queueVideo2InputAndEncoder(jpeg, time, thirdQuality, isInsertGalleryFrame, 1, false);
            }

            if (recommendNum > 3) {
                float forthQuality =0.5f;
                isInsertGalleryFrame = recommendNum == 4;
                jpeg = frameBuffer(list.get(3), nv21Temp);
                time = list.get(3).longValue() * frameIntervalUs;
                encoder.queueVideo2InputAndEncoder(jpeg, time, forthQuality, isInsertGalleryFrame, 1, false);
            }

            // Written after every still is queued and before release.
            encoder.writeMotionPhotoMetadata();

            try {
                encoder.release();
                encoder = null;
            } catch (IllegalStateException e) {
                // A failed release aborts the save; the handler reports a null path and, in
                // foreground mode, resets the cycle.
                Message message = eventHandler.obtainMessage(MSG_ENCODER_FAILED);
                eventHandler.sendMessage(message);
                e.printStackTrace();
                return;
            }

            long captureTime = System.currentTimeMillis();

            Log.i("TopShotMode", "doFramesMotionPhoto jpegData == "+jpegData);
            // Without a still from the camera, the JPEG comes from the last before frame, the one
            // just before the shutter, rotated by the video hint. Example: 1920x1080 rotated 90
            // degrees becomes 1080x1920, so width and height are swapped for the compressor.
            if (jpegData == null && saveToGallery) {
                FaceFrame lastFrame = beforeFrames.get(beforeFrames.size() - 1);
                byte[] jpegFrameData = YuvEncodeJni.getInstance().RotateYuv(lastFrame.getData(), ImageFormat.NV21, lastFrame.width, lastFrame.height, orientationHint, true, false);

                int jpegWidth = lastFrame.width;
                int jpegHeight = lastFrame.height;

                if (orientationHint == 90 || orientationHint == 270) {
                    jpegWidth = lastFrame.height;
                    jpegHeight = lastFrame.width;
                }

                jpegData = yuvToJpeg(jpegFrameData, jpegWidth, jpegHeight);
            }

            if (saveToGallery) {
                // The presentation time places the still in the video: originalPictureIndex 14
                // times 40000 gives 560000 µs.
                new SaveMotionPhotoTask(jpegData, baseName, jpegPath, captureTime,
                        null, motionFrame.height, motionFrame.width, orientation, rotationHint, colorFormat,
                        appContext.getContentResolver(), tempVideoFile.getPath(), originalPictureIndex * frameIntervalUs).execute();
            } else {
                // Without gallery saving, the temp video path itself is reported.
                Message message = eventHandler.obtainMessage(MSG_VIDEO_READY, tempVideoPath);
                eventHandler.sendMessage(message);
            }
        }

        /**
         * Body of the task: resets videoReady, names the files and encodes. On any exception it
         * releases the encoder and posts MSG_ENCODER_FAILED so the handler can reset state.
         */
        protected Void runInBackground(Void... v) {
            int priority = Thread.currentThread().getPriority();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            Log.d("TopShotMode", "doProcessMotionPhotoBegin ");

            try {
                videoReady = false;
                prepareFileNames();

                try {
                    encodeFrames();
                } catch (Exception e) {
                    Log.w("TopShotMode", "", e.fillInStackTrace());
                    if (encoder != null) {
                        try {
                            encoder.release();
                        } catch (Exception releaseError) {
                            Log.w("TopShotMode", "", releaseError);
                        }
                        encoder = null;
                    }
                    Message message = eventHandler.obtainMessage(MSG_ENCODER_FAILED);
                    eventHandler.sendMessage(message);
                }

                frames.clear();

            } catch (IndexOutOfBoundsException ex) {
                Log.d("TopShotMode", "data IndexOutOfBoundsException");
            }

            // A hint to the VM after the large frame buffers go out of use.
            System.gc();
            Log.d("TopShotMode", "doProcessMotionPhotoEnd");

            Process.setThreadPriority(priority);
            return null;
        }

        protected void postResult(Void v) {
            super.onPostExecute(v);
        }

        @Override
        protected Void doInBackground(Void... v) {
            return runInBackground(v);
        }

        @Override
        protected void onPostExecute(Void v) {
            postResult(v);
        }
    }

    /**
     * Burst-mode saver. It writes every frame of both windows as its own JPEG through MediaStore,
     * best frame first, and returns the best frame's Uri.
     */
    private class SaveJpegTask extends AsyncTask<Void, Void, Uri> {

        private LinkedList<FaceFrame> frames;
        private byte[] jpegBytes;
        private int bestIndex;
        private String baseName;
        private int orientation;
        private ContentResolver resolver;
        private long captureTime;
        private int width, height;
        private Uri bestUri;

        /**
         * Copies the entries of both windows, before then after, into one list, so later clearing
         * of the windows does not shorten it; the frames themselves are shared. With a sensor
         * other than 90, orientations 90 and 270 are swapped, e.g. 90 → 270.
         */
        SaveJpegTask(int pictureIndex,
                     LinkedList<FaceFrame> beforeFrames, LinkedList<FaceFrame> afterFrames,
                     String baseName, long captureTime, int orientation, ContentResolver resolver) {
            bestIndex = pictureIndex;
            frames = new LinkedList<FaceFrame>(beforeFrames);
            frames.addAll(afterFrames);
            this.baseName = baseName;
            this.captureTime = captureTime;
            if (sensorOrientation != 90) {
                if (orientation == 90 || orientation == 270) {
                    this.orientation = (180 + orientation) % 360;
                }
            } else {
                this.orientation = orientation;
            }
            this.resolver = resolver;
        }

        /**
         * Rotates by the sensor angle, so the JPEG's width is the frame's height and the reverse.
         * Names are baseName plus a three-digit frame index; index 7 gives ..._BURST007. Bytes go
         * through the resolver stream with the EXIF orientation tag rewritten.
         */
        private void saveFrame(FaceFrame jpegFrame) {
            byte[] frameData = YuvEncodeJni.getInstance().RotateYuv(jpegFrame.getData(), ImageFormat.NV21,
                    jpegFrame.width, jpegFrame.height, sensorOrientation, true, false);
            jpegBytes = yuvToJpeg(frameData, jpegFrame.height, jpegFrame.width);
            width = jpegFrame.height;
            height = jpegFrame.width;
            int frameIndex = jpegFrame.getIndex();

            int jpegSize = jpegBytes.length;
            String name = baseName + String.format(Locale.US, "%03d", frameIndex);
            File jpegFile = new File(cameraDirPath + "/" + name + ".jpg");

            Uri uri = null;
            if (insertToMediaStore) {
                uri = insertImage(resolver, name, captureTime, null,
                        orientation, jpegSize, jpegFile.getAbsolutePath(), width, height);
            }
            Log.d("TopShotMode", "uri " + uri + " title " + name);

            OutputStream os = null;
            // Nothing is written when no row was inserted.
            if (uri != null) {
                try {
                    os = resolver.openOutputStream(uri);
                    ExifReader exif = new ExifReader();
                    exif.readExif(jpegBytes);
                    if (exif != null) {
                        Log.d("TopShotMode", "mOrientation " + orientation);
                        // The EXIF orientation tag is rebuilt from this task's orientation before
                        // the bytes are written out.
                        exif.setTag(exif.buildTag(ExifReader.TAG_ORIENTATION, ExifReader.getOrientationValue(orientation, false)));
                        exif.writeExif(jpegBytes, os);
                    } else
                        os.write(jpegBytes);
                    // Remembers the best frame's Uri so saveAll can return it.
                    if (bestIndex == frameIndex) {
                        bestUri = uri;
                    }
                } catch (Exception e) {
                    Log.w("TopShotMode", "", e.fillInStackTrace());
                } finally {
                    if (os != null) {
                        try {
                            os.flush();
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Saves frames.get(bestIndex) first, which relies on list position equalling the frame
         * index that the detect tasks assign. The loop then skips frames whose index equals
         * bestIndex. MSG_VIDEO_READY with null lets the handler finish the cycle.
         */
        protected Uri saveAll(Void... v) {
            int priority = Thread.currentThread().getPriority();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            Iterator<FaceFrame> iterator = frames.iterator();

            saveFrame(frames.get(bestIndex));

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }

            while (iterator.hasNext()) {
                FaceFrame jpegFrame = iterator.next();
                if (jpegFrame.getIndex() != bestIndex) {
                    saveFrame(jpegFrame);
                }
            }
            Message message = eventHandler.obtainMessage(MSG_VIDEO_READY, null);
            eventHandler.sendMessage(message);

            Process.setThreadPriority(priority);

            return bestUri;
        }

        protected void onSaved(Uri uri) {
            endTime = System.currentTimeMillis();
            Log.v("TopShotMode", "dataProcessTotalTime = " + (endTime - startTime) + "ms");
            if (callback != null) {
                callback.onImageSaved(uri);
            }
        }

        @Override
        protected Uri doInBackground(Void... v) {
            return saveAll(v);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            onSaved(uri);
        }
    }

    /**
     * Compresses NV21 at quality 100 over the whole frame. width and height must match the data,
     * so they are swapped when the data was rotated 90 or 270 degrees.
     */
    private byte[] yuvToJpeg(byte[] yuvData, int width, int height) {
        YuvImage yuvImage = new YuvImage(yuvData, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
        return baos.toByteArray();
    }

    /**
     * Creates the MediaStore row and returns its Uri, or null if anything throws. DATE_TAKEN is in
     * milliseconds and DATE_MODIFIED in seconds, hence the division by 1000.
     */
    private Uri insertImage(ContentResolver resolver,
                            String title, long dateTaken, Location location,
                            int orientation, long size, String data,
                            int width, int height) {
        Uri result = null;

        try {
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.ImageColumns.TITLE, title);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title + ".jpg");
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken / 1000);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.SIZE, size);
            values.put(MediaStore.Images.ImageColumns.WIDTH, width);
            values.put(MediaStore.Images.ImageColumns.HEIGHT, height);

            if (location != null) {
                values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
                values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
            }

            Log.i("TopShotMode", "baseUri " + mediaStoreUri);
            result = resolver.insert(mediaStoreUri, values);
        } catch (Throwable e) {
            Log.w("TopShotMode", "", e.fillInStackTrace());
        }
        return result;
    }

    /**
     * Rotates each face box of a width-by-height frame by a 0–3 code; code 0, which the eye tasks
     * use, returns the rectangles unchanged. Example for code 2 in 1920x1080: (10, 20, 110, 220)
     * becomes (1810, 860, 1910, 1060). Null or empty input returns null.
     */
    protected static List<Rect> toRects(FaceInfo[] faces, int orientation, int width, int height) {

        if (faces != null && faces.length != 0) {
            ArrayList<Rect> mList = new ArrayList<Rect>();
            for (FaceInfo mFace : faces) {
                Rect mRect = mFace.faceRect;
                Rect rotatedRect;
                switch (orientation) {
                    case 1:
                        rotatedRect = new Rect(mRect.top, height - mRect.right, mRect.bottom,
                                height - mRect.left);
                        break;
                    case 2:
                        rotatedRect = new Rect(width - mRect.right, height - mRect.bottom,
                                width - mRect.left, height - mRect.top);
                        break;
                    case 3:
                        rotatedRect = new Rect(width - mRect.bottom, mRect.left, width - mRect.top,
                                mRect.right);
                        break;
                    default:
                        rotatedRect = mRect;
                        break;
                }
                mList.add(rotatedRect);
            }
            return mList;
        }
        return null;
    }

    private final long expireTime;
    private final boolean featureEnabled;
    /**
     * The scaled video track is frame size divided by scaleDivisor, but at least 720 lines tall.
     * frameRate is the encoder's rate and the basis AudioRecordTask uses for audio length.
     */
    private int scaleDivisor = 2;
    private int frameRate = 25;

    /**
     * Both windows are null when the device gate failed; available is then false, which keeps
     * every entry point away from them.
     */
    private SlidingList<FaceFrame> beforeFrames;
    private FixedSizeList<FaceFrame> afterFrames;
    private boolean faceModelExists = false;
    private float baseScore = 0;
    AudioRecordTask audioTask;
    MotionPhotoTask motionPhotoTask;
    private long startTime;
    private long endTime;
    private long algorithmTime;
    private long eyeDetectTime;
    private long sharpDetectTime;
    private int closeFrameCount = 0;
    private int smileFrameCount = 0;

    /**
     * Detect tasks, recorders and init jobs share this pool. motionExecutor is serial, so one
     * capture's encoding finishes before the next one starts.
     */
    private ExecutorService workerPool = ExecutorHolder.getFixedThreadPool();
    private ExecutorService motionExecutor = ExecutorHolder.getSerialExecutor1();
    private Executor scoreExecutor;
    private boolean motionStopped = false;

    private boolean saveDebugImages = false;
    private boolean algorithmDone = false;
    private boolean videoReady = false;
    private boolean taskStarted = false;
    /**
     * Created in onPreviewFrame when foreground encoding starts. It is counted down when the after
     * window fills and when recording ends or fails.
     */
    private CountDownLatch audioLatch;

    private boolean firstFrameSaved = false;
    private boolean writeScores = false;

    private BlockingDeque<MotionPhotoProcessor> processTaskQueue = new LinkedBlockingDeque<>();

    /**
     * Four codes report analysis progress and three carry video results. The handlers for the last
     * three return before the shared completion checks, except MSG_VIDEO_READY in foreground mode.
     */
    private static final int MSG_SHARPNESS_1_DONE = 100;
    private static final int MSG_SHARPNESS_2_DONE = 101;
    private static final int MSG_EYE_DETECT_1_DONE = 102;
    private static final int MSG_EYE_DETECT_2_DONE = 103;
    private static final int MSG_VIDEO_READY = 104;
    private static final int MSG_ENCODER_FAILED = 106;
    private static final int MSG_VIDEO_COMPLETE = 107;

    private ExecutorService processExecutor = ExecutorHolder.getSerialExecutor2();
    private ExecutorService decodeExecutor = ExecutorHolder.getSerialExecutor3();
    private ExecutorService encodeExecutor = ExecutorHolder.getSerialExecutor4();

    /**
     * Each flag becomes true when its task posts; the handler selects frames only when all four
     * are true.
     */
    private boolean sharpness1Done = false;
    private boolean sharpness2Done = false;
    private boolean eyeTask1Done = false;
    private boolean eyeTask2Done = false;
    private final Object algorithmLockObject = new Object();
    /**
     * Built without a Looper argument, so it binds to the looper of the thread that creates the
     * controller. Every flag change and listener call below happens on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("TopShotMode", "handleMessage, msg =" + msg.what);
            switch (msg.what) {
                case MSG_SHARPNESS_1_DONE:
                    sharpness1Done = true;
                    break;
                case MSG_SHARPNESS_2_DONE:
                    sharpness2Done = true;
                    break;
                case MSG_EYE_DETECT_1_DONE:
                    eyeTask1Done = true;
                    break;
                case MSG_EYE_DETECT_2_DONE:
                    eyeTask2Done = true;
                    break;
                case MSG_VIDEO_READY:
                    // obj may be a saved Uri string, a temp video path, or null.
                    String videoPath = (String) msg.obj;
                    if (processOnBackground) {
                        if (saveToGallery) {
                            listener.onVideoPath(videoPath);
                        } else {
                            // Rebuilds the 64-bit captureId from two ints; masking arg2 stops its
                            // sign from spreading. Example: arg1 0 and arg2 -5 give 0xFFFFFFFB,
                            // not -5.
                            long captureId = (long) msg.arg1 << 32;
                            captureId |= (msg.arg2 & 0x00000000FFFFFFFFL);
                            // originalPictureIndex * 40000 gives the still's time in µs, e.g. 14 →
                            // 560000.
                            listener.onMotionVideoReady(videoPath, originalPictureIndex * 40000, captureId);
                        }
                        return;
                    }
                    if (saveToGallery) {
                        listener.onVideoPath(videoPath);
                    } else {
                        listener.onMotionVideoReady(videoPath, originalPictureIndex * 40000, -1L);
                    }
                    // Setting videoReady lets the completion block below finish the cycle within
                    // this same call.
                    videoReady = true;
                    break;
                case MSG_ENCODER_FAILED:
                    // Background mode only reports the failure. The foreground branch also resets
                    // the capture state and buffers, and calls onFinish(false) if the after window
                    // had filled.
                    if (processOnBackground) {
                        listener.onVideoPath(null);
                    } else {
                        listener.onVideoPath(null);

                        capturing = false;
                        sharpness1Done = false;
                        sharpness2Done = false;
                        eyeTask2Done = false;
                        videoReady = false;
                        taskStarted = false;
                        algorithmDone = false;
                        if (afterFull && callback != null) {
                            callback.onFinish(false);
                        }
                        afterFull = false;
                        beforeFrames.clear();
                        afterFrames.clear();
                        if (audioEnabled) {
                            if (beforeAudio != null) {
                                beforeAudio.clear();
                            }
                            if (afterAudio != null) {
                                afterAudio.clear();
                            }
                        }

                        System.gc();
                    }
                    return;
                case MSG_VIDEO_COMPLETE:
                    Log.d("TopShotMode", "MSG_PREVIEW_DATA_COMPLETE");
                    // Rebuilt from the two halves the same way as captureId above, from the value
                    // endCapture split.
                    if (processOnBackground && callback != null) {
                        long frameNumber = (long) msg.arg1 << 32;
                        frameNumber |= (msg.arg2 & 0x00000000FFFFFFFFL);
                        callback.onFrameComplete(frameNumber);
                    }
                    return;
                default:
                    break;
            }

            // Once both windows are analyzed, frames are ranked, the listeners get the results,
            // and the encoder waiting on algorithmLockObject is woken. The flags are then reset
            // for the next capture.
            if (!processOnBackground && sharpness1Done && sharpness2Done &&
                    eyeTask1Done && eyeTask2Done) {
                selectBestFrame();
                listener.onBestIndex(bestPictureIndex);

                listener.onFramesReady(beforeFrames, afterFrames);
                algorithmTime = System.currentTimeMillis() - startTime;
                Log.d("TopShotMode", "AlgorithmProcessTime = " + algorithmTime + "ms");
                System.gc();

                synchronized (algorithmLockObject) {
                    algorithmDone = true;
                    algorithmLockObject.notifyAll();
                }

                sharpness1Done = false;
                sharpness2Done = false;
                eyeTask1Done = false;
                eyeTask2Done = false;

                // Burst mode saves every frame instead of a video, using fresh names from
                // prepareFileNames.
                if (captureMode == 2) {// for multi frame jpeg
                    long nowTime = System.currentTimeMillis();
                    Log.i("TopShotMode", "doFramesMotionPhoto jpegData == nul");
                    prepareFileNames();
                    tempJpegFile = new File(jpegPath);
                    tempVideoFile = new File(tempVideoPath);
                    jpegFile = new File(jpegPath);

                    if (saveToGallery) {
                        new SaveJpegTask(bestPictureIndex,
                                beforeFrames, afterFrames,
                                baseName, nowTime, orientation, appContext.getContentResolver()).execute();
                    }
                }
            }

            // End of a foreground cycle once the video is ready. Flags and windows are cleared so
            // the next shutter starts empty, and onFinish(true) is called if the after window had
            // filled.
            if (!processOnBackground && videoReady) {
                capturing = false;
                sharpness1Done = false;
                sharpness2Done = false;
                eyeTask2Done = false;
                videoReady = false;
                taskStarted = false;
                algorithmDone = false;
                if (afterFull && callback != null) {
                    callback.onFinish(true);
                }
                afterFull = false;
                beforeFrames.clear();
                afterFrames.clear();
                if (audioEnabled) {
                    if (beforeAudio != null) {
                        beforeAudio.clear();
                    }
                    if (afterAudio != null) {
                        afterAudio.clear();
                    }
                }

                System.gc();
            }
        }
    };


    /**
     * Applies the window sizes, sets highPlatform and checks the device gate. If the gate passes,
     * it creates the windows, waits on the worker pool up to 5 s for the face model (polling every
     * 200 ms), then initializes the eye-blink and extra face detectors. If the gate fails,
     * available becomes false and running stays false.
     */
    @SuppressLint("StaticFieldLeak")
    public TopShotController(Context context, int beforeCount, int afterCount) {
        expireTime = 1580486399L;
        featureEnabled = true;

        appContext = context.getApplicationContext();
        this.beforeCount = beforeCount;
        this.afterCount = afterCount;
        totalCount = beforeCount + afterCount;
        Log.i("TopShotMode", "TopShoMode, total " + totalCount + ", before " + beforeCount + ", after " + afterCount);

        // The default still index is the last before frame; 15 before frames give 14.
        originalPictureIndex = beforeCount - 1;

        long now = System.currentTimeMillis();
        long nowSec = now / 1000;

        highPlatform = !isHighPlatform();

        Log.w("TopShotMode", "EXAMPLECO_TOPSHOT_V2.4.4");
        Log.i("TopShotMode", "version time 2023-03-21_16:06:20" + ", isLimitTime " + "timeStamp" + nowSec + ",mHighPlatform =" + highPlatform);

        if (isSupportedBrand() || isDemoApp(context) || isSupportedModel()) {

            beforeFrames = new SlidingList<FaceFrame>(this.beforeCount);
            afterFrames = new FixedSizeList<FaceFrame>(this.afterCount);

            workerPool.submit(new Runnable() {
                @Override
                public void run() {
                    final long begin = System.currentTimeMillis();
                    do {
                        faceModelExists = FaceModelUtil.modelExists(appContext);
                        if (faceModelExists) {
                            break;
                        } else if (System.currentTimeMillis() - begin > 5000) {
                            Log.e("TopShotMode", "isFaceModelExists false in 5 seconds");
                            break;
                        }

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (!faceModelExists);

                    Log.i("TopShotMode", "isInit start isFaceModelExists =" + faceModelExists);
                    if (faceModelExists) {
                        try {
                            // Init return codes are only logged; faceApiReady becomes true
                            // whenever no exception is thrown.
                            final int mEyeBlinkApiInitCode = AwEyeBlinkApi.init(FaceModelUtil.getModelPath(appContext));
                            Log.w("TopShotMode", "eye blink init " + mEyeBlinkApiInitCode);

                            final int faceDetectInitCode = AwFaceDetectionApi.init(FaceModelUtil.getModelPath(appContext) + "/FD_J_o_v1.tl");
                            Log.d("TopShotMode", "extra face detect init " + faceDetectInitCode);

                            faceApiReady = true;
                        } catch (Exception e) {
                            Log.d("TopShotMode", "data faceDetectInit Exception");
                        }
                    }
                }
            });
        } else {
            Log.i("TopShotMode", "isLimitTime return " + "timeStamp" + nowSec);
            available = false;
            return;
        }

        // Reached only when the gate passed; onPreviewFrame accepts frames only while running is
        // true.
        running = true;
    }

    /**
     * Stops frame intake. State is dropped only if no after window has filled; otherwise the
     * capture in progress keeps its data so encoding and selection can finish. The recorder is
     * asked to stop under audioLock.
     */
    public void onPause() {
        Log.i("TopShotMode", "pause");
        if (!available) {
            return;
        }

        running = false;
        // While a filled capture is still being processed, its windows are left intact.
        if (!afterFull) {
            beforeFrames.clear();
            afterFrames.clear();
            capturing = false;

            sharpness1Done = false;
            sharpness2Done = false;
            eyeTask2Done = false;
            videoReady = false;
            taskStarted = false;
            algorithmDone = false;
            afterFull = false;

            if (audioEnabled) {
                synchronized (audioLock) {
                    audioStopRequested = true;
                    if (audioTask != null) {
                        audioTask.requestStop(true);
                    }
                }
                if (beforeAudio != null) {
                    beforeAudio.clear();
                }
                if (afterAudio != null) {
                    afterAudio.clear();
                }
            }
        }

    }


    /**
     * Enables score dumps when an AW_TOPSHOT folder exists in the external cache, and clears
     * motionStopped so destroy may clean temp files again. Capture state is reset unless a capture
     * is finishing.
     */
    public void onResume() {
        Log.i("TopShotMode", "resume");
        if (!available) {
            return;
        }
        File dir = new File(appContext.getExternalCacheDir(), "AW_TOPSHOT");
        if (dir.exists() && dir.isDirectory()) {
            writeScores = true;
        }
        motionStopped = false;

        if (!afterFull) {
            beforeFrames.clear();
            afterFrames.clear();
            capturing = false;

            sharpness1Done = false;
            sharpness2Done = false;
            eyeTask2Done = false;
            videoReady = false;
            taskStarted = false;
            algorithmDone = false;
            afterFull = false;
        }

        running = true;
    }

    private final Object audioLock = new Object();
    private boolean audioStopRequested = false;


    public void onShutterClick(long currentTimestamp) {
        Log.v("TopShotMode", "onShutterButtonClick .");
        if (!available) {
            return;
        }

        // Presses within 1000 ms of the last accepted one are ignored, and the time is recorded
        // only for accepted presses. Example: after a press accepted at uptime 5000, a press at
        // 5600 is dropped and one at 6100 is taken.
        if ((SystemClock.uptimeMillis() - lastShutterUptime) < 1000) {
            return;
        }
        startTime = System.currentTimeMillis();

        jpegData = null;
        jpegFrameNumber = 0;
        capturing = true;
        lastShutterUptime = SystemClock.uptimeMillis();


        // Background mode builds a processor from the current preview size and the serial
        // executors. The processor is queued only when saving to the gallery, and currentTimestamp
        // is passed only to it.
        if (processOnBackground) {
            processTask =
                    new MotionPhotoProcessor(appContext,
                            beforeCount, afterCount,
                            previewWidth, previewHeight,
                            frameRate, frameIntervalUs,
                            scaleDivisor, saveToGallery,
                            insertToMediaStore, audioEnabled,
                            currentTimestamp,
                            processExecutor, decodeExecutor, encodeExecutor);
            if (saveToGallery) {
                processTaskQueue.addFirst(processTask);
            }
            processTask.setCallback(new MotionPhotoProcessor.Callback() {
                @Override
                public void onFailed() {
                    Log.d("TopShotMode", "onTaskFail");
                    eventHandler.sendEmptyMessage(MSG_ENCODER_FAILED);
                }

                // Saves the processor's JPEG and video as a motion photo under a new IMG_..._MP or
                // _BURST name, with width and height 0 in the row.
                @Override
                public void onSuccessWithJpeg(byte[] jpegData, String videoPath, long captureId) {
                    Log.d("TopShotMode", "onMotionPhoto " + videoPath);
                    long captureTime = System.currentTimeMillis();

                    String date =
                            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(captureTime);

                    File appFileDir = appContext.getExternalCacheDir();
                    File tmpDir = new File(appFileDir, "/.tmp");
                    if (!tmpDir.exists()) {
                        tmpDir.mkdir();
                    }
                    String dateStamp = "IMG_" + date + "_MP";
                    if (captureMode == 2) {
                        dateStamp = "IMG_" + date + "_BURST";
                    }
                    String jpegPath = appFileDir.getAbsolutePath() + "/" + dateStamp + ".jpg";

                    new SaveMotionPhotoTask(jpegData, dateStamp, jpegPath, captureTime,
                            null, 0, 0, orientation, rotationHint, colorFormat,
                            appContext.getContentResolver(), videoPath, captureId).execute();
                }

                // Posts the video path with captureId split into two ints, which the handler
                // rebuilds.
                @Override
                public void onSuccess(String videoPath, long captureId) {
                    Log.d("TopShotMode", "onMotionVideo " + videoPath + ", captureId " + captureId);
                    Message message = eventHandler.obtainMessage(MSG_VIDEO_READY,
                            (int) (captureId >> 32), (int) captureId, videoPath);
                    eventHandler.sendMessage(message);
                }
            });
        }

    }

    /**
     * No-op when the size is unchanged. Otherwise the pool waits up to 5 s for the face model
     * (polling every 100 ms), then, under lock, initializes the detector and publishes the new
     * size in one step. Until then, frames of the new size do not match and are ignored.
     */
    public void setPreviewSize(final int width, final int height) {
        if (previewHeight == height && previewWidth == width) {
            return;
        }
        Log.i("TopShotMode", "re qkFaceDetectInit");

        workerPool.submit(new Runnable() {

            @Override
            public void run() {
                final long begin = System.currentTimeMillis();
                while (!faceModelExists) {
                    faceModelExists = FaceModelUtil.modelExists(appContext);
                    if (faceModelExists) {
                        continue;
                    }
                    if (System.currentTimeMillis() - begin <= 5000) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    Log.e("TopShotMode", "setPreviewSize, isFaceModelExists false in 5 seconds");
                    break;
                }

                int result = 0;
                synchronized (lock) {
                    result = FaceDetectApi.qkFaceDetectInit(FaceModelUtil.getModelPath(appContext), 5, 0);
                    // available turns false if init fails or the windows were never created, which
                    // blocks every entry point.
                    available = (result == 0) && beforeFrames != null;
                    Log.i("TopShotMode", "qkFaceDetectInit result " + result);
                    previewWidth = width;
                    previewHeight = height;
                    Log.i("TopShotMode", "setPreviewWidth =" + width + ",setPreviewHeight =" + height);
                }
            }
        });
    }

    /**
     * Entry point for each preview frame. It validates size and strides, empties the before window
     * when the camera setup changes, and detects faces. It appends the frame to the before window,
     * or after the shutter to the after side, and starts the analysis tasks, encoder and recorder
     * at the right moments.
     */
    public void onPreviewFrame(byte[] data, int width, int height, int[] strides, long frameNumber) {
        if (!available) {
            return;
        }
        if (data == null) {
            return;
        }
        // When given, strides holds two row strides, each at least width; null means rows are
        // tightly packed.
        if (strides != null) {
            if (strides.length != 2) {
                Log.d("TopShotMode", "stride is error");
                return;
            }
            if (strides[0] < width || strides[1] < width) {
                Log.d("TopShotMode", "stride is error");
                return;
            }
        }
        // Frames whose size differs from the configured preview size are ignored without a log.
        if (previewHeight == height && previewWidth == width) {
            int currentWidth;
            int currentHeight;
            synchronized (lock) {
                currentWidth = previewWidth;
                currentHeight = previewHeight;
            }
            if (currentWidth != 0 && currentHeight != 0) {
                // Once the after window has filled, or while paused, frames are dropped until the
                // handler finishes the cycle or onResume runs.
                if (!afterFull && running) {
                    if (strides == null) {
                        // Data length must be width * height * 3 / 2, or stride * height * 3 / 2
                        // with strides; 1920x1080 without strides needs 3,110,400 bytes.
                        if (currentWidth * currentHeight * 3 / 2 != data.length) {
                            Log.w("TopShotMode", "onPreviewFrame, preview size is not match data size");
                            return;
                        }
                    } else if (strides[0] * currentHeight * 3 / 2 != data.length) {
                        Log.w("TopShotMode", "onPreviewFrame, preview size is not match data size");
                        return;
                    }
                    try {
                        // A change in size, camera facing (kept in format), orientation (kept in
                        // flipMode) or stride layout (kept in landmarks) compared with the oldest
                        // buffered frame empties the before window and drops this frame. This
                        // keeps a window from mixing layouts.
                        if (beforeFrames.size() > 0) {
                            FaceFrame first = beforeFrames.getFirst();
                            boolean sameStrides = strides == null && first.getLandmarks() == null
                                    || strides != null && first.getLandmarks() != null
                                    && strides[0] == first.getLandmarks()[0] && strides[1] == first.getLandmarks()[1];
                            if (first != null
                                    && (first.width != currentWidth || first.height != currentHeight
                                    || first.format != facing || first.flipMode != orientation || !sameStrides)) {
                                Log.w("TopShotMode", "mBeforePreviewDataList need clear");
                                beforeFrames.clear();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Log.w("TopShotMode", "", e.fillInStackTrace());
                        beforeFrames.clear();
                        return;
                    }
                    // Rotation code for the detector; it is also kept on the frame for the eye
                    // tasks.
                    int faceOrientation = computeRotation(sensorOrientation, orientation);
                    com.syronix.android.util.FaceInfo[] faceInfos;
                    try {
                        synchronized (lock) {
                            // The size is checked again under lock because setPreviewSize may have
                            // changed it after the first read. Detection uses the stride as width
                            // when rows are padded.
                            if (currentHeight != previewHeight || currentWidth != previewWidth) {
                                return;
                            }
                            if (strides == null) {
                                faceInfos = FaceDetectApi.faceDetectYUV(data, 1, currentWidth, currentHeight, faceOrientation);
                            } else {
                                faceInfos = FaceDetectApi.faceDetectYUV(data, 1, strides[0], currentHeight, faceOrientation);
                            }
                            Log.d("TopShotMode", "face size " + faceInfos.length);
                        }
                    } catch (Exception e) {
                        Log.d("TopShotMode", "data faceDetectYUV Exception");
                        return;
                    }
                    // Several frame fields hold values their names do not suggest: minFaceSize
                    // holds the face rotation code, detectMode the extra-detector code, flipMode
                    // the orientation, format the facing, and landmarks the strides.
                    FaceFrame frame = new FaceFrame(data, currentWidth, currentHeight);
                    frame.minFaceSize = faceOrientation;
                    frame.detectMode = getFaceOrientation(facing, orientation);
                    frame.flipMode = orientation;
                    frame.orientation = sensorOrientation;
                    frame.format = facing;
                    frame.setFaces(faceInfos);
                    frame.setFrameId(frameNumber);
                    frame.setLandmarks(strides);
                    if (taskStarted) {
                        Log.d("TopShotMode", "onPreviewFrame." + frameNumber);
                    }
                    // Wall-clock time in microseconds.
                    frame.setTimestamp(System.currentTimeMillis() * 1000L);
                    // The after side starts only once the before window is full; until then, even
                    // after the shutter, frames keep sliding through the before window.
                    if (capturing && beforeFrames.size() >= beforeCount) {
                        // The first after-side frame of a capture launches the work; taskStarted
                        // stays true until the cycle ends, so the launch happens once.
                        if (!taskStarted) {
                            Log.d("TopShotMode", "isTaskStart before");
                            taskStarted = true;
                            if (processOnBackground) {
                                Log.d("TopShotMode", "isTaskStart before sProcessOnBackground");
                            } else {
                                sharpness2Done = false;
                                eyeTask1Done = false;
                                eyeTask2Done = false;
                                videoReady = false;
                                algorithmDone = false;
                                long strideStart = System.currentTimeMillis();
                                // Before frames are stripped of row padding here, in one pass, so
                                // the detect tasks and the encoder see tightly packed data.
                                for (FaceFrame beforeFrame : beforeFrames) {
                                    if (beforeFrame.getLandmarks() != null) {
                                        beforeFrame.setData(MotionPhotoProcessor.stripStride(beforeFrame.getData(),
                                                beforeFrame.width, beforeFrame.height,
                                                beforeFrame.getLandmarks()[0], beforeFrame.getLandmarks()[1]));
                                    }
                                }
                                Log.d("TopShotMode", "addPreviewFrameBefore yuv removestride cost :"
                                        + (System.currentTimeMillis() - strideStart));
                                // Before-window analysis runs on the pool while the encoder runs
                                // on the serial executor; the after window's tasks start when it
                                // fills.
                                new EyeDetectTask1(beforeFrames).executeOnExecutor(workerPool);
                                new SharpnessTask1(beforeFrames).executeOnExecutor(workerPool);
                                videoReady = false;
                                if (captureMode == 1) {
                                    motionPhotoTask = new MotionPhotoTask();
                                    // The latch counts down once when the after window fills and,
                                    // with audio still recording, once when recording stops.
                                    synchronized (audioLock) {
                                        // The latch is 2 only when audio is on and the recorder is
                                        // absent or still running. A recorder that has already
                                        // stopped will not count down again, so 1 is used.
                                        AudioRecordTask recorder = audioTask;
                                        audioLatch = audioEnabled && (recorder == null || !recorder.stopped)
                                                ? new CountDownLatch(2) : new CountDownLatch(1);
                                    }
                                    motionPhotoTask.executeOnExecutor(motionExecutor);
                                }
                            }
                        }
                        if (processOnBackground) {
                            // Under audioLock, so the recorder's endCapture cannot drop the
                            // processor or clear the before window in between.
                            synchronized (audioLock) {
                                if (processTask != null) {
                                    if (processTask.beforeFrames.isEmpty()) {
                                        Log.d("TopShotMode", " mProcessTask.mBeforeFrameList.isEmpty()");
                                        processTask.addFramesBefore(beforeFrames);
                                    }
                                    // In background mode the frame goes to the processor instead
                                    // of afterFrames; the before window is handed over once, when
                                    // the processor's copy is empty.
                                    processTask.addFrameAfter(frame);
                                }
                            }
                        } else {
                            long strideStart = System.currentTimeMillis();
                            if (frame.getLandmarks() != null) {
                                frame.setData(MotionPhotoProcessor.stripStride(frame.getData(), frame.width,
                                        frame.height, frame.getLandmarks()[0], frame.getLandmarks()[1]));
                            }
                            Log.d("TopShotMode", "addPreviewFrameAfter yuv removestride cost :"
                                    + (System.currentTimeMillis() - strideStart));
                            afterFrames.addLast(frame);
                        }
                    } else {
                        // Before the shutter, and until the before window fills, frames slide
                        // through it.
                        beforeFrames.addLast(frame);
                    }
                    if (processOnBackground) {
                        // In background mode a recorder starts with the first frame of a new
                        // before window, unless one is still running or the controller is paused.
                        if (beforeFrames.size() == 1 && audioEnabled) {
                            synchronized (audioLock) {
                                if (running) {
                                    AudioRecordTask task = this.audioTask;
                                    if (task != null && !task.stopped) {
                                        Log.d("TopShotMode", "audio record is running");
                                    } else {
                                        (this.audioTask = new AudioRecordTask()).executeOnExecutor(workerPool);
                                    }
                                }
                            }
                        }
                        synchronized (audioLock) {
                            // When the processor holds both full windows, the capture ends. With
                            // audio, the recorder is asked to stop and its loop calls endCapture;
                            // without audio, endCapture runs here.
                            if (processTask != null && processTask.afterFrames.size() == afterCount
                                    && processTask.beforeFrames.size() == beforeCount) {
                                if (audioEnabled) {
                                    audioStopRequested = true;
                                    AudioRecordTask task = this.audioTask;
                                    if (task != null) {
                                        task.requestStop(true);
                                    }
                                } else {
                                    endCapture();
                                }
                            }
                        }
                    } else {
                        // In foreground mode any old recorder is stopped and a new one started at
                        // each new before window, so the audio begins together with the frames.
                        if (beforeFrames.size() == 1 && audioEnabled) {
                            synchronized (audioLock) {
                                if (running) {
                                    audioStopRequested = false;
                                    AudioRecordTask task = this.audioTask;
                                    if (task != null) {
                                        task.requestStop(true);
                                    }
                                    (this.audioTask = new AudioRecordTask()).executeOnExecutor(workerPool);
                                }
                            }
                        }
                        // The after window reaches afterCount once, and afterFull then blocks
                        // further frames, so this block runs once per capture. It stops audio,
                        // counts the latch down for the encoder and starts the after-window
                        // analysis.
                        if (afterFrames.size() == afterCount) {
                            if (audioEnabled) {
                                synchronized (audioLock) {
                                    audioStopRequested = true;
                                    AudioRecordTask task = this.audioTask;
                                    if (task != null) {
                                        task.requestStop(true);
                                    }
                                }
                            }
                            afterFull = true;
                            Log.d("TopShotMode", "isTaskStart After");
                            sharpness2Done = false;
                            eyeTask2Done = false;
                            CountDownLatch latch = audioLatch;
                            if (latch != null) {
                                latch.countDown();
                            }
                            new EyeDetectTask2(afterFrames).executeOnExecutor(workerPool);
                            new SharpnessTask2(afterFrames).executeOnExecutor(workerPool);
                        }
                    }
                }
                return;
            }
            // Reached when the preview size has not been set yet.
            Log.d("TopShotMode", "onPreviewFrame, preview size is 0");
            return;
        }
    }


    private boolean running = false;

    /**
     * Base score: 3 for a face box, plus an eye term from trackId. trackId 0 gives 3; trackId 1
     * with a face on a high platform gives -10; otherwise the term is 0. Example: a face with
     * closed eyes on a high platform scores 3 - 10 = -7, and a face with trackId 0 scores 6.
     */
    private float computeFrameScore(FaceFrame FrameData) {

        Rect rect = FrameData.bounds;
        float eyeOpenScore = 3.0f;
        float faceScore;
        if (rect != null && rect.width() > 0) {
            faceScore = 3.0f;
        } else {
            faceScore = 0.0f;
        }

        int eyeClosed = FrameData.trackId;
        if (eyeClosed != 0) {
            if (eyeClosed == 1) {
                Rect faceRect = FrameData.bounds;
                if (faceRect != null && faceRect.width() > 0 && highPlatform) {
                    eyeOpenScore = -10.0f;
                } else {
                    eyeOpenScore = 0.0f;
                }
            } else {
                eyeOpenScore = 0.0f;
            }
        }

        Log.d("TopShotMode", "getFrameScore " +
                ",faceScore =" + faceScore +
                ",smileScore = " + 0.0f +
                ",eyeOpenScore =" + eyeOpenScore +
                ",locationScore =" + 0.0f +
                ",closeToMiddleScore =" + 0.0f +
                "Frame index = " + FrameData.index);
        float score = faceScore + 0.0f + eyeOpenScore + 0.0f + 0.0f;
        if (writeScores) {
            FrameData.confidence = faceScore;
            FrameData.quality = eyeOpenScore;
        }
        return score;
    }

    /**
     * Ranks all frames of both windows by adding points in stages, re-sorting before each stage:
     * base score, jump height, eye height, smile, sharpness, then a final sort by total. It fills
     * the top-four and category index fields and returns the best index. Four entries are read by
     * position, so the two windows together must hold at least four frames.
     */
    private int selectBestFrame() {
        long nowTime = System.currentTimeMillis();

        topJumpIndex = -1;
        topSmileIndex = -1;
        topEyeIndex = -1;
        topClearIndex1 = -1;
        topClearIndex2 = -1;
        hasSmile = false;
        hasFaceRect = false;
        ArrayList<FaceFrame> frames = new ArrayList<>();
        for (int i = 0; i < beforeFrames.size(); i++) {

            final FaceFrame frameData = beforeFrames.get(i);
            frameData.score = computeFrameScore(frameData);
            // faceCount holds the detector's smile flag, so a value of 1 on any frame selects the
            // smile-width branch; hasFaceRect looks at before frames only.
            if (frameData.faceCount == 1) {
                hasSmile = true;
            }
            if (!hasFaceRect && frameData.bounds != null && frameData.bounds.width() > 0
                    && frameData.bounds.height() > 0) {
                hasFaceRect = true;
            }
            frames.add(frameData);
        }

        Log.d("TopShotMode", "getBestFrame" + afterFrames.size());
        for (int i = 0; i < afterFrames.size(); i++) {

            final FaceFrame frameData = afterFrames.get(i);
            frameData.score = computeFrameScore(frameData);
            if (frameData.faceCount == 1) {
                hasSmile = true;
            }
            frames.add(frameData);
        }

        //getJump
        Collections.sort(frames,
                new Comparator<FaceFrame>() {
                    @Override
                    public int compare(FaceFrame o1, FaceFrame o2) {
                        if (o1.getBounds().top < o2.getBounds().top)
                            return 1;
                        else if (o1.getBounds().top > o2.getBounds().top)
                            return -1;
                        else
                            return 0;
                    }
                });

        // Jump check. After the sort by face top, largest first, index 0 is the lowest face and
        // framesmall is the last frame with a positive top, the highest face. If the rise exceeds
        // the lowest face's height, the highest frame and the next two get 5, 4 and 3 points.
        // Example: tops 600 and 300 with height 200 give 300 / 200.1 ≈ 1.5.
        int framesmall = 0;
        int minTop = 0;
        if (frames.get(0).getBounds().top > 0) {
            for (int i = frames.size() - 1; i >= 0; i--) {
                if (frames.get(i).getBounds().top > 0) {
                    framesmall = i;
                    minTop = frames.get(framesmall).getBounds().top;
                    break;
                }
            }
        }

        FaceFrame frameTop = frames.get(framesmall);
        int diffTop = frames.get(0).getBounds().top - minTop;
        // The added 0.1 keeps the division defined when the face height is 0.
        float diffRatio = diffTop / (frames.get(0).getBounds().height() + 0.1f);
        if (debugLog) {
            Log.d("TopShotMode", "getBestFrame.jump " +
                    "top diff. =" + diffTop + ""
                    + ",diffRatio =" + diffRatio + ""
                    + ",minTop = " + minTop + ""
                    + "frameTop .index =" + frameTop.index);
        }
        if (diffRatio > 1f) {
            frames.get(framesmall).score += 5.0f;
            if (writeScores) {
                frames.get(framesmall).brightness = 5.0f;
            }
            if (framesmall - 1 >= 0) {
                frames.get(framesmall - 1).score += 4.0f;
                if (writeScores) {
                    frames.get(framesmall - 1).brightness = 4.0f;
                }
                // topJumpIndex is the second-highest face, not the highest.
                topJumpIndex = frames.get(framesmall - 1).index;
            }
            if (framesmall - 2 >= 0) {
                frames.get(framesmall - 2).score += 3.0f;
                if (writeScores) {
                    frames.get(framesmall - 2).brightness = 3.0f;
                }
            }
            Log.d("TopShotMode", "getBestFrame.jump " +
                    "top mIndex. =" + frames.get(framesmall).index);
        }


        Collections.sort(frames,
                new Comparator<FaceFrame>() {
                    @Override
                    public int compare(FaceFrame o1, FaceFrame o2) {
                        if (o1.getPitch() < o2.getPitch())
                            return 1;
                        else if (o1.getPitch() > o2.getPitch())
                            return -1;
                        else
                            return 0;
                    }
                });


        // Eye stage: frames are sorted by eye height, kept in pitch, largest first. With any
        // positive height, the first frame becomes topEyeIndex.
        frameTop = frames.get(0);
        float getEyeHeight = frameTop.getPitch();
        if (getEyeHeight > 0) {
            topEyeIndex = frameTop.index;
            // The top two thirds, 20 of 30 frames, get 2.0 - 0.1*i, from 2.0 down to 0.1. At most
            // num frames are read.
            int num = totalCount * 2 / 3;
            for (int i = 0; i < num && i < frames.size(); i++) {
                if (frames.get(i).getPitch() > 0) {
                    float eyeHeightScore = 2.0f - i * 0.1f;
                    frames.get(i).score += eyeHeightScore;
                    if (writeScores) {
                        frames.get(i).blur = eyeHeightScore;
                    }
                    if (debugLog) {
                        Log.d("TopShotMode", "getBestFrame." +
                                "has EyeHeight . mIndex =" + frames.get(i).index + ""
                                + ",getEyeHeight =" + frames.get(i).getPitch() + ""
                                + ",getEyeHeight.score =" + frames.get(i).score + "");
                    }
                }
            }
            // Limited platforms subtract 3 from every frame whose eye height is at most 0 or below
            // half the best; with a best of 12, a frame at 5.5 loses 3.
            if (!highPlatform) {
                for (int i = 0; i < frames.size(); i++) {
                    if (frames.get(i).getPitch() <= 0 || frames.get(i).getPitch() < getEyeHeight / 2.0f) {
                        frames.get(i).score -= 3.0f;
                        if (writeScores) {
                            frames.get(i).blur = -3.0f;
                        }
                    }
                }
            }
            if (debugLog) {
                Log.d("TopShotMode", "getBestFrame." +
                        "EyeHeight mIndex. =" + frameTop.index + ""
                        + ",EyeHeight =" + frameTop.getPitch() + "");
            }
        }


        // When any frame has the smile flag, frames are ranked by smile width, kept in yaw, and
        // the top totalCount / 3 with positive width gain 2.5 - 0.2 * i. With 30 frames, 10 frames
        // gain from 2.5 down to 0.7.
        if (hasSmile) {
            Collections.sort(frames,
                    new Comparator<FaceFrame>() {
                        @Override
                        public int compare(FaceFrame o1, FaceFrame o2) {
                            if (o1.getYaw() < o2.getYaw())
                                return 1;
                            else if (o1.getYaw() > o2.getYaw())
                                return -1;
                            else
                                return 0;
                        }
                    });


            frameTop = frames.get(0);

            float getSmileWidth = frameTop.getYaw();
            if (getSmileWidth > 0) {
                topSmileIndex = frameTop.index;
                int num = totalCount / 3;
                for (int i = 0; i < num; i++) {
                    if (frames.get(i).getYaw() > 0) {
                        float smileScore = 2.5f - i * 0.2f;
                        frames.get(i).score += smileScore;
                        if (writeScores) {
                            frames.get(i).smile = smileScore;
                        }
                        if (debugLog) {
                            Log.d("TopShotMode", "getBestFrame." +
                                    "has smile1 . mIndex =" + frames.get(i).index + ""
                                    + ",getSmileWidth =" + frames.get(i).getYaw() + ""
                                    + ",getSmileWidth.score =" + frames.get(i).score + "");
                        }
                    }
                }
                if (debugLog) {
                    Log.d("TopShotMode", "getBestFrame." +
                            "smile1 mIndex. =" + frameTop.index + ""
                            + ",getSmileWidth =" + frameTop.getYaw() + ""
                            + "framesmile.score=" + frameTop.score);
                }
            }
        } else {
            // Without a smile flag, smile area (kept in tilt) counts only if it varies. The spread
            // between the largest and smallest positive area, divided by the largest, must exceed
            // 0.2; for example 400 and 300 give 0.25. A largest area of exactly 0 gives 0 / 0,
            // NaN, which fails the test.
            Collections.sort(frames,
                    new Comparator<FaceFrame>() {
                        @Override
                        public int compare(FaceFrame o1, FaceFrame o2) {
                            if (o1.getTilt() < o2.getTilt())
                                return 1;
                            else if (o1.getTilt() > o2.getTilt())
                                return -1;
                            else
                                return 0;
                        }
                    });

            FaceFrame largestAreaFrame = frames.get(0);
            float minArea = 0;
            int smallestIndex = 0;
            if (frames.get(0).getTilt() > 0) {
                for (int i = frames.size() - 1; i >= 0; i--) {
                    if (frames.get(i).getTilt() > 0) {
                        smallestIndex = i;
                        minArea = frames.get(smallestIndex).getTilt();
                        break;
                    }
                }
            }

            FaceFrame smallestAreaFrame = frames.get(smallestIndex);
            float diffArea = frames.get(0).getTilt() - minArea;
            diffRatio = diffArea / frames.get(0).getTilt();
            Log.d("TopShotMode", "getBestFrame." +
                    "no smile SmileArea diff. =" + diffArea + ""
                    + ",diffRatio =" + diffRatio + ""
                    + ",minArea = " + minArea + ""
                    + ",framesmall .index =" + smallestAreaFrame.index);
            if (diffRatio > 0.2f) {
                largestAreaFrame = frames.get(0);
                topSmileIndex = largestAreaFrame.index;
                if (largestAreaFrame.getTilt() > 0) {
                    int num = totalCount / 3;
                    for (int i = 0; i < num; i++) {
                        if (frames.get(i).getTilt() > 0) {
                            float smileScore = 2.5f - i * 0.2f;
                            frames.get(i).score += smileScore;
                            if (writeScores) {
                                frames.get(i).smile = smileScore;
                            }
                            if (debugLog) {
                                Log.d("TopShotMode", "getBestFrame." +
                                        "no smile1 . mIndex =" + frames.get(i).index + ""
                                        + ",getSmileArea =" + frames.get(i).getTilt() + ""
                                        + ",getSmileArea.score =" + frames.get(i).score + "");
                            }
                        }
                    }
                    Log.d("TopShotMode", "getBestFrame." +
                            "no smile1 mIndex. =" + largestAreaFrame.index + ""
                            + ",getSmileArea =" + largestAreaFrame.getTilt() + ""
                            + ",smile Area.score =" + largestAreaFrame.score);
                }
            } else {

                // When area does not vary enough, smile width is tried the same way with a lower
                // threshold of 0.08, for the same 2.5 - 0.2 * i points.
                Collections.sort(frames,
                        new Comparator<FaceFrame>() {
                            @Override
                            public int compare(FaceFrame o1, FaceFrame o2) {
                                if (o1.getYaw() < o2.getYaw())
                                    return 1;
                                else if (o1.getYaw() > o2.getYaw())
                                    return -1;
                                else
                                    return 0;
                            }
                        });

                FaceFrame widestFrame = frames.get(0);
                float minWidth = 0;
                smallestIndex = 0;
                if (frames.get(0).getYaw() > 0) {
                    for (int i = frames.size() - 1; i >= 0; i--) {
                        if (frames.get(i).getYaw() > 0) {
                            smallestIndex = i;
                            minWidth = frames.get(smallestIndex).getYaw();
                            break;
                        }
                    }
                }

                FaceFrame narrowestFrame = frames.get(smallestIndex);
                float diffWidth = widestFrame.getYaw() - minWidth;
                diffRatio = diffWidth / widestFrame.getYaw();
                Log.d("TopShotMode", "getBestFrame." +
                        "no smile getSmileWidth diff. =" + diffWidth + ""
                        + ",diffRatio =" + diffRatio + ""
                        + ",minwidth = " + minWidth + ""
                        + ",frameminWidth .index =" + narrowestFrame.index);
                if (diffRatio > 0.08f) {
                    widestFrame = frames.get(0);
                    topSmileIndex = widestFrame.index;
                    if (widestFrame.getYaw() > 0) {
                        int num = totalCount / 3;
                        for (int i = 0; i < num; i++) {
                            if (frames.get(i).getYaw() > 0) {
                                float smileScore = 2.5f - i * 0.2f;
                                frames.get(i).score += smileScore;
                                if (writeScores) {
                                    frames.get(i).smile = smileScore;
                                }
                                if (debugLog) {
                                    Log.d("TopShotMode", "getBestFrame." +
                                            "no smile1 . mIndex =" + frames.get(i).index + ""
                                            + ",getSmileWidth =" + frames.get(i).getYaw() + ""
                                            + ",getSmileWidth.score =" + frames.get(i).score + "");
                                }
                            }
                        }
                        Log.d("TopShotMode", "getBestFrame." +
                                "no smile1 mIndex. =" + widestFrame.index + ""
                                + ",getSmileWidth =" + widestFrame.getYaw() + ""
                                + ",smile Width.score =" + widestFrame.score);
                    }
                }
            }
        }


        // Sharpness stage. After sorting by scale, the sharpest frame becomes topClearIndex1, and
        // the second becomes topClearIndex2 if positive. The top totalCount / 3 frames with
        // positive sharpness gain points, and the bottom totalCount / 3 with positive sharpness
        // lose 10.
        Collections.sort(frames,
                new Comparator<FaceFrame>() {
                    @Override
                    public int compare(FaceFrame o1, FaceFrame o2) {
                        if (o1.getScale() < o2.getScale())
                            return 1;
                        else if (o1.getScale() > o2.getScale())
                            return -1;
                        else
                            return 0;
                    }
                });

        double minSharpness = 0.0;
        framesmall = 0;
        // When the sharpest value is positive, the smallest positive one is found by scanning from
        // the end; otherwise minSharpness stays 0.
        if (frames.get(0).getScale() > 0) {
            topClearIndex1 = frames.get(0).index;
            frameTop = frames.get(1);
            if (frameTop.getScale() > 0) {
                topClearIndex2 = frames.get(1).index;
            }

            for (int i = frames.size() - 1; i >= 0; i--) {
                if (frames.get(i).getScale() > 0) {
                    framesmall = i;
                    minSharpness = frames.get(i).getScale();
                    break;
                }
            }
        }

        FaceFrame frameMinSharpness = frames.get(framesmall);
        double diffSharpness = frames.get(0).getScale() - minSharpness;
        double diffSharpnessRatio = diffSharpness / frames.get(0).getScale();

        Log.d("TopShotMode", "getBestFrame." +
                "Sharpness diffSharpness. =" + diffSharpness + ""
                + ",diffSharpnessRatio =" + diffSharpnessRatio + ""
                + ",minSharpness = " + minSharpness + ""
                + ",frameMinSharpness .index =" + frameMinSharpness.index);

        int temp = totalCount / 3;
        // A wide spread, over half the top value, earns 1.0 - 0.1 * i (1.0 down to 0.1 over 10
        // frames); otherwise half as much, 0.5 - 0.05 * i. Example: a top of 80 and a bottom of 30
        // give 0.625, the wide case.
        if (diffSharpnessRatio > 0.5) {
            for (int i = 0; i < temp; i++) {
                if (frames.get(i).getScale() > 0) {
                    float sharpnessScore = 1.0f - i * 0.1f;
                    frames.get(i).score += sharpnessScore;
                    if (writeScores) {
                        frames.get(i).blink = sharpnessScore;
                    }
                    if (debugLog) {
                        Log.d("TopShotMode", "getBestFrameSharpness + " +
                                ". frameDataList.get(0) =" + frames.get(i).index + ""
                                + ",getSharpness =" + frames.get(i).getScale() + ""
                                + ",Sharpness.score =" + frames.get(i).score + "");
                    }
                }
            }

            for (int i = frames.size() - 1; i >= frames.size() - temp; i--) {
                if (frames.get(i).getScale() > 0) {
                    frames.get(i).score -= 10.0f;
                    if (writeScores) {
                        frames.get(i).blink = -10.0f;
                    }
                    if (debugLog) {
                        Log.d("TopShotMode", "getBestFrameSharpness -" +
                                ". frameDataList.get(i) =" + frames.get(i).index + ""
                                + ",getSharpness =" + frames.get(i).getScale() + ""
                                + ",Sharpness.score =" + frames.get(i).score + "");
                    }
                }

            }
        } else {
            for (int i = 0; i < temp; i++) {
                if (frames.get(i).getScale() > 0) {
                    float sharpnessScore = 0.5f - i * 0.05f;
                    frames.get(i).score += sharpnessScore;
                    if (writeScores) {
                        frames.get(i).blink = sharpnessScore;
                    }
                    if (debugLog) {
                        Log.d("TopShotMode", "getBestFrameSharpness" +
                                " +. frameDataList.get(i) =" + frames.get(i).index + ""
                                + ",getSharpness =" + frames.get(i).getScale() + ""
                                + ",Sharpness.score =" + frames.get(i).score + "");
                    }
                }
            }

            for (int i = frames.size() - 1; i >= frames.size() - temp; i--) {
                if (frames.get(i).getScale() > 0) {
                    frames.get(i).score -= 10.0f;
                    if (writeScores) {
                        frames.get(i).blink = -10.0f;
                    }
                    if (debugLog) {
                        Log.d("TopShotMode", "getBestFrameSharpness" +
                                "-. frameDataList.get(i) =" + frames.get(i).index + ""
                                + ",getSharpness =" + frames.get(i).getScale() + ""
                                + ",Sharpness.score =" + frames.get(i).score + "");
                    }
                }

            }
            Log.d("TopShotMode", "getBestFrame" +
                    " no Sharpness -. frameDataList.get(0) =" + frames.get(0).index + ""
                    + ",getSharpness =" + frames.get(0).getYaw() + ""
                    + ",Sharpness.score =" + frames.get(0).score + "");
        }


        // Final ranking by total score. Collections.sort is stable, so ties keep the order of the
        // sharpness sort.
        Collections.sort(frames,
                new Comparator<FaceFrame>() {
                    @Override
                    public int compare(FaceFrame o1, FaceFrame o2) {
                        if (o1.getScore() < o2.getScore())
                            return 1;
                        else if (o1.getScore() > o2.getScore())
                            return -1;
                        else
                            return 0;
                    }
                });


        Log.d("TopShotMode", "getBestFrame" +
                " frameDataList=" + frames.size());

        for (int i = 0; i < frames.size(); i++) {
            FaceFrame frame = frames.get(i);
            Log.d("TopShotMode", "getPerFrameScore " +
                    "frame.mIndex = " + frame.index + ""
                    + ", score. =" + frame.score + "");
        }

        FaceFrame frameData = frames.get(0);
        Log.d("TopShotMode", "selectOneFrameData.mIndex. =" + frameData.index);
        // The four highest totals become the recommendations, and their timestamps are kept
        // alongside.
        bestPictureIndex = frameData.index;
        bestFrameTimestamp = frameData.getTimestamp();
        secondPictureIndex = frames.get(1).index;
        secondFrameTimestamp = frames.get(1).getTimestamp();
        thirdPictureIndex = frames.get(2).index;
        thirdFrameTimestamp = frames.get(2).getTimestamp();
        fourthPictureIndex = frames.get(3).index;
        fourthFrameTimestamp = frames.get(3).getTimestamp();

        if (writeScores) {
            saveScores(frames);
        }
        Log.d("TopShotMode", "getBestFrame takes time " + (System.currentTimeMillis() - nowTime));

        return frameData.index;

    }

    /**
     * Debug dump on scoreExecutor, which is created on first use. Each frame gets a rotated JPEG,
     * its raw YUV, and score and info JSON, in a Score_ folder named by the current second. If the
     * AW_TOPSHOT folder has been removed, dumps turn off.
     */
    private void saveScores(final ArrayList<FaceFrame> frameDataList) {
        if (frameDataList == null) {
            return;
        }

        if (scoreExecutor == null) {
            scoreExecutor = ExecutorHolder.getExecutor();
        }
        scoreExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        File topShotFolder = new File(appContext.getExternalCacheDir(), "AW_TOPSHOT");
                        if (!topShotFolder.exists()) {
                            writeScores = false;
                            return;
                        }
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String dateStamp = "Score_" + format.format(System.currentTimeMillis());
                        File dataDir = new File(topShotFolder, dateStamp);
                        if (!dataDir.exists()) {
                            dataDir.mkdir();
                        }

                        JSONObject root = new JSONObject();
                        JSONArray frames = new JSONArray();
                        JSONArray allInfo = new JSONArray();
                        for (FaceFrame frameData : frameDataList) {
                            int i = frameData.getIndex();
                            File image = new File(dataDir, "Frame_" + i + ".jpg");
                            File yuv = new File(dataDir, "Yuv_" + i + ".yuv");
                            byte[] nv21 = YuvEncodeJni.getInstance().RotateYuv(frameData.getData(), ImageFormat.NV21,
                                    frameData.width, frameData.height, sensorOrientation, true, false);
                            byte[] jpegData = yuvToJpeg(nv21, frameData.height, frameData.width);
                            try {
                                FileOutputStream os = new FileOutputStream(image);
                                os.write(jpegData);
                                os.flush();
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                FileOutputStream os = new FileOutputStream(yuv);
                                os.write(frameData.getData());
                                os.flush();
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            JSONObject frameScores = new JSONObject();
                            JSONObject frameInfo = new JSONObject();
                            try {
                                frameScores.put("index", i);
                                // The scoring stages stored each component in a reused FaceFrame
                                // field: confidence holds the face score, quality the eye score,
                                // brightness the jump bonus, blur the eye-height points, smile the
                                // smile points, and blink the sharpness points.
                                frameScores.put("faceScore", Float.valueOf(frameData.confidence));
                                frameScores.put("eyeOpenScore", Float.valueOf(frameData.quality));
                                frameScores.put("faceTopScore", Float.valueOf(frameData.brightness));
                                frameScores.put("eyeHeightScore", Float.valueOf(frameData.blur));
                                frameScores.put("smileScore", Float.valueOf(frameData.smile));
                                frameScores.put("sharpnessScore", Float.valueOf(frameData.blink));
                                frameScores.put("totalScore", Float.valueOf(frameData.score));
                                frames.put(frameScores);

                                boolean hasFace = frameData.bounds != null && frameData.bounds.width() > 0;
                                frameInfo.put("index", i);
                                frameInfo.put("highPlatform", highPlatform);
                                frameInfo.put("hasFace", hasFace);
                                frameInfo.put("isEyeOpen", frameData.trackId);
                                frameInfo.put("isSmile", frameData.faceCount);
                                frameInfo.put("faceRect", frameData.bounds);
                                frameInfo.put("eyeHeight", Float.valueOf(frameData.getPitch()));
                                frameInfo.put("smileWidth", Float.valueOf(frameData.getYaw()));
                                frameInfo.put("smileArea", Float.valueOf(frameData.getTilt()));
                                frameInfo.put("sharpness", frameData.getScale());
                                allInfo.put(frameInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            root.put("highPlatform", highPlatform);
                            root.put("bestPictureIndex", bestPictureIndex);
                            root.put("secondPictureIndex", secondPictureIndex);
                            root.put("thirdPictureIndex", thirdPictureIndex);
                            root.put("fourthPictureIndex", fourthPictureIndex);
                            root.put("topJumpIndex", topJumpIndex);
                            root.put("topEyeIndex", topEyeIndex);
                            root.put("topSmileIndex", topSmileIndex);
                            root.put("topClearIndex1", topClearIndex1);
                            root.put("topClearIndex2", topClearIndex2);
                            root.put("frames", frames);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        File scoreFile = new File(dataDir, "score.json");
                        writeText(scoreFile, root.toString());

                        File allInfoFile = new File(dataDir, "allInfo.json");
                        writeText(allInfoFile, allInfo.toString());
                    }
                });

    }

    /**
     * Writes the whole string as UTF-8, replacing any existing file; errors are only printed.
     */
    private void writeText(File file, String content) {
        try {
            FileOutputStream os = new FileOutputStream(file);
            os.write(content.getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Analyzes the after window. For each frame it assigns index beforeCount + i and stores the
     * first face's box, smile flag, smile width and area, and either eye state or eye height. The
     * extra face detector can then override the box. Posts MSG_EYE_DETECT_2_DONE at the end.
     */
    private class EyeDetectTask2 extends AsyncTask<Void, Void, Void> {
        private ArrayList<FaceFrame> frames = new ArrayList<FaceFrame>();

        /**
         * Snapshots the list's entries at construction; frames added later are not analyzed.
         */
        public EyeDetectTask2(final LinkedList<FaceFrame> afterFrameData) {

            for (int i = 0; i < afterFrameData.size(); i++) {
                frames.add(afterFrameData.get(i));
            }
        }

        protected Void detectInBackground(Void... v) {
            int priority = Thread.currentThread().getPriority();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            Log.d("TopShotMode", "PreviewDataEyeOpenTask2 begin");
            try {
                for (int i = 0; i < frames.size(); i++) {
                    FaceFrame frame = frames.get(i);
                    byte[] nv21 = frame.getData();
                    frame.setIndex(beforeCount + i);

                    if (debugLog) {
                        Log.d("TopShotMode", "frame. " +
                                "getFrameNumer=" + frame.getFrameId() + "" + "index" + (beforeCount + i));
                    }
                    int rotation = frame.minFaceSize;
                    int width = frame.width;
                    int height = frame.height;
                    int degrees;
                    // Converts the computeRotation code to degrees: 1 → 270, 2 → 180, 3 → 90,
                    // otherwise 0. Rotations of 90 and 270 swap the dimensions passed on.
                    if (rotation == 1)
                        degrees = 270;
                    else if (rotation == 2)
                        degrees = 180;
                    else if (rotation == 3)
                        degrees = 90;
                    else
                        degrees = 0;

                    byte[] rotated = YuvEncodeJni.getInstance().RotateYuv(nv21, ImageFormat.NV21, frame.width, frame.height, degrees, true, false);

                    if (degrees == 90 || degrees == 270) {
                        width = frame.height;
                        height = frame.width;
                    }

                    com.syronix.android.util.FaceInfo[] awFaceInfos = frame.getFaces();

                    if (awFaceInfos != null && awFaceInfos.length > 0) {

                        Log.d("TopShotMode", "awFaceInfo. =" + awFaceInfos[0].faceRect + ",awFaceInfos[0].smile =" + awFaceInfos[0].smile + ", index = " + (beforeCount + i));

                        if (awFaceInfos[0].faceRect != null && awFaceInfos[0].faceRect.width() > 0 && awFaceInfos[0].faceRect.height() > 0) {

                            frame.setBounds(awFaceInfos[0].faceRect);
                            frame.setFaceCount(awFaceInfos[0].smile);

                            PointF[] points = awFaceInfos[0].getPointsArray();

                            //smile area detection
                            if (points != null && points.length >= 1) {
                                // Smile width is the horizontal gap between two landmarks, and
                                // smile height half the vertical gap between two others; area is
                                // their product. Example: a gap of 80 and a vertical gap of 30
                                // give width 80, height 15, area 1200.
                                float smileWidth = Math.abs(points[81].x - points[75].x) * 1.0f;
                                float smileHeight = Math.abs(points[84].y - points[78].y) * 1.0f / 2;
                                float smileArea = smileHeight * smileWidth;
                                frame.setYaw(smileWidth);
                                frame.setTilt(smileArea);
                                Log.d("TopShotMode", "doFramesProcess.smile " +
                                        "mIndex. =" + frame.index + "" +
                                        ",smileWidth =" + smileWidth + "");
                            }

                            // High platforms run the blink model on the rotated image. Others take
                            // eye height from landmarks only, so trackId is not set on that path.
                            if (highPlatform) {
                                detectEyeOpen(frame, rotated, width, height, points);
                            } else if (points != null && points.length >= 1) {

                                // Eye height is the average of four vertical landmark gaps, e.g.
                                // 8, 10, 9 and 11 give 9.5. eyeWidth is 4/3 of a horizontal gap
                                // between landmark midpoints. Only a positive height is stored.
                                float eyeHeight = (
                                        (points[49].y - points[41].y) +
                                                (points[48].y - points[42].y) +
                                                (points[59].y - points[55].y) +
                                                (points[60].y - points[54].y))
                                        * 1.0f / 4;
                                float eyeWidth = (Math.abs(
                                        ((points[17].x + points[18].x) * 1.0f / 2) -
                                                (((points[0].x + points[1].x)) * 1.0f / 2))) * 4f / 3;
                                if (eyeHeight > 0) {
                                    frame.setPitch(eyeHeight);
                                    frame.setRoll(eyeWidth);
                                }

                                Log.d("TopShotMode", "doFramesProcess." +
                                        "eyeHeight mIndex. =" + frame.index + "" +
                                        ",eyeHeight =" + eyeHeight + "");
                            }
                        }
                    }


                    /*group1:extra face detect*/
                    int w = frame.width;
                    int h = frame.height;
                    // The extra detector runs on the unrotated data with the getFaceOrientation
                    // code. Its first box, passed through toRects with code 0 and so unchanged,
                    // replaces any box from the landmark detector.
                    FaceInfo[] extraFaceInfos = AwFaceDetectionApi.detectPicData(nv21, w, h, 4, getFaceOrientation(facing, orientation), 1, 1, 0.5f);
                    Log.d("TopShotMode", "extra face detect " + extraFaceInfos + " index " + frame.getIndex());
                    List<Rect> extraFaceRects = toRects(extraFaceInfos, 0, frame.width, frame.height);
                    if (extraFaceRects != null && extraFaceRects.size() > 0) {
                        frame.setBounds(extraFaceRects.get(0));
                    }
                }

                // Sent only after the loop completes. If an IndexOutOfBoundsException ends the
                // loop, this message is skipped, selection does not run for the capture, and the
                // encoder waits out its timeout.
                eventHandler.sendEmptyMessage(MSG_EYE_DETECT_2_DONE);

                frames.clear();
            } catch (IndexOutOfBoundsException ex) {
                Log.d("TopShotMode", "data IndexOutOfBoundsException");
            }

            Log.d("TopShotMode", "PreviewDataEyeOpenTask2 end");
            Process.setThreadPriority(priority);
            return null;
        }


        protected void postResult(Void v) {
            super.onPostExecute(v);
        }

        @Override
        protected Void doInBackground(Void... v) {
            return detectInBackground(v);
        }

        @Override
        protected void onPostExecute(Void v) {
            postResult(v);
        }
    }

    // Returns 1 when the eyes are detected as closed (or no landmarks are available), 0 otherwise
    private int detectEyeOpen(FaceFrame frame, byte[] nv21, int width, int height, PointF[] points) {
        // Eye boxes are the landmark extents padded by 10 px sideways and 20 px vertically,
        // clamped to the image. The image is halved, and so are the boxes. Example: a left
        // landmark at x = 300 gives left 290, then 145 at half size.
        Rect leftEye = new Rect(), rightEye = new Rect();
        int isclosed = 1;
        if (points != null && points.length >= 1) {

            int PaddingTop = 20, PaddingBottom = 20, PaddingLeft = 10, PaddingRight = 10;

            float getleft = points[39].x - PaddingLeft;
            leftEye.left = (int) (getleft > 0 ? getleft : 0);

            float getTop = points[41].y - PaddingTop;
            leftEye.top = (int) (getTop > 0 ? getTop : 0);

            float getRight = points[45].x + PaddingRight;
            leftEye.right = (int) (getRight < width ? getRight : width);

            float getBottom = points[48].y + PaddingBottom;
            leftEye.bottom = (int) (getBottom < height ? getBottom : height);

            float getleft1 = points[51].x - PaddingLeft;
            rightEye.left = (int) (getleft1 > 0 ? getleft1 : 0);

            float getTop1 = points[54].y - PaddingTop;
            rightEye.top = (int) (getTop1 > 0 ? getTop1 : 0);

            float getRight1 = points[57].x + PaddingRight;
            rightEye.right = (int) (getRight1 < width ? getRight1 : width);

            float getBottom1 = points[60].y + PaddingBottom;
            rightEye.bottom = (int) (getBottom1 < height ? getBottom1 : height);

            YuvEncodeJni jni = YuvEncodeJni.getInstance();

            byte[] scaled = jni.Nv21Scale(nv21, width, height, width / 2, height / 2);

            long start = System.currentTimeMillis();
            isclosed = EyeBlinkNative.predictEyeFromNV21(scaled, width / 2, height / 2,
                    (leftEye.left) / 2,
                    (leftEye.top) / 2,
                    (leftEye.right) / 2,
                    (leftEye.bottom) / 2,
                    (rightEye.left) / 2,
                    (rightEye.top) / 2,
                    (rightEye.right) / 2,
                    (rightEye.bottom) / 2);

            // Any nonzero model result counts as closed, so trackId is always 0 or 1 on this path.
            if (isclosed != 0) {
                isclosed = 1;
            }
            frame.setTrackId(isclosed);

            eyeDetectTime = (System.currentTimeMillis() - start);
            Log.d("TopShotMode", "PreviewDataEyeOpenTask " +
                    "predictEyeOpenFromNV21 " +
                    "mCloseEyeDetectTime = " + eyeDetectTime + "ms," +
                    "isEyeOpen= " + isclosed + "");
            saveDebugEye(yuvToJpeg(nv21, width, height), isclosed);

            // Eye height and width are stored only for open eyes, so a closed-eye frame gets no
            // eye-height points from the landmarks.
            if (isclosed == 0) {
                if (points.length >= 1) {
                    float eyeHeight = (
                            (points[49].y - points[41].y) +
                                    (points[48].y - points[42].y) +
                                    (points[59].y - points[55].y) +
                                    (points[60].y - points[54].y))
                            * 1.0f / 4;
                    float eyeWidth = (Math.abs(
                            ((points[17].x + points[18].x) * 1.0f / 2) -
                                    (((points[0].x + points[1].x)) * 1.0f / 2))) * 4f / 3;
                    if (eyeHeight > 0) {
                        frame.setPitch(eyeHeight);
                        frame.setRoll(eyeWidth);
                    }
                    Log.d("TopShotMode", "PreviewDataEyeOpenTask1" +
                            ".eyeHeight mIndex. =" + frame.index + ""
                            + ",eyeHeight =" + eyeHeight + " eyeOpened " + true);
                }

            } else {
                Log.d("TopShotMode", "PreviewDataEyeOpenTask1" +
                        ", mIndex = " + frame.index +
                        ",eyeOpened " + false);
            }
        }
        return isclosed;
    }

    /**
     * Writes the eye image only when saveDebugImages is true; write errors are ignored.
     */
    private void saveDebugEye(byte[] data, int isEyeOpen) {
        if (!saveDebugImages) {
            return;
        }
        FileOutputStream os = null;
        try {
            String fileName = appContext.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "topshot_debug_" + System.currentTimeMillis() + "_eye_" + isEyeOpen + ".jpg";
            os = new FileOutputStream(fileName);
            os.write(data);
            os.flush();
            os.close();
        } catch (IOException e) {
        }

    }

    /**
     * Before-window counterpart of EyeDetectTask2: it uses indices 0 to beforeCount - 1 and posts
     * MSG_EYE_DETECT_1_DONE.
     */
    private class EyeDetectTask1 extends AsyncTask<Void, Void, Void> {
        private ArrayList<FaceFrame> frames = new ArrayList<FaceFrame>();

        public EyeDetectTask1(final LinkedList<FaceFrame> beforeFrameData) {
            for (int i = 0; i < beforeFrameData.size(); i++) {
                frames.add(beforeFrameData.get(i));
            }
        }

        protected Void detectInBackground(Void... v) {
            int priority = Thread.currentThread().getPriority();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            Log.d("TopShotMode", "PreviewDataEyeOpenTask1 begin");
            try {
                for (int i = 0; i < frames.size(); i++) {
                    FaceFrame frame = frames.get(i);
                    byte[] nv21 = frame.getData();
                    // Position in the window becomes the frame index, matching how the encoder and
                    // selection count frames.
                    frame.setIndex(i);

                    if (debugLog) {
                        Log.d("TopShotMode", "frame. " +
                                "getFrameNumer=" + frame.getFrameId() + "," + "index=" + i);
                    }
                    int rotation = frame.minFaceSize;
                    int width = frame.width;
                    int height = frame.height;
                    int degrees;
                    if (rotation == 1)
                        degrees = 270;
                    else if (rotation == 2)
                        degrees = 180;
                    else if (rotation == 3)
                        degrees = 90;
                    else
                        degrees = 0;

                    byte[] rotated = YuvEncodeJni.getInstance().RotateYuv(nv21, ImageFormat.NV21, frame.width, frame.height, degrees, true, false);

                    if (degrees == 90 || degrees == 270) {
                        width = frame.height;
                        height = frame.width;
                    }

                    com.syronix.android.util.FaceInfo[] awFaceInfos = frame.getFaces();
                    if (awFaceInfos != null && awFaceInfos.length > 0) {

                        Log.d("TopShotMode", "awFaceInfo. =" + awFaceInfos[0].faceRect + ",awFaceInfos[0].smile =" + awFaceInfos[0].smile + ", index = " + i);
                        if (awFaceInfos[0].faceRect != null && awFaceInfos[0].faceRect.width() > 0 && awFaceInfos[0].faceRect.height() > 0) {
                            frame.setBounds(awFaceInfos[0].faceRect);
                            frame.setFaceCount(awFaceInfos[0].smile);

                            PointF[] points = awFaceInfos[0].getPointsArray();
                            if (points != null && points.length >= 1) {
                                float smileWidth = Math.abs(points[81].x - points[75].x) * 1.0f;
                                float smileHeight = Math.abs(points[84].y - points[78].y) * 1.0f / 2;
                                float smileArea = smileHeight * smileWidth;
                                frame.setYaw(smileWidth);
                                frame.setTilt(smileArea);
                                Log.d("TopShotMode", "doFramesProcess.smile " +
                                        "mIndex. =" + frame.index + "" +
                                        ",smileWidth =" + smileWidth + "");
                            }

                            if (highPlatform) {
                                detectEyeOpen(frame, rotated, width, height, points);
                            } else if (points != null && points.length >= 1) {

                                float eyeHeight = (
                                        (points[49].y - points[41].y) +
                                                (points[48].y - points[42].y) +
                                                (points[59].y - points[55].y) +
                                                (points[60].y - points[54].y))
                                        * 1.0f / 4;
                                float eyeWidth = (Math.abs(
                                        ((points[17].x + points[18].x) * 1.0f / 2) -
                                                (((points[0].x + points[1].x)) * 1.0f / 2))) * 4f / 3;
                                if (eyeHeight > 0) {
                                    frame.setPitch(eyeHeight);
                                    frame.setRoll(eyeWidth);
                                }
                                Log.d("TopShotMode", "PreviewDataEyeOpenTask1" +
                                        ".eyeHeight mIndex. =" + frame.index + "" +
                                        ",eyeHeight =" + eyeHeight + "");
                            }
                        }
                    }

                    /*group1:extra face detect*/
                    int w = frame.width;
                    int h = frame.height;
                    FaceInfo[] extraFaceInfos = AwFaceDetectionApi.detectPicData(nv21, w, h, 4, getFaceOrientation(facing, orientation), 1, 1, 0.5f);
                    Log.d("TopShotMode", "extra face detect " + extraFaceInfos + " index " + frame.getIndex());
                    List<Rect> extraFaceRects = toRects(extraFaceInfos, 0, frame.width, frame.height);
                    if (extraFaceRects != null && extraFaceRects.size() > 0) {
                        frame.setBounds(extraFaceRects.get(0));
                    }
                }


                eventHandler.sendEmptyMessage(MSG_EYE_DETECT_1_DONE);

                frames.clear();
            } catch (IndexOutOfBoundsException ex) {
                Log.d("TopShotMode", "data IndexOutOfBoundsException");
            }
            Log.d("TopShotMode", "PreviewDataEyeOpenTask1 end");
            Process.setThreadPriority(priority);
            return null;
        }


        protected void postResult(Void v) {
            super.onPostExecute(v);
        }

        @Override
        protected Void doInBackground(Void... v) {
            return detectInBackground(v);
        }

        @Override
        protected void onPostExecute(Void v) {
            postResult(v);
        }
    }

    /**
     * Scores the sharpness of the after window. Each frame is rotated by the sensor angle, scaled
     * to a quarter with even sides and passed to detectSharpness, and the result is stored in
     * scale. Posts MSG_SHARPNESS_2_DONE after the loop.
     */
    private class SharpnessTask2 extends AsyncTask<Void, Void, Void> {
        private ArrayList<FaceFrame> frames = new ArrayList<FaceFrame>();


        public SharpnessTask2(final LinkedList<FaceFrame> afterFrameData) {

            for (int i = 0; i < afterFrameData.size(); i++) {
                frames.add(afterFrameData.get(i));
            }
        }

        protected Void sharpnessInBackground(Void... v) {
            int priority = Thread.currentThread().getPriority();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            Log.d("TopShotMode", "PreviewDataProcessSharpnessTask2 begin");
            try {
                for (FaceFrame faceFrame : frames) {
                    if (debugLog) {
                        Log.d("TopShotMode", "PreviewDataProcessSharpnessTask2.aw_get_sharpness begin=");
                    }
                    byte[] nv21 = faceFrame.getData();

                    long start = System.currentTimeMillis();
                    byte[] rotatedNv21 = YuvEncodeJni.getInstance().RotateYuv(nv21, ImageFormat.NV21, faceFrame.width, faceFrame.height, sensorOrientation, true, false);
                    int mSharpDivideTimes = 4;
                    // After rotation the frame is height by width, so the scaled width comes from
                    // the height. Example: 1920x1080 at sensor 90 becomes 1080x1920 and scales to
                    // 270x480; odd results lose 1.
                    int swidth = faceFrame.height / mSharpDivideTimes;
                    if (swidth % 2 != 0)
                        swidth = swidth - 1;
                    int sheight = faceFrame.width / mSharpDivideTimes;
                    if (sheight % 2 != 0)
                        sheight = sheight - 1;

                    rotatedNv21 = YuvEncodeJni.getInstance().Nv21Scale(rotatedNv21, faceFrame.height, faceFrame.width, swidth, sheight);

                    double framesharpness = AwEyeBlinkApi.detectSharpness(rotatedNv21, swidth, sheight, 4);

                    faceFrame.setScale(framesharpness);
                    if (debugLog) {
                        Log.d("TopShotMode", "PreviewDataProcessSharpnessTask2" +
                                ".aw_get_sharpness  end =" + framesharpness + "," +
                                "frame index =" + faceFrame.index + "");
                    }
                    sharpDetectTime = (System.currentTimeMillis() - start);
                    Log.d("TopShotMode", "  " +
                            "mSharpDetectTime = " + sharpDetectTime + "ms");
                }

                frames.clear();
                eventHandler.sendEmptyMessage(MSG_SHARPNESS_2_DONE);

            } catch (IndexOutOfBoundsException ex) {
                Log.d("TopShotMode", "data IndexOutOfBoundsException");
            }
            System.gc();
            Log.d("TopShotMode", "PreviewDataProcessSharpnessTask2 end");
            Process.setThreadPriority(priority);
            return null;
        }


        protected void postResult(Void v) {
            super.onPostExecute(v);
        }

        @Override
        protected Void doInBackground(Void... v) {
            return sharpnessInBackground(v);
        }

        @Override
        protected void onPostExecute(Void v) {
            postResult(v);
        }
    }

    /**
     * Same as SharpnessTask2 for the before window, posting MSG_SHARPNESS_1_DONE.
     */
    private class SharpnessTask1 extends AsyncTask<Void, Void, Void> {
        private ArrayList<FaceFrame> frames = new ArrayList<FaceFrame>();

        public SharpnessTask1(final LinkedList<FaceFrame> beforeFrameData) {
            for (int i = 0; i < beforeFrameData.size(); i++) {
                frames.add(beforeFrameData.get(i));
            }
        }

        protected Void sharpnessInBackground(Void... v) {
            int priority = Thread.currentThread().getPriority();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            Log.d("TopShotMode", "PreviewDataProcessSharpnessTask1 begin");
            try {
                for (FaceFrame faceFrame : frames) {
                    if (debugLog) {
                        Log.d("TopShotMode", "PreviewDataProcessSharpnessTask1.aw_get_sharpness begin=");
                    }
                    byte[] nv21 = faceFrame.getData();

                    long start = System.currentTimeMillis();
                    byte[] rotatedNv21 = YuvEncodeJni.getInstance().RotateYuv(nv21, ImageFormat.NV21, faceFrame.width, faceFrame.height, sensorOrientation, true, false);
                    int mSharpDivideTimes = 4;
                    int swidth = faceFrame.height / mSharpDivideTimes;
                    if (swidth % 2 != 0)
                        swidth = swidth - 1;
                    int sheight = faceFrame.width / mSharpDivideTimes;
                    if (sheight % 2 != 0)
                        sheight = sheight - 1;

                    rotatedNv21 = YuvEncodeJni.getInstance().Nv21Scale(rotatedNv21, faceFrame.height, faceFrame.width, swidth, sheight);

                    double framesharpness = AwEyeBlinkApi.detectSharpness(rotatedNv21, swidth, sheight, 4);

                    faceFrame.setScale(framesharpness);
                    if (debugLog) {
                        Log.d("TopShotMode", "PreviewDataProcessSharpnessTask1" +
                                ".aw_get_sharpness  end =" + framesharpness + "," +
                                "frame index =" + faceFrame.index + "");
                    }
                    sharpDetectTime = (System.currentTimeMillis() - start);
                    Log.d("TopShotMode", "  " +
                            "mSharpDetectTime = " + sharpDetectTime + "ms");
                }

                frames.clear();
                eventHandler.sendEmptyMessage(MSG_SHARPNESS_1_DONE);
            } catch (IndexOutOfBoundsException ex) {
                Log.d("TopShotMode", "data IndexOutOfBoundsException");
            }
            System.gc();
            Log.d("TopShotMode", "PreviewDataProcessSharpnessTask1 end");
            Process.setThreadPriority(priority);
            return null;
        }


        protected void postResult(Void v) {
            super.onPostExecute(v);
        }

        @Override
        protected Void doInBackground(Void... v) {
            return sharpnessInBackground(v);
        }

        @Override
        protected void onPostExecute(Void v) {
            postResult(v);
        }
    }

    /**
     * Resets capture state unless an after window has filled. In background mode, if no capture
     * has ended since resume, it also removes the .tmp folder. It then stops intake and releases
     * the three native detectors.
     */
    public void destroy() {
        Log.i("TopShotMode", "destroy");
        if (!available) {
            return;
        }
        if (!afterFull) {
            beforeFrames.clear();
            afterFrames.clear();
            capturing = false;

            sharpness1Done = false;
            sharpness2Done = false;
            eyeTask2Done = false;
            videoReady = false;
            taskStarted = false;
            algorithmDone = false;
            afterFull = false;

            System.gc();

            if (processOnBackground && !motionStopped) {
                try {
                    Log.i("TopShotMode", "tmp delete begin");
                    File tmpDir = new File(appContext.getExternalCacheDir(), "/.tmp");
                    if (tmpDir.exists()) {
                        if (tmpDir.isDirectory()) {
                            final File[] files = tmpDir.listFiles();
                            for (final File file : files) {
                                // The files are deleted first because File.delete removes only
                                // empty directories.
                                file.delete();
                            }
                        }
                        tmpDir.delete();
                    }
                    Log.i("TopShotMode", "tmp delete end");
                } catch (Exception e) {
                    Log.i("TopShotMode", "tmp delete exception");
                    e.printStackTrace();
                }
            }
        }

        running = false;
        faceApiReady = false;
        Log.i("TopShotMode", "faceapi destroy");
        FaceDetectApi.qkFaceDetectDestroy();
        AwEyeBlinkApi.release();
        AwFaceDetectionApi.destroy();
        Log.i("TopShotMode", "faceapi destroy end");
    }

}

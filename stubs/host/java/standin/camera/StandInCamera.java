/*
 * Stand-in for the phone's camera hardware (camera HAL and sensors), for running the app under
 * Robolectric (NATIVE graphics mode, which robolectric.properties sets for the host and the tests).
 *
 * A host registers the cameras with install(context) (input image from the system property
 * "standin.camera.input") or install(context, path), and lists these shadows in its @Config:
 *   @Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class,
 *                      ShadowStandInImage.class})
 * and, for video, ShadowStandInMediaRecorder, ShadowStandInMediaCodec and ShadowStandInMediaMuxer.
 * Camera "0" faces back (sensor orientation 90, 4000x3000, flash, AF, RAW, constrained high-speed
 * video at 120/240 fps); camera "1" faces front (270, 3264x2448, fixed focus); camera "2" is the wide
 * back lens (90, 3264x2448, shorter focal length, flash, AF); camera "3" the macro lens (90,
 * 1600x1200, focuses from 3 cm); camera "4" the logical back camera that joins "0" and "2" for
 * depth (portrait's refocus: the vendor bokeh ids name them, with the pair's calibration). Each
 * names its lens in the vendor layout key. They are added through Robolectric's
 * ShadowCameraManager with CameraCharacteristics made by ShadowCameraCharacteristics (and to the
 * legacy Camera list), so CameraManager.openCamera opens them (Robolectric's CameraDeviceImpl
 * shadow). The shadows here then answer what Robolectric
 * leaves empty: template defaults, session state callbacks, and a request queue per open camera
 * that runs capture/captureBurst/setRepeatingRequest/setRepeatingBurst frame by frame (30 fps,
 * or the manual exposure), fills every target ImageReader with a frame made from the input image
 * (JPEG, YUV_420_888 in NV21 memory order, RAW_SENSOR RGGB), sends the frame (a Frame: what the
 * camera saw, its pixels made when asked for) to every other target surface, and calls the
 * CaptureCallback with a TotalCaptureResult (the request's keys, timestamp, exposure, ISO, AE/AF/AWB
 * states). A surface's frame goes to the video input behind it (MediaRecorder's and MediaCodec's
 * input surfaces: the video shadows encode it, StandInVideo) and to the SurfaceTexture behind it,
 * whose frame-available listener hears of it; previewFrame() gives a texture's last frame, and
 * displayFrame() gives it as the screen shows it: upright, and a front camera's mirrored, as a
 * phone's camera service shows the front camera's preview. A session made in the vendor's video
 * mirror operating mode (VIDEO_MIRROR_MODE) sends its recorder and encoder inputs the frame
 * mirrored as the screen shows it, as the phone's HAL mirrors such a recording. A GL swap
 * (standin.host.ShadowHostEgl) gives the window surface the frame that the renderer drew from: no shader runs, so that is the
 * last camera frame sent to a SurfaceTexture (of two open cameras, the first one's), as sent.
 *
 * The input image is the scene as seen with the phone upright; frames are that scene turned to
 * the sensor's orientation, cropped to the output's aspect and to SCALER_CROP_REGION (zoom); JPEG
 * pixels are not turned by JPEG_ORIENTATION, which is left to the EXIF orientation that the app
 * writes (no EXIF written here). The phone held turned (the accelerometer's reading, which install
 * listens to) sees the scene turned back by as much, to the nearest quarter turn, and as wide as
 * the turned view is.
 * Without an input file the scene is a generated pattern (colour bars over a grey ramp). turn()
 * turns the phone: the view moves across the scene, a view's width for VIEW_DEGREES (past the
 * scene's edge its edge pixels repeat).
 * Faces: the system property "standin.camera.faces" names the faces in the scene as
 * "l,t,r,b;l,t,r,b;..." in input-image pixels. While a request's STATISTICS_FACE_DETECT_MODE is
 * SIMPLE or FULL, every result reports them in STATISTICS_FACES (score 100, no landmarks), moved to
 * the active array as the frames see the scene (sensor turn, how the phone is held, and pan).
 *
 * Limits: a frame reaches a surface at the size of the session's OutputConfiguration, else
 * 1440x1080 (a video input makes it at its own size). Sessions are made only from a
 * SessionConfiguration (the form the app calls); a high-speed one runs as a regular session (not a
 * CameraConstrainedHighSpeedCaptureSession, so no high-speed request lists) at 30 fps; requests are
 * taken only through the Handler forms of capture/captureBurst/setRepeating*; no reprocessing,
 * own physical streams or vendor request keys. Under Robolectric, OutputConfiguration(Size,
 * SurfaceTexture.class).addSurface throws (surface format unknown) and CaptureResult.getKeys()
 * fails in Robolectric's own shadows. Timestamps follow Robolectric's clock, at least one frame
 * duration apart. A camera's sensor thread runs until the device is closed. ImageReaders run on
 * Robolectric's legacy ImageReader shadow, which robolectric.properties lists (the image shadow
 * replaces its SurfaceImage shadow); Surfaces of SurfaceTextures are known by
 * standin.host.ShadowHostSurface. These
 * classes need Robolectric on the class path that stubs/java compiles with.
 */
package standin.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.host.ShadowHostSurface;

import vendortags.CameraVendorKeys;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public final class StandInCamera {
    public static final String INPUT_PROPERTY = "standin.camera.input";
    static final String BACK_ID = "0";
    static final String FRONT_ID = "1";
    /** The vendor operating mode of a session whose recording the HAL mirrors (the app's VIDEO_MIRROR capture mode). */
    static final int VIDEO_MIRROR_MODE = 24117248;
    static final String WIDE_ID = "2";
    static final String MACRO_ID = "3";
    static final String DEPTH_ID = "4";
    private static final String[] IDS = {BACK_ID, FRONT_ID, WIDE_ID, MACRO_ID, DEPTH_ID};
    // HAL format of JPEG streams in a StreamConfigurationMap (HAL_PIXEL_FORMAT_BLOB).
    private static final int HAL_BLOB = 0x21;

    private static int[] scene;
    private static int sceneWidth;
    private static int sceneHeight;
    private static int sceneLuma;
    /** The horizontal angle of the upright view (the main camera's: 4.8 mm across at 4.7 mm). */
    static final float VIEW_DEGREES = 54;
    private static float panDegrees;
    /** How the phone is held: turned clockwise by 0, 90, 180 or 270 degrees. */
    private static int rollDegrees;
    private static final Map<String, byte[]> frames = new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > 8;
        }
    };
    /** The last frame that reached each SurfaceTexture. */
    private static final Map<SurfaceTexture, Frame> shown = new WeakHashMap<>();
    /** The video inputs (a recorder's, an encoder's) behind Surfaces. */
    private static final Map<Surface, Consumer<Frame>> inputs = new WeakHashMap<>();
    /** Each open camera's last frame sent to a SurfaceTexture, by camera id. */
    private static final Map<String, Frame> textureFrames = new TreeMap<>();

    /**
     * One frame of a camera as it reaches a surface: what the camera saw (its sensor orientation,
     * crop region in active-array coordinates or null for the whole array, the pan and how the
     * phone was held) at the surface's size. Its pixels are made when asked for.
     */
    public static final class Frame {
        final String camera;
        final boolean front;
        final int width;
        final int height;
        final int orientation;
        final Rect crop;
        final int arrayWidth;
        final int arrayHeight;
        final float pan;
        final int roll;
        /** Mirrored as the screen shows it, for a recorder or encoder of a session in VIDEO_MIRROR_MODE. */
        boolean mirrored;

        Frame(String camera, boolean front, int width, int height, int orientation, Rect crop, int arrayWidth,
              int arrayHeight, float pan, int roll) {
            this.camera = camera;
            this.front = front;
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            this.crop = crop;
            this.arrayWidth = arrayWidth;
            this.arrayHeight = arrayHeight;
            this.pan = pan;
            this.roll = roll;
        }

        /** The same view at another size. */
        Frame sized(int w, int h) {
            return new Frame(camera, front, w, h, orientation, crop, arrayWidth, arrayHeight, pan, roll);
        }

        /** The same view of the whole array (RAW frames are not cropped). */
        Frame whole() {
            return new Frame(camera, front, width, height, orientation, null, arrayWidth, arrayHeight, pan, roll);
        }

        /** What the frame shows, its size aside: frames with the same view have the same pixels. */
        String view() {
            return orientation + "/" + crop + "/" + arrayWidth + "x" + arrayHeight + "/" + pan + "/" + roll + "/" + mirrored;
        }
    }

    private StandInCamera() {}

    /** Registers the cameras; the scene comes from the file named by INPUT_PROPERTY. */
    public static void install(Context context) {
        install(context, System.getProperty(INPUT_PROPERTY));
    }

    public static void install(Context context, String inputPath) {
        setInput(inputPath);
        ShadowCameraManager cameras = Shadow.extract(context.getSystemService(CameraManager.class));
        // The legacy Camera API lists the same cameras (CamcorderProfile.get(quality) looks there for the back one).
        for (String id : IDS) {
            cameras.addCamera(id, characteristics(id));
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id.equals(FRONT_ID) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = id.equals(FRONT_ID) ? 270 : 90;
            ShadowCamera.addCameraInfo(Integer.parseInt(id), info);
        }
        // The cameras see the scene turned as the phone is held, which the accelerometer reads.
        context.getSystemService(SensorManager.class).registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor == null || event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    hold(event.values[0], event.values[1]);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        }, ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /** Sets the scene, faced straight on, from an image file (any format BitmapFactory reads); null gives the pattern. */
    public static synchronized void setInput(String path) {
        panDegrees = 0;
        rollDegrees = 0;
        if (path != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                throw new IllegalArgumentException("cannot read image " + path);
            }
            sceneWidth = bitmap.getWidth();
            sceneHeight = bitmap.getHeight();
            scene = new int[sceneWidth * sceneHeight];
            bitmap.getPixels(scene, 0, sceneWidth, 0, 0, sceneWidth, sceneHeight);
        } else {
            sceneWidth = 1200;
            sceneHeight = 1600;
            scene = new int[sceneWidth * sceneHeight];
            int[] bars = {0xffffffff, 0xffffff00, 0xff00ffff, 0xff00ff00, 0xffff00ff, 0xffff0000, 0xff0000ff, 0xff000000};
            for (int y = 0; y < sceneHeight; y++) {
                for (int x = 0; x < sceneWidth; x++) {
                    int grey = x * 255 / sceneWidth;
                    scene[y * sceneWidth + x] = y < sceneHeight * 2 / 3 ? bars[x * bars.length / sceneWidth]
                            : 0xff000000 | grey << 16 | grey << 8 | grey;
                }
            }
        }
        long sum = 0;
        for (int c : scene) {
            sum += luma(c);
        }
        sceneLuma = (int) (sum / scene.length);
        frames.clear();
    }

    /** The user turns the phone right (positive degrees) or left. */
    public static synchronized void turn(float degrees) {
        panDegrees += degrees;
    }

    /**
     * Gravity as the phone reads it on its screen's x and y axes (m/s2; upright is 0, 9.8): the
     * phone is held turned clockwise by the nearest quarter turn, unless it lies nearly flat.
     */
    static synchronized void hold(float x, float y) {
        if (Math.hypot(x, y) > 4.9) {
            rollDegrees = (int) (Math.round(Math.toDegrees(Math.atan2(-x, y)) / 90) * 90 + 360) % 360;
        }
    }

    /** A frame of the camera now (the pan and how the phone is held), to be sized for each surface. */
    static synchronized Frame shot(String camera, boolean front, int orientation, Rect crop, int arrayWidth,
                                   int arrayHeight) {
        return new Frame(camera, front, 0, 0, orientation, crop, arrayWidth, arrayHeight, panDegrees, rollDegrees);
    }

    public static final String FACES_PROPERTY = "standin.camera.faces";

    /** The scene's faces (FACES_PROPERTY) in active-array coordinates, the inverse of toScene's array -> scene. */
    static synchronized Face[] faces(int orientation, int arrayWidth, int arrayHeight) {
        String property = System.getProperty(FACES_PROPERTY, "");
        if (scene == null) {
            setInput(System.getProperty(INPUT_PROPERTY));
        }
        float[] seen = seenScene(orientation, arrayWidth, arrayHeight, panDegrees, rollDegrees);
        float aw = seen[0], ah = seen[1], k = seen[2], sx0 = seen[3], sy0 = seen[4], vw = seen[5], vh = seen[6];
        Rect array = new Rect(0, 0, arrayWidth, arrayHeight);
        List<Face> faces = new ArrayList<>();
        for (String face : property.split(";")) {
            String[] v = face.trim().split("\\s*,\\s*");
            if (v.length != 4) {
                continue;
            }
            float[] a = rotate((Float.parseFloat(v[0]) - sx0) / k, (Float.parseFloat(v[1]) - sy0) / k, vw, vh,
                    (360 - rollDegrees) % 360);
            float[] b = rotate((Float.parseFloat(v[2]) - sx0) / k, (Float.parseFloat(v[3]) - sy0) / k, vw, vh,
                    (360 - rollDegrees) % 360);
            a = rotate(a[0], a[1], aw, ah, (360 - orientation) % 360);
            b = rotate(b[0], b[1], aw, ah, (360 - orientation) % 360);
            Rect bounds = new Rect((int) Math.min(a[0], b[0]), (int) Math.min(a[1], b[1]), (int) Math.max(a[0], b[0]),
                    (int) Math.max(a[1], b[1]));
            if (bounds.intersect(array)) {
                faces.add(new Face(bounds, 100));
            }
        }
        return faces.toArray(new Face[0]);
    }

    /**
     * The part of the scene the array sees: the upright array's width and height, scene pixels per
     * array pixel (the scene fills the upright view, centre-cropped), the left and top of the view
     * in the scene, moved by the pan, and the view's width and height, turned as the phone is held.
     */
    private static float[] seenScene(int orientation, int arrayWidth, int arrayHeight, float pan, int roll) {
        boolean upright = orientation % 180 != 0;
        float aw = upright ? arrayHeight : arrayWidth;
        float ah = upright ? arrayWidth : arrayHeight;
        float k = Math.min(sceneWidth / aw, sceneHeight / ah);
        float vw = roll % 180 != 0 ? ah : aw;
        float vh = roll % 180 != 0 ? aw : ah;
        return new float[] {aw, ah, k, (sceneWidth - vw * k) / 2 + pan * aw * k / VIEW_DEGREES, (sceneHeight - vh * k) / 2,
                vw, vh};
    }

    /** Mean luma (0..255) of the scene, from which the stand-in's auto exposure works. */
    static synchronized int sceneLuma() {
        if (scene == null) {
            setInput(System.getProperty(INPUT_PROPERTY));
        }
        return sceneLuma;
    }

    /** The last frame (in sensor orientation) that reached this SurfaceTexture, or null. */
    public static synchronized Bitmap previewFrame(SurfaceTexture texture) {
        Frame f;
        synchronized (shown) {
            f = shown.get(texture);
        }
        return f == null ? null : Bitmap.createBitmap(render(f.width, f.height, 0, false, f), f.width, f.height,
                Bitmap.Config.ARGB_8888);
    }

    /**
     * The last frame that reached this SurfaceTexture as the screen shows it: turned upright, and
     * a front camera's mirrored, as the buffer transform that the camera sets on the texture does;
     * null if none.
     */
    public static synchronized Bitmap displayFrame(SurfaceTexture texture) {
        Frame f;
        synchronized (shown) {
            f = shown.get(texture);
        }
        if (f == null) {
            return null;
        }
        boolean turned = f.orientation % 180 != 0;
        int width = turned ? f.height : f.width;
        int height = turned ? f.width : f.height;
        return Bitmap.createBitmap(render(width, height, f.orientation, f.front, f), width, height,
                Bitmap.Config.ARGB_8888);
    }

    /** Frames that reach the Surface go to the video input (a recorder's, an encoder's) from now on. */
    static void connect(Surface surface, Consumer<Frame> input) {
        synchronized (inputs) {
            inputs.put(surface, input);
        }
    }

    /**
     * A camera's frame reaches a Surface: the video input behind it takes it, and a SurfaceTexture
     * behind it keeps it as its last frame, and its listener hears that a frame came.
     */
    static void send(Surface target, Frame frame) {
        SurfaceTexture texture = deliver(target, frame);
        if (texture != null) {
            synchronized (textureFrames) {
                textureFrames.put(frame.camera, frame);
            }
        }
    }

    /**
     * A GL swap on a window surface (a Surface or a SurfaceTexture): no shader runs here, so the
     * window gets the frame that the renderer drew from, the last camera frame sent to a
     * SurfaceTexture (of two open cameras, as in dual sight, the first one's).
     */
    public static void swap(Object window) {
        Frame frame;
        synchronized (textureFrames) {
            frame = textureFrames.isEmpty() ? null : textureFrames.values().iterator().next();
        }
        if (frame != null) {
            deliver(window, frame);
        }
    }

    /** The camera closed: a renderer draws none of its frames any more. */
    static void closed(String camera) {
        synchronized (textureFrames) {
            textureFrames.remove(camera);
        }
    }

    private static SurfaceTexture deliver(Object target, Frame frame) {
        Consumer<Frame> input;
        synchronized (inputs) {
            input = inputs.get(target);
        }
        if (input != null) {
            input.accept(frame);
        }
        SurfaceTexture texture = target instanceof SurfaceTexture ? (SurfaceTexture) target
                : target instanceof Surface ? ShadowHostSurface.textureOf((Surface) target) : null;
        if (texture != null) {
            synchronized (shown) {
                shown.put(texture, frame);
            }
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
        return texture;
    }

    /**
     * The bytes of one frame: JPEG file bytes, NV21 (Y plane, then V/U interleaved) for YUV, 16-bit
     * little-endian RGGB for RAW_SENSOR, of what the camera saw in view.
     */
    static synchronized byte[] frame(int format, int width, int height, int jpegOrientation, int jpegQuality, Frame view) {
        if (scene == null) {
            setInput(System.getProperty(INPUT_PROPERTY));
        }
        String key = format + "/" + width + "x" + height + "/" + jpegOrientation + "/" + jpegQuality + "/" + view.view();
        byte[] data = frames.get(key);
        if (data != null) {
            return data;
        }
        if (format == ImageFormat.JPEG) {
            boolean turned = jpegOrientation % 180 != 0;
            int w = turned ? height : width;
            int h = turned ? width : height;
            Bitmap bitmap = Bitmap.createBitmap(render(w, h, jpegOrientation, false, view), w, h, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
            data = out.toByteArray();
        } else if (format == ImageFormat.RAW_SENSOR) {
            int[] rgb = render(width, height, 0, false, view);
            data = new byte[width * height * 2];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int c = rgb[y * width + x];
                    // RGGB: even rows R G, odd rows G B; 10-bit values above a black level of 64.
                    int shift = (y & 1) == 0 ? ((x & 1) == 0 ? 16 : 8) : ((x & 1) == 0 ? 8 : 0);
                    int v = 64 + ((c >> shift) & 0xff) * 959 / 255;
                    data[(y * width + x) * 2] = (byte) v;
                    data[(y * width + x) * 2 + 1] = (byte) (v >> 8);
                }
            }
        } else {
            // Mirrored on the screen's horizontal: the sensor's x, or its y (a half turn and x) if it lies sideways.
            int[] rgb = render(width, height, view.mirrored && view.orientation % 180 != 0 ? 180 : 0, view.mirrored, view);
            int cw = (width + 1) / 2;
            int ch = (height + 1) / 2;
            data = new byte[width * height + cw * ch * 2];
            for (int i = 0; i < width * height; i++) {
                data[i] = (byte) luma(rgb[i]);
            }
            for (int y = 0; y < ch; y++) {
                for (int x = 0; x < cw; x++) {
                    int c = rgb[Math.min(2 * y, height - 1) * width + Math.min(2 * x, width - 1)];
                    int r = (c >> 16) & 0xff;
                    int g = (c >> 8) & 0xff;
                    int b = c & 0xff;
                    int at = width * height + (y * cw + x) * 2;
                    data[at] = (byte) clamp((128 * 256 + 128 * r - 107 * g - 21 * b) >> 8);
                    data[at + 1] = (byte) clamp((128 * 256 - 43 * r - 85 * g + 128 * b) >> 8);
                }
            }
        }
        frames.put(key, data);
        return data;
    }

    /**
     * ARGB pixels of a width x height output of what the frame's camera saw. The sensor sees the
     * scene turned by -orientation, and by -roll as the phone is held; the crop region (zoom) of
     * the array, centre-cropped to the output's aspect, fills the output, which is then turned
     * clockwise by turn (JPEG orientation, or upright for the screen) and mirrored if asked.
     */
    private static int[] render(int width, int height, int turn, boolean mirror, Frame f) {
        // Frame (before the JPEG turn) size, and the part of the array it shows.
        boolean turned = turn % 180 != 0;
        int fw = turned ? height : width;
        int fh = turned ? width : height;
        Rect region = f.crop != null ? f.crop : new Rect(0, 0, f.arrayWidth, f.arrayHeight);
        float rw = region.width();
        float rh = region.height();
        if (rw / rh > (float) fw / fh) {
            rw = rh * fw / fh;
        } else {
            rh = rw * fh / fw;
        }
        float rx = region.exactCenterX() - rw / 2;
        float ry = region.exactCenterY() - rh / 2;
        float[] seen = seenScene(f.orientation, f.arrayWidth, f.arrayHeight, f.pan, f.roll);
        // Affine map output pixel -> scene pixel, found from three points (mirrored: x from the right edge).
        float x0 = mirror ? width : 0;
        float dx = mirror ? -1 : 1;
        float[] o = toScene(x0, 0, width, height, turn, fw, fh, rx, ry, rw, rh, f, seen);
        float[] ox = toScene(x0 + dx, 0, width, height, turn, fw, fh, rx, ry, rw, rh, f, seen);
        float[] oy = toScene(x0, 1, width, height, turn, fw, fh, rx, ry, rw, rh, f, seen);
        float ax = ox[0] - o[0], ay = ox[1] - o[1], bx = oy[0] - o[0], by = oy[1] - o[1];
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float px = o[0] + ax * (x + 0.5f) + bx * (y + 0.5f) - 0.5f;
                float py = o[1] + ay * (x + 0.5f) + by * (y + 0.5f) - 0.5f;
                out[y * width + x] = sample(px, py);
            }
        }
        return out;
    }

    private static float[] toScene(float x, float y, int width, int height, int turn, int fw, int fh, float rx,
                                   float ry, float rw, float rh, Frame f, float[] seen) {
        // Output -> frame: undo the clockwise JPEG turn.
        float[] p = rotate(x, y, width, height, (360 - turn) % 360);
        // Frame -> array.
        float px = rx + p[0] * rw / fw;
        float py = ry + p[1] * rh / fh;
        // Array -> upright: the array turned clockwise by the sensor orientation.
        float[] u = rotate(px, py, f.arrayWidth, f.arrayHeight, f.orientation);
        // Upright -> the view of the scene: the phone held turned clockwise sees it turned back.
        float[] v = rotate(u[0], u[1], seen[0], seen[1], f.roll);
        return new float[] {seen[3] + v[0] * seen[2], seen[4] + v[1] * seen[2]};
    }

    /** A point of a w x h image, after turning the image clockwise by degrees. */
    private static float[] rotate(float x, float y, float w, float h, int degrees) {
        switch (degrees) {
            case 90:
                return new float[] {h - y, x};
            case 180:
                return new float[] {w - x, h - y};
            case 270:
                return new float[] {y, w - x};
            default:
                return new float[] {x, y};
        }
    }

    private static int sample(float x, float y) {
        x = Math.max(0, Math.min(sceneWidth - 1, x));
        y = Math.max(0, Math.min(sceneHeight - 1, y));
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(x0 + 1, sceneWidth - 1), y1 = Math.min(y0 + 1, sceneHeight - 1);
        float fx = x - x0, fy = y - y0;
        int c00 = scene[y0 * sceneWidth + x0], c10 = scene[y0 * sceneWidth + x1];
        int c01 = scene[y1 * sceneWidth + x0], c11 = scene[y1 * sceneWidth + x1];
        int out = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            float top = ((c00 >> shift) & 0xff) * (1 - fx) + ((c10 >> shift) & 0xff) * fx;
            float bottom = ((c01 >> shift) & 0xff) * (1 - fx) + ((c11 >> shift) & 0xff) * fx;
            out |= ((int) (top * (1 - fy) + bottom * fy + 0.5f)) << shift;
        }
        return out;
    }

    private static int luma(int c) {
        return (77 * ((c >> 16) & 0xff) + 150 * ((c >> 8) & 0xff) + 29 * (c & 0xff)) >> 8;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static CameraCharacteristics characteristics(String id) {
        boolean front = id.equals(FRONT_ID);
        boolean wide = id.equals(WIDE_ID);
        boolean macro = id.equals(MACRO_ID);
        boolean depth = id.equals(DEPTH_ID);
        boolean main = id.equals(BACK_ID) || depth;
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        Size array = main ? new Size(4000, 3000) : macro ? new Size(1600, 1200) : new Size(3264, 2448);
        s.set(CameraCharacteristics.LENS_FACING, front ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, front ? 270 : 90);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, !main
                ? new int[] {0, 1, 2, 5, 6}
                : depth ? new int[] {0, 1, 2, 3, 5, 6, 9, 11}
                : new int[] {0, 1, 2, 3, 5, 6, 9}); // backward compatible, manual sensor/post, (raw), read settings, burst, (high-speed video, logical)
        if (depth) {
            s.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, (BACK_ID + "\0" + WIDE_ID + "\0").getBytes());
            s.set(CameraVendorKeys.bokehPhysicalIds, new int[] {0, 2});
            // The module's dual-camera calibration: focal length and principal point (pixels) of
            // the main and the wide camera, then their baseline (mm), as little-endian floats.
            ByteBuffer calibration = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
            for (float value : new float[] {4.7f / 6.4f * 4000, 2000, 1500, 1.9f / 3.6f * 3264, 1632, 1224, 12}) {
                calibration.putFloat(value);
            }
            s.set(CameraVendorKeys.calibrationData, calibration.array());
        }
        // The vendor's lens role of the camera (CameraControl.LensType ids): 0 main, 2 wide, 3 several, 4 macro.
        s.set(CameraVendorKeys.cameraLayout, (byte) (wide ? 2 : depth ? 3 : macro ? 4 : 0));
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, array.getWidth(), array.getHeight()));
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, array);
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, main ? new SizeF(6.4f, 4.8f) : macro ? new SizeF(2.8f, 2.1f)
                : new SizeF(3.6f, 2.7f));
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 6400));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(10_000L, 1_000_000_000L));
        s.set(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION, 1_000_000_000L);
        s.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        s.set(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, 1023);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {front ? 3.1f : wide ? 1.9f : macro ? 2.4f : 4.7f});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[] {main ? 1.8f : 2.2f});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, front ? 0f : macro ? 30f : 10f);
        s.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, front ? 0f : 0.5f);
        s.set(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION, CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, !front);
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, front ? new int[] {0} : new int[] {0, 1, 2, 3, 4});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, front ? new int[] {0, 1} : new int[] {0, 1, 2, 3, 4});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {0, 1, 2, 3, 5, 6});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] {0, 1});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[] {0});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        s.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, front ? 0 : 1);
        s.set(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE, new Range<>(100, 100));
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        s.set(CameraCharacteristics.SCALER_CROPPING_TYPE, CameraMetadata.SCALER_CROPPING_TYPE_CENTER_ONLY);
        s.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {0, 1});
        s.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 10);
        s.set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES, new Size[] {new Size(0, 0), new Size(320, 240)});
        s.set(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, 1);
        s.set(CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH, (byte) 8);
        s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC, 3);
        s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING, 1);
        s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW, main ? 1 : 0);
        s.set(CameraCharacteristics.SYNC_MAX_LATENCY, CameraMetadata.SYNC_MAX_LATENCY_PER_FRAME_CONTROL);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams(array, main));
        availableKeys(c);
        return c;
    }

    private static final List<String> RESULT_ONLY = Arrays.asList("sensor.timestamp", "control.aeState",
            "control.afState", "control.awbState", "control.afSceneChange", "control.postRawSensitivityBoost",
            "flash.state", "lens.state", "lens.focalLength", "lens.aperture", "statistics.faces", "request.pipelineDepth");

    /**
     * The request and result keys a HAL lists: every request key (results echo them) and the
     * result keys that the device shadow writes. Set as the parsed lists, since turning key tags
     * into keys needs the native metadata library.
     */
    private static void availableKeys(CameraCharacteristics c) {
        List<CaptureRequest.Key<?>> requestKeys = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<CaptureResult.Key<?>> resultKeys = new ArrayList<>();
        try {
            for (Field f : CaptureRequest.class.getFields()) {
                if (f.getType() == CaptureRequest.Key.class) {
                    CaptureRequest.Key<?> key = (CaptureRequest.Key<?>) f.get(null);
                    requestKeys.add(key);
                    names.add(key.getName());
                }
            }
            for (Field f : CaptureResult.class.getFields()) {
                if (f.getType() == CaptureResult.Key.class) {
                    CaptureResult.Key<?> key = (CaptureResult.Key<?>) f.get(null);
                    if (names.contains(key.getName()) || RESULT_ONLY.contains(key.getName().substring(8))) {
                        resultKeys.add(key);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        ReflectionHelpers.setField(c, "mAvailableRequestKeys", requestKeys);
        ReflectionHelpers.setField(c, "mAvailableResultKeys", resultKeys);
    }

    /** The main camera also has RAW and high-speed video (120 and 240 fps at 1080p and 720p). */
    private static StreamConfigurationMap streams(Size array, boolean main) {
        int[][] sizes = {{4000, 3000}, {4000, 2250}, {3264, 2448}, {3264, 1836}, {3000, 3000}, {2560, 1920},
                {1920, 1440}, {1600, 1200}, {1920, 1080}, {1440, 1080}, {1280, 960}, {1280, 720}, {960, 720}, {720, 480},
                {640, 480}, {352, 288}, {320, 240}, {176, 144}};
        List<StreamConfiguration> configs = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        List<StreamConfigurationDuration> stalls = new ArrayList<>();
        for (int[] size : sizes) {
            if (size[0] > array.getWidth() || size[1] > array.getHeight()) {
                continue;
            }
            long frame = size[0] * size[1] > 1920 * 1440 ? 50_000_000L : 33_333_333L;
            for (int format : new int[] {HAL_BLOB, ImageFormat.YUV_420_888, ImageFormat.PRIVATE}) {
                configs.add(new StreamConfiguration(format, size[0], size[1], false));
                durations.add(new StreamConfigurationDuration(format, size[0], size[1], frame));
                stalls.add(new StreamConfigurationDuration(format, size[0], size[1],
                        format == HAL_BLOB ? size[0] * size[1] * 20L : 0));
            }
        }
        List<HighSpeedVideoConfiguration> highSpeed = new ArrayList<>();
        if (main) {
            configs.add(new StreamConfiguration(ImageFormat.RAW_SENSOR, array.getWidth(), array.getHeight(), false));
            durations.add(new StreamConfigurationDuration(ImageFormat.RAW_SENSOR, array.getWidth(), array.getHeight(), 50_000_000L));
            stalls.add(new StreamConfigurationDuration(ImageFormat.RAW_SENSOR, array.getWidth(), array.getHeight(), 50_000_000L));
            for (int[] size : new int[][] {{1920, 1080}, {1280, 720}}) {
                for (int fps : new int[] {120, 240}) {
                    // A recording range [30, fps] and a fixed one; requests go out in batches of fps / 30.
                    highSpeed.add(new HighSpeedVideoConfiguration(size[0], size[1], 30, fps, fps / 30));
                    highSpeed.add(new HighSpeedVideoConfiguration(size[0], size[1], fps, fps, fps / 30));
                }
            }
        }
        return new StreamConfigurationMap(configs.toArray(new StreamConfiguration[0]),
                durations.toArray(new StreamConfigurationDuration[0]), stalls.toArray(new StreamConfigurationDuration[0]),
                null, null, null, null, null, null, null, null, null, null, null, null,
                highSpeed.toArray(new HighSpeedVideoConfiguration[0]), null, true); // BURST_CAPTURE is listed, so high-resolution sizes are listed (none here)
    }
}

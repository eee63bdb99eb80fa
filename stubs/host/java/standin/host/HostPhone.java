/*
 * Host: the phone around the app, the parts that the system gives it. install(context) puts in
 * place the camera stand-in (standin.camera.StandInCamera, its scene from "standin.camera.input"),
 * the declared features (HostFeatures), the video profiles of every camera (1080p and 720p at
 * 30 fps; the main camera also 1080p and 720p at 240 fps for high-speed video) and the H.264
 * encoder that plays them (level 5.2: 1080p up to 240 fps), an accelerometer, the microphone
 * (HostMicrophone), a GPS with a fix (latitude,longitude from "standin.location", default
 * 60.1699,24.9384; the application's LocationManager and each activity's have it), and the
 * caller's identity for the app's own content providers: through binder, the app's calls to them
 * come from its own package, a battery at 80 %, the phone's other apps (HostApps), and the window
 * manager service's answer for the display's first density (the screen's, xxhdpi). Activities get
 * the activity contexts of a phone (on its display; Robolectric's "robolectric.createActivityContexts"),
 * so that their getDisplay() answers. StartApp and the tests that run the whole app call it.
 * tilt(x, y, z) sends the accelerometer a reading (m/s2; upright is 0, 9.8, 0); battery(level,
 * charging) sets the battery's state (the sticky ACTION_BATTERY_CHANGED and BatteryManager).
 */
package standin.host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import standin.camera.StandInCamera;

import static org.robolectric.Shadows.shadowOf;

public final class HostPhone {
    private static Sensor accelerometer;

    private HostPhone() {}

    public static void install(Context context) {
        System.setProperty("robolectric.createActivityContexts", "true");
        StandInCamera.install(context);
        HostFeatures.install(context);
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("standin.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        String[] cameras;
        try {
            cameras = context.getSystemService(CameraManager.class).getCameraIdList();
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        for (String id : cameras) {
            int camera = Integer.parseInt(id);
            int[][] qualities = camera == 0
                    ? new int[][] {{CamcorderProfile.QUALITY_HIGH, 1920, 1080, 30}, {CamcorderProfile.QUALITY_1080P, 1920, 1080, 30},
                    {CamcorderProfile.QUALITY_720P, 1280, 720, 30}, {CamcorderProfile.QUALITY_HIGH_SPEED_HIGH, 1920, 1080, 240},
                    {CamcorderProfile.QUALITY_HIGH_SPEED_1080P, 1920, 1080, 240}, {CamcorderProfile.QUALITY_HIGH_SPEED_720P, 1280, 720, 240}}
                    : new int[][] {{CamcorderProfile.QUALITY_HIGH, 1920, 1080, 30}, {CamcorderProfile.QUALITY_1080P, 1920, 1080, 30},
                    {CamcorderProfile.QUALITY_720P, 1280, 720, 30}};
            for (int[] q : qualities) {
                ShadowCamcorderProfile.addProfile(camera, q[0], ShadowCamcorderProfile.createProfile(0, q[0],
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, q[3] > 30 ? 80000000 : 20000000, q[3],
                        q[1], q[2], MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
            }
        }
        SensorManager sensors = context.getSystemService(SensorManager.class);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        String[] at = System.getProperty("standin.location", "60.1699,24.9384").split(",");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(at[0]));
        fix.setLongitude(Double.parseDouble(at[1]));
        fix.setTime(System.currentTimeMillis());
        locate(context, fix);
        // Each activity context has its own LocationManager: it gets the fix before the activity's onCreate.
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
                Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("onActivityPreCreated")) {
                                locate((Context) args[0], fix);
                            }
                            return null;
                        }));
        ShadowAudioRecord.setSourceProvider(HostMicrophone::new);
        try {
            ProviderInfo[] providers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                shadowOf(Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(
                        android.content.ContentProvider.class), provider.authority)).setCallingPackage(context.getPackageName());
            }
            HostApps.install(context);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Object windows = ReflectionHelpers.callStaticMethod(WindowManagerGlobal.class, "getWindowManagerService");
        int density = context.getResources().getDisplayMetrics().densityDpi;
        ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService", Proxy.newProxyInstance(
                IWindowManager.class.getClassLoader(), new Class<?>[] {IWindowManager.class}, (proxy, method, args) ->
                        method.getName().equals("getInitialDisplayDensity") ? density : method.invoke(windows, args)));
        battery(context, 80, false);
    }

    /** The context's LocationManager has the GPS on, with the fix as its last known location. */
    private static void locate(Context context, Location fix) {
        LocationManager locations = context.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The battery is at level % and on a charger or not: BatteryManager and the sticky broadcast say so. */
    public static void battery(Context context, int level, boolean charging) {
        shadowOf(context.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        shadowOf(context.getSystemService(BatteryManager.class)).setIsCharging(charging);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** The phone's accelerometer reads x, y, z (m/s2), as when the phone is turned. */
    public static void tilt(Context context, float x, float y, float z) {
        shadowOf(context.getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
    }
}

/*
 * Host: the phone around the app, the parts that the system gives it. install(context) puts in
 * place the camera stand-in (standin.camera.StandInCamera, its scene from "standin.camera.input"),
 * the declared features (HostFeatures), the video profiles of every camera (1080p and 720p at
 * 30 fps; the main camera also 1080p and 720p at 240 fps for high-speed video) and the H.264
 * encoder that plays them (level 5.2: 1080p up to 240 fps), an accelerometer, and the caller's
 * identity for the app's own content providers: through binder, the app's calls to them come
 * from its own package. Activities get the activity contexts of a phone (on its display; Robolectric's
 * "robolectric.createActivityContexts"), so that their getDisplay() answers. StartApp and the tests
 * that run the whole app call it.
 * tilt(x, y, z) sends the accelerometer a reading (m/s2; upright is 0, 9.8, 0).
 */
package standin.host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;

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
        try {
            ProviderInfo[] providers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                shadowOf(Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(
                        android.content.ContentProvider.class), provider.authority)).setCallingPackage(context.getPackageName());
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's accelerometer reads x, y, z (m/s2), as when the phone is turned. */
    public static void tilt(Context context, float x, float y, float z) {
        shadowOf(context.getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
    }
}

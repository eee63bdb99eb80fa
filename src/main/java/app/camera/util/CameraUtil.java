package app.camera.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiNetworkSuggestion;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.android.camera.app.CameraApp;
import com.hmdglobal.app.camera.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.camera3.FeatureFlags;
import logging.Log2;

/**
 * Helpers shared by the camera screens: display rotation and size, picking and fitting sizes,
 * coordinate transforms, file titles, intents for scanned codes, and the error dialogs.
 */
public class CameraUtil {
    private static final Log2.LogTag TAG = new Log2.LogTag("CameraUtil");

    private static CameraUtil instance;

    private final SimpleDateFormat titleFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.US);
    private long lastTitleSecond;
    private int sameSecondCount;

    private CameraUtil() {
    }

    public static synchronized CameraUtil getInstance() {
        if (instance == null) {
            instance = new CameraUtil();
        }
        return instance;
    }

    /**
     * A file title from the capture time, e.g. IMG_20240131_093015. Titles made within the same
     * second get _1, _2, ... appended so that they stay distinct.
     */
    public synchronized String createJpegName(long dateTaken) {
        String title = titleFormat.format(new Date(dateTaken));
        long second = dateTaken / 1000;
        if (second == lastTitleSecond) {
            sameSecondCount++;
            return title + "_" + sameSecondCount;
        }
        lastTitleSecond = second;
        sameSecondCount = 0;
        return title;
    }

    private static Display getDefaultDisplay() {
        DisplayManager displayManager = (DisplayManager) AppContext.getInstance().getContext()
                .getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    /**
     * Rotation of the default display in degrees: 0, 90, 180 or 270.
     */
    public static int getDisplayRotation() {
        switch (getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The full size of the default display in its current rotation.
     */
    public static ImageSize getDefaultDisplaySize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getDefaultDisplay().getRealMetrics(metrics);
        return new ImageSize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The size closest to the target: among sizes of the target's aspect ratio (within 0.01) the
     * one whose height is nearest the target height, else the nearest height of all. Null for an
     * empty list.
     */
    public static ImageSize getOptimalSize(List<ImageSize> sizes, int targetWidth, int targetHeight) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        double targetRatio = (double) targetWidth / targetHeight;
        ImageSize best = null;
        for (ImageSize size : sizes) {
            if (Math.abs((double) size.getWidth() / size.getHeight() - targetRatio) > 0.01) {
                continue;
            }
            if (best == null || Math.abs(size.getHeight() - targetHeight) < Math.abs(best.getHeight() - targetHeight)) {
                best = size;
            }
        }
        if (best != null) {
            return best;
        }
        for (ImageSize size : sizes) {
            if (best == null || Math.abs(size.getHeight() - targetHeight) < Math.abs(best.getHeight() - targetHeight)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Index of the largest size whose aspect ratio is within threshold of the target ratio, or
     * -1 when none is.
     */
    public static int getOptimalSizeIndex(List<ImageSize> sizes, double targetRatio, Double threshold) {
        int index = -1;
        for (int i = 0; i < sizes.size(); i++) {
            ImageSize size = sizes.get(i);
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) > threshold) {
                continue;
            }
            if (index == -1 || size.area() > sizes.get(index).area()) {
                index = i;
            }
        }
        return index;
    }

    /**
     * The largest centred part of the rect with the target aspect ratio. Ratios are long side to
     * short side or their inverses; the rect keeps its own orientation.
     */
    public static Rect cropToAspectRatio(Rect rect, float currentRatio, float targetRatio) {
        RectF cropped = adjustRect(new RectF(rect), targetRatio, currentRatio);
        return toRect(cropped);
    }

    /**
     * The largest centred part of the rect, whose shape has currentRatio, that has targetRatio
     * (both compared as long side over short side).
     */
    public static RectF adjustRect(RectF rect, float targetRatio, float currentRatio) {
        float target = Math.max(targetRatio, 1f / targetRatio);
        float current = Math.max(currentRatio, 1f / currentRatio);
        boolean landscape = rect.width() >= rect.height();
        float longSide = landscape ? rect.width() : rect.height();
        float shortSide = landscape ? rect.height() : rect.width();
        if (target > current) {
            shortSide = longSide / target;
        } else {
            longSide = shortSide * target;
        }
        float width = landscape ? longSide : shortSide;
        float height = landscape ? shortSide : longSide;
        return new RectF(rect.centerX() - width / 2f, rect.centerY() - height / 2f,
                rect.centerX() + width / 2f, rect.centerY() + height / 2f);
    }

    public static Rect toRect(RectF rect) {
        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }

    /**
     * Sets the matrix to map camera driver coordinates (-1000..1000 on both axes) to a view of the
     * given size: mirrored first when asked, then turned by the orientation in degrees.
     */
    public static void computeMatrix(Matrix matrix, boolean mirror, int orientation, int viewWidth, int viewHeight) {
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(orientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * Rotation of a sensor image for the device orientation: the front camera's image is mirrored,
     * so its device rotation counts the other way.
     */
    public static int computeRotation(int sensorOrientation, int deviceDegrees, boolean front) {
        return front ? (sensorOrientation - deviceDegrees + 360) % 360
                : (sensorOrientation + deviceDegrees) % 360;
    }

    /**
     * The image size, turned by the orientation, scaled to fit inside maxWidth x maxHeight while
     * keeping its aspect ratio.
     */
    public static Point computeScaledSize(int width, int height, int orientation, int maxWidth, int maxHeight) {
        if (orientation % 180 != 0) {
            int t = width;
            width = height;
            height = t;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return new Point(Math.round(width * scale), Math.round(height * scale));
    }

    /** Whether the Zeiss branding is switched off on this device, though the feature is there. */
    public static boolean isZeissBlocked() {
        return FeatureFlags.getInstance().isDisabled("com.hmdglobal.feature.camera.DISABLE_ZEISS");
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isLocationEnabled();
    }

    private static boolean startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log2.e(TAG, "No activity for " + intent, e);
            return false;
        }
    }

    public static boolean openUrl(Activity activity, String url) {
        return startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean sendSms(Activity activity, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", body);
        return startActivity(activity, intent);
    }

    public static boolean copyToClipboard(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        return true;
    }

    /**
     * Before the camera restarts as the only activity of a new task, finishes the app's other
     * activities.
     */
    public static void prepareForRelaunch(Activity activity) {
        ((CameraApp) activity.getApplication()).finishOtherActivities(activity);
    }

    /**
     * A dialog that cannot be dismissed by touch; OK finishes the activity when doFinish is set.
     */
    public static void showFatalError(final Activity activity, int titleId, int messageId,
                                      final boolean doFinish, Exception cause) {
        Log2.e(TAG, "Showing fatal error dialog", cause);
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (doFinish) {
                        activity.finish();
                    }
                })
                .show();
    }

    public static void showMediaStorageError(Activity activity, int titleId) {
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setPositiveButton(R.string.alert_storage_dialog_ok, null)
                .show();
    }

    /**
     * Tells that the camera lacks its permissions; OK runs onOk, dismissing runs onCancel.
     */
    public static void showPermissionDeniedDialog(Activity activity, final Runnable onOk, final Runnable onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.camera_error_title)
                .setMessage(R.string.error_permissions)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.run())
                .setOnCancelListener(dialog -> onCancel.run())
                .show();
    }

    /**
     * The name of a camera mode (a number of camera_modes) as the mode list shows it.
     */
    public static String getModeName(int modeIndex, Context context) {
        return context.getResources().getStringArray(R.array.camera_mode_names)[modeIndex];
    }

    /**
     * The text that tells a camera mode in the mode editor's list.
     */
    public static String getModeDescription(int modeIndex, Context context) {
        return context.getResources().getStringArray(R.array.camera_mode_descriptions)[modeIndex];
    }

    /**
     * The drawable of a camera mode, or 0 when it has none.
     */
    public static int getModeIconId(int modeIndex, Context context) {
        TypedArray icons = context.getResources().obtainTypedArray(R.array.camera_mode_icons);
        int iconId = icons.getResourceId(modeIndex, 0);
        icons.recycle();
        return iconId;
    }

    /**
     * Offers the network of a scanned Wi-Fi code to the system's add-network screen. The
     * encryption is the code's T field (WPA, WEP, nopass); WEP networks cannot be offered there.
     */
    public static boolean connectWifi(Activity activity, String ssid, String password, String encryption) {
        if ("WEP".equalsIgnoreCase(encryption)) {
            Log2.w(TAG, "WEP network can't be added: " + ssid);
            return false;
        }
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder().setSsid(ssid);
        if (password != null && !password.isEmpty() && !"nopass".equalsIgnoreCase(encryption)) {
            builder.setWpa2Passphrase(password);
        }
        ArrayList<WifiNetworkSuggestion> networks = new ArrayList<>();
        networks.add(builder.build());
        Intent intent = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
        intent.putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, networks);
        return startActivity(activity, intent);
    }

    /**
     * Tells that location services are off. Settings opens the location settings and runs
     * onSettings; Cancel or dismissing runs onCancel.
     */
    public static void showLocationServicesDialogWithCallbacks(final Activity activity,
            final Runnable onSettings, final Runnable onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.location_services_dialog_title)
                .setMessage(R.string.location_services_dialog_message)
                .setPositiveButton(R.string.location_dialog_settings, (dialog, which) -> {
                    startActivity(activity, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    onSettings.run();
                })
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> onCancel.run())
                .setOnCancelListener(dialog -> onCancel.run())
                .show();
    }

    public static void showLocationServicesDialog(Activity activity, Runnable onCancel) {
        showLocationServicesDialogWithCallbacks(activity, () -> { }, onCancel);
    }

    /**
     * Tells why the camera asks for location. Allow runs onAllow and requests the coarse and fine
     * location permissions with requestCode; Cancel or dismissing runs onDeny.
     */
    public static void showLocationConsentDialog(final Activity activity, final Runnable onAllow,
            final Runnable onDeny, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.location_consent_dialog_title)
                .setMessage(R.string.location_consent_dialog_message)
                .setPositiveButton(R.string.location_consent_dialog_allow, (dialog, which) -> {
                    onAllow.run();
                    activity.requestPermissions(new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                })
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> onDeny.run())
                .setOnCancelListener(dialog -> onDeny.run())
                .show();
    }
}

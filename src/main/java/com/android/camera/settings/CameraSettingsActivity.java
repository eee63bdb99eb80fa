/*
 * Shows the camera settings screen. The activity sets up its toolbar, reads launch extras and
 * hosts a preference fragment that inflates one of two XML trees, prunes entries by feature flags,
 * and can show just one nested screen when given a screen key. On each resume the fragment
 * registers for shared preference changes, refreshes summaries, the save path, watermark,
 * brightness and video quality entries, and may start the location permission flow; onPause undoes
 * the registration. Location permission results and activity results arrive at the activity, which
 * forwards them to the fragment. Static fields carry the removable volume flag, the secure camera
 * flag and the location dialog flag across every instance.
 */
package com.android.camera.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import app.camera2.CameraControl;
import com.android.camera.CameraActivity;
import com.android.camera.ScreenBrightnessController;
import com.android.camera.SecureCameraActivity;
import com.android.camera.VolumeManager;
import com.hmdglobal.app.camera.R;
import app.camera3.FeatureFlags;
import hdr.HdrSwitchListener;
import logging.Log2;
import app.burst.OzoManager;
import app.camera.defaults.AlertDialogFragment;
import app.camera.defaults.SettingsStore;
import app.tuning.UITuningController;
import app.camera.util.CameraUtil;
import app.camera.util.DisplayUtil;
import app.camera.util.VideoUtils;
import app.watermark3.WatermarkToggleListener;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Camera Preferences/Settings Activity.
 */
public class CameraSettingsActivity extends androidx.appcompat.app.AppCompatActivity implements
        VolumeManager.VolumeListener {

    /**
     * Static, so every instance and the fragment share one value. onVolumeChanged, the fragment's
     * onResume and setRemovableVolumeMounted write it. updateSavePathPreference reads it to enable
     * the save path list and pick its summary. The last writer wins, so a resume overwrites any
     * value a callback posted before it.
     */
    private static boolean removableVolumeMounted = false;

    /**
     * Static and shared by every instance. It is true while a location dialog started from the
     * fragment is open, so that onResume on the resume that follows does not request location again.
     * Every dialog callback resets it to false.
     */
    private static AtomicBoolean permissionDialogShowing = new AtomicBoolean(false);

    private static Log2.LogTag logger = new Log2.LogTag("CameraSettingsActivity");

    /**
     * Created anew in each onCreate and put into R.id.content. The activity-level permission and
     * activity result callbacks forward to it, and onVolumeChanged uses it to refresh the save
     * path.
     */
    private SettingsFragment settingsFragment;

    /**
     * True only when the launch intent had launch_from_secure set. Then both the back key and the
     * toolbar up button go through launchCameraActivity(false) instead of simply finishing.
     */
    private boolean mLaunchFromSecure = false;

    /**
     * Bound to the main looper, so the work that onVolumeChanged posts runs on the UI thread,
     * whatever thread the callback arrived on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, and set from each launch intent's secure_camera extra. The fragment reads it through
     * isSecureCamera().
     */
    private static boolean isSecureCamera = false;
    /**
     * Both ids default to -1 when launch_from_secure or the id extra is absent. They are sent back
     * unchanged to CameraActivity on exit.
     */
    private int mSourceCameraId = -1;
    private int mSourceModuleId = -1;

    /**
     * Becomes true only after both screen receivers are registered in secure mode. onDestroy
     * unregisters finishReceiver only when this is true, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that was never registered.
     */
    private final AtomicBoolean receiverRegistered = new AtomicBoolean(false);

    /**
     * Registered only in secure mode, for screen off and user present. Either broadcast finishes
     * the activity, so settings shown over the lock screen close when the screen goes off or the
     * device is unlocked.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Replaces the whole task with CameraActivity: NEW_TASK together with CLEAR_TASK removes every
     * activity in the task, and finish() then ends this one. With false, the intent carries
     * launch_from_secure and both source ids. For example, settings opened with source_camera_id 1
     * and source_module_id 3 restart the camera with those same two values. With true, no extras
     * are added.
     */
    private void launchCameraActivity(boolean isDefaultLaunchFlow) {
        Intent intent = new Intent(CameraSettingsActivity.this, CameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!isDefaultLaunchFlow) {
            intent.putExtra("launch_from_secure", true);
            intent.putExtra("source_camera_id", mSourceCameraId);
            intent.putExtra("source_module_id", mSourceModuleId);
            Log2.info(logger, "launchCameraActivity with mSourceCameraId = " + mSourceCameraId + ", mSourceModuleId = " + mSourceModuleId);
        } else {
            Log2.info(logger, "launchCameraActivity with default lauunch flow");
        }
        startActivity(intent);
        finish();
    }

    /**
     * Pins the font scale and density to the DisplayUtil values on every lookup, so system font
     * size or display size changes do not resize this screen. The configuration is written, and
     * updateConfiguration called, only when either value differs; an already pinned configuration
     * comes back untouched.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != DisplayUtil.getScale() || res.getConfiguration().densityDpi != DisplayUtil.getDefaultDisplayDensity()) {
            res.getConfiguration().fontScale = DisplayUtil.getScale();
            res.getConfiguration().densityDpi = DisplayUtil.getDefaultDisplayDensity();
            res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * The mounted state is stored and the save path refreshed only on the main thread, only while
     * the activity is not finishing, and only if the fragment exists. Otherwise the change is
     * dropped, and the next fragment resume reads the state from VolumeManager again.
     */
    @Override
    public void onVolumeChanged(boolean removableMounted, String volumeName) {
        Log2.info(logger, "onVolumeChanged = removableVolumeMounted : " + removableMounted
                + ", volumeName = " + volumeName);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (settingsFragment != null) {
                    removableVolumeMounted = removableMounted;
                    settingsFragment.updateSavePathPreference();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Uses the same two comparisons as getResources. Changes to any other configuration field
        // skip the re-pinning and go straight to super.
        if (newConfig.fontScale != DisplayUtil.getScale() || newConfig.densityDpi != DisplayUtil.getDefaultDisplayDensity()) {
            // getResources() re-applies the fixed font scale and density
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        LinearLayout rootLayout = (LinearLayout)findViewById(R.id.camera_setting_root);
        rootLayout.requestFocus();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; its clicks reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        isSecureCamera = intent.getBooleanExtra("secure_camera", false);
        if (isSecureCamera) {
            setShowWhenLocked(true);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // The S-and-later overload passes RECEIVER_NOT_EXPORTED, so other apps cannot send to
            // this receiver, while the system's screen off and user present broadcasts still
            // arrive. Earlier releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                registerReceiver(finishReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(finishReceiver, filter);
            }
            filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                registerReceiver(finishReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(finishReceiver, filter);
            }
            // Set only after both registerReceiver calls have returned.
            synchronized (receiverRegistered) {
                receiverRegistered.set(true);
            }
        }
        // When this extra is absent, the flag stays false and both ids keep -1, so back and up
        // just finish the activity.
        if (getIntent().getBooleanExtra("launch_from_secure", false)) {
            mLaunchFromSecure = true;
            mSourceCameraId = getIntent().getIntExtra("source_camera_id", -1);
            mSourceModuleId = getIntent().getIntExtra("source_module_id", -1);
        }
        Log2.info(logger, "onCreate: mLaunchFromSecure = " + mLaunchFromSecure
                + ", mSourceCameraId = " + mSourceCameraId + ", mSourceModuleId = " + mSourceModuleId);
        // On recreation the fragment manager restores the old fragment as well; the replace below
        // swaps it for this new one.
        settingsFragment = new SettingsFragment();
        Bundle args = new Bundle();
        // All intent extras are passed to the fragment, including pref_screen_extra and
        // is_capture_intent. key_intent_action is always added and is never null, so the
        // action.equals call in onCreate cannot hit a null action for fragments created here.
        if (getIntent().getExtras() != null) {
            args = getIntent().getExtras();
        }
        String action = "";
        if (getIntent().getAction() != null) {
            action = getIntent().getAction();
        }
        args.putString("key_intent_action", action);
        settingsFragment.setArguments(args);
        // commit() is asynchronous, so the fragment's onCreate, and with it the preference tree,
        // runs after this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, settingsFragment).commit();
        // Registered last and removed in onDestroy; from here on, volume changes reach
        // onVolumeChanged.
        VolumeManager.getInstance().addListener(this);
    }

    /**
     * Unregisters the screen receivers only if onCreate registered them, and removes the volume
     * listener before the parent destroy runs.
     */
    @Override
    protected void onDestroy() {
        boolean registered;
        synchronized (receiverRegistered) {
            registered = receiverRegistered.get();
        }
        if (registered) {
            unregisterReceiver(finishReceiver);
        }
        VolumeManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Only the back key reaches the default handling. Every other key press, volume keys included,
     * is reported as handled and does nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Back is acted on at key up. With mLaunchFromSecure, the camera is restarted in a fresh task
     * instead of the default back handling. Other keys are swallowed, as in onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mLaunchFromSecure) {
                    launchCameraActivity(false);
                    return true;
                }
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * The up arrow behaves like back: it restarts the camera when launched from secure mode and
     * otherwise finishes. Other items go to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mLaunchFromSecure) {
                    launchCameraActivity(false);
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment asks for location permissions through the activity's requestPermissions, so the
     * result lands here. It is passed on after the parent handler runs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        settingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Passed on to the fragment, which acts only on request code 1000.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        settingsFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Owns the preference tree. onCreate inflates and prunes it. onResume registers for shared
     * preference changes and refreshes the dynamic parts. onSharedPreferenceChanged keeps the HDR,
     * save path and long press summaries current and starts the location flow. onPause and
     * onDestroy undo the setup. Lookups through the overridden getPreferenceScreen see only the
     * sub-screen named by prefScreenKey, while findPreference goes through the preference
     * manager's root screen.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private static final Log2.LogTag logger = new Log2.LogTag("SettingsFragment");

        /**
         * Null unless the arguments carried pref_screen_extra and the action was not
         * LOCATION_SETTINGS. When set, getPreferenceScreen returns the nested screen with this
         * key, and the activity title becomes that screen's title.
         */
        private String prefScreenKey;

        // preference key to preference summary mapping
        public HashMap<String, CharSequence> preferenceSummaries;

        /**
         * Taken from the screen in onCreate and set to null in onDestroy. onResume, onPause,
         * updateSummaries and updateWatermarkPreference all use it in between.
         */
        private SharedPreferences sharedPreferences;

        /**
         * Comes from the is_capture_intent argument and is false otherwise. When true,
         * removeUnsupportedVideoPreferences drops the image storage format entry.
         */
        private boolean captureIntent;

        /**
         * Looked up once in onCreate, where its toggle listener is set; onResume copies the stored
         * value into it.
         */
        private SlipeSwitchPreference watermarkPreference;

        /**
         * Fetched in onCreate only when arguments exist. It is then told about resume and pause
         * and read for the brightness switch. Every use checks for null, and onDestroy clears it.
         */
        private ScreenBrightnessController screenBrightnessController;

        /**
         * Lets the anonymous dialog callbacks below turn the location tag off on this fragment.
         */
        static void applyRecordLocation(SettingsFragment settingsFragment, boolean enabled) {
            settingsFragment.setRecordLocation(enabled);
        }

        static Log2.LogTag getLogger() {
            return logger;
        }

        /**
         * Reached through the activity's forwarding. For request code 1000, if location services
         * are still disabled on return, the location tag is switched off. A location service that
         * is now enabled leaves the tag as it is.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode,
                                      Intent data) {
            Log2.info(logger, "onActivityResult : requestCode = " + requestCode);
            if (requestCode == 1000) {
                if (!CameraUtil.isLocationEnabled(getContext())) {
                    // Location services are still off, so turn off the location tag
                    setRecordLocation(false);
                }
            }
        }

        /**
         * Handles request code 1 only, and returns early on null arrays. One denial is enough to
         * count as not granted. An empty grantResults counts as not granted.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                int[] grantResults) {
            Log2.info(logger, "onRequestPermissionsResult : requestCode = " + requestCode);
            if (grantResults == null || permissions == null) {
                return;
            }

            if (requestCode == 1) {
                // Starts true only for a non-empty array, and any denial then turns it false. For
                // example, {GRANTED, DENIED} gives false and opens the services dialog, while
                // {GRANTED, GRANTED} goes on to checkLocationServices.
                boolean permissionGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (PackageManager.PERMISSION_DENIED == result) {
                        permissionGranted = false;
                        break;
                    }
                }
                if (!permissionGranted) {
                    // Raised before the dialog opens, so the onResume that follows this result
                    // skips requestLocationPermission. Both callbacks lower it, and the second
                    // also turns the location tag off.
                    CameraSettingsActivity.getPermissionDialogShowing().set(true);
                    CameraUtil.showLocationServicesDialogWithCallbacks(getActivity(),
                        new Runnable() {
                            @Override
                            public void run() {
                                CameraSettingsActivity.getPermissionDialogShowing().set(false);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                CameraSettingsActivity.getPermissionDialogShowing().set(false);
                                applyRecordLocation(SettingsFragment.this, false);
                            }
                        });
                } else {
                    checkLocationServices();
                }
            }
        }

        /**
         * Walks the group depth first and records each keyed leaf's summary as inflated; groups
         * themselves are not recorded. onCreate calls it after the flag-based removals, on the
         * screen that getPreferenceScreen returns. Removed entries, and with a sub-screen
         * everything outside it, are therefore left out. updateSummaries later puts these saved
         * texts back. A repeated key keeps the last summary seen.
         */
        private void collectPreferenceSummaries(PreferenceGroup preferenceGroup) {
            for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
                Preference pref = preferenceGroup.getPreference(i);
                if (pref instanceof PreferenceGroup) {
                    collectPreferenceSummaries((PreferenceGroup) pref);
                } else {
                    if (pref.getKey() != null) {
                        preferenceSummaries.put(pref.getKey(), pref.getSummary());
                    }
                }
            }
        }

        /**
         * Returns without change when the fragment has no context. The category is added to the
         * screen getPreferenceScreen returns, which may be a sub-screen.
         */
        private void addIqDebugPreferences() {
            final Context c = getContext();
            if (c == null) {
                return;
            }
            PreferenceCategory pc = new PreferenceCategory(c);
            pc.setTitle("IQ Debug");
            PreferenceScreen ps = getPreferenceScreen();
            ps.addPreference(pc);
            ManagedSwitchPreference switchPref = new ManagedSwitchPreference(c);
            switchPref.setTitle("Force enable raw hdr");
            switchPref.setKey("pref_raw_hdr_force_enable_key");
            pc.addPreference(switchPref);
        }

        /**
         * The category is added even when the flash shot check fails, in which case it stays
         * empty. Otherwise it gets three text fields and one switch. Each text validator rejects
         * the change when parsing fails or the number is out of range. For the burst count, "0" is
         * rejected as below 1 and "abc" through the caught NumberFormatException. The delay
         * accepts "0" and rejects only negatives.
         */
        private void addIqTuningDebugPreferences() {
            final Context c = getContext();
            if (c == null) {
                return;
            }

            PreferenceCategory pc = new PreferenceCategory(c);
            pc.setTitle("IQ Tuning Debug");
            PreferenceScreen ps = getPreferenceScreen();
            ps.addPreference(pc);

            // uranus burstshot
            if (!FeatureFlags.getInstance().isSupportedAtLeast(
                    "com.hmdglobal.feature.camera.FLASH_SHOT_MODE_SUPPORTED",
                    1001)) {
                return;
            }
            ManagedEditTextPreference valueNum = new ManagedEditTextPreference(c);
            valueNum.setTitle("uranus - flash_shot_burst_num");
            valueNum.setKey("pref_force_flash_burst_num_key");
            valueNum.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        int number = Integer.valueOf((String) newValue);
                        if (number < 1) {
                            Log2.error(logger, "parsing pref_force_flash_burst_num error: " +
                                    "input value less than 1.");
                            return false;
                        }
                    } catch (Exception e) {
                        Log2.error(logger, "parsing pref_force_flash_burst_num error: " +
                                e);
                        return false;
                    }
                    return true;
                }
            });
            pc.addPreference(valueNum);

            ManagedEditTextPreference valueDelay = new ManagedEditTextPreference(c);
            valueDelay.setTitle("uranus - flash_shot_burst_delay");
            valueDelay.setKey("pref_force_flash_burst_delay_key");
            valueDelay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        // Parsed as a long, unlike the other two fields, and zero is allowed.
                        long number = Long.valueOf((String) newValue);
                        if (number < 0) {
                            Log2.error(logger, "parsing pref_force_flash_burst_delay error: " +
                                    "input value less than 0.");
                            return false;
                        }
                    } catch (Exception e) {
                        Log2.error(logger, "parsing pref_force_flash_burst_delay error: " +
                                e);
                        return false;
                    }
                    return true;
                }
            });
            pc.addPreference(valueDelay);

            ManagedSwitchPreference switchPref = new ManagedSwitchPreference(c);
            switchPref.setTitle("uranus - flash_shot_burst_block_flag");
            switchPref.setKey("pref_force_flash_burst_block_flag_key");
            // The switch starts from the tuning object's stableDetectEnable. With IQ tuning debug
            // enabled, restoreSettingsAndExit copies quickThumbEnable into that field.
            switchPref.setChecked(UITuningController.getInstance().getUiTuning().stableDetectEnable);
            pc.addPreference(switchPref);

            ManagedEditTextPreference valueSessionLimit = new ManagedEditTextPreference(c);
            valueSessionLimit.setTitle("uranus - flash_shot_burst_session_limit");
            valueSessionLimit.setKey("pref_force_flash_burst_session_limit_key");
            valueSessionLimit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        int number = Integer.valueOf((String) newValue);
                        if (number < 1) {
                            Log2.error(logger, "parsing flash_shot_burst_session_limit error: " +
                                    "input value less than 1.");
                            return false;
                        }
                    } catch (Exception e) {
                        Log2.error(logger, "parsing flash_shot_burst_session_limit error: " +
                                e);
                        return false;
                    }
                    return true;
                }
            });
            pc.addPreference(valueSessionLimit);
        }

        /**
         * There are four outcomes. If both permissions are granted, the location services check
         * runs. If a rationale should be shown for either permission, the consent dialog runs with
         * request code 1. Outside the secure camera, both permissions are requested with code 1
         * and the result reaches onRequestPermissionsResult. In the secure camera nothing is
         * requested and the location tag is turned off.
         */
        private void requestLocationPermission() {
            if ((getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) &&
            (getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {
                checkLocationServices();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Raised so that onResume does not start the flow again while this dialog is
                // pending. The first callback only lowers it; the second also turns the location
                // tag off.
                CameraSettingsActivity.getPermissionDialogShowing().set(true);
                CameraUtil.showLocationConsentDialog(getActivity(),
                    new Runnable() {
                        @Override
                        public void run() {
                            CameraSettingsActivity.getPermissionDialogShowing().set(false);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            CameraSettingsActivity.getPermissionDialogShowing().set(false);
                            applyRecordLocation(SettingsFragment.this, false);
                        }
                    }, 1);
            } else if (!CameraSettingsActivity.isSecureCamera()) {
                // Requested through the activity, so the result reaches
                // CameraSettingsActivity.onRequestPermissionsResult and is forwarded to this
                // fragment with request code 1.
                getActivity().requestPermissions(new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            } else {
                setRecordLocation(false);
            }
        }

        /**
         * Acts only when location services are off, and the dialog's callback then turns the
         * location tag off. This dialog does not raise the shared dialog flag.
         */
        private void checkLocationServices() {
            if (!CameraUtil.isLocationEnabled(getContext())) {
                CameraUtil.showLocationServicesDialog(getActivity(),
                    new Runnable() {
                        @Override
                        public void run() {
                            applyRecordLocation(SettingsFragment.this, false);
                        }
                    });
            }
        }

        /**
         * Closes the dialog shown under the same tag that onDisplayPreferenceDialog uses. An IllegalArgumentException from
         * the close is ignored.
         */
        private void dismissPreferenceDialog() {
            try {
                Fragment dialog = getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
                // instanceof is false for null, so when no dialog is present nothing happens.
                if (dialog instanceof DialogFragment) {
                    ((DialogFragment)dialog).dismiss();
                }
            } catch (IllegalArgumentException ignored) {
                // Dismissing may fail with IllegalArgumentException; it is ignored.
            }
        }

        /**
         * Depth first: each group's children are handled before the group itself is passed on.
         * updateVideoQualityEntries ignores anything that is not a ListPreference, groups
         * included.
         */
        private void updateVideoQualityEntriesRecursively(PreferenceGroup pg) {
            for (int i = 0; i < pg.getPreferenceCount(); i++) {
                Preference pref = pg.getPreference(i);
                if (pref instanceof PreferenceGroup) {
                    updateVideoQualityEntriesRecursively((PreferenceGroup) pref);
                }
                updateVideoQualityEntries(pref);
            }
        }

        /**
         * Only the back and front quality keys are changed; any other list returns at once. The
         * key picks a camera id string, which is parsed as the profile id. A camera with that
         * profile gets the full HD lists, otherwise the HD lists, and each includes 60fps entries
         * only if isFpsRangeSupported accepts that size and frame rate range. For example, a back
         * camera that has the profile but fails the full HD check gets the full HD list without
         * 60fps. Only the labels change; entry values stay.
         */
        private void updateVideoQualityEntries(Preference pref) {
            if (!(pref instanceof ListPreference)) {
                return;
            }
            ListPreference qualityPreference = (ListPreference) pref;
            int defaultValueId;
            if (qualityPreference.getKey().equals("pref_video_quality_index_back_key")) {
                defaultValueId = R.string.pref_camera_id_entry_back_value;
            } else if (qualityPreference.getKey().equals("pref_video_quality_index_front_key")) {
                defaultValueId = R.string.pref_camera_id_entry_front_value;
            } else {
                return;
            }
            String cameraId = getString(defaultValueId);
            // The camera id string must be numeric, or parseInt throws NumberFormatException.
            int profileID = Integer.parseInt(cameraId);
            int videoQualityEntryId;
            if (VideoUtils.hasProfile(profileID)) {
                videoQualityEntryId = VideoUtils.isFpsRangeSupported(cameraId,
                        VideoUtils.fhdSize, VideoUtils.frameRateRange) ?
                        R.array.pref_video_fhd_quality_index_entries :
                        R.array.pref_video_fhd_quality_index_entries_without_60fps;
            } else {
                videoQualityEntryId = VideoUtils.isFpsRangeSupported(cameraId,
                        VideoUtils.hdSize, VideoUtils.frameRateRange) ?
                        R.array.pref_video_hd_quality_index_entries :
                        R.array.pref_video_hd_quality_index_entries_without_60fps;
            }
            qualityPreference.setEntries(videoQualityEntryId);
            // Set after setEntries, so the summary shows the current value's label from the new
            // array.
            qualityPreference.setSummary(qualityPreference.getEntry());
        }

        /**
         * Searches the given screen, its nested screens and the screens inside its groups
         * for the screen with the given key; returns null if there is none.
         */
        private PreferenceScreen findPreferenceScreen(PreferenceScreen preference, String key) {
            // key must not be null; getPreferenceScreen only calls this with a non-null prefScreenKey.
            if (key.equals(preference.getKey())) {
                return preference;
            }

            // Children are checked in order and the first match wins. Plain groups are searched
            // one level deep for screens.
            for (int i = 0; i < preference.getPreferenceCount(); ++i) {
                Preference p = preference.getPreference(i);
                if (p instanceof PreferenceScreen) {
                    PreferenceScreen ps = findPreferenceScreen((PreferenceScreen) p, key);
                    if (ps != null) {
                        return ps;
                    }
                } else if (p instanceof PreferenceGroup) {
                    PreferenceGroup group = (PreferenceGroup) p;
                    for (int j = 0; j < group.getPreferenceCount(); j++) {
                        Preference child = group.getPreference(j);
                        if (child instanceof PreferenceScreen) {
                            PreferenceScreen ps = findPreferenceScreen((PreferenceScreen) child, key);
                            if (ps != null) {
                                return ps;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Dismisses the dialog first, then relaunches: SecureCameraActivity in secure mode,
         * otherwise CameraActivity through restoreSettingsAndExit.
         */
        private void onRestoreConfirmed(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (CameraSettingsActivity.isSecureCamera()) {
                launchSecureCameraAndExit();
            } else {
                restoreSettingsAndExit();
            }
        }

        /**
         * Calls prepareForRelaunch. Then, only with IQ tuning debug enabled, it copies the four
         * quickThumb tuning values back into their stableDetect counterparts. After that it
         * replaces the task with CameraActivity using the same flags as launchCameraActivity but
         * no extras, and finishes the settings activity.
         */
        private void restoreSettingsAndExit() {
            CameraUtil.prepareForRelaunch(getActivity());
            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_TUNING_DEBUG")) {
                UITuningController.getInstance().getUiTuning().stableDetectCount =
                        UITuningController.getInstance().getUiTuning().quickThumbThresholdCount;
                UITuningController.getInstance().getUiTuning().stableDetectIntervalMs =
                        UITuningController.getInstance().getUiTuning().quickThumbIntervalMs;
                UITuningController.getInstance().getUiTuning().stableDetectEnable =
                        UITuningController.getInstance().getUiTuning().quickThumbEnable;
                UITuningController.getInstance().getUiTuning().stableDetectLevel =
                        UITuningController.getInstance().getUiTuning().quickThumbLevel;
                Log2.debug(logger, "recover value change of IQ tuning debug.");
            }
            Intent relaunchIntent = new Intent(getActivity(), CameraActivity.class);
            relaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(relaunchIntent);
            getActivity().finish();
        }

        /**
         * Unlike restoreSettingsAndExit, no task flags are set and the tuning values are left
         * alone. SecureCameraActivity is started in the current task, and this activity finishes.
         */
        private void launchSecureCameraAndExit() {
            CameraUtil.prepareForRelaunch(getActivity());
            Intent relaunchIntent = new Intent(getActivity(), SecureCameraActivity.class);
            startActivity(relaunchIntent);
            getActivity().finish();
        }

        /**
         * Tries a direct removal first, then recurses into each child group and stops at the first
         * success. A null group or preference is logged and returns false. A preference found
         * nowhere also returns false, so a later call for an already removed entry returns false.
         */
        private boolean removePreference(PreferenceGroup parentPreference, Preference preference) {
            if (parentPreference == null) {
                Log2.debug(logger, "attempting to delete from null preference group");
                return false;
            }
            if (preference == null) {
                Log2.debug(logger, "attempting to delete null preference");
                return false;
            }
            // search through this tree to find the item to remove
            // return true if the item is found and deleted.
            boolean removedSuccessfully = parentPreference.removePreference(preference);
            if (removedSuccessfully) {
                return true;
            }
            for (int i = 0; i < parentPreference.getPreferenceCount(); ++i) {
                Preference child = parentPreference.getPreference(i);
                if (child instanceof PreferenceGroup) {
                    removedSuccessfully = removePreference((PreferenceGroup) child, preference);
                    if (removedSuccessfully) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The intent carries the screen key as pref_screen_extra. A CameraSettingsActivity started
         * with it shows only that screen, through onCreate and getPreferenceScreen.
         */
        private void launchSubScreen(PreferenceScreen preference) {
            Intent intent = new Intent(getActivity(), CameraSettingsActivity.class);
            intent.putExtra("pref_screen_extra", preference.getKey());
            intent.putExtra("secure_camera", CameraSettingsActivity.isSecureCamera());
            // With an intent set, a click on this screen starts a new settings activity rather
            // than opening the screen in place. The secure flag travels with it, so in secure mode
            // the new activity also shows over the lock screen and registers its receivers.
            preference.setIntent(intent);
        }

        /**
         * A screen brightness of -1 lets the window follow the system brightness. True applies the
         * controller's aggressive value, for example 0.8 if that is what it returned. Without an
         * activity nothing is applied. Every path returns true, so the switch change is kept.
         */
        private boolean applyAggressiveBrightness(float brightness, Preference p, Object newValue) {
            if (getActivity() == null)
                return true;
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams layout = window.getAttributes();
            if (!(Boolean)newValue) {
                layout.screenBrightness = -1;
            } else {
                layout.screenBrightness = brightness;
            }
            Log2.info(logger, "onPreferenceChange, aggressive: " + newValue
                    + ", brightness: " + layout.screenBrightness);
            window.setAttributes(layout);
            return true;
        }

        /**
         * Intentionally empty; the preference tree is built in onCreate.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        /**
         * Order matters. Arguments are read first, so getPreferenceScreen knows the sub-screen.
         * Then the XML is inflated and flag-controlled entries are removed. Only after that are
         * summaries collected, so removed entries are not recorded for updateSummaries. The debug
         * categories and the mirror move come after the collection.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            BaseBundle extras = getArguments();
            if (extras != null) {
                String action = extras.getString("key_intent_action");
                if (screenBrightnessController == null) {
                    Log2.info(logger, "init mScreenBrightnessController");
                    screenBrightnessController = ScreenBrightnessController.getInstance();
                }
                // For the location settings action, the screen key and capture flag are ignored,
                // so the full tree is shown and captureIntent is false.
                if (action.equals("com.android.camera.action.LOCATION_SETTINGS")) {
                    captureIntent = false;
                } else {
                    prefScreenKey = extras.getString("pref_screen_extra");
                    captureIntent = extras.getBoolean("is_capture_intent");
                }
            }

            // Exactly one of the two XML trees is inflated, chosen by the video watermark flag.
            if (FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.ENABLE_WATERMARK_VIDEO_SUPPORTED")) {
                addPreferencesFromResource(R.xml.camera_video_watermark_preferences);
            } else {
                addPreferencesFromResource(R.xml.camera_preferences);
            }

            if (!TextUtils.isEmpty(prefScreenKey)) {
                // The sub-screen is found from the root, and its title is shown in the activity's
                // toolbar.
                PreferenceScreen ps = (PreferenceScreen) findPreference(prefScreenKey);
                getActivity().setTitle(ps.getTitle());
            }

            // The AI scene preference is removed whatever the feature flag says
            FeatureFlags.getInstance().isSupported(
                    "com.hmdglobal.feature.camera.AI_SCENE_SUPPORTED");
            ((PreferenceGroup) findPreference("pref_group_photo_key"))
                    .removePreference(findPreference("pref_camera_ai_scene_key"));

            // Each unsupported feature below removes its entry from the photo group.
            if (!FeatureFlags.getInstance().isSupported(
                    "com.hmdglobal.feature.camera.QRCODE_SUPPORTED")) {
                ((PreferenceGroup) findPreference("pref_group_photo_key"))
                        .removePreference(findPreference("pref_camera_qrcode_scan_key"));
            }

            if (!FeatureFlags.getInstance().isSupported(
                    "com.hmdglobal.feature.camera.AUTO_NIGHT_IN_HAL_SUPPORTED")) {
                ((PreferenceGroup) findPreference("pref_group_photo_key"))
                        .removePreference(findPreference("pref_camera_auto_night_enable_key"));
            }
            if (!FeatureFlags.getInstance().isSupported(
                    "com.hmdglobal.feature.camera.MANUAL_IMAGE_ADJUSTMENT_SUPPORTED")) {
                ((PreferenceGroup) findPreference("pref_group_photo_key"))
                        .removePreference(findPreference("pref_camera_manual_adj_enable_key"));
            }
            // Without flash shot support at level 1001 or above, the long press list is cut to two
            // choices, video recording and burst, with video recording as the default.
            if(!FeatureFlags.getInstance().isSupportedAtLeast(
                    "com.hmdglobal.feature.camera.FLASH_SHOT_MODE_SUPPORTED", 1001)) {
                final CharSequence[] longPressShutterEntries = {
                        getContext().getString(R.string.pref_camera_long_press_on_shutter_entry_0),
                        getContext().getString(R.string.pref_camera_long_press_on_shutter_entry_1)
                };
                final CharSequence[] longPressShutterEntryValues = {
                        getContext().getString(R.string.pref_camera_long_press_on_shutter_record_video),
                        getContext().getString(R.string.pref_camera_long_press_on_shutter_burstshots)
                };
                ListPreference longPressOnShutterPreference = (ListPreference)(((PreferenceGroup) findPreference("pref_group_photo_key"))
                        .findPreference("pref_camera_long_press_on_shutter_key"));
                if (longPressOnShutterPreference != null) {
                    longPressOnShutterPreference.setEntries(longPressShutterEntries);
                    longPressOnShutterPreference.setEntryValues(longPressShutterEntryValues);
                    longPressOnShutterPreference.setDefaultValue(getContext()
                            .getString(R.string.pref_camera_long_press_on_shutter_record_video));
                    if (longPressOnShutterPreference.getValue() != null
                            && longPressOnShutterPreference.getValue().equalsIgnoreCase(getContext()
                            .getString(R.string.pref_camera_long_press_on_shutter_flashshot))) {
                        // A stored flash shot value is replaced by the entry whose index is the
                        // record video value string parsed as an int, so that string must be a
                        // valid index into the two entries.
                        longPressOnShutterPreference.setValueIndex(Integer.parseInt(getContext()
                                .getString(R.string.pref_camera_long_press_on_shutter_record_video)));
                    }
                }
            }
            // Ozo audio is removed when the feature is off or its effect is unsupported; either
            // check failing is enough.
            if (!OzoManager.isFeatureEnabled() || !OzoManager.isEffectSupported()) {
                ((PreferenceGroup) findPreference("pref_group_video_key")).removePreference(findPreference("pref_ozo_audio_key"));
            }
            // Spirit level is removed when ENABLE_MORE_SETTING is on or spirit level is
            // unsupported. ENABLE_MORE_SETTING also removes grid lines and the video resolution
            // screen. onResume checks the same flag before it looks up that screen.
            boolean isEnableMoreSetting = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING");
            if (isEnableMoreSetting || !FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.ENABLE_SPIRIT_LEVEL")) {
                ((PreferenceGroup) findPreference("pref_group_general_key")).removePreference(findPreference("pref_camera_spirit_level"));
            }
            if (isEnableMoreSetting) {
                ((PreferenceGroup) findPreference("pref_group_general_key")).removePreference(findPreference("pref_camera_grid_lines"));
                ((PreferenceGroup) findPreference("pref_group_video_key")).removePreference(findPreference("pref_video_resolution_screen"));
            }

            // Read after the pruning above; collectPreferenceSummaries then records summaries only
            // for entries still present.
            sharedPreferences = getPreferenceScreen().getSharedPreferences();
            preferenceSummaries = new HashMap<String, CharSequence>();
            collectPreferenceSummaries(getPreferenceScreen());
            watermarkPreference = (SlipeSwitchPreference) findPreference("pref_water_mark_key");
            // The toggle listener is attached once here; onResume only sets the checked state.
            watermarkPreference.setOnCheckedChangeListener(new WatermarkToggleListener());

            SlipeSwitchPreference hdrSwitchPref = (SlipeSwitchPreference)findPreference("pref_camera_hdr_switch_key");
            // With ENABLE_MORE_SETTING, the HDR switch is removed and gets no listener.
            // updateSummaries and onSharedPreferenceChanged check the same flag before touching
            // it.
            if (isEnableMoreSetting) {
                ((PreferenceGroup) findPreference("pref_group_photo_key")).removePreference(hdrSwitchPref);
            } else {
                hdrSwitchPref.setOnCheckedChangeListener(new HdrSwitchListener(getContext(), sharedPreferences));
            }

            // Debug categories are added after the summaries were collected, so updateSummaries
            // leaves their summaries alone.
            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_DEBUG")) {
                addIqDebugPreferences();
            }

            // Remove setting not supported by device
            if (!FeatureFlags.getInstance().isSupported(
                    "com.hmdglobal.feature.camera.AGGRESSIVE_BACKLIGHT_CONTROL_SUPPORTED")) {
                ((PreferenceGroup) findPreference("pref_group_general_key"))
                        .removePreference(findPreference("pref_camera_aggressive_brightness_key"));
            }

            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_TUNING_DEBUG")) {
                addIqTuningDebugPreferences();
            }

            // The mirror switch keeps its key but moves from the photo group to the general group
            // with a new title. Its key was recorded before the move, and updateSummaries finds it
            // in the new group and gives it the mirror summary.
            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.VIDEO_RECORD_MIRROR_SUPPORTED")) {
                ManagedSwitchPreference switchPref = (ManagedSwitchPreference) findPreference("pref_camera_mirror_key");
                switchPref.setTitle(R.string.pref_front_camera_mirror_title);
                PreferenceGroup photoGroup = (PreferenceGroup)findPreference("pref_group_photo_key");
                photoGroup.removePreference(photoGroup.findPreference("pref_camera_mirror_key"));
                PreferenceGroup generalGroup = (PreferenceGroup)findPreference("pref_group_general_key");
                generalGroup.addPreference(switchPref);
            }
        }

        /**
         * While prefScreenKey is set, every caller of getPreferenceScreen inside this fragment gets the nested
         * screen with that key instead of the root. A missing key throws RuntimeException rather
         * than returning null.
         */
        @Override
        public PreferenceScreen getPreferenceScreen() {
            PreferenceScreen ps = super.getPreferenceScreen();
            // Without a screen key, or before a tree exists, the root, or null, is returned as is.
            if (prefScreenKey == null || ps == null) {
                return ps;
            }

            // Looked up on every call, so the result reflects removals and additions made in the
            // tree since.
            ps = findPreferenceScreen(ps, prefScreenKey);
            if (ps == null) {
                throw new RuntimeException("key " + prefScreenKey + " not found");
            }

            return ps;
        }

        /**
         * The dialog flag is read once at the start of resume. The shared preference listener is
         * registered before the summaries are refreshed, and it is unregistered in onPause.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (screenBrightnessController != null) {
                Log2.info(logger, "mScreenBrightnessController onResume");
                screenBrightnessController.onResume(getActivity());
            }

            boolean dialogShowing = CameraSettingsActivity.getPermissionDialogShowing().get();

            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            // Runs on each resume; entries already removed are not found again, and nothing
            // changes.
            removeUnsupportedVideoPreferences();

            // Refreshed from VolumeManager before updateSummaries, which can reach
            // updateSavePathPreference through the save path key.
            removableVolumeMounted = VolumeManager.getInstance().isRemovableAvailable();

            // updateSummaries will pass through categories and ensure that
            // dynamic summary values are set.
            updateSummaries();
            updateWatermarkPreference();
            updateAggressiveBrightnessPreference();

            boolean isEnableMoreSetting = FeatureFlags.getInstance()
                    .isSupported("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING");
            // The video resolution screen exists only without ENABLE_MORE_SETTING; onCreate removes it
            // otherwise.
            if (!isEnableMoreSetting) {
                PreferenceScreen videoResolutionScreen = (PreferenceScreen) findPreference("pref_video_resolution_screen");
                // Gives the video resolution screen its own settings activity, then refreshes the
                // two quality lists inside it.
                launchSubScreen(videoResolutionScreen);
                updateVideoQualityEntriesRecursively(videoResolutionScreen);
            }

            // The flow starts only when the stored location tag is true and no location dialog was
            // flagged as this resume began. For example, after a denial,
            // onRequestPermissionsResult raises the flag before this resume, so no second request
            // follows.
            if (SettingsStore.toBoolean(sharedPreferences.getString("pref_camera_recordlocation_key",
                    getString(R.string.pref_camera_record_location_default)))
                    && !dialogShowing) {
                requestLocationPermission();
            }
        }

        public boolean isCaptureIntent() {
            return captureIntent;
        }

        /**
         * Only one preference dialog at a time: a request made while a dialog with the shared tag
         * exists is dropped. Lists open in AlertDialogFragment, which gets the key and this
         * fragment as its target; other dialogs use the parent's handling.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference p) {
            if (getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null) {
                return;
            }
            if (p instanceof ListPreference) {
                final AlertDialogFragment dialogFrag = AlertDialogFragment.newInstance(p.getKey());
                dialogFrag.setTargetFragment(this, 0);
                dialogFrag.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(p);
            }
        }

        /**
         * Does nothing without an activity. OK leads to onRestoreConfirmed and the relaunch; the
         * negative button only dismisses. The width is adjusted after show().
         */
        private void showRestoreDialog() {
            final SettingsFragment fragment = this;
            final FragmentActivity activity = getActivity();
            if(activity == null){
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.setting_group_reset)
                .setMessage(getResources().getString(R.string.restore_settings_dialog_msg))
                .setPositiveButton(R.string.alert_storage_dialog_ok,
                (dlg, which) -> { fragment.onRestoreConfirmed(dlg, which); })
                .setNegativeButton(R.string.restore_settings_dialog_no,
                (dlg, which) -> { onRestoreCancelled(dlg, which); }).show();
            DisplayUtil.resizeDialogWidth(dialog, getResources());
        }

        private static void onRestoreCancelled(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * The restore entry is consumed here and opens the confirmation dialog. All other clicks,
         * including sub-screens carrying intents, go to the parent.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if ("pref_camera_restore_setting".equals(preference.getKey())) {
                showRestoreDialog();
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        /**
         * Skipped once the fragment is detached. Any open preference dialog is closed first. With
         * a removable volume, the list is enabled and shows its selected entry; without one, it is
         * disabled and shows the phone label whatever value is stored.
         */
        public void updateSavePathPreference() {
            if (isDetached()) {
                return;
            }
            ListPreference lp = (ListPreference) findPreference("pref_camera_savepath_key");
            if (lp != null) {
                dismissPreferenceDialog();
                lp.setEnabled(removableVolumeMounted);
                lp.setSummary(removableVolumeMounted ? lp.getEntry()
                        : getContext().getString(R.string.pref_camera_savepath_entry_phone));
            }
        }

        /**
         * Goes over the keys recorded in onCreate. Save path, long press, HDR and mirror each get their
         * own summary rule; every other key gets back its original summary.
         */
        public void updateSummaries() {
            // Keys come from the map, but lookup is limited to the current screen; keys not found
            // there are skipped.
            PreferenceGroup fullGroup = getPreferenceScreen();
            for (String prefKey : preferenceSummaries.keySet()) {
                Preference pref = fullGroup.findPreference(prefKey);
                if (pref == null) {
                    continue;
                }
                if ("pref_camera_savepath_key".equals(prefKey)) {
                    updateSavePathPreference();
                } else if ("pref_camera_long_press_on_shutter_key".equals(prefKey)) {
                    ListPreference lp = (ListPreference) findPreference("pref_camera_long_press_on_shutter_key");
                    lp.setSummary(lp.getEntry());
                } else {
                    boolean isEnableMoreSetting = FeatureFlags.getInstance()
                            .isSupported("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING");
                    // An HDR value other than on, auto or HDR plus leaves the summary as it was.
                    if (!isEnableMoreSetting && "pref_camera_hdr_switch_key".equals(prefKey)) {
                        String prefHdrValue = sharedPreferences.getString("pref_camera_hdr_key",
                                getString(R.string.pref_camera_hdr_default));
                        if (prefHdrValue.equals(getString(R.string.setting_on_value))) {
                            pref.setSummary(R.string.on_hdr_setting);
                        } else if (prefHdrValue.equals(getString(R.string.setting_auto_value))) {
                            pref.setSummary(R.string.auto_hdr_setting);
                        } else if (prefHdrValue.equals(getString(R.string.setting_hdr_plus_value))) {
                            pref.setSummary(R.string.plus_hdr_setting);
                        }
                    } else if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.VIDEO_RECORD_MIRROR_SUPPORTED") &&
                            "pref_camera_mirror_key".equals(prefKey)) {
                        pref.setSummary(R.string.front_camera_mirror_summary);
                    } else {
                        // Every remaining key gets back the summary captured in onCreate,
                        // replacing any summary set since.
                        pref.setSummary(preferenceSummaries.get(prefKey));
                    }
                }
            }
        }

        /**
         * The brightness is read now and captured by the listener, so a value the controller
         * reports later is used only once the next resume re-attaches the listener. The switch is
         * checked from isAdaptiveBrightness.
         */
        public void updateAggressiveBrightnessPreference() {
            if (screenBrightnessController == null)
                return;
            final float brightness = screenBrightnessController.getAggressiveBrightness();
            boolean aggressive = screenBrightnessController.isAdaptiveBrightness();
            CustomSwitchPreference aggressive_switch =
                    (CustomSwitchPreference) findPreference("pref_camera_aggressive_brightness_key");
            if (aggressive_switch != null) {
                aggressive_switch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        return applyAggressiveBrightness(brightness, preference, newValue);
                    }
                });
                aggressive_switch.setChecked(aggressive);
            }
        }

        /**
         * A video group with fewer than two entries is removed as a whole; with one entry left,
         * that entry goes with it. Both removals search from the current screen downward.
         */
        private void removeUnsupportedVideoPreferences() {
            PreferenceGroup videoGroup = (PreferenceGroup) findPreference("pref_group_video_key");
            PreferenceScreen ps = getPreferenceScreen();
            if (videoGroup != null && videoGroup.getPreferenceCount() < 2) {
                removePreference(ps, videoGroup);
            }

            if (isCaptureIntent()) {
                removePreference(ps, findPreference("pref_camera_image_storage_format"));
            }
        }

        /**
         * The lookup goes through the whole tree, so a sub-screen finds the switch too.
         */
        private void setRecordLocation(boolean enabled) {
            PreferenceGroup fullGroup = getPreferenceManager().getPreferenceScreen();
            ManagedSwitchPreference recordLocationPref =
                    (ManagedSwitchPreference) fullGroup.findPreference("pref_camera_recordlocation_key");
            recordLocationPref.setChecked(enabled);
        }

        /**
         * Called for each key change between onResume and onPause. Three cases are handled. HDR
         * changes are handled only when ENABLE_MORE_SETTING is off. For save path and long press,
         * the summary becomes the selected entry. The location tag starts the permission flow when
         * it turns true. Other keys are ignored.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Log2.debug(logger, "onSharedPreferenceChanged: " + key);

            boolean isEnableMoreSetting = FeatureFlags.getInstance()
                    .isSupported("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING");
            if (!isEnableMoreSetting &&
                    ("pref_camera_hdr_key".equals(key) || "pref_camera_hdr_switch_key".equals(key))) {
                SlipeSwitchPreference pref = (SlipeSwitchPreference)findPreference("pref_camera_hdr_switch_key");

                String prefHdrValue = prefs.getString("pref_camera_hdr_key",
                        getString(R.string.pref_camera_hdr_default));

                // With HDR on and the HDR switch true, a back flash mode other than off is
                // rewritten to FlashMode.OFF's value. An empty or already-off value stops here
                // unchanged.
                if (prefHdrValue.equals(getString(R.string.setting_on_value))) {
                    pref.setSummary(R.string.on_hdr_setting);
                    if (prefs.getString("pref_camera_hdr_switch_key",
                            getString(R.string.pref_camera_hdr_switch_default))
                            .equals(getString(R.string.pref_boolean_true))) {
                        final int CAMERA_BACK = 0;
                        final String[] CAMERA_KEYS = new String[] {
                                "pref_camera_flashmode_back_key"
                        };

                        String flash = prefs.getString(CAMERA_KEYS[CAMERA_BACK], null);
                        if (TextUtils.isEmpty(flash)) {
                            return;
                        }
                        String flashModeOff = CameraControl.PhotoRequest.FlashMode.OFF.getValue();
                        if (flashModeOff.equals(flash)) {
                            return;
                        }
                        // commit() writes synchronously and fires this listener again for the
                        // flash key, which matches no case and is ignored.
                        prefs.edit().putString(CAMERA_KEYS[CAMERA_BACK], flashModeOff).commit();
                        Log2.info(logger,"reset flash to off, camera_key: "
                                + CAMERA_KEYS[CAMERA_BACK]);
                    }
                } else if (prefHdrValue.equals(getString(R.string.setting_hdr_plus_value))) {
                    // HDR plus follows the same flash rule as HDR on.
                    pref.setSummary(R.string.plus_hdr_setting);
                    if (prefs.getString("pref_camera_hdr_switch_key",
                            getString(R.string.pref_camera_hdr_switch_default))
                            .equals(getString(R.string.pref_boolean_true))) {
                        final int CAMERA_BACK = 0;
                        final String[] CAMERA_KEYS = new String[] {
                                "pref_camera_flashmode_back_key"
                        };

                        String flash = prefs.getString(CAMERA_KEYS[CAMERA_BACK], null);
                        if (TextUtils.isEmpty(flash)) {
                            return;
                        }
                        String flashModeOff = CameraControl.PhotoRequest.FlashMode.OFF.getValue();
                        if (flashModeOff.equals(flash)) {
                            return;
                        }
                        prefs.edit().putString(CAMERA_KEYS[CAMERA_BACK], flashModeOff).commit();
                        Log2.info(logger,"reset flash to off, camera_key: "
                                + CAMERA_KEYS[CAMERA_BACK]);
                    }
                } else if (prefHdrValue.equals(getString(R.string.setting_auto_value))) {
                    // Auto only updates the summary; the flash mode stays.
                    pref.setSummary(R.string.auto_hdr_setting);
                }
            } else if ("pref_camera_savepath_key".equals(key)
                    || "pref_camera_long_press_on_shutter_key".equals(key)) {
                // The summary becomes the label of the newly selected entry.
                ListPreference lp = (ListPreference) findPreference(key);
                lp.setSummary(lp.getEntry());
            } else if ("pref_camera_recordlocation_key".equals(key)) {
                // Reads the value from the fragment's stored preferences; turning the tag off
                // starts nothing.
                if (SettingsStore.toBoolean(sharedPreferences.getString("pref_camera_recordlocation_key",
                        getString(R.string.pref_camera_record_location_default)))) {
                    requestLocationPermission();
                }
            }
        }

        /**
         * Unregisters the listener registered in onResume, before the parent pause runs.
         */
        @Override
        public void onPause() {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
            // The brightness controller is paused after the parent pause.
            if (screenBrightnessController != null) {
                Log2.info(logger, "mScreenBrightnessController onPause");
                screenBrightnessController.onPause();
            }
        }

        /**
         * The stored value is a string, converted by SettingsStore.toBoolean, and counts as false
         * when missing.
         */
        private void updateWatermarkPreference() {
            boolean value = SettingsStore.toBoolean(sharedPreferences.getString("pref_water_mark_key",
                getString(R.string.pref_boolean_false)));
            watermarkPreference.setChecked(value);
        }

        @Override
        public void onDestroy() {
            // Clears state after onPause has already removed the listener. The brightness
            // controller reference is dropped, not paused again.
            preferenceSummaries.clear();
            sharedPreferences = null;
            if (screenBrightnessController != null) {
                Log2.info(logger, "mScreenBrightnessController onDestroy set to null");
                screenBrightnessController = null;
            }
            super.onDestroy();
        }
    }

    /**
     * Returns the shared flag object itself, so callers read and set it in place.
     */
    static AtomicBoolean getPermissionDialogShowing() {
        return permissionDialogShowing;
    }

    /**
     * Reports the flag from the most recent launch of any instance.
     */
    static boolean isSecureCamera() {
        return isSecureCamera;
    }

    /**
     * Null until that activity's onCreate has run.
     */
    static SettingsFragment getSettingsFragment(CameraSettingsActivity settingsActivity) {
        return settingsActivity.settingsFragment;
    }

    static boolean isRemovableVolumeMounted() {
        return removableVolumeMounted;
    }

    /**
     * Writes the same static flag that updateSavePathPreference reads; the save path is not
     * refreshed here.
     */
    static void setRemovableVolumeMounted(boolean mounted) {
        removableVolumeMounted = mounted;
    }

}

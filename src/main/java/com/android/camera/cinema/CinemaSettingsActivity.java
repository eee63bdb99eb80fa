/*
 * Hosts the cinema-mode settings screen: an options list on one side and a detail pane holding two
 * radio lists, resolution and storage, of which only one is shown at a time. Clicking an option in
 * CinemaOptionsFragment shows the matching list, hides the other and disables the clicked option.
 * Each RadioListFragment writes the chosen entry value to SettingsStore under "default_scope" and
 * redraws its checks when that preference changes while it is resumed. Storage-volume events from
 * VolumeManager update a static mounted flag that the storage list reads to hide or show entries.
 * When opened with launch_from_secure, back and up restart CameraActivity with the source camera
 * and module ids instead of just closing.
 */
package com.android.camera.cinema;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.android.camera.CameraActivity;
import com.android.camera.VolumeManager;
import com.android.camera.settings.SlipeSwitchPreference;
import com.hmdglobal.app.camera.R;

import app.camera3.AppHolder;
import app.camera3.FeatureFlags;

import logging.Log2;

import app.burst.OzoManager;

import app.camera.defaults.CameraDefaults;
import app.camera.defaults.SettingsStore;

import app.camera.util.DisplayUtil;

import app.watermark3.WatermarkToggleListener;

import java.util.ArrayList;
import java.util.List;

public class CinemaSettingsActivity extends AppCompatActivity implements VolumeManager.VolumeListener {
    private static Log2.LogTag LOG = new Log2.LogTag("CinemaSettingsActivity");
    /**
     * optionsFragment lists the cinema options and the fragments below fill the detail pane;
     * storageFragment is the one volume events refresh.
     */
    private CinemaOptionsFragment optionsFragment;
    private RadioListFragment storageFragment;
    private RadioListFragment resolutionFragment;
    /**
     * Static, so the value outlives this activity and is shared with every RadioListFragment that
     * reads it through isRemovableVolumeMounted.
     */
    private static boolean removableVolumeMounted = false;
    private boolean launchFromSecure = false;
    /**
     * Both source ids stay -1 unless the intent carries launch_from_secure, and they are sent back
     * to the camera only on that path.
     */
    private int sourceCameraId = -1;
    private int sourceModuleId = -1;
    /**
     * Bound to the main looper, so volume callbacks are moved onto the main thread before they
     * touch the fragment's views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each call shown passes false, so the source ids are always attached. CLEAR_TASK with
     * NEW_TASK starts the camera in a cleared task, and finish closes this screen.
     */
    private void launchCameraActivity(boolean isDefaultLaunch) {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!isDefaultLaunch) {
            intent.putExtra("launch_from_secure", true);
            intent.putExtra("source_camera_id", sourceCameraId);
            intent.putExtra("source_module_id", sourceModuleId);
            Log2.info(LOG, "launchCameraActivity with mSourceCameraId = " +
                    sourceCameraId + ", mSourceModuleId = " + sourceModuleId);
        } else {
            Log2.info(LOG, "launchCameraActivity with default lauunch flow");
        }
        startActivity(intent);
        finish();
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Forces the font scale and density to the DisplayUtil values. The configuration is
        // changed in place and pushed back only when a value differs, so repeated calls do no
        // extra work.
        if (resources.getConfiguration().fontScale != DisplayUtil.getScale()
                || resources.getConfiguration().densityDpi != DisplayUtil.getDefaultDisplayDensity()) {
            resources.getConfiguration().fontScale = DisplayUtil.getScale();
            resources.getConfiguration().densityDpi = DisplayUtil.getDefaultDisplayDensity();
            resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void onVolumeChanged(final boolean removableVolumeMounted, final String volumeName) {
        Log2.info(LOG, "onVolumeChanged = removableVolumeMounted : " + removableVolumeMounted
                + ", volumeName = " + volumeName);
        // Posted so the work runs on the main thread. It is skipped if the activity is finishing,
        // and the mounted flag is updated only when the storage fragment exists.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (getStorageFragment(CinemaSettingsActivity.this) != null) {
                    setRemovableVolumeMounted(removableVolumeMounted);
                    getStorageFragment(CinemaSettingsActivity.this).updateRadioButtons();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != DisplayUtil.getScale()
                || newConfig.densityDpi != DisplayUtil.getDefaultDisplayDensity()) {
            // Called only for its side effect of resetting scale and density before the framework
            // handles the new configuration.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cinema_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        launchFromSecure = getIntent().getBooleanExtra("launch_from_secure", false);
        if (launchFromSecure) {
            sourceCameraId = getIntent().getIntExtra("source_camera_id", -1);
            sourceModuleId = getIntent().getIntExtra("source_module_id", -1);
        }
        Log2.info(LOG, "onCreate: mLaunchFromSecure = " + launchFromSecure + ", mSourceCameraId = "
                + sourceCameraId + ", mSourceModuleId = " + sourceModuleId);

        // Fresh fragments are created on every onCreate, but after a recreation they are used only
        // if no fragment with the matching tag already exists.
        optionsFragment = new CinemaOptionsFragment();

        storageFragment = new RadioListFragment();
        Bundle storageArgs = new Bundle();
        // The three keys BundleKey, BundleEntries and BundleEntryValues are read back in
        // RadioListFragment.onCreate, so they must match those names.
        storageArgs.putString("BundleKey", "pref_camera_savepath_key");
        storageArgs.putInt("BundleEntries", R.array.pref_camera_savepath_entries);
        storageArgs.putInt("BundleEntryValues", R.array.pref_camera_savepath_entryvalues);
        storageFragment.setArguments(storageArgs);

        resolutionFragment = new RadioListFragment();
        Bundle res = new Bundle();
        res.putString("BundleKey", "pref_cinema_video_resolution_index_key");
        res.putInt("BundleEntries", R.array.pref_cinema_quality_index_entries);
        res.putInt("BundleEntryValues", R.array.pref_cinema_quality_index_entryvalues);
        resolutionFragment.setArguments(res);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The tag checks stop a recreated activity from adding a second copy of a fragment the
        // FragmentManager has already restored.
        if (fm.findFragmentByTag("SettingsOptions") == null) {
            transaction.add(R.id.cinema_settings_options, optionsFragment, "SettingsOptions");
        }
        if (fm.findFragmentByTag("SettingsResolution") == null) {
            transaction.add(R.id.cinema_settings_details, resolutionFragment, "SettingsResolution");
        }
        if (fm.findFragmentByTag("SettingsStorage") == null) {
            transaction.add(R.id.cinema_settings_details, storageFragment, "SettingsStorage");
            // The resolution list is shown first; the storage list stays hidden until selected.
            transaction.hide(storageFragment);
        } else {
            // The field is pointed at the restored fragment so that onVolumeChanged refreshes the
            // list that is actually on screen.
            storageFragment = (RadioListFragment) fm.findFragmentByTag("SettingsStorage");
        }
        transaction.commit();

        // Registered here and removed in onDestroy, so volume callbacks arrive for the whole life
        // of the activity.
        VolumeManager.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        VolumeManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is intercepted only when the screen was opened from the secure path; otherwise the
        // default handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && launchFromSecure) {
            launchCameraActivity(false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Static accessor used from the posted Runnable, which needs the enclosing instance's field.
     */
    static RadioListFragment getStorageFragment(CinemaSettingsActivity instance) {
        return instance.storageFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The toolbar up button follows the same rule as back: return to the camera for a
            // secure launch, otherwise finish.
            if (launchFromSecure) {
                launchCameraActivity(false);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static boolean isRemovableVolumeMounted() {
        return removableVolumeMounted;
    }

    public static void setRemovableVolumeMounted(boolean mounted) {
        CinemaSettingsActivity.removableVolumeMounted = mounted;
    }

    public static class CinemaOptionsFragment extends PreferenceFragmentCompat {
        private SlipeSwitchPreference waterMarkPreference;


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) { //空实现
        }

        /**
         * Reads the watermark switch from the shared preference string through
         * SettingsStore.toBoolean, with the false string as the default. It does nothing when the
         * watermark preference was removed and the field is null.
         */
        private void updateWaterMarkPreference() {
            if (waterMarkPreference == null) {
                return;
            }

            SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            boolean switchBoolean = SettingsStore.toBoolean(sharedPreferences.getString(
                    "pref_water_mark_key",
                    getString(R.string.pref_boolean_false)));

            waterMarkPreference.setChecked(switchBoolean);
        }

        /**
         * The option whose list is shown is disabled and the other one is enabled; any other key
         * leaves both unchanged.
         */
        private void updatePreferenceEnabled(String key) {
            PreferenceGroup prefScreen = getPreferenceScreen();
            Preference videoResolutionPreference = prefScreen.findPreference("pref_cinema_video_resolution_index_key");
            Preference savePathPreference = prefScreen.findPreference("pref_camera_savepath_key");
            switch (key) {
                case "pref_cinema_video_resolution_index_key":
                    if (videoResolutionPreference != null) {
                        videoResolutionPreference.setEnabled(false);
                    }
                    if (savePathPreference != null) {
                        savePathPreference.setEnabled(true);
                    }
                    break;
                case "pref_camera_savepath_key":
                    if (videoResolutionPreference != null) {
                        videoResolutionPreference.setEnabled(true);
                    }
                    if (savePathPreference != null) {
                        savePathPreference.setEnabled(false);
                    }
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            updateWaterMarkPreference();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.cinema_preferences);
            // Sets the initial enabled state to match the activity, which shows the resolution
            // list first.
            updatePreferenceEnabled("pref_cinema_video_resolution_index_key");

            // The OZO audio entry is removed unless the feature is enabled and the effect is
            // supported.
            if (!OzoManager.isFeatureEnabled() || !OzoManager.isEffectSupported()) {
                PreferenceGroup cinemaGroup = (PreferenceGroup) findPreference("pref_group_cinema_key");
                Preference ozoPref = findPreference("pref_ozo_audio_key");
                cinemaGroup.removePreference(ozoPref);
            }

            FeatureFlags featureFlags = FeatureFlags.getInstance();
            // With the flag on, the switch is kept and given a WatermarkToggleListener; otherwise
            // it is removed and waterMarkPreference stays null.
            if (featureFlags.isEnabled("com.hmdglobal.feature.camera.ENABLE_WATERMARK_VIDEO_SUPPORTED")) {
                waterMarkPreference = (SlipeSwitchPreference) findPreference("pref_water_mark_key");
                waterMarkPreference.setOnCheckedChangeListener(new WatermarkToggleListener());
            } else {
                PreferenceGroup generalGroup = (PreferenceGroup) findPreference("pref_group_general_key");
                Preference waterMark = findPreference("pref_water_mark_key");
                generalGroup.removePreference(waterMark);
            }

            // The spirit-level entry is removed from the general group when its feature flag is
            // off.
            if (!featureFlags.isEnabled("com.hmdglobal.feature.camera.ENABLE_SPIRIT_LEVEL")) {
                PreferenceGroup generalGroup = (PreferenceGroup) findPreference("pref_group_general_key");
                Preference spiritLevelPref = findPreference("pref_camera_spirit_level");
                generalGroup.removePreference(spiritLevelPref);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Clicks on a null preference or one with an empty key are consumed without changing
            // which list is shown.
            if (preference == null) {
                return true;
            }
            String key = preference.getKey();
            if (TextUtils.isEmpty(key)) {
                return true;
            }
            updatePreferenceEnabled(key);
            FragmentManager fragmentManager = getParentFragmentManager();
            Fragment storageFragment = fragmentManager.findFragmentByTag("SettingsStorage");
            Fragment resolutionFragment = fragmentManager.findFragmentByTag("SettingsResolution");
            // Each case hides the other list before showing its own, using separate transactions;
            // any other key only reaches the super call below.
            switch (key) {
                case "pref_cinema_video_resolution_index_key":
                    if (storageFragment != null) {
                        fragmentManager.beginTransaction().hide(storageFragment).commit();
                    }
                    if (resolutionFragment != null) {
                        fragmentManager.beginTransaction().show(resolutionFragment).commit();
                    }
                    break;
                case "pref_camera_savepath_key":
                    if (resolutionFragment != null) {
                        fragmentManager.beginTransaction().hide(resolutionFragment).commit();
                    }
                    if (storageFragment != null) {
                        fragmentManager.beginTransaction().show(storageFragment).commit();
                    }
                    break;
            }
            return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * Draws its own radio buttons in onCreateView rather than preferences. The entry texts and
     * values come from the array resources named in its arguments, and the selection is stored
     * through SettingsStore.
     */
    public static class RadioListFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        private SettingsStore settings;
        private String prefKey;
        private SharedPreferences preferences;
        private List<String> entries = new ArrayList<>();
        private List<String> entryValues = new ArrayList<>();


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}//空实现

        private void onRadioButtonClick(RadioButton button, View view) {
            // The button tag holds the entry value, and that string becomes the stored setting,
            // not the button's position.
            settings.set("default_scope", prefKey, (String) button.getTag());
        }

        /**
         * Returns early if the view has not been created yet. The stored index is compared with
         * child positions; for example, with two entries, phone first and stored index 1, a
         * mounted volume checks the second button, while no mounted volume hides it and checks the
         * phone button whatever the stored index.
         */
        public void updateRadioButtons() {
            LinearLayout container = (LinearLayout) getView();
            if (container == null) {
                return;
            }
            int selectedIndex = settings.getInteger("default_scope", prefKey);
            String entryValue = getContext().getString(R.string.pref_camera_savepath_entryvalue_phone);
            for (int i = 0; i < container.getChildCount(); ++i) {
                RadioButton button = (RadioButton) container.getChildAt(i);
                boolean check = true;
                if (CinemaSettingsActivity.isRemovableVolumeMounted()) {
                    button.setVisibility(View.VISIBLE);
                    if (i != selectedIndex) {
                        check = false;
                    }
                } else {
                    // Without removable storage only the phone entry stays visible.
                    if (!entryValue.equals(button.getTag())) {
                        button.setVisibility(View.GONE);
                        // Hidden buttons skip setChecked, so they keep whatever check state they
                        // had before.
                        continue;
                    }
                }
                button.setChecked(check);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
                // Only the storage list refreshes the mounted flag on resume; the resolution list
                // skips this step.
                if ("pref_camera_savepath_key".equals(prefKey)) {
                    CinemaSettingsActivity.setRemovableVolumeMounted(VolumeManager.getInstance().isRemovableAvailable());
                    updateRadioButtons();
                }
            // Registered in onResume and unregistered in onPause, so preference changes update the
            // buttons only while the fragment is resumed.
            if (preferences != null) {
                preferences.registerOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle arguments = getArguments();
            prefKey = arguments.getString("BundleKey");
            // Entries and values are parallel lists, so index i of both describe one button. The
            // first array is recycled and set to null so that finally recycles only the second, or
            // whichever array is still open after an exception.
            entries.clear();
            TypedArray typedArray = null;
            try {
                typedArray = getResources().obtainTypedArray(arguments.getInt("BundleEntries"));
                for (int i = 0; i < typedArray.length(); i++) {
                    this.entries.add(typedArray.getString(i));
                }
                typedArray.recycle();
                typedArray = null;
                entryValues.clear();
                typedArray = getResources().obtainTypedArray(arguments.getInt("BundleEntryValues"));
                for (int i = 0; i < typedArray.length(); i++) {
                    entryValues.add(typedArray.getString(i));
                }
            } finally {
                if (typedArray != null) {
                    typedArray.recycle();
                }
            }

            settings = AppHolder.getInstance().getSettingsStore();
            preferences = settings.getSharedPreferences();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout group = new LinearLayout(getContext());
            group.setOrientation(LinearLayout.VERTICAL);
            // Defaults are restored when the key has no default value yet, before the checked
            // index is read.
            if (getActivity() != null && getActivity().getIntent() != null &&
                    settings.getStringDefault(prefKey) == null) {
                CameraDefaults.restoreDefaults(settings, getActivity(), getActivity().getIntent());
            }
            // The stored value is treated as a position, and the button whose index equals it
            // starts checked.
            int checked = settings.getInteger("default_scope", prefKey);

            Resources resources = getResources();
            // One layout-params object sized from the dimension resources is shared by every
            // button.
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.common_ui_radio_button_height)
            );
            params.setMarginStart(resources.getDimensionPixelSize(R.dimen.common_ui_radio_button_margin_start));

            for (int i = 0; i < entries.size(); i++) {
                RadioButton button = new RadioButton(getContext());
                button.setPaddingRelative(
                        resources.getDimensionPixelSize(R.dimen.common_ui_radio_button_padding_start),
                        0, 0, 0);
                button.setText(entries.get(i));
                button.setChecked(i == checked);
                button.setTag(entryValues.get(i));
                // The lambda captures this loop's button, so each click stores that button's own
                // tag.
                button.setOnClickListener(view -> onRadioButtonClick(button, view));
                group.addView(button, params);
            }
            return group;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Reacts only to this fragment's key and rechecks buttons by index, without changing
            // their visibility.
            if (key != null && key.equals(prefKey)) {
                LinearLayout groupView = (LinearLayout) getView();
                int selectIndex = settings.getInteger("default_scope", prefKey);
                for (int i = 0; i < groupView.getChildCount(); i++) {
                    RadioButton button = (RadioButton) groupView.getChildAt(i);
                    boolean checked = i == selectIndex;
                    button.setChecked(checked);
                }
            }
        }

        @Override
        public void onPause() {
            if (preferences != null) {
                preferences.unregisterOnSharedPreferenceChangeListener(this);
            }
            super.onPause();
        }
    }
}

package app.camera3;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import app.camera.defaults.SettingsStore;
import app.camera.util.AppContext;
import app.watermark.WatermarkSettingsStore;
import contract.WatermarkSettings;

/**
 * Process-wide holder of the objects that every part of the app shares: the settings store, the
 * watermark settings kept in it and the default display. Created lazily on first use from the
 * application context held by AppContext, so AppContext.init must have run.
 */
public class AppHolder {
    private static AppHolder instance;

    private final Context context;
    private final SettingsStore settingsStore;
    private final WatermarkSettings watermarkSettings;

    private AppHolder(Context context) {
        this.context = context;
        this.settingsStore = new SettingsStore(context);
        this.watermarkSettings = new WatermarkSettingsStore(context, settingsStore);
    }

    public static synchronized AppHolder getInstance() {
        if (instance == null) {
            instance = new AppHolder(AppContext.getInstance().getContext());
        }
        return instance;
    }

    public SettingsStore getSettingsStore() {
        return settingsStore;
    }

    public WatermarkSettings getWatermarkSettings() {
        return watermarkSettings;
    }

    public Display getDisplay() {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }
}

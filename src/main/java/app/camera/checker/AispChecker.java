/*
 * Keeps a capture toggle in step with a derived boolean: an AispStateSetting is built from the
 * tuning name, tuning source and ISO setting. Each change it reports is copied into the toggle on
 * the notifying thread, through a direct executor. Closing releases that listener subscription.
 */
package app.camera.checker;

import com.google.common.util.concurrent.MoreExecutors;

import logging.Log2;

import java.util.HashMap;

import app.camera2.AispStateSetting;
import app.camera2.OneCameraCaptureSetting;

import observable.BooleanValueProvider;
import common.Releasable;
import observable.Setting;

/**
 * @brief AispChecker.
 *
 */

public class AispChecker implements Releasable {
    /** log tag */
    private final Log2.LogTag TAG = new Log2.LogTag("AISPChecker");
    private final Setting<Boolean> booleanSink;
    private final Releasable subscription;
    private final Setting<Boolean> lazyValue;

    public AispChecker(String tuning, String tuningSource, Setting<Float> isoSource,
                       final OneCameraCaptureSetting booleanSetting) {
        new HashMap<>().put((short) -511, tuning);
        booleanSink = booleanSetting.getToggleSetting();
        lazyValue = new AispStateSetting(tuning, tuningSource, isoSource);
        subscription = lazyValue.addListener(this::publish, MoreExecutors.directExecutor());
    }

    private void publish() {
        // The value is written only when the toggle is also a BooleanValueProvider; any other
        // Setting type ignores every change.
        if (booleanSink instanceof BooleanValueProvider) {
            ((BooleanValueProvider<Boolean>) booleanSink).update(lazyValue.get());
        }
    }

    @Override
    public void close() {
        subscription.close();
    }
}

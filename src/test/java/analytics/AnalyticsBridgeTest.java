/*
 * Checks that the analytics bridge passes logged events to a registered listener with the default
 * parameters merged in, and that it stops passing them once data collection is disabled. A
 * listener records each event as its name and "mode" value, so the order of the setup calls and of
 * the two logEvent calls is what the assertions test.
 */
package analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Events logged through the bridge reach the measurement client with the default parameters, and
 * stop once data collection is turned off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsBridgeTest {

    @Test
    public void eventsGoThroughUntilCollectionIsOff() {
        // The bridge wraps a measurement client built in the test.
        AnalyticsBridge bridge = new AnalyticsBridge(new MeasurementClient());
        final List<String> seen = new ArrayList<>();
        bridge.registerEventListener(new AnalyticsBridge.EventListener() {
            @Override
            public void onEvent(String origin, String name, Bundle params, long timestampMillis) {
                // The test's logEvent calls pass null params, so this "mode" value can only come
                // from the defaults that were set on the bridge.
                seen.add(name + ":" + params.getString("mode"));
            }
        });
        Bundle defaults = new Bundle();
        defaults.putString("mode", "photo");
        // The defaults are set before the first event so that it carries mode "photo".
        bridge.setDefaultEventParameters(defaults);

        bridge.logEvent("app", "shutter", null);
        // Between the two identical events, so only the second one should be dropped.
        bridge.setDataCollectionEnabled(false);
        bridge.logEvent("app", "shutter", null);

        // One entry means the first event got through and the second was blocked.
        assertEquals(1, seen.size());
        assertEquals("shutter:photo", seen.get(0));
    }
}

/*
 * Covers tuning data. The first test writes a JSON tuning file to merope/merope.json in the
 * external cache, loads it through the singleton controller, waits for the completion callback,
 * and reads fusion thresholds per camera and sensor type. The second test parses JSON that has no
 * scene table and expects the shared SceneData.EMPTY instance back.
 */
package app.tuning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.camera.util.AppContext;
import scene.SceneData;

/** A tuning file in the external cache is parsed and its thresholds reach the fusion checker's getters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TuningController3Test {

    @Test
    public void fusionThresholdsAreReadFromTheTuningFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        File file = new File(context.getExternalCacheDir(), "merope/merope.json");
        // FileWriter does not create missing directories, so the merope folder is made first.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"version\":\"1\",\"payload\":[{\"camera_id\":\"0\",\"payload\":["
                    + "{\"sensor_type\":\"1\",\"fusion_distance_threshold\":[30,80],"
                    + "\"fusion_lux_index_threshold\":[250.5,300],\"payload\":[]}]}]}");
        }
        TuningController3 controller = TuningController3.getInstance();
        CountDownLatch loaded = new CountDownLatch(1);

        // The countDown callback marks the end of loading, and the test waits up to 5 seconds for
        // it before reading any value.
        controller.load(context, loaded::countDown);

        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        assertTrue(controller.isReady());
        // An unknown camera falls back to camera "0".
        assertArrayEquals(new Integer[] {30, 80}, controller.getIntegerArray("7", "1"));
        // The lux thresholds come back as Float objects. The JSON integer 300 reads as 300f, next
        // to 250.5f.
        assertArrayEquals(new Float[] {250.5f, 300f}, controller.getFloatArray("0", "1"));
    }

    @Test
    public void sceneLookupWithoutSceneTableReturnsEmpty() throws Exception {
        TuningDataParser parser = new TuningDataParser(new JsonReader(new StringReader(
                "{\"version\":\"1\",\"payload\":{\"use_wa_solution\":true}}")));

        // No ai_scene_labels table anywhere: the lookup must answer EMPTY, not throw.
        assertSame(SceneData.EMPTY, parser.getSceneData("0", "1", 5));
    }
}

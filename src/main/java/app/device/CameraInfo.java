package app.device;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.camera.process.ImageShadowTask;
import app.camera.util.AppContext;
import com.android.camera.processing.ProcessingTask;
import logging.Log2;

/**
 * The processing queue of an image pipeline: runs the tasks added to it one at a time, in the
 * order added, on its own thread. A shadow task holds the queue until the pipeline options of its
 * capture are finished, so the tasks of later captures wait for it.
 */
public class CameraInfo {
    private static final Log2.LogTag TAG = new Log2.LogTag("ProcessingQueue");

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Queues the task; its callback, if any, runs once the task has processed. */
    public void addShadowTask(final ImageShadowTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.prepare();
                ProcessingTask.Result result = task.process(AppContext.getInstance().getContext(),
                        null, task.getActivity());
                Log2.d(TAG, "shadow task " + task.getTimestamp() + " done: " + result.success);
                if (task.getCallback() != null) {
                    task.getCallback().run();
                }
                task.release();
            }
        });
    }
}

/*
 * Contract to submit image tasks on a caller-given executor, decide whether a result needs
 * processing, and expose the listener hub.
 */
package app.camera.process;

import java.util.concurrent.Executor;

public interface ProcessingScheduler {

    void submit(ImageTask task, Executor executor);

    boolean shouldProcess(ImageTask task, ImageResult imageResult);

    /** Proxy listener, dispatching to filtered listeners. */
    ProcessingListenerHub getListenerHub();
}

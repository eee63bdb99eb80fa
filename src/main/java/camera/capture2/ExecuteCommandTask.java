/*
 * Runnable that hands its command to the session each time it runs and discards the returned
 * Future.
 */
package camera.capture2;

public class ExecuteCommandTask implements Runnable {

    private final CaptureSession scheduler;
    private final Command command;

    public ExecuteCommandTask(CaptureSession scheduler, Command command) {
        this.scheduler = scheduler;
        this.command = command;
    }

    @Override
    public void run() {
        scheduler.schedule(command);
    }
}

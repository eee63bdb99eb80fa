/*
 * Resets focus around a delegate command. It cancels pending sequencer tasks, sets the AE bias to
 * 0 and runs the delegate. If AE is not locked afterwards, it sets the AF trigger to true and
 * queues a task on the sequencer that clears the AE lock, AF trigger, metering regions and bias,
 * then calls onDone. onDone runs only in that unlocked path, from the sequencer.
 */
package app.camera.focus;

import android.hardware.camera2.CameraAccessException;

import camera.capture2.Command;

import app.frame.CameraBurstException;
import app.session.CaptureException;
import app.util.Provider;
import setting.SerialExecutor;
import observable.Setting;

class ResetFocusCommand implements Command {
    private final Command delegate;
    private final SerialExecutor sequencer;
    private final Setting<Boolean> aeLocked;
    private final Provider<Boolean> aeLock;
    private final Provider<Boolean> afTrigger;
    private final Provider<Float> aeBias;
    private final Provider<ResultRecorder> meteringRegions;
    private final Runnable onDone;

    public ResetFocusCommand(
            Command delegate,
            SerialExecutor sequencer,
            Runnable onDone,
            Provider<ResultRecorder> meteringRegions,
            Provider<Float> aeBias,
            Provider<Boolean> aeLock,
            Provider<Boolean> afTrigger,
            Setting<Boolean> aeLocked) {
        this.delegate = delegate;
        this.sequencer = sequencer;
        this.onDone = onDone;
        this.meteringRegions = meteringRegions;
        this.aeLock = aeLock;
        this.afTrigger = afTrigger;
        this.aeLocked = aeLocked;
        this.aeBias = aeBias;
    }

    /**
     * Read after the delegate has run, so a delegate that changes aeLocked affects this choice.
     */
    private boolean shouldReset() {
        return !aeLocked.get();
    }

    @Override
    public void run() throws
            CameraAccessException,
            InterruptedException,
            CameraBurstException,
            CaptureException {
        // Cancel any pending tasks
        sequencer.cancelPending();
        aeBias.update(0f);

        // Run delegate request
        delegate.run();

        // Queue resetting the AE and AF state on the sequencer.
        if (shouldReset()) {
            // Set now and cleared only when the queued task runs, so the trigger reads true until
            // the reset task has executed.
            afTrigger.update(true);
            Runnable resetTask = new Runnable() {
                @Override
                public void run() {
                    aeLock.update(false);
                    afTrigger.update(false);
                    meteringRegions.update(NoMeteringRegions.getInstance());
                    aeBias.update(0f);
                    onDone.run();
                }
            };
            // Queued on the sequencer rather than run inline, so the reset happens in order with
            // other sequencer work after the delegate.
            sequencer.execute(resetTask);
        }
    }
}

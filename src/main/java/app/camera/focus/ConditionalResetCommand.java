/*
 * Runs one of two paths depending on the aeLocked setting. When AE is locked it cancels pending
 * sequencer tasks and runs the delegate command. Otherwise it clears the AE lock and AF trigger
 * values, replaces the metering regions with NoMeteringRegions, resets the bias to 0 and then
 * calls onDone. onDone runs only in the unlocked path, after every value has been cleared.
 */
package app.camera.focus;

import android.hardware.camera2.CameraAccessException;

import camera.capture2.Command;

import app.frame.CameraBurstException;
import app.session.CaptureException;
import app.util.Provider;
import setting.SerialExecutor;
import observable.Setting;

class ConditionalResetCommand implements Command {
    private final SerialExecutor sequencer;
    private final Command delegate;
    private final Setting<Boolean> aeLocked;
    private final Provider<Boolean> aeLock;
    private final Provider<Boolean> afTrigger;
    private final Provider<Float> aeBias;
    private final Provider<ResultRecorder> meteringRegions;
    private final Runnable onDone;

    public ConditionalResetCommand(
            SerialExecutor sequencer,
            Command delegate,
            Runnable onDone,
            Provider<ResultRecorder> meteringRegions,
            Provider<Float> aeBias,
            Provider<Boolean> aeLock,
            Provider<Boolean> afTrigger,
            Setting<Boolean> aeLocked) {
        this.sequencer = sequencer;
        this.delegate = delegate;
        this.onDone = onDone;
        this.meteringRegions = meteringRegions;
        this.aeLock = aeLock;
        this.afTrigger = afTrigger;
        this.aeLocked = aeLocked;
        this.aeBias = aeBias;
    }

    @Override
    public void run() throws
            CameraAccessException,
            InterruptedException,
            CameraBurstException,
            CaptureException {
        // Cancelling pending tasks first keeps a queued task from running on the sequencer after
        // the delegate has changed state.
        if (aeLocked.get()) {
            // Cancel any pending tasks
            sequencer.cancelPending();
            delegate.run();
        } else {
            // These updates come before onDone so the callback sees the cleared values.
            aeLock.update(false);
            afTrigger.update(false);
            meteringRegions.update(NoMeteringRegions.getInstance());
            aeBias.update(0f);
            onDone.run();
        }
    }
}

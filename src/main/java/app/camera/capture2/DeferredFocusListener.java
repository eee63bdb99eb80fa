package app.camera.capture2;

import app.camera.focus.FocusListener;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Forwards AE lock and tap-to-focus calls to the metering controller once its future has
 * completed. Until then, or if the future failed or was cancelled, calls are dropped.
 */
public class DeferredFocusListener implements FocusListener {
	private final Future<FocusListener> future;

	public DeferredFocusListener(Future<FocusListener> future) {
		this.future = future;
	}

	@Override
	public void onFocusChanged(boolean running) {
		// get() is only reached after isDone(), so it returns without blocking.
		if (future.isDone()) {
			try {
				future.get().onFocusChanged(running);
			} catch (InterruptedException | ExecutionException | CancellationException ignored) {
			}
		}
	}

	@Override
	public void onFocusMoved(float x, float y, boolean normalized) {
		if (future.isDone()) {
			try {
				future.get().onFocusMoved(x, y, normalized);
			} catch (InterruptedException | ExecutionException | CancellationException ignored) {
			}
		}
	}
}

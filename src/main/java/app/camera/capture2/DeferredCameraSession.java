/*
 * Forwards CameraCallbacks calls to an implementation that arrives later through a Future. Every
 * method checks isDone first, so get never blocks; before completion, or if get throws, events are
 * dropped and queries fall back to defaults.
 */
package app.camera.capture2;

import app.camera.util.ImageSize;
import app.camera2.CameraControl;
import camera.callback.CameraCallbacks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class DeferredCameraSession implements CameraCallbacks {
	private final Future<CameraCallbacks> future;

	public DeferredCameraSession(Future<CameraCallbacks> future) {
		this.future = future;
	}

	@Override
	public void handleEvent(CameraControl.PreviewFrameListener previewCallback) {
		if (future.isDone()) {
			try {
				future.get().handleEvent(previewCallback);
			} catch (InterruptedException | ExecutionException | CancellationException ignored) {
			}
		}
	}

	@Override
	public ImageSize getFrameSize() {
		if (future.isDone()) {
			try {
				return future.get().getFrameSize();
			} catch (InterruptedException | ExecutionException | CancellationException ignored) {
			}
		}
		// Fallback while the future is pending or failed: a 0 by 0 size, just as getFrameFormat
		// returns 0.
		return new ImageSize(0, 0);
	}

	@Override
	public int getFrameFormat() {
		if (future.isDone()) {
			try {
				return future.get().getFrameFormat();
			} catch (InterruptedException | ExecutionException | CancellationException ignored) {
			}
		}
		return 0;
	}

}

package app.camera.capture2;

import app.camera.CameraActivity2;
import app.camera2.CameraControl;
import app.capture.QuickExposeCallback;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Forwards photo requests to the capture command once its future has completed. Until then, or if
 * the future failed or was cancelled, requests are dropped.
 */
public class DeferredQuickExposeCallback implements QuickExposeCallback {
	private final Future<QuickExposeCallback> future;

	public DeferredQuickExposeCallback(Future<QuickExposeCallback> future) {
		this.future = future;
	}

	@Override
	public void onQuickExpose(CameraControl.PhotoRequest photoRequest, CameraActivity2 preview) {
		// get() is only reached after isDone(), so it returns without blocking.
		if (future.isDone()) {
			try {
				future.get().onQuickExpose(photoRequest, preview);
			} catch (InterruptedException | ExecutionException | CancellationException ignored) {
			}
		}
	}
}

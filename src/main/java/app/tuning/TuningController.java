/*
 * Loads a JSON tuning configuration once, on a background task, and serves lookups over the parsed
 * data through one process-wide instance. loadTuning looks for the file under the external cache
 * directory, then /system/etc, then in the app assets, and parses it into a TuningDataParser. It
 * then records success in the loaded flag, runs the queued completion callbacks and notifies
 * registered listeners. The loading flag and the pending-callback list together make concurrent
 * load requests start only one task while still running every caller's callback. The lookup
 * methods return sentinel values until parsing has succeeded.
 */
package app.tuning;

import android.content.Context;
import android.util.JsonReader;

import app.camera.util.AsyncTasks;
import logging.Log2;
import scene.SceneData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class TuningController {
	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls share one
	 * instance.
	 */
	private static TuningController instance = null;
	private final Log2.LogTag logger = new Log2.LogTag("ASDTuningController");
	private static final String tuningFilePath = "sterope" + File.separator + "sterope.json";
	private final long loadedAt = -1;
	private final List<TuningListener> listeners = new ArrayList<TuningListener>();
	private final List<Runnable> pendingCallbacks = new ArrayList<Runnable>();
	private TuningDataParser tuningData = null;
	private final AtomicBoolean loading = new AtomicBoolean(false);
	private final AtomicBoolean loaded = new AtomicBoolean(false);

	public static synchronized TuningController getInstance() {
		if (instance == null) {
			instance = new TuningController();
		}
		return instance;
	}

	@Override
	protected void finalize() throws Throwable {
		if (tuningData != null) {
			tuningData.close();
			tuningData = null;
		}
		super.finalize();
	}

	public void addListener(TuningListener l) {
		if (l == null) {
			return;
		}
		synchronized (this.listeners) {
			if (!this.listeners.contains(l)) {
				this.listeners.add(l);
			}
		}
		// A listener added after loading finished is notified at once on the caller's thread; one
		// added during a load is notified by the load task instead.
		boolean alreadyLoaded = false;
		synchronized (this.loaded) {
			alreadyLoaded = this.loaded.get();
		}
		if (alreadyLoaded) {
			l.onTuningReady(TuningScope.STEROPE);
		}
	}

	/**
	 * Returns null while no tuning has been parsed, including after a failed load; otherwise
	 * delegates to the parser.
	 */
	public SceneData lookupEntry(String scene, String config, int index) {
		if (tuningData == null) {
			return null;
		}
		return tuningData.getSceneData(scene, config, index);
	}

	/**
	 * Double.MAX_VALUE is the sentinel for "no tuning data".
	 */
	public double lookupDouble(String scene, String config) {
		if (tuningData == null) {
			return Double.MAX_VALUE;
		}
		return tuningData.getWaMacroSceneFocusDistance(scene, config);
	}

	/**
	 * Integer.MAX_VALUE is the sentinel for "no tuning data".
	 */
	public int lookupInt(String scene, String config) {
		if (tuningData == null) {
			return Integer.MAX_VALUE;
		}
		return tuningData.getWaNightSceneIso(scene, config);
	}

	public boolean isValid() {
		if (tuningData == null) {
			return false;
		}
		return tuningData.isEnableAsdDebug();
	}

	public boolean isLoaded() {
		synchronized (this.loaded) {
			return this.loaded.get();
		}
	}

	public boolean isEnabled() {
		if (tuningData == null) {
			return false;
		} else {
			return tuningData.isUseWaSolution();
		}
	}

	/**
	 * If tuning is already loaded, onLoaded runs synchronously on the caller's thread; otherwise
	 * it is queued and run on the background thread.
	 */
	public void loadTuning(final Context context, final Runnable onLoaded) {
		synchronized (this.loaded) {
			if (this.loaded.get()) {
				onLoaded.run();
				return;
			}
		}
		boolean alreadyLoading = false;
		// Only the caller that flips loading from false to true starts a task; others just
		// enqueue. Doing this under the pendingCallbacks lock pairs with the task's final drain,
		// so each callback is either drained there or sees loading false and starts a new task.
		synchronized (this.pendingCallbacks) {
			synchronized (this.loading) {
				alreadyLoading = !this.loading.compareAndSet(false, true);
			}
			this.pendingCallbacks.add(onLoaded);
		}
		if (alreadyLoading) {
			return;
		}
		synchronized (this.loading) {
			this.loading.set(true);
		}
		AsyncTasks.execute(new Runnable() {
			// Prefers an external tuning file, then falls back to the bundled asset.
			private boolean parseTuningData() {
				boolean loadRet = false;
				InputStream inputStream = null;
				try {
					String firstpath_customer = "/system/etc";
					String[] firstpaths;
					if (context.getExternalCacheDir() == null) {
						Log2.error(logger, "context.getExternalCacheDir() == null, the system has a fatal issue.");
						firstpaths = new String[] { firstpath_customer };
					} else {
						firstpaths = new String[] { context.getExternalCacheDir().getAbsolutePath(), firstpath_customer };
					}
					// Search order is the external cache directory, then /system/etc; the first
					// file that reads successfully wins.
					for (String firstpath : firstpaths) {
						File file = new File(firstpath + File.separator + TuningController.getTuningFilePath());
						if (file.exists()) {
							Log2.info(logger, "External tuning file available: " + file.getAbsolutePath());
							FileInputStream fileInputStream = null;
							try {
								fileInputStream = new FileInputStream(file);
								// Reads the whole file into memory, sized by available(), so the
								// file stream can be closed before parsing.
								byte[] buffer = new byte[fileInputStream.available()];
								fileInputStream.read(buffer);
								inputStream = new ByteArrayInputStream(buffer);
							} catch (Exception e) {
								Log2.error(logger, "Exception = " + e);
							} finally {
								if (fileInputStream != null) {
									try {
										fileInputStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							if (inputStream != null) {
								break;
							}
						}
					}
					// Fallback uses the same relative path as an asset name.
					if (inputStream == null) {
						Log2.info(logger, "Read tuning file from assest");
						try {
							context.getAssets();
							if (inputStream == null) {
								inputStream = context.getAssets().open(TuningController.getTuningFilePath());
							}
						} catch (Exception e) {
							Log2.error(logger, "Exception = " + e);
						}
					}
					JsonReader reader = null;
					if (inputStream == null) {
						Log2.error(logger, "No Tuning data found, please check.");
					} else {
						try {
							reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
							// tuningData is assigned only when the parser constructor returns, so
							// a failed parse leaves the previous value (initially null).
							TuningController.this.tuningData = new TuningDataParser(reader);
							loadRet = true;
						} catch (Exception e) {
							Log2.error(logger, "Exception = " + e);
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (Exception e) {
					Log2.error(logger, "Exception: " + e);
					e.printStackTrace();
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (!loadRet) {
					Log2.error(logger, "parsing tuning data fail, please check.");
				}
				return loadRet;
			}

			@Override
			public void run() {
				// ret stays true only if parsing succeeded; loaded is set from it, so a failure
				// leaves loaded false and a later loadTuning call tries again.
				boolean ret = true;
				try {
					ret &= parseTuningData();
					synchronized (loaded) {
						loaded.set(ret);
					}
					Set<Runnable> callbacks = null;
					synchronized (pendingCallbacks) {
						// Callbacks are copied and run outside the lock; the HashSet runs a
						// Runnable queued more than once only once.
						callbacks = new HashSet<Runnable>(pendingCallbacks);
						pendingCallbacks.clear();
					}
					if (!callbacks.isEmpty()) {
						for (Runnable callback : callbacks) {
							callback.run();
						}
					}
					Set<TuningListener> listeners = null;
					synchronized (TuningController.this.listeners) {
						listeners = new HashSet<TuningListener>(TuningController.this.listeners);
					}
					// Listeners are notified even when parsing failed, so they cannot assume data
					// is available.
					if (!listeners.isEmpty()) {
						for (TuningListener l : listeners) {
							l.onTuningReady(TuningScope.STEROPE);
						}
					}
				} finally {
					// Drains callbacks queued after the first drain and clears loading under the
					// same lock, so none is stranded even if the body above throws.
					Set<Runnable> late = null;
					synchronized (pendingCallbacks) {
						late = new HashSet<Runnable>(pendingCallbacks);
						pendingCallbacks.clear();
						synchronized (loading) {
							loading.set(false);
						}
					}
					for (Runnable callback : late) {
						callback.run();
					}
				}
			}
		});
	}

	/**
	 * Does nothing for null or an unregistered listener.
	 */
	public void removeListener(TuningListener l) {
		if (l == null) {
			return;
		}
		synchronized (this.listeners) {
			if (this.listeners.contains(l)) {
				this.listeners.remove(l);
			}
		}
	}

	/**
	 * Relative path appended to each search directory and used as the asset name.
	 */
	static String getTuningFilePath() {
		return tuningFilePath;
	}
}

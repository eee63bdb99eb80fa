/*
 * Loads a JSON tuning file once on a background task and then serves arrays of values read from it
 * through the parser. Callers reach one shared instance through getInstance, queue completion
 * callbacks with load, and register listeners that hear about each finished attempt. The
 * background task looks first in the app's external cache directory, then in /system/etc, and last
 * in the app assets, and it parses the first source it manages to read. The ready and loading
 * flags, the pending callback queue and the listener list are shared with that task, each behind
 * its own lock.
 */
package app.tuning;

import android.content.Context;
import android.util.JsonReader;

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

import app.camera.util.AsyncTasks;
import logging.Log2;

/**
 * Controls the lifecycle of the Merope tuning data, loads on a background thread and
 * notifies the {@link TuningListener} instances registered.
 */
public class TuningController3 {

  private final Log2.LogTag logger = new Log2.LogTag("MeropeTuningController");

  /**
   * Relative path that is appended to each search directory and is also used as the asset name,
   * for example "<cacheDir>/merope/merope.json".
   */
  private static final String TUNING_FILE_PATH = "merope" + File.separator + "merope.json";

  private final List<TuningListener> listeners = new ArrayList<>();
  private final List<Runnable> pendingCallbacks = new ArrayList<>();

  private TuningDataParser3 tuningData = null;
  private final AtomicBoolean loading = new AtomicBoolean(false);
  private final AtomicBoolean ready = new AtomicBoolean(false);

  private static TuningController3 sInstance;

  static String getTuningFilePath() {
    return TUNING_FILE_PATH;
  }

  /**
   * Creates the single instance on first use; synchronizing on the class makes concurrent first
   * callers get the same object.
   */
  public static synchronized TuningController3 getInstance() {
    if (sInstance == null) {
      sInstance = new TuningController3();
    }
    return sInstance;
  }

  @Override
  protected void finalize() throws Throwable {
    if (tuningData != null) {
      tuningData.close();
      tuningData = null;
    }
    super.finalize();
  }

  /**
   * Null is ignored and an equal listener is not added twice. If a load has already succeeded, the
   * listener is called at once on the caller's thread, so a late registration still hears about
   * data that is already loaded.
   */
  public void addListener(TuningListener listener) {
    if (listener == null) {
      return;
    }
    synchronized (listeners) {
      if (!listeners.contains(listener)) {
        listeners.add(listener);
      }
    }

    final boolean isReady;
    synchronized (ready) {
      isReady = ready.get();
    }
    if (isReady) {
      listener.onTuningReady(TuningScope.MEROPE);
    }
  }

  /**
   * Returns null while no parsed data is held; otherwise it passes category and key to the parser.
   */
  public Integer[] getIntegerArray(String category, String key) {
    if (tuningData == null) {
      return null;
    }
    return tuningData.getFusionDistanceThreshold(category, key);
  }

  /**
   * Same null rule as getIntegerArray: null until data has been parsed.
   */
  public Float[] getFloatArray(String category, String key) {
    if (tuningData == null) {
      return null;
    }
    return tuningData.getFusionLuxIndexThreshold(category, key);
  }

  public boolean isReady() {
    synchronized (ready) {
      return ready.get();
    }
  }

  /**
   * When data is already loaded, onReady runs synchronously on the caller's thread. Otherwise it
   * is queued, and only the caller that switches loading from false to true starts a task, so
   * concurrent calls share one attempt. Queued callbacks run on the background thread after either
   * success or failure, so they should check isReady.
   */
  public void load(final Context context, final Runnable onReady) {
    synchronized (ready) {
      if (ready.get()) {
        onReady.run();
        return;
      }
    }
    final boolean isLoading;
    synchronized (pendingCallbacks) {
      pendingCallbacks.add(onReady);
      // Testing loading under the same lock the task uses to drain the queue and reset the flag
      // means each queued callback is either drained by the running attempt or starts a new one.
      isLoading = !loading.compareAndSet(false, true);
    }
    if (isLoading) {
      return;
    }

    AsyncTasks.execute(new Runnable() {
      @Override
      public void run() {
        boolean handedOff = false;
        try {
          InputStream inputStream = null;
          boolean parsingOk = true;
          try {
            String[] fileSearchPaths;
            // Without an external cache directory, only the system directory is searched before
            // falling back to the assets.
            if (context.getExternalCacheDir() == null) {
              Log2.error(logger, "context.getExternalCacheDir() == null, the system has a fatal "
                      + "issue.");
              fileSearchPaths = new String[] {"/system/etc"};
            } else {
              fileSearchPaths = new String[] {context.getExternalCacheDir().getAbsolutePath(),
                      "/system/etc"};
            }
            // First try to load tuning data from the search paths on disk.
            for (int i = 0; i < fileSearchPaths.length; i++) {
              File externalFile = new File(fileSearchPaths[i] + File.separator
                      + TuningController3.getTuningFilePath());
              if (externalFile.exists()) {
                Log2.info(logger, "External tuning file available: " + externalFile
                        .getAbsolutePath());
                FileInputStream fis = null;
                try {
                  fis = new FileInputStream(externalFile);
                  // The whole file is buffered in memory so the file can be closed before parsing
                  // starts.
                  final byte[] buffer = new byte[fis.available()];
                  fis.read(buffer);
                  inputStream = new ByteArrayInputStream(buffer);
                } catch (Exception e) {
                  Log2.error(logger, "Exception = " + e);
                } finally {
                  if (fis != null) {
                    try {
                      fis.close();
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                }
                // A file that failed to read falls through to the next search path.
                if (inputStream != null) {
                  break;
                }
              }
            }
            if (inputStream == null) {
              // Then try to load tuning data from the asset folder.
              Log2.info(logger, "Read tuning file from assest");
              try {
                context.getAssets();
                if (inputStream == null) {
                  inputStream = context.getAssets().open(getTuningFilePath());
                }
              } catch (Exception e) {
                Log2.error(logger, "Exception = " + e);
              }
            }
            if (inputStream == null) {
              // No tuning data available, loading counts as failed
              Log2.error(logger, "No Tuning data found, please check.");
              parsingOk = false;
            } else {
              // Parse the tuning data
              JsonReader jsonReader = null;
              try {
                jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                // The parser reads from the reader while it is constructed, which is why the
                // reader can be closed right after this line.
                tuningData = new TuningDataParser3(jsonReader);
              } catch (Exception e) {
                Log2.error(logger, "Exception = " + e);
                parsingOk = false;
              } finally {
                if (jsonReader != null) {
                  try {
                    jsonReader.close();
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                }
              }
            }
          } catch (Exception e) {
            Log2.error(logger, "Exception: " + e);
            e.printStackTrace();
            parsingOk = false;
          } finally {
            if (inputStream != null) {
              try {
                inputStream.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
          if (!parsingOk) {
            Log2.error(logger, "parsing tuning data fail, please check.");
          }
          // A failed attempt leaves ready false, so a later load() call starts a new attempt.
          synchronized (ready) {
            ready.set(parsingOk);
          }
          final Set<Runnable> callbacks;
          synchronized (pendingCallbacks) {
            // Copying into a HashSet runs the same Runnable only once even if it was queued
            // several times; the run order is not kept.
            callbacks = new HashSet<>(pendingCallbacks);
            pendingCallbacks.clear();
            loading.set(false);
            handedOff = true;
          }
          // Callbacks run outside the lock, so one may call load() again without deadlocking.
          if (!callbacks.isEmpty()) {
            for (Runnable runnable : callbacks) {
              runnable.run();
            }
          }
          final Set<TuningListener> listenersReceivers;
          synchronized (listeners) {
            // Iterating over a snapshot lets a listener add or remove listeners while it is being
            // notified. Listeners are notified after failed attempts as well, so they should check
            // isReady.
            listenersReceivers = new HashSet<>(listeners);
          }
          if (!listenersReceivers.isEmpty()) {
            for (TuningListener listener : listenersReceivers) {
              listener.onTuningReady(TuningScope.MEROPE);
            }
          }
        } finally {
          // If the attempt ends abnormally before the queued callbacks are taken, this resets the
          // state so a later load() can start a fresh attempt.
          if (!handedOff) {
            synchronized (pendingCallbacks) {
              pendingCallbacks.clear();
              loading.set(false);
            }
          }
        }
      }
    });
  }

  /**
   * Null and unregistered listeners are ignored.
   */
  public void removeListener(TuningListener listener) {
    if (listener == null) {
      return;
    }
    synchronized (listeners) {
      if (listeners.contains(listener)) {
        listeners.remove(listener);
      }
    }
  }
}

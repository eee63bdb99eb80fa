/*
 * Holds the listener for burst events. The builder writes into a single instance and build()
 * returns that same instance every time, so a later setListener call also changes configs already
 * returned.
 */
package camera.burst;

public class BurstConfig extends CaptureCallbacksHolder.Callback {
  static void setListener(BurstConfig config, BurstEvents listener) {
    config.listener = listener;
  }

  public static class BurstConfigBuilder {
    private BurstConfig config = new BurstConfig();
    public BurstConfig build() {
      return config;
    }

    public BurstConfigBuilder setListener(BurstEvents listener) {
      BurstConfig.setListener(config, listener);
      return this;
    }
  }

  private BurstEvents listener;
  public BurstEvents getListener() {
    return listener;
  }
}

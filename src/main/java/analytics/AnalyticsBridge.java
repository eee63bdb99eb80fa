/*
 * Forwards analytics calls one-to-one to a MeasurementClient given at construction: event logging,
 * default event parameters, user property reads and writes, conditional user properties, listener
 * registration and switching collection on or off. No method adds checks, state or threading of
 * its own, so each call behaves, including on null arguments, exactly as the client does.
 */
package analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;

import java.util.List;
import java.util.Map;


public class AnalyticsBridge {
  private final MeasurementClient service;

  public AnalyticsBridge(MeasurementClient service) {
    this.service = service;
  }

  public void logEvent(String origin, String name, Bundle bundle) {
    this.service.logEvent(origin, name, bundle);
  }

  public List<Bundle> getConditionalUserProperties(String name, String origin) {
    return this.service.getConditionalUserProperties(name, origin);
  }

  public int getMaxUserProperties(String origin) {
    return this.service.getMaxUserProperties(origin);
  }

  public Map<String, Object> getUserProperties(String origin, String prefix, boolean includeInternal) {
    return this.service.getUserProperties(origin, prefix, includeInternal);
  }

  public void setConditionalUserProperty(String name, String origin, Bundle bundle) {
    this.service.setConditionalUserProperty(name, origin, bundle);
  }

  public void registerEventListener(EventListener eventListener) {
    this.service.registerOnMeasurementEventListener(eventListener);
  }

  public void setDefaultEventParameters(Bundle bundle) {
    this.service.setDefaultEventParameters(bundle);
  }

  /**
   * Maps onto the client's setMeasurementEnabled; declared final, so subclasses cannot change
   * where it goes.
   */
  public final void setDataCollectionEnabled(boolean enabled) {
    this.service.setMeasurementEnabled(enabled);
  }

  /**
   * Lets callers hand listeners to registerEventListener, which passes them straight to the client
   * since this type extends its listener interface.
   */
  public interface EventListener extends MeasurementClient.OnEventListener {
  }
}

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

  public void logEvent(String str, String str2, Bundle bundle) {
    this.service.logEvent(str, str2, bundle);
  }

  public List<Bundle> getConditionalUserProperties(String str, String str2) {
    return this.service.getConditionalUserProperties(str, str2);
  }

  public int getMaxUserProperties(String str) {
    return this.service.getMaxUserProperties(str);
  }

  public Map<String, Object> getUserProperties(String str, String str2, boolean z) {
    return this.service.getUserProperties(str, str2, z);
  }

  public void setConditionalUserProperty(String str, String str2, Bundle bundle) {
    this.service.setConditionalUserProperty(str, str2, bundle);
  }

  public void registerEventListener(EventListener eventListener) {
    this.service.registerOnMeasurementEventListener(eventListener);
  }

  public void setDefaultEventParameters(Bundle bundle) {
    this.service.setDefaultEventParameters(bundle);
  }

  public final void setDataCollectionEnabled(boolean z) {
    this.service.setMeasurementEnabled(z);
  }

  public interface EventListener extends MeasurementClient.OnEventListener {
  }
}

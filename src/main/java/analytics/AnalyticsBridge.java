package analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.w2_2;

import java.util.List;
import java.util.Map;

import events.BaseEventListener;

public class AnalyticsBridge {
  private final w2_2 service;

  public AnalyticsBridge(w2_2 service) {
    this.service = service;
  }

  public void logEvent(String str, String str2, Bundle bundle) {
    this.service.E(str, str2, bundle);
  }

  public List<Bundle> getConditionalUserProperties(String str, String str2) {
    return this.service.y(str, str2);
  }

  public int getMaxUserProperties(String str) {
    return this.service.n(str);
  }

  public Map<String, Object> getUserProperties(String str, String str2, boolean z) {
    return this.service.z(str, str2, z);
  }

  public void setConditionalUserProperty(String str, String str2, Bundle bundle) {
    this.service.H(str, str2, bundle);
  }

  public void registerEventListener(EventListener eventListener) {
    this.service.b(eventListener);
  }

  public void setDefaultEventParameters(Bundle bundle) {
    this.service.c(bundle);
  }

  public final void setDataCollectionEnabled(boolean z) {
    this.service.e(z);
  }

  public interface EventListener extends BaseEventListener {
  }
}

/*
 * Turns two string sources into an ISO number on each get call, reading both afresh every time,
 * and yields a parsed and optionally capped state value, the constant 8, or null.
 */
package app.camera.stats;

import android.annotation.TargetApi;

import app.camera2.CameraControl;

import supplier.ValueSupplier;

@TargetApi(21)
public class AutoIsoLimit implements ValueSupplier<Long>
{
  private final ValueSupplier<String> modeSource;
  private final ValueSupplier<String> stateSource;
  private final long maxIso;

  public AutoIsoLimit(ValueSupplier<String> modeSource, ValueSupplier<String> stateSource, long maxIso)
  {
    this.modeSource = modeSource;
    this.stateSource = stateSource;
    this.maxIso = maxIso;
  }

  @Override
  public Long get()
  {
    if (CameraControl.PhotoRequest.ZoomMode.AUTO.getValue().equals(modeSource.get())
        && !CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(stateSource.get()))
    {
      // Parsing as a double accepts text such as "400.7", which the cast truncates to 400; with
      // maxIso 320 the result becomes 320, and a maxIso of zero or less turns the cap off.
      long _iso = (long) Double.parseDouble(stateSource.get());
      if (maxIso > 0 && _iso > maxIso)
        _iso = maxIso;
      return _iso;
    }
    else if (!CameraControl.PhotoRequest.ZoomMode.AUTO.getValue().equals(modeSource.get())
        && CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(stateSource.get()))
    {
      return 8L;
    }
    else
    {
      return null;
    }
  }
}

/*
 * Parses the value source as an integer only when it differs from the ZoomMode AUTO value and the
 * state equals the IsoMode AUTO value; in every other case it yields null.
 */
package app.camera.stats;

import android.annotation.TargetApi;

import app.camera2.CameraControl;

import supplier.ValueSupplier;

@TargetApi(21)
public class ManualIsoParser implements ValueSupplier<Integer>
{
  private final ValueSupplier<String> valueSource;
  private final ValueSupplier<String> stateSource;

  public ManualIsoParser(ValueSupplier<String> valueSource, ValueSupplier<String> stateSource)
  {
    this.valueSource = valueSource;
    this.stateSource = stateSource;
  }

  @Override
  public Integer get()
  {
    if (!CameraControl.PhotoRequest.ZoomMode.AUTO.getValue().equals(valueSource.get())
        && CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(stateSource.get()))
    {
      // parseInt rejects decimal text such as "400.0" with a NumberFormatException, and get does
      // not catch it.
      return Integer.parseInt(valueSource.get());
    }
    else
    {
      return null;
    }
  }
}

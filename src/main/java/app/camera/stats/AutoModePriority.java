/*
 * Classifies the same pair of string sources into a code on every get call: 1 when the mode equals
 * the ZoomMode AUTO value and the state does not equal the IsoMode AUTO value, 0 for the reverse,
 * and -1 when both or neither match.
 */
package app.camera.stats;

import android.annotation.TargetApi;

import app.camera2.CameraControl;

import supplier.ValueSupplier;

@TargetApi(21)
public class AutoModePriority implements ValueSupplier<Integer>
{
  private final ValueSupplier<String> modeSource;
  private final ValueSupplier<String> stateSource;

  public AutoModePriority(ValueSupplier<String> modeSource, ValueSupplier<String> stateSource)
  {
    this.modeSource = modeSource;
    this.stateSource = stateSource;
  }

  @Override
  public Integer get()
  {
    if (CameraControl.PhotoRequest.ZoomMode.AUTO.getValue().equals(modeSource.get())
        && !CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(stateSource.get()))
    {
      return 1;
    }
    else if (!CameraControl.PhotoRequest.ZoomMode.AUTO.getValue().equals(modeSource.get())
        && CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(stateSource.get()))
    {
      return 0;
    }
    else
    {
      return -1;
    }
  }
}

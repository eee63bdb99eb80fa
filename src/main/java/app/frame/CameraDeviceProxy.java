/*
 * Declares the camera device operations the app calls: creating a session from a configuration,
 * creating a request builder from a template, reading the id, and closing through Releasable.
 */
package app.frame;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.SessionConfiguration;

import common.Releasable;

/**
 * Interface for {@link android.hardware.camera2.CameraDevice}.
 *
 * @see CameraDeviceImpl
 */
public interface CameraDeviceProxy extends Releasable {
  void createCaptureSession(SessionConfiguration config) throws CameraAccessException;
  CaptureRequest.Builder createCaptureRequest(int template) throws CameraAccessException;
  String getId();
}

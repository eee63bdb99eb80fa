/*
 * Final focus step: unless the module is paused, it unlocks auto-exposure on this open's camera
 * and resets the focus trigger of the module's current focus controller.
 */
package com.android.camera;

import static com.android.camera.DualSightModule2.getCameraStates;

import camera.focus.FocusController;

class FocusStartTask implements Runnable {
   final FocusSetupTask focusSetup;

   FocusStartTask(FocusSetupTask setup) {
      this.focusSetup = setup;
   }

   @Override
   public void run() {
      synchronized (focusSetup.openCallback.module.paused) {
         if (focusSetup.openCallback.module.paused.get()) {
            return;
         }
      }

      getCameraStates(focusSetup.openCallback.module)[focusSetup.openCallback.cameraIndex].camera.setAeLocked(false);
      // The controller is read from the module again, so it is whichever one is current when this
      // task runs, and it can be null.
      FocusController controller = focusSetup.openCallback.module.touchAeController;
      if (controller != null) {
         controller.resetFocusTrigger();
      }
   }
}

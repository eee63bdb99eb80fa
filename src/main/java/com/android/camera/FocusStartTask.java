package com.android.camera;

import camera.focus.FocusController;

/**
 * Posted by FocusSetupTask. The pause check is repeated because the module may pause in between,
 * and the controller may be null.
 */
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

      focusSetup.openCallback.module.resetFocusState();
      FocusController controller = focusSetup.openCallback.module.touchAeController;
      if (controller != null) {
         controller.resetFocusTrigger();
      }
   }
}

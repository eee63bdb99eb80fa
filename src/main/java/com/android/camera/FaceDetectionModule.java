/*
 * Screen module that draws detected faces on a detection view and shows a progress overlay over
 * the preview. The detection view is resumed on both onStart and resume and paused on both onStop
 * and pause, so it follows either lifecycle path. updateFaces passes each face list directly to
 * the view.
 */
package com.android.camera;

import android.graphics.RectF;
import android.view.View;

import com.android.camera.ui.DectectionView;
import com.android.camera.ui.ProgressOverlay;
import com.hmdglobal.app.camera.R;

import java.util.List;

import app.camera.face.FaceData;

public class FaceDetectionModule extends ModuleBase {
   private final DectectionView detectionView;
   private final ProgressOverlay progressOverlay;

   public FaceDetectionModule(CameraActivity activity, View root) {
      super(activity, root);
      // The detection view is looked up in the root view, while the overlay comes from this
      // module's own layout.
      this.detectionView = (DectectionView) rootView.findViewById(R.id.detection_view);
      this.progressOverlay = (ProgressOverlay) moduleLayout.findViewById(R.id.progress_overlay);
   }

   @Override
   public void onPreviewRectChanged(RectF bounds) {
      super.onPreviewRectChanged(bounds);
      // The overlay follows each preview rect change after the base class has handled it.
      this.progressOverlay.setBounds(bounds);
   }

   @Override
   protected int getLayoutRes() {
      return R.layout.iq_debug_module;
   }

   @Override
   public void onStart() {
      super.onStart();
      this.detectionView.resume();
   }

   @Override
   public void onStop() {
      super.onStop();
      this.detectionView.pause();
   }

   /** The face view is shared with the other modes' UIs, which pause it when they pause. */
   @Override
   public void resume() {
      super.resume();
      this.detectionView.resume();
   }

   @Override
   public void pause() {
      super.pause();
      this.detectionView.pause();
   }

   public void updateFaces(List<FaceData> faces) {
      this.detectionView.setFaces(faces);
   }
}

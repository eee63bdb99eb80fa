/*
 * Builds per-request capture pipelines that share one permit pool, surface and frame router. Each
 * pipeline gets its own BufferedPermitPool drawing on the shared pool, a FrameQueue as its capture
 * context, and a FilteringSink that tags frames with permits from the buffered pool before queuing
 * them, all wrapped in a CodecInputSurface. start takes permits immediately, while prepare leaves
 * that to the first acquireSurface.
 */
package app.surface;

import android.view.Surface;

import router.FrameRouter;
import app.reader.ImageReaderWrapper;

import pool.BufferedPermitPool;
import pool.PermitPool;

import flow.FrameQueue;

import tagging.FrameTracker;

import capture.ResultRecorder;

public class PipelineFactory {

   private final PermitPool permits;
   private final Surface surface;
   private final FrameRouter router;

   public PipelineFactory(PermitPool permits, Surface surface, FrameRouter router) {
      this.permits = permits;
      this.surface = surface;
      this.router = router;
   }

   private CodecInputSurface createPipeline(int permitCount) {
      BufferedPermitPool source = new BufferedPermitPool(this.permits);
      FrameQueue captureContext = new FrameQueue<>(new FrameTracker());
      FilteringSink sink = new FilteringSink(source, captureContext);
      return new CodecInputSurface(permitCount, source, captureContext, sink, this.router, this.surface);
   }

   public ImageReaderWrapper start(int permitCount) throws InterruptedException, ResultRecorder {
      CodecInputSurface pipeline = createPipeline(permitCount);

      try {
         pipeline.ensureStarted();
         return pipeline;
      } catch (Exception e) {
         // If taking permits fails, the new pipeline is closed so that its pool and resources are
         // released before the exception is rethrown.
         pipeline.close();
         throw e;
      }
   }

   public ImageReaderWrapper prepare(int permitCount) {
      return createPipeline(permitCount);
   }
}

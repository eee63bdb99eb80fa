package app.surface;

import android.view.Surface;

import router.FrameRouter;
import app.reader.ImageReaderWrapper;

import pool.BufferedPermitPool;
import pool.PermitPool;

import flow.FrameQueue;

import tagging.FrameTracker;

import capture.ResultRecorder;

/**
 * All pipelines share one permit pool, one surface and one router.
 */
public class PipelineFactory {

   private final PermitPool factory;
   private final Surface surface;
   private final FrameRouter callbacks;

   public PipelineFactory(PermitPool factory, Surface surface, FrameRouter callbacks) {
      this.factory = factory;
      this.surface = surface;
      this.callbacks = callbacks;
   }

   private CodecInputSurface createPipeline(int startIndex) {
      // Each pipeline gets its own buffered pool over the shared one, so closing a pipeline closes
      // only its pool.
      BufferedPermitPool source = new BufferedPermitPool(this.factory);
      FrameQueue captureContext = new FrameQueue<>(new FrameTracker());
      FilteringSink sink = new FilteringSink(source, captureContext);
      return new CodecInputSurface(startIndex, source, captureContext, sink, this.callbacks, this.surface);
   }

   /**
    * Adds permits immediately. On failure the pipeline is closed before rethrowing, so its pool
    * and queue are released.
    */
   public ImageReaderWrapper start(int startIndex) throws InterruptedException, ResultRecorder {
      CodecInputSurface pipeline = createPipeline(startIndex);

      try {
         pipeline.ensureStarted();
         return pipeline;
      } catch (Exception e) {
         pipeline.close();
         throw e;
      }
   }

   /**
    * Permits are deferred until the first acquireSurface call.
    */
   public ImageReaderWrapper prepare(int startIndex) {
      return createPipeline(startIndex);
   }
}

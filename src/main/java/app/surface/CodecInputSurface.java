/*
 * Wraps a SurfaceSink so that its permit pool is filled on first use and shut down together with
 * the sink. ensureStarted runs either directly from PipelineFactory.start or from the first
 * acquireSurface, whichever comes first.
 */
package app.surface;

import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

import app.frame.ImageFrame;

import router.FrameRouter;

import pool.BufferedPermitPool;
import pool.PermitPool;

import common.Stream;
import core.ImageReference;

import capture.ResultRecorder;

/**
 * Pipeline end that adds permitCount permits to its own pool once, and closes that pool when it is
 * closed.
 */
class CodecInputSurface extends SurfaceSink {
   private final int permitCount;
   private final BufferedPermitPool source;
   /**
    * Both flags change only through getAndSet, so concurrent callers see a single first caller.
    * started guards addPermits and closed guards teardown.
    */
   private AtomicBoolean started;
   private AtomicBoolean closed;

   public CodecInputSurface(int permitCount, BufferedPermitPool source, ImageReference<ImageFrame> captureContext, Stream<ImageFrame> sink, FrameRouter frameSink, Surface surface) {
      super(captureContext, sink, frameSink, surface);
      this.permitCount = permitCount;
      this.source = source;
      this.started = new AtomicBoolean(false);
      this.closed = new AtomicBoolean(false);
   }

   @Override
   public Surface acquireSurface(ImageReference<Long> metadata) throws InterruptedException, ResultRecorder {
      // Permits are added before the router receives this request; otherwise FilteringSink, which
      // draws from the same pool, would close arriving frames for lack of a permit.
      this.ensureStarted();
      return super.acquireSurface(metadata);
   }

   @Override
   public void close() {
      // Repeated close calls do nothing, so the pool and the sink's resources are closed at most
      // once.
      if (!this.closed.getAndSet(true)) {
         this.source.close();
         super.close();
      }

   }

   // Adds the permits only on the first call
   public void ensureStarted() throws InterruptedException, ResultRecorder {
      if (!this.started.getAndSet(true)) {
         try {
            this.source.addPermits(this.permitCount);
         } catch (PermitPool.PermitRequestException e) {
            // The started flag is already set, so if adding permits fails here, later calls do not
            // try again.
            throw new ResultRecorder(e);
         }
      }

   }
}

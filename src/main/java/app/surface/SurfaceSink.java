/*
 * Hands out the reader's surface for a capture request and connects that request to the frame
 * router. Each acquireSurface call routes the request metadata to the listener stream and adds the
 * metadata to a CompositeDisposable that already holds the capture context and listener. close
 * disposes all of them together.
 */
package app.surface;

import android.view.Surface;

import app.frame.ImageFrame;

import router.FrameRouter;
import app.reader.ImageReaderWrapper;

import async.CompositeDisposable;
import common.Stream;
import flow.FrameSinkBase;
import core.ImageReference;

import capture.ResultRecorder;

class SurfaceSink extends FrameSinkBase<ImageFrame> implements ImageReaderWrapper {
   private final Surface surface;
   private final FrameRouter frameSink;
   private final Stream<ImageFrame> listener;
   /**
    * This set grows with each acquireSurface call and is only released on close.
    */
   private final CompositeDisposable resources;

   public SurfaceSink(ImageReference<ImageFrame> captureContext, Stream<ImageFrame> sink, FrameRouter frameSink, Surface surface) {
      super(captureContext);
      this.surface = surface;
      this.frameSink = frameSink;
      this.listener = sink;
      this.resources = new CompositeDisposable();
      this.resources.add(captureContext);
      this.resources.add(sink);
   }

   @Override
   public Surface acquireSurface(ImageReference<Long> metadata) throws InterruptedException, ResultRecorder {
      this.resources.add(metadata);
      this.frameSink.route(metadata, this.listener);
      return this.surface;
   }

   @Override
   public void abort() {
      this.listener.abort();
   }

   @Override
   public void close() {
      this.resources.close();
   }
}

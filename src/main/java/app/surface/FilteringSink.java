package app.surface;

import app.frame.ImageFrame;

import pool.Permit;
import pool.PermitSource;

import flow.FrameSink;

import tagging.TaggedFrame;

/**
 * Passes a frame on only with a permit, which travels with it in a TaggedFrame.
 */
class FilteringSink implements FrameSink<ImageFrame> {
   private final PermitSource encoder;
   private final FrameSink<ImageFrame> sink;

   public FilteringSink(PermitSource encoder, FrameSink<ImageFrame> sink) {
      this.encoder = encoder;
      this.sink = sink;
   }

   @Override
   public void abort() {
      this.sink.abort();
   }

   // Frames for which no permit is available are dropped
   @Override
   public void onFrame(ImageFrame frame) {
      Permit permit = this.encoder.tryAcquire();
      if (permit == null) {
         // The dropped frame is closed here because no downstream sink receives it.
         frame.close();
      } else {
         this.sink.onFrame(new TaggedFrame(frame, permit));
      }
   }

   @Override
   public void close() {
      this.sink.close();
   }

   @Override
   public boolean isClosed() {
      return this.sink.isClosed();
   }
}

/*
 * Gates frames on their way to a downstream stream using a permit source. Each written frame is
 * either wrapped with a permit in a TaggedFrame and forwarded, or closed. abort, close and
 * isClosed pass straight through to the wrapped sink.
 */
package app.surface;

import app.frame.ImageFrame;

import pool.Permit;
import pool.PermitSource;

import common.Stream;

import tagging.TaggedFrame;

class FilteringSink implements Stream<ImageFrame> {
   private final PermitSource permits;
   private final Stream<ImageFrame> sink;

   public FilteringSink(PermitSource permits, Stream<ImageFrame> sink) {
      this.permits = permits;
      this.sink = sink;
   }

   @Override
   public void abort() {
      this.sink.abort();
   }

   // Frames for which no permit is available are dropped
   @Override
   public void write(ImageFrame frame) {
      Permit permit = this.permits.tryAcquire();
      if (permit == null) {
         // The frame is closed here because it never reaches the sink that would otherwise receive
         // it.
         frame.close();
      } else {
         this.sink.write(new TaggedFrame(frame, permit));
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

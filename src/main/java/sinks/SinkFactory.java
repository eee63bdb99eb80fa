package sinks;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.common.BufferQueue;
import app.frame.ImageFrame;
import async.CompositeDisposable;
import common.Stream;
import core.ImageReference;
import flow.FrameQueue;
import observable.BooleanValueProvider;
import pool.Permit;
import pool.PermitSource;
import tagging.FrameTracker;
import tagging.TaggedFrame;

/**
 * Makes the input side of a reader's session: a queue of the frames that got a permit from the
 * pool (each carries its permit in a TaggedFrame), the stream that fills it and the reference that
 * reads it. pending follows the number of frames written and not yet read.
 */
public class SinkFactory {
   private final FrameQueue<ImageFrame> queue = new FrameQueue<>(new FrameTracker());
   private final PermitSource permits;
   private final BooleanValueProvider<Integer> pending;

   public SinkFactory(CompositeDisposable lifetime, PermitSource permits, BooleanValueProvider<Integer> pending) {
      this.permits = permits;
      this.pending = pending;
      lifetime.add(queue);
   }

   private synchronized void addPending(int delta) {
      pending.update(pending.get() + delta);
   }

   /**
    * Frames for which no permit is available are closed.
    */
   public Stream<ImageFrame> getResultSource() {
      return new Stream<ImageFrame>() {
         @Override
         public void write(ImageFrame frame) {
            Permit permit = permits.tryAcquire();
            if (permit == null) {
               frame.close();
               return;
            }
            addPending(1);
            queue.write(new TaggedFrame(frame, permit));
         }

         @Override
         public void close() {
            queue.close();
         }

         @Override
         public void abort() {
            queue.abort();
         }

         @Override
         public boolean isClosed() {
            return queue.isClosed();
         }
      };
   }

   public ImageReference<ImageFrame> getReference() {
      return new ImageReference<ImageFrame>() {
         @Override
         public ImageFrame acquire() throws InterruptedException, BufferQueue.BufferQueueClosedException {
            ImageFrame frame = queue.acquire();
            addPending(-1);
            return frame;
         }

         @Override
         public ImageFrame acquireWithin(long timeout, TimeUnit unit)
               throws InterruptedException, BufferQueue.BufferQueueClosedException, TimeoutException {
            ImageFrame frame = queue.acquireWithin(timeout, unit);
            addPending(-1);
            return frame;
         }

         @Override
         public void close() {
            queue.close();
         }
      };
   }
}

/*
 * Sets up a video capture session around one image reader. From the reader and timeline it builds
 * a frame router with a timestamp provider, and a fair permit pool sized from the reader's maximum
 * image count. From these it builds a PipelineFactory for per-request pipelines and a default
 * SurfaceSink whose frames flow into a CaptureCache. The listener returned by getFormat combines a
 * callback built on the router's timestamps with one that feeds the cache's result sink.
 * getMetadata exposes frame lookups in that cache.
 */
package app.surface;

import app.capture.cache.CaptureCache;
import app.capture.cache.FrameLookup;

import app.frame.ImageReader;

import app.reader.ImageReaderWrapper;
import router.RouterSetup;
import router.FrameRouter;

import pool.FairPermitPool;
import pool.PermitPool;

import sinks.SinkFactory;

import observable.BooleanValueProvider;
import async.CompositeDisposable;
import flow.FrameQueue;
import app.util.Provider;
import observable.Setting;

import app.session.CaptureCallbacks;
import app.session.CaptureListener;

public class VideoSession {
   private final Setting<Integer> counter;
   private final ImageReaderWrapper input;
   private final CaptureListener format;
   private final FrameLookup metadata;
   private final PipelineFactory pipeline;
   private final Provider<Long> timeline;

   public VideoSession(CompositeDisposable disposables, ImageReader reader, FrameQueue<Long> timeline, BooleanValueProvider<Integer> trigger) {
      RouterSetup routerSetup = new RouterSetup(disposables, reader, timeline);
      FrameRouter frameProvider = routerSetup.getRouter();
      this.timeline = routerSetup.getTimestamps();
      // Two of the reader's images are kept out of the pool
      PermitPool permits = new FairPermitPool(reader.getMaxImages() - 2, disposables);
      this.counter = permits.getAvailability();
      this.pipeline = new PipelineFactory(permits, reader.getSurface(), frameProvider);
      SinkFactory sinkFactory = new SinkFactory(new CompositeDisposable(disposables), permits, trigger);
      CaptureCache captureCache = new CaptureCache(sinkFactory.getResultSource());
      // The default input uses the same router and surface as the pipelines made by
      // PipelineFactory, so both take frames from this one reader.
      this.input = new SurfaceSink(sinkFactory.getReference(), captureCache.getStream(), frameProvider, reader.getSurface());
      // The input is registered with the session's disposables so that it is closed along with
      // them.
      disposables.add(this.input);
      this.metadata = captureCache.getFrameLookup();
      this.format = CaptureCallbacks.combine(CaptureCallbacks.forTimestamps(this.timeline), CaptureCallbacks.forResults(captureCache.getResultSink()));
   }

   public Setting<Integer> getCounter() {
      return this.counter;
   }

   public ImageReaderWrapper getInput() {
      return this.input;
   }

   public CaptureListener getFormat() {
      return this.format;
   }

   public FrameLookup getMetadata() {
      return this.metadata;
   }

   public PipelineFactory getPipeline() {
      return this.pipeline;
   }
}

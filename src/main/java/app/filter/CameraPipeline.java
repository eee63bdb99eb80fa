/*
 * Turns camera frames or a still image into color-filtered output with OpenGL ES. Camera frames
 * arrive either as an OpenCV Mat that is converted to RGB bytes (previewRunnable) or through a
 * SurfaceTexture (textureRunnable). Each run that has a frame draws it through previewRenderer
 * onto the display surface and, when encoderSurface is set, draws it again onto the encoder
 * surface, using saveRenderer when filterForSave names a different preset. imageRunnable filters
 * one bitmap offscreen, and thumbnailRunnable fans out one FilterJob per preset over worker
 * threads. The runnables share the public fields as state and lazily create the EGL window and
 * textures on their first run, guarded by initialized.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import app.core.FrameConverter;
import app.core.ThreadPool;
import callback.PreviewListener;
import logging.Logger2;
import logging.TraceLogger;
import org.opencv.android.OpenCVLoader;
import app.render3.EglWindow;
import app.render3.GlShaderUtils;
import app.render3.TextureRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

public class CameraPipeline {

  /**
   * Tag passed to the outer class's Logger2 calls; FilterJob reads it through getLogTag().
   */
  public static final String TAG = "d";

  /**
   * When true, encoder presentation times are rebased so the first encoded frame gets 0; when
   * false, raw System.nanoTime() values are passed to the EGL window.
   */
  public boolean useMediaCodec = false;
  public EglWindow eglWindow;
  public Context context;
  public SurfaceTexture surfaceTexture;
  /**
   * Display target passed to EglWindow.create and makeCurrent; if it is null when the preview path
   * initializes, no window surface is created.
   */
  public Object surface;

  public int surfaceWidth;
  public int surfaceHeight;
  /**
   * Sentinel -1 means no frame has been encoded yet; with useMediaCodec, the first encoded frame
   * stores its nanoTime here.
   */
  public long mediaStartNanos = -1L;
  /**
   * Source frame size, used as the renderers' view size and first texture size pair; previewWidth
   * and previewHeight give the dimensions of the RGB buffer uploaded by loadRGBBufferToTexture.
   */
  public int frameWidth;
  public int frameHeight;
  public int previewWidth;
  public int previewHeight;
  /**
   * Used instead of the frame orientation when a STANDARD-type filter is rendered to the encoder
   * surface.
   */
  public int encoderOrientation;
  public int frameOrientation;
  public long frameTimestamp = 0L;

  /**
   * Encoder target size passed to renderFrameForSave.
   */
  public int saveWidth, saveHeight;
  /**
   * Preset for the recorded output; when null or named the same as currentFilter, the encoder
   * receives previewRenderer's result instead of saveRenderer's.
   */
  public FilterPreset filterForSave;

  /**
   * Set once the EGL window and textures exist; imageRunnable clears it again after each image, so
   * the next run of any runnable rebuilds them.
   */
  public boolean initialized;
  /**
   * Holds the SurfaceTexture's texture id; textureRunnable assigns it to textures[0] on each
   * frame.
   */
  public int[] previewTexture = new int[1];
  /**
   * One slot per FilterPreset: slot 0 is the source frame, and the slots from 1 hold the filter
   * bitmaps loaded by loadColorFilterTextures in preset order.
   */
  public int[] textures = new int[FilterPreset.values().length];
  /**
   * Slot 0 holds the still image, slot 1 the filter bitmap of the chosen profile.
   */
  public int[] imageTextures = new int[2];
  public FilterPreset filter;
  public FilterPreset profile; //for image preview

  /**
   * Copied from filter once per frame and then used by every render step of that frame.
   */
  public FilterPreset currentFilter;
  /**
   * Read and written under the CameraPipeline monitor in the runnables; textureRunnable clears it
   * after latching a SurfaceTexture frame.
   */
  public boolean frameReceived;
  /**
   * 4x4 column-major matrix filled by SurfaceTexture.getTransformMatrix and passed to the color
   * filters of both renderers.
   */
  public float[] transformMatrix = new float[16];

  /**
   * Optional; receives the fps value and the preview-frame and save-frame callbacks with the frame
   * timestamp.
   */
  public PreviewListener fpsListener;
  /**
   * Non-null means recording: each frame is also rendered to this surface. previewRunnable reads
   * it under the CameraPipeline lock.
   */
  public Object encoderSurface;
  public FrameConverter frameConverter = new FrameConverter();

  /**
   * When false, nothing is drawn to the display and fps is not sampled; previewRunnable then also
   * skips setting a presentation time.
   */
  public boolean previewEnabled = true;

  // renders the preview frames and the still image
  public TextureRenderer previewRenderer = new TextureRenderer();
  // renders the frames written to the encoder surface
  public TextureRenderer saveRenderer = new TextureRenderer();

  /**
   * Gates only the fps sampling in the two camera runnables.
   */
  public boolean running = true;

  public int fpsIndex = 0;
  /**
   * Ring buffer of the last 20 frame intervals in milliseconds; fpsIndex is the next slot to
   * overwrite. Until 20 frames have been sampled, the zero slots lower the sum and so raise the
   * reported fps.
   */
  public float[] fpsSamples = new float[20];

  /**
   * Static, so the most recent initWithContext call on any instance decides its value.
   */
  public static String threadName;

  static {
    // initDebug loads the OpenCV native library from the app package; a failure is only logged,
    // nothing is thrown.
    if (!OpenCVLoader.initDebug()) {
      Logger2.log(TAG, "OpenCV failed to load");
    } else {
      Logger2.log(TAG, "OpenCV successfully loaded");
    }
  }

  /**
   * Stores the context used for asset loading and returns this so the call can be chained after
   * the constructor; the thread name includes the current milliseconds.
   */
  public CameraPipeline initWithContext(Context context) {
    this.context = context;
    threadName = "filter.render.thread." + System.currentTimeMillis();
    Logger2.info(TAG, "ColorFilterEngine2: init: " + threadName);
    return this;
  }

  // START SURFACE CAPTURE PROCESS

  /**
   * video preview
   */

  public Mat frameMat;

  /**
   * Renders one frame delivered as an OpenCV Mat: copies and converts it to RGB bytes, uploads
   * them to textures[0], filters it, and draws it to the display and, while recording, to the
   * encoder surface.
   */
  public Runnable previewRunnable = new Runnable() {
    public long lastFrameTime;

    @Override
    public void run() {
      long beginTime = System.currentTimeMillis();
      if (running && previewEnabled && frameReceived) {
        // The interval since the previous sampled frame goes into the ring buffer; lastFrameTime
        // advances only when a sample is taken.
        fpsSamples[fpsIndex] = beginTime - lastFrameTime;
        lastFrameTime = beginTime;
        fpsIndex++;
        if (fpsIndex == fpsSamples.length) {
          fpsIndex = 0;
        }
        float sum = 0;
        for (int i = 0; i < fpsSamples.length; i++) {
          sum += fpsSamples[i];
        }
        // The average interval is sum/20 ms, so fps = 1000/(sum/20) = 20000/sum; for example,
        // twenty 33 ms intervals give a sum of 660 and about 30.3 fps. The 20000 is tied to the
        // 20-slot buffer.
        previewFps = (float) 20000 / sum;
        TraceLogger.log("muvee", "startPreview:", "previewFPS: " + previewFps);
        Logger2.log(TAG, "previewFPS = " + previewFps);
        if (fpsListener != null) {
          fpsListener.onPreviewFps(previewFps);
        }
      }
      // First run only: the EGL window is created before any texture call because glGenTextures
      // needs a current context.
      if (!initialized) {
        TraceLogger.log("muvee", "startPreview:", "initialize-start");
        initPreviewSurface();
        // glGenTextures() requires EGL context
        createTextures(textures);
        // After EGL context is created, load color filter textures
        loadColorFilterTextures(textures);
        setInitialized(true);

        TraceLogger.log("muvee", "startPreview:", "initialize-end");
      }

      boolean isFrameReceived = false;
      long timestamp = 0;

      // Snapshot the flag and the timestamp under the lock so the rest of the frame works with one
      // consistent pair even if a new frame arrives.
      synchronized (CameraPipeline.this) {
        isFrameReceived = frameReceived;
        if (isFrameReceived) {
          timestamp = frameTimestamp;
          TraceLogger.log("muvee", "startPreview:", "get cameraFrame timestamp: " + timestamp);
        }
      }
      Logger2.log(TAG, "run: isFrameReceived: " + isFrameReceived);
      if (isFrameReceived) {
        Mat rgbMat;

        synchronized (CameraPipeline.this) {
          // The clone gives this thread its own copy while frameMat may be replaced under the same
          // lock; the copy is released right after conversion.
          rgbMat = frameMat.clone();
        }

        TraceLogger.log("muvee", "startPreview:", "convert-start");
        // The returned array must hold previewWidth*previewHeight*3 bytes, because it is uploaded
        // as a GL_RGB unsigned-byte texture of that size.
        byte[] rgbArray = frameConverter.convert(previewWidth, previewHeight, rgbMat);
        TraceLogger.log("muvee", "startPreview;", "convert-end");

        rgbMat.release();

        try {

          ByteBuffer rgbBuffer = ByteBuffer.wrap(rgbArray);

          if (rgbBuffer != null) {
            Logger2.log(TAG, "run: processStart: frameOrientation: " + frameOrientation);
            Logger2.log(TAG, "processStart: rgbBuffer frame size: " + frameWidth + " " + frameHeight);

            loadRGBBufferToTexture(rgbBuffer);

            currentFilter = filter;
            // draw the color filtered frame from the source texture
            drawPreviewFrame(0);

            // Put the color filtered frame to display
            if (previewEnabled) {
              // The display surface is made current before rendering so the draw lands on the
              // display and not on the encoder surface made current during the previous frame.
              makeCurrent(surface);
              renderFrame(surfaceWidth, surfaceHeight, surface, frameOrientation);
              TraceLogger.log("muvee", "startPreview:", "swap preview cameraFrame timestamp: " + timestamp);
              TraceLogger.log("muvee", "startPreview:", "Time 00:: " + (System.currentTimeMillis() - beginTime));
              if (fpsListener != null) {
                fpsListener.onPreviewFrame(timestamp);
              }
            }

            // Held under the lock so encoderSurface cannot change between the null check and its
            // use below.
            synchronized (CameraPipeline.this) {
              if (encoderSurface != null) {
                // Rebuilds saveRenderer on this frame only when filterForSave differs from
                // currentFilter.
                initSaveRenderer(0);
                makeCurrent(encoderSurface);
                if (previewEnabled) {
                  long presentationTime = System.nanoTime();
                  if (useMediaCodec) {
                    Logger2.log(TAG, "processStart:: bIsUseMediaCodecEncode: ");
                    // Example: the first encoded frame at nanoTime 5,000,000,000 stores that start
                    // and gets 0; a frame 33,000,000 ns later gets 33,000,000.
                    if (mediaStartNanos < 0) {
                      mediaStartNanos = presentationTime;
                    }
                    presentationTime = presentationTime - mediaStartNanos;
                  }
                  if (eglWindow != null) {
                    eglWindow.setPresentationTime(presentationTime, encoderSurface);
                  }
                  Logger2.log(TAG, "processStart:: encoderSurface presentation time: " + presentationTime);
                }
                // Runs even when previewEnabled is false; only the presentation-time step is
                // skipped then.
                renderFrameForSave(saveWidth, saveHeight, encoderSurface, frameOrientation);
                TraceLogger.log("muvee", "startPreview:", "swap record cameraFrame timestamp: " + timestamp);
                TraceLogger.log("muvee", "startPreview:", "Time 01:: " + (System.currentTimeMillis() - beginTime));
              }
            }
            if (encoderSurface != null && (fpsListener != null)) {
              fpsListener.onSaveFrame(timestamp);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        Logger2.log(TAG, "run: TimeTaken per frame: " + (System.currentTimeMillis() - beginTime));
        TraceLogger.log("muvee", "startPreview:", "Time per frame 02:: " + (System.currentTimeMillis() - beginTime));
      }
    }
  };

  /**
   * Configures saveRenderer with filterForSave the same way drawPreviewFrame configures
   * previewRenderer. Precondition: currentFilter is non-null whenever filterForSave is set,
   * because its name is compared.
   */
  private void initSaveRenderer(int texTarget) {
    Logger2.log(TAG, "initTextureRendererForSave:: mFilterForSave: " + filterForSave);
    if (filterForSave != null) {
      if (!filterForSave.getName().equals(currentFilter.getName())) {
        Logger2.log(TAG, "initTextureRendererForSave:: currentFilter: " + currentFilter.getName() + " mFilterForSave: " + filterForSave.getName());
        saveRenderer.colorFilterProfile = filterForSave;
        saveRenderer.setProfileValues(textures);
        saveRenderer.setTextureSize(frameWidth, frameHeight, previewWidth, previewHeight);
        saveRenderer.textureType = texTarget;
        saveRenderer.setViewSize(frameWidth, frameHeight);
        saveRenderer.init();
        saveRenderer.colorFilter.onTransformChanged(transformMatrix);
        saveRenderer.passFramebufferTexture();
      }
    }
  }

  /**
   * Creates the EGL window if needed and attaches it to the display surface; setSize(0, 0) is
   * applied on every call, before create.
   */
  private void initPreviewSurface() {
    Logger2.log(TAG, "initSurface:: " + surface);
    if (eglWindow == null) {
      eglWindow = new EglWindow();
    }
    // set a default size (0,0)
    eglWindow.setSize(0, 0);
    if (surface != null) {
      eglWindow.create(surface);
    }
  }

  /**
   * Reconfigures previewRenderer for currentFilter and the current sizes on every frame, then
   * applies the SurfaceTexture transform; texTarget becomes the renderer's textureType (0 from the
   * RGB path, 1 from the SurfaceTexture path).
   */
  private void drawPreviewFrame(int texTarget) {
    // video preview renderer
    previewRenderer.colorFilterProfile = currentFilter;
    previewRenderer.setProfileValues(textures);
    previewRenderer.setTextureSize(frameWidth, frameHeight, previewWidth, previewHeight);
    previewRenderer.textureType = texTarget;
    previewRenderer.setViewSize(frameWidth, frameHeight);
    previewRenderer.init();
    previewRenderer.colorFilter.onTransformChanged(transformMatrix);
    previewRenderer.passFramebufferTexture();
  }

  /**
   * Before the EGL window exists, nothing is made current.
   */
  private void makeCurrent(Object surface) {
    Logger2.log(TAG, "makeCurrent:: surface: " + surface);
    if (eglWindow != null) {
      eglWindow.makeCurrent(surface);
    }
  }

  /**
   * Draws previewRenderer's output for currentFilter into the given surface and presents it.
   * STANDARD filters are rendered with false and an offset index, other types with true and the
   * raw ordinal. The swap runs even when currentFilter is null.
   */
  private void renderFrame(int width, int height, Object surface, int orientation) {
    Logger2.log(TAG, "renderFrame:: currentFilter: " + currentFilter);
    Logger2.log(TAG, "renderFrame:: frameOrientation: " + orientation);
    Logger2.log(TAG, "renderFrame:: size: " + width + " " + height);

    if (currentFilter != null) {
      if (filterType == FilterType.STANDARD) {
        previewRenderer.updateViewSize(width, height, orientation, false);
        // index relative to the start of the standard presets
        previewRenderer.renderTexture(currentFilter.ordinal() - 11);
      } else {
        previewRenderer.updateViewSize(width, height, orientation, true);
        previewRenderer.renderTexture(currentFilter.ordinal());
      }
    }

    if (eglWindow != null) {
      eglWindow.makeCurrent(surface);
      eglWindow.swapBuffers(surface);
    }
  }

  /**
   * Chooses the renderer for the encoder: saveRenderer when filterForSave is set and named
   * differently from currentFilter, otherwise previewRenderer. Both branches swap buffers on the
   * given surface.
   */
  private void renderFrameForSave(int width, int height, Object surface, int orientation) {
    Logger2.log(TAG, "renderFrameForSave:: frameOrientation: " + orientation);
    Logger2.log(TAG, "renderFrameForSave:: size: " + width + " " + height);

    if (filterForSave != null) {
      if (!filterForSave.getName().equals(currentFilter.getName())) {
        if (filterType == FilterType.STANDARD) {
          Logger2.log(TAG, "renderFrameForSave:: encoderFrameOrientation: " + encoderOrientation);
          // STANDARD output to the encoder uses encoderOrientation rather than the orientation
          // argument; the non-STANDARD branch uses the argument.
          saveRenderer.updateViewSize(width, height, encoderOrientation, false);
          // index relative to the start of the standard presets
          saveRenderer.renderTexture(filterForSave.ordinal() - 11);
        } else {
          saveRenderer.updateViewSize(width, height, orientation, true);
          saveRenderer.renderTexture(filterForSave.ordinal());
        }

        if (eglWindow != null) {
          eglWindow.makeCurrent(surface);
          eglWindow.swapBuffers(surface);
        }
        // Returns early so the previewRenderer branch below does not draw over the saveRenderer
        // output.
        return;
      }
    }

    // Put the color filtered frame to display

    if (currentFilter != null) {
      if (filterType == FilterType.STANDARD) {
        Logger2.log(TAG, "renderFrameForSave:: encoderFrameOrientation: " + encoderOrientation);
        previewRenderer.updateViewSize(width, height, encoderOrientation, false);
        // index relative to the start of the standard presets
        previewRenderer.renderTexture(currentFilter.ordinal() - 11);
      } else {
        previewRenderer.updateViewSize(width, height, orientation, true);
        previewRenderer.renderTexture(currentFilter.ordinal());
      }
    }

    if (eglWindow != null) {
      eglWindow.makeCurrent(surface);
      eglWindow.swapBuffers(surface);
    }
  }


  /**
   * IMAGE CODE START
   */

  public Bitmap bitmap;

  /**
   * Selects which presets are loaded (by getType) and which asset folder and render mode are used:
   * LOG reads filters/log/, any other value reads filters/standard/.
   */
  public FilterType filterType;

  /**
   * Fallback source for imageRunnable when bitmap is null; when non-null, the rendered bitmap is
   * recycled at the end of the run.
   */
  public String filePath;

  /**
   * Filters one still image offscreen: sizes an EGL window to the image, loads only the profile's
   * filter bitmap, renders, reads the result back with getTextureBitmap, then deletes the textures
   * and releases the window. Because initialized is reset at the end, each run starts with a fresh
   * window and fresh textures.
   */
  public Runnable imageRunnable = new Runnable() {
    @Override
    public void run() {
      long beginTime = System.currentTimeMillis();
      Logger2.log(TAG, "processStartImage bIsInitialized: " + initialized);
      Logger2.log(TAG, "processStartImage tname=" + Thread.currentThread().getName());
      Bitmap bitmapToRender = bitmap;
      // The bitmap field takes priority over filePath; an empty path is treated like null.
      if (bitmapToRender == null && filePath != null && filePath.length() > 0) {
        bitmapToRender = decodeFile(filePath);
      }
      Logger2.log(TAG, "processStartImage: bitmapToRender: " + bitmapToRender);
      if (bitmapToRender != null) {
        if (!initialized) {
          int width = bitmapToRender.getWidth();
          int height = bitmapToRender.getHeight();
          Logger2.log(TAG, "initSurface:: " + surface);
          if (eglWindow == null) {
            eglWindow = new EglWindow();
          }
          // offscreen surface sized to the image
          eglWindow.setSize(width, height);

          createTextures(imageTextures);
          // After EGL context is created, load color filter textures
          loadColorFilterTexturesForThumbnail(imageTextures, profile);
          setInitialized(true);

          Logger2.log(TAG, "processStartImage: bIsInitialized: " + initialized);
        }

        loadBitmapTexture(bitmapToRender);
        drawFrame(imageWidth, imageHeight);

        previewRenderer.getTextureBitmap();
        deleteTextures(imageTextures);
        previewRenderer.tearDown();
        if (eglWindow != null) {
          eglWindow.release();
        }
        eglWindow = null;
        setInitialized(false);
        if (filePath != null) {
          bitmapToRender.recycle();
        }
      }
      // Removes any pending copy of this runnable and releases the image handler thread, also when
      // no image could be decoded.
      ThreadPool.getHandler("filter.process.image.thread").removeCallbacks(imageRunnable);
      ThreadPool.release("filter.process.image.thread");
      Logger2.log(TAG, "processStartImage: Quit TimeTaken: " + (System.currentTimeMillis() - beginTime));
    }
  };

  /**
   * Size of the last bitmap uploaded by loadBitmapTexture, passed on to drawFrame.
   */
  public int imageWidth;
  public int imageHeight;


  /**
   * Uploads the image to imageTextures[0] and configures previewRenderer for profile. For
   * orientation 90 or 270 the view size is swapped, so a 4000x3000 image gets a 3000x4000 view.
   */
  private void loadBitmapTexture(Bitmap bitmap) {
    Logger2.log(TAG, "loadBitmapTexture::");
    imageWidth = bitmap.getWidth();
    imageHeight = bitmap.getHeight();
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTextures[0]);
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    GlShaderUtils.setDefaultTexParams();
    previewRenderer.colorFilterProfile = profile;
    previewRenderer.setProfileValues(imageTextures);
    previewRenderer.setTextureSize(imageWidth, imageHeight, imageWidth, imageHeight);
    previewRenderer.init();
    if (frameOrientation == 90 || frameOrientation == 270) {
      previewRenderer.updateViewSize(imageHeight, imageWidth, frameOrientation, false);
    } else {
      previewRenderer.updateViewSize(imageWidth, imageHeight, frameOrientation, false);
    }
  }

  /**
   * The ORIGINAL_STD and ORIGINAL_LOG presets draw with index 0, every other profile with index 1,
   * which matches slot 1 of imageTextures.
   */
  private void drawFrame(int width, int height) {
    if (eglWindow != null) {
      eglWindow.bindContext();
    }
    if (profile != null) {
      if (!profile.getName().equals(FilterPreset.ORIGINAL_STD.getName()) && !profile.getName().equals(FilterPreset.ORIGINAL_LOG.getName())) {
        previewRenderer.renderTexture(1);
      } else {
        previewRenderer.renderTexture(0);
      }
    }
    if (eglWindow != null) {
      eglWindow.bindContext();
      eglWindow.unbindContext();
    }
  }

  /**
   * inSampleSize 1 decodes at full resolution; BitmapFactory returns null when the file cannot be
   * decoded, and imageRunnable then skips rendering.
   */
  private Bitmap decodeFile(String filePath) {
    Logger2.log(TAG, "::decodeFile: filepath: " + filePath);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    return BitmapFactory.decodeFile(filePath, options);
  }

  /**
   * IMAGE CODE END
   */

  public float previewFps;

  /**
   * SurfaceTexture path: runs its whole body under the CameraPipeline lock, latches the newest
   * camera image, filters it, and draws it to the display and, while recording, to the encoder.
   */
  public Runnable textureRunnable = new Runnable() {
    public long lastFrameTime;

    @Override
    public void run() {
      long timestamp = 0;
      synchronized (CameraPipeline.this) {
        Logger2.log(TAG, "processStartTextureRender:: Runnable START: bIsInitialized: " + initialized);
        Logger2.log(TAG, "processStartTextureRender:: Runnable START: bIsFrameReceived: " + frameReceived);

        long beginTime = System.currentTimeMillis();
        if (running && previewEnabled && frameReceived) {
          // lastFrameTime is updated at the end of every run, even one without a frame, so this
          // interval covers only the time since the previous run.
          long deltaMs = beginTime - lastFrameTime;
          fpsSamples[fpsIndex] = deltaMs;
          fpsIndex++;
          if (fpsIndex == fpsSamples.length) {
            fpsIndex = 0;
          }
          float sum = 0;
          for (int i = 0; i < fpsSamples.length; i++) {
            sum += fpsSamples[i];
          }
          previewFps = (float) 20000 / sum;
          Logger2.log(TAG, "previewFPS = " + previewFps);
          if (fpsListener != null) {
            fpsListener.onPreviewFps(previewFps);
          }
        }
        if (!initialized) {
          TraceLogger.log("muvee", "startPreview:", "initialize-start");
          initPreviewSurface();
          // glGenTextures() requires EGL context
          createTextures(textures);
          // After EGL context is created, load color filter textures
          loadColorFilterTextures(textures);
          setInitialized(true);

          TraceLogger.log("muvee", "startPreview:", "initialize-end");
        }
        if (frameReceived) {
          if (surfaceTexture != null) {
            Logger2.log(TAG, "run: makeCurrent:  surface" + surface);
            makeCurrent(surface);

            Logger2.log(TAG, "run: updateTexImage:  start");
            // updateTexImage needs the EGL context current on this thread, hence the makeCurrent
            // above; afterwards the transform matrix and timestamp describe the latched image.
            surfaceTexture.updateTexImage();

            Matrix.setIdentityM(transformMatrix, 0);
            surfaceTexture.getTransformMatrix(transformMatrix);
            timestamp = surfaceTexture.getTimestamp();

            Logger2.log(TAG, "run: mMatrix: " + transformMatrix);
            Logger2.log(TAG, "run: textureTimestamp: " + timestamp);
            Logger2.log(TAG, "run: updateTexImage:  end");
            // Cleared only when a SurfaceTexture exists; without one the flag stays set and each
            // run draws again.
            setFrameReceived(false);
          }


          Logger2.log(TAG, "run: surface: " + surface);

          // The SurfaceTexture's texture replaces slot 0 so the renderers read the camera image as
          // their source.
          textures[0] = previewTexture[0];
          Logger2.log(TAG, "run: mTextures[0]: " + textures[0]);
          Logger2.log(TAG, "run: frameOrientation: " + frameOrientation);
          Logger2.log(TAG, "frame size: " + frameWidth + " " + frameHeight);
          currentFilter = filter;
          // use previewTexture as input to draw color filtered frame to display
          drawPreviewFrame(1);

          // Put the color filtered frame to display
          if (previewEnabled) {
            makeCurrent(surface);
            // Source pass before the filtered pass; it is skipped for the ORIGINAL presets.
            renderSourceFrame(frameWidth, frameHeight);
            renderFrame(surfaceWidth, surfaceHeight, surface, frameOrientation);
            TraceLogger.log("muvee", "startPreview:", "preview cameraFrame timestamp: " + timestamp);
            TraceLogger.log("muvee", "startPreview:", "Time 00:: " + (System.currentTimeMillis() - beginTime));
            if (fpsListener != null) {
              fpsListener.onPreviewFrame(timestamp);
            }
          }

          // Unlike previewRunnable, this path sets the presentation time even when previewEnabled
          // is false.
          if (encoderSurface != null) {
            initSaveRenderer(1);
            makeCurrent(encoderSurface);
            long presentationTime = System.nanoTime();
            if (useMediaCodec) {
              Logger2.log(TAG, "processStart:: bIsUseMediaCodecEncode: ");
              if (mediaStartNanos < 0) {
                mediaStartNanos = presentationTime;
              }
              presentationTime = presentationTime - mediaStartNanos;
            }
            if (eglWindow != null) {
              eglWindow.setPresentationTime(presentationTime, encoderSurface);
            }
            Logger2.log(TAG, "processStart:: encoderSurface presentation time: " + presentationTime);
            Logger2.log(TAG, "processStart:: encoderSurface textureTimestamp: " + timestamp);
            // Source pass for the encoder, which draws only when saveRenderer is in use.
            renderSourceFrameForSave(frameWidth, frameHeight);
            renderFrameForSave(saveWidth, saveHeight, encoderSurface, frameOrientation);
            TraceLogger.log("muvee", "startPreview:", "record cameraFrame timestamp: " + timestamp);
            TraceLogger.log("muvee", "startPreview:", "Time 01:: " + (System.currentTimeMillis() - beginTime));
            if (fpsListener != null) {
              fpsListener.onSaveFrame(timestamp);
            }
          }

          TraceLogger.log("muvee", "startPreview:", "Time per frame 02:: " + (System.currentTimeMillis() - beginTime));
        }
        lastFrameTime = beginTime;
        Logger2.log(TAG, "processStartTextureRender:: Runnable END ");
      }
    }
  };

  /**
   * Deletes any textures still held in the array, then fills every slot with new names; this needs
   * a current EGL context. The log reads tex[1], so arrays need at least two slots.
   */
  private void createTextures(int[] tex) {
    deleteTextures(tex);
    GLES20.glGenTextures(tex.length, tex, 0);
    Logger2.log(TAG, "createTextures:: " + tex[0] + " " + tex[1]);
  }

  /**
   * Acts only when slot 0 is non-zero; it then deletes every slot and zeroes them so a second call
   * does nothing.
   */
  public final void deleteTextures(int[] tex) {
    //Release all textures that were used
    Logger2.log(TAG, "deleteTextures::" + tex[0]);
    if (tex[0] != 0) {
      GLES20.glDeleteTextures(tex.length, IntBuffer.wrap(tex));
      for (int i = 0; i < tex.length; i++) {
        tex[i] = 0;
      }
    }
  }

  /**
   * Re-specifies textures[0] on every frame with the full previewWidth x previewHeight RGB buffer.
   */
  private void loadRGBBufferToTexture(ByteBuffer rgbBuffer) {
    Logger2.log(TAG, "loadRGBBufferToTexture::");
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, previewWidth, previewHeight, 0,
        GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, rgbBuffer);
    GlShaderUtils.setDefaultTexParams();
  }


  /**
   * Loads every preset of filterType that has an asset into consecutive slots from 1. Example: if
   * matching presets sit at enum positions 3 and 7, they land in slots 1 and 2. A failed open
   * still advances currentId, so later presets keep their slot positions.
   */
  private void loadColorFilterTextures(int[] tex) {

    Logger2.log(TAG, "loadColorFilterTextures:: mFilterType: " + filterType);
    String folderName = "filters/standard/";
    if (filterType == FilterType.LOG) {
      folderName = "filters/log/";
    }
    Bitmap textureBitmap = null;
    int currentId = 1; //skip 0 because it is for source image texture
    final int filterCount = FilterPreset.values().length;
    for (int i = 0; i < filterCount; i++) {
      if ((FilterPreset.values()[i].getType() == filterType) && FilterPreset.values()[i].getAssetName() != null) {
        Logger2.log(TAG, "loadColorFilterTextures:: filter name: " + FilterPreset.values()[i].getAssetName());
        try {
          InputStream is = context.getAssets().open(folderName + FilterPreset.values()[i].getAssetName());
          textureBitmap = BitmapFactory.decodeStream(is);
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (textureBitmap != null) {
          GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[currentId]);
          GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);
          GlShaderUtils.setDefaultTexParams();
        }
        currentId++;
      }
    }
    // Leaves no texture bound to GL_TEXTURE_2D once loading is done.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    Logger2.log(TAG, "loadColorFilterTextures:: count: " + tex.length);
  }

  /**
   * Like loadColorFilterTextures, but loads only presets whose name equals profile's, starting at
   * tex[1]; profile must be non-null. Unlike the preview loader, it leaves the last texture bound.
   */
  private void loadColorFilterTexturesForThumbnail(int[] tex, FilterPreset profile) {

    Logger2.log(TAG, "loadColorFilterTexturesForThumbnail:: count: " + tex.length);
    Logger2.log(TAG, "loadColorFilterTexturesForThumbnail:: mFilterType: " + filterType);
    Logger2.log(TAG, "loadColorFilterTexturesForThumbnail:: profile: " + profile);
    String folderName = "filters/standard/";
    if (filterType == FilterType.LOG) {
      folderName = "filters/log/";
    }
    Bitmap textureBitmap = null;
    int currentId = 1; //skip 0 because it is for source image texture
    final int filterCount = FilterPreset.values().length;
    for (int i = 0; i < filterCount; i++) {
      if ((FilterPreset.values()[i].getType() == filterType && FilterPreset.values()[i].getAssetName() != null) && FilterPreset.values()[i].getName().equals(profile.getName())) {
        Logger2.log(TAG, "loadColorFilterTextures:: filter name: " + FilterPreset.values()[i].getAssetName());
        try {
          InputStream is = context.getAssets().open(folderName + FilterPreset.values()[i].getAssetName());
          textureBitmap = BitmapFactory.decodeStream(is);
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (textureBitmap != null) {
          GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[currentId]);
          GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);
          GlShaderUtils.setDefaultTexParams();
        }
        currentId++;
      }
    }
  }

  /**
   * Builds one FilterJob per preset of filterType for the current bitmap, posts the jobs
   * round-robin to four handler threads, waits for each result, then removes the jobs and releases
   * the threads. Example: 6 jobs get thread suffixes 0, 1, 2, 3, 0, 1.
   */
  public Runnable thumbnailRunnable = new Runnable() {
    @Override
    public void run() {
      long beginTime = System.currentTimeMillis();
      Logger2.log(TAG, "processStartImage Start tname=" + Thread.currentThread().getName());

      if (bitmap != null) {
        thumbnailJobs.clear();

        final int filterCount = FilterPreset.values().length;
        for (int i = 0; i < filterCount; i++) {
          if (FilterPreset.values()[i].getType() == filterType) {
            FilterJob job = new FilterJob(context, bitmap, FilterPreset.values()[i], filterType, frameOrientation, null);
            thumbnailJobs.add(job);
          }
        }
        Logger2.log(TAG, "processStartImage POST: jobs size: " + thumbnailJobs.size());
        // batchId puts the start time into each thread name, giving each run its own set of names.
        long batchId = System.currentTimeMillis();
        int threadCount = 4;
        int currentId = 0;
        for (int filterId = 0; filterId < thumbnailJobs.size(); filterId++) {
          Logger2.log(TAG, "processStartImage POST: currentId: " + currentId);
          ThreadPool.getHandler("filter.thumbnail.thread." + batchId + "_" + (currentId++ % threadCount)).post(thumbnailJobs.get(filterId));
        }

        // make sure jobs are done (bitmaps are ready)
        for (FilterJob job : thumbnailJobs) {
          // getResult blocks until the job has finished; the bitmaps are only logged here and stay
          // in each job's resultBitmap.
          Logger2.log(TAG, "processStartImage: bitmap: " + job.getResult() + " profile: " + job.filter);
        }

        // clean up job references
        for (int filterId = 0; filterId < thumbnailJobs.size(); filterId++) {
          // filterId % threadCount reproduces the suffix used when posting, because currentId
          // started at 0 and counted up in step.
          ThreadPool.getHandler("filter.thumbnail.thread." + batchId + "_" + (filterId % threadCount)).removeCallbacks(thumbnailJobs.get(filterId));
        }

        // RELEASE resources
        for (int i = 0; i < threadCount && i < thumbnailJobs.size(); i++) {
          // Releases min(4, job count) threads, which is the number of distinct names used when
          // posting.
          ThreadPool.release("filter.thumbnail.thread." + batchId + "_" + i);
        }
        Logger2.log(TAG, "processStartImage End: Time Taken: " + (System.currentTimeMillis() - beginTime));
      }
      ThreadPool.getHandler("filter.process.image.thread").removeCallbacks(thumbnailRunnable);
      ThreadPool.release("filter.process.image.thread");
    }
  };

  /**
   * Jobs of the last thumbnail run; the list is cleared at the start of each run, so results stay
   * readable until then.
   */
  public List<FilterJob> thumbnailJobs = new ArrayList<>();

  public static String getLogTag() {
    return TAG;
  }

  /**
   * Filters one bitmap with one preset on the thread that runs it, using its own EGL window and
   * renderer, and publishes the result through ready and resultBitmap.
   */
  public static class FilterJob implements Runnable {
    public FilterPreset filter;
    public FilterType filterType;
    public int[] textureIds = new int[2]; // source and filter texture ids
    public Bitmap sourceBitmap; // jpg source
    public Bitmap resultBitmap; // result from filter job
    public boolean ready = false;
    public Context context;
    public int orientation;

    public FilterJob(Context context, Bitmap bitmap, FilterPreset filter, FilterType filterType, int orientation, FilterConfig config) {
      this.context = context;
      this.sourceBitmap = bitmap;
      this.filter = filter;
      this.filterType = filterType;
      this.orientation = orientation;
    }

    /**
     * Blocks the caller until run() has set ready, checking every 10 ms under the job's monitor;
     * an interrupt is logged and the wait continues.
     */
    public Bitmap getResult() {
      while (true) {
        synchronized (this) {
          if (ready) {
            Logger2.log(getLogTag(), "processStartImage ProcessJob waitForBitmap: true ");
            break;
          }
          try {
            wait(10);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
      return resultBitmap;
    }

    @Override
    public void run() {

      Logger2.log(getLogTag(), "processStartImage ProcessJob Run start: tname=" + Thread.currentThread().getName());

      TextureRenderer previewRenderer = new TextureRenderer();
      EglWindow eglWindow = new EglWindow();
      eglWindow.setSize(sourceBitmap.getWidth(), sourceBitmap.getHeight());
      // no surface here, the result is read back as a bitmap

      GLES20.glGenTextures(textureIds.length, textureIds, 0);

      // LOAD TEXTURES
      String folderName = "filters/standard/";
      if (filterType == FilterType.LOG) {
        folderName = "filters/log/";
      }
      Bitmap textureBitmap = null;
      int currentIndex = 1;
      for (int i = 0; i < FilterPreset.values().length; i++) {
        // Only this job's preset is loaded, into textureIds[1].
        if ((FilterPreset.values()[i].getType() == filterType && FilterPreset.values()[i].getAssetName() != null) && FilterPreset.values()[i].getName().equals(filter.getName())) {
          Logger2.log(getLogTag(), "processStartImage ProcessJob:: createTextures filter: " + filter.getName());
          try {
            InputStream is = context.getAssets().open(folderName + FilterPreset.values()[i].getAssetName());
            textureBitmap = BitmapFactory.decodeStream(is);
            is.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          if (textureBitmap != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[currentIndex]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);
            GlShaderUtils.setDefaultTexParams();
          }
          currentIndex++;
        }
      }

      // LOAD SOURCE TEXTURE
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, sourceBitmap, 0);
      GlShaderUtils.setDefaultTexParams();

      // LOAD PROFILE VALUES
      previewRenderer.setProfileValues(textureIds);
      previewRenderer.setTextureSize(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
          sourceBitmap.getWidth(), sourceBitmap.getHeight());
      previewRenderer.colorFilterProfile = filter;
      previewRenderer.init();

      int viewWidth = 0;
      int viewHeight = 0;
      // Same view-size swap as loadBitmapTexture for 90 and 270 degrees.
      if (orientation == 90 || orientation == 270) {
        viewWidth = sourceBitmap.getHeight();
        viewHeight = sourceBitmap.getWidth();
      } else {
        viewWidth = sourceBitmap.getWidth();
        viewHeight = sourceBitmap.getHeight();
      }
      previewRenderer.updateViewSize(viewWidth, viewHeight, orientation, false);

      eglWindow.bindContext();
      if (filter != null) {
        if (!filter.getName().equals(FilterPreset.ORIGINAL_STD.getName()) && !filter.getName().equals(FilterPreset.ORIGINAL_LOG.getName())) {
          previewRenderer.renderTexture(1);
        } else {
          previewRenderer.renderTexture(0);
        }
      }

      eglWindow.unbindContext();
      // ready is set under the monitor, and notifyAll wakes a caller blocked in getResult without
      // waiting for its 10 ms timeout.
      resultBitmap = previewRenderer.getTextureBitmap();
      synchronized (this) {
        ready = true;
        notifyAll();
      }

      Logger2.log("d", "processStartImage ProcessJob Run close: tname=" + Thread.currentThread().getName());
      //Release all textures that were used
      if (textureIds[0] != 0 || textureIds[1] != 0) {
        GLES20.glDeleteTextures(textureIds.length, IntBuffer.wrap(textureIds));
        for (int i = 0; i < textureIds.length; i++) {
          textureIds[i] = 0;
        }
      }
      previewRenderer.tearDown();
      eglWindow.release();
    }

  }

  /**
   * Returns the assigned value; the callers here ignore it.
   */
  private boolean setFrameReceived(boolean received) {
    return this.frameReceived = received;
  }

  private boolean setInitialized(boolean initialized) {
    return this.initialized = initialized;
  }

  /**
   * Draws the unfiltered source, then re-enables the color filter for the filtered pass; the
   * ORIGINAL presets skip this. Presets are compared by reference here, not by name.
   */
  private void renderSourceFrame(int width, int height) {
    Logger2.log(TAG, "renderSourceFrame:: currentFilter: " + currentFilter);
    Logger2.log(TAG, "renderSourceFrame:: size: " + width + " " + height);
    if (currentFilter != FilterPreset.ORIGINAL_LOG && currentFilter != FilterPreset.ORIGINAL_STD) {
      previewRenderer.updateSourceViewSize(width, height, 0, false);
      previewRenderer.renderSource(0);
      previewRenderer.colorFilter.onEnabledChanged(true);
    }
  }

  /**
   * Encoder counterpart of renderSourceFrame; it draws only when filterForSave is set and named
   * differently from currentFilter, that is, when saveRenderer is in use.
   */
  private void renderSourceFrameForSave(int width, int height) {
    Logger2.log(TAG, "renderSourceFrameForSave:: mFilterForSave: " + filterForSave);
    Logger2.log(TAG, "renderSourceFrameForSave:: size: " + width + " " + height);
    if (filterForSave != null) {
      if (!filterForSave.getName().equals(currentFilter.getName())) {
        if (filterForSave != FilterPreset.ORIGINAL_LOG && filterForSave != FilterPreset.ORIGINAL_STD) {
          saveRenderer.updateSourceViewSize(width, height, 0, false);
          saveRenderer.renderSource(0);
          saveRenderer.colorFilter.onEnabledChanged(true);
        }
      }
    }
  }

}

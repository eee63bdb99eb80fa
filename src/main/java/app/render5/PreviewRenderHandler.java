/*
 * Handler that renders camera preview frames on its looper's thread. handleMessage dispatches four
 * message codes: 0 init, 1 output-surface setup, 2 new frame and 3 release. Setting the output
 * SurfaceTexture creates the EGL context and window surface. Each primary input frame is drawn
 * there by the subclass's drawFrame, and if a display surface exists it is drawn again through
 * onDrawFrame and frameRenderer. The released AtomicBoolean is both the shutdown flag and the
 * monitor for EGL state, while lock guards the two input textures that other threads create
 * through getPrimarySurface and getSecondarySurface.
 */
package app.render5;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import app.camera.defaults.SettingsStore;
import app.camera.defaults.SettingsStore.PreferenceListener;
import app.camera3.CameraContext;
import common.Releasable;
import logging.Log2;
import logging.Log2.LogTag;
import app.render4.TextureSurface;
import app.render4.ThreadedPreviewRenderer.RenderOptions;
import app.render6.TextureBasicRender2;
import render.EglCore;
import render.WindowSurface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 渲染处理类
 */
public abstract class PreviewRenderHandler extends Handler implements Releasable {
    private final static LogTag LOGGER = new LogTag("PRHandler");

    //相机提供者
    protected CameraContext provider;

    //是否释放资源
    protected final AtomicBoolean released;

    //锁
    protected final Object lock = new Object();

    //渲染模块的基础类
    protected EglCore eglCore;

    //输出图像纹理
    protected SurfaceTexture surfaceTexture;

    //窗口图像
    protected WindowSurface eglSurface;

    //窗口图像
    protected WindowSurface displaySurface;

    //渲染配置
    protected RenderOptions config;

    //渲染帧
    protected TextureBasicRender2 frameRenderer;

    //二级输入纹理
    protected TextureSurface secondaryTexture;

    //主输入纹理
    protected TextureSurface inputTexture;

    //预览宽高
    protected int width, height;

    //纹理变换矩阵
    protected float[] textureMatrix;

    public PreviewRenderHandler(final CameraContext provider, final Looper looper,
                                final RenderOptions options) {
        super(looper);
        this.provider = provider;
        this.width = options.getWidth();
        this.height = options.getHeight();
        this.config = options;
        // Assigned before message 0 is posted, because initialize() runs on the looper thread and
        // synchronizes on it, possibly before this constructor returns.
        released = new AtomicBoolean(false);
        // 0: 初始化
        obtainMessage(0).sendToTarget();
    }

    /**
     * 注册监听（本类的子类，实现了接口）
     */
    public void registerListener() {
        //如果是：PreferenceListener，则注册监听
        if (this instanceof PreferenceListener) {
            provider.getSettings().addListener((PreferenceListener) this);
        }
    }

    /**
     * 取消注册监听
     */
    public void unregisterListener() {
        //如果是：PreferenceListener，则取消注册
        if (this instanceof PreferenceListener) {
            final SettingsStore store = provider.getSettings();
            if (store != null) {
                store.removeListener((PreferenceListener) this);
            }
        }
    }

    /**
     * 设置输出SurfaceTexture
     */
    public void setOutputSurfaceTexture(final SurfaceTexture st) {
        // 1: 设置输出Surface
        obtainMessage(1, 0, 0, st).sendToTarget();
    }

    /**
     * 释放显示Surface
     */
    public void releaseOutputSurface() {
        // Runs on the caller's thread under the released monitor, so it cannot overlap a frame
        // being drawn. It frees only the display surface and leaves eglSurface and eglCore alive.
        synchronized (released) {
            if (displaySurface != null) {
                displaySurface.releaseAll();
                displaySurface = null;
            }
        }
    }

    /**
     * 释放主纹理
     */
    public void releasePrimaryTexture() {
        // Takes released before lock, the same order releaseResources uses, so the two never wait
        // on each other.
        synchronized (released) {
            synchronized (lock) {
                if (inputTexture != null) {
                    inputTexture.close();
                    inputTexture = null;
                }
            }
        }
    }

    /**
     * 关闭本类
     */
    @Override
    public void close() {
        // Drops every queued frame and setup message first, so release is the next thing handled.
        // Messages posted afterwards still run, but they find released true and return.
        removeCallbacksAndMessages(null);
        // 3: 释放资源
        obtainMessage(3).sendToTarget();
    }

    /**
     * 获取主纹理的Surface
     */
    public Surface getPrimarySurface(final int width, final int height) {
        synchronized (lock) {
            if (inputTexture == null) {
                // Created once with the first caller's size; a later call with another size gets
                // the same surface. For example, 1920x1080 and then 1280x720 both return the
                // 1920x1080 surface.
                this.inputTexture = new TextureSurface(width, height);
                this.inputTexture.setFrameListener(st -> notifyFrameAvailable(st));
            }
            return inputTexture.getSurface();
        }
    }

    /**
     * 二级图像纹理
     */
    public Surface getSecondarySurface(final int width, final int height) {
        synchronized (lock) {
            if (secondaryTexture == null) {
                this.secondaryTexture = new TextureSurface(width, height);
                this.secondaryTexture.setFrameListener(st -> notifySecondaryFrameAvailable(st));
            }
            return secondaryTexture.getSurface();
        }
    }

    /**
     * 释放二级纹理
     */
    public void releaseSecondaryTexture() {
        synchronized (lock) {
            if (secondaryTexture != null) {
                secondaryTexture.close();
                secondaryTexture = null;
            }
        }
    }

    @Override
    public void handleMessage(final Message msg) {
        // Any other message code is ignored.
        switch (msg.what) {
            case 1:
                handleSetOutputSurface((SurfaceTexture) msg.obj);
                break;
            case 2:
                onFrameAvailable((SurfaceTexture) msg.obj);
                break;
            case 3:
                releaseResources();
                break;
            case 0:
                initialize();
                break;
        }
    }

    /**
     * 设置输出Surface
     */
    private void handleSetOutputSurface(final SurfaceTexture st) {
        // Only the first output surface is accepted; after release, or on a second call, this
        // returns without touching EGL state.
        synchronized (released) {
            if (released.get()) {
                return;
            }
            if (surfaceTexture != null) {
                Log2.warn(LOGGER, "onSetOutputSurface() - Already do it.");
                return;
            }
            surfaceTexture = st;
            // The context and window surface are created on the looper thread and made current
            // here, so initFilter and every later draw run against them.
            eglCore = new EglCore(null, 3);
            eglSurface = new WindowSurface(eglCore, surfaceTexture);
            eglSurface.makeCurrent();
            initFilter();
        }
    }

    /**
     * 将图片传给下一个环节进行处理
     */
    private void notifyFrameAvailable(final SurfaceTexture st) {
        // 2: 新的一帧可用
        obtainMessage(2, st).sendToTarget();
    }

    /**
     * 将图片传给下一个环节进行处理
     */
    private void notifySecondaryFrameAvailable(final SurfaceTexture st) {
        // 2: 新的一帧可用
        obtainMessage(2, st).sendToTarget();
    }

    /**
     * 初始化
     */
    private void initialize() {
        synchronized (released) {
            if (released.get()) {
                return;
            }
            if (inputTexture != null) {
                Log2.warn(LOGGER, "onInit() - Already do it.");
                return;
            }
            if (secondaryTexture != null) {
                Log2.warn(LOGGER, "onInit() - Already do it for secondary one.");
                return;
            }
        }
    }

    /**
     * 初始化
     */
    protected void initFilter() {
        if (config.isEnabled()) {
            frameRenderer = new TextureBasicRender2(width, height);
        }
    }

    /**
     * 释放资源
     */
    private void releaseResources() {
        synchronized (released) {
            // getAndSet makes release run once; a repeated message 3 returns here.
            if (released.getAndSet(true)) {
                return;
            }

            synchronized (lock) {
                if (inputTexture != null) {
                    inputTexture.close();
                    inputTexture = null;
                }

                if (secondaryTexture != null) {
                    secondaryTexture.close();
                    secondaryTexture = null;
                }
            }

            // Textures and the renderer go first, then both window surfaces, and eglCore last,
            // since the surfaces were created from it.
            releaseFilter();

            if (displaySurface != null) {
                displaySurface.releaseAll();
                displaySurface = null;
            }

            if (eglSurface != null) {
                eglSurface.releaseAll();
                eglSurface = null;
            }

            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
        }
    }

    /**
     * 释放
     */
    protected void releaseFilter() {
        if (frameRenderer != null) {
            frameRenderer.close();
            frameRenderer = null;
        }
    }

    /**
     * 图片可用时
     */
    protected void onFrameAvailable(final SurfaceTexture st) {
        synchronized (released) {
            if (released.get()) {
                return;
            }

            // Only frames from the current primary texture are drawn. A SurfaceTexture from the
            // secondary texture, or one left over after the primary was closed, returns here.
            if (inputTexture == null || inputTexture.getTexture() != st) {
                return;
            }

            try {
                inputTexture.updateFrame();

                eglSurface.makeCurrent();//① 设置当前窗口
                drawFrame();//② 渲染
                eglSurface.swapBuffers();//③ 显示当前图像

                // Second pass: the same frame is drawn into the display surface, using the matrix
                // built in setDisplaySurface.
                if (displaySurface != null) {
                    displaySurface.makeCurrent();
                    onDrawFrame(textureMatrix, config.getRotation());
                    if (frameRenderer != null) {
                        frameRenderer.drawTexture();
                    }
                    displaySurface.swapBuffers();
                }
            } catch (Exception ex) {
                Log2.error(LOGGER, "ERROR when onFrameAvailable: " + ex);
            }
        }
    }

    /**
     * 绘制图像帧
     */
    protected abstract void drawFrame();

    /**
     * 设置Display surface
     */
    public void setDisplaySurface(final Surface surface, final int surfaceRotation) {
        // Runs on the caller's thread, not through a message. It relies on eglCore having been
        // created by message 1.
        synchronized (released) {
            if (released.get()) {
                return;
            }
            displaySurface = new WindowSurface(eglCore, surface, false);
            textureMatrix = createTransformMatrix(surfaceRotation);
            if (frameRenderer != null) {
                // Keeps frameRenderer sized to the display surface and its rotation.
                frameRenderer.updateSize(displaySurface.getWidth(), displaySurface.getHeight(),
                        surfaceRotation);
            }
        }
    }

    /**
     * 创建转换矩阵
     */
    protected abstract float[] createTransformMatrix(final int surfaceRotation);

    protected abstract void onDrawFrame(final float[] matrix, final int rotation);
}

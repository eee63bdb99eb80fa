/*
 * Builds, sizes and bakes the camera's text and hand-drawn watermark images. Watermark views are
 * inflated from WatermarkStyle by style id and given a height equal to screen height divided by a
 * per-type factor. Saved watermark bitmaps are rotated by their EXIF orientation, scaled to fit
 * the photo, and drawn into its bottom-left corner. Disk and decode work runs on the RxJava io
 * scheduler, and results reach a BaseSubscriber on the main thread. Cached images share one folder
 * under the app data directory, and the hand-drawn image's record lives in the WatermarkSettings
 * held by AppHolder.
 */
package app.watermark;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.icu.text.DecimalFormat;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.camera.watermark.widget.WatermarkArtView;

import app.camera3.AppHolder;

import android.os.SystemProperties;

import app.watermark2.WatermarkStyle;

import exif.ExifReader;

import image.BaseSubscriber;
import image.ImageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

import contract.WatermarkSettings;

import io.reactivex.rxjava3.core.Emitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * 水印工具类
 */
public class WatermarkUtil {

    private static final String TAG = "CAM_WatermarkUtil";

    /**
     * Broadcast by saveComposeImageAsync when a failed save turns the hand-drawn watermark off.
     */
    private static final String ACTION_WATERMARK_IMAGE_REMOVED = "com.hmdglobal.app.camera.watermark_image_removed";

    /**
     * Broadcast by saveComposeImageAsync after the compose image and its record are written.
     */
    private static final String ACTION_WATERMARK_IMAGE_SAVED = "com.hmdglobal.app.camera.watermark_image_saved";

    /**
     * A hand-drawn image always uses the fixed default of 6. A text watermark first resolves its
     * type from the settings, then looks up that type's factor.
     */
    private static float getScaleFactor(WatermarkSettings watermarkSettings, boolean isPreview) {
        if (watermarkSettings.isHardwritingImageEnabled()) {
            return getDefaultSize();
        } else {
            int type = getWatermarkType(watermarkSettings, watermarkSettings.isPersonalMessageEnabled(),
                    watermarkSettings.isDeviceInformationEnabled(), watermarkSettings.getInformationType());
            return getSizeFactor(type, isPreview);
        }
    }

    /**
     * Returns the divisor applied to screen height. Preview is 7.5 for every type in the first
     * branch. Capture values: even types such as 2 give 11.2, type 13 gives 24, types 3 and 15
     * give 18, and other odd types below 17 give 16. Types 4 and 14 are even but are excluded up
     * front, so they join types 17 and above at 6.2 (preview 4). For example, a 2400-pixel height
     * with factor 16 gives a 150-pixel watermark.
     */
    public static float getSizeFactor(int type, boolean isPreview) {
        if (type != 4 && type != 14 && type < 17) {
            float previewFactor = 7.5f;
            if (type % 2 == 0) {
                return isPreview ? previewFactor : 11.2f;
            }
            if (type == 13) {
                return isPreview ? previewFactor : 24f;
            }
            if (type != 15 && type != 3) {
                return isPreview ? previewFactor : 16f;
            }
            return isPreview ? previewFactor : 18f;
        }
        return isPreview ? 4f : 6.2f;
    }

    /**
     * The fixed divisor for hand-drawn images and for views that are not WatermarkArtView.
     */
    public static float getDefaultSize() {
        return 6f;
    }

    /**
     * Decodes the whole file at full size, so large images cost full memory. A null decode is
     * reported as an error on the emitter instead of emitting null.
     */
    private static void decodeRotated(String path, Emitter<Bitmap> emitter) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            emitter.onError(new Throwable("Bitmap Decode Fail: " + path));
            return;
        }
        int rotation = getExifRotation(path);
        if (rotation == 0) {
            emitter.onNext(bitmap);
            emitter.onComplete();
            return;
        }
        Matrix matrix = new Matrix();
        matrix.preRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        // createBitmap can hand back its input, so the source is recycled only when a new bitmap
        // was made. Otherwise the emitted bitmap itself would be recycled.
        if (bitmap != rotated) {
            bitmap.recycle();
        }
        emitter.onNext(rotated);
        emitter.onComplete();
    }

    /**
     * Writes the bitmap as the compose text image chosen by watermarkType, then recycles it, so
     * the caller must not draw the bitmap after handing it over.
     */
    private static void writeTextWatermarkImage(Context context, Bitmap bitmap,
                                                int watermarkType, Emitter<String> emitter) throws IOException {
        writeTextWatermark(context, bitmap, watermarkType);
        bitmap.recycle();
    }

    /**
     * The file name is fixed, so each new compose image overwrites the previous one at the same
     * path.
     */
    private static void emitComposeImagePath(Context context, Emitter<String> emitter) {
        emitter.onNext(getImageCachePath(context, "cacheComposeImage"));
        emitter.onComplete();
    }

    /**
     * Emits an empty string when the cursor is null, has no rows, or lacks a DISPLAY_NAME column.
     * An empty name is neither .png nor .bmp, so saveComposeImage then tries the EXIF route.
     */
    private static void queryDisplayName(Context context, Uri uri, Emitter<String> emitter) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        String name = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
            cursor.close();
        }
        emitter.onNext(name);
        emitter.onComplete();
    }

    /**
     * Decodes the picked image at full size from the content resolver.
     */
    private static void decodeUriStream(Context context, Uri uri, Emitter<Bitmap> emitter) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        stream.close();
        emitter.onNext(bitmap);
        emitter.onComplete();
    }

    /**
     * Saves the record twice. The first save holds full dimensions, with both paths equal to
     * imagePath. The second runs after writing and adds the small-copy path, orientation-corrected
     * dimensions and the file size. The main image is capped near 2000 pixels and the thumbnail
     * near 300. Files go through ExifReader at quality 80. PNG is used for .png or .bmp names, or
     * whenever the EXIF step throws. Every bitmap, including the input, is recycled before
     * returning the path.
     */
    private static String saveComposeImage(WatermarkSettings watermarkSettings,
                                           Context context, Uri photoUri, String imagePath,
                                           String displayName, Bitmap bitmap) throws IOException, JSONException {
        Log.v(TAG, "saveComposeImage " + displayName +
                ", original size: " + bitmap.getWidth() + " x " + bitmap.getHeight());
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setPath(imagePath);
        imageInfo.setSmallPath(imagePath);
        imageInfo.setName(displayName);
        imageInfo.setWidth(bitmap.getWidth());
        imageInfo.setHeight(bitmap.getHeight());
        watermarkSettings.saveHardwritingImage(imageInfo);
        // scaleBitmapDown returns null when no whole-number reduction applies. A 4000x3000 source
        // becomes 2000x1500 and a 307x230 thumbnail. A 1500x1000 source gets no main copy, so the
        // original is written, and its thumbnail is 375x250.
        Bitmap composed = scaleBitmapDown(bitmap, 2000);
        Bitmap miniature = scaleBitmapDown(bitmap, 300);
        // Without a thumbnail, the small path keeps pointing at the main image.
        String miniPath = miniature != null ? imagePath + "_small" : null;
        if (miniPath != null) {
            imageInfo.setSmallPath(miniPath);
        }
        File imageFile = new File(imagePath);
        // The suffix test is case-sensitive, so a name ending in ".PNG" takes the EXIF route.
        boolean writeWithExif = !displayName.endsWith(".png") && !displayName.endsWith(".bmp");
        if (writeWithExif) {
            InputStream stream = context.getContentResolver().openInputStream(photoUri);
            try {
                ExifReader reader = new ExifReader();
                reader.readExif(stream);
                int orientation = reader.getTagIntValue(ExifReader.TAG_ORIENTATION);
                reader.writeExif(composed != null ? composed : bitmap, imagePath, 80);
                if (miniPath != null) {
                    reader.writeExif(miniature, miniPath, 80);
                }
                writeWithExif = true;
                // An orientation of 90 or 270 means the stored pixels lie sideways, so the
                // recorded width and height are swapped to the displayed shape.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    imageInfo.setHeight(bitmap.getWidth());
                    imageInfo.setWidth(bitmap.getHeight());
                }
            } catch (Exception e) {
                // Any failure while reading or writing EXIF switches to the PNG branch below,
                // which rewrites both files.
                writeWithExif = false;
            }
            stream.close();
        }
        if (!writeWithExif) {
            if (miniPath != null) {
                writePngFile(miniature, new File(miniPath));
            }
            writePngFile(composed != null ? composed : bitmap, imageFile);
        }
        if (miniature != null) {
            miniature.recycle();
        }
        if (composed != null) {
            composed.recycle();
        }
        bitmap.recycle();
        // The size is read after writing, so it reflects the file actually on disk, formatted by
        // formatFileSize.
        imageInfo.setSize(formatFileSize(imageFile.length()));
        watermarkSettings.saveHardwritingImage(imageInfo);
        return imagePath;
    }

    /**
     * Fire-and-forget: the work runs on io, and errors are only logged, so the caller learns
     * nothing about the result.
     */
    public static void saveTextWatermarkAsync(Context context, Bitmap bitmap, int watermarkType) {
        Observable.<String>create(
                (emitter) -> writeTextWatermarkImage(context, bitmap, watermarkType, emitter)
        ).subscribeOn(Schedulers.io()).subscribe(new Observer<String>() {
            @Override
            public void onNext(String result) {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "saveAndReleaseTextWatermarkImage.onError", e);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSubscribe(Disposable subscription) {
            }
        });
    }

    /**
     * PNG is lossless, so the quality argument of 80 has no effect on the output.
     */
    private static void writePngFile(Bitmap bitmap, File file) throws IOException {
        FileOutputStream outStream = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, outStream);
        outStream.close();
    }

    /**
     * zip waits until all three io sources (cache path, display name, decoded bitmap) have each
     * emitted once, then saves them together. The result is observed on the main thread. Success
     * broadcasts the saved action before forwarding the path.
     */
    public static void saveComposeImageAsync(Context context, WatermarkSettings watermarkSettings,
                                             Uri uri, BaseSubscriber<String> baseSubscriber) {
        Observable.zip(
                Observable.<String>create(
                        (emitter) -> emitComposeImagePath(context, emitter)
                ).subscribeOn(Schedulers.io()),
                Observable.<String>create(
                        (emitter) -> queryDisplayName(context, uri, emitter)
                ).subscribeOn(Schedulers.io()),
                Observable.<Bitmap>create(
                        (emitter) -> decodeUriStream(context, uri, emitter)
                ).subscribeOn(Schedulers.io()),
                (path, name, bitmap) -> saveComposeImage(watermarkSettings, context, uri, path, name, bitmap)
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onError(Throwable throwable) {
                        Log.e(TAG, "saveComposeImage.onError", throwable);
                        // On failure the stored image record is cleared. If the hand-drawn mode
                        // was on, both the watermark and that mode are switched off, so the
                        // settings never point at a missing image.
                        watermarkSettings.clearHardwritingImage();
                        if (watermarkSettings.isHardwritingImageEnabled()) {
                            watermarkSettings.setWatermarkEnabled(false);
                            watermarkSettings.setHardwritingImageEnabled(false);
                            context.sendBroadcast(new Intent(ACTION_WATERMARK_IMAGE_REMOVED));
                        }
                        baseSubscriber.onError(throwable);
                    }

                    @Override
                    public void onComplete() {
                        baseSubscriber.onComplete();
                    }

                    @Override
                    public void onNext(String s) {
                        context.sendBroadcast(new Intent(ACTION_WATERMARK_IMAGE_SAVED));
                        baseSubscriber.onNext(s);
                    }

                    @Override
                    public void onSubscribe(Disposable subscription) {
                        baseSubscriber.onSubscribe(subscription);
                    }
                });
    }

    /**
     * Saves at the highest quality and flushes before closing; used for text watermark images.
     */
    private static void writePngToPath(Bitmap bitmap, String path) throws IOException {
        FileOutputStream outStream = new FileOutputStream(new File(path));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        outStream.flush();
        outStream.close();
    }

    /**
     * The target path depends on watermarkType: 1 selects the video file, and any other value
     * selects the photo file.
     */
    private static void writeTextWatermark(Context context, Bitmap bitmap, int watermarkType) throws IOException {
        writePngToPath(bitmap, getComposeTextImagePath(context, watermarkType));
    }

    /**
     * For a 2400-pixel screen height, the padding is 75 and the right margin is 1560 minus 75,
     * giving 1485. That margin limits how far right the watermark can extend.
     */
    public static void layoutWatermarkView(View watermarkView, int watermarkType, int screenHeight) {
        int padding = screenHeight / 32;
        int maxWidth = (int) (screenHeight * 0.65f) - padding;
        setWatermarkLayout(watermarkView, watermarkType, screenHeight, padding, maxWidth, false);
    }

    /**
     * Only the height is fixed: screenHeight divided by the factor, e.g. 2400 / 11.2 gives 214 for
     * type 2 at capture. Width wraps its content. Left, top and bottom margins all use marginLeft,
     * and the view is pinned to the bottom-left.
     */
    public static void setWatermarkLayout(View watermarkView, int watermarkType, int screenHeight,
                                          int marginLeft, int marginRight, boolean isPreview) {
        float scaleFactor = watermarkView instanceof WatermarkArtView
                ? getSizeFactor(watermarkType, isPreview) : getDefaultSize();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) (screenHeight / scaleFactor)
        );
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        layoutParams.setMargins(marginLeft, marginLeft, marginRight, marginLeft);
        watermarkView.setLayoutParams(layoutParams);
        // Lets an ImageView derive its width from the fixed height while keeping the image's
        // aspect ratio.
        if (watermarkView instanceof ImageView) {
            ((ImageView) watermarkView).setAdjustViewBounds(true);
        }
    }

    /**
     * Returns null when hand-drawn mode is on, when the video compose text image already exists on
     * disk, or when no style matches the resolved type. Otherwise the view is filled from the
     * current settings.
     */
    public static WatermarkArtView createPreviewWatermark(Context context) {
        WatermarkSettings watermarkSettings = AppHolder.getInstance().getWatermarkSettings();
        if (watermarkSettings.isHardwritingImageEnabled()) {
            return null;
        }
        String path = getComposeTextImagePath(context, 1);
        if (new File(path).exists()) {
            return null;
        }
        boolean hasTime = watermarkSettings.isPersonalMessageEnabled();
        boolean hasLocation = watermarkSettings.isDeviceInformationEnabled();
        String customComment = watermarkSettings.getPersonalMessageContent();
        int dateStyle = watermarkSettings.getInformationType();
        String address = watermarkSettings.getCustomizedInformationMessage();

        int watermarkType = getWatermarkType(watermarkSettings, hasTime, hasLocation, dateStyle);
        WatermarkArtView watermarkView = inflateWatermarkView(context, watermarkType);
        if (watermarkView != null) {
            watermarkView.updateContent(hasLocation, hasTime, customComment, dateStyle, address);
        }
        return watermarkView;
    }

    /**
     * Uses powers of 1024 with two decimals. For example, 1536 bytes gives "1.50kB" and 5,000,000
     * bytes gives "4.77MB". Below 1024 the raw count is returned, so 0 gives "0B".
     */
    public static String formatFileSize(long bytes) {
        DecimalFormat format = new DecimalFormat("#.00");
        float gb = bytes / (1024f * 1024f * 1024f);
        if (gb >= 1) {
            return format.format(gb) + "GB";
        }
        float mb = bytes / (1024f * 1024f);
        if (mb >= 1) {
            return format.format(mb) + "MB";
        }
        float kb = bytes / 1024f;
        if (kb >= 1) {
            return format.format(kb) + "kB";
        }
        return bytes + "B";
    }

    /**
     * Compares other against reference's shorter side: height when reference is landscape or
     * square, width when it is portrait. For a 4000x3000 reference and a 1000x1000 target, the
     * ratio is 1000/3000, about 0.333.
     */
    private static float getScaleRatio(Size reference, Size other) {
        float scale;
        if (reference.getWidth() >= reference.getHeight()) {
            scale = other.getHeight() / (float) reference.getHeight();
        } else {
            scale = other.getWidth() / (float) reference.getWidth();
        }
        return scale;
    }

    /**
     * Returns the smallest power of two not below 1/(2·ratio). Because it stops there, the sample
     * stays under 1/ratio, so the decoded short side remains at least the target. A ratio of 0.333
     * gives 1.5, so the sample is 2. A ratio of 0.1 gives 5, so the sample is 8. Ratios of 0.5 or
     * more give 1.
     */
    public static int getSampleSize(float scaleRatio) {
        int sampleSize = 1;
        float reciprocal = 1 / scaleRatio / 2;
        while (reciprocal > sampleSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Takes the smaller of two limits. The watermark's height (its width when rotated by 90 or
     * 270) may be at most the container's short side divided by the factor. Its other side may be
     * at most 35% of the short side. For a 4000x3000 container and a 600x150 watermark with factor
     * 16: 3000/16/150 = 1.25 and 1050/600 = 1.75, so the scale is 1.25.
     */
    public static float getFitScale(Size watermark, Size container, int rotation, boolean isPreview) {
        boolean rotated = rotation == 90 || rotation == 270;
        int containerSide = Math.min(container.getWidth(), container.getHeight());
        int watermarkW = rotated ? watermark.getWidth() : watermark.getHeight();
        int watermarkH = rotated ? watermark.getHeight() : watermark.getWidth();
        float scaleFactor = getScaleFactor(AppHolder.getInstance().getWatermarkSettings(), isPreview);
        return Math.min(containerSide / scaleFactor / watermarkW,
                containerSide * 0.35f / watermarkH);
    }

    /**
     * Rotates the watermark by its EXIF rotation, scales it with getFitScale, and paints it over a
     * copy of the background. The padding is 1/32 of the short side. For display orientations 90
     * and 270 the canvas is rotated and the offsets are given in the rotated frame. Other nonzero
     * orientations rotate the canvas about the centre. Both input bitmaps are recycled, so callers
     * must use only the returned one.
     */
    private static Bitmap composeWatermark(Bitmap background, Bitmap watermark, int rotation, int displayOrientation) {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            matrix.preRotate(rotation);
        }
        int width = background.getWidth();
        int height = background.getHeight();
        Size original = new Size(watermark.getWidth(), watermark.getHeight());
        Size target = new Size(width, height);
        float scale = getFitScale(original, target, rotation, false);
        matrix.preScale(scale, scale);

        Bitmap scaled = Bitmap.createBitmap(watermark, 0, 0,
                watermark.getWidth(), watermark.getHeight(), matrix, false);
        if (watermark != scaled) {
            watermark.recycle();
            watermark = scaled;
        }
        float padding = Math.min(width, height) / 32f;
        Bitmap compose = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(compose);
        canvas.drawBitmap(background, 0, 0, null);
        if (displayOrientation == 90) {
            canvas.rotate(360 - displayOrientation);
            canvas.drawBitmap(watermark, -height + padding, width - padding - watermark.getHeight(), null);
        } else if (displayOrientation == 270) {
            canvas.rotate(360 - displayOrientation);
            canvas.drawBitmap(watermark, padding, -padding - watermark.getHeight(), null);
        } else {
            if (displayOrientation != 0) {
                canvas.rotate(displayOrientation, width / 2f, height / 2f);
            }
            canvas.drawBitmap(watermark, padding, height - padding - watermark.getHeight(), null);
        }
        watermark.recycle();
        background.recycle();
        return compose;
    }

    /**
     * Returns the input unchanged when no watermark image path is set or it fails to decode.
     * Otherwise the input is recycled inside composeWatermark, and only the result is valid.
     */
    public static Bitmap applyTextWatermark(Bitmap bitmap, int displayOrientation) {
        String imagePath = AppHolder.getInstance().getWatermarkSettings().getWatermarkImagePath();
        Bitmap decode = decodeOriginalBitmap(imagePath);
        if (decode == null) {
            return bitmap;
        }
        int rotation = getExifRotation(imagePath);
        return composeWatermark(bitmap, decode, rotation, displayOrientation);
    }

    public static WatermarkArtView createWatermarkView(Context context, int watermarkType) {
        WatermarkArtView artView = inflateWatermarkView(context, watermarkType);
        if (artView != null) {
            // The tag keeps the type on the view so later code can read it back.
            artView.setTag(watermarkType);
            artView.setScaleType(1);
            artView.setIsPreview(false);
        }
        return artView;
    }

    /**
     * The device-number variant is chosen only when the personal message is off, device
     * information is on and the information type is 0. Every other combination uses the text
     * watermark number.
     */
    public static int getWatermarkType(WatermarkSettings watermarkSettings,
                                       boolean hasTime, boolean hasLocation, int dateStyle) {
        if (hasTime || !hasLocation || dateStyle != 0) {
            return watermarkSettings.getTextWatermarkNumber();
        } else {
            return watermarkSettings.getDeviceTextWatermarkNumber();
        }
    }

    public static WatermarkArtView createActiveWatermark(Context context) {
        WatermarkSettings watermarkSettings = AppHolder.getInstance().getWatermarkSettings();
        boolean hasTime = watermarkSettings.isPersonalMessageEnabled();
        boolean hasLocation = watermarkSettings.isDeviceInformationEnabled();
        int dateStyle = watermarkSettings.getInformationType();
        // No view unless the personal message is on, or device information is on with a nonzero
        // information type.
        if (!hasTime && (!hasLocation || dateStyle == 0)) {
            return null;
        }
        int watermarkType = watermarkSettings.getTextWatermarkNumber();
        // Types 10, 12, 14, 17 and 19 produce a view only when the personal message and device
        // information are not both enabled. Type 18 always proceeds, and every other type returns
        // null.
        switch (watermarkType) {
            case 10:
            case 12:
            case 14:
            case 17:
            case 19:
                if (hasTime && hasLocation) {
                    return null;
                }
                break;
            case 18:
                break;
            default:
                return null;
        }
        WatermarkArtView artView = inflateWatermarkView(context, watermarkType);
        if (artView != null) {
            artView.updateContent(hasLocation, hasTime,
                    watermarkSettings.getPersonalMessageContent(), dateStyle, watermarkSettings.getCustomizedInformationMessage());
        }
        return artView;
    }

    public static String getDeviceModelName() {
        // Reads the display-name system property, falling back to Build.MODEL when it is unset.
        return SystemProperties.get("ro.build.model.displayname", Build.MODEL);
    }

    /**
     * The first decode reads only the bounds, and a zero dimension means the file is unreadable.
     * The second decode subsamples toward maxSize. An unrotated image is returned at its sampled
     * size, which can still exceed maxSize. A rotated one is scaled exactly: 4000x3000 with
     * maxSize 1000 samples to 2000x1500, then scales by 2 × 0.333 to 1333x1000 before rotating.
     */
    public static Bitmap decodeScaledBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth == 0 || options.outHeight == 0) {
            return null;
        }
        Size original = new Size(options.outWidth, options.outHeight);
        Size target = new Size(maxSize, maxSize);
        float scaleRatio = getScaleRatio(original, target);
        int sampleSize = getSampleSize(scaleRatio);
        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = sampleSize;
        Bitmap sampleBitmap = BitmapFactory.decodeFile(path, sampleOptions);
        if (sampleBitmap == null) {
            return null;
        }
        int rotation = getExifRotation(path);
        if (rotation == 0) {
            return sampleBitmap;
        }
        float scale = sampleSize * scaleRatio;
        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);
        matrix.preRotate(rotation);
        Bitmap rotateBitmap = Bitmap.createBitmap(sampleBitmap, 0, 0,
                sampleBitmap.getWidth(), sampleBitmap.getHeight(), matrix, false);
        if (sampleBitmap != rotateBitmap) {
            sampleBitmap.recycle();
        }
        return rotateBitmap;
    }

    /**
     * Returns 0 when the EXIF read raises IOException, so unreadable files are treated as upright.
     */
    public static int getExifRotation(String path) {
        int rotation = 0;
        try {
            ExifReader reader = new ExifReader();
            reader.readExif(path);
            int exifRotation = reader.getTagIntValue(ExifReader.TAG_ORIENTATION);
            rotation = ExifReader.getRotationForOrientationValue((short) exifRotation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * Creates the "image" folder under the app data directory on first use. All cache files share
     * this folder.
     */
    private static String getImageCachePath(Context context, String name) {
        String imageDir = context.getDataDir().getPath() + File.separator + "image";
        File dirFile = new File(imageDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return imageDir + File.separator + name;
    }

    /**
     * Divides both sides by the same whole-number factor. The second test refuses results with a
     * zero-length side: 10000x3 at maxSize 2000 gives factor 5, and 3/5 is 0, so null is returned.
     */
    private static Bitmap scaleBitmapDown(Bitmap bitmap, int maxSize) {
        int factor = Math.max(bitmap.getWidth(), bitmap.getHeight()) / maxSize;
        if (factor > 1 && Math.min(bitmap.getWidth(), bitmap.getHeight()) / factor > 0) {
            return Bitmap.createScaledBitmap(bitmap,
                    bitmap.getWidth() / factor, bitmap.getHeight() / factor, false);
        }
        return null;
    }

    public static String getComposeTextImagePath(Context context, int mode) {
        String imageName = mode == 1 ? "cacheVideoComposeTextImage" : "cacheComposeTextImage";
        return getImageCachePath(context, imageName);
    }

    /**
     * inScaled set to false keeps the file's pixel size instead of applying density scaling.
     */
    private static Bitmap decodeOriginalBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The photo bytes are decoded only to learn their size. The returned bitmap is the watermark
     * at path, rotated and scaled to fit that photo, not a composed photo. A null byte array fails
     * inside the try and yields null.
     */
    public static Bitmap decodeRotatedBytes(String path, byte[] bytes) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap rotateBitmap;
        try {
            rotateBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }

        int rotation = getExifRotation(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap decode = BitmapFactory.decodeFile(path, options);
        if (rotateBitmap == null || decode == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            matrix.preRotate(rotation);
        }
        int width = rotateBitmap.getWidth();
        int height = rotateBitmap.getHeight();
        float scale = getFitScale(new Size(decode.getWidth(), decode.getHeight()),
                new Size(width, height), rotation, false);
        matrix.preScale(scale, scale);
        return Bitmap.createBitmap(decode, 0, 0, decode.getWidth(), decode.getHeight(), matrix, false);
    }

    /**
     * Returns PNG bytes of the fitted watermark alone. The result is an empty array when no
     * watermark path is set or either decode fails.
     */
    public static byte[] applyWatermarkToBytes(byte[] bytes) {
        Bitmap bitmap = decodeRotatedBytes(AppHolder.getInstance().getWatermarkSettings().getWatermarkImagePath(), bytes);
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /**
     * Decodes on io and delivers the EXIF-upright bitmap, or a decode error, to the subscriber on
     * the main thread.
     */
    public static void decodeBitmapAsync(String path, BaseSubscriber<Bitmap> baseSubscriber) {
        Observable.<Bitmap>create(
                (emitter) -> decodeRotated(path, emitter)
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(baseSubscriber);
    }

    /**
     * Scans the styles in declaration order and inflates the first whose id matches, returning
     * null if none do. Inflating without a parent creates no layout params, so callers such as
     * setWatermarkLayout must set them.
     */
    public static WatermarkArtView inflateWatermarkView(Context context, int watermarkType) {
        for (WatermarkStyle style : WatermarkStyle.values()) {
            if (watermarkType == style.styleId) {
                return (WatermarkArtView) LayoutInflater.from(context).inflate(style.layoutRes, null);
            }
        }
        return null;
    }

}

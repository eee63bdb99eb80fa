/*
 * Static helpers for the barcode overlay: they draw a rotated label and a corner-bracket frame on
 * a Canvas, hit-test a point against a rotated rect, and map parsed barcode type codes to icons,
 * action strings, display text and actions. Icon bitmaps and action strings are loaded lazily from
 * resources through the AppContext context. They are cached in static SparseArrays keyed by
 * resource id, and each cache is guarded by synchronizing on the array itself. drawLabel returns
 * its label rect in unrotated coordinates, the form containsPoint expects together with a rotation
 * angle.
 */
package app.camera.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.hmdglobal.app.camera.R;

import barcode.BarCode;
import app.barcode.result.ParsedResult;
import logging.Log2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BarCodeLabelUtils {

    private static final Log2.LogTag LOG = new Log2.LogTag("BarCodeLabelUtils");

    /**
     * Caches keyed by drawable or string resource id. Entries are added on first use and this
     * class never removes them, so every caller shares the same Bitmap instance.
     */
    private static final SparseArray<Bitmap> bitmapCache = new SparseArray<>();
    private static final SparseArray<String> stringCache = new SparseArray<>();

    /**
     * performAction tries these in this order when a text code is overridden to type 8.
     */
    private static final String[] URL_PREFIXES = new String[] {
            "http://",
            "https://"
    };

    /**
     * Returns false for a null or zero-sized rect. The point is rotated by -rotation about the
     * rect centre, so a rect drawn rotated by rotation can be tested in its unrotated frame.
     * Coordinates are truncated to int at each step.
     */
    public static boolean containsPoint(RectF rect, RectF clipRect, float rotation, Point point) {
        if (rect == null || rect.width() == 0 || rect.height() == 0) {
            return false;
        }

        double angle = -rotation;
        double sinAngle = Math.sin(Math.toRadians(angle));
        double cosAngle = Math.cos(Math.toRadians(angle));

        Point checkPoint = new Point(point);
        // Moves the rect centre to the origin so the rotation below pivots around it.
        checkPoint.offset((int) rect.centerX() * -1, (int) rect.centerY() * -1);

        Point translatedPoint = new Point();
        // Standard 2D rotation: x' = x cos - y sin, y' = x sin + y cos.
        translatedPoint.x = (int) ((checkPoint.x * cosAngle) - (checkPoint.y * sinAngle));
        translatedPoint.y = (int) ((checkPoint.x * sinAngle) + (checkPoint.y * cosAngle));
        translatedPoint.offset((int) rect.centerX(), (int) rect.centerY());

        if (rect.contains(translatedPoint.x, translatedPoint.y)) {
            return true;
        }

        if (clipRect != null) {
            // Copies clipRect so the caller's rect is untouched, then moves its top to the rect's
            // bottom, so points in the clip area below the rect also count as hits.
            RectF biggerRect = new RectF(clipRect);
            biggerRect.top = rect.bottom;
            if (biggerRect.contains(translatedPoint.x, translatedPoint.y)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The label is a rounded rect of height borderWidth whose top sits distanceToQr below
     * textBounds.bottom. It is as wide as textBounds plus labelPadding on each side and centred on
     * it. Everything is drawn rotated by barCode.rotation about the textBounds centre and clipped
     * to viewFinderRect.
     */
    public static RectF drawLabel(Canvas canvas,
                                  RectF viewFinderRect,
                                  Paint textPaint,
                                  Paint backgroundPaint,
                                  RectF textBounds,
                                  BarCode barCode,
                                  float labelPadding,
                                  float borderWidth,
                                  float distanceToQr,
                                  float cornerRadius,
                                  float iconSize,
                                  float marginLeft,
                                  float marginTop,
                                  float marginRight) {
        // Saving a layer lets restoreToCount at the end undo the clip and rotation, so the
        // caller's canvas state is unchanged.
        int layer = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null);

        float centerX = (textBounds.left + textBounds.right) / 2;
        float centerY = (textBounds.top + textBounds.bottom) / 2;
        canvas.clipRect(viewFinderRect);
        canvas.rotate(barCode.rotation, centerX, centerY);

        float labelWidth = textBounds.width() + 2 * labelPadding;
        float offsetY = textBounds.bottom + distanceToQr + borderWidth / 2f;

        RectF labelRect = new RectF(centerX - labelWidth / 2f,
                offsetY - borderWidth / 2f,
                centerX + labelWidth / 2f,
                offsetY + borderWidth / 2f);

        canvas.drawRoundRect(labelRect,
                cornerRadius, cornerRadius, backgroundPaint);

        // draw icon according to the type of barcode.
        int type = barCode.typeOverride != -1 ? barCode.typeOverride : barCode.parsed.getType();

        Bitmap bm = getIconBitmap(type);

        // Without a bitmap the rect stays zero-sized but is still offset, so the text starts at
        // labelRect.left + marginLeft + marginRight.
        Rect iconRect = new Rect();
        if (bm != null) {
            iconRect.set(0, 0, (int) iconSize, (int) iconSize);
        }
        iconRect.offset((int) (labelRect.left + marginLeft),
                (int) (labelRect.top + marginTop));
        if (bm != null) {
            canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()), iconRect, textPaint);
        }

        float textWidth = labelRect.width() - 2 * marginLeft - marginRight - iconRect.width();
        // Shrinks the text by character count in proportion to the space left. Example: 20
        // characters at ratio 0.5 give fitLen = ceil(10) - 1 = 9, so 7 characters plus "..." are
        // drawn. A fitLen of 0 or 1 draws that many dots plus one, and a negative fitLen draws an
        // empty string.
        float textMaxRatio = Math.min(1, textWidth / textPaint.measureText(barCode.text));
        String fitText = barCode.text;
        if (textMaxRatio != 1) {
            int fitLen = (int) Math.ceil(barCode.text.length() * textMaxRatio) - 1;
            fitText = "";
            if (fitLen >= 2) {
                fitText += barCode.text.substring(0, fitLen - 2);
                fitText += "...";
            } else if (fitLen >= 0) {
                for (int i = 0; i <= fitLen; ++i) {
                    fitText += ".";
                }
            }
        }
        // The baseline is placed so the text's ascent-to-descent span is vertically centred in the
        // label; ascent is negative.
        canvas.drawText(fitText,
                iconRect.right + marginRight,
                labelRect.top + (labelRect.height() - textPaint.descent() - textPaint.ascent()) / 2,
                textPaint);
        canvas.restoreToCount(layer);

        return labelRect;
    }

    /**
     * Strokes a rounded rect around qrRect, then erases a horizontal and a vertical band through
     * its centre, leaving four corner brackets. cutout and cornerRadius are fractions of qrRect's
     * width: a width of 200 with cutout 0.5 gives cutoutDistance 50, so each band is 100 wide.
     * backgroundPaint is left with FILL_AND_STROKE style and no xfermode.
     */
    public static void drawCutoutFrame(Canvas canvas,
                                        RectF viewFinderRect,
                                        Paint backgroundPaint,
                                        RectF qrRect,
                                        float cutout,
                                        float cornerRadius,
                                        float rotation) {
        backgroundPaint.setStyle(Paint.Style.STROKE);
        float cutoutDistance = cutout * qrRect.width() / 2f;
        float radius = cornerRadius * qrRect.width();
        // The CLEAR draws below erase only pixels in this layer, not what was drawn under it
        // before.
        int layer = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null);

        float centerX = (qrRect.left + qrRect.right) / 2;
        float centerY = (qrRect.top + qrRect.bottom) / 2;
        canvas.clipRect(viewFinderRect);
        canvas.rotate(rotation, centerX, centerY);

        canvas.drawRoundRect(qrRect, radius, radius, backgroundPaint);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Each band reaches one pixel past the rect's edges.
        canvas.drawRect(qrRect.left - 1, centerY - cutoutDistance,
                qrRect.right + 1, centerY + cutoutDistance, backgroundPaint);
        canvas.drawRect(centerX - cutoutDistance, qrRect.top - 1,
                centerX + cutoutDistance, qrRect.bottom + 1, backgroundPaint);
        backgroundPaint.setXfermode(null);
        canvas.restoreToCount(layer);
    }

    /**
     * Returns null when no context or resources are available; otherwise it resolves the action
     * string for the type and caches it. The lookup and the store take the lock separately, so
     * concurrent first calls may both resolve the string and store equal values.
     */
    public static String getActionString(int type) {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        if (context == null) {
            return null;
        }

        if (context.getResources() == null) {
            return null;
        }

        // Types other than SMS (6), text (7) and Wi-Fi (9) open in the browser.
        int resId = R.string.action_open_in_browser;

        switch (type) {
            case 6:
                resId = R.string.action_send_sms;
                break;
            case 7:
                resId = R.string.action_copy_to_clipboard;
                break;
            case 9:
                resId = R.string.action_setup_wifi;
                break;
            default:
                break;
        }

        if (resId != -1) {
            synchronized (stringCache) {
                String value = stringCache.get(resId);
                if (value != null) {
                    return value;
                }
            }
            String value = context.getString(resId);
            synchronized (stringCache) {
                stringCache.put(resId, value);
            }
            return value;
        }

        return null;
    }

    /**
     * On first use, rasterizes the type's drawable at its intrinsic size into an ARGB_8888 bitmap
     * and caches it. It uses the same type-to-drawable mapping as getIconResId.
     */
    private static Bitmap getIconBitmap(int type) {
        AppContext appContext = AppContext.getInstance();
        Context context = appContext.getContext();
        if (context == null) {
            return null;
        }

        if (context.getResources() == null) {
            return null;
        }

        int resId = R.drawable.qr_url;

        switch (type) {
            case 6:
                resId = R.drawable.qr_sms;
                break;
            case 7:
                resId = R.drawable.qr_text;
                break;
            case 9:
                resId = R.drawable.qr_wifi;
                break;
            default:
                break;
        }

        if (resId != -1) {
            synchronized (bitmapCache) {
                Bitmap bm = bitmapCache.get(resId);
                if (bm != null) {
                    return bm;
                }
            }
            Drawable d = context.getDrawable(resId);
            Bitmap bm = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas bmCanvas = new Canvas(bm);
            d.setBounds(0, 0, bmCanvas.getWidth(), bmCanvas.getHeight());
            d.draw(bmCanvas);

            synchronized (bitmapCache) {
                bitmapCache.put(resId, bm);
            }
            return bm;
        }

        return null;
    }

    /**
     * Resolves the same mapping as getIconBitmap without loading anything: types 6, 7 and 9 pick
     * the SMS, text and Wi-Fi icons, and every other type picks the URL icon.
     */
    public static int getIconResId(int type) {
        int resId = R.drawable.qr_url;

        switch (type) {
            case 6:
                resId = R.drawable.qr_sms;
                break;
            case 7:
                resId = R.drawable.qr_text;
                break;
            case 9:
                resId = R.drawable.qr_wifi;
                break;
            default:
                break;
        }

        return resId;
    }

    public static int getLabelStyle(ParsedResult parsedResult) {
        int type = parsedResult.getType();
        // Type 6 gets style 2; every other type gets style 1.
        int labelStyle = (type == 6 ? 2 : 1);
        return labelStyle;
    }

    /**
     * Picks the field shown for each type; type 6 puts the formatted number line before the body.
     * A null field adds nothing, and if the result is still empty the parsed result's own display
     * text is used. For example, type 6 with a null body yields just the number line.
     */
    public static String getDisplayText(Context context, ParsedResult parsedResult) {
        StringBuilder displayText = new StringBuilder();
        String text = null;
        switch (parsedResult.getType()) {
            case 1:
                text = parsedResult.getUri().getValue();
                break;
            case 2:
                text = parsedResult.getEmail().getValue();
                break;
            case 10:
                text = parsedResult.getContact().toString();
                break;
            case 6:
                displayText.append(String.format(
                        context.getString(R.string.smsto_prefix),
                        parsedResult.getSms().getNumber()));
                displayText.append("\n");
                text = parsedResult.getSms().getBody();
                break;
            case 7:
                text = parsedResult.getRawText();
                break;
            case 4:
                text = parsedResult.getPhone().getValue();
                break;
            case 8:
                text = parsedResult.getUrl().getTitle();
                break;
            case 9:
                text = parsedResult.getWifi().getSsid();
                break;
            case 11:
                text = parsedResult.getEvent().getValue();
                break;
            default:
                text = parsedResult.getDisplayText();
                break;
        }
        if (text != null) {
            displayText.append(text);
        }

        if (displayText.length() == 0) {
            displayText.append(parsedResult.getDisplayText());
        }
        return displayText.toString();
    }

    /**
     * Runs the action for the parsed type and returns whether the CameraUtil call reported
     * success. Types other than 6, 7, 8 and 9 do nothing and return false.
     */
    public static boolean performAction(Activity activity, BarCode barCode) {
        ParsedResult parsedResult = barCode.parsed;
        boolean success = false;

        switch (parsedResult.getType()) {
            case 6:
                success = CameraUtil.sendSms(activity, parsedResult.getSms().getNumber(), parsedResult.getSms().getBody());
                break;
            case 9:
                success = CameraUtil.connectWifi(activity, parsedResult.getWifi().getSsid(),
                        parsedResult.getWifi().getPassword(), parsedResult.getWifi().getNetworkEncryption());
                break;
            case 8:
                success = CameraUtil.openUrl(activity, parsedResult.getUrl().getUrl());
                break;
            // For qrcode which has URL word.
            case 7:
                if (barCode.typeOverride != 8) {
                    // Copy for other text qrcode.
                    success = CameraUtil.copyToClipboard(activity, parsedResult.getRawText());
                } else {
                    // This qrcode is text qrcode, but which contains html address.
                    boolean startsWithUrl = false;
                    for (int i = 0; i < URL_PREFIXES.length; ++i) {
                        if (parsedResult.getRawText().startsWith(URL_PREFIXES[i])) {
                            startsWithUrl = true;
                            break;
                        }
                    }
                    if (startsWithUrl) {
                        success = CameraUtil.openUrl(activity, parsedResult.getRawText());
                    } else {
                        String url;
                        for (int i = 0; i < URL_PREFIXES.length; ++i) {
                            url = URL_PREFIXES[i] + parsedResult.getRawText();
                            success = CameraUtil.openUrl(activity, url);
                            if (success) {
                                Log2.info(LOG, "showOnBrowser success: url = " + url);
                                return success;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return success;
    }

    /**
     * Uses find, so the match may occur anywhere in text: "MT:" followed by at least 19 characters
     * from A-Z, 0-9, '.' and '-'. The pattern is compiled on every call.
     */
    public static boolean isMtPayload(String text) {
        Pattern pattern = Pattern.compile("MT:[A-Z0-9.-]{19,}");
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }
}

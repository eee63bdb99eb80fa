/*
 * Groups the camera stats debug overlays: an ROI view, three graph views, two stats bitmaps and a
 * set of text fields. onFinishInflate looks up the children and configures or hides the graphs and
 * bitmaps according to three feature flags read when the view is built. setIQDebugData takes a map
 * of result values keyed by name, pulls pieces out through the vendor parser, and pushes them into
 * the children. pause blanks everything and makes setIQDebugData ignore input until resume, and
 * onPreviewRectChanged keeps the ROI mapping in step with the preview.
 */
package com.android.camera.ui.debug;

import app.camera.capture.CaptureKeys;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CaptureResult;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.camera.ui.OrientationSource;
import com.hmdglobal.app.camera.R;

import logging.Log2;

import java.util.HashMap;

import app.camera3.FeatureFlags;

import app.camera.vendor.CaptureResultParser;
import app.camera.vendor.CaptureResultParserFactory;

/**
 * Displays the various debug overlays that render stats data in a graphical form.
 */
public class DebugView extends FrameLayout implements OrientationSource.LayoutListener {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("DebugView");
    private RoiGraphView roiView;

    private TextView awbRText;
    private TextView awbGText;
    private TextView awbBText;
    private TextView awbCcText;
    private TextView aecLuxText;
    private TextView aecLinearGainText;
    private TextView aecSensitivityText;
    private TextView aecExpTimeText;
    private TextView afModeText;
    private TextView afStatusText;

    private TextView afPosStepText;
    private TextView afPosDacText;
    private TextView fusionDistanceText;

    private Camera2GraphView redGraph;
    private Camera2GraphView greenGraph;
    private Camera2GraphView blueGraph;

    private TextView bgStatsLabel;
    private Camera2Bitmap bgStatsView;
    private TextView beStatsLabel;
    private Camera2Bitmap beStatsView;

    /**
     * Field initializers run in declaration order, so statsParser must stay above histogramLength,
     * which takes its value from statsParser.getVersion. setIQDebugData accepts histogram arrays
     * only of exactly that length.
     */
    private final CaptureResultParser statsParser = CaptureResultParserFactory.create();
    private final int histogramLength  = statsParser.getVersion();
    /**
     * The flags are read once per view instance, so changing a flag takes effect only for a newly
     * built view.
     */
    private final boolean bgDebugEnabled = FeatureFlags.get().isEnabled("com.hmdglobal.camera.ENABLE_IQ_BG_DEBUG");
    private final boolean beDebugEnabled = FeatureFlags.get().isEnabled("com.hmdglobal.camera.ENABLE_IQ_BE_DEBUG");
    private final boolean histogramDebugEnabled = FeatureFlags.get()
        .isEnabled("com.hmdglobal.camera.ENABLE_IQ_HISTOGRAM_DEBUG");

    private boolean paused;

    public DebugView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public DebugView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    public void onPreviewRectChanged(RectF previewRect) {
        // roiView is assigned in onFinishInflate, so this callback must not arrive before
        // inflation.
        roiView.setPreviewRect(previewRect);
    }

    /**
     * Graphs and bitmaps are reset only when their flag is on; the text fields are always cleared.
     * A null array or a pair of nulls makes each child draw no data.
     */
    public void clearStats() {
        roiView.clearRois();
        if (histogramDebugEnabled) {
            redGraph.setStatsData(null);
            greenGraph.setStatsData(null);
            blueGraph.setStatsData(null);
        }
        if (bgDebugEnabled) {
            bgStatsView.setStatsData(new Pair<>(null, null));
        }
        if (beDebugEnabled) {
            beStatsView.setStatsData(new Pair<>(null, null));
        }
        awbRText.setText(null);
        awbGText.setText(null);
        awbBText.setText(null);
        awbCcText.setText(null);
        aecLuxText.setText(null);
        aecLinearGainText.setText(null);
        aecSensitivityText.setText(null);
        aecExpTimeText.setText(null);
        afModeText.setText(null);
        afStatusText.setText(null);
        afPosStepText.setText(null);
        afPosDacText.setText(null);
        fusionDistanceText.setText(null);
    }

    /**
     * After the overlays are blanked, setIQDebugData returns early until resume, so the blank
     * state persists.
     */
    public void pause() {
        paused = true;
        clearStats();
    }

    public void resume() {
        paused = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        roiView = (RoiGraphView) findViewById(R.id.stats_af_roi_view);
        redGraph = (Camera2GraphView) findViewById(R.id.graph_view_r);
        greenGraph = (Camera2GraphView) findViewById(R.id.graph_view_gb);
        blueGraph = (Camera2GraphView) findViewById(R.id.graph_view_b);

        if (histogramDebugEnabled) {
            // The three graphs share one array but each shows its own slice: red from getIsoRange,
            // green from getExposureRange, blue from getZoomRange. A null range leaves that graph
            // at its default indexes of 0.
            Pair<Integer, Integer> range = statsParser.getIsoRange();
            if (range != null) {
                redGraph.setRange(range.first, range.second);
            }
            range = statsParser.getExposureRange();
            if (range != null) {
                greenGraph.setRange(range.first, range.second);
            }
            range = statsParser.getZoomRange();
            if (range != null) {
                blueGraph.setRange(range.first, range.second);
            }
        } else {
            // Even when hidden, the graphs are still looked up; clearStats and setIQDebugData
            // touch them only when the flag is on.
            redGraph.setVisibility(View.GONE);
            greenGraph.setVisibility(View.GONE);
            blueGraph.setVisibility(View.GONE);
        }

        bgStatsLabel = (TextView) findViewById(R.id.bg_stats_graph_label);
        bgStatsView = (Camera2Bitmap) findViewById(R.id.bg_stats_graph);
        if (!bgDebugEnabled) {
            bgStatsLabel.setVisibility(View.GONE);
            bgStatsView.setVisibility(View.GONE);
        }
        beStatsLabel = (TextView) findViewById(R.id.be_stats_graph_label);
        beStatsView = (Camera2Bitmap) findViewById(R.id.be_stats_graph);
        if (!beDebugEnabled) {
            beStatsLabel.setVisibility(View.GONE);
            beStatsView.setVisibility(View.GONE);
        }

        awbRText = (TextView) findViewById(R.id.stats_awb_r_text);
        awbGText = (TextView) findViewById(R.id.stats_awb_g_text);
        awbBText = (TextView) findViewById(R.id.stats_awb_b_text);
        awbCcText = (TextView) findViewById(R.id.stats_awb_cc_text);
        aecLuxText = (TextView) findViewById(R.id.stats_aec_lux_text);
        aecLinearGainText = (TextView) findViewById(R.id.stats_aec_linear_gain_text);
        aecSensitivityText = (TextView) findViewById(R.id.stats_aec_sensitivity_text);
        aecExpTimeText = (TextView) findViewById(R.id.stats_aec_exp_time_text);
        afModeText = (TextView) findViewById(R.id.stats_af_mode_text);
        afStatusText = (TextView) findViewById(R.id.stats_af_status_text);

        afPosStepText = (TextView) findViewById(R.id.stats_af_pos_step_text);
        afPosDacText = (TextView) findViewById(R.id.stats_af_pos_dac_text);
        fusionDistanceText = (TextView) findViewById(R.id.fusion_distance_text);
    }

    public void setIQDebugData(HashMap<String, Object> data) {
        // While paused, incoming data is dropped so the cleared overlays are not refilled.
        if (paused) {
            return;
        }

        if (histogramDebugEnabled) {
            // The same array feeds all three graphs, but only when its length equals
            // histogramLength. Otherwise the frame is logged and the graphs keep their previous
            // data.
            int[] values = statsParser.getCropRegion(data);
            if (values == null) {
                Log2.log(LOG_TAG, "No HISTOGRAM_STATS data");
            } else {
                if (values.length == histogramLength) {
                    redGraph.setStatsData(values);
                    greenGraph.setStatsData(values);
                    blueGraph.setStatsData(values);
                } else {
                    Log2.log(LOG_TAG, "HISTOGRAM_STATS data length is not " +
                        histogramLength);
                }
            }
        }

        if (bgDebugEnabled) {
            // The parser receives the bitmap view's current size, which is 0x0 before layout. A
            // null result leaves the previous image in place.
            Pair<Size, int[]> backend = statsParser.getPictureSize(data,
                new Size(bgStatsView.getWidth(), bgStatsView.getHeight()));
            if (backend != null) {
                bgStatsView.setStatsData(backend);
            }
        }

        if (beDebugEnabled) {
            Pair<Size, int[]> backend = statsParser.getPreviewSize(data,
                new Size(beStatsView.getWidth(), beStatsView.getHeight()));
            if (backend != null) {
                beStatsView.setStatsData(backend);
            }
        }

        // Each text field shows the parser getter called here. The fields that follow take raw
        // values from the map instead.
        awbRText.setText(statsParser.getNoiseMode(data));
        awbGText.setText(statsParser.getAeMode(data));
        awbBText.setText(statsParser.getSceneMode(data));
        awbCcText.setText(statsParser.getWhiteBalance(data));
        aecLuxText.setText(statsParser.getColorMode(data));
        aecLinearGainText.setText(statsParser.getFocusMode(data));
        aecSensitivityText.setText(statsParser.getHdrMode(data));
        aecExpTimeText.setText(statsParser.getAfMode(data));
        // Map values are concatenated directly, so a missing key shows as "null".
        afModeText.setText("AF Mode: " + data.get(CaptureResult.CONTROL_AF_MODE.getName()));
        afStatusText.setText("AF Status: " + data.get(CaptureResult.CONTROL_AF_STATE.getName()));

        String afPosStep = "N/A";
        // Entries under these three keys are cast to String: an absent key shows "N/A", and a
        // present value of another type throws ClassCastException.
        if (data.containsKey(CaptureKeys.afPositionStepKey.getName())) {
            afPosStep = (String) data.get(CaptureKeys.afPositionStepKey.getName());
        }
        afPosStepText.setText("AF Position Step: " + afPosStep);

        String afPosDac = "N/A";
        if (data.containsKey(CaptureKeys.afPositionDacKey.getName())) {
            afPosDac = (String) data.get(CaptureKeys.afPositionDacKey.getName());
        }
        afPosDacText.setText("AF Position DAC: " + afPosDac);

        String fusionDistance = "N/A";
        if (data.containsKey(CaptureKeys.fusionDistanceKey.getName())) {
            fusionDistance = (String) data.get(CaptureKeys.fusionDistanceKey.getName());
        }
        fusionDistanceText.setText("Fusion distance: " + fusionDistance);

        boolean drawAfRoi = false;
        // The ROI overlay is set only for a non-empty Rect array. A missing key, a null or an
        // empty array clears it through setAfRoiRect(null), so stale regions do not linger.
        if (data.containsKey(CaptureResult.CONTROL_AF_REGIONS.getName())) {
            Rect[] afRegions = (Rect[]) data.get(CaptureResult.CONTROL_AF_REGIONS.getName());
            if (afRegions != null && afRegions.length > 0) {
                roiView.setAfRoiRect(afRegions);
                drawAfRoi = true;
            }
        }
        if (!drawAfRoi) {
            roiView.setAfRoiRect(null);
        }
    }
}

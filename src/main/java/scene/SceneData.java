package scene;

import java.util.Arrays;
import java.util.Objects;

import app.camera2.CameraControl.PhotoRequest.CustomParam;

/**
 * One scene entry of the tuning data: the scene label and icon shown to the user, the capture
 * mode, camera or setting it suggests with its tip, the confidence a label needs to match it, and
 * the EV tables that captures use with and without faces. A suggestion that does not apply is
 * blanked with "-1" in its text fields and -1 as camera id. The fields are public and mutable,
 * as the scene checker edits its copy before publishing it; equality compares every field.
 */
public class SceneData {
    /**
     * No scene: matches no label, suggests nothing and is not shown.
     */
    public static final SceneData EMPTY = createDefault();

    public String name;
    public int id;
    public String labelName;
    public String iconName;
    public String targetMode;
    public int targetCameraId;
    public String settingKey;
    public String settingValue;
    public String tipsLabelName;
    public String tipsIconName;
    public double threshold;
    public Integer[] relatedIds;
    public CustomParam customParam;
    public boolean sceneVisible;
    public String[] faceIgnoreEvs;
    public String[] noFaceIgnoreEvs;
    public String[] faceExtraEvs;
    public String[] noFaceExtraEvs;
    public boolean debugMode;
    public String debugInfo;

    /**
     * A null camera id is kept as -1 and a null threshold as 0. Whether the tuning parameters are
     * required is accepted as the tuning data carries it, but nothing reads it.
     */
    public SceneData(String name, int id, String labelName, String iconName, String targetMode,
                     Integer targetCameraId, String settingKey, String settingValue,
                     String tipsLabelName, String tipsIconName, Double threshold, Integer[] relatedIds,
                     CustomParam customParam, boolean tuningParamsRequired, boolean sceneVisible,
                     String[] faceIgnoreEvs, String[] noFaceIgnoreEvs, String[] faceExtraEvs,
                     String[] noFaceExtraEvs) {
        this.name = name;
        this.id = id;
        this.labelName = labelName;
        this.iconName = iconName;
        this.targetMode = targetMode;
        this.targetCameraId = targetCameraId == null ? -1 : targetCameraId;
        this.settingKey = settingKey;
        this.settingValue = settingValue;
        this.tipsLabelName = tipsLabelName;
        this.tipsIconName = tipsIconName;
        this.threshold = threshold == null ? 0 : threshold;
        this.relatedIds = relatedIds;
        this.customParam = customParam;
        this.sceneVisible = sceneVisible;
        this.faceIgnoreEvs = faceIgnoreEvs;
        this.noFaceIgnoreEvs = noFaceIgnoreEvs;
        this.faceExtraEvs = faceExtraEvs;
        this.noFaceExtraEvs = noFaceExtraEvs;
    }

    /**
     * A new entry equal to EMPTY, free to be edited. Its custom parameter is the first one, as
     * every entry of the tuning data has one.
     */
    public static SceneData createDefault() {
        return new SceneData("none", 0, null, null, "-1", -1, "-1", "-1", "-1", "-1", 0.0, null,
                CustomParam.PARAM_0, false, false, null, null, null, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SceneData)) return false;
        SceneData other = (SceneData) o;
        return id == other.id && targetCameraId == other.targetCameraId
                && Double.compare(threshold, other.threshold) == 0
                && sceneVisible == other.sceneVisible && debugMode == other.debugMode
                && Objects.equals(name, other.name) && Objects.equals(labelName, other.labelName)
                && Objects.equals(iconName, other.iconName) && Objects.equals(targetMode, other.targetMode)
                && Objects.equals(settingKey, other.settingKey) && Objects.equals(settingValue, other.settingValue)
                && Objects.equals(tipsLabelName, other.tipsLabelName) && Objects.equals(tipsIconName, other.tipsIconName)
                && Arrays.equals(relatedIds, other.relatedIds) && customParam == other.customParam
                && Arrays.equals(faceIgnoreEvs, other.faceIgnoreEvs) && Arrays.equals(noFaceIgnoreEvs, other.noFaceIgnoreEvs)
                && Arrays.equals(faceExtraEvs, other.faceExtraEvs) && Arrays.equals(noFaceExtraEvs, other.noFaceExtraEvs)
                && Objects.equals(debugInfo, other.debugInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, targetMode, targetCameraId, settingKey, settingValue, debugInfo);
    }

    @Override
    public String toString() {
        return "SceneData{name=" + name + ", id=" + id + ", targetMode=" + targetMode
                + ", targetCameraId=" + targetCameraId + ", setting=" + settingKey + ":" + settingValue
                + ", tips=" + tipsLabelName + "/" + tipsIconName + ", threshold=" + threshold
                + ", relatedIds=" + Arrays.toString(relatedIds) + ", customParam=" + customParam
                + ", sceneVisible=" + sceneVisible + ", debugMode=" + debugMode + "}";
    }
}

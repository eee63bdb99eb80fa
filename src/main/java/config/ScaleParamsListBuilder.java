package config;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.a3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.o3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r4_2;

public final class ScaleParamsListBuilder extends a3_2 implements r4_2 {
    private ScaleParamsListBuilder() {
        super(ScaleParamsList.defaultInstance);
    }

    ScaleParamsListBuilder(FlashShotCaptureCommand flashShotCaptureCommand) {
        super(ScaleParamsList.defaultInstance);
    }

    public final ScaleParamsListBuilder addScaleParams(ScaleParamsBuilder scaleParamsBuilder) {
        if (c) {
            n();
            c = false;
        }
        ScaleParams scaleParams = (ScaleParams) scaleParamsBuilder.p();
        scaleParams.getClass();
        o3_2 o3_2Var = ((ScaleParamsList) b).scaleParams;
        if (!o3_2Var.k()) {
            ((ScaleParamsList) b).scaleParams = g3_2.u(o3_2Var);
        }
        ((ScaleParamsList) b).scaleParams.add(scaleParams);
        return this;
    }
}

package config;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.a3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.l3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r4_2;

public final class ScaleParamsBuilder extends a3_2 implements r4_2 {
    private ScaleParamsBuilder() {
        super(ScaleParams.defaultInstance);
    }

    ScaleParamsBuilder(DiscoverType discoverType) {
        super(ScaleParams.defaultInstance);
    }

    public final ScaleParamsBuilder addXValue(float f) {
        if (c) {
            n();
            c = false;
        }
        l3_2 l3_2Var = ((ScaleParams) b).xValues;
        if (!l3_2Var.k()) {
            ((ScaleParams) b).xValues = g3_2.q(l3_2Var);
        }
        ((ScaleParams) b).xValues.E(f);
        return this;
    }

    public final ScaleParamsBuilder addYValue(float f) {
        if (c) {
            n();
            c = false;
        }
        l3_2 l3_2Var = ((ScaleParams) b).yValues;
        if (!l3_2Var.k()) {
            ((ScaleParams) b).yValues = g3_2.q(l3_2Var);
        }
        ((ScaleParams) b).yValues.E(f);
        return this;
    }

    public final ScaleParamsBuilder setWidth(int i) {
        if (c) {
            n();
            c = false;
        }
        ((ScaleParams) b).bitField |= 1;
        ((ScaleParams) b).width = i;
        return this;
    }

    public final ScaleParamsBuilder setHeight(int i) {
        if (c) {
            n();
            c = false;
        }
        ((ScaleParams) b).bitField |= 2;
        ((ScaleParams) b).height = i;
        return this;
    }
}

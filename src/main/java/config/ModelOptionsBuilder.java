package config;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.a3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.f2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r4_2;

public final class ModelOptionsBuilder extends a3_2 implements r4_2 {
    private ModelOptionsBuilder() {
        super(ModelOptions.defaultInstance);
    }

    ModelOptionsBuilder(ResultRecorder resultRecorder) {
        super(ModelOptions.defaultInstance);
    }

    public final ModelOptionsBuilder setOutputType(f2_2 f2_2Var) {
        if (c) {
            n();
            c = false;
        }
        f2_2Var.getClass();
        ((ModelOptions) b).bitField |= 8;
        ((ModelOptions) b).outputType = f2_2Var;
        return this;
    }

    public final ModelOptionsBuilder setInputType(f2_2 f2_2Var) {
        if (c) {
            n();
            c = false;
        }
        f2_2Var.getClass();
        ((ModelOptions) b).bitField |= 2;
        ((ModelOptions) b).inputType = f2_2Var;
        return this;
    }
}

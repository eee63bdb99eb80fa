package config;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.f2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r4_2;

public final class ModelOptions extends g3_2 implements r4_2 {
    static final ModelOptions defaultInstance = new ModelOptions();
    private String modelName = "";
    f2_2 inputType = f2_2.b;
    private String modelPath = "";
    f2_2 outputType = f2_2.b;
    private float xScale = 0.25f;
    private float yScale = 0.25f;
    private float scoreThreshold = 0.5f;
    private float nmsThreshold = 0.85f;
    private int maxBoxes = 1;
    int bitField;

    static {
        g3_2.x(ModelOptions.class, defaultInstance);
    }

    private ModelOptions() {
    }

    public static ModelOptionsBuilder newBuilder() {
        return (ModelOptionsBuilder) defaultInstance.h();
    }

    @Override // com.google.android.gms.internal.mlkit_vision_barcode_bundled.g3_2
    protected final Object z(int i, Object obj, Object obj2) {
        switch (i - 1) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
            default:
                return null;
            case 2:
                Object[] objArr = {"", "", "", "", "", "", "", "", "", ""};
                return g3_2.w(defaultInstance, "", objArr);
            case 3:
                return new ModelOptions();
            case 4:
                return new ModelOptionsBuilder(null);
            case 5:
                return defaultInstance;
        }
    }
}

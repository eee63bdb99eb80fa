package config;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.l3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r4_2;

public final class ScaleParams extends g3_2 implements r4_2 {
    static final ScaleParams defaultInstance;
    int bitField;
    int width;
    int height;
    private int xOffset;
    private int yOffset;
    l3_2 xValues = g3_2.o();
    l3_2 yValues = g3_2.o();

    private ScaleParams() {
    }

    public static ScaleParamsBuilder newBuilder() {
        return (ScaleParamsBuilder) defaultInstance.h();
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
                Object[] objArr = {"", "", "", "", "", "", ""};
                return g3_2.w(defaultInstance, "", objArr);
            case 3:
                return new ScaleParams();
            case 4:
                return new ScaleParamsBuilder(null);
            case 5:
                return defaultInstance;
        }
    }

    static {
        ScaleParams scaleParams = new ScaleParams();
        defaultInstance = scaleParams;
        g3_2.x(ScaleParams.class, scaleParams);
    }
}

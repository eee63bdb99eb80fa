package config;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.o3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r4_2;

public final class ScaleParamsList extends g3_2 implements r4_2 {
    static final ScaleParamsList defaultInstance;
    o3_2 scaleParams = g3_2.t();

    private ScaleParamsList() {
    }

    public static ScaleParamsListBuilder newBuilder() {
        return (ScaleParamsListBuilder) defaultInstance.h();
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
                Object[] objArr = {"", ScaleParams.class};
                return g3_2.w(defaultInstance, "", objArr);
            case 3:
                return new ScaleParamsList();
            case 4:
                return new ScaleParamsListBuilder(null);
            case 5:
                return defaultInstance;
        }
    }

    static {
        ScaleParamsList scaleParamsList = new ScaleParamsList();
        defaultInstance = scaleParamsList;
        g3_2.x(ScaleParamsList.class, scaleParamsList);
    }
}

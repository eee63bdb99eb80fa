package config;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.f2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.l3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.q6_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r4_2;

public final class DetectorConfig extends g3_2 implements r4_2 {
    static final DetectorConfig defaultInstance = new DetectorConfig();
    private q6_2 delegate;
    int bitField;
    private String modelName = "";
    f2_2 mode = f2_2.b;
    private int maxDetections = 10;
    private float threshold = 0.5f;
    private float iouThreshold = 0.05f;
    private l3_2 classes = g3_2.o();
    private int minSize = 1;
    private int inputSize = 320;
    private int numThreads = 4;
    private int channels = 2;
    ScaleParamsList scaleParams;

    static {
        g3_2.x(DetectorConfig.class, defaultInstance);
    }

    private DetectorConfig() {
    }

    public static DetectorConfigBuilder newBuilder() {
        return (DetectorConfigBuilder) defaultInstance.h();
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
                Object[] objArr = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
                return g3_2.w(defaultInstance, "", objArr);
            case 3:
                return new DetectorConfig();
            case 4:
                return new DetectorConfigBuilder(null);
            case 5:
                return defaultInstance;
        }
    }
}

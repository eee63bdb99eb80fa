/*
 * Protobuf lite message holding detector settings, with scalar defaults set in field initializers
 * and an optional nested ScaleParamsList. The protobuf runtime creates, copies and defaults
 * instances through dynamicMethod. Callers get a DetectorConfigBuilder from newBuilder, which
 * starts from the registered default instance and writes fields and presence bits directly.
 */
package config;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.q6_2;
import com.google.protobuf.MessageLiteOrBuilder;

public final class DetectorConfig extends GeneratedMessageLite implements MessageLiteOrBuilder {
    /**
     * Assigned in its declaration, which runs before the static block below, so registration
     * always sees a non-null instance.
     */
    static final DetectorConfig defaultInstance = new DetectorConfig();
    private q6_2 delegate;
    /**
     * Presence bits for set fields; the builder sets 2 for mode and 32 for scaleParams.
     */
    int bitField;
    private String modelName = "";
    ByteString mode = ByteString.EMPTY;
    private int maxDetections = 10;
    private float threshold = 0.5f;
    private float iouThreshold = 0.05f;
    private Internal.FloatList classes = GeneratedMessageLite.emptyFloatList();
    private int minSize = 1;
    private int inputSize = 320;
    private int numThreads = 4;
    private int channels = 2;
    ScaleParamsList scaleParams;

    static {
        GeneratedMessageLite.registerDefaultInstance(DetectorConfig.class, defaultInstance);
    }

    private DetectorConfig() {
    }

    public static DetectorConfigBuilder newBuilder() {
        return (DetectorConfigBuilder) defaultInstance.createBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object obj, Object obj2) {
        switch (method) {
            case GET_MEMOIZED_IS_INITIALIZED:
                // Always reports initialized, so build never fails a required-field check.
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
            default:
                return null;
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
                return GeneratedMessageLite.newMessageInfo(defaultInstance, "", objArr);
            case NEW_MUTABLE_INSTANCE:
                return new DetectorConfig();
            case NEW_BUILDER:
                return new DetectorConfigBuilder(null);
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
        }
    }
}

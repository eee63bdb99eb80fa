/*
 * Top-level protobuf lite message pairing one DetectorConfig with one ModelOptions, each with a
 * presence bit. The static block creates and registers the default instance, dynamicMethod lets
 * the runtime create instances and ScanConfigBuilder, and callers fill it through newBuilder.
 */
package config;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class ScanConfig extends GeneratedMessageLite<ScanConfig, ScanConfigBuilder> implements MessageLiteOrBuilder {
    static final ScanConfig defaultInstance;
    /**
     * Bit 1 marks config as set and bit 2 modelOptions; both fields stay null until set.
     */
    int bitField;
    DetectorConfig config;
    ModelOptions modelOptions;

    private ScanConfig() {
    }

    public static ScanConfigBuilder newBuilder() {
        return (ScanConfigBuilder) defaultInstance.createBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object obj, Object obj2) {
        switch (method) {
            case GET_MEMOIZED_IS_INITIALIZED:
                // Always reports initialized, so build never fails on missing fields.
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
            default:
                return null;
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"", "", ""};
                return GeneratedMessageLite.newMessageInfo(defaultInstance, "", objArr);
            case NEW_MUTABLE_INSTANCE:
                return new ScanConfig();
            case NEW_BUILDER:
                return new ScanConfigBuilder(null);
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
        }
    }

    static {
        ScanConfig scanConfig = new ScanConfig();
        defaultInstance = scanConfig;
        GeneratedMessageLite.registerDefaultInstance(ScanConfig.class, scanConfig);
    }
}

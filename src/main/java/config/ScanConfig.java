package config;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class ScanConfig extends GeneratedMessageLite<ScanConfig, ScanConfigBuilder> implements MessageLiteOrBuilder {
    static final ScanConfig defaultInstance;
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
        switch (method.ordinal()) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
            default:
                return null;
            case 2:
                Object[] objArr = {"", "", ""};
                return GeneratedMessageLite.newMessageInfo(defaultInstance, "", objArr);
            case 3:
                return new ScanConfig();
            case 4:
                return new ScanConfigBuilder(null);
            case 5:
                return defaultInstance;
        }
    }

    static {
        ScanConfig scanConfig = new ScanConfig();
        defaultInstance = scanConfig;
        GeneratedMessageLite.registerDefaultInstance(ScanConfig.class, scanConfig);
    }
}

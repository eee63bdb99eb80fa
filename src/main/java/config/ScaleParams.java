package config;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLiteOrBuilder;

public final class ScaleParams extends GeneratedMessageLite implements MessageLiteOrBuilder {
    static final ScaleParams defaultInstance;
    int bitField;
    int width;
    int height;
    private int xOffset;
    private int yOffset;
    Internal.FloatList xValues = GeneratedMessageLite.emptyFloatList();
    Internal.FloatList yValues = GeneratedMessageLite.emptyFloatList();

    private ScaleParams() {
    }

    public static ScaleParamsBuilder newBuilder() {
        return (ScaleParamsBuilder) defaultInstance.createBuilder();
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
                Object[] objArr = {"", "", "", "", "", "", ""};
                return GeneratedMessageLite.newMessageInfo(defaultInstance, "", objArr);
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
        GeneratedMessageLite.registerDefaultInstance(ScaleParams.class, scaleParams);
    }
}

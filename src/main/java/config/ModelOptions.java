package config;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class ModelOptions extends GeneratedMessageLite implements MessageLiteOrBuilder {
    static final ModelOptions defaultInstance = new ModelOptions();
    private String modelName = "";
    ByteString inputType = ByteString.EMPTY;
    private String modelPath = "";
    ByteString outputType = ByteString.EMPTY;
    private float xScale = 0.25f;
    private float yScale = 0.25f;
    private float scoreThreshold = 0.5f;
    private float nmsThreshold = 0.85f;
    private int maxBoxes = 1;
    int bitField;

    static {
        GeneratedMessageLite.registerDefaultInstance(ModelOptions.class, defaultInstance);
    }

    private ModelOptions() {
    }

    public static ModelOptionsBuilder newBuilder() {
        return (ModelOptionsBuilder) defaultInstance.createBuilder();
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
                Object[] objArr = {"", "", "", "", "", "", "", "", "", ""};
                return GeneratedMessageLite.newMessageInfo(defaultInstance, "", objArr);
            case 3:
                return new ModelOptions();
            case 4:
                return new ModelOptionsBuilder(null);
            case 5:
                return defaultInstance;
        }
    }
}

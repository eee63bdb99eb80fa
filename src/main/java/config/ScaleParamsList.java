package config;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLiteOrBuilder;

public final class ScaleParamsList extends GeneratedMessageLite implements MessageLiteOrBuilder {
    static final ScaleParamsList defaultInstance;
    Internal.ProtobufList scaleParams = GeneratedMessageLite.emptyProtobufList();

    private ScaleParamsList() {
    }

    public static ScaleParamsListBuilder newBuilder() {
        return (ScaleParamsListBuilder) defaultInstance.createBuilder();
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
                Object[] objArr = {"", ScaleParams.class};
                return GeneratedMessageLite.newMessageInfo(defaultInstance, "", objArr);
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
        GeneratedMessageLite.registerDefaultInstance(ScaleParamsList.class, scaleParamsList);
    }
}

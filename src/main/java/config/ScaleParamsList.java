/*
 * Protobuf lite message wrapping a repeated list of ScaleParams messages, starting from the shared
 * empty list. The static block creates and registers the default instance, newBuilder copies from
 * it, and dynamicMethod lets the runtime create instances and builders.
 */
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
        switch (method) {
            case GET_MEMOIZED_IS_INITIALIZED:
                // Always reports initialized; there is no required-field check.
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
            default:
                return null;
            case BUILD_MESSAGE_INFO:
                // ScaleParams.class gives the runtime the element type of the repeated message
                // field.
                Object[] objArr = {"", ScaleParams.class};
                return GeneratedMessageLite.newMessageInfo(defaultInstance, "", objArr);
            case NEW_MUTABLE_INSTANCE:
                return new ScaleParamsList();
            case NEW_BUILDER:
                return new ScaleParamsListBuilder(null);
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
        }
    }

    static {
        // Assigned before registration so the runtime never sees a null default.
        ScaleParamsList scaleParamsList = new ScaleParamsList();
        defaultInstance = scaleParamsList;
        GeneratedMessageLite.registerDefaultInstance(ScaleParamsList.class, scaleParamsList);
    }
}

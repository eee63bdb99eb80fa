/*
 * Protobuf lite message of model settings with defaults set in field initializers: empty strings
 * and byte strings, 0.25 for both scales, thresholds of 0.5 and 0.85, and one box. The protobuf
 * runtime creates, copies and defaults it through dynamicMethod; callers start from newBuilder,
 * which copies the registered default instance.
 */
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
    /**
     * Presence bits; the builder sets 2 for inputType and 8 for outputType.
     */
    int bitField;

    static {
        // Registers the default instance so the runtime can look it up by class.
        GeneratedMessageLite.registerDefaultInstance(ModelOptions.class, defaultInstance);
    }

    private ModelOptions() {
    }

    public static ModelOptionsBuilder newBuilder() {
        return (ModelOptionsBuilder) defaultInstance.createBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object obj, Object obj2) {
        switch (method) {
            case GET_MEMOIZED_IS_INITIALIZED:
                // Always reports initialized, so build has no required-field check to fail.
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
            default:
                return null;
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"", "", "", "", "", "", "", "", "", ""};
                return GeneratedMessageLite.newMessageInfo(defaultInstance, "", objArr);
            case NEW_MUTABLE_INSTANCE:
                return new ModelOptions();
            case NEW_BUILDER:
                return new ModelOptionsBuilder(null);
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
        }
    }
}

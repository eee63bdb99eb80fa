/*
 * Protobuf lite message with width and height, each tracked by a presence bit, two offsets and two
 * repeated float lists. The static block at the end creates and registers its default instance,
 * dynamicMethod lets the runtime make instances and builders, and ScaleParamsBuilder writes the
 * fields directly.
 */
package config;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLiteOrBuilder;

public final class ScaleParams extends GeneratedMessageLite implements MessageLiteOrBuilder {
    static final ScaleParams defaultInstance;
    /**
     * Bit 1 marks width as set and bit 2 height; the float lists have no bits.
     */
    int bitField;
    int width;
    int height;
    private int xOffset;
    private int yOffset;
    /**
     * Both lists start as the shared empty list, which the builder swaps for a mutable copy on the
     * first add.
     */
    Internal.FloatList xValues = GeneratedMessageLite.emptyFloatList();
    Internal.FloatList yValues = GeneratedMessageLite.emptyFloatList();

    private ScaleParams() {
    }

    public static ScaleParamsBuilder newBuilder() {
        return (ScaleParamsBuilder) defaultInstance.createBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object obj, Object obj2) {
        switch (method) {
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
            default:
                return null;
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"", "", "", "", "", "", ""};
                return GeneratedMessageLite.newMessageInfo(defaultInstance, "", objArr);
            case NEW_MUTABLE_INSTANCE:
                return new ScaleParams();
            case NEW_BUILDER:
                return new ScaleParamsBuilder(null);
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
        }
    }

    static {
        ScaleParams scaleParams = new ScaleParams();
        defaultInstance = scaleParams;
        GeneratedMessageLite.registerDefaultInstance(ScaleParams.class, scaleParams);
    }
}

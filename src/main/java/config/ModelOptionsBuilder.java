/*
 * Sets the two byte-string fields of ModelOptions, each setter returning this for chaining.
 */
package config;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public final class ModelOptionsBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
    private ModelOptionsBuilder() {
        super(ModelOptions.defaultInstance);
    }

    ModelOptionsBuilder(Object unused) {
        super(ModelOptions.defaultInstance);
    }

    public final ModelOptionsBuilder setOutputType(ByteString byteString) {
        // A prior build handed out the current instance, so it is copied before writing to keep
        // that built message unchanged.
        if (isBuilt) {
            copyOnWriteInternal();
            isBuilt = false;
        }
        // Throws on null before the presence bit is set, so a failed call changes nothing.
        byteString.getClass();
        ((ModelOptions) instance).bitField |= 8;
        ((ModelOptions) instance).outputType = byteString;
        return this;
    }

    public final ModelOptionsBuilder setInputType(ByteString byteString) {
        if (isBuilt) {
            copyOnWriteInternal();
            isBuilt = false;
        }
        byteString.getClass();
        ((ModelOptions) instance).bitField |= 2;
        ((ModelOptions) instance).inputType = byteString;
        return this;
    }
}

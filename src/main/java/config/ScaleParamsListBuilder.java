/*
 * Appends ScaleParams messages to a ScaleParamsList, copying an already built instance before
 * writing.
 */
package config;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLiteOrBuilder;

public final class ScaleParamsListBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
    private ScaleParamsListBuilder() {
        super(ScaleParamsList.defaultInstance);
    }

    ScaleParamsListBuilder(Object unused) {
        super(ScaleParamsList.defaultInstance);
    }

    public final ScaleParamsListBuilder addScaleParams(ScaleParamsBuilder scaleParamsBuilder) {
        if (isBuilt) {
            copyOnWriteInternal();
            isBuilt = false;
        }
        // Builds the element now, so later edits to the given builder do not change the stored
        // entry.
        ScaleParams scaleParams = (ScaleParams) scaleParamsBuilder.build();
        scaleParams.getClass();
        Internal.ProtobufList protobufList = ((ScaleParamsList) instance).scaleParams;
        // An unmodifiable list, such as the empty default, is replaced by a mutable copy sized at
        // twice its length before the add.
        if (!protobufList.isModifiable()) {
            ((ScaleParamsList) instance).scaleParams = protobufList.mutableCopyWithCapacity(protobufList.size() * 2);
        }
        ((ScaleParamsList) instance).scaleParams.add(scaleParams);
        return this;
    }
}

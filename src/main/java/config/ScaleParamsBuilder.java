/*
 * Fills a ScaleParams by appending to its x and y float lists and setting width and height. Each
 * method first copies the message if a build already handed it out, then writes, so every built
 * ScaleParams keeps its values.
 */
package config;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLiteOrBuilder;

public final class ScaleParamsBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
    private ScaleParamsBuilder() {
        super(ScaleParams.defaultInstance);
    }

    ScaleParamsBuilder(Object unused) {
        super(ScaleParams.defaultInstance);
    }

    public final ScaleParamsBuilder addXValue(float value) {
        if (isBuilt) {
            copyOnWriteInternal();
            isBuilt = false;
        }
        Internal.FloatList floatList = ((ScaleParams) instance).xValues;
        // A list that is not modifiable, such as the shared empty default, is replaced by a
        // mutable copy with room for twice its size; three values give capacity six, while an
        // empty list gives capacity zero and grows on the add.
        if (!floatList.isModifiable()) {
            ((ScaleParams) instance).xValues = floatList.mutableCopyWithCapacity(floatList.size() * 2);
        }
        ((ScaleParams) instance).xValues.addFloat(value);
        return this;
    }

    public final ScaleParamsBuilder addYValue(float value) {
        if (isBuilt) {
            copyOnWriteInternal();
            isBuilt = false;
        }
        Internal.FloatList floatList = ((ScaleParams) instance).yValues;
        if (!floatList.isModifiable()) {
            ((ScaleParams) instance).yValues = floatList.mutableCopyWithCapacity(floatList.size() * 2);
        }
        ((ScaleParams) instance).yValues.addFloat(value);
        return this;
    }

    public final ScaleParamsBuilder setWidth(int width) {
        if (isBuilt) {
            copyOnWriteInternal();
            isBuilt = false;
        }
        ((ScaleParams) instance).bitField |= 1;
        ((ScaleParams) instance).width = width;
        return this;
    }

    public final ScaleParamsBuilder setHeight(int height) {
        if (isBuilt) {
            copyOnWriteInternal();
            isBuilt = false;
        }
        ((ScaleParams) instance).bitField |= 2;
        ((ScaleParams) instance).height = height;
        return this;
    }
}

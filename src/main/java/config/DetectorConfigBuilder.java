/*
 * Writes into a DetectorConfig in place, first copying it if an earlier build already handed out
 * the current instance, so messages already built never change afterwards.
 */
package config;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public final class DetectorConfigBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
    private DetectorConfigBuilder() {
        super(DetectorConfig.defaultInstance);
    }

    DetectorConfigBuilder(Object unused) {
        super(DetectorConfig.defaultInstance);
    }

    public final DetectorConfigBuilder setScaleParams(ScaleParamsListBuilder scaleParamsListBuilder) {
        if (isBuilt) {
            copyOnWriteInternal();
            isBuilt = false;
        }
        // The nested builder is built here, so later edits to that builder do not reach this
        // config.
        ScaleParamsList scaleParamsList = (ScaleParamsList) scaleParamsListBuilder.build();
        scaleParamsList.getClass();
        ((DetectorConfig) instance).scaleParams = scaleParamsList;
        ((DetectorConfig) instance).bitField |= 32;
        return this;
    }

    public final DetectorConfigBuilder setMode(ByteString byteString) {
        if (isBuilt) {
            copyOnWriteInternal();
            isBuilt = false;
        }
        // Null check that throws before any field or bit is written, leaving the message
        // unchanged.
        byteString.getClass();
        ((DetectorConfig) instance).bitField |= 2;
        ((DetectorConfig) instance).mode = byteString;
        return this;
    }
}

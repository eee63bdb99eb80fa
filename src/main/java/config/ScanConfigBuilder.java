/*
 * Assembles a ScanConfig by building a DetectorConfigBuilder and a ModelOptionsBuilder and storing
 * the results along with their presence bits.
 */
package config;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class ScanConfigBuilder extends GeneratedMessageLite.Builder<ScanConfig, ScanConfigBuilder> implements MessageLiteOrBuilder {
    private ScanConfigBuilder() {
        super(ScanConfig.defaultInstance);
    }

    ScanConfigBuilder(Object unused) {
        super(ScanConfig.defaultInstance);
    }

    public final ScanConfigBuilder setConfig(DetectorConfigBuilder detectorConfigBuilder) {
        // If build already handed out the current instance, copy it before writing so that earlier
        // ScanConfig stays unchanged.
        if (isBuilt) {
            copyOnWriteInternal();
            isBuilt = false;
        }
        // The nested builder is built at this point; edits made to it afterwards do not reach this
        // ScanConfig.
        DetectorConfig detectorConfig = (DetectorConfig) detectorConfigBuilder.build();
        detectorConfig.getClass();
        ((ScanConfig) instance).config = detectorConfig;
        ((ScanConfig) instance).bitField |= 1;
        return this;
    }

    public final ScanConfigBuilder setModelOptions(ModelOptionsBuilder modelOptionsBuilder) {
        if (isBuilt) {
            copyOnWriteInternal();
            isBuilt = false;
        }
        ModelOptions modelOptions = (ModelOptions) modelOptionsBuilder.build();
        modelOptions.getClass();
        ((ScanConfig) instance).modelOptions = modelOptions;
        ((ScanConfig) instance).bitField |= 2;
        return this;
    }
}

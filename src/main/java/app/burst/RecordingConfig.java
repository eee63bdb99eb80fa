/*
 * Carries the parameters of one recording: capture rate, four listeners, two settings and a
 * CamcorderProfile, exposed through getters only. The fields are written through package-private
 * static setters that take the target instance. The nested Builder creates one instance in its
 * constructor, forwards each of its setters to those static setters, and hands the same instance
 * out from build.
 */
package app.burst;

import android.media.CamcorderProfile;

import com.android.camera.SecondaryPreview;

import camera.burst.CaptureCallbacksHolder;

import observable.Setting;

/**
 * Holder of recording parameters, filled through Builder. Fields that are never set stay null, or
 * 0 for captureRate.
 */
public class RecordingConfig extends CaptureCallbacksHolder.Callback {
    private int captureRate;
    private IntListener dataSink;
    private BoolListener eventSink;
    private TimestampListener timestampListener;
    private StateListener stateListener;
    private Setting<Boolean> enabledFlag;
    private Setting<SecondaryPreview> sessionProvider;
    private CamcorderProfile profile;

    private RecordingConfig() {
    }

    /**
     * Package-private, so any code in app.burst can change a config even after build has returned
     * it.
     */
    static void setCaptureRate(RecordingConfig self, int captureRate) {
        self.captureRate = captureRate;
    }

    static void setDataSink(RecordingConfig self, IntListener dataSink) {
        self.dataSink = dataSink;
    }

    static void setEventSink(RecordingConfig self, BoolListener observer) {
        self.eventSink = observer;
    }

    static void setTimestampListener(RecordingConfig self, TimestampListener timestampListener) {
        self.timestampListener = timestampListener;
    }

    static void setStateListener(RecordingConfig self, StateListener stateListener) {
        self.stateListener = stateListener;
    }

    static void setEnabledFlag(RecordingConfig self, Setting<Boolean> enabledFlag) {
        self.enabledFlag = enabledFlag;
    }

    static void setSessionProvider(RecordingConfig self, Setting<SecondaryPreview> sessionProvider) {
        self.sessionProvider = sessionProvider;
    }

    static void setProfile(RecordingConfig self, CamcorderProfile profile) {
        self.profile = profile;
    }

    public int getCaptureRate() {
        return captureRate;
    }

    public IntListener getDataSink() {
        return dataSink;
    }

    public BoolListener getEventSink() {
        return eventSink;
    }

    public TimestampListener getTimestampListener() {
        return timestampListener;
    }

    public StateListener getStateListener() {
        return stateListener;
    }

    public Setting<Boolean> getEnabledFlag() {
        return enabledFlag;
    }

    public Setting<SecondaryPreview> getSessionProvider() {
        return sessionProvider;
    }

    public CamcorderProfile getProfile() {
        return profile;
    }

    public static class Builder {
        /**
         * The single instance every setter writes to and build returns.
         */
        private RecordingConfig config;

        public Builder() {
            config = new RecordingConfig();
        }

        /**
         * Returns the same instance each time rather than a copy, so setters called after build
         * also change configs already handed out, and two build calls give the same object.
         */
        public RecordingConfig build() {
            return config;
        }

        /**
         * Each setter overwrites any earlier value, stores null as given, and returns this so
         * calls can be chained.
         */
        public Builder setCaptureRate(int captureRate) {
            RecordingConfig.setCaptureRate(config, captureRate);
            return this;
        }

        public Builder setDataSink(IntListener dataSink) {
            RecordingConfig.setDataSink(config, dataSink);
            return this;
        }

        public Builder setEventSink(BoolListener handler) {
            RecordingConfig.setEventSink(config, handler);
            return this;
        }

        public Builder setTimestampListener(TimestampListener timestampListener) {
            RecordingConfig.setTimestampListener(config, timestampListener);
            return this;
        }

        public Builder setStateListener(StateListener stateListener) {
            RecordingConfig.setStateListener(config, stateListener);
            return this;
        }

        public Builder setEnabledFlag(Setting<Boolean> enabledFlag) {
            RecordingConfig.setEnabledFlag(config, enabledFlag);
            return this;
        }

        public Builder setSessionProvider(Setting<SecondaryPreview> sessionProvider) {
            RecordingConfig.setSessionProvider(config, sessionProvider);
            return this;
        }

        public Builder setProfile(CamcorderProfile profile) {
            RecordingConfig.setProfile(config, profile);
            return this;
        }
    }
}

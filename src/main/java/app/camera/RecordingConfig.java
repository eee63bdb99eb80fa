/*
 * Holds the settings for one video recording: profile, descriptor future, output URI and path,
 * limits, rotation and audio, video and location flags. The nested Builder creates a single
 * instance up front and routes each setter through this class's package-private static setters. It
 * returns itself for chaining, and build hands back that same instance. The session-callback
 * overrides return constant false states, the output path and the stored volume.
 */
package app.camera;

import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

public class RecordingConfig implements CameraActivity2.SessionCallback {

    private VideoRecordListener source;
    private long maxDuration;
    private long maxFileSize;
    private int rotation;
    private boolean audioEnabled;
    private boolean videoEnabled;
    private Uri outputUri;
    private String outputPath;
    private boolean locationEnabled;
    private CamcorderProfile profile;
    /**
     * Only stored and returned here; nothing in this class waits on or resolves the future.
     */
    private com.google.common.util.concurrent.ListenableFuture<ParcelFileDescriptor> descriptorFuture;
    /**
     * No setter covers volume, so getVolume returns the default 0.0 unless code in this class
     * assigns it.
     */
    private float volume;

    /**
     * Private, so outside this class instances come only from Builder.
     */
    private RecordingConfig() {
    }

    /**
     * The target instance is passed explicitly, and package-level access lets other app.camera
     * classes change a config after it is built.
     */
    static void setProfile(RecordingConfig recording, CamcorderProfile profile) {
        recording.profile = profile;
    }

    static void setDescriptorFuture(RecordingConfig recording, com.google.common.util.concurrent.ListenableFuture<ParcelFileDescriptor> descriptorFuture) {
        recording.descriptorFuture = descriptorFuture;
    }

    static void setAudioEnabled(RecordingConfig recording, boolean audioEnabled) {
        recording.audioEnabled = audioEnabled;
    }

    static void setLocationEnabled(RecordingConfig recording, boolean locationEnabled) {
        recording.locationEnabled = locationEnabled;
    }

    static void setVideoEnabled(RecordingConfig recording, boolean videoEnabled) {
        recording.videoEnabled = videoEnabled;
    }

    static void setRotation(RecordingConfig recording, int rotation) {
        recording.rotation = rotation;
    }

    /**
     * No range check: negative or zero values are stored as given, and an unset limit reads as 0.
     */
    static void setMaxDuration(RecordingConfig recording, long maxDuration) {
        recording.maxDuration = maxDuration;
    }

    static void setOutputUri(RecordingConfig recording, Uri outputUri) {
        recording.outputUri = outputUri;
    }

    static void setMaxFileSize(RecordingConfig recording, long maxFileSize) {
        recording.maxFileSize = maxFileSize;
    }

    static void setOutputPath(RecordingConfig recording, String outputPath) {
        recording.outputPath = outputPath;
    }

    static void setSource(RecordingConfig recording, VideoRecordListener source) {
        recording.source = source;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Returns a constant; the state queries here do not follow any recording activity.
     */
    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isStopped() {
        return false;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    /**
     * Path and URI are stored independently; nothing here requires one, both or neither to be set,
     * and an unset path reads as null.
     */
    @Override
    public String getOutputPath() {
        return outputPath;
    }

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public boolean isReleased() {
        return false;
    }

    @Override
    public boolean isPrepared() {
        return false;
    }

    public CamcorderProfile getProfile() {
        return profile;
    }

    public com.google.common.util.concurrent.ListenableFuture<ParcelFileDescriptor> getDescriptorFuture() {
        return descriptorFuture;
    }

    /**
     * Returned exactly as set, with no normalisation to a fixed set of angles.
     */
    public int getRotation() {
        return rotation;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public VideoRecordListener getSource() {
        return source;
    }

    public static class Builder {

        /**
         * Created in the constructor and never replaced, so every build call and every setter act
         * on this one object.
         */
        private RecordingConfig recording;

        public Builder() {
            recording = new RecordingConfig();
        }

        /**
         * Returns the same instance rather than a copy: two build calls yield one object, and
         * setters used after build still change it.
         */
        public RecordingConfig build() {
            return this.recording;
        }

        /**
         * Each setter delegates to the static setter of the same name and returns this; calling
         * one twice keeps the last value.
         */
        public Builder setProfile(CamcorderProfile profile) {
            RecordingConfig.setProfile(recording, profile);
            return this;
        }

        public Builder setDescriptorFuture(com.google.common.util.concurrent.ListenableFuture<ParcelFileDescriptor> descriptorFuture) {
            RecordingConfig.setDescriptorFuture(recording, descriptorFuture);
            return this;
        }


        public Builder setRotation(int rotation) {
            RecordingConfig.setRotation(recording, rotation);
            return this;
        }

        public Builder setMaxDuration(long maxDuration) {
            RecordingConfig.setMaxDuration(recording, maxDuration);
            return this;
        }

        public Builder setAudioEnabled(boolean audioEnabled) {
            RecordingConfig.setAudioEnabled(recording, audioEnabled);
            return this;
        }

        public Builder setOutputUri(Uri outputUri) {
            RecordingConfig.setOutputUri(recording, outputUri);
            return this;
        }

        public Builder setMaxFileSize(long maxFileSize) {
            RecordingConfig.setMaxFileSize(recording, maxFileSize);
            return this;
        }

        public Builder setOutputPath(String outputPath) {
            RecordingConfig.setOutputPath(recording, outputPath);
            return this;
        }

        public Builder setLocationEnabled(boolean locationEnabled) {
            RecordingConfig.setLocationEnabled(recording, locationEnabled);
            return this;
        }

        public Builder setSource(VideoRecordListener source) {
            RecordingConfig.setSource(recording, source);
            return this;
        }

        public Builder setVideoEnabled(boolean videoEnabled) {
            RecordingConfig.setVideoEnabled(recording, videoEnabled);
            return this;
        }
    }
}

/*
 * Holds a SoundPlayer and a sound id so that a focus reset can load that sound. The call is
 * skipped once the player has been released.
 */
package camera.focus;

import com.android.camera.SoundPlayer;

public class ResetTrigger {
    private final SoundPlayer soundPlayer;
    private final int soundId;

    public ResetTrigger(SoundPlayer soundPlayer, int soundId) {
        this.soundPlayer = soundPlayer;
        this.soundId = soundId;
    }

    public void trigger() {
        if (!this.soundPlayer.isReleased()) {
            this.soundPlayer.loadSound(this.soundId);
        }
    }
}

/*
 * Loads sound resources into a one-stream SoundPool and plays them by resource id. loadedSounds
 * maps each resource id to the pool's sample id, and loading, playing and unloading all use that
 * map under lock. release unloads every sample and then releases the pool, only once.
 */
package com.android.camera;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class to play sound.
 */
public class SoundPlayer {
    private final SoundPool soundPool;
    private final Context context;
    private final SparseIntArray loadedSounds;
    private boolean released;
    protected final Object lock;

    public SoundPlayer(Context context) {
        this.context = context;
        lock = new Object();
        loadedSounds = new SparseIntArray();
        // With a single stream, starting a sound can stop one still playing. The sonification
        // usage with enforced audibility marks these as interface feedback sounds.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .build())
                .build();

    }

    public boolean isReleased() {
        return released;
    }

    public void loadSound(int sound) {
        synchronized (lock) {
            // Loading an id that is already in the map does nothing, so repeated calls do not load
            // duplicate samples.
            if (loadedSounds.get(sound, -1) == -1) {
                int id = soundPool.load(context, sound, 1 /* priority */);
                loadedSounds.put(sound, id);
            }
        }
    }

    public void playSound(int sound, float volume) {
        synchronized (lock) {
            int id = loadedSounds.get(sound);
            if (id == -1) {
                throw new IllegalStateException("Sound not loaded. Must call #loadSound first.");
            }
            soundPool.play(id, volume, volume, 0 /* priority */, 0 /* loop */,
                    1.0f /* rate */);
        }
    }

    public void release() {
        // Keys are copied under the lock and then unloaded one by one. The released flag is set
        // first, so any later release returns at once.
        List<Integer> sounds = new ArrayList<>();
        synchronized (lock) {
            if (released) {
                return;
            }
            released = true;
            for (int i = 0; i < loadedSounds.size(); i++) {
                sounds.add(loadedSounds.keyAt(i));
            }
        }
        for (int sound : sounds) {
            unloadSound(sound);
        }
        synchronized (lock) {
            loadedSounds.clear();
        }
        // The pool itself is released last, after every sample is unloaded and the map is cleared.
        soundPool.release();
    }

    public void unloadSound(int sound) {
        synchronized (lock) {
            int id = loadedSounds.get(sound);
            if (id == -1) {
                throw new IllegalStateException("Sound not loaded. Must call #loadSound first.");
            }
            soundPool.unload(id);
            loadedSounds.delete(sound);
        }
    }
}

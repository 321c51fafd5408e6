/*
 * Wraps a SoundPool that plays one stream at a time; play starts the stored sound once at full
 * volume and normal rate, and after release() play must not be called.
 */
package com.torrelin.baselib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.drasano.idepstech.R;

/**
 * Plays the shutter sound (res/raw/shutter_click.wav), loaded once when created.
 */
public class SoundPoolPlayer {
    private SoundPool soundPool;
    private int soundId;

    public SoundPoolPlayer(Context context) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attributes).build();
        // load runs asynchronously, so a play before it finishes gives no sound.
        soundId = soundPool.load(context, R.raw.shutter_click, 1);
    }

    public void play() {
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void release() {
        soundPool.release();
    }
}

package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, which no registry serves. It sounds nothing: each
 * play prints one line with its gain, loops and data length, so a run shows when a sound was asked
 * for.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    private byte[] data;
    private int gain = 100;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getState() {
        return state;
    }

    public void play(int loops) {
        state = SOUND_PLAYING;
        System.out.println("Sound: play gain " + gain + " loops " + loops + " bytes " + data.length);
        // Nothing sounds, so the tone is over as soon as it starts.
        state = SOUND_STOPPED;
    }
}

/*
 * Stand-in for the handset's Nokia sound API (com.nokia.mid.sound), which no registry serves. The
 * speaker is a device: this plain stand-in makes no sound, so a tune is over as soon as it starts.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public int getState() {
        return SOUND_STOPPED;
    }
}

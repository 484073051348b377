// Stand-in for the device library's Sound (a sound device; no registry serves it). It plays
// nothing and only keeps its state: playing after play, stopped after stop.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    /**
     * The state stays SOUND_PLAYING until stop, unlike the device, where it ends after the loops
     * finish.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
    }
}

/*
 * Wraps a Nokia full-screen canvas with shared screen metrics, key mapping, ARGB fills and a small
 * sound player. The size fields start at 128x160, and the constructor overwrites them with the
 * real canvas size. The final layout values, however, are computed from those defaults when the
 * class loads. Sound runs through static state: loadSounds fills the sounds array from packed
 * resources, playSound records each request in GameMidlet.pendingSound and plays it only while
 * sound is on and the canvas is shown, and tryPlaySound later replays that pending id. hideNotify
 * and showNotify set the hidden and paused flags that gate playback.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    public static long textDelay = 1200L;
    public static long keyInterval = 200L;
    public static long keyDelay = 5L;
    public static boolean preloadFonts = true;
    public static final Font[] fonts = new Font[] {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)};
    /**
     * These values are fixed at class load from the 128x160 defaults. On 128x160 this one is 130,
     * thirdWidth is 89, thirdHeight is 53, winTextY and loseTextY are 59 and promptY is 110. A
     * different real canvas size does not change any of them.
     */
    public static final int buttonBarHeight = (screenHeight * 8) / 10 + 2;
    public static final int fullWidth = screenWidth;
    public static final int aboutTextWidth = screenWidth;
    public static final int thirdWidth = (screenWidth * 7) / 10;
    public static final int thirdHeight = screenHeight / 3;
    public static final int winTextY = screenHeight * 2 / 5 - 5;
    public static final int loseTextY = -5 + screenHeight * 2 / 5;
    public static final int promptY = (screenHeight >> 1) + 30;
    public static final int confirmTitleY = screenHeight / 3;
    public static final int midY = screenHeight >> 1;
    public static final int titleY = screenHeight / 6;
    public static final int optionY = screenHeight / 3;
    public static final int textStartY = screenHeight / 6;
    public static final int upsellTextY = screenHeight / 3;
    public static final int upsellTextHeight = screenHeight / 3;
    public static final int[] dpadDeltaX = new int[] {-1, 0, -1, -1, -1, -2};
    public static final int[] keyCodes = new int[] {65539, 65538, 65541, 65540, 65537, 65536};
    public static int[] softKeyState = new int[] {0, 0, 0};
    public static final int[] dpadDeltaY = new int[] {0, -1, 1, -1, 2, -1};
    /**
     * These are packed resource ids for the sound slots, read in order by loadSounds. Because
     * playSound derives the slot from the id, entry k must have low 16 bits equal to 21 + k, as
     * 65557 to 65564 do.
     */
    private static int[] soundIds =
            new int[] {65557, 65558, 65559, 65560, 65561, 65562, 65563, 65564};
    private static Sound[] sounds;
    private static Sound currentSound;

    public GameCanvas() {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    /**
     * 0 loads the sounds, 1 stops the current one, 2 retries the pending sound and returns 1 when
     * that leaves a sound playing, and 3 plays args[0], so args needs at least one element. Any
     * other command returns 0.
     */
    public static int runSoundCommand(int command, int[] args) {
        switch (command) {
            case 0:
                loadSounds();
                break;
            case 1:
                stopSound();
                break;
            case 2:
                // tryPlaySound also answers true when sound is off, nothing is pending or a sound
                // is already playing. A result of 1 can therefore come back with nothing newly
                // started.
                if (tryPlaySound()) {
                    return 1;
                }

                return 0;
            case 3:
                playSound(args[0]);
        }

        return 0;
    }

    public static int runSoundCommandSimple(int command) {
        // The one-element array only serves the args[0] read of command 3, which then asks for
        // sound id 0. If sound is on and the canvas is shown, the current sound is stopped, the
        // read of slot -21 throws and is swallowed, and pendingSound is left at 0.
        return runSoundCommand(command, new int[] {0});
    }

    public void hideNotify() {
        // Hiding also pauses. showNotify clears only hidden, so paused stays set until other code
        // clears it.
        GameMidlet.paused = true;
        GameMidlet.hidden = true;
    }

    public void showNotify() {
        GameMidlet.hidden = false;
    }

    /**
     * Bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 64 and 128 the soft keys. Digit key codes are
     * checked before the MIDP game action; unmatched keys give 0.
     */
    public final int mapKeyToAction(int keyCode) {
        if (keyCode == KEY_NUM5) {
            return 16;
        } else if (keyCode == -6) {
            // -6 and -7 are the Nokia left and right soft keys; mirrored exchanges their
            // bits.
            return GameMidlet.mirrored ? 128 : 64;
        } else if (keyCode == -7) {
            return GameMidlet.mirrored ? 64 : 128;
        } else if (keyCode == KEY_NUM2) {
            return 1;
        } else if (keyCode == KEY_NUM8) {
            return 2;
        } else if (keyCode == KEY_NUM4) {
            return 4;
        } else if (keyCode == KEY_NUM6) {
            return 8;
        } else if (keyCode == KEY_STAR) {
            return 4096;
        } else if (keyCode == KEY_POUND) {
            return 8192;
        } else if (keyCode == KEY_NUM0) {
            return 16384;
        } else {
            // Only keys not matched above reach getGameAction. A digit key therefore keeps its
            // digit bit even when the device also maps it to a game action.
            switch (this.getGameAction(keyCode)) {
                case UP:
                    return 1;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case DOWN:
                    return 2;
                case FIRE:
                    return 16;
                default:
                    return 0;
            }
        }
    }

    public void paint(Graphics g) {}

    public static void drawBackground(Graphics g) {
        int red;
        if (GameMidlet.loadMode == 2) {
            red = 0;
        } else {
            red = 255;
        }

        int green = 0;
        if (GameMidlet.loadMode == 2) {
            green = 255;
        }

        int color = GameMidlet.lerpColor(red, green, GameMidlet.fadeStep, 3);
        // Shifting by 24 keeps only the low 8 bits of the lerpColor result, as the alpha byte, and
        // leaves red, green and blue at zero. The screen gets a black fill whose opacity follows
        // that result.
        color = color << 24;
        fillRectColor(g, color, 0, 0, screenWidth, screenHeight);
    }

    public static void fillRectColor(Graphics g, int color, int x, int y, int w, int h) {
        // setARGBColor keeps the alpha byte, which Graphics.setColor ignores, and the plain
        // fillRect then uses that color.
        DirectUtils.getDirectGraphics(g).setARGBColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void loadSounds() {
        try {
            // The array is allocated before any load. An exception part way through leaves the
            // remaining slots null, and playing a null slot throws inside playSound and is
            // silently dropped.
            sounds = new Sound[soundIds.length];

            for (int i = 0; i < sounds.length; ++i) {
                if (soundIds[i] != -1) {
                    sounds[i] =
                            new Sound(ResourceCache.loadPackedResource(soundIds[i]), 1);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void playSoundId(int soundId) {
        playSound(soundId);
    }

    public static void playSound(int soundId) {
        // The id is recorded before any check, so a request made while sound is off or the canvas
        // is hidden can still be replayed later by tryPlaySound. If loadSounds has not run, sounds
        // is null, and the array read below throws after the stop and is swallowed.
        GameMidlet.pendingSound = soundId;
        // the low 16 bits hold the resource id; the first sound has id 21
        int idx = (soundId & 0xFFFF) - 21;
        if (GameMidlet.soundEnabled && !GameMidlet.hidden) {
            try {
                // Stopping first keeps the previous sound from overlapping the new one, since only
                // currentSound is ever stopped.
                stopSound();
                currentSound = sounds[idx];
                currentSound.setGain(255);
                currentSound.play(1);
            } catch (Exception e) {
            }
        }
    }
    public static void stopSound() {
        try {
            // Only a sound that is still playing gets stopped.
            if (currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING) {
                currentSound.stop();
            }
        } catch (Exception e) {
        }
    }

    public static boolean tryPlaySound() {
        int soundId = GameMidlet.pendingSound;
        // It retries only while nothing plays, then reports whether the retry really started a
        // sound.
        if (GameMidlet.soundEnabled && soundId != -1 && !isSoundPlaying()) {
            playSoundId(soundId);
            return isSoundPlaying();
        } else {
            return true;
        }
    }

    /**
     * True only while a current sound exists and is playing; false before any sound has been
     * set.
     */
    public static boolean isSoundPlaying() {
        if (currentSound != null) {
            return currentSound.getState() == Sound.SOUND_PLAYING;
        } else {
            return false;
        }
    }
}

/**
 * Plays the sound clips while sound is enabled.
 */
class AudioManager {
    private static volatile boolean enabled = true;

    /**
     * A started applet begins with sound on; the saved settings may turn it off.
     */
    static void init() {
        AudioManager.enabled = true;
    }

    static void play(SoundClip clip) {
        if (clip != null && AudioManager.enabled) {
            clip.play();
        }
    }

    static void setEnabled(boolean enabled) {
        AudioManager.enabled = enabled;
    }

    static boolean isEnabled() {
        return AudioManager.enabled;
    }
}

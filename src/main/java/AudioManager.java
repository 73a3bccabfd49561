/** (skeleton: issue "application") */
class AudioManager {
    static void init() {}
    static void play(SoundClip clip) {}
    static void setEnabled(boolean enabled) {}
    static boolean isEnabled() { return false; }
}

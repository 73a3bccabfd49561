import java.net.URL;

/** (skeleton: issue "application") */
class SoundClip {
    SoundClip(URL[] urls) {}
    void load() {}
}

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;

/**
 * One sound held in several copies, so that it can overlap itself: each play takes the next copy.
 */
class SoundClip {
    private URL[] urls;
    private AudioClip[] copies = null;
    private int next = 0;

    SoundClip(URL[] urls) {
        this.urls = urls;
    }

    void load() {
        final AudioClip[] copies = new AudioClip[this.urls.length];
        for (int i = 0; i < copies.length; ++i) {
            copies[i] = Applet.newAudioClip(this.urls[i]);
        }
        this.copies = copies;
    }

    /**
     * Does nothing before load. Without a sound device the clips stay silent.
     */
    void play() {
        final AudioClip[] copies = this.copies;
        if (copies == null) {
            return;
        }
        copies[this.next].play();
        this.next = (this.next + 1) % copies.length;
    }
}

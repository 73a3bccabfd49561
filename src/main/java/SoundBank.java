/*
 * Builds the game's six sound effects as SoundClips, each from an array of copies of one .au file
 * URL under Application.baseUrl. Playing and the sound on/off flag are forwarded to AudioManager.
 * Sound is switched on only after all six clips are built; a malformed URL switches it off
 * instead.
 */
import java.net.MalformedURLException;
import java.net.URL;

public class SoundBank {
    static SoundClip clickSound;
    static SoundClip carBadSound;
    static SoundClip carGoodSound;
    static SoundClip pickupSound;
    static SoundClip thudSound;
    static SoundClip whooshSound;

    /**
     * Call only after Application.baseUrl is set, since every URL is built from its text.
     */
    public static void loadSounds() {
        try {
            // Each array repeats one file: 3 entries for click, 6 for each car sound, and 4 for
            // pickup, thud and whoosh. SoundClip receives the whole array.
            final URL[] clickUrls = new URL[3];
            // The relative path is appended as plain text, so baseUrl's text must end with a slash
            // for the file to sit under it.
            clickUrls[0] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/click.au").toString());
            clickUrls[1] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/click.au").toString());
            clickUrls[2] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/click.au").toString());
            // Clips are assigned as they are built, so a failure partway leaves earlier clips set
            // and later fields as they were.
            SoundBank.clickSound = new SoundClip(clickUrls);

            final URL[] carBadUrls = new URL[6];
            carBadUrls[0] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/carBad.au").toString());
            carBadUrls[1] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/carBad.au").toString());
            carBadUrls[2] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/carBad.au").toString());
            carBadUrls[3] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/carBad.au").toString());
            carBadUrls[4] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/carBad.au").toString());
            carBadUrls[5] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/carBad.au").toString());
            SoundBank.carBadSound = new SoundClip(carBadUrls);

            final URL[] carGoodUrls = new URL[6];
            carGoodUrls[0] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/carGood.au").toString());
            carGoodUrls[1] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/carGood.au").toString());
            carGoodUrls[2] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/carGood.au").toString());
            carGoodUrls[3] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/carGood.au").toString());
            carGoodUrls[4] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/carGood.au").toString());
            carGoodUrls[5] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/carGood.au").toString());
            SoundBank.carGoodSound = new SoundClip(carGoodUrls);

            final URL[] pickupUrls = new URL[4];
            pickupUrls[0] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/pickup.au").toString());
            pickupUrls[1] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/pickup.au").toString());
            pickupUrls[2] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/pickup.au").toString());
            pickupUrls[3] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/pickup.au").toString());
            SoundBank.pickupSound = new SoundClip(pickupUrls);

            final URL[] thudUrls = new URL[4];
            thudUrls[0] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/thud.au").toString());
            thudUrls[1] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/thud.au").toString());
            thudUrls[2] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/thud.au").toString());
            thudUrls[3] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/thud.au").toString());
            SoundBank.thudSound = new SoundClip(thudUrls);

            final URL[] whooshUrls = new URL[4];
            whooshUrls[0] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/whoosh.au").toString());
            whooshUrls[1] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/whoosh.au").toString());
            whooshUrls[2] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/whoosh.au").toString());
            whooshUrls[3] = new URL(new StringBuffer().append(Application.baseUrl.toString()).append("au/whoosh.au").toString());
            SoundBank.whooshSound = new SoundClip(whooshUrls);
            // Reached only when every URL was built.
            AudioManager.setEnabled(true);
        }
        catch (MalformedURLException ex) {
            // A URL error disables sound instead of propagating, so the game keeps running with
            // audio off.
            AudioManager.setEnabled(false);
        }
    }

    /**
     * Pass-through; how a null clip or disabled sound is handled is up to AudioManager.
     */
    public static void playSound(final SoundClip soundClip) {
        AudioManager.play(soundClip);
    }

    /**
     * Sets the same flag loadSounds sets, so a call after loading overrides its outcome.
     */
    public static void setSoundEnabled(final boolean enabled) {
        AudioManager.setEnabled(enabled);
    }

    /**
     * Reports AudioManager's flag, which is false after a failed load unless setSoundEnabled
     * turned it back on.
     */
    public static boolean isSoundEnabled() {
        return AudioManager.isEnabled();
    }
}

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Canvas subclass used as the foundation for the game screen.
// Also handles MIDI music playback via Manager.
public class MusicCanvas extends GameCanvas {

    public static Player music = null;
    public static String currentTrack;
    public static int volume = 0;
    private static String pendingTrack = null;      // next track to switch to during fade-out
    public static int targetVolume = 0;
    public static long fadeTimer = 0L;

    public MusicCanvas() {
        // false keeps key events flowing to the canvas key callbacks.
        super(false);
    }

    public final void enableFullScreen() {
        setFullScreenMode(true);
    }

    // Called externally to request a track switch.
    // The crossfade happens gradually over time in updateFade().
    public static void requestTrack(String path) {
        // This is a reference comparison: only the same String object counts as the current track,
        // and an equal but distinct string causes a switch.
        if (path != currentTrack) {
            pendingTrack = path;
        }
    }

    // Immediately load and prepare a new track (used after fade-out completes)
    public static void playTrack(String path) {
        if (currentTrack == path) return; // already playing this track, don't interrupt
        // Set before loading, so a failed load is not retried for the same path until stopMusic
        // clears it.
        currentTrack = path;
        try {
            if (music != null) {
                if (music.getState() == Player.STARTED) {
                    music.stop();
                }
                music.close();
            }
            // The player is prepared silent but not started; startMusic plays it.
            music = Manager.createPlayer(Main.gameScreen.getClass().getResourceAsStream(path), "audio/midi");
            music.prefetch();
            music.setLoopCount(-1);        // loop forever
            setPlayerVolume(music, 0);     // start silent — updateFade() ramps it up
        } catch (Throwable err) {
            // gracefully ignore if no audio support
        }
    }

    public static void updateFade(long deltaT) {
        try {
            if (pendingTrack != null) {             // transitioning to a new track
                // While music is off, a pending switch waits until it is enabled.
                if (Engine.musicLevel[0] > 0) {     // only crossfade if music is enabled
                    targetVolume = 0;
                    fadeTimer += deltaT;
                    // Steps of 10 every 250 ms, so fading from 100 to 0 takes ten steps, or 2.5 s.
                    if (fadeTimer > 250L) {         // step fade every 250ms
                        fadeTimer -= 250L;
                        volume -= 10;
                        if (volume < 0) volume = 0;
                        setVolume(volume);
                        if (volume == 0) {          // fully silent — swap tracks
                            // The swap happens at silence. The new player starts at volume 0 and
                            // the fade-in below raises it to the music level.
                            playTrack(pendingTrack);
                            startMusic();
                            pendingTrack = null;
                            targetVolume = Engine.musicLevel[0];
                        }
                    }
                }
            } else {
                // Just fade to the user's desired volume level
                targetVolume = Engine.musicLevel[0];
                if (targetVolume < volume) {        // fading out
                    fadeTimer += deltaT;
                    if (fadeTimer > 250L) {
                        fadeTimer -= 250L;
                        volume -= 10;
                        if (volume == 0) {
                            stopMusic();            // fully silent — stop playback
                        } else {
                            setVolume(volume);
                        }
                    }
                }
            }
            // fadeTimer is shared with the fade-out branches above.
            if (targetVolume > volume) {            // fading in
                fadeTimer += deltaT;
                if (fadeTimer > 250L) {
                    fadeTimer -= 250L;
                    if (volume == 0) {              // starting from silence — start playback
                        volume += 10;
                        startMusic();
                    } else {
                        volume += 10;
                        setVolume(volume);
                    }
                }
            }
        } catch (Throwable err) { }
    }

    public static void startMusic() {
        if (music != null) {
            try {
                setPlayerVolume(music, MusicCanvas.volume);
                music.start();
                setPlayerVolume(music, MusicCanvas.volume);
            } catch (Throwable err) { }
        }
    }

    public static void stopMusic() {
        if (music != null) {
            try { music.stop(); } catch (Throwable err) { }
            try { music.close(); } catch (Throwable err) { }
            music = null;
            currentTrack = null;       // allow the same track to be replayed later
        }
    }

    // Stores the volume (0-100) and applies it to the current player.
    public static void setVolume(int level) {
        MusicCanvas.volume = level;
        // Stored even without a player, so the level applies at the next start.
        if (music == null) return;
        try {
            // getControl returns null for a player without VolumeControl, and the resulting
            // exception is swallowed.
            VolumeControl vc = (VolumeControl) music.getControl("VolumeControl");

            vc.setLevel(level);
        } catch (Throwable err) { }
    }

    // Static helper that works on any Player, not just the static music field
    public static void setPlayerVolume(Player p, int level) {
        try {
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");

            vc.setLevel(level);
        } catch (Throwable err) { }
    }
}

/*
 * Checks the game while its own frame loop runs, not in single steps. Commands are sent under
 * Main.lock, and each check polls with GameHarness.await until the loop has caught up. One test
 * checks that the music track follows the game state and that its volume tracks
 * Engine.musicLevel[0]. The other checks that pauseApp freezes both clocks and that startApp
 * resumes them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs with the MIDlet's own frame loop.
public class LifecycleTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.bootLive();
    }

    @Test
    public void musicCrossFadesAndFollowsTheLevel() throws Exception {
        // The frame loop runs beside the test thread, so the command is sent while holding
        // Main.lock.
        synchronized (Main.lock) {
            Main.gameScreen.handleCommand(14, -1);
        }
        Engine.musicLevel[0] = 30;
        assertTrue(GameHarness.await(() -> MusicCanvas.currentTrack == Engine.MENU_TRACK && MusicCanvas.volume == 30));
        synchronized (Main.lock) {
            Main.gameScreen.handleCommand(17, 259);
        }
        assertTrue(GameHarness.await(() -> MusicCanvas.currentTrack == Engine.PLAY_TRACK));
        assertTrue(GameHarness.await(() -> MusicCanvas.volume == 30));
        Engine.musicLevel[0] = 0;
        assertTrue(GameHarness.await(() -> MusicCanvas.volume == 0));
    }

    @Test
    public void pauseStopsPlayAndResumeGoesOnWithoutAJump() throws Exception {
        synchronized (Main.lock) {
            Main.gameScreen.handleCommand(17, 259);
        }
        Thread.sleep(200);
        Main.instance.pauseApp();
        assertTrue(Engine.paused);
        Thread.sleep(100);
        long time = Engine.currentTime;
        int played = CafeGame.elapsedTime;
        Thread.sleep(500);
        assertEquals(time, Engine.currentTime);
        assertEquals(played, CafeGame.elapsedTime);
        Main.instance.startApp();
        assertTrue(GameHarness.await(() -> CafeGame.elapsedTime > played));
        Thread.sleep(100);
        assertFalse(Engine.paused);
        // At least 600 ms of wall time passed after time was read, so a gap under 450 ms shows the
        // paused span was left out of the clock.
        assertTrue(Engine.currentTime - time < 450);
    }
}

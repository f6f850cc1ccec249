/*
 * Drives the pause, settings, help, statistics and barista menus with GameHarness keys and
 * choices, then checks the game state they change. All tests share one boot and the static state
 * of Engine, CafeGame and Widget. Each test therefore starts with its own GameHarness.start or
 * command 14 instead of relying on an earlier test. Settings left changed, such as
 * effectsSetting[0], carry over into later play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.boot();
    }

    @Test
    public void menuKeyPausesPlayAndResumes() {
        GameHarness.start("Career", "Easy");
        GameHarness.key(KeyCodes.select);
        GameHarness.key(KeyCodes.menu);
        assertSame(Engine.gamePauseMenu, Widget.activeWidget);
        assertEquals(1, CafeGame.viewState);
        GameHarness.play(600);
        GameHarness.paint();
        int time = CafeGame.elapsedTime;
        // While the pause menu is open, one more second of play leaves elapsedTime where it was.
        GameHarness.play(1000);
        assertEquals(time, CafeGame.elapsedTime);
        GameHarness.choose("Settings");
        // The menu key from Settings goes back one level, to the pause menu.
        GameHarness.key(KeyCodes.menu);
        assertSame(Engine.gamePauseMenu, Widget.activeWidget);
        GameHarness.choose("Resume");
        assertNull(Widget.activeWidget);
        assertEquals(0, CafeGame.viewState);
        GameHarness.play(300);
        GameHarness.paint();

        GameHarness.start("Endless", "Easy");
        GameHarness.key(KeyCodes.menu);
        assertSame(Engine.endlessPauseMenu, Widget.activeWidget);
        // The menu key at the top closes it.
        GameHarness.key(KeyCodes.menu);
        assertNull(Widget.activeWidget);
        assertEquals(0, CafeGame.viewState);
    }

    @Test
    public void settingsChangeTheLevelsTheGameUses() {
        Main.gameScreen.handleCommand(14, -1);
        GameHarness.choose("Settings");
        assertSame(Engine.settingsMenu, Widget.activeWidget);
        Engine.musicLevel[0] = 70;
        // Each press adds 10: 70 becomes 80, and three more presses stop at 100.
        GameHarness.key(-4);
        assertEquals(80, Engine.musicLevel[0]);
        GameHarness.key(-4);
        GameHarness.key(-4);
        GameHarness.key(-4);
        assertEquals(100, Engine.musicLevel[0]);
        GameHarness.key(-2);
        GameHarness.key(-2);
        GameHarness.key(-3);
        assertEquals(0, Engine.effectsSetting[0]);
        GameHarness.paint();

        // With effects off the counter sparks stop.
        GameHarness.start("Endless", "Hard");
        // Effects are still 0 from the settings steps above, so three seconds leave burstTimer
        // unchanged. Setting them back to 1 gets it moving within half a second.
        int timer = CafeGame.burstTimer;
        GameHarness.play(3000);
        assertEquals(timer, CafeGame.burstTimer);
        Engine.effectsSetting[0] = 1;
        GameHarness.play(500);
        assertTrue(CafeGame.burstTimer != timer);
    }

    @Test
    public void helpPagesWrapLongText() {
        Main.gameScreen.handleCommand(14, -1);
        GameHarness.choose("Help");
        assertSame(Engine.infoMenu, Widget.activeWidget);
        GameHarness.choose("How to play");
        assertSame(Engine.fullWidthMenu, Widget.activeWidget);
        GameHarness.paint();
        // wrapText returns character offsets where lines end. The second entry sits on a space,
        // the third is one past it, and the last equals the text length.
        short[] lines = Engine.wrapText(200, Engine.strings[32]);
        assertTrue(lines.length >= 4);
        // Lines break at spaces and run on without a gap.
        assertEquals(' ', Engine.strings[32].charAt(lines[1]));
        assertEquals(lines[1] + 1, lines[2]);
        assertEquals(Engine.strings[32].length(), lines[lines.length - 1]);
        GameHarness.key(KeyCodes.menu);
        GameHarness.choose("Keys");
        GameHarness.paint();
    }

    @Test
    public void statisticsShowTheCountedTotals() {
        CafeGame.servedTotal = 17;
        CafeGame.drinkTally[1] = 4;
        // 5400000 ms is 90 minutes, shown as 1h 30min. The drink total shown is the sum of all
        // three tallies.
        CafeGame.playTimeMillis = 5400000L;
        Main.gameScreen.handleCommand(14, -1);
        GameHarness.choose("Statistics");
        assertSame(CafeGame.statsWidget, Widget.activeWidget);
        String shown = GameHarness.texts(Widget.activeWidget);
        assertTrue(shown.indexOf(Engine.strings[0x58] + 17) >= 0);
        assertTrue(shown.indexOf(Engine.strings[0x59] + (4 + CafeGame.drinkTally[0] + CafeGame.drinkTally[2])) >= 0);
        assertTrue(shown.indexOf("1h 30min") >= 0);
        GameHarness.paint();
    }

    @Test
    public void baristaChoiceSetsTheSide() {
        Main.gameScreen.handleCommand(14, -1);
        GameHarness.choose("Barista");
        assertEquals(9, Engine.currentState);
        GameHarness.paint();
        // -4 sets mirrored and -3 clears it. The select key keeps the last choice and returns to
        // state 4.
        GameHarness.key(-4);
        assertTrue(CafeGame.mirrored);
        GameHarness.key(-3);
        assertFalse(CafeGame.mirrored);
        GameHarness.key(-4);
        GameHarness.key(KeyCodes.select);
        assertEquals(4, Engine.currentState);
        assertSame(Engine.mainMenu, Widget.activeWidget);
        assertTrue(CafeGame.mirrored);
    }
}

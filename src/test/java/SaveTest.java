/*
 * Checks that Save & quit followed by relaunch brings each mode back where it stopped, and that
 * the save layouts read back what they wrote. relaunch repeats a new start: forget clears what the
 * store sets, Engine.loadProgress reads the store, and the main menu is rebuilt before command 14.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.boot();
    }

    // What a new launch has before it reads the store
    private static void forget() {
        CafeGame.hasSavedCareer = false;
        CafeGame.hasSavedRun = false;
        CafeGame.hasSavedTutorial = false;
        CafeGame.servedTotal = 0;
        CafeGame.achievementFlags[0] = false;
        CafeGame.savedRunCustomersA = null;
    }

    private static void relaunch() {
        // The fields are cleared before loading, so a value still in memory cannot pass a check
        // the store failed.
        forget();
        Engine.loadProgress();
        // The menu is rebuilt after loading. Entries below such as "Day 2 (Easy)" and ", $33)"
        // depend on the saved state.
        CafeGame.buildMainMenu();
        Main.gameScreen.handleCommand(14, -1);
    }

    @Test
    public void careerContinuesAtTheNextDayWithTheShop() {
        GameHarness.start("Career", "Easy");
        GameHarness.key(KeyCodes.select);
        GameHarness.playUntilPanel(900000);
        // Both values are set just before saving at the day-end panel, and both must come back
        // after relaunch.
        CafeGame.servedTotal = 60;
        CafeGame.achievementFlags[0] = true;
        GameHarness.choose("Save & quit");
        assertEquals(4, Engine.currentState);
        relaunch();
        assertEquals(60, CafeGame.servedTotal);
        assertTrue(CafeGame.achievementFlags[0]);
        GameHarness.choose("Play");
        GameHarness.choose("Career");
        GameHarness.choose("Day 2 (Easy)");
        assertEquals(2, Engine.currentState);
        assertEquals(2, CafeGame.dayNumber);
        assertEquals(1, CafeGame.gameMode);
        // A saved career resumes on day 2 with the upgrade shop open first.
        assertSame(CafeGame.upgradeWidget, Widget.activeWidget);
        GameHarness.paint();
    }

    @Test
    public void endlessContinuesWithItsQueuesAndActions() {
        GameHarness.start("Endless", "Easy");
        GameHarness.play(20000);
        CafeGame.addMoney(33);
        GameHarness.key('1');
        GameHarness.key('4');
        GameHarness.play(200);
        // Queue sizes, barista position and queued actions are recorded before saving and compared
        // after loading.
        int[] sizes = { CafeGame.queues[0].size(), CafeGame.queues[1].size() };
        int x = CafeGame.baristaX;
        int actions = CafeGame.actionCount;
        GameHarness.key(KeyCodes.menu);
        GameHarness.choose("Save & quit");
        relaunch();
        GameHarness.choose("Play");
        GameHarness.choose("Endless");
        assertTrue(GameHarness.texts(Widget.activeWidget).indexOf(", $33)") >= 0);
        GameHarness.choose(Engine.strings[14]);
        assertEquals(3, CafeGame.gameMode);
        assertEquals(sizes[0], CafeGame.queues[0].size());
        assertEquals(sizes[1], CafeGame.queues[1].size());
        assertEquals(x, CafeGame.baristaX);
        assertEquals(actions, CafeGame.actionCount);
        assertEquals(33, CafeGame.money[0]);
        GameHarness.play(1000);
        GameHarness.paint();
    }

    @Test
    public void tutorialContinuesAtTheNextDay() {
        GameHarness.start("Tutorial", "Start tutorial");
        GameHarness.key(KeyCodes.select);
        GameHarness.playUntilPanel(900000);
        GameHarness.choose("Save & quit");
        relaunch();
        GameHarness.choose("Play");
        GameHarness.choose("Tutorial");
        GameHarness.choose("Day 2");
        assertEquals(0, CafeGame.gameMode);
        assertEquals(2, CafeGame.dayNumber);
        assertNotNull(CafeGame.stations[6]);
    }

    @Test
    public void resultPanelContinuesFromTheSavedDay() {
        GameHarness.start("Career", "Normal");
        GameHarness.key(KeyCodes.select);
        GameHarness.playUntilPanel(900000);
        GameHarness.choose("Continue");
        GameHarness.key(KeyCodes.select);
        // A fill level of 5 brings up the result panel within 50 ms. Choosing the day 2 entry
        // restarts that day on Normal with the fill level back below 5.
        CafeGame.fillLevel = 5;
        GameHarness.play(50);
        assertSame(CafeGame.resultWidget, Widget.activeWidget);
        GameHarness.choose(Engine.strings[0x48] + 2);
        assertEquals(2, CafeGame.dayNumber);
        assertEquals(2, CafeGame.modeLevel);
        assertFalse(CafeGame.fillLevel >= 5);
    }

    @Test
    public void saveLayoutsReadBackWhatTheyWrote() throws Throwable {
        GameHarness.start("Endless", "Hard");
        GameHarness.play(30000);
        CafeGame.bestCareerScore = 77;
        CafeGame.playTimeMillis = 123456789L;
        // Save, clear one field, load, then save again. The two byte arrays must match, so every
        // written field is read back in the same order.
        byte[] first = save();
        CafeGame.bestCareerScore = 0;
        CafeGame.loadGame(new DataInputStream(new ByteArrayInputStream(first)));
        assertEquals(77, CafeGame.bestCareerScore);
        assertArrayEquals(first, save());

        Card card = CafeGame.stations[6];
        card.loaded = new int[] { 2, 11 };
        card.slots = new int[] { 2, 0 };
        // A card with loaded and slots set must give the same bytes after a round trip through a
        // new Card.
        Card copy = new Card();
        copy.deserialize(card.serialize());
        assertArrayEquals(card.serialize(), copy.serialize());
        assertArrayEquals(card.loaded, copy.loaded);

        Unit unit = (Unit) CafeGame.queues[0].firstElement();
        // The Unit built with 1 is overwritten by deserialize, so its order must come back equal.
        Unit unitCopy = new Unit(1);
        unitCopy.deserialize(unit.serialize());
        assertArrayEquals(unit.serialize(), unitCopy.serialize());
        assertArrayEquals(unit.order, unitCopy.order);
    }

    /**
     * Writes the whole game through saveGame into memory and returns the bytes.
     */
    private static byte[] save() throws Throwable {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CafeGame.saveGame(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}

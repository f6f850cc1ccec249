/*
 * Plays whole days of each mode through GameHarness and checks the counters, panels and stations
 * they leave. Time moves only through play and playUntilPanel, which take a number of
 * milliseconds; after playUntilPanel the tests expect a panel widget to be active. Digit and
 * letter keys queue barista actions in a 50-slot ring read through actionHead and actionTail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.boot();
    }

    @Test
    public void tutorialGoesDayByDayToItsClosingText() {
        GameHarness.start("Tutorial", "Start tutorial");
        // The tutorial opens in state 2 with a 30000 ms day, and stays at viewState 4 until the
        // select key.
        assertEquals(2, Engine.currentState);
        assertEquals(30000, CafeGame.timeLimit);
        assertEquals(4, CafeGame.viewState);
        GameHarness.paint();
        GameHarness.key(KeyCodes.select);
        assertEquals(0, CafeGame.viewState);
        for (int day = 1; day <= 7; day++) {
            GameHarness.playUntilPanel(900000);
            assertSame(CafeGame.lossWidget, Widget.activeWidget);
            GameHarness.paint();
            GameHarness.choose("Continue");
            // Days 1 to 6 lead to the next day's viewState 4. After day 7, Continue returns to
            // state 4 with station 3 in place.
            if (day < 7) {
                assertEquals(day + 1, CafeGame.dayNumber);
                assertEquals(4, CafeGame.viewState);
                GameHarness.key(KeyCodes.select);
            }
        }
        assertNotNull(CafeGame.stations[3]);
        assertEquals(4, Engine.currentState);
    }

    @Test
    public void careerDayEndsInTheShopAndTheNextDay() {
        GameHarness.start("Career", "Easy");
        assertEquals(1, CafeGame.modeLevel);
        assertEquals(150000, CafeGame.timeLimit);
        GameHarness.key(KeyCodes.select);
        GameHarness.play(1000);
        // New customers go to the shortest open queue; the third counter is closed.
        assertEquals(1, CafeGame.queues[0].size());
        assertEquals(1, CafeGame.queues[1].size());
        assertEquals(0, CafeGame.queues[2].size());
        GameHarness.play(150000);
        // Past the day's time the day still waits for the queues to empty.
        assertEquals(0, CafeGame.viewState);
        GameHarness.playUntilPanel(900000);
        assertSame(CafeGame.dayEndWidget, Widget.activeWidget);

        GameHarness.choose("Shop");
        assertSame(CafeGame.upgradeWidget, Widget.activeWidget);
        // With 100, the first upgrade opens a modal whose OK value is 126, and select shows
        // strings[60] without buying.
        CafeGame.money[0] = 100;
        GameHarness.key(-5);
        assertTrue(Widget.modalActive);
        assertEquals(126, Widget.modalOk);
        GameHarness.paint();
        GameHarness.key(KeyCodes.select);
        assertEquals(Engine.strings[60], Widget.modalText);
        GameHarness.key(KeyCodes.select);
        // With 500 the purchase goes through: level 0 becomes 1 and 200 is taken, leaving 300.
        CafeGame.money[0] = 500;
        GameHarness.key(-5);
        GameHarness.key(KeyCodes.select);
        assertEquals(1, CafeGame.upgradeLevels[0]);
        assertEquals(300, CafeGame.money[0]);
        // Cancel buys nothing.
        GameHarness.key(-5);
        GameHarness.key(KeyCodes.menu);
        assertEquals(1, CafeGame.upgradeLevels[0]);
        CafeGame.upgradeLevels[1] = 3;
        GameHarness.key(-2);
        GameHarness.key(-5);
        // At level 3 the second upgrade answers with strings[44].
        assertEquals(Engine.strings[44], Widget.modalText);
        GameHarness.key(KeyCodes.select);

        GameHarness.key(KeyCodes.menu);
        assertSame(CafeGame.dayEndWidget, Widget.activeWidget);
        GameHarness.choose("Continue");
        assertEquals(2, CafeGame.dayNumber);
        assertNotNull(CafeGame.stations[9]);
        assertEquals(50, CafeGame.walkSpeed);
    }

    @Test
    public void endlessRunsUntilFiveGiveUpAndKeepsTheBest() {
        GameHarness.start("Endless", "Normal");
        assertEquals(3, CafeGame.gameMode);
        assertEquals(2, CafeGame.upgradeLevels[0]);
        assertNotNull(CafeGame.counters[2]);
        CafeGame.addMoney(45);
        int lost = CafeGame.lostTotal;
        // The run ends after exactly five more losses. The 45 added as money becomes both the
        // result score and bestEndlessScore, and the menu later shows it as $45.
        GameHarness.playUntilPanel(3000000);
        assertSame(CafeGame.resultWidget, Widget.activeWidget);
        assertEquals(5, CafeGame.lostTotal - lost);
        assertTrue(GameHarness.texts(CafeGame.resultWidget).indexOf(Engine.strings[0x12] + 45) >= 0);
        assertEquals(45, CafeGame.bestEndlessScore);
        GameHarness.paint();
        GameHarness.choose("Menu");
        assertEquals(4, Engine.currentState);
        GameHarness.choose("Play");
        GameHarness.choose("Endless");
        assertTrue(GameHarness.texts(Widget.activeWidget).indexOf("$45") >= 0);
    }

    // Tutorial day 1 has counter 1 and cake shelf 4: take the order, fetch the cake, serve it.
    @Test
    public void servingTakesTheOrderFetchesAndGetsPaid() {
        GameHarness.start("Tutorial", "Start tutorial");
        GameHarness.key(KeyCodes.select);
        GameHarness.play(5000);
        int served = CafeGame.servedTotal;
        // Key '1' takes the order at counter 1, then 'f' and '1' leave two queued actions. Six
        // seconds later one more customer has been served, money is above 0 and shelf 4 has 11
        // charges.
        GameHarness.key('1');
        GameHarness.play(3000);
        assertNotNull(CafeGame.customerOrders[0]);
        GameHarness.key('f');
        GameHarness.key('1');
        assertEquals(2, CafeGame.actionCount);
        GameHarness.paint();
        GameHarness.play(6000);
        assertEquals(served + 1, CafeGame.servedTotal);
        assertTrue(CafeGame.money[0] > 0);
        assertEquals(11, CafeGame.stations[4].charges);
        // A tap on the shelf queues it like its key.
        GameHarness.tap(15, 190);
        // actions is a 50-slot ring, and (actionHead + 49) % 50 is the slot just before the head,
        // which holds the tap's entry. For example, it is slot 49 when actionHead is 0.
        assertEquals(4, CafeGame.actions[(CafeGame.actionHead + 49) % 50]);
    }

    @Test
    public void refillTrashAndCancelActions() {
        GameHarness.start("Tutorial", "Start tutorial");
        GameHarness.key(KeyCodes.select);
        CafeGame.stations[4].charges = 0;
        int refills = CafeGame.refillTally[0];
        GameHarness.key('5');
        // With the shelf empty, '5' opens viewState 3 and '4' returns to viewState 0.
        assertEquals(3, CafeGame.viewState);
        GameHarness.key('4');
        assertEquals(0, CafeGame.viewState);
        GameHarness.play(14000);
        // After 14 seconds the refill station is at state 2. '5' then puts 21 in both hands, and
        // '4' brings shelf 4 to 12 charges and empties handA.
        assertEquals(2, CafeGame.refillStation.state);
        GameHarness.key('5');
        GameHarness.play(4000);
        assertEquals(21, CafeGame.handA);
        assertEquals(21, CafeGame.handB);
        assertEquals(refills + 1, CafeGame.refillTally[0]);
        GameHarness.key('4');
        GameHarness.play(4000);
        assertEquals(12, CafeGame.stations[4].charges);
        assertEquals(0, CafeGame.handA);

        // Nothing ordered needs the cake in hand, so 8 throws it away.
        CafeGame.handA = 11;
        int unused = CafeGame.unusedCounter;
        GameHarness.key('8');
        GameHarness.play(4000);
        assertEquals(0, CafeGame.handA);
        assertEquals(unused + 1, CafeGame.unusedCounter);

        GameHarness.key('4');
        GameHarness.key('8');
        GameHarness.key('0');
        // After '0', one action remains: the 4 at actionTail.
        assertEquals(1, CafeGame.actionCount);
        assertEquals(4, CafeGame.actions[CafeGame.actionTail]);
    }

    // Counter 0 holds cake 4 and item 3; counter 1 ordered item 3 and holds nothing, so its order
    // must not be drawn as done: the done mark shows as often with it as without it.
    @Test
    public void ordersMarkOnlyWhatTheirOwnStackHolds() {
        GameHarness.start("Tutorial", "Start tutorial");
        GameHarness.key(KeyCodes.select);
        // The done mark is replaced by a solid 0xff0000 image of the same size, so every drawn
        // mark can be counted in pixels.
        Image done = Image.createImage(CafeGame.imgItemDone.getWidth(), CafeGame.imgItemDone.getHeight());
        Graphics g = done.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, done.getWidth(), done.getHeight());
        CafeGame.imgItemDone = done;
        CafeGame.customerOrders = new int[][] {{4}, null, null};
        CafeGame.customerStacks = new int[][] {{4, 3}, {}, null};
        int alone = donePixels();
        CafeGame.customerOrders[1] = new int[] {3};
        // Any other pure red pixels in the frame count the same in both totals. Equal counts
        // therefore mean counter 1's order drew no extra done mark.
        assertEquals(alone, donePixels());
    }

    /**
     * Counts the pixels of one painted 240 by 320 frame whose RGB, with alpha masked off, is
     * exactly 0xff0000.
     */
    private static int donePixels() {
        Image frame = GameHarness.paint();
        int[] pixels = new int[240 * 320];
        frame.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == 0xff0000) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void milestoneMessageShowsOnceAndUnlocksDecorations() {
        GameHarness.start("Endless", "Easy");
        // With flag 0 clear and 50 served, the next 50 ms raise the milestone message: flags 0 and
        // 1 are set and flag 2 stays clear.
        CafeGame.achievementFlags[0] = false;
        CafeGame.servedTotal = 50;
        GameHarness.play(50);
        assertTrue(Widget.modalActive);
        assertTrue(Widget.modalText.indexOf("50") >= 0);
        assertTrue(CafeGame.achievementFlags[0] && CafeGame.achievementFlags[1]);
        assertFalse(CafeGame.achievementFlags[2]);
        GameHarness.paint();
        GameHarness.key(KeyCodes.select);
        // Once dismissed, the message does not return on the next update.
        GameHarness.play(50);
        assertFalse(Widget.modalActive);
    }
}

/*
 * Boots the game with its frame loop running, chooses Exit and checks that ticking stops and that
 * the served count set beforehand is stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheLoopAndSaves() throws Throwable {
        GameHarness.bootLive();
        CafeGame.servedTotal = 5;
        GameHarness.choose("Exit");
        assertTrue(Engine.stopRequested);
        assertNull(Main.instance);
        long time = Engine.currentTime;
        Thread.sleep(300);
        // The loop has stopped, so currentTime must not have moved during those 300 ms.
        assertEquals(time, Engine.currentTime);
        // Cleared first so the 5 can only come back from the stored record.
        CafeGame.servedTotal = 0;
        RecordStore store = RecordStore.openRecordStore("cafe", false);
        CafeGame.loadGame(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        assertEquals(5, CafeGame.servedTotal);
    }
}

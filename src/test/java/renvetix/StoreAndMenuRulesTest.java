/*
 * Checks the record store's layout and rules, the menu, and the ResourceUtil readers on a started
 * MIDlet. setUp starts it on an empty store and tearDown ends it. setRecord writes text into a
 * record by id, and tests that need a fresh start call stop and then restart, which keeps the same
 * store. Records hold bracketed text fields that extractBracketField reads.
 */
package renvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static renvetix.Phone.*;

import app.util.ResourceUtil;
import game.AppController;
import game.ListScreen;
import game.MenuScreen;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The record layout, the score tables, the options record, the menus and the resource readers. */
public class StoreAndMenuRulesTest {

    @Before
    public void setUp() {
        start();
    }

    @After
    public void tearDown() {
        stop();
    }

    private static void setRecord(int id, String text) {
        // Passing text.length() as the byte count matches only single-byte characters, as in these
        // ASCII records.
        gamelet().store.setRecord(id, text.getBytes(), 0, text.length());
    }

    @Test
    public void newStoreHoldsTheLayoutOfInitDataBase() throws Exception {
        RecordStore store = (RecordStore) get(gamelet().store, "store");
        // A fresh store holds 46 records: the version in 3, the top table entries in the
        // "[score][date]" form, and six zeros in 35 while no game is saved.
        assertEquals(46, store.getNumRecords());
        assertEquals("[0][0]", record(1));
        assertEquals("01", record(2));
        assertEquals("[bf][][000000000][A01.01.02.12]", record(3));
        assertEquals("[000000][2006/01/02]", record(4));
        assertEquals("[000000][2006/01/02]", record(34));
        assertEquals("000000", record(35));
        assertEquals("00000", record(36));
        assertEquals("[0][0][0][0][0]", record(46));
    }

    @Test
    public void storeOfAnotherVersionIsRebuiltAndLosesTheSavedGame() {
        // A version field different from the running one makes the next start rebuild the store,
        // which also drops the saved game in 35.
        setRecord(3, "[bf][][000000000][A01.01.02.11]");
        setRecord(35, "saved");
        stop();
        restart();
        assertEquals("[bf][][000000000][A01.01.02.12]", record(3));
        assertEquals("000000", record(35));
    }

    @Test
    public void scoreEntersTheTopTableInOrderAndShiftsTheRestDown() {
        // Fills the top three slots. A score of 200 lands between 300 and 100 and pushes 100 down
        // to record 7; then 900 goes to the top, shifting every entry one record down, so 100
        // reaches record 8.
        setRecord(4, "[000500][2020/01/01]");
        setRecord(5, "[000300][2020/01/01]");
        setRecord(6, "[000100][2020/01/01]");
        GameLevel level = new GameLevel(1, gamelet().store, gamelet().strings);
        String today = level.getDateString();
        set(level, "score", new Integer(200));
        level.updateHighScores();
        assertEquals("[000500][2020/01/01]", record(4));
        assertEquals("[000300][2020/01/01]", record(5));
        assertEquals("[000200][" + today + "]", record(6));
        assertEquals("[000100][2020/01/01]", record(7));
        set(level, "score", new Integer(900));
        level.updateHighScores();
        assertEquals("[000900][" + today + "]", record(4));
        assertEquals("[000100][2020/01/01]", record(8));
    }

    @Test
    public void levelBestIsKeptInRecordLevelPlusNineOnlyWhenBeaten() {
        GameLevel level = new GameLevel(2, gamelet().store, gamelet().strings);
        set(level, "totalScore", new Integer(120));
        // Level 2's best goes to record 11, 2 plus 9; a later 50 leaves 120 in place.
        level.saveHighScore();
        assertEquals("[120][" + level.getDateString() + "]", record(11));
        set(level, "totalScore", new Integer(50));
        level.saveHighScore();
        assertEquals("[120][" + level.getDateString() + "]", record(11));
        // With record 36 set to "01100", level 6's best is written to record 32 and padded to six
        // digits, unlike level 2's entry.
        setRecord(36, "01100");
        GameLevel custom = new GameLevel(6, gamelet().store, gamelet().strings);
        set(custom, "totalScore", new Integer(70));
        custom.saveHighScore();
        assertEquals("[000070][" + level.getDateString() + "]", record(32));
    }

    @Test
    public void optionsSavedDuringAGameApplyToThatGame() {
        GameLevel level = newGame();
        quitWithYes();
        open(2, OptionsScreen.class);
        press(FIRE);
        backToMenu();
        // FIRE on the first options row writes "[1][0]", and the level built earlier already reads
        // soundOn as false.
        assertEquals("[1][0]", record(1));
        assertFalse(level.soundOn);
    }

    @Test
    public void menuWithASavedGameOffersContinueWrapsAtSixAndMapsEachEntry() {
        setRecord(35, "saved");
        stop();
        restart();
        // With a saved game the menu starts on index 1 and has six entries, so two LEFT presses
        // wrap to 5.
        assertEquals(1, integer(scene(), "selectedIndex"));
        press(LEFT);
        press(LEFT);
        assertEquals(5, integer(scene(), "selectedIndex"));
        open(2, OptionsScreen.class);
        backToMenu();
        assertEquals("Help", get(open(3, ListScreen.class), "title"));
        backToMenu();
        assertEquals("About", get(open(4, ListScreen.class), "title"));
        backToMenu();
        press(RIGHT);
        // Ends by navigating to the main menu directly and rendering it once into an offscreen
        // image.
        AppController.instance.navigate(AppController.actionMainMenu);
        ((MenuScreen) scene()).render(Image.createImage(176, 220).getGraphics());
    }

    @Test
    public void bracketFieldsAreCountedFromOneAndMissingOnesAreEmpty() {
        // Fields count from 1; a field past the end or an empty pair of brackets gives an empty
        // string.
        assertEquals("0", ResourceUtil.extractBracketField("[0][1]", 1));
        assertEquals("1", ResourceUtil.extractBracketField("[0][1]", 2));
        assertEquals("", ResourceUtil.extractBracketField("[0][1]", 3));
        assertEquals("", ResourceUtil.extractBracketField("[bf][][0]", 2));
        assertEquals("A01.01.02.12", ResourceUtil.extractBracketField(record(3), 4));
    }

    @Test
    public void imagesAreReadOneAfterAnotherByTheirLengthPrefix() throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res1.bin"));
        // The file holds 47 images, each a 4-byte length followed by that many bytes; offsets[i]
        // is where image i's length starts, and reading -1 afterwards shows nothing follows.
        int[] offsets = new int[48];
        for (int i = 0; i < 47; i++) {
            int length = in.readInt();
            offsets[i + 1] = offsets[i] + 4 + length;
            in.skipBytes(length);
        }
        assertEquals(-1, in.read());
        Image fifth = ResourceUtil.loadSizedImage("/res1.bin", offsets[4]);
        assertEquals(24, fifth.getHeight());
        assertEquals(16, ResourceUtil.loadSizedImage("/res1.bin", offsets[3]).getHeight());
        // Four calls pass over the first four images, so the next returns the fifth, 24 high like
        // loadSizedImage at offsets[4], and the one after it is 16 high.
        for (int i = 0; i < 4; i++) {
            ResourceUtil.loadStreamedImage("/res1.bin", false);
        }
        assertEquals(24, ResourceUtil.loadStreamedImage("/res1.bin", true).getHeight());
        assertEquals(16, ResourceUtil.loadStreamedImage("/res1.bin", true).getHeight());
        // A missing resource gives null instead of an exception.
        assertNull(ResourceUtil.loadSizedImage("/missing.bin", 0));
    }
}

/*
 * Drives the MIDlet end to end in the emulator through the Phone helpers. Each test starts it on
 * an empty record store, sends keys, waits on the scene or level state, and then checks records
 * and fields read by reflection. tearDown ends the MIDlet after every test, so the next one starts
 * a new run. runUntilScored and menuEntries are shared steps built on Phone's hold, release,
 * waitFor and get.
 */
package renvetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static renvetix.Phone.*;

import game.ListScreen;
import game.MenuScreen;
import game.SplashScreen;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of shared/JOBS.md, each through the MIDlet as the phone runs it. */
public class JobsTest {

    @After
    public void tearDown() {
        // stop returns at once when the MIDlet has already ended, as it has after the exit tests.
        stop();
    }

    private static int menuEntries() {
        // Counts the menu's activeIcons array: 5 on a fresh store, 6 once a saved game is present
        // (see the quit test).
        return ((Object[]) get(scene(), "activeIcons")).length;
    }

    /** Runs right until the score has grown, then lets go and waits for the player to stand. */
    private static void runUntilScored(GameLevel level) {
        hold(RIGHT);
        waitFor("a coin", () -> level.getScore() > 0);
        release(RIGHT);
        // Waiting for zero momentum on the ground keeps the position and state from changing
        // between frames before they are read or saved.
        waitFor("the player to stand", () -> level.momentum == 0 && level.grounded);
    }

    @Test
    public void startFillsTheStoreShowsTheTitleThenTheMenu() {
        launch();
        waitFor("the title", () -> scene() instanceof SplashScreen);
        // Record 3 ends with the version field; record 35 holds six zeros while no game is saved.
        assertTrue(record(3).endsWith("[A01.01.02.12]"));
        assertEquals("000000", record(35));
        waitFor("the menu after 2 s", () -> scene() instanceof MenuScreen);
        // Renders a title whose image can't be found, then builds one with no frames, which the
        // next wait expects to end the MIDlet.
        new SplashScreen(new String[] {"/missing.png"}, false).render(Image.createImage(176, 220).getGraphics());
        new SplashScreen(null, true);
        waitFor("a title with no frames to end the MIDlet", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Renvetix));
    }

    @Test
    public void menuWrapsBothWaysAndOpensTheEntryShown() {
        start();
        assertEquals(5, menuEntries());
        // From index 0, LEFT wraps to the last of the 5 entries, index 4, and DOWN then steps past
        // the end back to 0.
        press(LEFT);
        assertEquals(4, integer(scene(), "selectedIndex"));
        press(DOWN);
        assertEquals(0, integer(scene(), "selectedIndex"));
        open(1, OptionsScreen.class);
    }

    @Test
    public void newGamePlaysLevelOneWithEveryControl() {
        start();
        GameLevel level = newGame();
        assertEquals(1, level.levelNumber);
        hold('6');
        // The wait ends at a score of 4 * 19 = 76; the asserts then check that it came from three
        // coins and one energy pickup.
        waitFor("three coins and the energy", () -> level.getScore() == 4 * 19);
        release('6');
        assertEquals(3, level.coinsCollected);
        assertEquals(1, level.energyCollected);
        hold('5');
        // Level 1 starts with 15 shots (see LevelRulesTest), so one shot leaves 14.
        waitFor("a shot", () -> level.ammo == 14);
        release('5');
        hold('2');
        waitFor("a jump", () -> !level.grounded);
        release('2');
        waitFor("the landing", () -> level.grounded);
        hold('8');
        waitFor("a crouch", () -> level.crouching);
        release('8');
    }

    @Test
    public void wonLevelShowsTheTallyThenTheNextLevelWithLivesAndAmmoCarried() {
        start();
        GameLevel level = newGame();
        playToExit(level);
        int lives = level.lives, ammo = level.ammo, score = level.getScore();
        int levelScore = integer(level, "totalScore");
        // Presses 0 only once levelWonTimer has reached 1000, the key lock the wait names.
        waitFor("the key lock", () -> ((Long) get(level, "levelWonTimer")).longValue() >= 1000);
        press('0');
        waitFor("level 2", () -> level.levelNumber == 2);
        waitLoaded(level);
        assertEquals(lives, level.lives);
        assertEquals(ammo, level.ammo);
        // Record 10, level 1 plus nine, takes the level's total; record 4, the top of the score
        // table, takes the game score padded by padScore.
        assertTrue(record(10).startsWith("[" + levelScore + "]"));
        assertTrue(record(4).startsWith("[" + level.padScore("" + score) + "]"));
    }

    @Test
    public void rightSoftKeyPausesAndAnyKeyResumes() {
        start();
        newGame();
        press(RIGHT_SOFT);
        assertTrue(GameLevel.paused);
        press('0');
        assertFalse(GameLevel.paused);
    }

    @Test
    public void quitPromptGoesBackOnNoAndSavesOnYes() {
        start();
        GameLevel level = newGame();
        runUntilScored(level);
        press(LEFT_SOFT);
        assertTrue(bool(level, "quitPrompt"));
        // The right soft key answers No: the prompt closes and the same level stays the scene.
        press(RIGHT_SOFT);
        assertFalse(bool(level, "quitPrompt"));
        assertTrue(scene() == level);
        quitWithYes();
        // Yes writes the level's saved state to record 35, and the menu then shows a sixth entry.
        assertArrayEquals(level.saveState(), gamelet().store.getRecord(35));
        assertEquals(6, menuEntries());
    }

    @Test
    public void continueRestoresTheSavedGameInTheSameRunAndAfterARestart() {
        start();
        GameLevel level = newGame();
        runUntilScored(level);
        int score = level.getScore(), x = worldX(level);
        quitWithYes();
        // With a saved game, index 1 opens the level again instead of the options.
        GameLevel continued = (GameLevel) open(1, GameLevel.class);
        waitLoaded(continued);
        assertEquals(score, continued.getScore());
        assertEquals(x, worldX(continued));
        quitWithYes();
        // stop and restart keep the record store, so the second check reads the game back from
        // storage after a fresh start.
        stop();
        restart();
        continued = (GameLevel) open(1, GameLevel.class);
        waitLoaded(continued);
        assertEquals(score, continued.getScore());
        assertEquals(x, worldX(continued));
    }

    @Test
    public void optionsAreSavedShownAgainAndPlayedWith() {
        start();
        open(1, OptionsScreen.class);
        // After these keys record 1 holds one bracket field per option, both 1, and the rows read
        // back as off.
        press(FIRE);
        press(DOWN);
        press(LEFT_SOFT);
        backToMenu();
        assertEquals("[1][1]", record(1));
        OptionsScreen options = (OptionsScreen) open(1, OptionsScreen.class);
        String[] rows = (String[]) get(options, "rowLabels");
        assertEquals("Sound: off", rows[0]);
        assertEquals("Vibrate: off", rows[1]);
        backToMenu();
        GameLevel level = newGame();
        assertFalse(level.soundOn);
        assertFalse(level.alertsOn);
    }

    @Test
    public void topScoresListTheFiveBestWithDatesAndGoBack() {
        start();
        open(1, OptionsScreen.class);
        press(UP);
        press(FIRE);
        waitFor("the list", () -> scene() instanceof ListScreen);
        assertEquals("Top scores", get(scene(), "title"));
        String[] lines = (String[]) get(scene(), "lines");
        // Seven lines; the last is an unplayed slot showing six zeros and the store's initial
        // date.
        assertEquals(7, lines.length);
        assertEquals("000000     2006/01/02", lines[6]);
        backToMenu();
    }

    @Test
    public void helpAndAboutListTheirLinesAndGoBack() {
        start();
        open(2, ListScreen.class);
        assertEquals("Help", get(scene(), "title"));
        assertEquals("Run: left/right, 4 6 7 9", ((String[]) get(scene(), "lines"))[0]);
        backToMenu();
        open(3, ListScreen.class);
        assertEquals("About", get(scene(), "title"));
        assertEquals("Version A01.01.02.12", ((String[]) get(scene(), "lines"))[3]);
    }

    @Test
    public void exitShowsTheTitleSavesTheGameAndEndsTheMidlet() {
        start();
        GameLevel level = newGame();
        runUntilScored(level);
        quitWithYes();
        // Record 35 is cleared first, so the final equality shows that Exit wrote the save again.
        gamelet().store.setRecord(35, "000000".getBytes(), 0, 6);
        open(5, SplashScreen.class);
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Renvetix));
        assertArrayEquals(level.saveState(), gamelet().store.getRecord(35));
    }

    @Test
    public void phonePauseSavesTheGameAndResumeRestoresItBehindTheTitle() throws Exception {
        start();
        // A pause and resume with no game started still goes back to the title.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        waitFor("the title before any game", () -> scene() instanceof SplashScreen);
        waitForMenu();
        GameLevel level = newGame();
        runUntilScored(level);
        byte[] saved = level.saveState();
        MIDletBridge.getMIDletAccess().pauseApp();
        // Pausing mid-level writes the level's state to record 35 straight away.
        assertArrayEquals(saved, gamelet().store.getRecord(35));
        MIDletBridge.getMIDletAccess().startApp();
        waitFor("the title", () -> scene() instanceof SplashScreen);
        waitForMenu();
        // After the resume and the title, the level's state still equals the bytes saved at the
        // pause.
        assertArrayEquals(saved, level.saveState());
    }
}

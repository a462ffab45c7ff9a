/*
 * Checks the rules of one level on a running MIDlet. setUp starts it and opens level 1; each test
 * then edits fields between frames with change, moves the player with placeAt, or drives keys, and
 * waits for the frame loop to apply the rule. change holds the level's lock, so an edit never
 * lands halfway through a frame. map reads the private tile grid, indexed by column first and then
 * row, and tearDown ends the MIDlet.
 */
package renvetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static renvetix.Phone.*;


import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of a level: its file, its saved state, shots, pickups, energy, lives and time. */
public class LevelRulesTest {
    private GameLevel level;

    @Before
    public void setUp() {
        start();
        level = newGame();
    }

    @After
    public void tearDown() {
        stop();
    }

    private byte[][] map() {
        return (byte[][]) get(level, "map");
    }

    private void walkerOntoThePlayer() {
        change(level, () -> {
            // Index 1 is the walker's column and index 4 its pixel offset within it, as Phone's
            // playToExit sums them; column 3 is where the player stands at the start.
            level.walkers[0][1] = 3;
            level.walkers[0][4] = 0;
        });
    }

    private void fire() {
        hold('5');
        // playerAction going back to ACTION_NONE marks the fire key as taken; the second wait lets
        // the shot end before the next check.
        waitFor("the shot", () -> level.playerAction == GameLevel.ACTION_NONE);
        release('5');
        waitFor("the shot to end", () -> !level.projectileActive);
    }

    @Test
    public void levelFileGivesSizeStartLivesAmmoTimeWalkersAndTargets() {
        assertEquals(100, level.mapWidth);
        assertEquals(20, level.mapHeight);
        // The start column 3 with 16-pixel tiles gives 48 pixels.
        assertEquals(3 * 16, worldX(level));
        assertEquals(3, level.lives);
        assertEquals(15, level.ammo);
        assertEquals(120, integer(level, "timeLimit"));
        assertEquals(1, level.walkerCount);
        assertEquals(40, level.walkers[0][1]);
        assertEquals(0, map()[40][16]);
        assertEquals(1, level.breakableCount);
        // breakables[0][2] is a pixel x: column 28 times 16, the column where the target tile sits
        // in the two-shot test.
        assertEquals(28 * 16, level.breakables[0][2]);
    }

    @Test
    public void introReadsTheTimeFromTheLevelFileBeforeLoading() {
        GameLevel fresh = new GameLevel(1, gamelet().store, gamelet().strings);
        // Rendering a level that hasn't loaded yet still reads the time from the file: timeLeft is
        // 120 while loadProgress is 0.
        fresh.render(Image.createImage(176, 220).getGraphics());
        assertEquals(120, fresh.timeLeft);
        assertEquals(0, fresh.loadProgress);
    }

    @Test
    public void savedStateReadsBackToTheSameBytes() {
        change(level, () -> {
            // Edits a tile, a walker, a breakable and the private score, so the saved bytes differ
            // from a fresh level's.
            map()[9][15] = 0;
            level.walkers[0][0] = 1;
            level.breakables[0][3] = 1;
            set(level, "score", new Integer(123));
        });
        byte[] saved = level.saveState();
        GameLevel restored = new GameLevel(1, gamelet().store, gamelet().strings);
        // A second level that restores the bytes must save the same bytes again; the score is
        // checked separately.
        restored.restoreState(saved);
        assertArrayEquals(saved, restored.saveState());
        assertEquals(123, restored.getScore());
    }

    @Test
    public void energyAtZeroCostsALifeAndRestartsAtTheCheckpoint() {
        hold(RIGHT);
        // Moving past column 6 first shows that the restart goes back to 48 pixels, not to where
        // the player was.
        waitFor("the player to move", () -> worldX(level) > 6 * 16);
        release(RIGHT);
        change(level, () -> level.energy = 0);
        waitFor("the restart", () -> level.deathTimer == 0 && level.lives == 2);
        // The restart refills energy to 51, the amount the hazard test starts below.
        assertEquals(51, level.energy);
        assertEquals(3 * 16, worldX(level));
    }

    @Test
    public void energyAtZeroOnTheLastLifeEndsTheGameThenTheMenuShows() {
        change(level, () -> {
            level.lives = 1;
            level.energy = 0;
        });
        waitFor("game over", () -> level.gameOver);
        waitForMenu();
        // After game over and the menu, the level number is back to 1.
        assertEquals(1, level.levelNumber);
    }

    @Test
    public void timeOutCostsALifeAndRestartsWithTheFullTime() {
        change(level, () -> level.timeLeft = 0);
        waitFor("the time-out overlay", () -> bool(level, "timedOut"));
        waitFor("the restart", () -> !bool(level, "timedOut"));
        assertEquals(2, level.lives);
        // The lost life restarts the level with the full limit of 120 again.
        assertEquals(120, level.timeLeft);
    }

    @Test
    public void timeOutOnTheLastLifeEndsTheGameAtOnce() {
        change(level, () -> {
            level.lives = 1;
            level.timeLeft = 0;
        });
        waitFor("game over", () -> level.gameOver);
        // On the last life, game over comes without the time-out overlay.
        assertFalse(bool(level, "timedOut"));
    }

    @Test
    public void hazardDrainsEnergy() {
        hold(RIGHT);
        waitFor("the hazard", () -> level.energy < 51);
        release(RIGHT);
        // The first hazard lies past column 18.
        assertTrue(worldX(level) > 18 * 16);
    }

    @Test
    public void walkerContactDrainsEnergyOnceAndVibratesOnlyWhenSetTo() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer because the vibration shows only as printed text
        // containing "vibra"; finally puts it back.
        System.setOut(new PrintStream(printed, true));
        try {
            walkerOntoThePlayer();
            // Each contact costs 3 energy: 51 to 48 here, 48 to 45 on the second.
            waitFor("the contact", () -> level.energy == 48);
            // The frame that drained the energy vibrates after it: let that frame end first.
            change(level, () -> { });
            assertTrue(printed.toString().contains("vibra"));
            change(level, () -> {
                level.alertsOn = false;
                // Moving the walker back to column 40 ends the contact, so the next placement
                // counts as a new hit.
                level.walkers[0][1] = 40;
            });
            waitFor("the walker to leave", () -> !level.walkerHitting);
            printed.reset();
            walkerOntoThePlayer();
            waitFor("the contact", () -> level.energy == 45);
            change(level, () -> { });
            assertFalse(printed.toString().contains("vibra"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void shotWalkerScores35AndIsGone() {
        change(level, () -> {
            level.walkers[0][1] = 6;
            level.walkers[0][4] = 0;
        });
        fire();
        waitFor("the walker to go", () -> level.walkers[0][0] == 1);
        // 35 points for the walker, and one of the 15 shots used.
        assertEquals(35, level.getScore());
        assertEquals(14, level.ammo);
    }

    @Test
    public void targetTakesTwoShotsScores35AndIsRemoved() {
        placeAt(level, 25);
        fire();
        // The first shot leaves tile 28 in place and scores nothing; the second scores 35, and
        // then the tile clears to 0.
        assertEquals(28, map()[28][16]);
        assertEquals(0, level.getScore());
        fire();
        assertEquals(35, level.getScore());
        waitFor("the target to go", () -> map()[28][16] == 0);
        assertEquals(1, level.breakablesBroken);
    }

    @Test
    public void noShotWithoutAmmo() {
        change(level, () -> level.ammo = 0);
        hold('5');
        // The key is taken, but with no ammo nothing flies and shotsFired stays 0.
        waitFor("the fire key", () -> level.playerAction == GameLevel.ACTION_NONE);
        release('5');
        assertFalse(level.projectileActive);
        assertEquals(0, level.shotsFired);
    }

    @Test
    public void blockOnTile8FallsWhenStoodOnAndSettles() {
        placeAt(level, 50);
        // Standing at column 50 makes the block fall; it settles at row 18 as tile 7 and leaves
        // row 17 empty.
        waitFor("the block to settle", () -> map()[50][18] == 7);
        assertEquals(0, map()[50][17]);
    }

    @Test
    public void scorePastTheLifeBonusGivesALife() {
        change(level, () -> {
            level.lives = 2;
            set(level, "score", new Integer(301));
        });
        waitFor("the extra life", () -> level.lives == 3);
        assertEquals(1, level.lifeBonusCount);
    }

    @Test
    public void lowAmmoAndScorePlaceAnAmmoPickupWorthThreeShots() {
        change(level, () -> {
            // With no ammo and a score of 41 the level places tile 27 on row 13; the wait scans
            // all 100 columns for it.
            level.ammo = 0;
            set(level, "score", new Integer(41));
        });
        waitFor("an ammo pickup", () -> {
            for (int c = 0; c < 100; c++) {
                if (map()[c][13] == 27) {
                    return true;
                }
            }
            return false;
        });
        // The test expects the pickup at column 6; jumping there clears the tile and gives 3
        // shots.
        placeAt(level, 6);
        hold('2');
        waitFor("the jump", () -> !level.grounded);
        release('2');
        waitFor("the pickup", () -> level.ammo == 3);
        assertEquals(0, map()[6][13]);
    }

    @Test
    public void finishingLevelFourShowsTheEndScreenThenTheMenu() {
        change(level, () -> {
            level.levelNumber = 4;
            // nextLevel from level 4 sets gameComplete; the end screen then returns to the menu
            // with the level number back to 1.
            level.nextLevel();
        });
        assertTrue(level.gameComplete);
        waitForMenu();
        assertEquals(1, level.levelNumber);
    }
}

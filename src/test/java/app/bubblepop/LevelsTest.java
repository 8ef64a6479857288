/*
 * Plays one run of the game through simulated key presses, checking the game's static state after
 * each step. The methods run in name order, a_ to e_, because each one starts where the one before
 * it left the game. The run covers the menu to level 1, steering, the pause menu, the cheat keys,
 * all 25 levels and the end screen. levelNumber counts from 0, so level n is n - 1, and a level
 * state of 2 is the one the tests wait for as play.
 */
package app.bubblepop;

import static app.bubblepop.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.bubbles.GameMIDlet;

/** Play, a level, the pause menu, the cheat keys and all the levels, one after the other in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {

    @BeforeClass
    public static void boot() {
        toMainMenu();
    }

    @Test
    public void a_playStartsLevelOneThenOffersContinueOrNewGame() {
        press(LEFT_SOFT);
        // Play passes two loading screens: the second shows the level's title and hint.
        finishLoading();
        loadingScreen();
        assertEquals("Level 1", BubbleCanvas.loadingTitle);
        assertEquals("Pop 15 bubbles in blue ", BubbleCanvas.loadingHint);
        finishLoading();
        await("the level", () -> BubbleCanvas.level != null && BubbleCanvas.level.currentState == 2);
        exitToMenu();

        // Once a game has been played, Play offers Continue or New game. RIGHT then LEFT_SOFT
        // picks New game, which needs one more confirmation.
        press(LEFT_SOFT);
        await("continue or new game", () -> BubbleCanvas.menuState == 1);
        assertArrayEquals(new String[] {"Continue", "New game"}, BubbleCanvas.menuItems);
        press(RIGHT, LEFT_SOFT);
        await("the progress-is-lost panel", () -> BubbleCanvas.menuState == 2);
        screen();
        press(LEFT_SOFT);
        finishLoading();
        finishLoading();
        await("level 1 again", () -> BubbleCanvas.level != null && BubbleCanvas.level.currentState == 2);
        assertEquals(0, LevelGame.levelNumber);
    }

    @Test
    public void b_levelSteerDropAndRoll() {
        final LevelGame level = BubbleCanvas.level;
        final int tile = LevelGame.bubbleList.tile;
        await("the chain rolling", () -> LevelGame.bubbleList.tile > tile);
        await("a fresh bubble at the top", () -> level.shooterY < 20);
        final int x = level.shooterX;
        press(LEFT);
        await("steering left", () -> level.shooterX < x);
        final int left = level.shooterX;
        press('6');
        await("steering right", () -> level.shooterX > left);
        final int y = level.shooterY;
        // The canvas is called directly so the key stays down for 100 ms, long enough for the drop
        // to outrun the normal fall.
        GameMIDlet.gameCanvas.keyPressed(DOWN);
        pause(100);
        GameMIDlet.gameCanvas.keyReleased(DOWN);
        assertTrue("dropped faster than it falls", level.shooterY - y > 8);
        screen();
        // the chain at the fish costs a life, then the level goes on
        LevelGame.nextState = 4;
        finishLoading();
        assertEquals(2, LevelGame.lives);
        await("the level again", () -> level.currentState == 2);
    }

    @Test
    public void c_pauseMenu() {
        press(RIGHT_SOFT);
        await("the pause menu", () -> BubbleCanvas.level.paused && BubbleCanvas.menuItems != null);
        assertArrayEquals(new String[] {"Continue", "Music Off", "Help", "Exit"}, BubbleCanvas.menuItems);
        screen();
        press(LEFT_SOFT);
        await("the game going on", () -> !BubbleCanvas.level.paused);
        press(RIGHT_SOFT, DOWN, LEFT_SOFT);
        await("music on", () -> "Music On".equals(BubbleCanvas.menuItems[1]));
        press(DOWN, DOWN, LEFT_SOFT);
        await("the help pages", () -> BubbleCanvas.menuState == 8);
        press(LEFT_SOFT);
        // == compares String identity, so the dialog must show the very help string from
        // langStrings.
        await("how to play", () -> BubbleCanvas.activeDialog != null && BubbleCanvas.activeDialog.text == GameMIDlet.langStrings[33]);
        press(LEFT_SOFT, RIGHT_SOFT);
        await("the pause menu", () -> BubbleCanvas.menuState == 13 && BubbleCanvas.activeDialog == null);
        exitToMenu();
    }

    @Test
    public void d_cheatKeys() {
        // The eighth key is 7 where 6 belongs, so the cheat stays locked; the next sequence has
        // the 6.
        press('8', '7', '8', '7', '8', '4', '8', '7');
        assertFalse("a wrong key starts the sequence again", BubbleCanvas.cheatUnlocked);
        press('8', '7', '8', '7', '8', '4', '8', '6', '7');
        await("the cheat", () -> BubbleCanvas.cheatUnlocked);
        press(RIGHT);
        await("Play", () -> BubbleCanvas.selectedItem == 0);
        press(LEFT_SOFT, LEFT_SOFT);
        finishLoading();
        finishLoading();
        await("the level", () -> BubbleCanvas.level != null && BubbleCanvas.level.currentState == 2);
        final LevelGame level = BubbleCanvas.level;
        final int step = level.scrollStep;
        // The cheat keys are checked right after press, without await.
        press('3', '3', '1');
        assertEquals(step + 1, level.scrollStep);
        press('*');
        assertTrue(BubbleCanvas.invincible);
        int lives = LevelGame.lives;
        // '9' would normally cost a life, but invincibility keeps the count.
        press('9');
        finishLoading();
        await("the level again", () -> level.currentState == 2);
        assertEquals("no life is lost", lives, LevelGame.lives);
        // '7' wins the level (state 3), and FIRE moves on to the next one.
        press('7');
        await("the level won", () -> level.currentState == 3);
        press(FIRE);
        loadingScreen();
        assertEquals("Level 2", BubbleCanvas.loadingTitle);
        finishLoading();
    }

    @Test
    public void e_allLevelsThenTheEndScreen() {
        boolean[] goals = new boolean[5];
        for (int number = 2; number <= 25; number++) {
            final LevelGame level = BubbleCanvas.level;
            await("level " + number, () -> level.currentState == 2);
            assertEquals(number - 1, LevelGame.levelNumber);
            // Every one of the five goal types must turn up in some level.
            goals[level.goalType] = true;
            checkLayout();
            screen();
            press('7');
            await("level " + number + " won", () -> level.currentState == 3);
            press(FIRE);
            if (number < 25) {
                loadingScreen();
                assertEquals("Level " + (number + 1), BubbleCanvas.loadingTitle);
                finishLoading();
            }
        }
        assertArrayEquals(new boolean[] {true, true, true, true, true}, goals);
        // After level 25 there is no loading screen; the end screen comes next, and after it the
        // game restarts at level 1.
        await("the end screen", () -> BubbleCanvas.screenState == 3);
        screen();
        finishLoading();
        loadingScreen();
        assertEquals("Level 1", BubbleCanvas.loadingTitle);
        assertEquals(0, LevelGame.levelNumber);
    }

    // the level as the game read it: a path inside the play area, its points closer than two bubbles sit, algae loaded
    private static void checkLayout() {
        int[] path = LevelGame.pathPoints;
        assertTrue(path.length >= 60);
        for (int i = 0; i < path.length; i += 2) {
            // Points are flat x, y pairs that must lie inside 128x114, and neighbouring points
            // must be under 8 px apart, since the squared distance is below 64.
            assertTrue(path[i] >= 0 && path[i] < 128 && path[i + 1] >= 0 && path[i + 1] < 114);
            if (i > 0) {
                int dx = path[i] - path[i - 2];
                int dy = path[i + 1] - path[i - 1];
                assertTrue(dx * dx + dy * dy < 64);
            }
        }
        // pathLength counts 6 units for each segment between neighbouring points.
        assertEquals((path.length / 2 - 1) * 6, LevelGame.pathLength);
        // Types 0 and 1 map to null, so every placed sprite must be one of the four alga types,
        // with its sprite loaded.
        Sprite[] algae = {null, null, BubbleCanvas.algaSprite1, BubbleCanvas.algaSprite2, BubbleCanvas.algaSprite3, BubbleCanvas.algaSprite0};
        for (int i = 0; i < BubbleCanvas.spriteCount; i++) {
            assertNotNull(algae[BubbleCanvas.spriteTypes[i]]);
        }
    }

    private static void exitToMenu() {
        if (!BubbleCanvas.level.paused) {
            press(RIGHT_SOFT);
        }
        await("the pause menu", () -> BubbleCanvas.level.paused && BubbleCanvas.menuItems != null);
        // UP from the first item lands on Exit, the last item of the pause menu.
        press(UP, LEFT_SOFT);
        finishLoading();
        await("the main menu", () -> BubbleCanvas.screenState == 1 && BubbleCanvas.menuState == 0 && !BubbleCanvas.loading);
    }
}

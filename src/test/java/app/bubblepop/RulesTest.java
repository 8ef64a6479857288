/*
 * Enters level 1 through the menus, stops the game loop, and then calls update directly, so every
 * check steps the same LevelGame object on the test thread. Before each test, emptyLevel fixes the
 * random seed, empties the bubble list, and resets counters, effects, score and lives. chain
 * builds a linked row of bubbles on the path and makes it the list. shoot puts the shooter on a
 * bubble and steps until something pops. live counts the bubbles that are neither popping nor
 * about to pop.
 */
package app.bubblepop;

import static app.bubblepop.Phone.*;
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

/**
 * The rules a level rests on. Level 1 is entered from the menu; then the game's own thread is
 * stopped and the test steps the level, 20 ms a step, with a chain of its own.
 */
public class RulesTest {

    private static LevelGame level;

    @BeforeClass
    public static void boot() {
        toMainMenu();
        toFirstLevel();
        // Clearing running ends the game thread; waiting for that keeps it from calling update
        // alongside the tests.
        BubbleCanvas.running = false;
        await("the game thread's end", () -> !BubbleCanvas.midlet.gameThread.isAlive());
        level = BubbleCanvas.level;
        // the phone hid the canvas, which paused the level
        level.resume();
    }

    @Before
    public void emptyLevel() {
        // A fixed seed gives the same random choices on every run.
        GameMIDlet.random = new Random(7);
        // remove is called on the head until the list is null.
        while (LevelGame.bubbleList != null) {
            LevelGame.bubbleList.remove();
        }
        Entity.liveCount = 0;
        Entity.activeCount = 0;
        LevelGame.nextState = level.currentState = 2;
        level.shotTarget = 0;
        // targetCount 1000 keeps a match-count goal out of reach. pendingEffect -1 means no
        // effect; tests set 0 or 2 to start one.
        level.targetCount = 1000;
        level.pendingEffect = -1;
        level.matchCount = 0;
        level.comboStreak = 0;
        level.scrollVelocity = 0;
        BubbleCanvas.score = 0;
        LevelGame.lives = 3;
    }

    // a chain from the front backwards, 8 tiles apart
    private static Entity[] chain(int front, int... colors) {
        Entity[] chain = new Entity[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // Each bubble sits 8 path tiles behind the previous one; updatePosition then sets its
            // x and y.
            chain[i] = new Entity(0, colors[i], front - 8 * i, 0, 0, -1);
            chain[i].updatePosition();
            if (i > 0) {
                chain[i].prev = chain[i - 1];
                chain[i - 1].next = chain[i];
            }
        }
        // The head is the rearmost bubble, and prev leads from it toward the front.
        LevelGame.bubbleList = chain[colors.length - 1];
        return chain;
    }

    private static void shoot(Entity at, int color) {
        // With the shooter on the bubble and no aim velocity, the shot lands there at once.
        level.nextColor = color;
        level.shooterX = at.x;
        level.shooterY = at.y;
        level.aimVelocity = 0;
        level.aimAccumulator = 0;
        // until something pops, or the bubble has long settled
        for (int i = 0; i < 40 && live() == Entity.liveCount; i++) {
            level.update();
        }
    }

    private static void steps(int count) {
        for (int i = 0; i < count; i++) {
            level.update();
        }
    }

    private static int live() {
        int count = 0;
        for (Entity e = LevelGame.bubbleList; e != null; e = e.prev) {
            // State 5, now or next, counts as popped.
            if (e.state != 5 && e.nextState != 5) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void threeOfAColourPopTwoDoNot() {
        Entity[] chain = chain(200, 1, 0, 0, 2, 1);
        shoot(chain[3], 2);
        // Shooting colour 2 at the 2 makes only two of that colour: 5 + 1 = 6 live and nothing
        // scored.
        assertEquals(6, live());
        assertEquals(0, BubbleCanvas.score);
        shoot(chain[2], 0);
        // The third 0 pops three: 6 + 1 − 3 = 4 live and 30 points, 10 a bubble.
        assertEquals(4, live());
        assertEquals(30, BubbleCanvas.score);
        assertEquals(3, level.matchCount);
        assertEquals("30", level.labelBuffers[0].toString());
    }

    @Test
    public void aClosingGapThatMatchesPopsAgainAsACombo() {
        // The three 0s pop, and the gap closes 1 against 1, 1, which pops again as a combo: 30 +
        // 30 × 2 = 90.
        Entity[] chain = chain(200, 1, 0, 0, 1, 1);
        shoot(chain[2], 0);
        for (int i = 0; i < 500 && level.comboStreak == 0; i++) {
            level.update();
        }
        assertEquals(1, level.comboStreak);
        assertEquals(2, level.comboMultiplier);
        assertEquals("30 for the first pop, the second counts double", 90, BubbleCanvas.score);
        assertEquals("x2", level.comboBuffer.toString());
    }

    @Test
    public void specialBubblesTakeEffectWhenPopped() {
        String[] messages = GameMIDlet.langStrings;
        int[][] expected = {
            // icon, pendingEffect, lives, score, nextColor
            {0, 0, 3, 30, 99}, {1, -1, 4, 30, 99}, {2, 2, 3, 30, 99}, {3, -1, 3, 30, -1},
            {4, -1, 3, 60, 99}, {5, -1, 3, 90, 99}, {6, -1, 3, 120, 99}, {7, -1, 3, 30, -2}, {8, -1, 3, 30, -3}};
        // Text shown per icon; icons 3 to 6 show none.
        String[] shown = {messages[3], messages[4], messages[7], null, null, null, null, messages[5], messages[6]};
        for (int[] special : expected) {
            emptyLevel();
            level.messageText = null;
            // Shooting 0 at chain[1] pops the three 0s, including chain[2], which carries the icon
            // under test.
            Entity[] chain = chain(200, 4, 0, 0, 3, 1);
            chain[2].icon = special[0];
            // In expected, 99 in the last column means the next colour is left unchecked. Icons 3,
            // 7 and 8 set it to -1, -2 and -3, the shot colours used in the bomb tests.
            level.queuedColor = 99;
            shoot(chain[1], 0);
            String which = "item " + special[0];
            assertEquals(which, special[1], level.pendingEffect);
            assertEquals(which, special[2], LevelGame.lives);
            assertEquals(which, special[3], BubbleCanvas.score);
            if (special[4] != 99) {
                assertEquals(which, special[4], level.nextColor);
            }
            assertEquals(which, shown[special[0]], level.messageText);
        }
    }

    @Test
    public void frozenChainStopsReversedRollsBack() {
        Entity[] chain = chain(200, 1, 2, 1, 2);
        int back = chain[3].tile;
        level.pendingEffect = 0;
        // The deadline 10 s ahead outlasts the 300 steps of 20 ms (6 s) that this test runs.
        level.effectEndTime = LevelGame.elapsedTime + 10000;
        steps(100);
        // Frozen: the rear bubble's tile does not move in 100 steps.
        assertEquals(back, chain[3].tile);
        level.pendingEffect = 2;
        steps(100);
        assertTrue(chain[3].tile < back);
        level.pendingEffect = -1;
        steps(100);
        // With no effect the chain advances again, back to at least its starting tile.
        assertTrue(chain[3].tile > back - 1);
    }

    @Test
    public void bombsClearAroundThemColourBombsClearAColour() {
        // Sixteen bubbles cycling 1 to 4, so no three of a colour touch.
        Entity[] chain = chain(400, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4);
        shoot(chain[8], -2);
        Entity bomb = LevelGame.bubbleList;
        while (bomb.col != -2) {
            bomb = bomb.prev;
        }
        int cleared = 0;
        for (Entity e = LevelGame.bubbleList; e != null; e = e.prev) {
            boolean popped = e.state == 5 || e.nextState == 5;
            int dx = e.x - bomb.x;
            int dy = e.y - bomb.y;
            // The squared distance is compared with 30² = 900.
            assertEquals("a bomb clears what lies within 30 px", dx * dx + dy * dy < 900, popped);
            cleared += popped ? 1 : 0;
        }
        assertTrue(cleared >= 3 && live() >= 3);
        assertEquals(GameMIDlet.langStrings[9], level.comboBuffer.toString());

        emptyLevel();
        // Ten bubbles, with colour 1 at places 0, 3, 6 and 9. The bomb makes 11; the four 1s and
        // the bomb go, leaving 6.
        chain = chain(300, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1);
        shoot(chain[3], -3);
        assertEquals("the colour bomb clears the colour it hits", 6, live());
        for (Entity e = LevelGame.bubbleList; e != null; e = e.prev) {
            assertTrue(e.col != 1 || e.nextState == 5 || e.state == 5);
        }

        emptyLevel();
        chain = chain(300, 3, 2, 2, 3);
        // The multicoloured shot joins the two 2s, so three pop from five: 2 left.
        shoot(chain[2], -1);
        assertEquals("a multicoloured bubble takes the colour of its neighbours", 2, live());

        emptyLevel();
        chain = chain(300, 1, 2, -1, 3, 1);
        // The colourless multicoloured bubble and the bomb go: 6 − 2 = 4.
        shoot(chain[2], -3);
        assertEquals("a colour bomb on a multicoloured bubble that kept no colour clears it", 4, live());
    }

    @Test
    public void aCoinGives250() {
        // Shooter placed on target point 0 with its cooldown set ahead; one update collects it,
        // adds 250 and clears the cooldown.
        level.targetCooldowns[0] = LevelGame.elapsedTime + 30000;
        level.shooterX = level.targetPoints[0];
        level.shooterY = level.targetPoints[1];
        level.update();
        assertEquals(250, BubbleCanvas.score);
        assertEquals(0, level.targetCooldowns[0]);
    }

    @Test
    public void eachGoalKindCompletesTheLevel() {
        for (int kind = 0; kind < 5; kind++) {
            emptyLevel();
            chain(100, 1, 2, 1, 2);
            level.timeLimit = 60000;
            level.targetScore = 1000;
            level.goalCount = 3;
            // The time limit counts from here, so the first update does not end the level.
            LevelGame.levelStartTime = LevelGame.elapsedTime;
            LevelGame.nextState = level.currentState = 2;
            level.goalType = kind;
            level.update();
            assertEquals("goal " + kind + " not yet", 2, level.currentState);
            // One condition per goal kind: match count, 60 s elapsed against the limit, all shot
            // and the list empty, score reached, and combos reached.
            switch (kind) {
                case 0: level.matchCount = level.targetCount; break;
                case 1: LevelGame.levelStartTime = LevelGame.elapsedTime - 60000; break;
                case 2: level.shotTarget = Entity.activeCount; while (LevelGame.bubbleList != null) { LevelGame.bubbleList.remove(); } break;
                case 3: level.targetScore = BubbleCanvas.score; break;
                default: level.comboStreak = level.goalCount;
            }
            level.update();
            assertEquals("goal " + kind, 3, level.currentState);
        }
    }

    @Test
    public void aScoreGoalCountsOnlyThePointsOfItsLevel() {
        // nextState 1 starts the level at a score of 5000. Progress counts from there, so 5000
        // gives 0%, and 5500 gives 500 of the 1000 in scoreGain, 50%.
        level.scoreGain = 1000;
        BubbleCanvas.score = 5000;
        LevelGame.nextState = 1;
        level.update();
        level.goalType = 3;
        LevelGame.nextState = level.currentState = 2;
        level.update();
        assertEquals("the bar of a level started with points is empty", 0, level.progressPercent);
        BubbleCanvas.score = 5500;
        level.update();
        assertEquals(50, level.progressPercent);
    }

    @Test
    public void theChainAtTheFishEndsTheRoundUnlessInvincible() {
        BubbleCanvas.invincible = true;
        // The chain is placed 10 tiles before the path's end.
        chain(LevelGame.pathLength - 10, 1, 2, 1, 2);
        steps(200);
        assertEquals("an invincible player's chain runs into the fish", 2, level.currentState);
        assertTrue(live() < 4);

        BubbleCanvas.invincible = false;
        chain(LevelGame.pathLength - 10, 1, 2, 1, 2);
        // Without invincibility the chain reaching the end switches to state 4. After 4 steps
        // every bubble has the last image colour, and they are removed within 100 steps. Lives
        // stay at 3 while stageDeadline is still ahead.
        for (int i = 0; i < 200 && level.currentState != 4; i++) {
            level.update();
        }
        assertEquals(4, level.currentState);
        assertTrue(BubbleCanvas.electricActive);
        steps(4);
        for (Entity e = LevelGame.bubbleList; e != null; e = e.prev) {
            assertEquals("the chain turns grey", BubbleCanvas.imageCount - 1, e.col);
        }
        for (int i = 0; i < 100 && LevelGame.bubbleList != null; i++) {
            level.update();
        }
        assertNull("and falls away", LevelGame.bubbleList);
        assertTrue(level.stageDeadline > LevelGame.elapsedTime);
        assertEquals(3, LevelGame.lives);
    }

    @Test
    public void formatMessageFillsEveryLanguagesGoals() {
        String[] languages = {"en", "es", "de", "it", "fr"};
        for (String language : languages) {
            // Every language file must load 71 strings and turn ¬ into a line break.
            GameMIDlet.langStrings = GameMIDlet.loadStrings("lang" + language + ".dat");
            assertEquals(71, GameMIDlet.langStrings.length);
            assertTrue("¬ breaks a line", GameMIDlet.langStrings[36].indexOf('\n') > 0 && GameMIDlet.langStrings[36].indexOf('\u00ac') < 0);
            String colour = GameMIDlet.langStrings[63];
            // Each goal text must contain the number surrounded by spaces and keep no $ or %
            // placeholder; the first also takes the colour.
            String[] goals = {BubbleCanvas.formatMessage(40, 20, colour), BubbleCanvas.formatMessage(54, 20, null),
                BubbleCanvas.formatMessage(58, 20, null)};
            for (String goal : goals) {
                assertTrue(language + ": " + goal, goal.indexOf(" 20 ") >= 0 && goal.indexOf('$') < 0 && goal.indexOf('%') < 0);
            }
            assertTrue(goals[0].indexOf(colour) >= 0);
        }
        GameMIDlet.langStrings = GameMIDlet.loadStrings("langen.dat");
        // In English the filled text ends with a space.
        assertEquals("Pop 20 bubbles in green ", BubbleCanvas.formatMessage(40, 20, "green"));
    }

    @Test
    public void charSplitterKeepsEmptyTokensButNotATrailingOne() {
        // Splitting "a^^b^" gives a, an empty token and b; the trailing separator adds no fourth
        // token, and an empty string gives none.
        CharSplitter splitter = new CharSplitter("a^^b^", '^');
        assertEquals(3, splitter.remaining);
        assertEquals("a", splitter.next());
        assertEquals("", splitter.next());
        assertEquals("b", splitter.next());
        assertEquals(0, splitter.remaining);
        assertEquals(0, new CharSplitter("", '^').remaining);
    }
}

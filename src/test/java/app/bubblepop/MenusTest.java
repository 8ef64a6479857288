/*
 * Drives one shared emulated phone through its menus with key presses and, after each step, polls
 * the game's static state (screen, menu, selected item, dialog, language strings) until it
 * changes. The tests run in name order, and each starts where the previous one left the game. a_
 * must therefore end on the main menu, the tests after it return there, and g_ stops the game
 * thread for good. Most waits go through Phone.await, which fails after 20 seconds, so a key that
 * does nothing shows up as a timeout rather than a hang.
 */
package app.bubblepop;

import static app.bubblepop.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.bubbles.GameMIDlet;

/** The start, the main menu, options, help, about, what a restart keeps and exit, one after the other in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /**
     * Runs once for the class; Phone.start launches the emulator only on its first call and waits
     * until the canvas exists and the loop is running.
     */
    @BeforeClass
    public static void boot() {
        start();
    }

    @Test
    public void a_startLogoLanguagesSoundMenu() {
        // Checked before any key is pressed, so these see the state that booting left.
        assertEquals(0, BubbleCanvas.screenState);
        assertTrue(BubbleCanvas.firstRun);
        // Takes the offset and then waits for it to shrink, which shows the logo is animated by
        // the game thread and not just drawn once.
        final int slide = GameMIDlet.gameCanvas.slideOffset;
        await("the logo sliding in", () -> GameMIDlet.gameCanvas.slideOffset < slide);
        // Paints into a 128×128 image that is not inspected, so this only shows that drawing this
        // screen does not throw.
        screen();
        // FIRE leaves the logo; finishLoading waits for the loading screen's ready text, presses
        // FIRE and waits until the newest MClosure thread has ended.
        press(FIRE);
        finishLoading();
        await("the language list", () -> BubbleCanvas.menuState == 6 && !BubbleCanvas.loading);
        assertArrayEquals(new String[] {"English", "Español", "Deutsch", "Italiano", "Français"}, BubbleCanvas.menuItems);
        screen();
        // Left soft takes the highlighted first language; the English "On" read below shows which
        // string table was loaded.
        press(LEFT_SOFT);
        await("the sound question", () -> BubbleCanvas.menuState == 17);
        assertEquals("On", GameMIDlet.langStrings[31]);
        // Right soft gives the other answer, which leaves sound off.
        press(RIGHT_SOFT);
        await("the main menu", () -> BubbleCanvas.menuState == 0);
        assertFalse(BubbleCanvas.soundOn);
    }

    @Test
    public void b_mainMenuCyclesItems() {
        assertArrayEquals(new String[] {"Play", "Options", "Rankings", "Online", "Help", "About", "Exit"}, BubbleCanvas.menuItems);
        // RIGHT moves from item 0 to 1. LEFT then '4' step back two places, wrapping from 0 to 6.
        // '6' steps forward from 6, wrapping to 0, so the digits work as the arrows do.
        press(RIGHT);
        await("Options", () -> BubbleCanvas.selectedItem == 1);
        press(LEFT, '4');
        await("the last item", () -> BubbleCanvas.selectedItem == 6);
        press('6');
        await("the first item", () -> BubbleCanvas.selectedItem == 0);
        // The panel's text keeps scrolling on its own while the menu is idle.
        final int scroll = BubbleCanvas.textScroll;
        await("the panel's text scrolling", () -> BubbleCanvas.textScroll > scroll);
        screen();
    }

    @Test
    public void c_optionsMusicAndLanguage() {
        // From Play, RIGHT selects Options and left soft opens it.
        press(RIGHT, LEFT_SOFT);
        await("the options", () -> BubbleCanvas.menuState == 3);
        assertArrayEquals(new String[] {"Music Off", "Language"}, BubbleCanvas.menuItems);
        // Selecting the first item toggles both soundOn and its label.
        press(LEFT_SOFT);
        await("music on", () -> BubbleCanvas.soundOn && "Music On".equals(BubbleCanvas.menuItems[0]));
        press(RIGHT, LEFT_SOFT);
        await("the languages", () -> BubbleCanvas.menuState == 6);
        // Two RIGHTs go from English to Deutsch, the third entry in the list checked in a_. The
        // strings switch while the highlight moves, before any confirming key.
        press(RIGHT, RIGHT);
        await("German", () -> "Spielen".equals(GameMIDlet.langStrings[19]));
        assertEquals("Spielen", GameMIDlet.langStrings[19]);
        assertEquals("Gelb", GameMIDlet.langStrings[67]);
        press(LEFT_SOFT);
        await("the main menu in German", () -> BubbleCanvas.menuState == 0 && "Spielen".equals(BubbleCanvas.menuItems[0]));
        // Options, Language, then two LEFTs step back to English and left soft confirms it.
        press(RIGHT, LEFT_SOFT, RIGHT, LEFT_SOFT, LEFT, LEFT, LEFT_SOFT);
        await("back in English", () -> BubbleCanvas.menuState == 0 && "Play".equals(BubbleCanvas.menuItems[0]));
    }

    @Test
    public void d_helpPages() {
        // Three LEFTs from Play wrap 0→6→5→4, which is Help.
        press(LEFT, LEFT, LEFT, LEFT_SOFT);
        await("the help menu", () -> BubbleCanvas.menuState == 8);
        assertArrayEquals(new String[] {"How to play", "Controls", "Items"}, BubbleCanvas.menuItems);
        for (int page = 0; page < 2; page++) {
            press(page == 0 ? UP : RIGHT);
            press(LEFT_SOFT);
            // The pages come in list order, so page 0 and 1 use strings 33 and 34.
            final String text = GameMIDlet.langStrings[33 + page];
            // Compares by reference: the dialog must hold the very string from langStrings.
            await("help page " + page, () -> BubbleCanvas.activeDialog != null && BubbleCanvas.activeDialog.text == text);
            screen();
            press(LEFT_SOFT);
            await("the help menu", () -> BubbleCanvas.activeDialog == null && BubbleCanvas.menuState == 8);
        }
        press(RIGHT, RIGHT, LEFT_SOFT);
        await("the items page", () -> BubbleCanvas.menuState == 11);
        // DOWN and '8' each scroll 10 from 0, giving 20; one UP goes back to 10.
        press(DOWN, '8');
        await("the items page scrolling", () -> GameMIDlet.gameCanvas.scrollOffset == 20);
        screen();
        press(UP);
        await("scrolling back", () -> GameMIDlet.gameCanvas.scrollOffset == 10);
        press(RIGHT_SOFT);
        await("the main menu", () -> BubbleCanvas.menuState == 0);
    }

    @Test
    public void e_aboutShowsVersion() {
        // Two LEFTs from Play wrap 0→6→5, which is About.
        press(LEFT, LEFT, LEFT_SOFT);
        await("the about text", () -> BubbleCanvas.activeDialog != null);
        // The message is the dialog text itself, so a failure prints what was shown.
        assertTrue(BubbleCanvas.activeDialog.text, BubbleCanvas.activeDialog.text.indexOf("1.0.0") >= 0);
        assertEquals(-1, BubbleCanvas.activeDialog.text.indexOf('~'));
        press(LEFT_SOFT);
        await("the main menu", () -> BubbleCanvas.activeDialog == null && BubbleCanvas.menuState == 0);
    }

    @Test
    public void f_progressAndNameKept() {
        BubbleCanvas.language = 3;
        LevelGame.levelNumber = 7;
        LevelGame.lives = 2;
        BubbleCanvas.score = 4321;
        LevelGame.saveProgress();
        GameMIDlet.playerName.append("ANNA");
        GameMIDlet.savePlayerName();
        // Zeroing everything between saving and loading makes the asserted values come from
        // storage.
        BubbleCanvas.language = LevelGame.levelNumber = LevelGame.lives = 0;
        BubbleCanvas.score = 0;
        GameMIDlet.playerName.setLength(0);

        LevelGame.loadProgress();
        assertTrue(GameMIDlet.loadPlayerName());
        assertEquals(3, BubbleCanvas.language);
        assertEquals(7, LevelGame.levelNumber);
        assertEquals(2, LevelGame.lives);
        assertEquals(4321, BubbleCanvas.score);
        assertEquals("ANNA", GameMIDlet.playerName.toString());
        // Put back to the first language so later steps see the English menu.
        BubbleCanvas.language = 0;
    }

    @Test
    public void g_exitClosesTheMidlet() {
        // One LEFT from Play wraps to Exit, item 6.
        press(LEFT);
        await("Exit", () -> BubbleCanvas.selectedItem == 6);
        press(LEFT_SOFT);
        // running is only checked after the thread has ended, once the loop can no longer change
        // it.
        await("the game thread's end", () -> !BubbleCanvas.midlet.gameThread.isAlive());
        assertFalse(BubbleCanvas.running);
    }
}

/*
 * Drives the game's menu canvas through the shared emulator and checks private state, read by
 * reflection, or pixels from an off-screen paint. Most tests start from showMenu, so they begin on
 * the main menu with no unlocked stages whatever an earlier test left. Keys go straight to the
 * canvas: 50 moves the selection up, 56 down, -6 chooses the row and -7 goes back, as the
 * assertions show. Progress tests work on the record store named gbtx and read it back through a
 * newly built canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

public class MenuTest {

    @Test
    public void introEndsInTheMainMenuAndAKeySkipsIt() {
        Emulator.start();
        GameCanvas menu = Emulator.menu();
        assertTrue(menu.introDone);
        // screenState 1 is the main menu, the same value the back key returns to from help and
        // from the stage list.
        assertEquals(1, Emulator.get(menu, "screenState"));
        assertEquals(menu, gameMidlet.display.getCurrent());
        // Left alone the intro runs 100 frames of 50 ms; a key jumps to frame 80.
        assertTrue("intro took " + Emulator.introSkipMillis + " ms after the key", Emulator.introSkipMillis < 3000);
    }

    @Test
    public void mainMenuMovesWithinItsFiveRowsAndAnimates() {
        GameCanvas menu = Emulator.showMenu();
        // Up on the first row does not wrap, so the index stays 0; six downs stop on the last of
        // the five rows, index 4.
        menu.keyPressed(50);
        assertEquals(0, Emulator.get(menu, "selectedIndex"));
        for (int i = 0; i < 6; i++) menu.keyPressed(56);
        assertEquals(4, Emulator.get(menu, "selectedIndex"));
        menu.keyPressed(50);
        assertEquals(3, Emulator.get(menu, "selectedIndex"));

        // The animation runs on its own task, so the test captures the start values and polls
        // until both the pillar frame and the first layer's y have changed.
        AnimationTask animator = menu.animator;
        int pillar = animator.pillarFrame;
        short layerY = animator.layer0Y;
        Emulator.await("the menu animation", () -> animator.pillarFrame != pillar && animator.layer0Y != layerY);
        // The sprite beside the menu is the row's own, m3.png.
        assertEquals(0xFFFF50, Emulator.pixel(menu::paint, 90, 190));
    }

    @Test
    public void startWithNoProgressShowsStageOneThenPlaysWithMusic() {
        GameCanvas menu = Emulator.showMenu();
        // musicOn is set on the canvas so that play is expected to start the player, whatever an
        // earlier test left.
        menu.musicOn = true;
        menu.keyPressed(-6);
        StageCanvas stage = Emulator.stage();
        Emulator.settle();
        assertEquals(stage, gameMidlet.display.getCurrent());
        // After the settle the stage canvas is current and in state 7 on stage index 0; play,
        // state 1, follows on its own.
        assertEquals(7, stage.gameState);
        assertEquals(0, Emulator.get(stage, "stageIndex"));
        Emulator.await("play", () -> stage.gameState == 1);
        assertEquals(Player.STARTED, GameCanvas.player.getState());
    }

    @Test
    public void stageChoiceListsUnlockedStagesAndBack() {
        GameCanvas menu = Emulator.showMenu();
        // With maxStage 2 the start row opens the stage list, state 5, instead of going straight
        // into stage one.
        menu.maxStage = 2;
        menu.keyPressed(-6);
        assertEquals(5, Emulator.get(menu, "screenState"));
        String[][] labels = (String[][]) Emulator.get(menu, "menuLabels");
        assertEquals("Stage 1,Stage 2,Stage 3,Back", String.join(",", labels[2]));

        // Three downs reach Back, the fourth row, and choosing it returns to the main menu.
        for (int i = 0; i < 3; i++) menu.keyPressed(56);
        menu.keyPressed(-6);
        assertEquals(1, Emulator.get(menu, "screenState"));

        // Start reopens the list at its top, so one down and a choice begin Stage 2, stage index
        // 1.
        menu.keyPressed(-6);
        menu.keyPressed(56);
        menu.keyPressed(-6);
        Emulator.settle();
        assertEquals(Emulator.stage(), gameMidlet.display.getCurrent());
        assertEquals(1, Emulator.get(Emulator.stage(), "stageIndex"));
        Emulator.await("play", () -> Emulator.stage().gameState == 1);
    }

    @Test
    public void settingsToggleMusicAndItsLabelAndIcon() {
        GameCanvas menu = Emulator.showMenu();
        // The menu is shown again after musicOn is set; one down then selects the settings row,
        // state 2.
        menu.musicOn = true;
        menu.showMenu();
        Emulator.settle();
        menu.keyPressed(56);
        menu.keyPressed(-6);
        assertEquals(2, Emulator.get(menu, "screenState"));
        // The same labels array is checked after each toggle, so the game must update it in place.
        String[][] labels = (String[][]) Emulator.get(menu, "menuLabels");

        menu.keyPressed(-6);
        assertEquals(false, menu.musicOn);
        assertEquals("Off", labels[1][0]);
        // The icon at 100,160 is red while music is off and green once it is on again.
        assertEquals(0xC82828, Emulator.pixel(menu::paint, 100, 160));
        // Back and then start prove that play with music off leaves the player stopped.
        menu.keyPressed(-7);
        menu.keyPressed(-6);
        Emulator.await("play", () -> Emulator.stage().gameState == 1);
        assertNotEquals(Player.STARTED, GameCanvas.player.getState());

        // On the menu again, down, select and select reopen settings and switch the music back on.
        menu.showMenu();
        Emulator.settle();
        menu.keyPressed(56);
        menu.keyPressed(-6);
        menu.keyPressed(-6);
        assertEquals(true, menu.musicOn);
        assertEquals("On", labels[1][0]);
        assertEquals(0x28C828, Emulator.pixel(menu::paint, 100, 160));
    }

    @Test
    public void helpTextIsDrawnAndScrolls() {
        GameCanvas menu = Emulator.showMenu();
        // Two downs reach the help row, state 3; hasBlack looks for drawn text inside the text
        // area.
        menu.keyPressed(56);
        menu.keyPressed(56);
        menu.keyPressed(-6);
        assertEquals(3, Emulator.get(menu, "screenState"));
        assertTrue("no text drawn", hasBlack(menu));

        // Each down moves the text 10 pixels up and each up 10 back: two downs give -20, one up
        // -10.
        menu.keyPressed(56);
        menu.keyPressed(56);
        assertEquals(-20, Emulator.get(menu, "textScroll"));
        menu.keyPressed(50);
        assertEquals(-10, Emulator.get(menu, "textScroll"));
        for (int i = 0; i < 100; i++) menu.keyPressed(56);
        // Scrolling stops once the last line is inside the 75-pixel area.
        Vector lines = (Vector) Emulator.get(menu, "textLines");
        Font font = (Font) Emulator.get(menu, "font");
        // The bottom of the last line is the offset plus the line count times the font height with
        // 2 pixels of spacing; it must sit within one 10-pixel step of 75.
        int last = (int) Emulator.get(menu, "textScroll") + lines.size() * (font.getHeight() + 2);
        assertTrue(last <= 75 && last > 65);

        menu.keyPressed(-7);
        assertEquals(1, Emulator.get(menu, "screenState"));
    }

    @Test
    public void progressIsReadBackAtStartAndNotOverwrittenByAWorseResult() throws Exception {
        GameCanvas menu = Emulator.showMenu();
        // A first launch finds no record and closes the store again, so it can be deleted.
        try {
            RecordStore.deleteRecordStore("gbtx");
        } catch (RecordStoreException e) { }
        // With no store a new canvas reads zero score and stage; that read leaves an empty store,
        // deleted again so the saves below start from nothing.
        assertProgress(0, 0);
        RecordStore.deleteRecordStore("gbtx");

        menu.bestScore = 0;
        // Score and stage are kept as separate maxima: 50 and 1 leave 120 and 3, and 200 with
        // stage 0 raises only the score.
        menu.saveProgress(120, 3);
        assertProgress(120, 3);
        menu.saveProgress(50, 1);
        assertProgress(120, 3);
        menu.saveProgress(200, 0);
        assertProgress(200, 3);
    }

    @Test
    public void wrapTextBreaksAtDelimitersWithin142Pixels() throws Exception {
        GameCanvas menu = Emulator.showMenu();
        Font font = (Font) Emulator.get(menu, "font");
        String text = "one two,three;four!five?six/seven eight nine ten eleven twelve";
        // The trailing newline forces a break, so end must come back as its own last line.
        Vector lines = wrap(menu, text + "\nend");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.size() - 1; i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, font.stringWidth(line) <= 142);
            // Every line but the last of the paragraph ends on one of the break characters, and
            // the joined lines rebuild the text exactly, so no delimiter or space is lost.
            assertTrue(line, i == lines.size() - 2 || ", ;!?/".indexOf(line.charAt(line.length() - 1)) >= 0);
            joined.append(line);
        }
        assertEquals(text, joined.toString());
        assertEquals("end", lines.lastElement());

        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        // A word wider than 142 pixels with no delimiter lands on its own line after an empty one;
        // empty text gives no lines.
        assertEquals("[, " + word + "]", wrap(menu, word).toString());
        assertEquals("[]", wrap(menu, "").toString());
    }

    @Test
    public void stageListScrollsItsWindowPastFiveRows() {
        GameCanvas menu = Emulator.showMenu();
        // Six stages plus Back make seven rows shown five at a time; the window's top moves only
        // when the selection leaves it: row 5 sets it to 1, row 6 to 2, and going up keeps 2 until
        // the selection reaches row 1.
        menu.maxStage = 5;
        menu.keyPressed(-6);
        for (int i = 0; i < 5; i++) menu.keyPressed(56);
        assertEquals(5, Emulator.get(menu, "selectedIndex"));
        assertEquals(1, Emulator.get(menu, "scrollTop"));
        menu.keyPressed(56);
        menu.keyPressed(56);
        assertEquals(6, Emulator.get(menu, "selectedIndex"));
        assertEquals(2, Emulator.get(menu, "scrollTop"));
        for (int i = 0; i < 4; i++) menu.keyPressed(50);
        assertEquals(2, Emulator.get(menu, "scrollTop"));
        menu.keyPressed(50);
        assertEquals(1, Emulator.get(menu, "selectedIndex"));
        assertEquals(1, Emulator.get(menu, "scrollTop"));
        // The highlight bar follows the selection inside the window: row 0 of it.
        assertEquals(0xFFFFFF, Emulator.pixel(menu::paint, 150, 95));
    }

    private static void assertProgress(int bestScore, int maxStage) {
        // A new GameCanvas loads the saved progress as the one at start did; the game's music
        // player is kept.
        Player player = GameCanvas.player;
        java.io.InputStream music = GameCanvas.musicStream;
        // Building a canvas also starts its loop and timer, so both are stopped, and the static
        // player and stream are put back so the running game keeps its music.
        GameCanvas started = new GameCanvas(Emulator.menu().midlet);
        started.running = false;
        started.timer.cancel();
        GameCanvas.player = player;
        GameCanvas.musicStream = music;
        assertEquals(bestScore, started.bestScore);
        assertEquals(maxStage, started.maxStage);
    }

    private static Vector wrap(GameCanvas menu, String text) throws Exception {
        // wrapText is private and leaves its result in textLines, which is read after the
        // reflective call.
        java.lang.reflect.Method wrapText = GameCanvas.class.getDeclaredMethod("wrapText", String.class);
        wrapText.setAccessible(true);
        wrapText.invoke(menu, text);
        return (Vector) Emulator.get(menu, "textLines");
    }

    private static boolean hasBlack(GameCanvas menu) {
        // Scans x 15 to 156 and y 90 to 174 for pure black, with alpha already masked off by
        // screen.
        int[] screen = Emulator.screen(menu::paint);
        for (int y = 90; y < 175; y++) {
            for (int x = 15; x < 157; x++) {
                if (screen[y * 240 + x] == 0) return true;
            }
        }
        return false;
    }
}

/*
 * Drives the screen machine through Game.run, Game.select, Game.answer and key presses. It then
 * checks the screen pair with Game.assertScreen, together with the dialog, cursor and scroll
 * fields of ManagerEngine. Back commands walk a stack of opened screens and end on screen 201.
 * Refusals and confirmations open a dialog over the current screen, and the answer decides whether
 * a command runs. The last test reads the Board and ManagerEngine sources relative to the working
 * directory and demands a loaded text for each numeric id they request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The screen machine, its back stack, the dialogs, the keys and the texts. */
public class ScreensTest {
    @Before
    public void start() {
        Game.newGame();
    }

    @Test
    public void backGoesToTheScreenLeftAndFromTheLastToThePlayView() {
        Game.run(106, 0, 0, 0);
        Game.assertScreen(300, 101);
        // Opens a second screen on top, so one back should return to 300/101 and a second back to
        // 201.
        Game.run(100, 3, 0, 0);
        Game.assertScreen(300, 105);
        Game.run(501, 1, 0, 0);
        Game.assertScreen(300, 101);
        Game.run(501, 1, 0, 0);
        Game.assertScreen(201, 0);
        Game.run(106, 0, 0, 0);
        Game.run(100, 3, 0, 0);
        Game.run(5, 0, 0, 0);
        // A back by five from a deeper stack still lands on 201.
        Game.run(501, 5, 0, 0);
        Game.assertScreen(201, 0);
    }

    @Test
    public void refusalLandsTheMessageOnTheScreenUnderAndOkRebuildsIt() {
        Game.run(106, 0, 0, 0);
        Game.run(100, 3, 0, 0);
        ManagerEngine.money = 100;
        Game.select(101);
        // With 100 money the selection is refused through dialog kind 21 and text 308, while the
        // screen underneath changes from 300/105 to 300/101.
        assertEquals(21, ManagerEngine.dialogKind);
        assertEquals(ManagerEngine.getText(308), ManagerEngine.dialogText);
        Game.assertScreen(300, 101);
        Game.answer(true);
        assertEquals(0, ManagerEngine.dialogKind);
        // Answering must rebuild the rows, so rowsStale is false and the title is room 1's name
        // again.
        assertFalse(ManagerEngine.rowsStale);
        assertEquals(ManagerEngine.roomNames[1], ManagerEngine.menuTitle);
    }

    @Test
    public void confirmRunsItsCommandOnYesOnly() {
        Game.run(106, 0, 0, 0);
        Game.run(100, 3, 0, 0);
        // The arguments are the text id, then the command and argument to run on yes, here a back
        // by one.
        Game.run(20, 60, 501, 1);
        assertEquals(20, ManagerEngine.dialogKind);
        Game.answer(false);
        Game.assertScreen(300, 105);
        Game.run(20, 60, 501, 1);
        Game.answer(true);
        Game.assertScreen(300, 101);
        assertEquals(0, ManagerEngine.dialogKind);
    }

    @Test
    public void keysWalkOpenTheRoomMenuMoveTheCursorAndGoBack() {
        ManagerEngine.pressKey(0, Canvas.LEFT);
        assertEquals(4, ManagerEngine.heldDirection);
        ManagerEngine.heldDirection = 0;
        ManagerEngine.pressKey(0, Canvas.FIRE);
        Game.settle();
        Game.assertScreen(300, 101);
        // Row 0 has command 0 and the cursor starts on the row with command 100, so UP must land
        // on a row with a nonzero command.
        assertEquals(0, ManagerEngine.rowCommand[0]);
        assertEquals(100, ManagerEngine.rowCommand[ManagerEngine.cursor]);
        ManagerEngine.pressKey(0, Canvas.UP);
        assertTrue(ManagerEngine.rowCommand[ManagerEngine.cursor] != 0);
        // Key code -7, given with no game action, returns to 201, and the star key opens 302/101.
        ManagerEngine.pressKey(-7, 0);
        Game.settle();
        Game.assertScreen(201, 0);
        ManagerEngine.pressKey(Canvas.KEY_STAR, 0);
        Game.settle();
        Game.assertScreen(302, 101);
    }

    @Test
    public void downScrollsToTheStaffMembersLastFigureThenWrapsToTheFirstCommand() throws Exception {
        int[] unit = Game.hire();
        Game.run(103, ManagerEngine.indexOfObject(unit), 0, 0);
        Game.assertScreen(306, 101);
        int last = ManagerEngine.rowCount - 1;
        assertEquals(0, ManagerEngine.rowCommand[last]);
        for (int i = 0; i < last; i++) {
            ManagerEngine.pressKey(0, Canvas.DOWN);
            // scrollTop is checked after drawing, so the menu is drawn after each step.
            Game.drawMenu();
        }
        assertEquals(last, ManagerEngine.cursor);
        assertTrue(ManagerEngine.scrollTop > Game.row(104));
        // FIRE on the last row, whose command is 0, must leave screen 306/101 in place.
        ManagerEngine.pressKey(0, Canvas.FIRE);
        Game.settle();
        Game.assertScreen(306, 101);
        ManagerEngine.pressKey(0, Canvas.DOWN);
        Game.drawMenu();
        // One more DOWN wraps to the row with command 113 and scrolls back to the top.
        assertEquals(Game.row(113), ManagerEngine.cursor);
        assertEquals(0, ManagerEngine.scrollTop);
    }

    @Test
    public void mainMenuOffersContinueOnlyWithASaveAndStartUpAsksWhenSoundIsOn() {
        Game.toMainMenu();
        assertEquals(-1, Game.row(2));
        // With settings[0] set, the rebuilt main menu gains row 2.
        ManagerEngine.settings[0] = 1;
        Game.run(501, 0, 0, 0);
        assertTrue(Game.row(2) >= 0);
        ManagerEngine.settings[2] = 1;
        // Runs the start-up thread in place with music on. It should leave level 2 with hudPending
        // clear, and answering with 10 turns music off and sets finished.
        new MusicStartThread().run();
        Game.settle();
        assertEquals(2, ManagerEngine.currentLevel);
        assertFalse(ManagerEngine.hudPending);
        Game.select(10);
        assertEquals(0, ManagerEngine.settings[2]);
        assertTrue(ManagerEngine.finished);
    }

    @Test
    public void everyTextTheCodeAsksForIsServedWithItsPlaceholders() throws Exception {
        String code = "";
        for (String file : new String[] {"Board", "ManagerEngine"}) {
            FileInputStream in = new FileInputStream("src/main/java/" + file + ".java");
            code += new String(ManagerEngine.readAll(in), "UTF-8");
        }
        // Group 2 catches the text id that follows getText(, executeCommand(20, or
        // executeCommand(21, and also the third argument of executeCommand(21, N, when a number
        // follows there.
        Matcher m = Pattern.compile("(getText\\(|executeCommand\\(2[01], |executeCommand\\(21, \\d+, )(\\d+)").matcher(code);
        while (m.find()) {
            int id = Integer.parseInt(m.group(2));
            // Ids 512 and 513 are left out of this check, and 512 is filled by setString further
            // down.
            if (id < 512 || id > 513) {
                assertNotNull("text " + id, ManagerEngine.texts[id]);
            }
        }
        assertTrue(ManagerEngine.getText(55).indexOf("<n>") >= 0 && ManagerEngine.getText(55).indexOf("<v>") >= 0);
        assertTrue(ManagerEngine.getText(377).indexOf("<cash>") >= 0 && ManagerEngine.getText(377).indexOf("<saturation>") >= 0);
        // the sale's price stands as it is paid, with no digit after it
        String sell = ManagerEngine.getText(397);
        // indexOf gives -1 when the placeholder is missing, which makes end 5, so end >= 6 also
        // proves <cash> is present. For example, "x <cash>" gives end 8, its length.
        int end = sell.indexOf("<cash>") + 6;
        assertTrue(sell, end >= 6 && (end == sell.length() || !Character.isDigit(sell.charAt(end))));
        ManagerEngine.setString(512, "a");
        assertEquals("a", ManagerEngine.getText(512));
        assertEquals("x 5 y", ManagerEngine.replaceFirst("x <v> y", "<v>", "5"));
    }
}

/*
 * Types, moves, edits, saves and leaves the source editor by calling GraphicEditWindow's key and
 * command handlers directly. Each test opens a fresh .mpsrc through the file window's
 * "Редактировать" and works it with short presses, long presses (press, repeat, release) and menu
 * items. It then checks the editor's line vector, its cursor fields or the saved file. close runs
 * after each test so that the next test starts from file window 0.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The editor through its own key and command handlers, with the Siemens key codes it reads.
 */
public class EditorTest {
    /**
     * Negative codes the editor handles for the arrows, the two soft keys and the call and end
     * keys; digits, * and # use the standard Canvas codes.
     */
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, LEFT_SOFT = -1, RIGHT_SOFT = -4, CALL = -11, END = -12;

    /**
     * Set by edit and awaitEditor; JUnit makes a new instance for each test, so it never carries
     * over between tests.
     */
    GraphicEditWindow editor;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(true);
    }

    /** Leaves the editor by the end key. */
    @After
    public void close() throws Exception {
        // Only a test that ends still inside the editor needs this; tests that already left it
        // skip it.
        if (Phone.screen() == editor) {
            key(END);
            // Waits for the folder so that the next test's edit finds the file window ready.
            Phone.fileWindow(0);
        }
    }

    /** Opens a source holding this text with "Редактировать". */
    void edit(String name, String text) throws Exception {
        Phone.write(name, text);
        Phone.onEntry(name, "Редактировать", 14);
        awaitEditor();
    }

    void awaitEditor() throws InterruptedException {
        editor = Phone.awaitEditor();
    }

    void key(int k) {
        Phone.key(editor, k);
    }

    void hold(int k) {
        Phone.hold(editor, k);
    }

    /** Types digit keys, then pauses so the last letter is committed. */
    void type(int... digits) throws InterruptedException {
        for (int d : digits) key(Canvas.KEY_NUM0 + d);
        // Without the pause the next digit on the same key would go on cycling the same letter;
        // type(2); type(2) gives two letters.
        Thread.sleep(800);
    }

    void menu(int item) throws InterruptedException {
        Phone.menu(editor, item);
    }

    String text() {
        StringBuilder text = new StringBuilder();
        // Joins the lines with '\n', so a one-line text reads back with no line break.
        for (int i = 0; i < editor.strings.size(); i++) text.append(i > 0 ? "\n" : "").append(editor.strings.elementAt(i));
        return text.toString();
    }

    @Test
    public void multiTapTypesLatinAndCyrillicLetters() throws Exception {
        edit("typing.mpsrc", "");
        type(2, 2);
        type(3);
        // Six presses of 9 end on a Cyrillic letter, while two presses of 2 gave a Latin one.
        type(9, 9, 9, 9, 9, 9);
        // 4 gets no pause and 5 follows at once, yet g still appears: pressing another key commits
        // the pending letter.
        key(Canvas.KEY_NUM4);
        type(5, 5);
        assertEquals("bdыgk", text());
    }

    @Test
    public void poundChangesCaseForOneLetterOrUntilChangedAgain() throws Exception {
        edit("case.mpsrc", "");
        // One # raises only the next letter, so the second 2 types a lowercase a again.
        key(Canvas.KEY_POUND);
        type(2);
        type(2);
        // Two # in a row keep capitals on through G and the five-press А, until the next # turns
        // them off for the final a.
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_POUND);
        type(4);
        type(2, 2, 2, 2, 2);
        key(Canvas.KEY_POUND);
        type(2);
        assertEquals("AaGАa", text());
    }

    @Test
    public void keyOneGivesASpaceAndANewLineKeepingTheIndent() throws Exception {
        edit("indent.mpsrc", "  ab");
        // From column 0 a held # goes to the line's end, after "ab"; from any other column it goes
        // to 0, as the arrows test shows.
        hold(Canvas.KEY_POUND);
        // One 1 types a space; two presses of 1 start a new line with the same two-space indent.
        type(1);
        type(1, 1);
        type(2);
        assertEquals("  ab \n  a", text());
        assertEquals(1, editor.cursory);
        assertEquals(3, editor.cursorx);
    }

    @Test
    public void arrowsMoveAndLeftSoftErases() throws Exception {
        edit("cursor.mpsrc", "one two\nthree");
        key(RIGHT);
        assertEquals(1, editor.cursorx);
        // A held right arrow jumps from column 1 of "one two" to 4, the start of "two".
        hold(RIGHT);
        assertEquals(4, editor.cursorx);
        // Held # goes from column 4 to 0, and from 0 to the end, 7.
        hold(Canvas.KEY_POUND);
        assertEquals(0, editor.cursorx);
        hold(Canvas.KEY_POUND);
        assertEquals(7, editor.cursorx);
        // Moving down to the five-letter "three" clamps column 7 to 5.
        key(DOWN);
        assertEquals(1, editor.cursory);
        assertEquals(5, editor.cursorx);
        hold(UP);
        assertEquals(0, editor.cursory);
        assertEquals(0, editor.cursorx);
        hold(Canvas.KEY_POUND);
        // Held left from the end, 7, goes back to 3, right after "one".
        hold(LEFT);
        assertEquals(3, editor.cursorx);
        // The left soft key erases the e before the cursor; held, it erases the rest of "one"
        // before the cursor.
        key(LEFT_SOFT);
        assertEquals("on two\nthree", text());
        hold(LEFT_SOFT);
        assertEquals(" two\nthree", text());
        hold(DOWN);
        assertEquals(1, editor.cursory);
        assertEquals(5, editor.cursorx);
        // Column 5 less two is 3, so the erase removes the r of "three".
        key(LEFT);
        key(LEFT);
        key(LEFT_SOFT);
        assertEquals(" two\nthee", text());
        hold(Canvas.KEY_POUND);
        // At column 0 the erase joins the line onto the one above, leaving the cursor at the join,
        // 4, the length of " two".
        key(LEFT_SOFT);
        assertEquals(" twothee", text());
        assertEquals(4, editor.cursorx);
    }

    @Test
    public void symbolTableInsertsTheChosenCharacter() throws Exception {
        edit("symbols.mpsrc", "");
        key(Canvas.KEY_STAR);
        assertTrue(editor.symboltable);
        // Stepping down '@' / tablexnum rows and right '@' % tablexnum columns reaches index 64,
        // the code of '@'; with 10 per row that is 6 downs and 4 rights.
        for (int i = 0; i < '@' / editor.tablexnum; i++) key(DOWN);
        for (int i = 0; i < '@' % editor.tablexnum; i++) key(RIGHT);
        // Right then left must come back to the same cell.
        key(RIGHT);
        key(LEFT);
        assertEquals('@', editor.tableposition);
        // The right soft key closes the table; the one '@' checked at the end is the only
        // character this test adds.
        key(RIGHT_SOFT);
        assertFalse(editor.symboltable);
        key(Canvas.KEY_STAR);
        key(RIGHT);
        key(LEFT_SOFT);
        assertFalse("the left soft key closes the table", editor.symboltable);
        assertEquals("@", text());
        assertEquals(1, editor.cursorx);
    }

    @Test
    public void heldStarMarksLinesToCopyPasteAndClear() throws Exception {
        edit("block.mpsrc", "l1\nl2\nl3");
        hold(Canvas.KEY_STAR);
        key(DOWN);
        menu(0);
        assertFalse(editor.selectmode);
        key(DOWN);
        // Item 1 pastes the copied lines above the cursor's line, l3.
        menu(1);
        assertEquals("l1\nl2\nl1\nl2\nl3", text());
        key(UP);
        hold(Canvas.KEY_STAR);
        key(UP);
        // Item 2 clears the marked lines; the text is back to three lines and the next check finds
        // the cursor on l3.
        menu(2);
        assertEquals("l1\nl2\nl3", text());
        assertEquals("l3", editor.strings.elementAt(editor.cursory));
        key(UP);
        hold(Canvas.KEY_STAR);
        key(DOWN);
        // This time the marked lines, l2 and l3, are the last ones.
        hold(Canvas.KEY_POUND);
        menu(2);
        type(2);
        assertEquals("clearing the last lines leaves the cursor on the new last line", "l1a", text());
        // Clearing again with no new mark empties the whole text.
        menu(2);
        assertEquals("", text());
    }

    @Test
    public void saveReloadAndSaveAs() throws Exception {
        edit("save.mpsrc", "начало");
        hold(Canvas.KEY_POUND);
        // Seven presses of 8 end on ш, typed at the line's end.
        type(8, 8, 8, 8, 8, 8, 8);
        // The call key saves the file in place, and so does menu item 3 below.
        key(CALL);
        assertEquals("началош", Phone.read("save.mpsrc"));
        type(2);
        menu(3);
        assertEquals("началошa", Phone.read("save.mpsrc"));
        type(3);
        // Item 6 reloads after a warning; confirming with "Загр" drops the unsaved d.
        menu(6);
        Displayable confirm = Phone.await("Внимание");
        assertEquals("Все несохраненные данные пропадут!", Phone.text(confirm));
        Phone.press(confirm, "Загр", Command.OK, 1);
        awaitEditor();
        assertEquals("началошa", text());
        // Item 5 saves under a new path typed with its drive.
        menu(5);
        Phone.answer(Phone.await("Сохранить как"), "A:/copy.mpsrc");
        awaitEditor();
        assertEquals("началошa", Phone.read("copy.mpsrc"));
        // The g lands at column 0, where the cursor sits after the reload and save-as, and the
        // call key still writes save.mpsrc, not the copy.
        type(4);
        key(CALL);
        assertEquals("the editor keeps its own file", "gначалошa", Phone.read("save.mpsrc"));
    }

    @Test
    public void compileFromTheMenuSavesAndCompiles() throws Exception {
        edit("menu.mpsrc", "end");
        hold(Canvas.KEY_POUND);
        // The '.' typed by 0 is still pending when item 4 runs, and the saved file shows it was
        // committed before saving.
        key(Canvas.KEY_NUM0);
        menu(4);
        Displayable alert = Phone.await("Успешно");
        Phone.press(alert, "Ок", Command.OK, 0);
        awaitEditor();
        assertEquals("end.", Phone.read("menu.mpsrc"));
        assertTrue(Files.exists(Phone.drive.resolve("menu.mpa")));
    }

    @Test
    public void windowsLeaveTheEditorAndComeBackToIt() throws Exception {
        edit("windows.mpsrc", "x");
        GraphicEditWindow first = editor;
        // Items 7, 9 and 8 each lead to file window 1, and the window commands there return to the
        // same editor object.
        menu(7);
        Phone.command(Phone.fileWindow(1), "Пред. окно", 16);
        awaitEditor();
        assertSame(first, editor);
        menu(9);
        Phone.command(Phone.fileWindow(1), "След. окно", 17);
        awaitEditor();
        menu(8);
        Phone.command(Phone.fileWindow(1), "Закрыть окно", 19);
        awaitEditor();
        assertSame(first, editor);
    }

    @Test
    public void closeAndTheEndKeyReturnToTheFolder() throws Exception {
        edit("close.mpsrc", "x");
        // Item 11 asks before closing; "Закр" at priority 1 confirms.
        menu(11);
        Phone.press(Phone.await("Внимание"), "Закр", Command.OK, 1);
        assertTrue(Phone.listed(Phone.fileWindow(0), "close.mpsrc"));
        edit("close.mpsrc", "x");
        // The end key goes straight back to the folder; a question here would make the wait for
        // window 0 fail.
        key(END);
        assertTrue(Phone.listed(Phone.fileWindow(0), "close.mpsrc"));
    }
}

/*
 * Walks a user through the file window on a phone without JSR-75, checking every step against the
 * drive folder through Phone helpers. It seeds two files, opens src, creates a file and a folder,
 * renames, then deletes with confirmation. It then edits demo.mpsrc in the graphic editor and
 * builds demo.mpa from menu item 4. Each action replaces the list, so the test fetches
 * fileWindow(0) again before reading it.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file jobs on the Siemens phone: no JSR-75, so the program works through FileM10.
 */
public class SiemensTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
    }

    @Test
    public void fileJobsRunThroughFileM10() throws Exception {
        // Every later step relies on File.fs being FileM10.
        assertTrue(File.fs instanceof FileM10);
        Phone.write("src/demo.mpsrc", "end");
        Phone.write("zeta.txt", "x");
        List root = Phone.root();
        // Folders come first and carry a trailing '/'.
        assertArrayEquals(new String[]{"src/", "zeta.txt"}, Phone.rows(root));

        Phone.open(root, "src/");
        List src = Phone.fileWindow(0);
        assertArrayEquals(new String[]{"demo.mpsrc"}, Phone.rows(src));
        Phone.command(src, "Создать", 11);
        Phone.answer(Phone.await("Создать"), "new.mpsrc");
        src = Phone.fileWindow(0);
        assertEquals(0, Files.size(Phone.drive.resolve("src/new.mpsrc")));
        // A name ending in '/' makes a folder; a plain name makes an empty file.
        Phone.command(src, "Создать", 11);
        Phone.answer(Phone.await("Создать"), "lib/");
        src = Phone.fileWindow(0);
        assertTrue(Files.isDirectory(Phone.drive.resolve("src/lib")));
        Phone.select(src, "new.mpsrc");
        Phone.command(src, "Переименовать", 13);
        Phone.answer(Phone.await("Переименовать"), "old.mpsrc");
        src = Phone.fileWindow(0);
        // Folders stay ahead of files, and each group is in name order.
        assertArrayEquals(new String[]{"lib/", "demo.mpsrc", "old.mpsrc"}, Phone.rows(src));
        Phone.select(src, "old.mpsrc");
        Phone.command(src, "Удалить", 12);
        // Deletion only happens once the confirmation is answered "Да".
        Phone.press(Phone.await("Подтвердите"), "Да", Command.OK, 1);
        src = Phone.fileWindow(0);
        assertArrayEquals(new String[]{"lib/", "demo.mpsrc"}, Phone.rows(src));

        Phone.select(src, "demo.mpsrc");
        Phone.command(src, "Редактировать", 14);
        GraphicEditWindow editor = Phone.awaitEditor();
        Phone.hold(editor, Canvas.KEY_POUND);
        Phone.key(editor, Canvas.KEY_NUM0);
        Phone.key(editor, -11);
        // The file already holds "end." before any menu action.
        assertEquals("end.", Phone.read("src/demo.mpsrc"));
        Phone.menu(editor, 4);
        Displayable alert = Phone.await("Успешно");
        Phone.press(alert, "Ок", Command.OK, 0);
        // the block count, four empty functions, the closing block
        assertEquals(4 + 4 * 14 + 8, Files.size(Phone.drive.resolve("src/demo.mpa")));
        editor = Phone.awaitEditor();
        // After key -12, the file window must list the built demo.mpa.
        editor.keyPressed(-12);
        assertTrue(Phone.listed(Phone.fileWindow(0), "demo.mpa"));
    }
}

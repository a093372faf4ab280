/*
 * Works each command of the file window on the JSR-75 phone and checks both the list it shows and
 * the files in the drive folder. Commands are pressed through Phone by label and priority, and
 * each test waits for file window 0 again before it ends, so the next one starts there. The
 * methods run in name order on one phone started once. The drive is not emptied between them, so
 * files from earlier tests stay. zExit runs last because it ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The file window's jobs on a phone with JSR-75, as a user does them; "Выход" runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileWindowTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(true);
    }

    @Test
    public void browseOpensAFolderAndGoesUp() throws Exception {
        // Writing under src/ creates the folder, which the root lists with a trailing '/'.
        Phone.write("src/demo.mpsrc", "end.");
        List root = Phone.root();
        assertTrue(Phone.listed(root, "src/"));
        Phone.open(root, "src/");
        // Opening a folder keeps the window's number; the list shows names without the folder
        // path.
        List src = Phone.fileWindow(0);
        assertArrayEquals(new String[]{"demo.mpsrc"}, Phone.rows(src));
        // Вверх goes back to the parent, here the root.
        Phone.command(src, "Вверх", 10);
        assertTrue(Phone.listed(Phone.fileWindow(0), "src/"));
    }

    @Test
    public void copyAndAppendKeepTheWholeContent() throws Exception {
        // 5000 copies of 'x': the zeros of a fresh char array, replaced.
        String text = new String(new char[5000]).replace('\0', 'x');
        Phone.write("big.txt", text);
        Phone.write("small.txt", "old");
        FilePDA fs = (FilePDA) File.fs;
        // The longer file replaces all of the shorter one's "old" content.
        fs.copy("A:/big.txt", "A:/small.txt");
        assertEquals(text, Phone.read("small.txt"));
        // debugWrite adds to the end of the file rather than replacing it.
        fs.debugWrite("A:/small.txt", "end");
        assertEquals(text + "end", Phone.read("small.txt"));
    }

    @Test
    public void createMakesAnEmptyFileOrAFolder() throws Exception {
        // A name without '/' makes a 0-byte file; "lib/" makes a folder, listed with its slash.
        Phone.command(Phone.fileWindow(0), "Создать", 11);
        Phone.answer(Phone.await("Создать"), "new.mpsrc");
        assertTrue(Phone.listed(Phone.fileWindow(0), "new.mpsrc"));
        assertEquals(0, Files.size(Phone.drive.resolve("new.mpsrc")));
        Phone.command(Phone.fileWindow(0), "Создать", 11);
        Phone.answer(Phone.await("Создать"), "lib/");
        assertTrue(Phone.listed(Phone.fileWindow(0), "lib/"));
        assertTrue(Files.isDirectory(Phone.drive.resolve("lib")));
    }

    @Test
    public void deleteAsksAndRemovesTheEntry() throws Exception {
        Phone.write("old.txt", "x");
        Phone.onEntry("old.txt", "Удалить", 12);
        Displayable confirm = Phone.await("Подтвердите");
        // The question names the command and the entry on two lines.
        assertEquals("Удалить\nold.txt", Phone.text(confirm));
        // Нет, a SCREEN command at priority 0, leaves the file in place; Да, OK at priority 1,
        // deletes it.
        Phone.press(confirm, "Нет", Command.SCREEN, 0);
        List root = Phone.fileWindow(0);
        assertTrue(Files.exists(Phone.drive.resolve("old.txt")));
        // The second time the entry is selected on the list already shown, not on a refreshed
        // root.
        Phone.select(root, "old.txt");
        Phone.command(root, "Удалить", 12);
        Phone.press(Phone.await("Подтвердите"), "Да", Command.OK, 1);
        assertFalse(Phone.listed(Phone.fileWindow(0), "old.txt"));
        assertFalse(Files.exists(Phone.drive.resolve("old.txt")));
    }

    @Test
    public void editOpensOnlyMpsrcFiles() throws Exception {
        Phone.write("notes.txt", "x");
        Phone.onEntry("notes.txt", "Редактировать", 14);
        Displayable alert = Phone.await("Ошибка");
        assertEquals("Редактировать можно только .mpsrc файлы", Phone.text(alert));
        Phone.press(alert, "Ок", Command.OK, 0);
        // Opening the entry directly refuses a .txt file with the same message as the command.
        Phone.open(Phone.fileWindow(0), "notes.txt");
        alert = Phone.await("Ошибка");
        assertEquals("Редактировать можно только .mpsrc файлы", Phone.text(alert));
        Phone.press(alert, "Ок", Command.OK, 0);
        // Waits for the window so that the next test starts from it.
        Phone.fileWindow(0);
    }

    @Test
    public void informationShowsTheAboutText() throws Exception {
        Phone.command(Phone.fileWindow(0), "Информация", 20);
        Displayable about = Phone.await("Информация");
        assertTrue(Phone.text(about).contains("Версия: 1.0"));
        Phone.press(about, "Назад", Command.OK, 0);
        Phone.fileWindow(0);
    }

    @Test
    public void renameChangesFileAndFolderNames() throws Exception {
        Phone.write("a.mpsrc", "end.");
        Files.createDirectories(Phone.drive.resolve("dir"));
        Phone.onEntry("a.mpsrc", "Переименовать", 13);
        Displayable prompt = Phone.await("Переименовать");
        // The prompt's text field starts out holding the entry's current name.
        assertEquals("a.mpsrc", ((TextField) ((Form) prompt).get(1)).getString());
        Phone.answer(prompt, "b.mpsrc");
        List root = Phone.fileWindow(0);
        assertEquals("end.", Phone.read("b.mpsrc"));
        assertFalse(Files.exists(Phone.drive.resolve("a.mpsrc")));
        Phone.select(root, "dir/");
        Phone.command(root, "Переименовать", 13);
        // Folders are renamed with their trailing '/'.
        Phone.answer(Phone.await("Переименовать"), "folder/");
        assertTrue(Phone.listed(Phone.fileWindow(0), "folder/"));
        assertTrue(Files.isDirectory(Phone.drive.resolve("folder")));
    }

    @Test
    public void windowsOpenSwitchAndClose() throws Exception {
        Phone.command(Phone.fileWindow(0), "Новое окно", 18);
        Phone.command(Phone.fileWindow(1), "Новое окно", 18);
        // With windows 0 to 2 open, Next from 2 wraps to 0, Prev from 0 wraps to 2, and Prev again
        // goes to 1.
        Phone.command(Phone.fileWindow(2), "След. окно", 17);
        Phone.command(Phone.fileWindow(0), "Пред. окно", 16);
        Phone.command(Phone.fileWindow(2), "Пред. окно", 16);
        // After window 1 of three closes, a window titled [1] shows again; closing that one leaves
        // window 0.
        Phone.command(Phone.fileWindow(1), "Закрыть окно", 19);
        Phone.command(Phone.fileWindow(1), "Закрыть окно", 19);
        List last = Phone.fileWindow(0);
        // The last window refuses to close.
        Phone.command(last, "Закрыть окно", 19);
        Displayable alert = Phone.await("Извините");
        assertEquals("нельзя закрывать последнее окно", Phone.text(alert));
        Phone.press(alert, "Ок", Command.OK, 0);
        Phone.fileWindow(0);
    }

    @Test
    public void zExitEndsTheMidlet() throws Exception {
        assertNotNull(MIDletBridge.getMIDletContext(MPCompiler.current));
        Phone.command(Phone.fileWindow(0), "Выход", 21);
        // destroyed waits for the phone to drop the MIDlet's context.
        assertTrue("the MIDlet is destroyed", Phone.destroyed());
    }
}

/*
 * Checks the help that the editor's menu opens, and what the MIDlet does when the phone pauses and
 * resumes it. The class boots the phone once and opens an editor on help.mpsrc, whose Foo.bar()
 * makes compiling fail; both tests use that editor. They run in name order, so help is browsed
 * first and the pause test, which ends the MIDlet, runs last.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * "FAQ Язык" from the editor's menu, and pauseApp and startApp as the phone calls them; the MIDlet
 * ends last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpAndPauseTest {
    /**
     * Shared by both tests and set once in start.
     */
    static GraphicEditWindow editor;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(true);
        Phone.write("help.mpsrc", "void start();\n{\n  Foo.bar();\n}\nend.\n");
        Phone.onEntry("help.mpsrc", "Редактировать", 14);
        editor = Phone.awaitEditor();
    }

    /**
     * Minimizing (pauseApp) or restoring (startApp) the phone's window: the phone calls the MIDlet
     * on the AWT event thread, and the call must return.
     */
    static void window(boolean restore) throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // The call runs in a FutureTask on the AWT event thread, started from a helper thread, so
        // the test thread can give up after 5 s if the call never returns.
        FutureTask<Object> call = new FutureTask<>(() -> {
            if (restore) access.startApp();
            else access.pauseApp();
            return null;
        });
        new Thread(() -> {
            try {
                // The task keeps any exception from the call and get rethrows it, so the helper
                // can drop its own.
                EventQueue.invokeAndWait(call);
            } catch (Exception e) {
            }
        }).start();
        call.get(5, TimeUnit.SECONDS);
    }

    static void back(Displayable list) {
        // Назад is a SCREEN command at priority 1 on the help lists.
        Phone.press(list, "Назад", Command.SCREEN, 1);
    }

    @Test
    public void helpShowsItsTopicsTextsTypesAndSignatures() throws Exception {
        // Menu item 10 opens the topics list.
        Phone.menu(editor, 10);
        String[] texts = {MPC.lst1, MPC.lst2, MPC.lst3};
        for (int topic = 0; topic < 3; topic++) {
            // await skips screens already pressed, so each round needs a freshly shown topics
            // list.
            List topics = (List) Phone.await("FAQ Язык");
            assertArrayEquals(MPC.lst0, Phone.rows(topics));
            Phone.open(topics, MPC.lst0[topic]);
            Displayable text = Phone.await(MPC.lst0[topic]);
            assertEquals(texts[topic], Phone.text(text));
            Phone.press(text, "Ок", Command.OK, 0);
        }
        Phone.open((List) Phone.await("FAQ Язык"), "Структура STDLIB");
        List types = (List) Phone.await("Типы STDLIB");
        // Type rows read as their number and name.
        assertEquals("0 System", types.getString(0));
        Phone.open(types, "3 int");
        List members = (List) Phone.await("Типы STDLIB");
        assertEquals("fields first, as negative ids", Arrays.asList("-2 MIN_VALUE", "-1 MAX_VALUE", "1 toObject"),
                Arrays.asList(Phone.rows(members)).subList(0, 3));
        back(members);
        Phone.open((List) Phone.await("Типы STDLIB"), "11 Thread");
        Phone.open((List) Phone.await("Типы STDLIB"), "3 sleep");
        Displayable signature = Phone.await("Метод");
        // The method screen gives the type and method numbers, then the signature.
        assertEquals("11 3\nvoid Thread.sleep(long);", Phone.text(signature));
        Phone.press(signature, "Ок", Command.OK, 0);
        // Three backs climb past the member list, the type list and the topics to the same editor.
        back(Phone.await("Типы STDLIB"));
        back(Phone.await("Типы STDLIB"));
        back(Phone.await("FAQ Язык"));
        assertSame(editor, Phone.awaitEditor());
    }

    @Test
    public void pauseNamesTheCompileStageThenGoesOnOrEnds() throws Exception {
        // lib/x.mpsrc is there to check later that the file window still opens folders after the
        // pause.
        Phone.write("lib/x.mpsrc", "end.");
        // Compiling the help source fails inside start, the stage that the pause question names
        // below.
        Phone.menu(editor, 4);
        Phone.press(Phone.await("!! Ошибка !!"), "Ок", Command.OK, 0);
        // -12 is the end key, which leaves the editor for file window 0.
        Phone.awaitEditor().keyPressed(-12);
        Phone.fileWindow(0);

        window(false);
        window(true);
        Displayable question = Phone.await("Прерывание");
        assertEquals("Компиляция была прервана на этапе 'Компиляция функции start'. Продолжить?", Phone.text(question));
        // Да goes on, and the file window still opens folders and goes up.
        Phone.press(question, "Да", Command.OK, 1);
        Phone.open(Phone.fileWindow(0), "lib/");
        assertArrayEquals(new String[]{"x.mpsrc"}, Phone.rows(Phone.fileWindow(0)));
        Phone.command(Phone.fileWindow(0), "Вверх", 10);
        assertTrue(Phone.listed(Phone.fileWindow(0), "lib/"));

        window(false);
        // Answering Нет ends the MIDlet.
        Phone.press(Phone.await("Прерывание"), "Нет", Command.SCREEN, 0);
        assertTrue("the MIDlet is destroyed", Phone.destroyed());
    }
}

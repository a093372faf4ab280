import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless phone and acts as its user. The phone's
 * drive A: is the JSR-75 root 0: under user.home, which the build points at target/phone-test.
 */
public class Phone {
    /**
     * JSR-75 root "0:" is what the program calls A:.
     */
    static final Path drive = Paths.get(System.getProperty("user.home"), ".microemulator", "filesystem", "0:");

    /** Screens already acted on: waiting for a screen skips them, since the MIDlet shows new ones. */
    static final Map<Displayable, Boolean> used = new IdentityHashMap<>();

    /** Starts the phone on an empty drive, with JSR-75 or without it (the Siemens phone). */
    static void start(boolean jsr75) throws Exception {
        if (Files.exists(drive))
            try (Stream<Path> files = Files.walk(drive)) {
                // Reverse order puts every path after its children, so folders are empty when
                // their turn comes.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        Files.createDirectories(drive);
        // --impl adds JSR-75, making File pick FilePDA. Without it the program uses FileM10.
        String[] args = jsr75
                ? new String[]{"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "MPCompiler"}
                : new String[]{"--usesystemclassloader", "MPCompiler"};
        Thread phone = new Thread(() -> org.microemu.app.Headless.main(args));
        // A daemon thread, so the JVM can end while the emulator still runs.
        phone.setDaemon(true);
        phone.start();
        // Returns only once the first file window shows.
        fileWindow(0);
    }

    /** Polls every 20 ms, at most 6 s, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 300 × 20 ms. On timeout it returns quietly and the caller's own check fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(20);
    }

    static Displayable screen() {
        return MPCompiler.current == null ? null : Display.getDisplay(MPCompiler.current).getCurrent();
    }

    /** Waits for a screen not acted on yet with one of these titles. */
    static Displayable await(String... titles) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Displayable d = screen();
            // press() marks a screen as used, so after a command the same title must come from a
            // newly built screen. That is how a later fileWindow(n) waits for the result.
            if (d != null && !used.containsKey(d) && Arrays.asList(titles).contains(d.getTitle())) return d;
            Thread.sleep(20);
        }
        throw new AssertionError("no screen " + Arrays.toString(titles) + ", showing "
                + (screen() == null ? null : screen().getTitle()));
    }

    static List fileWindow(int number) throws InterruptedException {
        return (List) await("Окно ФС [" + number + "]");
    }

    /**
     * Presses a command of the screen, handed to its listener as the phone does; DisplayLib tells
     * commands apart by priority.
     */
    static void press(Displayable screen, String label, int type, int priority) {
        used.put(screen, true);
        MIDletBridge.getMIDletAccess(MPCompiler.current).getDisplayAccess()
                .commandAction(new Command(label, type, priority), screen);
    }

    /** Presses one of the file window's commands, e.g. "Создать" with priority 11. */
    static void command(List window, String label, int priority) {
        press(window, label, label.equals("Вверх") ? Command.BACK : Command.SCREEN, priority);
    }

    /** The drive's root listed anew: "Вверх" at the root lists it again. */
    static List root() throws InterruptedException {
        // onEntry relies on this to see files written straight to the drive after the list was
        // built.
        command(fileWindow(0), "Вверх", 10);
        return fileWindow(0);
    }

    /** Selects an entry of the refreshed root and presses a file window command on it. */
    static void onEntry(String entry, String label, int priority) throws InterruptedException {
        List root = root();
        select(root, entry);
        command(root, label, priority);
    }

    /** Selects a row by its text and presses the list's own select command. */
    static void open(List window, String entry) {
        select(window, entry);
        // An empty label with priority 0 stands for the list's select command.
        press(window, "", Command.SCREEN, 0);
    }

    static void select(List window, String entry) {
        window.setSelectedIndex(indexOf(window, entry), true);
    }

    static int indexOf(List list, String entry) {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry)) return i;
        throw new AssertionError(entry + " is not listed in " + list.getTitle());
    }

    static boolean listed(List list, String entry) {
        return Arrays.asList(rows(list)).contains(entry);
    }

    static String[] rows(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) rows[i] = list.getString(i);
        return rows;
    }

    /** The text of a DisplayLib alert or confirm form. */
    static String text(Displayable form) {
        // DisplayLib puts the text in item 0. A prompt's field is item 1.
        return ((StringItem) ((Form) form).get(0)).getText();
    }

    /** Answers a DisplayLib.prompt with a text ("Ок", priority 0). */
    static void answer(Displayable prompt, String text) {
        ((TextField) ((Form) prompt).get(1)).setString(text);
        press(prompt, "Ок", Command.SCREEN, 0);
    }

    static GraphicEditWindow awaitEditor() throws InterruptedException {
        waitUntil(() -> screen() instanceof GraphicEditWindow);
        return (GraphicEditWindow) screen();
    }

    /** Opens the editor's menu with the right soft key and chooses an item. */
    static void menu(GraphicEditWindow editor, int item) throws InterruptedException {
        // -4 is the right soft key.
        key(editor, -4);
        waitUntil(() -> screen() == editor.menulist);
        editor.menulist.setSelectedIndex(item, true);
        // The choice goes straight to the editor's handler, as the phone would pass it.
        editor.commandAction(List.SELECT_COMMAND, editor.menulist);
        // the editor leaves its menu once the item's work is done
        waitUntil(() -> screen() != editor.menulist);
    }

    /** A short press of one of the editor's keys. */
    static void key(GraphicEditWindow editor, int k) {
        editor.keyPressed(k);
        editor.keyReleased(k);
    }

    /** A long press: the key repeats before it is released. */
    static void hold(GraphicEditWindow editor, int k) {
        // Pressed, repeated, released is what the editor takes as a long press.
        editor.keyPressed(k);
        editor.keyRepeated(k);
        editor.keyReleased(k);
    }

    /** Waits for the phone to end the MIDlet. */
    static boolean destroyed() throws InterruptedException {
        waitUntil(() -> MIDletBridge.getMIDletContext(MPCompiler.current) == null);
        return MIDletBridge.getMIDletContext(MPCompiler.current) == null;
    }

    static void write(String path, String text) throws IOException {
        Path file = drive.resolve(path);
        // Makes parent folders for nested paths such as "src/demo.mpsrc".
        Files.createDirectories(file.getParent());
        // UTF-8, as File.readString decodes.
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(drive.resolve(path)), StandardCharsets.UTF_8);
    }
}

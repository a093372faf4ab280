/*
 * Drives the compiler the way a user does. Each source is written to the emulated drive and
 * compiled with the file window's "Компилировать" command, then judged by the alert it raises and
 * the .mpa it leaves. compile is the path every test takes. blocks reads the .mpa back as its
 * length-prefixed blocks, and startCode narrows that to the code of a lone start function so jump
 * layouts can be compared byte for byte. All tests share the one phone booted in start, so files
 * from earlier tests stay on the drive.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * "Компилировать" in the file window on sources put on the phone's drive.
 */
public class CompilerTest {
    /**
     * Bytes expected for each function block of demo.mpa other than start's, that is blocks 0, 2
     * and 3.
     */
    static final byte[] EMPTY_FUNCTION = {0, 0, 0, 0, 0, 0, 0, 0, 0, 31};

    @BeforeClass
    public static void start() throws Exception {
        // true starts the phone with the JSR-75 file system, on an emptied drive.
        Phone.start(true);
    }

    /** Compiles a source from the drive's root; returns the alert it shows, already closed. */
    static Displayable compile(String name, String source) throws Exception {
        Phone.write(name, source);
        // The entry is looked up in a freshly listed root, so the source must sit at the drive's
        // top; 15 is the priority that tells this command apart from the others.
        Phone.onEntry(name, "Компилировать", 15);
        // The three titles cover a compiled program, a compile error and a file that is not a
        // .mpsrc; any other screen makes await fail after 6 s.
        Displayable alert = Phone.await("Успешно", "!! Ошибка !!", "Ошибка");
        // Pressing Ок marks the alert as used, so a later await cannot pick it up again, yet its
        // text stays readable for the caller.
        Phone.press(alert, "Ок", Command.OK, 0);
        return alert;
    }

    /** The blocks of a .mpa: a block count, then each block as its length and bytes. */
    static List<byte[]> blocks(String name) throws Exception {
        // DataInputStream reads each int as four big-endian bytes, so a count of 6 arrives as the
        // bytes 0, 0, 0, 6.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(Phone.drive.resolve(name))));
        List<byte[]> blocks = new ArrayList<>();
        for (int count = in.readInt(); count > 0; count--) {
            byte[] block = new byte[in.readInt()];
            in.readFully(block);
            blocks.add(block);
        }
        // A byte left after the last counted block would mean the count and the content disagree.
        assertEquals("nothing after the blocks", -1, in.read());
        return blocks;
    }

    /** The code of start() in a program that holds only that function. */
    static byte[] startCode(String body) throws Exception {
        // The local boolean b gives conditions something to test; the body goes between the header
        // lines and "end.".
        Displayable alert = compile("jumps.mpsrc", "void start();\nvar boolean b;\n" + body + "\nend.\n");
        assertEquals(Phone.text(alert), "Успешно", alert.getTitle());
        // As demo.mpa shows, start's code is block 1 when it is the only function written.
        return blocks("jumps.mpa").get(1);
    }

    @Test
    public void compileWritesTheMpaBesideTheSource() throws Exception {
        Phone.write("pic", "PNG!");
        String source = "program demo;\nresource pic;\nvar int count;\nvoid start();\n{\n  Thread.sleep(3000);\n}\nend.\n";
        Displayable alert = compile("demo.mpsrc", source);
        assertEquals("Успешно", alert.getTitle());
        // The alert reports the source length, the .mpa size and their ratio in whole percent: a
        // 90-character source and a 120-byte file give 120*100/90 = 133.
        long size = Files.size(Phone.drive.resolve("demo.mpa"));
        assertEquals("Компиляция завершена успешно!\nИсходник: " + source.length() + "\nСкомпилен: " + size + "\n"
                + size * 100 / source.length() + "%", Phone.text(alert));

        List<byte[]> blocks = blocks("demo.mpa");
        assertEquals(6, blocks.size());
        assertArrayEquals(EMPTY_FUNCTION, blocks.get(0));
        // no parameters, the hidden local; Thread.sleep with the int 3000 through int.toLong; return
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 11, 3, 3, 5, 3, 0, 0, 0, 11, (byte) 184, 0, 31},
                blocks.get(1));
        assertArrayEquals(EMPTY_FUNCTION, blocks.get(2));
        assertArrayEquals(EMPTY_FUNCTION, blocks.get(3));
        // The resource block ends with the bytes of the file pic written at the top of the test.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 'P', 'N', 'G', '!'}, blocks.get(4));
        assertArrayEquals(new byte[]{0, 0, 0, 1}, blocks.get(5));
    }

    @Test
    public void everyStatementFormCompiles() throws Exception {
        Phone.write("pic", "PNG!");
        // The source tries each statement form once: a parameter, a resource, globals, a function
        // with arguments and a result, a comment, an '&' inside a string, if/else, both loops,
        // try/catch, jump and label, inline code and calls on objects.
        Displayable alert = compile("all.mpsrc", "program all;\n"
                + "parameter int size;\n"
                + "resource pic;\n"
                + "var int count, String name;\n"
                + "int add(int a, String s);\n"
                + "var boolean b;\n"
                + "{\n"
                + "  a = 1;\n"
                + "  b = s.equals(\"x\");\n"
                + "  s.length();\n"
                + "  return = a;\n"
                + "}\n"
                + "void start();\n"
                + "var Display d, boolean ok, Object o;\n"
                + "{\n"
                + "  & a comment &\n"
                + "  size = 3;\n"
                + "  count = 5;\n"
                + "  name = \"a&b\";\n"
                + "  o = pic;\n"
                + "  if(ok) count = 1; else count = 2;\n"
                + "  while(ok) ok = false;\n"
                + "  do ok = true; while(ok);\n"
                + "  try { Thread.sleep(10); } catch { return; }\n"
                + "  jump done;\n"
                + "  inline(0/31);\n"
                + "  label done;\n"
                + "  add(2, name);\n"
                + "  d = Display.getDisplay();\n"
                + "  d.vibrate(100);\n"
                + "  name.length();\n"
                + "  ;\n"
                + "  return;\n"
                + "}\n"
                + "end.\n");
        assertEquals(Phone.text(alert), "Успешно", alert.getTitle());
        List<byte[]> blocks = blocks("all.mpa");
        assertEquals("5 functions, 1 resource, the closing block", 7, blocks.size());
        assertArrayEquals(new byte[]{0, 0, 0, 2}, blocks.get(6));
    }

    @Test
    public void theHelpsExampleProgramsCompile() throws Exception {
        // Splitting on each "Пример N: …" heading line leaves the text before the first heading at
        // index 0, so 4 pieces mean 3 examples and the loop starts at 1.
        String[] examples = MPC.lst2.split("Пример \\d: [^\n]*\n");
        assertEquals(4, examples.length);
        for (int i = 1; i < examples.length; i++) {
            Displayable alert = compile("example" + i + ".mpsrc", examples[i].trim() + "\n");
            // The failure message carries both the example and the compiler's text.
            assertEquals(examples[i] + Phone.text(alert), "Успешно", alert.getTitle());
        }
    }

    @Test
    public void badSourcesShowTheLineTokenAndContext() throws Exception {
        // the missing ';' shows when the next token, "end" on line 5, is read
        Displayable alert = compile("bad.mpsrc", "void start();\n{\n  Thread.sleep(3000)\n}\nend.\n");
        assertEquals("!! Ошибка !!", alert.getTitle());
        // The message gives the line, 5, and the exception class in brackets, then the token being
        // read in quotes, then the reason naming the statement and its function.
        assertTrue(Phone.text(alert), Phone.text(alert).startsWith("Ошибка [5, java.lang.Exception] \"end\": "
                + "';' не найден после инструкции запуска встроенного метода System Thread.sleep в функции start\n"));
        // Both expectations show the 20 source characters before the [>>] marker, here
        // "d.sleep(3000)\n}\nend.".
        assertTrue(Phone.text(alert), Phone.text(alert).endsWith("d.sleep(3000)\n}\nend.[>>]\n[<<]"));
        alert = compile("bad.mpsrc", "void start();\nvar Foo x;\n{\n}\nend.\n");
        assertEquals("!! Ошибка !!", alert.getTitle());
        assertEquals("Ошибка [2, java.lang.Exception] \"x\": Тип Foo не найден\n start();\nvar Foo x;[>>]\n[<<]{\n}\nend.\n",
                Phone.text(alert));
        // A failed compile writes no .mpa.
        assertFalse(Files.exists(Phone.drive.resolve("bad.mpa")));
        // An empty source fails as well.
        assertEquals("an empty source", "!! Ошибка !!", compile("empty.mpsrc", "").getTitle());
    }

    @Test
    public void onlyMpsrcFilesCompile() throws Exception {
        Displayable alert = compile("notes.txt", "end.\n");
        // A .txt file is refused before any compiling, under the plain "Ошибка" title rather than
        // the compile-error one.
        assertEquals("Ошибка", alert.getTitle());
        assertEquals("Компилировать можно только .mpsrc файлы", Phone.text(alert));
        assertFalse(Files.exists(Phone.drive.resolve("notes.txt.mpa")));
    }

    @Test
    public void ifElseJumpsPastEachBranch() throws Exception {
        // The first two rows are the same as in the while test below; here a forward jump and the
        // else assignment follow them.
        byte[] code = startCode("if(b) b = true; else b = false;");
        // header; 0,25 condition b; 3,0 false target; then-part; 0,26 jump over the else-part; else-part; return
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 2,
                0, 25, 6, 2, 10, 23, 1, 3, 0, 0, 0, 0, 29,
                10, 21, 1, 6, 1, 6, 0, 1,
                0, 26, 3, 0, 0, 0, 0, 37,
                10, 21, 1, 6, 1, 6, 0, 0,
                0, 31}, code);
    }

    @Test
    public void whileJumpsBackToItsConditionAndOutAtTheEnd() throws Exception {
        // Same condition and assignment rows as the if test; the trailing jump is what sends the
        // loop round again.
        byte[] code = startCode("while(b) b = false;");
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 2,
                0, 25, 6, 2, 10, 23, 1, 3, 0, 0, 0, 0, 29,
                10, 21, 1, 6, 1, 6, 0, 0,
                0, 26, 3, 0, 0, 0, 0, 0,
                0, 31}, code);
    }

    @Test
    public void jumpsReachTheirLabelsBackwardAndForward() throws Exception {
        // label top sits before any code and label skip after the last jump, so one jump aims
        // backward and one forward.
        byte[] code = startCode("{\nlabel top;\njump skip;\ninline(7);\njump top;\nlabel skip;\n}");
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 2,
                0, 26, 3, 0, 0, 0, 0, 17,
                7,
                0, 26, 3, 0, 0, 0, 0, 0,
                0, 31}, code);
        // A jump to a label that is never declared fails the compile, with the label's name in the
        // message.
        Displayable alert = compile("nolabel.mpsrc", "void start();\njump nowhere;\nend.\n");
        assertTrue(Phone.text(alert), Phone.text(alert).contains("Метка nowhere не найдена"));
    }
}

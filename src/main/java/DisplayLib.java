/*
 * Builds blocking dialogs on a MIDP Display. Each static method puts a Form or List on screen and
 * attaches a fresh DisplayLib instance as its command listener. It then makes the calling thread
 * poll that instance until a command arrives, and reads the answer from the pressed command's
 * priority. setDisplay has to run before any dialog, because every method reads the shared static
 * display. alert, confirm and prompt restore the screen that was showing before, while list and
 * showFileList leave their list on screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class DisplayLib implements CommandListener {
    /**
     * Shared by every dialog and null until setDisplay is called, so a dialog opened before that
     * fails with a NullPointerException on its first use.
     */
    static Display display;
    public static void setDisplay(Display d) { display = d; }
    
    /**
     * Set by commandAction on the event thread and polled by waitReaction; holds at most one
     * unconsumed command. Each dialog has its own listener, so a command reaches the dialog whose
     * screen it was pressed on.
     */
    Command pressed;
    
    /**
     * Written by showFileList with the text of the clamped selection when the list has items; with
     * an empty list it keeps whatever an earlier call stored.
     */
    public static String fileListSelectedString;
    
    public static void alert(String header, String description, String ok) {
        // Captured before the form replaces it, so the caller's screen comes back once the user
        // answers.
        Displayable returnTo = display.getCurrent();
        Form f = new Form(header);
        f.append(description);
        DisplayLib listener = new DisplayLib();
        f.setCommandListener(listener);
        f.addCommand(new Command(ok, Command.OK, 0));
        
        display.setCurrent(f);
        
        listener.waitReaction();
        display.setCurrent(returnTo);
    }
    
    public static boolean confirm(String header, String description,
            String yes, String no) {
        Displayable returnTo = display.getCurrent();
        Form f = new Form(header);
        f.append(description);
        DisplayLib listener = new DisplayLib();
        f.setCommandListener(listener);
        f.addCommand(new Command(yes, Command.OK, 1));
        f.addCommand(new Command(no, Command.SCREEN, 0));
        
        display.setCurrent(f);
        
        // Yes is given priority 1 and no priority 0, so only the yes command returns true.
        boolean r = listener.waitReaction().getPriority() == 1;        
        display.setCurrent(returnTo);
        
        return r;
    }
    
    public static int list(String header, String[] items, String ok) {
        // Pressing the ok command (priority 1) yields -1; any other command, such as selecting an
        // entry in this implicit list, yields the selected index. Unlike alert, the previous
        // screen is not restored.
        List l = new List(header, List.IMPLICIT, items, null);
        l.addCommand(new Command(ok, Command.SCREEN, 1));
        DisplayLib listener = new DisplayLib();
        l.setCommandListener(listener);
        display.setCurrent(l);
        
        if (listener.waitReaction().getPriority() == 1) return -1;
        return l.getSelectedIndex();
    }
    public static int showFileList(String[] items, int numberof){
        List l = new List("Окно ФС ["+numberof+"]", List.IMPLICIT, items, null);
        l.addCommand(new Command("Выход", Command.SCREEN, 21));
        l.addCommand(new Command("Информация", Command.SCREEN, 20));
        l.addCommand(new Command("Закрыть окно", Command.SCREEN, 19));
        l.addCommand(new Command("Новое окно", Command.SCREEN, 18));
        l.addCommand(new Command("След. окно", Command.SCREEN, 17));
        l.addCommand(new Command("Пред. окно", Command.SCREEN, 16));
        l.addCommand(new Command("Компилировать", Command.SCREEN, 15));
        l.addCommand(new Command("Редактировать", Command.SCREEN, 14));
        l.addCommand(new Command("Переименовать", Command.SCREEN, 13));
        l.addCommand(new Command("Удалить", Command.SCREEN, 12));
        l.addCommand(new Command("Создать", Command.SCREEN, 11));
        l.addCommand(new Command("Вверх", Command.BACK, 10));
        DisplayLib listener = new DisplayLib();
        l.setCommandListener(listener);
        display.setCurrent(l);
        Command cmd = listener.waitReaction();
        // Clamps the selection into 0..items.length-1, so a missing selection of -1 becomes 0, and
        // an index of 7 on a 5-item list becomes 4.
        if(items.length>0)
        {l.setSelectedIndex(Math.max(Math.min(l.getSelectedIndex(), items.length-1), 0), true);}
        
        if(items.length>0)
        {fileListSelectedString = l.getString(l.getSelectedIndex());}
        // Each menu command is told apart by its priority, and the returned codes don't follow
        // priority order: for example 15 (Компилировать) gives -12, 19 (Закрыть окно) gives -11
        // and 21 (Выход) gives -2. Any command without one of these priorities falls through to
        // the selected index.
        if (cmd.getPriority() == 10) return -1;
        if (cmd.getPriority() == 11) return -3;
        if (cmd.getPriority() == 12) return -5;
        if (cmd.getPriority() == 13) return -6;
        if (cmd.getPriority() == 14) return -7;
        if (cmd.getPriority() == 15) return -12;
        if (cmd.getPriority() == 16) return -8;
        if (cmd.getPriority() == 17) return -9;
        if (cmd.getPriority() == 18) return -10;
        if (cmd.getPriority() == 19) return -11;
        if (cmd.getPriority() == 20) return -4;
        if (cmd.getPriority() == 21) return -2;
        return l.getSelectedIndex();
    }
   
    public static String prompt(String header, String description,
            String default_, int size, int style,
            String ok, String cancel) {
        Displayable returnTo = display.getCurrent();
        Form f = new Form(header);
        f.append(description);
        
        // The field has an empty label; size is its maximum length and style its input
        // constraints, both passed straight to TextField.
        TextField t = new TextField("", default_, size, style);
        f.append(t);
        
        f.addCommand(new Command(cancel, Command.SCREEN, 1));
        f.addCommand(new Command(ok, Command.SCREEN, 0));
        DisplayLib listener = new DisplayLib();
        f.setCommandListener(listener);
        display.setCurrent(f);
        
        Command c = listener.waitReaction();
        display.setCurrent(returnTo);
        
        // Ok has priority 0 and cancel has priority 1, so this returns the text on ok and null on
        // cancel.
        if (c.getPriority() == 1) return null;
        return t.getString();
    }
    
    /**
     * Reads and clears in one step, so the same press is never handed out twice and the next wait
     * blocks for a new one.
     */
    Command getPressedCommand() {
        Command t = pressed;
        pressed = null;
        return t;
    }
    
    /**
     * Polls every 128 ms until a command is pressed on this listener's screen, then takes it.
     */
    Command waitReaction() {
        // Any exception from sleep, such as an interruption, is swallowed and polling goes on, so
        // this only returns once a command has been stored.
        while (pressed == null) try { Thread.sleep(128); } catch (Exception e) {}
        return getPressedCommand();
    }
    
    public void commandAction(Command c, Displayable d) {
        // A press that hasn't been taken yet is overwritten by a newer one; the Displayable is
        // ignored because each listener serves a single screen.
        pressed = c;
    }
}

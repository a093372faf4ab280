/*
 * Compiles a source file of a small Pascal-like language into a binary .mpa file on a MIDP device,
 * and also shows built-in help about the language. The constructor loads a table of library types
 * and their methods from the /methods.dat resource into the static types array. compile then reads
 * the whole source into data and walks it with a hand-written tokenizer that keeps one lookahead
 * character and one current word. The read steps must run in the order header, parameters,
 * resources, globals, functions, because each step decides from the current word alone whether its
 * clause is present. Each Function turns its body into bytes through the recursive instruction and
 * compile methods, records open jump slots in a Trampet and named labels in a Labelet, and patches
 * the addresses once its body is done; saveDataInto then writes all function codes, the resource
 * files and a closing block as length-prefixed blocks.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/*
 * Компилятор программ на мобайлПаскале в файлы mpa
 */

public class MPC {

    static Display display;

    static int command_pressed;

    static String 
        digits = "0123456789", 
        symbols = "!\"#$%&'()*+,-./:;<=>?@[\\]_^`{|}~", 
        chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        
    /**
     * Functions in their final order while readProgramFuncs runs. A function's position here is
     * the number that call sites write into the code, and findFunc searches this vector, so a
     * function must already be in it before any body that calls it is compiled.
     */
    static Vector c_program_functions;
    
    /**
     * Help topic titles. showHelp maps positions 0 to 2 onto lst1, lst2 and lst3 and any other
     * position onto the STDLIB type browser, so the order here must match that mapping.
     */
    static final String[] lst0 = new String[]{"Структура программы", "Примеры программ", "Инструкции", "Структура STDLIB", };
    
    static final String lst1 = "Программа на мобайлПаскале имеет следующий вид:\n"+
                               "program [имя_программы]; - не обьязательно\n"+
                               "resource [имя_ресурса_1], [имя_ресурса_2], ... ; - не обьязательно\n"+
                               "& к откомпилиррованому файлу mpa будут подключены файлы в том же каталоге, в котором лежит исходник.\n"+
                               "имена файлов-ресурсов должны быть безо расширения и всяких символов, например, res1, res2, iconPNG, но не res_1, res_2, icon.png &\n"+
                               "var [тип_1] [имя_1], [тип_2] [имя_2], ...; - не обьязатеьно\n"+
                               "& имя - так же, как и ресурс, типы смотрите в STDLIB &\n"+
                               "& = функции = &\n"+
                               "[тип_возвр] [имя]([имя_1] [тип_1], [имя_2] [тип_2], ...);\n"+
                               "var [имя_1] [тип_1], [имя_2] [тип_2], ...; - необьязательно\n"+
                               "[инструкция]\n"+
                               "end. & конец программы &\n"+
                               "Таких функций может быть много, но чтобы программа работала, нужно определить такие функции:\n"+
                               "void new() - функция запустится, когда приложение будет создаваться (на дисплее CREATING APPLICATION);\n"+
                               "void start() - функция запустится, когда приложение будет запущено (дисплей пуст);\n"+
                               "void pause() - функция запустится, когда приложение будет прервано звонком, смс или другими прерываниями;\n"+
                               "void destroy() - функция запустится перед уничтожением приложения из памяти (на дисплее DESTROYING APPLICATION)";

    static final String lst2 = "Пример 1: простейшая программа.\n"+
                               "end.\n"+
                               "Пример 2: программа с названием и переменными\n"+
                               "program demo2;\n"+
                               "var int i1, String s2;\n"+
                               "void start();\n"+
                               "var int local1, Display local2;\n"+
                               "{\n"+
                               "}\n"+
                               "end.\n"+
                               "Пример 3: программа задержки на 3 секунды\n"+
                               "void start();\n"+
                               "{\n"+
                               "  Thread.sleep(3000);\n"+
                               "}\n"+
                               "end.";

    static final String lst3 = "return; - возврат из функции\n"+
                               "return = [value]; - присваивание функции результата (без возврата)\n"+
                               "while([boolean_value])[instruction]; - выполнять инструкцию, пока условие true\n"+
                               "do [instruction]; while([boolean_value]); - то же, только инструкция выполнится хотя бы один раз\n"+
                               "...";

    /**
     * One progress window serves both the loading of the type table and every compilation;
     * loadFunctions and setMaxPercent reset its maximum each time.
     */
    ProgressWindow progress = new ProgressWindow("Загрузка", "", 2, 2);

    /**
     * Counts readString calls so that the progress bar is refreshed only once every 201 words
     * rather than on each word.
     */
    int repp = 0;

    // Данные компилируемого файла
    byte[] data;
    DataOutputStream dos;      

    // потоки чтения из файла
    char streamchar;
    /**
     * streamstring is the current word, the one getString peeks at and readString hands out while
     * it loads the next; streamchar is the lookahead character just past that word, returned by
     * readChar while it loads the byte at stream_index in its place.
     */
    String streamstring;        // Потоки чтения из файла - символ и слово.
    /**
     * Normally the index of the next unread byte, one past the byte held in streamchar; the error
     * handler in compile uses it to mark where parsing stopped.
     */
    int stream_index;    // индекс чтения в data
    /**
     * Counted from zero by readChar whenever it loads a newline as lookahead, so error messages
     * add one to it.
     */
    int line;      // Номер текущей строки копилируемого файла

    // Выходные (получаемые) данные
    int rezultlength;   // длина массива с полученным файлом

    // Данные о параметрах и функциях
    static String program_name;

    /**
     * Program-wide lists filled by the read steps and kept in statics so that the inner Function
     * and VarComplect classes and the lookup methods can reach them. readProgramParameters,
     * readProgramResources and readProgramVars assign them on every compile, with empty lists when
     * a clause is absent.
     */
    static VarComplect program_parameters;
    static String[] program_resources;
    static VarComplect program_vars;

    /**
     * Copied from c_program_functions at the end of readProgramFuncs and written by saveDataInto
     * in the same order, so a function's block position matches the call number used in the code.
     */
    static Function[] program_functions;

    /**
     * Library types indexed by their position in /methods.dat. That position is the type number
     * used by findType, by the VarComplect type arrays and by the single type bytes in the
     * generated code; null slots stand for entries with a zero-length name.
     */
    static ListType[] types;

    /**
     * While true, readChar does not treat '&' as the start of a comment; compile sets it for the
     * length of a string literal so that '&' can appear inside strings.
     */
    static boolean stringread = false;

    /**
     * Shows the progress window and loads the type table. A failure is shown to the user instead
     * of being thrown, so types may afterwards be missing or only partly filled.
     */
    public MPC(){
        progress.show();

        // Загрузка списка типов и методов
        try {
            loadFunctions();
        }
        catch(Exception ex){
            errorMessage("Ошибка \"" + streamstring + "\" в ходе загрузки списка методов: " + ex.getMessage());
        }
    }

    /**
     * True when the microedition.profile property is missing or ends in 2.0, so a device that
     * reports no profile is treated like a 2.0 profile.
     */
    public boolean midp20(){
        String microeditionprofile = System.getProperty("microedition.profile");
        if(microeditionprofile == null){
            return true;
        }
        else if(microeditionprofile.endsWith("2.0")) {
            return true;
        }
        return false;
    }

    /**
     * Unlike midp20, a missing profile property gives false here; only a value ending in 1.0 gives
     * true.
     */
    public boolean midp10(){
        String microeditionprofile = System.getProperty("microedition.profile");
        if(microeditionprofile == null){
            return false;
        }
        else if(microeditionprofile.endsWith("1.0")) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the first character of link with '0'; for example "E:/a/b" becomes "0:/a/b". link
     * must be non-empty, or substring throws.
     */
    public String midp20path(String link){
        return "0" + link.substring(1);
    }
    
    /**
     * Runs the whole pipeline for folder + filename: read the bytes, set up the tokenizer, run the
     * read steps in order and write the output next to the source. Any exception stops the run and
     * becomes an alert showing the line, the current word and up to 20 source bytes on each side
     * of the stop point; on success the alert shows both sizes and the output size as a share of
     * the source.
     */
    public void compile(String folder, String filename){
        progress.setText("Компиляция");
        progress.show();
        try {
            // Копируем в массив data исходный файл
            data = null;
            // data is cleared just before, so the error handler can tell a failed read (data still
            // null) from a later failure. A read failure is rewrapped with the file name and the
            // original exception class, so the alert alone explains what went wrong.
            try {
                data = File.read(folder+filename);
            }catch(Exception ex){
                throw new Exception("Файл " + folder + filename + 
                                    " невозможно скомпилировать (" + 
                                    ex.getClass().getName() + ": " + ex.getMessage() + ")");
            }

            // Максимум полосы прогресса - длина исходника
            setMaxPercent();

            // Инициализация потоков чтения символов и слов
            streamInit();
            // These print calls only write step markers to standard output; they do not change
            // what is compiled.
            System.out.print("HEADER");
            // Чтение заголовка программы
            readProgramHeader();
            System.out.print("PARAMETERS");
            // Чтение параметров программы
            readProgramParameters();
            System.out.print("RESOURCE");

            // Чтение данных ресурсов
            readProgramResources();

            System.out.print("VARS");

            // Чтение данных о переменных
            readProgramVars();
            System.out.print("FUNCTIONS");

            // Чтение функций
            readProgramFuncs();
            System.out.print("END");
            // Чтение окончания программы
            readProgramEnd();
            System.out.print("SAVINGDATA");

            // Сохранение данных в файл
            String savefilename;
            // Example: "prog.mpsrc" loses its last three characters to become "prog.mp" and gets
            // "a", giving "prog.mpa"; any other name such as "prog.txt" becomes "prog.txt.mpa".
            if(filename.endsWith(".mpsrc"))
                savefilename = folder + filename.substring(0, filename.length() - 3) + "a";
            else savefilename = folder + filename + ".mpa";
            saveDataInto(savefilename);
        }
        catch(Exception ex){
            // Исходник не прочитан или пуст - контекста нет
            if(data == null || data.length == 0){
                // Without source bytes there is no context to show. A null data means File.read
                // failed, and its rewrapped message says enough; an empty file fails in streamInit
                // with an index error, whose toString names the cause.
                errorMessage(data == null ? ex.getMessage() : ex.toString());
                return;
            }

            // Позиция, на которой произошло завершение компилирования
            if(stream_index >= data.length)
                stream_index = data.length - 1;

            // Начало контекста и конец контекста
            int bpos = Math.max(stream_index - 20, 0);
            // Example: stream_index 5 in a 100-byte file gives bpos 0 and epos 25, so the context
            // is bytes 0 to 4, then [>>], byte 5, [<<], then bytes 6 to 24. The clamp just above
            // keeps data[stream_index] valid when parsing stopped at the end of the file.
            int epos = Math.min(stream_index + 20, data.length);

            // Формируем контекст для вывода на дисплей
            String context = new String(data, bpos, stream_index - bpos) +
                             // Место остановки выделяется скобками
                             "[>>]" + (char)data[stream_index] + "[<<]" +
                             new String(data, stream_index + 1, epos - stream_index - 1);

            // Формируем окончательно сообщение об ошибке
            errorMessage("Ошибка [" + Integer.toString(line + 1) + ", " + ex.getClass().getName() + "] \"" +
                         streamstring + "\": " + ex.getMessage() + "\n" +
                         context);

            return;
        }
        
        // Reached only when every step succeeded; the bar is filled before the report.
        progress.setValue(progress.getMaxValue());

        // The percentage is integer division of output size by source size, so 350 bytes from a
        // 1000-byte source shows 35%. data cannot be empty here because streamInit throws on an
        // empty file.
        DisplayLib.alert("Успешно", "Компиляция завершена успешно!\n"+
                                    "Исходник: "+Integer.toString(data.length)+"\n"+
                                    "Скомпилен: "+Integer.toString(rezultlength)+"\n"+
                                    Integer.toString(rezultlength * 100 / data.length)+"%", "Ок");
        // Releases the source buffer; the next compile reads the file again.
        data = null;
    }

    // Чтение прикрученного файла с типами и методами
    public void loadFunctions() throws Exception {
        // Reads an unsigned byte count of types, then for each slot an unsigned byte name length,
        // where 0 marks an empty slot, followed by a ListType record. The bar advances once every
        // 21 types, since rep counts from 0 to 20 before it refreshes and starts over.
        int rep = 0;
        setAction("Загрузка типов");
        // getResourceAsStream gives null when /methods.dat is absent, so the first read then fails
        // and the constructor reports the error.
        DataInputStream loader = new DataInputStream(this.getClass().getResourceAsStream("/methods.dat"));

        // The count is one unsigned byte, so there are at most 255 types, and each type number
        // fits the single type byte the code generator writes.
        types = new ListType[loader.readUnsignedByte()];

        progress.setMaxValue(types.length);

        for(int cycle = 0; cycle < types.length; cycle++){
            if(rep == 20){
                progress.setValue(cycle);
                rep = 0;
            }
            else rep++;
            // A zero length leaves the slot null; findType and showTypes both skip such slots.
            int len = loader.readUnsignedByte();
            if(len == 0) types[cycle] = null;
            else types[cycle] = new ListType(len, loader);
        }
        loader.close();
    }

    /**
     * "void" maps to 0 without a search. Any other name is compared with the non-null slots in
     * order, so the first slot with that name wins, and an unknown name throws a readable message
     * that VarComplect and the instruction parser pass on to the user.
     */
    public int findType(String name) throws Exception {
        if(name.equals("void"))
            return 0;
        int index = 0;
        for(; index < types.length && (types[index] == null || !types[index].name.equals(name)); index++) ;
        if(index == types.length) throw new Exception("Тип " + name + " не найден");
        return index;
    }

    public void setAction(String action){
        progress.setText(action);
    }

    /**
     * The maximum is the source length in bytes, so setPercent can pass stream_index straight
     * through.
     */
    public void setMaxPercent() throws Exception {
        progress.setMaxValue(data.length);
    }

    /**
     * Called from readString, so the bar follows the read position in the source.
     */
    public void setPercent() throws Exception {
        progress.setValue(stream_index);
    }

    // Отправление сообщения об ошибке
    public void errorMessage(String message){
        // Every compile error ends here as an alert; nothing is thrown further up.
        DisplayLib.alert("!! Ошибка !!", message, "Ок");
    }

    /**
     * Resets the reader for a new source. Leading bytes below 32 are skipped while newlines are
     * counted, then readChar loads the first lookahead character and readString the first word, so
     * getString already returns the first word when the read steps start. A file made only of such
     * bytes runs off the end of data and throws an index error.
     */
    public void streamInit() throws Exception {
        // Reset here because a compile that failed inside a string literal leaves it set.
        stringread = false;
        stream_index = 0;
        line = 0;
        while(data[stream_index] < 32)
            if(data[stream_index++] == '\n') line++;
        readChar();
        readString();
    }

    /**
     * Returns the character loaded by the previous call and loads the byte at stream_index as the
     * new lookahead. Before that, a '&' starts a comment unless a string is being read or the byte
     * before it is a double quote; the comment runs to the next '&', which is also skipped, or to
     * the newline, which is kept so the line count stays right. Reading past the end of data
     * throws a plain end-of-file message.
     */
    public char readChar() throws Exception {
        char res = streamchar;
        // Пропуск комментария & ... &
        if(!stringread && data[stream_index] == '&' && (stream_index == 0 || data[stream_index - 1] != '\"')){
            stream_index++;
            while(data[stream_index] != '&' && data[stream_index] != '\n') stream_index++;
            if(data[stream_index] == '&') stream_index++;
        }
        // Newlines are counted when they are loaded as lookahead, not when they are later
        // returned.
        if(data[stream_index] == '\n') line++;
        try {
            streamchar = (char)data[stream_index++];
        }
        catch(Exception ex){
            throw new Exception("Ошибка: достигнут конец файла");
        }
        return res;
    }

    /**
     * Peeks at the lookahead character without moving the reader.
     */
    public char getChar() throws Exception {
        return streamchar;
    }

    /**
     * Returns the byte at stream_index and makes the byte after it the new lookahead, moving two
     * positions on; unlike readChar it neither skips comments nor counts lines.
     */
    public char nextChar() throws Exception {
        char res = '?';
        try {
            res = (char)data[stream_index++];
            streamchar = (char)data[stream_index++];
        }
        catch(Exception ex){
            throw new Exception("Ошибка: достигнут конец файла");
        }
        return res;
    }

    /**
     * Skips characters below '!', that is spaces, newlines and other control bytes, and stops at
     * the end of data instead of reading past it.
     */
    public void skipSpaces() throws Exception {
        while(stream_index < data.length && streamchar < '!') readChar();
    }

    // Возвращает текущее слово и читает следующее
    public String readString() throws Exception {
        // A word is either a run of digits and of the characters 'A' to 'z', which takes in
        // letters, '_' and a few brackets, or else one other single character: "x1=10;" gives x1,
        // =, 10 and ;. Because digits and letters join, "10b" is one word, not a number with a
        // suffix. The lookahead is left on the character right after the word. If skipping spaces
        // reaches the end of data, the new word is empty.
        skipSpaces();
        String res = streamstring;
        String word = "";
        if(streamchar <= 'z' && (streamchar <= ' ' || streamchar >= '0') && (streamchar <= '9' || streamchar >= 'A')){
            while((streamchar > '/' && streamchar < ':') || (streamchar > '@' && streamchar < '{')){
                word += readChar();
                if(streamchar == 8) line++;
            }
        }
        else word += readChar();
        streamstring = word;
        // Refreshes the bar once every 201 words: repp counts from 0 to 200, updates at 200 and
        // starts over.
        if(repp == 200){
            setPercent();
            repp = 0;
        }
        else repp++;
        return res;
    }

    /**
     * Peeks at the current word without consuming it.
     */
    public String getString() throws Exception {
        return streamstring;
    }

    /**
     * Drops the current word and returns the one after it, so afterwards getString shows the word
     * that follows the returned one; with the words program, demo and ; the call returns demo and
     * leaves ; current.
     */
    public String nextString() throws Exception {
        readString();
        return readString();
    }

    /**
     * True when link does not start with a digit and holds only digits and characters from 'A' to
     * 'z'. "res1" passes, and so does "res_1" since '_' lies in that range, while "icon.png" and
     * "1res" fail. An empty string throws from charAt.
     */
    public boolean isString(String link) throws Exception {
        char fch = link.charAt(0);
        if(fch >= '0' && fch <= '9') return false;
        for(int cycle = 0; cycle < link.length(); cycle++){
            char ch = link.charAt(cycle);
            if(ch < '0' || ch > '9' && ch < 'A' || ch > 'z') return false;
        }
        return true;
    }

    /**
     * One leading '-' is dropped, then every remaining character must be a digit. An empty
     * remainder passes, so both "" and "-" give true; compile relies on the separate "-" check and
     * on Long.parseLong to reject what this lets through.
     */
    public boolean isNumber(String link) throws Exception {
        if(link.startsWith("-")) link = link.substring(1);
        for(int cycle = 0; cycle < link.length(); cycle++){
            char ch = link.charAt(cycle);
            if(ch < '0' || ch > '9') return false;
        }
        return true;
    }

    /**
     * The clause "program name;" is optional: if the current word is not "program", nothing is
     * consumed and program_name keeps whatever value it had. After the clause, the word following
     * ';' is current.
     */
    public void readProgramHeader() throws Exception {
        setAction("Чтение програмного заголовка...");
        if(getString().equals("program")){
            program_name = nextString();
            if(!readString().equals(";"))
                throw new Exception("Отсутствует символ ';' после названия программы");
        }
    }

    /**
     * Looks for an optional "parameter" clause: the keyword is consumed and VarComplect reads
     * type-and-name pairs up to ';'. Any exception from that parser, including an unknown type, is
     * replaced by the separator message. Without the clause the list is empty, so
     * findProgramParameter finds nothing.
     */
    public void readProgramParameters() throws Exception {
        setAction("Чтение ресурсов программы...");
        if(getString().equals("parameter")){
            readString();
            try {
                program_parameters = new VarComplect(",", ";");
            }catch(Exception ex){
                throw new Exception("',' или ';' отсутствует в списке переменных программы");
            }
        }
        else program_parameters = new VarComplect();
    }

    /**
     * Reads an optional "resource a, b;" clause into program_resources in source order. Each name
     * must pass isString, and the word after each name must be ',' to go on or ';' to stop. A
     * name's position here is what findRes returns and the order of the resource blocks in
     * saveDataInto. Without the clause the array is empty.
     */
    public void readProgramResources() throws Exception {
        setAction("Чтение ресурсов программы...");
        Vector res = new Vector();
        if(getString().equals("resource")){
            while(true){
                // nextString moves past the keyword or comma and returns the name, leaving the
                // separator current.
                String resname = nextString();
                if(!isString(resname))
                    throw new Exception("Недопустимое название ресурса: " + resname);
                res.addElement(resname);
                if(getString().equals(";")) break;
                else if(getString().equals(",")) continue;
                throw new Exception("',' или ';' отсутствует в списке ресурсов");
            }
            // Consumes the closing ';' so the next clause starts on its own keyword.
            readString();
            program_resources = new String[res.size()];
            res.copyInto(program_resources);
        }
        else {
            program_resources = new String[res.size()];
            res.copyInto(program_resources);
        }
    }

    /**
     * Same pattern as readProgramParameters for the optional "var" clause of program-wide
     * variables; their count is written into the output's closing block.
     */
    public void readProgramVars() throws Exception {
        setAction("Чтение переменных программы");
        if(getString().equals("var")){
            readString();
            try {
                program_vars = new VarComplect(",", ";");
            }catch(Exception ex){
                throw new Exception("',' или ';' отсутствует в списке переменных программы");
            }
        }
        else program_vars = new VarComplect();
    }

    // Cчитывание функций (их кода) из тела программы
    public void readProgramFuncs() throws Exception {
        // Slots 0 to 3 always hold new, start, pause and destroy, seeded with empty functions so
        // the output has all four even when the source defines none; a definition with one of
        // these names replaces its slot. Other functions are appended in source order, and a
        // repeated name replaces the earlier entry at the same index.
        c_program_functions = new Vector(16, 16);
        c_program_functions.addElement(new Function("new", 0, 0));
        c_program_functions.addElement(new Function("start", 0, 0));
        c_program_functions.addElement(new Function("pause", 0, 0));
        c_program_functions.addElement(new Function("destroy", 0, 0));

        // Functions are read until the current word is "end"; each pass constructs one Function,
        // which reads its header and var list.
        int index = 0;
        // Чтение функций (компилируем)
        while(!getString().equals("end")){
            // Construction reads only the header and var list. The body is compiled after the
            // function has its slot, so a call to itself inside the body resolves through
            // findFunc, while a call to a function defined further down does not resolve yet.
            Function nf = new Function();   // Конструирование функции
            // Проверка на стандартные методы
            if(nf.getName().equals("new"))c_program_functions.setElementAt(nf, 0);
            else if(nf.getName().equals("start")) c_program_functions.setElementAt(nf, 1);
            else if(nf.getName().equals("pause")) c_program_functions.setElementAt(nf, 2);
            else if(nf.getName().equals("destroy")) c_program_functions.setElementAt(nf, 3);
            else
            // Проверяем, есть ли такой метод и не стоит ли заменить его
            if((index = findFunc(nf.getName())) >= 0)
                c_program_functions.setElementAt(nf, index);
            else
                c_program_functions.addElement(nf);
            nf.compileFunctionBody();
        }
        // Переносим функции в массив
        program_functions = new Function[c_program_functions.size()];
        // The array keeps the vector order, which is the call numbering.
        c_program_functions.copyInto(program_functions);
    }

    /**
     * Only updates the progress text; the "end" word that stopped readProgramFuncs is still the
     * current word.
     */
    public void readProgramEnd() throws Exception {
        setAction("Чтение окончание программы...");
    }

    /**
     * Builds the whole output in memory and then writes it in one File.write call. The layout is
     * an int block count, then each block as an int length followed by its bytes: every function's
     * code in call order, then each resource as two zero ints plus the file contents, then a
     * closing block. Example: 4 functions and one 10-byte resource give a count of 6 and a
     * resource length field of 18.
     */
    public void saveDataInto(String filename) throws Exception {
        setAction("Создание файла...");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buf);

        // Кол-во блоков (функции, ресурсы и завершающий блок)
        stream.writeInt(program_functions.length + program_resources.length + 1);

        // Вывод функций
        for(int cycle = 0; cycle < program_functions.length; cycle++){
            // Each function block is its code length followed by the code, which itself begins
            // with that function's parameter and variable counts.
            stream.writeInt(program_functions[cycle].getCode().length);
            stream.write(program_functions[cycle].getCode());
        }

        // Копируем ресурсы из каталога выходного файла
        for(int cycle = 0; cycle < program_resources.length; cycle++){
            // The resource name is used as a file name in the output file's folder, with no
            // extension added; a missing file fails the whole compile at this point.
            byte[] resdata = File.read(File.folder(filename) + program_resources[cycle]);
            
            // The length counts the two zero ints, 8 bytes, plus the data, in the same way that
            // the closing block's length of 4 covers its single int holding the program variable
            // count.
            stream.writeInt(resdata.length + 8);
            // Два нулевых int перед данными ресурса
            stream.writeInt(0); stream.writeInt(0); stream.write(resdata);
        }
        // Завершающий блок: 4 и кол-во переменных программы
        stream.writeInt(4); stream.writeInt(program_vars.type.length);
        byte[] rezult_data = buf.toByteArray();
        
        buf.close();
        stream.close();

        File.write(filename, rezult_data);
        // Kept for the success alert.
        rezultlength = rezult_data.length;
    }

    /**
     * Linear search of the program parameters; gives -1 when absent and the first match when names
     * repeat.
     */
    public int findProgramParameter(String name){
        int index = 0;
        for(; index < program_parameters.name.length && !program_parameters.name[index].equals(name); index++);
        if(index == program_parameters.name.length) return -1;
        return index;
    }
    
    /**
     * Linear search of the program variables; gives -1 when absent and the first match when names
     * repeat.
     */
    public int findProgramVar(String name){
        int index = 0;
        for(; index < program_vars.name.length && !program_vars.name[index].equals(name); index++);
        if(index == program_vars.name.length) return -1;
        return index;
    }

    /**
     * Searches the functions placed so far, skipping null entries; gives -1 when absent. Because
     * bodies are compiled as they are read, only earlier functions and the current one can be
     * found.
     */
    public int findFunc(String name){
        int index = 0;
        for(; index < c_program_functions.size() &&
              (c_program_functions.elementAt(index) == null ||
                !((Function)c_program_functions.elementAt(index)).function_name.equals(name)
               ); index++) ;
        if(index == c_program_functions.size()) return -1;
        return index;
    }

    /**
     * Searches the resource names, skipping null entries; gives -1 when absent.
     */
    public int findRes(String name){
        int index = 0;
        for(; index < program_resources.length &&
              (program_resources[index] == null ||
                !program_resources[index].equals(name)
               ); index++) ;
        if(index == program_resources.length) return -1;
        return index;
    }

    // Сохранение ссылки на дисплей
    public static void setDisplay(Display dsp){
        display = dsp;
    }

    // Темы помощи: тексты lst1..lst3 и список типов STDLIB
    public static void showHelp(){
        // Loops until DisplayLib.list returns a negative value; topics 0 to 2 show their text in
        // an alert and any other choice opens the type browser.
        int topic;
        while((topic = DisplayLib.list("FAQ Язык", lst0, "Назад")) >= 0){
            if(topic < 3) DisplayLib.alert(lst0[topic], topic == 0 ? lst1 : topic == 1 ? lst2 : lst3, "Ок");
            else showTypes();
        }
    }

    // Список всех типов STDLIB
    public static void showTypes(){
        // Lists each non-null type as "number name". When an entry is chosen, the number before
        // the first space is parsed back, so the entry carries its type index even though null
        // slots are left out of the list.
        String[] types2; Vector strv = new Vector(16, 16);

        for(int cycle = 0; cycle < types.length; cycle++)
            if(types[cycle] != null)
                strv.addElement(String.valueOf(cycle) + " " + types[cycle].name);

        types2 = new String[strv.size()];
        strv.copyInto(types2);

        while(true){
            int command = DisplayLib.list("Типы STDLIB", types2, "Назад");

            // A negative result from the list closes the browser.
            if(command < 0) break;

            showMethodsList(Integer.parseInt(types2[command].substring(0, types2[command].indexOf(' '))));
        }
    }
    
    /**
     * Rewrites the name "System" as "void" wherever a return type name is displayed; all other
     * names pass through unchanged.
     */
    public static String correctReturnType(String link){
        if(link.equals("System")) return "void";
        else return link;
    }

    /**
     * Lists fields first, each as minus its index from the highest index down, then methods with
     * their plain index, so the number parsed back from a chosen entry can go straight into
     * ListType.get. Choosing an entry shows the type and member numbers and a signature built from
     * the names of the return and parameter types.
     */
    public static void showMethodsList(int type){
        String[] types2; Vector strv = new Vector(16, 16);

        for(int cycle = types[type].fields.length - 1; cycle >= 0; cycle--)
            if(types[type].get(-cycle) != null)
                strv.addElement(String.valueOf(-cycle) + " " + types[type].get(-cycle).name);

        for(int cycle = 0; cycle < types[type].methods.length; cycle++)
            if(types[type].get(cycle) != null)
                strv.addElement(String.valueOf(cycle) + " " + types[type].get(cycle).name);

        types2 = new String[strv.size()];
        strv.copyInto(types2);

        while(true){
            int command = DisplayLib.list("Типы STDLIB", types2, "Назад");

            if(command < 0) break;

            // Получаем номер метод
            int method_num = Integer.parseInt(types2[command].substring(0, types2[command].indexOf(' ')));

            // Подготавливаем сообщение
            String message = String.valueOf(type) + " " + Integer.toString(method_num) +
                             "\n" + correctReturnType(types[types[type].get(method_num).returntype].name) + " " +
                             types[type].name + "." + types[type].get(method_num).name +
                             "(";

            // Parameter type numbers become names through the types table and are joined with ",
            // ", with no separator after the last one.
            for(int parameter = 0; parameter < types[type].get(method_num).parameters.length; parameter++)
                message += types[types[type].get(method_num).parameters[parameter]].name +
                           (parameter < types[type].get(method_num).parameters.length - 1 ? ", " : "");

            DisplayLib.alert("Метод", message + ");", "Ок");
        }
    }

    // Метки (label) и переходы к ним (jump) в функции
    public class Labelet {
        /**
         * Parallel arrays: labelName[k] with labelIndex[k], the code offset where that label
         * stands, and jumpName[k] with jumpIndex[k], the offset of the four-byte address slot a
         * jump left open. labelNumber and jumpNumber count the used entries; all four arrays start
         * with 16 places and grow by 16.
         */
        int[] labelIndex, jumpIndex; String[] labelName, jumpName;
        int labelNumber, jumpNumber;
        
        public Labelet(){
            labelIndex = new int[16];
            jumpIndex = new int[16];
            labelName = new String[16];
            jumpName = new String[16];
            labelNumber = 0;
            jumpNumber = 0;
        }
        
        /**
         * Returns the next free label entry, growing both label arrays by 16 when they are full;
         * the caller fills in the name and offset.
         */
        public int allocateLabel(){
            if(labelNumber == labelIndex.length){
                int[] newIndex = new int[labelNumber + 16];
                System.arraycopy(labelIndex, 0, newIndex, 0, labelNumber);
                labelIndex = newIndex;
                
                String[] newName = new String[labelNumber + 16];
                System.arraycopy(labelName, 0, newName, 0, labelNumber);
                labelName = newName;
            }
            return labelNumber++;
        }
        
        /**
         * Returns the next free jump entry, growing both jump arrays by 16 when they are full; the
         * caller fills in the name and slot offset.
         */
        public int allocateJump(){
            if(jumpNumber == jumpIndex.length){
                int[] newIndex = new int[jumpNumber + 16];
                System.arraycopy(jumpIndex, 0, newIndex, 0, jumpNumber);
                jumpIndex = newIndex;
                
                String[] newName = new String[jumpNumber + 16];
                System.arraycopy(jumpName, 0, newName, 0, jumpNumber);
                jumpName = newName;
            }
            return jumpNumber++;
        }
        
        /**
         * Turns every recorded jump into a trampoline entry of tmp: the jump's slot offset becomes
         * the entry's index and the offset of the first label with the same name becomes its
         * target. A name with no label throws. Jumps may come before their label because this runs
         * only once the whole body has been compiled.
         */
        public void toTramp(Trampet tmp) throws Exception {
            for(int cycle = 0; cycle < jumpNumber; cycle++){
                int labelfound = 0;
                for(; labelfound < labelNumber && !jumpName[cycle].equals(labelName[labelfound]); labelfound++) ;
                if(labelfound == labelNumber)
                    throw new Exception("Метка " + jumpName[cycle] + " не найдена");
                
                int trampnum = tmp.allocateTramp();
                // Both offsets are absolute within the function's code; patch applies the shift
                // afterwards.
                tmp.trampIndex[trampnum] = jumpIndex[cycle];
                tmp.trampValue[trampnum] = labelIndex[labelfound];
            }
        }
    }
    
    // Класс для хранения местонахождений для подстановки адресов ветвлений и условного перехода
    // Например, if(), while(), do, try(), jump etc.
    public class Trampet {
        /**
         * trampIndex[k] is the offset of a four-byte address slot in the function's code and
         * trampValue[k] the offset that slot must point to. Both arrays start with 10 places and
         * grow by 10, and trampNumber counts the used entries.
         */
        public int[] trampIndex, trampValue; public int trampNumber;
        public Trampet(){
            trampIndex = new int[10];
            trampValue = new int[10];
            trampNumber = 0;
        }
        
        /**
         * Returns the next free entry; the caller must set both index and value before patch runs,
         * since an unset value stays 0.
         */
        public int allocateTramp() throws Exception {
            if(trampNumber == trampIndex.length){
                int[] newIndex = new int[trampIndex.length + 10];
                System.arraycopy(trampIndex, 0, newIndex, 0, trampNumber);
                trampIndex = newIndex;

                int[] newValue = new int[trampValue.length + 10];
                System.arraycopy(trampValue, 0, newValue, 0, trampNumber);
                trampValue = newValue;
            }
            return trampNumber++;
        }

        /**
         * Writes trampValue + shift into each slot at position + trampIndex, most significant byte
         * first. Example: with position 0 and shift -8, an entry with index 15 and value 40 puts
         * 32, as the bytes 0, 0, 0, 32, into code[15] to code[18].
         */
        public void patch(byte[] code, int position, int shift){
            // Вписываем адреса переходов (4 байта, старший первый) со сдвигом shift
            for(int cycle = 0; cycle < trampNumber; cycle++){
                code[trampIndex[cycle] + 3 + position] = (byte)(trampValue[cycle] + shift);
                code[trampIndex[cycle] + 2 + position] = (byte)((trampValue[cycle] + shift) >> 8);
                code[trampIndex[cycle] + 1 + position] = (byte)((trampValue[cycle] + shift) >> 16);
                code[trampIndex[cycle] + position] = (byte)((trampValue[cycle] + shift) >> 24);
            }
        }
    }

    // Список объявленных переменных или параметров: типы и имена
    public class VarComplect {
        /**
         * type[k] and name[k] describe the k-th entry; type holds type numbers as findType returns
         * them.
         */
        int[] type; String[] name;

        /**
         * Reads type-and-name pairs separated by separator until end, starting at the current word
         * and consuming the end word. An end right at the start gives an empty list, so "()" is
         * accepted, but an end right after a separator is read as a type name and fails. With
         * isFunc a hidden entry of type 10 comes first: "int a, String b;" then gives types 10,
         * int and String, with a at index 1 and b at 2.
         */
        public VarComplect(String separator, String end, boolean isFunc) throws Exception {
            // These local vectors hide the fields of the same names until the arrays are built at
            // the end.
            Vector type = new Vector(), name = new Vector();

            if(isFunc){
                type.addElement(new Integer(10));
                name.addElement("RunFunctionProtectedVar");
            }

            int counter = 0;
            while(true){
                String tmp = readString();
                // counter stays 0 until the first separator, so only an empty list can end here.
                if(counter == 0 && tmp.equals(end)) break;
                else{
                    if(isString(tmp))
                        type.addElement(new Integer(findType(tmp)));
                    else throw new Exception("Ошибка в имени типа при декларации переменной");

                    tmp = readString();
                    if(isString(tmp))
                        name.addElement(tmp);
                    else throw new Exception("Ошибка в имени переменной при декларации");

                    tmp = readString();
                    if(tmp.equals(end)) break;
                    else if(tmp.equals(separator)){ counter++; continue; }
                    else throw new Exception("'" + separator + "' или '" + end + "' отсутствует "+
                                                    "при декларации переменных или параметров");
                }
            }
            this.type = new int[type.size()];
            for(int cycle = 0; cycle < type.size(); cycle++)
                this.type[cycle] = ((Integer)type.elementAt(cycle)).intValue();
            this.name = new String[name.size()];
            name.copyInto(this.name);
        }

        public VarComplect(String separator, String end) throws Exception { this(separator, end, false); }
        /**
         * Var list for a function without a var clause: only the hidden type-10 entry at index 0.
         */
        public VarComplect(boolean isFunc){
            type = new int[]{ 10 };
            name = new String[]{ "FuncFunctionProtectedVar" };
        }
        /**
         * Empty list, used for absent program-level clauses and for the four seeded standard
         * functions.
         */
        public VarComplect(){
            type = new int[]{};
            name = new String[]{};
        }
    }

    // Компиляция функции программы
    public class Function {
        /**
         * Type number of the declared return type, from findType.
         */
        int return_type;
        String function_name;
        VarComplect function_parameters, function_vars;

        // Все прыжки функции ведутся здесь
        Trampet tramp;
        /**
         * Each function has its own Trampet and Labelet, so labels and jumps are local to one
         * function and every address is an offset within that function's code.
         */
        Labelet label;
        
        /**
         * Set by compileFunctionBody to the stream that collects the code.
         */
        DataOutputStream bos;
        
        /**
         * Finished code: two ints for the parameter and variable counts, the compiled body, then
         * the closing bytes 0, 31.
         */
        byte[] function_code;
        
        int labelNumber;

        // Функция для компилирования функции
        public Function() throws Exception {
            // Reading only the header and var list here lets readProgramFuncs see the name and
            // place the function before its body is compiled.
            tramp = new Trampet();
            label = new Labelet();
            readFunctionHeader();
            readFunctionVars();
        }
        
        /**
         * Builds the function's code. The body is compiled as one statement starting at offset 8,
         * right after the two count ints, so every offset recorded during compilation counts from
         * the start of function_code. After the closing bytes, labels become trampoline entries
         * and all slots are patched with shift -8, which makes each stored address count from the
         * first byte after the counts.
         */
        public void compileFunctionBody() throws Exception {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            bos = new DataOutputStream(buf);
            
            // The variable count includes the hidden entry, so a compiled function always reports
            // at least one variable.
            bos.writeInt(function_parameters.type.length);
            bos.writeInt(function_vars.type.length);
            bos.write(instruction(8));
            bos.write(new byte[]{ 0, 31 });
            function_code = buf.toByteArray();
            // Labels are resolved before patching because resolving only adds entries to tramp.
            label.toTramp(tramp);
            tramp.patch(function_code, 0, - 8);
        }

        // Пустая стандартная функция
        public Function(String name, int code_num, int code_index){
            // Builds a function without reading any source: tramp, label and bos stay null, so
            // compileFunctionBody must not be called on such a function; readProgramFuncs only
            // calls it on parsed ones.
            function_name = name;
            function_parameters = new VarComplect();
            function_vars = new VarComplect();
            // 0 параметров, 0 переменных, возврат
            function_code = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 31 };
        }

        public byte[] getCode(){
            return function_code;
        }

        public String getName(){
            return function_name;
        }

        // Запуск компилятора заголовка метода
        public void readFunctionHeader() throws Exception{
            // Expects "type name ( parameters ) ;" in that order. The return type must be a known
            // type or void, and the parameters are read by VarComplect with ',' and ')', so "()"
            // gives none. The word after ';' is current when this returns.
            String type = readString();
            if(isString(type)){}else throw new Exception("Неправильный тип функции: " + type);
            return_type = findType(type);

            // Имя функции
            String name = readString();

            if(isString(name)){}else throw new Exception("Неправильное имя функции: " + name);
            function_name = name;
            setAction("Компиляция функции " + function_name);

            if(readString().equals("(")){}else throw new Exception("Ошибка: '(' отсутствует в заголовке функции " + function_name);

            function_parameters = new VarComplect(",", ")");
            if(readString().equals(";")){}else throw new Exception("';' отсутствует после заголовка функции " + function_name);
        }

        /**
         * Handles an optional "var" list after the header; in both cases the list gets the hidden
         * first entry, so declared locals start at index 1.
         */
        public void readFunctionVars() throws Exception {
            if(getString().equals("var")){
                readString();
                function_vars = new VarComplect(",", ";", true);
            }
            else {
                function_vars = new VarComplect(true);
            }
        }

        // Компиляция одной инструкции; i - смещение её кода в функции
        public byte[] instruction(int i) throws Exception {
            // Compiles one statement starting at the current word and returns its bytes. i is the
            // offset those bytes will have in function_code, and each nested statement gets i +
            // buf.size(), so recorded slots and targets stay absolute. The first word selects
            // block, comment, empty, return, if, while, do, inline, try, label or jump; any other
            // word is looked up as function parameter, local, program variable, program parameter,
            // program function and finally library type, in that order, so an inner name hides an
            // outer one.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buf);

            // A block compiles statements one after another until the current word is '}' and then
            // consumes it.
            if(getString().equals("{")){ // Блок инструкций
                readString();
                while(true){
                    if(getString().equals("}")) break;
                    else {
                        // Добавление инструкции
                        stream.write(instruction(i + buf.size()));
                    }
                }
                readString(); // Кушаем символ }
            }
            else if(getString().equals("&")) {
                while(data[stream_index] != '\n') stream_index++;
                // A '&' that reached the parser as a word, for example one right after a double
                // quote where readChar does not start a comment, drops the rest of the raw line
                // before the next word is read.
                readString();
            }
            else if(getString().equals(";")) {
                // An empty statement ';' produces no bytes.
                readString();
            }
            else if(getString().equals("return")){
                // "return;" emits 0, 31, the same pair that ends every function. "return = value;"
                // consumes the '=' and emits a fixed prefix followed by the value compiled to type
                // 7, without that closing pair.
                readString();
                if(getString().equals(";")){
                    readString();
                    // Пустой возврат
                    stream.write(new byte[]{ 0, 31 });
                }
                else {
                    readString();
                    stream.write(new byte[]{10, 19, 10, 5});
                    stream.write(compile(7));
                    if(readString().equals(";")){} // Пропуск символа ';'
                    else {
                        throw new Exception("Нет символа ';' после инструкции return в функции " + function_name);
                    }
                }
            }
            else if(getString().equals("if")){
                // nextString consumes "if" and yields the '(' for the check in one step.
                if(nextString().equals("(")){}
                else throw new Exception("'(' отсутствует после \"if\"");

                // Трамп - прыжок (ветвление)
                int itrampet = tramp.allocateTramp();
                // Ветвление по условию
                stream.write(new byte[]{ 0, 25 });
                // The condition is compiled to type 6, the type of the literals true and false,
                // right after the 0, 25 prefix.
                stream.write(compile(6));

                if(readString().equals(")")){}
                else throw new Exception("')' отсутствует после \"if\" и его условия");

                // Worked offsets for "if (true) ..." at i = 8: the prefix takes 2 bytes and true
                // compiles to 6, 0, 1, so 3, 0 lands at buf offset 5 and the address slot at
                // offset 7, recorded as 8 + 7 = 15. The body starts at 19, and the slot is later
                // set to the end of the body or to the start of the else branch.
                stream.write(new byte[]{ 3, 0 });
                tramp.trampIndex[itrampet] = i + buf.size();

                // Адрес перехода, заполняется позже
                stream.writeInt(0);
                stream.write(instruction(i + buf.size()));

                // With else, the end of the first branch gets an extra 0, 26 jump over the else
                // branch; the first slot then points to the start of the else branch and the
                // second to the first byte after it.
                if(getString().equals("else")){
                    readString();
                    // Прыжок для выхода из первого кода
                    int itrampet2 = tramp.allocateTramp();
                    stream.write(new byte[]{ 0, 26, 3, 0 });
                    tramp.trampIndex[itrampet2] = i + buf.size();
                    stream.writeInt(0);
                    // Конец первого кода вышеупомянутого выражения и начало второго кода
                    tramp.trampValue[itrampet] = i + buf.size();
                    stream.write(instruction(i + buf.size()));
                    // 'Заключение' устанавливаем после второго кода
                    tramp.trampValue[itrampet2] = i + buf.size();
                }
                else tramp.trampValue[itrampet] = i + buf.size();
            }
            else if(getString().equals("while")){
                // Consumes "while". The loop start is recorded before any byte is written, and the
                // backward jump returns there, so the condition is tested again on every pass.
                readString();
                if(readString().equals("(")){}
                else throw new Exception("'(' отсутствует после while в функции " + function_name);
                // Прыжок на выход и прыжок на начало цикла
                int function_jump_index1 = tramp.allocateTramp(),
                    function_jump_index2 = tramp.allocateTramp();

                // Второй прыжок ведёт на начало цикла
                tramp.trampValue[function_jump_index2] = i + buf.size();
                // Ветвление по условию
                stream.write(new byte[]{ 0, 25 });
                stream.write(compile(6));
                if(readString().equals(")")){}
                else throw new Exception("')' отсутствует после while и его условия в функции " + function_name);
                // Переход на выход при ложном условии
                stream.write(new byte[]{ 3, 0 });
                // The exit slot's target is set only after the backward jump is written, so a
                // false condition skips both the body and that jump.
                tramp.trampIndex[function_jump_index1] = i + buf.size();
                stream.writeInt(0);
                // Выполняем инструкцию или блок кода
                stream.write(instruction(i + buf.size()));
                // Возвращаемся в верх цикла
                stream.write(new byte[]{ 0, 26, 3, 0 });
                tramp.trampIndex[function_jump_index2] = i + buf.size();
                stream.writeInt(0);
                // Заключительный адрес устанавливаем после прыжка
                tramp.trampValue[function_jump_index1] = i + buf.size();
            }
            else if(getString().equals("do")){
                // A do loop has no exit jump: the body comes first at the recorded start, then the
                // 0, 24 prefix with the condition, then a single slot pointing back to the start.
                readString();

                // Прыжок на начало цикла
                int function_jump_index1 = tramp.allocateTramp();
                tramp.trampValue[function_jump_index1] = i + buf.size();
                // Выполняем инструкцию или блок кода
                stream.write(instruction(i + buf.size()));

                // while(переменная) после кода
                if(readString().equals("while")){}
                else throw new Exception("while отсутствует после do и его инструкции в функции " + function_name);

                if(readString().equals("(")){}
                else throw new Exception("'(' отсутствует после do, его инструкции и while в функции " + function_name);
                
                // Ветвление по условию
                stream.write(new byte[]{ 0, 24 });
                stream.write(compile(6));
                
                if(readString().equals(")")){}
                else throw new Exception("')' отсутствует после do, его инструкции, while и условия в функции " + function_name);
                if(readString().equals(";")){}
                else throw new Exception("';' отсутствует после do, его инструкции, while и условия в функции " + function_name);
                // Запрыгиваем на начало
                stream.write(new byte[]{ 3, 0 });
                tramp.trampIndex[function_jump_index1] = i + buf.size();
                stream.writeInt(0);
            }
            else if(getString().equals("inline")){
                // Reads "inline(" and then numbers from 0 to 255 separated by '/', up to ')' and
                // ';', writing each as one raw byte: "inline(0/31);" writes 0 and 31, and
                // "inline();" writes nothing. A '-' becomes a word of its own, so a negative value
                // fails to parse and gets the range message.
                if(nextString().equals("(")){}
                else throw new Exception("Символ '(' отсутствует после inline в функции " + function_name);
                
                int value;
                while(!getString().equals(")")){
                    try {
                        value = Integer.parseInt(readString());
                        if(!(value >= 0 && value <= 255))
                            throw new Exception();
                    }
                    catch(Exception ex){
                        throw new Exception("В inline должны быть только значения 0..255 в функции " + function_name);
                    }
                    
                    // Пишем значение в байтовый поток
                    stream.writeByte(value);
                    
                    // Может быть '/' и ')'
                    if(getString().equals("/") || getString().equals(")")){ }
                    else throw new Exception("Символ ')' или '/' отсутствует в inline в функции " + function_name);
                    
                    // After the last value the loop stops on ')' without consuming it; the
                    // nextString below consumes ')' and yields the ';' to check.
                    if(getString().equals(")")) break;
                    else readString();
                }
                
                if(nextString().equals(";")){ }
                else throw new Exception("Символ ';' отсутствует после инструкции inline в функции " + function_name);
            }
            else if(getString().equals("try")){
                // The first slot, right after the 0, 27 prefix, receives the start of the catch
                // code; the second, after the protected code, jumps over the catch code to the
                // closing 0, 27 sequence. That closing sequence carries -1 where an address would
                // be and is not registered for patching.
                int f_jump_index1 = tramp.allocateTramp(),
                    f_jump_index2 = tramp.allocateTramp();

                readString();

                // Начало защищённого блока с адресом обработчика catch
                stream.write(new byte[]{ 0, 27, 3, 0 });
                tramp.trampIndex[f_jump_index1] = i + buf.size();
                stream.writeInt(0);

                stream.write(instruction(i + buf.size()));

                stream.write(new byte[]{ 0, 26, 3, 0 });
                tramp.trampIndex[f_jump_index2] = i + buf.size();
                stream.writeInt(0);

                // Начало кода catch (присваиваем f_jump_index1 адрес начала)
                if(readString().equals("catch")){ }
                else throw new Exception("'catch' отсутствует после инструкции try в функции " + function_name);
                
                tramp.trampValue[f_jump_index1] = i + buf.size();
                stream.write(instruction(i + buf.size()));

                tramp.trampValue[f_jump_index2] = i + buf.size();
                // Конец защищённого блока
                stream.write(new byte[]{ 0, 27, 3, 0 });
                stream.writeInt(-1);
            }
            else if(getString().equals("label")){
                // "label name;" emits no bytes and only records where the next statement starts.
                // Two labels with one name are both kept, and jumps resolve to the first of them.
                readString();
                // Метки
                int ni = label.allocateLabel();
                label.labelName[ni] = readString();

                if(readString().equals(";")){}
                else throw new Exception("';' отсутствует в функции " + function_name);

                // Адрес метки
                label.labelIndex[ni] = i + buf.size();
            }
            else if(getString().equals("jump")){
                // "jump name;" emits 0, 26, 3, 0 and an open slot whose name is matched against
                // labels only when the body is done, so forward jumps work.
                readString();
                // Прыжок
                int ni = label.allocateJump();
                label.jumpName[ni] = readString();

                if(readString().equals(";")){}
                else throw new Exception("';' отсутствует в функции " + function_name);

                stream.write(new byte[]{ 0, 26, 3, 0 });
                // The slot offset is taken after the four prefix bytes, exactly where writeInt
                // places the placeholder.
                label.jumpIndex[ni] = i + buf.size();
                stream.writeInt(0);
            }
            else {
                // Assigment - переменная
                // Тестирование локальной переменной
                int index;
                // Each scope has its own byte pair for storing (here 10, 22) and for loading (10,
                // 24), followed by the index as one byte. For "p = expr;" the store prefix and
                // index come first, then the conversion from the parameter's type to type 7, then
                // the expression compiled to the parameter's type, and the statement must end with
                // ';'.
                if((index = findParam(getString())) >= 0){ // Параметр функции
                    readString();
                    if(getString().equals("=")){
                        readString();
                        // Assignment (присваиваем значение переменной)
                        stream.write(new byte[]{ 10, 22, (byte)index });
                        stream.write(standartIfConvert(function_parameters.type[index], 7));
                        stream.write(compile(function_parameters.type[index]));
                        
                        if(readString().equals(";")){ }
                        else throw new Exception("';' отсутствует в функции " + function_name);
                    }
                    else if(getString().equals(".")){
                        // library method
                        String method_name = nextString();
                        // For "p.m(args);" nextString skips the '.' and returns the method name,
                        // leaving '(' current. A method with a result gets the same store prefix
                        // that local assignment uses, with index 0, the hidden entry, plus a
                        // conversion to type 7; then come the type and method numbers, the
                        // instance conversion, the parameter load, and the arguments for
                        // parameters 1 and up, parameter 0 being the instance.
                        int method_id = types[function_parameters.type[index]].findMethod(method_name);

                        if(method_id < 0){
                            throw new Exception("Метод " +
                                                method_name +
                                                " не найден после инструкции запуска встроенного метода в функции " + function_name);
                        }
                        
                        if(types[function_parameters.type[index]].get(method_id).returntype != 0){
                            stream.write(new byte[]{ 10, 21, 0 });
                            stream.write(standartIfConvert(types[function_parameters.type[index]].get(method_id).returntype, 7));
                        }
                        
                        // Тип и номер метода
                        stream.write(new byte[]{ (byte)function_parameters.type[index], (byte)method_id });
                        // Instance
                        stream.write(standartIfConvert(7, types[function_parameters.type[index]].get(method_id).parameters[0]));
                        stream.write(new byte[]{ 10, 24 });
                        stream.writeByte(index);

                        // Параметры метода
                        if(readString().equals("(")){}
                        else throw new Exception("'(' не найден после инструкции запуска встроенного метода " +
                                                 "в функции " + function_name);

                        // Первый параметр - instance
                        for(int methodIndex = 1; methodIndex < types[function_parameters.type[index]].get(method_id).parameters.length; methodIndex++){
                            // Each argument is compiled to its parameter's type. A ')' before the
                            // last parameter means too few arguments, and anything but ',' before
                            // the last means a missing comma; readString then consumes the ',' or,
                            // after the last argument, the ')'.
                            stream.write(compile(types[function_parameters.type[index]].get(method_id).parameters[methodIndex]));
                            
                            if(getString().equals(")") && methodIndex < types[function_parameters.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Неверное количество параметров встроенного метода " + 
                                                    types[types[function_parameters.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[function_parameters.type[index]].name + "." +
                                                    types[function_parameters.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                            if(!getString().equals(",") && methodIndex < types[function_parameters.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Символ ',' отсутствует при запуске встроенного метода " + 
                                                    types[types[function_parameters.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[function_parameters.type[index]].name + "." +
                                                    types[function_parameters.type[index]].get(method_id).name +
                                                    " в функции " + function_name);

                            readString();
                        }
                        
                        // When the method takes only the instance, the loop above does not run, so
                        // the ')' is consumed and checked here instead.
                        if(types[function_parameters.type[index]].get(method_id).parameters.length == 1 && !readString().equals(")"))
                            throw new Exception("')' не найден после инструкции запуска встроенного метода " + 
                                                    types[types[function_parameters.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[function_parameters.type[index]].name + "." +
                                                    types[function_parameters.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                        if(!readString().equals(";"))
                            throw new Exception("';' не найден после инструкции запуска встроенного метода " + 
                                                    "в функции " + function_name);
                    }
                }else // Локальная переменная
                if((index = findVar(getString())) >= 0){
                    // Local variables follow the parameter branch above with the store pair 10, 21
                    // and the load pair 10, 23; index 0 is the hidden entry, so declared locals
                    // are found from 1.
                    readString();
                    if(getString().equals("=")){
                        readString();
                        // Assignment (присваиваем значение переменной)
                        stream.write(new byte[]{ 10, 21, (byte)index });
                        stream.write(standartIfConvert(function_vars.type[index], 7));
                        stream.write(compile(function_vars.type[index]));
                        
                        if(readString().equals(";")){ }
                        else throw new Exception("';' отсутствует в функции " + function_name);
                    }
                    else if(getString().equals(".")){
                        // library method
                        String method_name = nextString();
                        int method_id = types[function_vars.type[index]].findMethod(method_name);

                        if(method_id < 0){
                            throw new Exception("Метод " +
                                                method_name +
                                                " не найден после инструкции запуска встроенного метода в функции " + function_name);
                        }
                        
                        if(types[function_vars.type[index]].get(method_id).returntype != 0){
                            stream.write(new byte[]{ 10, 21, 0 });
                            stream.write(standartIfConvert(types[function_vars.type[index]].get(method_id).returntype, 7));
                        }
                        
                        // Тип и номер метода
                        stream.write(new byte[]{ (byte)function_vars.type[index], (byte)method_id });
                        // Instance
                        stream.write(standartIfConvert(7, 
                                                       types[function_vars.type[index]].get(method_id).parameters[0]));
                        
                        stream.write(new byte[]{ 10, 23 });
                        stream.writeByte(index);

                        // Параметры метода
                        if(readString().equals("(")){}
                        else throw new Exception("'(' не найден после инструкции запуска встроенного метода " +
                                                 "в функции " + function_name);

                        // Первый параметр - instance
                        for(int methodIndex = 1; methodIndex < types[function_vars.type[index]].get(method_id).parameters.length; methodIndex++){
                            stream.write(compile(types[function_vars.type[index]].get(method_id).parameters[methodIndex]));
                            
                            if(getString().equals(")") && methodIndex < types[function_vars.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Неверное количество параметров встроенного метода " + 
                                                    types[types[function_vars.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[function_vars.type[index]].name + "." +
                                                    types[function_vars.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                            if(!getString().equals(",") && methodIndex < types[function_vars.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Символ ',' отсутствует при запуске встроенного метода " + 
                                                    types[types[function_vars.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[function_vars.type[index]].name + "." +
                                                    types[function_vars.type[index]].get(method_id).name +
                                                    " в функции " + function_name);

                            readString();
                        }
                        
                        if(types[function_vars.type[index]].get(method_id).parameters.length == 1 && !readString().equals(")"))
                            throw new Exception("')' не найден после инструкции запуска встроенного метода " + 
                                                    types[types[function_vars.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[function_vars.type[index]].name + "." +
                                                    types[function_vars.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                        if(!readString().equals(";"))
                            throw new Exception("';' не найден после инструкции запуска встроенного метода " + 
                                                    "в функции " + function_name);
                    }
                }else
                if((index = findProgramVar(getString())) >= 0){
                    // Program variables follow the same pattern with 9, 23 to store and 9, 25 to
                    // load, using their index in program_vars.
                    readString();
                    if(getString().equals("=")){
                        readString();
                        // Assignment (присваиваем значение переменной)
                        stream.write(new byte[]{ 9, 23, (byte)index });
                        stream.write(standartIfConvert(program_vars.type[index], 7));
                        stream.write(compile(program_vars.type[index]));
                        
                        if(readString().equals(";")){ }
                        else throw new Exception("';' отсутствует в функции " + function_name);
                    }
                    else if(getString().equals(".")){
                        // library method
                        String method_name = nextString();
                        int method_id = types[program_vars.type[index]].findMethod(method_name);

                        if(method_id < 0){
                            throw new Exception("Метод " +
                                                method_name +
                                                " не найден после инструкции запуска встроенного метода в функции " + function_name);
                        }
                        
                        if(types[program_vars.type[index]].get(method_id).returntype != 0){
                            stream.write(new byte[]{ 10, 21, 0 });
                            stream.write(standartIfConvert(types[program_vars.type[index]].get(method_id).returntype, 7));
                        }
                        
                        // Тип и номер метода
                        stream.write(new byte[]{ (byte)program_vars.type[index], (byte)method_id });
                        // Instance
                        stream.write(standartIfConvert(7, types[program_vars.type[index]].get(method_id).parameters[0]));
                        stream.write(new byte[]{ 9, 25 });
                        stream.writeByte(index);

                        // Параметры метода
                        if(readString().equals("(")){}
                        else throw new Exception("'(' не найден после инструкции запуска встроенного метода " +
                                                 "в функции " + function_name);

                        // Первый параметр - instance
                        for(int methodIndex = 1; methodIndex < types[program_vars.type[index]].get(method_id).parameters.length; methodIndex++){
                            stream.write(compile(types[program_vars.type[index]].get(method_id).parameters[methodIndex]));
                            
                            if(getString().equals(")") && methodIndex < types[program_vars.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Неверное количество параметров встроенного метода " + 
                                                    types[types[program_vars.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[program_vars.type[index]].name + "." +
                                                    types[program_vars.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                            if(!getString().equals(",") && methodIndex < types[program_vars.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Символ ',' отсутствует при запуске встроенного метода " + 
                                                    types[types[program_vars.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[program_vars.type[index]].name + "." +
                                                    types[program_vars.type[index]].get(method_id).name +
                                                    " в функции " + function_name);

                            readString();
                        }
                        
                        if(types[program_vars.type[index]].get(method_id).parameters.length == 1 && !readString().equals(")"))
                            throw new Exception("')' не найден после инструкции запуска встроенного метода " + 
                                                    types[types[program_vars.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[program_vars.type[index]].name + "." +
                                                    types[program_vars.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                        if(!readString().equals(";"))
                            throw new Exception("';' не найден после инструкции запуска встроенного метода " + 
                                                    "в функции " + function_name);
                    }
                }else
                if((index = findProgramParameter(getString())) >= 0){
                    // Program parameters use 9, 24 to store and 9, 26 to load. In a method call,
                    // unlike the other scopes here, the instance is converted from the parameter's
                    // type to the method's parameter 0 type and then from type 7 to the
                    // parameter's type.
                    readString();
                    if(getString().equals("=")){
                        readString();
                        // Assignment (присваиваем значение переменной)
                        stream.write(new byte[]{ 9, 24, (byte)index });
                        stream.write(standartIfConvert(program_parameters.type[index], 7));
                        stream.write(compile(program_parameters.type[index]));
                        
                        if(readString().equals(";")){ }
                        else throw new Exception("';' отсутствует в функции " + function_name);
                    }
                    else if(getString().equals(".")){
                        // library method
                        String method_name = nextString();
                        int method_id = types[program_parameters.type[index]].findMethod(method_name);

                        if(method_id < 0){
                            throw new Exception("Метод " +
                                                method_name +
                                                " не найден после инструкции запуска встроенного метода в функции " + function_name);
                        }
                        
                        if(types[program_parameters.type[index]].get(method_id).returntype != 0){
                            stream.write(new byte[]{ 10, 21, 0 });
                            stream.write(standartIfConvert(types[program_parameters.type[index]].get(method_id).returntype, 7));
                        }
                        
                        // Тип и номер метода
                        stream.write(new byte[]{ (byte)program_parameters.type[index], (byte)method_id });
                        // Instance
                        stream.write(standartIfConvert(program_parameters.type[index],
                                                       types[program_parameters.type[index]].get(method_id).parameters[0]));
                       
                        stream.write(standartIfConvert(7, program_parameters.type[index]));
                        
                        stream.write(new byte[]{ 9, 26 });
                        stream.writeByte(index);

                        // Параметры метода
                        if(readString().equals("(")){}
                        else throw new Exception("'(' не найден после инструкции запуска встроенного метода " +
                                                 "в функции " + function_name);

                        // Первый параметр - instance
                        for(int methodIndex = 1; methodIndex < types[program_parameters.type[index]].get(method_id).parameters.length; methodIndex++){
                            stream.write(compile(types[program_parameters.type[index]].get(method_id).parameters[methodIndex]));
                            
                            if(getString().equals(")") && methodIndex < types[program_parameters.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Неверное количество параметров встроенного метода " + 
                                                    types[types[program_parameters.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[program_parameters.type[index]].name + "." +
                                                    types[program_parameters.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                            if(!getString().equals(",") && methodIndex < types[program_parameters.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Символ ',' отсутствует при запуске встроенного метода " + 
                                                    types[types[program_parameters.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[program_parameters.type[index]].name + "." +
                                                    types[program_parameters.type[index]].get(method_id).name +
                                                    " в функции " + function_name);

                            readString();
                        }
                        
                        if(types[program_parameters.type[index]].get(method_id).parameters.length == 1 && !readString().equals(")"))
                            throw new Exception("')' не найден после инструкции запуска встроенного метода " + 
                                                    types[types[program_parameters.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[program_parameters.type[index]].name + "." +
                                                    types[program_parameters.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                        if(!readString().equals(";"))
                            throw new Exception("';' не найден после инструкции запуска встроенного метода " + 
                                                    "в функции " + function_name);
                    }
                }
                else {
                    // Вызов функции программы
                    if((index = findFunc(getString())) >= 0){
                        // A call to a program function: a fixed prefix and the callee's index,
                        // then for each declared parameter a fixed prefix, the parameter number,
                        // the conversion to type 7 and the argument compiled to that parameter's
                        // type, then a fixed suffix. The callee's parameter list is already known,
                        // because findFunc only finds functions that have been placed.
                        readString();

                        stream.write(new byte[]{ 10, 7, 10, 5, 3, 0, 0, 0, 0, 0, 10, 1, 9, 17, 9, 19, 3, 0 });
                        stream.writeInt(index);

                        if(readString().equals("(")){}
                        else throw new Exception("'(' отсутствует в функции " + function_name);

                        // Передача параметров вызываемой функции
                        for(int param = 0; param < ((Function)c_program_functions.elementAt(index)).function_parameters.type.length; param++){
                            stream.write(new byte[]{ 10, 11, 10, 2, 10, 6, 10, 5, 3, 0, 0, 0, 0, 0, 3, 0 });
                            stream.writeInt(param);
                            stream.write(standartIfConvert(((Function)c_program_functions.elementAt(index)).function_parameters.type[param], 7));
                            
                            stream.write(compile(((Function)c_program_functions.elementAt(index)).function_parameters.type[param]));
                            // The && makes the comma read only between arguments; after the last
                            // one the ')' is left for the check below.
                            if(param < ((Function)c_program_functions.elementAt(index)).function_parameters.type.length - 1 &&
                               !readString().equals(",")) throw new Exception("',' отсутствует в функции " + function_name);
                        }

                        // Запуск функции
                        stream.write(new byte[]{ 
                            10, 4, 10, 2, 10, 6, 10, 5,
                            3, 0, 0, 0, 0, 0, 10, 7, 10, 5,
                            3, 0, 0, 0, 0, 0, 7, 0
                        });
                        if(readString().equals(")")){ }
                        else throw new Exception("')' отсутствует в функции " + function_name);
                        
                        if(readString().equals(";")){ }
                        else throw new Exception("';' отсутствует в функции " + function_name);
                    }
                    else{
                        // Вызов метода типа STDLIB: Тип.метод(...)
                        try {
                            // Anything else must be "Type.method(args);" with a library type; a
                            // failed type lookup is reported as an unknown statement, variable or
                            // library name.
                            index = findType(getString());
                            readString();
                        }
                        catch(Exception ex){
                            throw new Exception("Несуществующая инструкция, параметр, переменная или библиотека " + getString() + " в функции " + function_name);
                        }

                        if(!readString().equals(".")) throw new Exception("'.' отсутствует после названия типа " + types[index].name + " в функции " + function_name);
                        
                        // findMethod gives a method number, a negated field number, or -128 when
                        // nothing matches; only -128 is rejected here.
                        int libr = types[index].findMethod(getString());
    
                        if(libr == -128) throw new Exception("Метод " + getString() + " в типе " + types[index].name + " не найден в функции " + function_name);

                        // As with methods on variables, a result is stored through the local store
                        // prefix with index 0.
                        if(types[index].get(libr).returntype != 0){
                            stream.write(new byte[]{ 10, 21, 0 });
                            stream.write(standartIfConvert(types[index].get(libr).returntype, 7));
                        }

                        readString();

                        if(readString().equals("(")){}
                        else throw new Exception("'(' не найден после инструкции запуска встроенного метода " +
                                                 "в функции " + function_name);
                        
                        stream.write(new byte[]{ (byte)index, (byte)libr });
                        
                        // There is no instance here, so arguments start at parameter 0, and a
                        // method without parameters needs the explicit ')' check below.
                        for(int methodIndex = 0; methodIndex < types[index].get(libr).parameters.length; methodIndex++){
                            stream.write(compile(types[index].get(libr).parameters[methodIndex]));
                            
                            if(getString().equals(")") && methodIndex < types[index].get(libr).parameters.length - 1)
                                throw new Exception("Неверное количество параметров встроенного метода " + 
                                                    types[types[index].get(libr).returntype].name +
                                                        " " +
                                                    types[index].name + "." +
                                                    types[index].get(libr).name +
                                                    " в функции " + function_name);
                            if(!getString().equals(",") && methodIndex < types[index].get(libr).parameters.length - 1)
                                throw new Exception("Символ ',' отсутствует при запуске встроенного метода " + 
                                                    types[types[index].get(libr).returntype].name +
                                                        " " +
                                                    types[index].name + "." +
                                                    types[index].get(libr).name +
                                                    " в функции " + function_name);

                            readString();
                        }

                        if(types[index].get(libr).parameters.length == 0 && !readString().equals(")"))
                            throw new Exception("')' не найден после инструкции запуска встроенного метода " + 
                                                    types[types[index].get(libr).returntype].name +
                                                        " " +
                                                    types[index].name + "." +
                                                    types[index].get(libr).name +
                                                    " в функции " + function_name);
                        
                        if(!readString().equals(";"))
                            throw new Exception("';' не найден после инструкции запуска встроенного метода " + 
                                                    types[types[index].get(libr).returntype].name +
                                                        " " +
                                                    types[index].name + "." +
                                                    types[index].get(libr).name +
                                                    " в функции " + function_name);
                    }
                }
            }

            return buf.toByteArray();
        }

        // Компиляция выражения с приведением к типу goal
        public byte[] compile(int goal) throws Exception {

            // Возвращаемый результат
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Compiles a single operand starting at the current word so that its value ends up as
            // type goal, and leaves the following word current. Conversion bytes, a type number
            // and a method number from convertible, always come before the operand they convert.
            // It handles char, string, boolean and number literals, null, names from the four
            // variable scopes with or without a method call, a bare program function name, a
            // resource name and a library call.
            DataOutputStream stream = new DataOutputStream(buf);
            
            // For a char literal the current word is the opening quote and the lookahead is the
            // character after it. A leading backslash is dropped and the next character taken as
            // is, so a backslash followed by n gives 'n'; a quote must follow. Example: 'x' with
            // goal 5, the char type, emits 5, 0 and the two-byte char 0, 120.
            if(getString().equals("'")){
                char ch;
                
                // Пропуск обратной косой черты
                if(getChar() == '\\') readChar();
                ch = readChar();
                if(readChar() != '\'')
                    throw new Exception("Нет символа ' после символа пользователя");
                // Discards the quote word and loads the word after the closing quote.
                readString();
                if(goal == 5){
                    stream.write(new byte[]{ 5, 0 });
                    stream.writeChar(ch);
                }
                else {
                    // convertible marks a method found in the goal type by adding 65536, so a
                    // result above 16 bits makes the goal type the owner of the conversion; the
                    // cast to short drops that mark before the comparison with -128.
                    int converting_buf = convertible(5, goal);
                    if((short) converting_buf == -128)
                        throw new Exception("Невозможно конвертировать char в " + types[goal].name);
                    if(converting_buf >> 16 > 0) stream.write(new byte[]{ (byte)goal, (byte)converting_buf, 5, 0 });
                    else stream.write(new byte[]{ 5, (byte)converting_buf, 5, 0 });
                    stream.writeChar(ch);
                }
            }
            else if(getString().equals("\"")){
                // String bytes are read straight from data with stringread set, so '&' inside a
                // string does not start a comment. A backslash makes the next byte literal, so a
                // backslash-quote puts a quote in the string. Example: the literal ab emits 8, 10,
                // 8, 0, its length as the two bytes 0, 2, then 97 and 98; an empty literal gives
                // length 0.
                ByteArrayOutputStream strbuf = new ByteArrayOutputStream();
                int ch; stringread = true;
                
                for(ch = streamchar; ch != '\"';){
                    if(ch == '\\') ch = data[stream_index++];
                    strbuf.write(ch);
                    ch = data[stream_index++];
                }
                // The loop leaves stream_index past the closing quote while streamchar still holds
                // the first string character, so readChar loads the byte after the quote as
                // lookahead before the next word is read.
                readChar();
                readString();
                
                // Только проверка возможности преобразования строки
                standartIfConvert(8, goal);
                // The conversion check above only throws when a string cannot become goal; its
                // bytes are not written, and this fixed prefix is emitted whatever goal is.
                stream.write(new byte[]{ 8, 10, 8, 0 });
                stream.writeShort(strbuf.size());
                stream.write(strbuf.toByteArray());
                // Cleared only on success; an exception inside the literal leaves it set until the
                // next streamInit.
                stringread = false;
            }
            // Булева константа
            else if(getString().equals("true") || getString().equals("false")){
                // true and false with goal 6 emit 6, 0 and one byte, 1 or 0; any other goal gets a
                // conversion pair and 6, 0 first.
                if(goal == 6){
                    stream.write(new byte[]{ 6, 0 });
                    stream.writeBoolean(getString().equals("true"));
                }
                else {
                    int converting_buf = convertible(6, goal);
                    if((short) converting_buf == -128)
                        throw new Exception("Невозможно конвертировать boolean в " +
                                            types[goal].name);

                    if(converting_buf >> 16 > 0) stream.write(new byte[]{ (byte)goal, (byte)converting_buf, 6, 0 });
                    else stream.write(new byte[]{ 6, (byte)converting_buf, 6, 0 });
                    stream.writeBoolean(getString().equals("true"));
                }
                readString();
            }
            else if(isNumber(getString()) || getString().equals("-")){
                // A '-' is a word of its own, so the sign is read first and applied to the parsed
                // value. A size suffix must likewise be a separate word, as in "300 s", because
                // "300s" would be one word. Without a suffix the value must fit an int and gets
                // type 3; b, s and l give types 1, 2 and 4, written as 1, 2 and 8 bytes.
                int minus; long value;
                
                if(getString().equals("-")){
                    minus = -1;
                    readString();
                }
                else minus = 1;
                
                // Consumes the digits, leaving a possible suffix word current.
                String link = readString();
                
                try {
                    value = Long.parseLong(link) * minus;
                }
                catch(Exception ex){
                    throw new Exception("Неверное числовое значение в 8 байт " + (minus < 0 ? "-" : "") + 
                                        link + " в функции " + function_name);
                }

                int converting;
                int current_goal = 4;

                // Суффикс размера: b - 1 байт, s - 2 байта, l - 8 байт, иначе 4 байта
                if(getString().equals("b")){
                    readString();
                    // The narrowing cast catches values that do not fit: 300 becomes 44, so "300
                    // b" is rejected, while "-128 b" fits.
                    if((byte)value != value) 
                        throw new Exception("Неверное числовое значение в 1 байт " +
                                            (minus < 0 ? "-" : "") + link + " в функции " + function_name);
                    current_goal = 1;
                }
                else if(getString().equals("s")){
                    readString();
                    if((short)value != value)
                        throw new Exception("Неверное числовое значение в 2 байт " +
                                            (minus < 0 ? "-" : "") + link + " в функции " + function_name);
                    current_goal = 2;
                }
                else if(getString().equals("l")){
                    // The l suffix accepts any value that Long.parseLong took.
                    readString();
                    current_goal = 4;
                }
                else {
                    if((int)value != value)
                        throw new Exception("Неверное числовое значение в 4 байт " +
                                            (minus < 0 ? "-" : "") + link + " в функции " + function_name);
                    current_goal = 3;
                }

                // Example: "-5" with goal 3 emits 3, 0 and the int bytes 255, 255, 255, 251; with
                // another goal the conversion pair comes first, followed by 3, 0 and the same four
                // bytes.
                if(current_goal == goal){
                    stream.write(new byte[]{ (byte)goal, 0 });
                    switch(goal){
                        case 1: stream.writeByte((byte)value);
                            break;
                        case 2: stream.writeShort((short)value);
                            break;
                        case 3: stream.writeInt((int)value);
                            break;
                        case 4: stream.writeLong(value);
                            break;
                    }
                }
                else {
                    converting = convertible(current_goal, goal);
                    if((short) converting == -128)
                        throw new Exception("Невозможно конвертировать " +
                                            types[current_goal].name +
                                            " в " + types[goal].name +
                                            " в функции " + function_name);
                    if(converting >> 16 > 0) stream.write(new byte[]{ (byte)goal, (byte)converting, (byte)current_goal, 0 });
                    else stream.write(new byte[]{ (byte)current_goal, (byte)converting, (byte)current_goal, 0 });
                    switch(current_goal){
                        case 1: stream.writeByte((byte)value);
                            break;
                        case 2: stream.writeShort((short)value);
                            break;
                        case 3: stream.writeInt((int)value);
                            break;
                        case 4: stream.writeLong(value);
                            break;
                    }
                }
            }
            else if(getString().equals("null")){
                // null is compiled as type 7, with a conversion pair in front when goal is another
                // type.
                readString();
                stream.write(standartIfConvert(7, goal));
                stream.write(new byte[]{ 7, 0 });
            }
            else {
                int index;
                // Тестирование локальной переменной
                if((index = findParam(getString())) >= 0){ // Параметр функции
                    // A plain name loads with the scope's load pair and index, preceded by the
                    // conversion from the variable's type to goal and then from type 7 to the
                    // variable's type. With a '.', the method's return type is converted to goal
                    // instead, and the call is laid out as in instruction but without any store.
                    readString();
                    if(getString().equals(".")){
                        // library method
                        int method_id;
                        
                        // Any negative result, which marks either a field or a miss, is rejected
                        // with one message.
                        if((method_id = types[function_parameters.type[index]].findMethod(nextString())) < 0){
                            throw new Exception("Метод не найден");
                        }
                        
                        // The conversion starts from the method's return type, since that is the
                        // value this operand yields.
                        stream.write(standartIfConvert(types[function_parameters.type[index]].get(method_id).returntype, goal));
                        
                        // Тип и номер метода
                        stream.write(new byte[]{ (byte)function_parameters.type[index], (byte)method_id });
                        // Instance
                        stream.write(standartIfConvert(7, types[function_parameters.type[index]].get(method_id).parameters[0]));
                        
                        stream.write(new byte[]{ 10, 24 });
                        stream.writeByte(index);

                        // Параметры метода
                        if(readString().equals("(")){}
                        else throw new Exception("'(' не найден после инструкции запуска встроенного метода " +
                                                 types[types[function_parameters.type[index]].get(method_id).returntype].name +
                                                 " " +
                                                 types[function_parameters.type[index]].name + "." +
                                                 types[function_parameters.type[index]].get(method_id).name +
                                                 " в функции " + function_name);

                        // Первый параметр - instance
                        for(int methodIndex = 1; methodIndex < types[function_parameters.type[index]].get(method_id).parameters.length; methodIndex++){
                            stream.write(compile(types[function_parameters.type[index]].get(method_id).parameters[methodIndex]));
                            
                            if(getString().equals(")") && methodIndex < types[function_parameters.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Неверное количество параметров встроенного метода " + 
                                                    types[types[function_parameters.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[function_parameters.type[index]].name + "." +
                                                    types[function_parameters.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                            if(!getString().equals(",") && methodIndex < types[function_parameters.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Символ ',' отсутствует при запуске встроенного метода " + 
                                                    types[types[function_parameters.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[function_parameters.type[index]].name + "." +
                                                    types[function_parameters.type[index]].get(method_id).name +
                                                    " в функции " + function_name);

                            readString();
                        }

                        if(types[function_parameters.type[index]].get(method_id).parameters.length == 1 && !readString().equals(")"))
                            throw new Exception("')' не найден после инструкции запуска встроенного метода " + 
                                                    types[types[function_parameters.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[function_parameters.type[index]].name + "." +
                                                    types[function_parameters.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                    }
                    else{
                        stream.write(standartIfConvert(function_parameters.type[index], goal));
                        stream.write(standartIfConvert(7, function_parameters.type[index]));
                        stream.write(new byte[]{ 10, 24 });
                        stream.writeByte(index);
                    }
                }
                else if((index = findVar(getString())) >= 0){ // Локальная переменная
                    readString();
                    if(getString().equals(".")){
                        // library method
                        int method_id;

                        if((method_id = types[function_vars.type[index]].findMethod(nextString())) < 0){
                            throw new Exception("Метод не найден");
                        }

                        stream.write(standartIfConvert(types[function_vars.type[index]].get(method_id).returntype, goal));
                        
                        // Тип и номер метода
                        stream.write(new byte[]{ (byte)function_vars.type[index], (byte)method_id });
                        // Instance
                        stream.write(standartIfConvert(7, types[function_vars.type[index]].get(method_id).parameters[0]));
                        
                        stream.write(new byte[]{ 10, 23 });
                        stream.writeByte(index);

                        // Параметры метода
                        if(readString().equals("(")){}
                        else throw new Exception("'(' не найден после инструкции запуска встроенного метода " +
                                                 types[types[function_vars.type[index]].get(method_id).returntype].name +
                                                 " " +
                                                 types[function_vars.type[index]].name + "." +
                                                 types[function_vars.type[index]].get(method_id).name +
                                                 " в функции " + function_name);

                        // Первый параметр - instance
                        for(int methodIndex = 1; methodIndex < types[function_vars.type[index]].get(method_id).parameters.length; methodIndex++){
                            stream.write(compile(types[function_vars.type[index]].get(method_id).parameters[methodIndex]));
                            
                            if(getString().equals(")") && methodIndex < types[function_vars.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Неверное количество параметров встроенного метода " + 
                                                    types[types[function_vars.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[function_vars.type[index]].name + "." +
                                                    types[function_vars.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                            if(!getString().equals(",") && methodIndex < types[function_vars.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Символ ',' отсутствует при запуске встроенного метода " + 
                                                    types[types[function_vars.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[function_vars.type[index]].name + "." +
                                                    types[function_vars.type[index]].get(method_id).name +
                                                    " в функции " + function_name);

                            readString();
                        }

                        if(types[function_vars.type[index]].get(method_id).parameters.length == 1 && !readString().equals(")"))
                            throw new Exception("')' не найден после инструкции запуска встроенного метода " + 
                                                    types[types[function_vars.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[function_vars.type[index]].name + "." +
                                                    types[function_vars.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                    }
                    else{
                        stream.write(standartIfConvert(function_vars.type[index], goal));
                        stream.write(standartIfConvert(7, function_vars.type[index]));

                        stream.write(new byte[]{ 10, 23 });
                        stream.writeByte(index);
                    }
                }
                else if((index = findProgramVar(getString())) >= 0){
                    // Program variables, and program parameters below, add a conversion from type
                    // 7 to the variable's type after the instance conversion of a method call.
                    readString();
                    
                    if(getString().equals(".")){
                        // library method
                        int method_id;
                        
                        if((method_id = types[program_vars.type[index]].findMethod(nextString())) < 0){
                            throw new Exception("Метод не найден");
                        }

                        stream.write(standartIfConvert(types[program_vars.type[index]].get(method_id).returntype, goal));

                        // Тип и номер метода
                        stream.write(new byte[]{ (byte)program_vars.type[index], (byte)method_id });
                        // Instance
                        stream.write(standartIfConvert(program_vars.type[index], types[program_vars.type[index]].get(method_id).parameters[0]));
                        
                        stream.write(standartIfConvert(7, program_vars.type[index]));
                        
                        stream.write(new byte[]{ 9, 25 });
                        stream.writeByte(index);

                        // Параметры метода
                        if(readString().equals("(")){}
                        else throw new Exception("'(' не найден после инструкции запуска встроенного метода " +
                                                 types[types[program_vars.type[index]].get(method_id).returntype].name +
                                                 " " +
                                                 types[program_vars.type[index]].name + "." +
                                                 types[program_vars.type[index]].get(method_id).name +
                                                 " в функции " + function_name);

                        // Первый параметр - instance
                        for(int methodIndex = 1; methodIndex < types[program_vars.type[index]].get(method_id).parameters.length; methodIndex++){
                            stream.write(compile(types[program_vars.type[index]].get(method_id).parameters[methodIndex]));
                            
                            if(getString().equals(")") && methodIndex < types[program_vars.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Неверное количество параметров встроенного метода " + 
                                                    types[types[program_vars.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[program_vars.type[index]].name + "." +
                                                    types[program_vars.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                            if(!getString().equals(",") && methodIndex < types[program_vars.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Символ ',' отсутствует при запуске встроенного метода " + 
                                                    types[types[program_vars.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[program_vars.type[index]].name + "." +
                                                    types[program_vars.type[index]].get(method_id).name +
                                                    " в функции " + function_name);

                            readString();
                        }

                        if(types[program_vars.type[index]].get(method_id).parameters.length == 1 && !readString().equals(")"))
                            throw new Exception("')' не найден после инструкции запуска встроенного метода " + 
                                                    types[types[program_vars.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[program_vars.type[index]].name + "." +
                                                    types[program_vars.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                    }
                    else{
                        stream.write(standartIfConvert(program_vars.type[index], goal));
                        stream.write(standartIfConvert(7, program_vars.type[index]));

                        stream.write(new byte[]{ 9, 25 });
                        stream.writeByte(index);
                    }
                }
                else if((index = findProgramParameter(getString())) >= 0){
                    readString();
                    
                    if(getString().equals(".")){
                        // library method
                        int method_id;
                        
                        if((method_id = types[program_parameters.type[index]].findMethod(nextString())) < 0){
                            throw new Exception("Метод не найден");
                        }

                        stream.write(standartIfConvert(types[program_parameters.type[index]].get(method_id).returntype, goal));
                        
                        // Тип и номер метода
                        stream.write(new byte[]{ (byte)program_parameters.type[index], (byte)method_id });
                        // Instance
                        stream.write(standartIfConvert(program_parameters.type[index],
                                                       types[program_parameters.type[index]].get(method_id).parameters[0]));
                        
                        stream.write(standartIfConvert(7, program_parameters.type[index]));
                        
                        stream.write(new byte[]{ 9, 26 });
                        stream.writeByte(index);

                        // Параметры метода
                        if(readString().equals("(")){}
                        else throw new Exception("'(' не найден после инструкции запуска встроенного метода " +
                                                 types[types[program_parameters.type[index]].get(method_id).returntype].name +
                                                 " " +
                                                 types[program_parameters.type[index]].name + "." +
                                                 types[program_parameters.type[index]].get(method_id).name +
                                                 " в функции " + function_name);

                        // Первый параметр - instance
                        for(int methodIndex = 1; methodIndex < types[program_parameters.type[index]].get(method_id).parameters.length; methodIndex++){
                            stream.write(compile(types[program_parameters.type[index]].get(method_id).parameters[methodIndex]));
                            
                            if(getString().equals(")") && methodIndex < types[program_parameters.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Неверное количество параметров встроенного метода " + 
                                                    types[types[program_parameters.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[program_parameters.type[index]].name + "." +
                                                    types[program_parameters.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                            if(!getString().equals(",") && methodIndex < types[program_parameters.type[index]].get(method_id).parameters.length - 1)
                                throw new Exception("Символ ',' отсутствует при запуске встроенного метода " + 
                                                    types[types[program_parameters.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[program_parameters.type[index]].name + "." +
                                                    types[program_parameters.type[index]].get(method_id).name +
                                                    " в функции " + function_name);

                            readString();
                        }

                        if(types[program_parameters.type[index]].get(method_id).parameters.length == 1 && !readString().equals(")"))
                            throw new Exception("')' не найден после инструкции запуска встроенного метода " + 
                                                    types[types[program_parameters.type[index]].get(method_id).returntype].name +
                                                        " " +
                                                    types[program_parameters.type[index]].name + "." +
                                                    types[program_parameters.type[index]].get(method_id).name +
                                                    " в функции " + function_name);
                    }
                    else{
                        stream.write(standartIfConvert(program_parameters.type[index], goal));
                        stream.write(standartIfConvert(7, program_parameters.type[index]));
                        
                        stream.write(new byte[]{ 9, 26 });
                        stream.writeByte(index);
                    }
                }
                else {
                    // Функция программы
                    if((index = findFunc(getString())) >= 0){
                        // A bare program function name takes no argument list here: it is
                        // converted from type 10 to goal and emits a fixed sequence followed by
                        // the function's index as an int.
                        readString();
                        stream.write(standartIfConvert(10, goal));
                        stream.write(new byte[]{
                            9, 17, 9, 19, 3, 0
                        });
                        stream.writeInt(index);
                    }
                    // Ресурс программы
                    else if((index = findRes(getString())) >= 0){
                        // A resource name emits 9, 27 and its index minus the resource count as
                        // one byte; with 3 resources the first one gives -3, written as 253.
                        readString();
                        stream.write(standartIfConvert(7, goal));
                        stream.write(new byte[]{ 9, 27 });
                        stream.writeByte(index - program_resources.length);
                    }
                    else {
                        // Otherwise the word must be a library type followed by '.', a method name
                        // and '('; findType throws for an unknown name, and the readString inside
                        // the call consumes the type name.
                        index = findType(readString());
                        if(!readString().equals(".")){
                            throw new Exception("Отсутствует символ '.' после типа " + types[index].name + " в функции " + function_name);
                        }
                        
                        int libr = types[index].findMethod(getString());
    
                        if(libr == -128){
                            throw new Exception("Метод " + getString() + " в типе " + types[index].name + " не найден в функции " + function_name);
                        }

                        readString();

                        // The return-type conversion precedes the type and method numbers, and
                        // arguments start at parameter 0 because a static library call has no
                        // instance.
                        stream.write(standartIfConvert(types[index].get(libr).returntype, goal));
                        stream.write(new byte[]{ (byte)index, (byte)libr });

                        if(!readString().equals("(")){
                            throw new Exception("Символ '(' не найден при запуске " + types[index].name + "." + types[index].get(libr).name + " в методе " + function_name);
                        }
                        
                        for(int methodIndex = 0; methodIndex < types[index].get(libr).parameters.length; methodIndex++){
                            stream.write(compile(types[index].get(libr).parameters[methodIndex]));

                            if(getString().equals(")") && methodIndex < types[index].get(libr).parameters.length - 1)
                                throw new Exception("Неверное количество параметров встроенного метода " + 
                                                    types[types[index].get(libr).returntype].name +
                                                        " " +
                                                    types[index].name + "." +
                                                    types[index].get(libr).name +
                                                    " в функции " + function_name);
                            if(!getString().equals(",") && methodIndex < types[index].get(libr).parameters.length - 1)
                                throw new Exception("Символ ',' отсутствует при запуске встроенного метода " + 
                                                    types[types[index].get(libr).returntype].name +
                                                        " " +
                                                    types[index].name + "." +
                                                    types[index].get(libr).name +
                                                    " в функции " + function_name);

                            readString();
                        }

                        if(types[index].get(libr).parameters.length == 0 && !readString().equals(")"))
                            throw new Exception("')' не найден после инструкции запуска встроенного метода " + 
                                                    types[types[index].get(libr).returntype].name +
                                                        " " +
                                                    types[index].name + "." +
                                                    types[index].get(libr).name +
                                                    " в функции " + function_name);
                    }
                }
            }
            return buf.toByteArray();
        }

        // Номер метода преобразования: fromX в конечном типе (+65536) или toY в исходном;
        // -128, если метод не найден
        public int convertible(int start, int type){
            // The first letter of each type name is upper-cased by subtracting 32 when it is a
            // lower-case ASCII letter, so types named int and long give the names fromInt and
            // toLong. The goal type is searched for "from" plus the source name first; a match
            // returns 65536 plus its number, otherwise the result of looking up "to" plus the goal
            // name in the source type, which may be -128.
            String str1, str2; char ch;
            str1 = types[start].name;
            str2 = types[type].name;
            ch = str1.charAt(0);
            if(ch >= 'a' && ch <= 'z') str1 = String.valueOf((char)(ch - 32)) + str1.substring(1);
            ch = str2.charAt(0);
            if(ch >= 'a' && ch <= 'z') str2 = String.valueOf((char)(ch - 32)) + str2.substring(1);
            int rc = types[type].findMethod("from" + str1);
            return rc == -128 ? types[start].findMethod("to" + str2) : 65536 + rc;
        }

        /**
         * Returns no bytes when the types match; otherwise two bytes, the type that owns the
         * conversion method and its number, which is the goal type when convertible marked it with
         * 65536 and the source type otherwise. A negative result throws with both type names, so
         * callers can also use it just to check that a conversion exists.
         */
        public byte[] standartIfConvert(int start, int type) throws Exception {
            if(start == type) return new byte[0];

            // Возвращаем тип, в котором находится метод преобразования, и номер метода
            int converting_buf = convertible(start, type);

            if(converting_buf < 0)
                throw new Exception("Невозможно сконвертировать тип " + types[start].name + 
                                    " в " + types[type].name + " в функции " + function_name);

            else {
                if(converting_buf >> 16 > 0)
                    return new byte[]{ (byte)type, (byte)converting_buf };
                else
                    return new byte[]{ (byte)start, (byte)converting_buf };
            }
        }

        /**
         * Index of the first function parameter with this name, or -1 when there is none.
         */
        public int findParam(String name){
            int index = 0;
            for(; index < function_parameters.name.length && !function_parameters.name[index].equals(name); index++) ;
            if(index == function_parameters.name.length) return -1;
            return index;
        }
        
        /**
         * Same search over the local variables; the hidden entry at index 0 takes part in it.
         */
        public int findVar(String name){
            int index = 0;
            for(; index < function_vars.name.length && !function_vars.name[index].equals(name); index++) ;
            if(index == function_vars.name.length) return -1;
            return index;
        }
    }

    // Class for type fields/methods
    public class TypeMethod {
        public String name;                 // Имя метода
        /**
         * Type number of the result; a stored 60 is turned into 0, the number findType gives void,
         * and callers treat 0 as having no result.
         */
        public int returntype;
        /**
         * Type numbers of the parameters; for methods called on a variable, entry 0 is the
         * instance.
         */
        public int[] parameters;            // parameters

        /**
         * After the name comes a signed byte parameter count, one byte per parameter type, and an
         * unsigned byte return type; 60 becomes 0 in both places. A negative count byte makes the
         * array allocation throw.
         */
        public TypeMethod(int len, DataInputStream inputstream) throws Exception {
            byte[] buf = new byte[len];
            // The whole name is read, however many read calls it takes, or the rest of the file
            // would be misread.
            inputstream.readFully(buf);
            name = new String(buf);
            // Кол-во параметров и их типы
            parameters = new int[inputstream.readByte()];

            for(int cycle = 0; cycle < parameters.length; cycle++){
                byte param_id = inputstream.readByte();
                parameters[cycle] = param_id == 60 ? 0 : param_id;
            }
            // Тип возврата
            int rt = inputstream.readUnsignedByte();
            returntype = rt == 60 ? 0 : rt;
        }
    }

    // Class for reading types
    public class ListType {
        /**
         * methods and fields are separate tables, each indexed by its own position; null entries
         * come from zero name lengths and are skipped by findMethod.
         */
        public TypeMethod[] methods, fields;
        public String name;

        /**
         * Reads a name of len bytes, then an unsigned byte method count with each method as a
         * length byte, 0 for an empty slot, and a TypeMethod record, then the fields in the same
         * form. Everything is read in stream order, so a wrong length anywhere shifts every record
         * after it.
         */
        public ListType(int len, DataInputStream inputstream) throws Exception {
            byte[] buf = new byte[len];
            inputstream.readFully(buf);
            name = new String(buf);

            // Method and field counts are one unsigned byte each, so at most 255 of either, which
            // matches the single byte a method number takes in the generated code.
            methods = new TypeMethod[inputstream.readUnsignedByte()];
            for(int cycle = 0; cycle < methods.length; cycle++){
                int len2 = inputstream.readUnsignedByte();
                if(len2 == 0) methods[cycle] = null;
                else methods[cycle] = new TypeMethod(len2, inputstream);
            }
            fields = new TypeMethod[inputstream.readUnsignedByte()];
            for(int cycle = 0; cycle < fields.length; cycle++){
                int len2 = inputstream.readUnsignedByte();
                if(len2 == 0) fields[cycle] = null;
                else fields[cycle] = new TypeMethod(len2, inputstream);
            }
        }

        // Номер метода, минус номер поля или -128, если не найдено
        public int findMethod(String name){
            // Methods are searched first, so a method hides a field of the same name; a field that
            // is found is returned as its index negated, and -128 means neither table has the
            // name.
            int num = 0;
            for(; num < methods.length && (methods[num] == null || !methods[num].name.equals(name)); num++) ;
            if(num == methods.length){
                for(num = 0; num < fields.length && (fields[num] == null || !fields[num].name.equals(name)); num++) ;
                if(num == fields.length){
                    return -128;
                }else return (num > 0 ? -num : num);
            }else return num;
        }

        /**
         * A negative id addresses fields by its negated value and any other id addresses methods;
         * an id out of range throws.
         */
        public TypeMethod get(int id){
            return (id < 0) ? fields[-id] : methods[id];
        }
    }
}

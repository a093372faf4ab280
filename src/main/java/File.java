import java.io.IOException;

/**
 * The program's file layer. The phone's file API is chosen once: JSR-75 FileConnection (FilePDA)
 * where the phone has it, else the Siemens API (FileM10).
 */
public class File {
    /**
     * Chosen once, when the class loads. The property is set only where JSR-75 FileConnection
     * exists, so null falls back to FileM10. The cast gives the two branches the common type
     * FileDEF.
     */
    static FileDEF fs = System.getProperty("microedition.io.file.FileConnection.version") != null
            ? (FileDEF) new FilePDA() : new FileM10();

    public static boolean isDirectory(String path) throws IOException {
        return fs.isDirectory(path);
    }

    public static String[] list(String path) throws IOException {
        return fs.list(path);
    }

    /**
     * A path ending in '/' makes a folder, others an empty file.
     */
    public static void create(String path) throws IOException {
        // The trailing '/' is the only thing that tells a folder from a file here, the same rule
        // list() uses for folder names.
        if (path.endsWith("/")) fs.mkdir(path);
        else fs.create(path);
    }

    public static void delete(String path) throws IOException {
        fs.delete(path);
    }

    public static void rename(String src, String dst) throws IOException {
        fs.rename(src, dst);
    }

    public static byte[] read(String path) throws IOException {
        return fs.read(path);
    }

    public static void write(String path, byte[] data) throws IOException {
        fs.write(path, data);
    }

    public static String readString(String path) throws IOException {
        // UTF-8 both ways, so a file written by writeString reads back unchanged by readString.
        return new String(read(path), "UTF-8");
    }

    public static void writeString(String path, String data) throws IOException {
        write(path, data.getBytes("UTF-8"));
    }

    /**
     * The folder holding a path, e.g. "A:/src/" for both "A:/src/demo.mpsrc" and "A:/src/x/"; a
     * drive root such as "A:/" stays itself.
     */
    public static String subDir(String path) {
        // A trailing '/' is stepped over so a folder looks past its own slash. For "A:/src/lib/"
        // (length 11), end is 10 and the search from index 9 finds the '/' at 6, giving "A:/src/".
        int end = path.endsWith("/") ? path.length() - 1 : path.length();
        int slash = path.lastIndexOf('/', end - 1);
        // "A:/" has no '/' before index 2, so -1 keeps the root as itself.
        return slash < 0 ? path : path.substring(0, slash + 1);
    }

    /**
     * The folder part of a file path: "A:/src/demo.mpsrc" gives "A:/src/".
     */
    public static String folder(String path) {
        // With no '/', lastIndexOf gives -1, so folder() returns "" and file() the whole path.
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /**
     * The name part of a file path: "A:/src/demo.mpsrc" gives "demo.mpsrc".
     */
    public static String file(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}

import java.io.IOException;

/**
 * One phone's file API behind the program's file layer File. Paths are given in drive form such
 * as "A:/dir/name"; folders end in '/'.
 */
public abstract class FileDEF {
    public abstract boolean isDirectory(String name) throws IOException;

    /**
     * Entry names of a folder; folder names end in '/'.
     */
    public abstract String[] list(String name) throws IOException;

    /**
     * Makes an empty file; File sends paths ending in '/' to mkdir instead.
     */
    public abstract void create(String name) throws IOException;

    public abstract void mkdir(String path) throws IOException;

    public abstract void delete(String name) throws IOException;

    public abstract void rename(String src, String dst) throws IOException;

    public abstract byte[] read(String path) throws IOException;

    public abstract void write(String path, byte[] data) throws IOException;
}

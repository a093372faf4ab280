import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import com.siemens.mp.io.File;

public class FileM10 extends FileDEF {
    /**
     * Evaluated once, at class initialisation; File.exists reports through an int, and only 1
     * counts as present here.
     */
    static boolean rootaavailable = File.exists("A:/") == 1;
   
    public void copy(String src, String dst) throws IOException {
        File.copy(correctPath(src), correctPath(dst));
    }
   
    public void debugWrite(String fileName, String str) throws IOException {
        File.debugWrite(correctPath(fileName), str);
    }
   
    public void rename(String src, String dst) throws IOException {
        File.rename(correctPath(src), correctPath(dst));
    }
   
    public void delete(String name) throws IOException {
        File.delete(correctPath(name));
    }
   
    public void create(String name) throws IOException {
        File f = new File();
        // Creates the entry by opening a handle on the corrected path and closing it at once,
        // without writing anything.
        f.close(f.open(correctPath(name)));
        f = null;
    }
   
    public void mkdir(String path) throws IOException {
        // mkdir differs from create only by the trailing '/', for example "a:/docs" becomes
        // "a:/docs/". Running correctPath again inside create gives the same result, since it only
        // replaces the first character.
        if (!correctPath(path).endsWith("/")) {
            path = path + "/";
        }
       
        create(correctPath(path));
    }
   
    public void setHidden(String name, boolean hidden) throws IOException {
    }
   
    public void setReadable(String name, boolean readable) throws IOException {
    }
   
    public void setWritable(String name, boolean writable) throws IOException {
    }
   
    public boolean exists(String name) throws IOException {
        return File.exists(correctPath(name)) == 1;
    }
   
    public boolean isHidden(String name) throws IOException {
        return false;
    }
   
    public boolean isReadable(String name) throws IOException {
        return true;
    }
   
    public boolean isWritable(String name) throws IOException {
        return true;
    }
   
    public boolean isDirectory(String name) throws IOException {
        return File.isDirectory(correctPath(name));
    }
   
    public void truncate(String name, int size) throws IOException {
        File f = new File();
        int handle = f.open(correctPath(name));
        File.truncate(handle, size);
        f.close(handle);
    }
   
    public long lastModified(String name) throws IOException {
        // Reports the current time rather than the file's own time.
        return System.currentTimeMillis();
    }
   
    public int spaceFree(String name) throws IOException {
        return File.spaceAvailable();
    }
   
    public int spaceUsed(String name) throws IOException {
        // Always 0, so spaceAll comes out equal to the free space the API reports.
        return 0;
    }
   
    public int spaceAll(String name) throws IOException {
        return spaceUsed(name) + spaceFree(name);
    }
   
    /**
     * Sums byte lengths recursively. Listed names are appended straight to the directory path, so
     * a directory argument needs its trailing '/'. For example, "a:/d/" holding file "x" (10
     * bytes) and folder "s" (holding 5 bytes) gives 10 plus size("a:/d/s/"), which is 15.
     */
    public int size(String name) throws IOException {
        int size = 0;
        if (File.isDirectory(correctPath(name))) {
            String[] filenames = File.list(correctPath(name));
            for (int i = 0; i < filenames.length; i++) {
                if (File.isDirectory(correctPath(name) + filenames[i])) {
                    size += size(correctPath(name) + filenames[i] + "/");
                } else {
                    size += size(correctPath(name) + filenames[i]);
                }
            }
        } else {
            File f = new File();
            int handle = f.open(correctPath(name));
            size += f.length(handle);
            f.close(handle);
        }
       
        return size;
    }
   
    public String[] list(String name) throws IOException {
        String[] filenames = File.list(correctPath(name));
        // A null listing becomes an empty array, so callers can always iterate.
        if (filenames == null) filenames = new String[0];
        // marks the leading run of directories with a trailing slash
        for (int i = 0; i < filenames.length && File.isDirectory(correctPath(name) + filenames[i]);) {
            if (!filenames[i].endsWith("/")) {
                filenames[i] = filenames[i] + '/';
            }

            i++;
        }
       
        return filenames;
    }
   
    public String[] list(String name, String startsWith, boolean z) throws IOException {
        // The prefix filter and the flag are ignored, and the full listing is returned.
        return list(correctPath(name));
    }
   
    public DataInputStream openDataInputStream(String name) throws IOException {
        if (System.getProperty("microedition.profile") != null) {
            return ((StreamConnection) Connector.open(
                    "file://" + correctPath(name))).openDataInputStream();
        } else {
            return Connector.openDataInputStream("file:///0" + correctPath(name).substring(1));
        }
    }
   
    public DataOutputStream openDataOutputStream(String name) throws IOException {
        String fn = correctPath(name);
        return ((StreamConnection) Connector.open("file://" + fn)).openDataOutputStream();
    }
   
    /**
     * Probes the drives "a:/" to "z:/" and then "0:/" to "9:/" in that order, keeping only those
     * File.exists reports as 1. The result can be empty.
     */
    public String[] roots() throws IOException {
        Vector e = new Vector(64, 32);
        for (char i = 'a'; i <= 'z'; i++) {
            if (File.exists(i + ":/") == 1) {
                e.addElement(i + ":/");
            }
        }
        for (char i = '0'; i <= '9'; i++) {
            if (File.exists(i + ":/") == 1) {
                e.addElement(i + ":/");
            }
        }
       
        String[] files = new String[e.size()];
        e.copyInto(files);
        e = null;

        return files;
    }
   
    public String url(String path) throws IOException {
        return "file://" + correctPath(path);
    }
   
    /**
     * The buffer is sized from the handle's reported length and filled by a single read call; the
     * handle number is printed to standard output.
     */
    public byte[] read(String filePath) throws IOException {
        File file = new File();
        int fn = file.open(correctPath(filePath));
        System.out.print(fn);
        byte[] buf = new byte[file.length(fn)];
        file.read(fn, buf, 0, buf.length);
        file.close(fn);
        return buf;
    }
   
    public void write(String filePath, byte[] data) throws IOException {
        File file = new File();
   
        try {
            // Any existing file is deleted before it is opened again, and an IOException from the
            // check or the delete is swallowed so the write still goes ahead.
            if (File.exists(correctPath(filePath)) == 1) {
                File.delete(correctPath(filePath));
            }
        } catch (IOException e) { }
        int fn = file.open(correctPath(filePath));
        System.out.print(fn);
        file.write(fn, data, 0, data.length);
        file.close(fn);
    }
   
    public String correctPath(String path) {
        // Applies to any path whatever its first character, for example "a:/x" becomes "0:/x", and
        // running it again on the result changes nothing.
        if (!rootaavailable) path = "0" + path.substring(1);
        return path;
    }
}

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FilePDA extends FileDEF {
    public void copy(String src, String dst) throws IOException {
        // The output stream is opened once the target has been deleted and recreated, so it
        // writes into the new file.
        DataInputStream in = openDataInputStream("file:///" + correctPath(src));
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(dst));
        if (f.exists()) f.delete();
        f.create();
        f.close();
        // The output URL is built from the corrected path, and openDataOutputStream's own
        // correctPath leaves it unchanged because it starts with "file:".
        DataOutputStream out = openDataOutputStream("file:///" + correctPath(dst));
       
        // Copies in 4096-byte chunks until the end of the source, whatever available() reports;
        // each chunk writes as many bytes as its read returned.
        int l;
        int al = 4096;
        byte[] b = new byte[al];
        while ((l = in.read(b, 0, al)) > 0) {
            out.write(b, 0, l);
        }
       
        in.close();
        out.close();
    }
   
    /**
     * Appends text by copying the existing content back through a new output stream and then
     * writing the string after it. The content is read whole first, since opening the output
     * stream empties the file.
     */
    public void debugWrite(String fileName, String str) throws IOException {
        byte[] content = read(fileName);
        DataOutputStream out = openDataOutputStream("file:///" + correctPath(fileName));
        out.write(content);
        out.write(str.getBytes());
        out.close();
    }
   
    public void rename(String src, String dst) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(src));
        // FileConnection.rename takes the new name alone, without its folder or trailing '/'.
        String name = dst.endsWith("/") ? dst.substring(0, dst.length() - 1) : dst;
        // For example, dst "0:/dir/new.txt/" gives "new.txt"; the entry keeps its folder from src
        // whatever folder dst names.
        f.rename(name.substring(name.lastIndexOf('/') + 1));
        f.close();
    }
   
    public void delete(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        f.delete();
        f.close();
    }
   
    public void create(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        f.create();
        f.close();
    }
   
    public void mkdir(String path) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(path));
        f.mkdir();
        f.close();
    }
   
    public void setHidden(String name, boolean hidden) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        f.setHidden(hidden);
        f.close();
    }
   
    public void setReadable(String name, boolean readable) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        f.setReadable(readable);
        f.close();
    }
   
    public void setWritable(String name, boolean writable) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        f.setWritable(writable);
        f.close();
    }
   
    /**
     * Each query opens a connection of its own and closes it before returning the value it read.
     */
    public boolean exists(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        boolean b = f.exists();
        f.close();
       
        return b;
    }
   
    public boolean isHidden(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        boolean b = f.isHidden();
        f.close();
       
        return b;
    }
   
    public boolean isReadable(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        boolean b = f.canRead();
        f.close();
       
        return b;
    }
   
    public boolean isWritable(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        boolean b = f.canWrite();
        f.close();
       
        return b;
    }
   
    public boolean isDirectory(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        boolean b = f.isDirectory();
        f.close();
       
        return b;
    }
   
    public void truncate(String name, int size) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        f.truncate(size);
        f.close();
    }
   
    public long lastModified(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        long l = f.lastModified();
        f.close();
       
        return l;
    }
   
    public int spaceFree(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        // The cast keeps only the low 32 bits of the long, so 2^31 bytes or more wrap to a
        // negative or smaller number; the same holds in spaceUsed, spaceAll and size.
        int i = (int) f.availableSize();
        f.close();
       
        return i;
    }
   
    public int spaceUsed(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        int i = (int) f.usedSize();
        f.close();
       
        return i;
    }
   
    public int spaceAll(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        int i = (int) f.totalSize();
        f.close();
       
        return i;
    }
   
    public int size(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        int i;
        if (f.isDirectory()) {
            // For a directory, the size includes its subdirectories, because directorySize is
            // called with true.
            i = (int) f.directorySize(true);
        } else {
            i = (int) f.fileSize();
        }
        f.close();
       
        return i;
    }
   
    public String[] list(String name) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        // The no-argument list() of JSR-75 leaves out hidden entries and ends directory names with
        // '/'; the entries are copied into the array in enumeration order.
        Enumeration e = f.list();
        Vector v = new Vector(32, 16);
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        f.close();
       
        String[] files = new String[v.size()];
        v.copyInto(files);
        v = null;
       
        return files;
    }
   
    public String[] list(String name, String startsWith,
            boolean includeHiddenFiles) throws IOException {
        FileConnection f = (FileConnection) Connector.open(
                "file:///" + correctPath(name));
        // The name filter and the hidden-entry flag are passed straight to FileConnection.list,
        // unlike the single-argument form.
        Enumeration e = f.list(startsWith, includeHiddenFiles);
        Vector v = new Vector(32, 16);
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        f.close();
       
        String[] files = new String[v.size()];
        v.copyInto(files);
        v = null;
       
        return files;
    }
   
    public DataInputStream openDataInputStream(String name) throws IOException {
        // The argument is used as the URL, after correctPath, which only rewrites strings starting
        // with 'a'.
        return Connector.openDataInputStream(correctPath(name));
    }
   
    public DataOutputStream openDataOutputStream(String name) throws IOException {
        return Connector.openDataOutputStream(correctPath(name));
    }

    public String[] roots() throws IOException {
        // Copies the mounted roots from the registry in the order it enumerates them; with no
        // roots, the array is empty.
        Enumeration e = FileSystemRegistry.listRoots();
        Vector v = new Vector(32, 16);
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        String[] files = new String[v.size()];
        v.copyInto(files);
        v = null;
       
        return files;
    }
   
    public String url(String path) throws IOException {
        return "file:///" + correctPath(path);
    }
    
    public byte[] read(String path) throws IOException {
        DataInputStream d = openDataInputStream("file:///" + correctPath(path));
        // Reads the whole file, as long as its size, however many read calls that takes.
        byte[] b = new byte[size(path)];
        d.readFully(b);
        d.close();
        return b;
    }
    
    public void write(String path, byte[] data) throws IOException {
        // All of data is written in one call and the stream is closed before returning.
        DataOutputStream d = openDataOutputStream("file:///" + correctPath(path));
        d.write(data);
        d.close();
    }
    
    public String correctPath(String path) {
        // The check ignores case and looks at the first character only, so "A:/notes.txt" becomes
        // "0:/notes.txt", and any other name starting with 'a' is rewritten in the same way.
        if (path.toLowerCase().startsWith("a")) {
            path = "0" + path.substring(1);
        }
        return path;
    }
}

/*
 * Stand-in for the Siemens phone API com.siemens.mp.io.File, which no registry serves: only the
 * members FileM10 calls. Drive paths such as "0:/src/x.mpsrc" are files under a folder of this
 * machine, set by the property siemens.root; by default the folder of MicroEmulator's JSR-75 roots,
 * so both phones see the same drive.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

public class File {
    static final String setting = System.getProperty("siemens.root");
    static final java.io.File root = new java.io.File(setting != null ? setting
            : System.getProperty("user.home") + "/.microemulator/filesystem");

    /** Open files by handle; a closed handle's slot is null. */
    static final Vector open = new Vector();

    static java.io.File file(String path) {
        return new java.io.File(root, path);
    }

    static RandomAccessFile handle(int fileDescriptor) throws IOException {
        if (fileDescriptor < 0 || fileDescriptor >= open.size() || open.elementAt(fileDescriptor) == null)
            throw new IOException("Invalid file descriptor " + fileDescriptor);
        return (RandomAccessFile) open.elementAt(fileDescriptor);
    }

    /** 1 when the file or folder exists, else 0. */
    public static int exists(String path) {
        return file(path).exists() ? 1 : 0;
    }

    public static boolean isDirectory(String path) throws IOException {
        return file(path).isDirectory();
    }

    /** Folder entries without a trailing '/', folders first; null for no folder. */
    public static String[] list(String path) throws IOException {
        java.io.File[] entries = file(path).listFiles();
        if (entries == null) return null;
        Arrays.sort(entries);
        Vector names = new Vector();
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < entries.length; i++)
                if (entries[i].isDirectory() == (pass == 0)) names.addElement(entries[i].getName());
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public static void copy(String src, String dst) throws IOException {
        java.nio.file.Files.copy(file(src).toPath(), file(dst).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Appends the text to the end of the file. */
    public static void debugWrite(String path, String text) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file(path), "rw");
        f.seek(f.length());
        f.write(text.getBytes());
        f.close();
    }

    public static void rename(String src, String dst) throws IOException {
        if (!file(src).renameTo(file(dst))) throw new IOException("Cannot rename " + src + " to " + dst);
    }

    public static void delete(String path) throws IOException {
        if (!file(path).delete()) throw new IOException("Cannot delete " + path);
    }

    public static void truncate(int fileDescriptor, int size) throws IOException {
        handle(fileDescriptor).setLength(size);
    }

    public static int spaceAvailable() throws IOException {
        return (int) Math.min(root.getUsableSpace(), Integer.MAX_VALUE);
    }

    /**
     * Opens a file for reading and writing, creating it if missing; a path ending in '/' creates a
     * folder. Returns the handle.
     */
    public int open(String path) throws IOException {
        java.io.File f = file(path);
        RandomAccessFile r = null;
        if (path.endsWith("/")) {
            if (!f.isDirectory() && !f.mkdir()) throw new IOException("Cannot create " + path);
        } else {
            r = new RandomAccessFile(f, "rw");
        }
        open.addElement(r);
        return open.size() - 1;
    }

    public void close(int fileDescriptor) throws IOException {
        if (open.elementAt(fileDescriptor) != null) handle(fileDescriptor).close();
        open.setElementAt(null, fileDescriptor);
    }

    public int length(int fileDescriptor) throws IOException {
        return (int) handle(fileDescriptor).length();
    }

    public int read(int fileDescriptor, byte[] buf, int offset, int numBytes) throws IOException {
        return handle(fileDescriptor).read(buf, offset, numBytes);
    }

    public int write(int fileDescriptor, byte[] buf, int offset, int numBytes) throws IOException {
        handle(fileDescriptor).write(buf, offset, numBytes);
        return numBytes;
    }
}

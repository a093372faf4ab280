/*
 * Checks File's string-only path helpers, which need no running phone: subDir climbs one folder,
 * while folder and file split a path at its last '/'.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathRulesTest {
    @Test
    public void subDirGoesToTheParentFolderAndStopsAtTheRoot() {
        // For "A:/" end is 2 and no '/' lies before index 2, so the path comes back whole.
        assertEquals("A:/", File.subDir("A:/"));
        assertEquals("A:/", File.subDir("A:/src/"));
        assertEquals("A:/src/", File.subDir("A:/src/lib/"));
        assertEquals("A:/src/", File.subDir("A:/src/demo.mpsrc"));
    }

    @Test
    public void folderAndFileSplitAPath() {
        assertEquals("A:/src/", File.folder("A:/src/demo.mpsrc"));
        assertEquals("demo.mpsrc", File.file("A:/src/demo.mpsrc"));
        assertEquals("A:/", File.folder("A:/demo.mpsrc"));
        assertEquals("demo.mpsrc", File.file("A:/demo.mpsrc"));
    }
}

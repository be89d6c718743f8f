package com.belrenex.screenshort.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/** The rules the recording, listing, deleting and sharing jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void timesSizesFolderListingAndDeletion() throws Exception {
        // the recording timer: mm:ss, hours in front from one hour on
        assertEquals("00:00", CommonUtils.formatTime(999));
        assertEquals("59:59", CommonUtils.formatTime(3599000));
        assertEquals("01:02:05", CommonUtils.formatTime(3725000));

        // sizes as the lists show them
        assertEquals("1023.00B", CommonUtils.FormetFileSize(1023));
        assertEquals("1.50KB", CommonUtils.FormetFileSize(1536));
        assertEquals("5.00MB", CommonUtils.FormetFileSize(5L * 1024 * 1024));
        assertEquals("3.00GB", CommonUtils.FormetFileSize(3L * 1024 * 1024 * 1024));

        // a folder: entries newest first, size of all it holds, deleted with all it holds
        File dir = tmp.newFolder("2024年5月");
        write(new File(dir, "old.mp4"), 100).setLastModified(1000000000000L);
        write(new File(dir, "new.mp4"), 200).setLastModified(1300000000000L);
        File sub = new File(dir, "sub");
        sub.mkdir();
        write(new File(sub, "inner.mp4"), 50);
        sub.setLastModified(1200000000000L);
        assertEquals(Arrays.asList("new.mp4", "sub", "old.mp4"),
                CommonUtils.getDirFiles(dir, RuntimeEnvironment.getApplication()));
        assertEquals(350, CommonUtils.getFileSize(dir));
        assertEquals(0, CommonUtils.getDirFiles(new File(dir, "missing"), RuntimeEnvironment.getApplication()).size());

        CommonUtils.deleteFile(dir.getPath());
        assertFalse(dir.exists());
    }

    @Test
    public void shellRunsPipedAndSuccessiveCommands() throws Exception {
        // the form WifiP2pUtils uses to find a running httpd: "ps | grep ..."
        ShellUtils.CommandResult found = ShellUtils.execCommand("printf 'a 1\\nb 2\\nb 3\\n' | grep 'b '");
        assertEquals(0, found.result);
        assertArrayEquals(new String[]{"b 2", "b 3"}, found.successMsgStrs);

        ShellUtils.CommandResult none = ShellUtils.execCommand("echo x | grep y");
        assertNotEquals(0, none.result);
        assertEquals(0, none.successMsgStrs.length);

        // the kill form: commands run one after another in one sh
        assertArrayEquals(new String[]{"/"}, ShellUtils.execCommand(new String[]{"cd /", "pwd"}, 3000).successMsgStrs);
    }

    private static File write(File file, int bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        return file;
    }
}

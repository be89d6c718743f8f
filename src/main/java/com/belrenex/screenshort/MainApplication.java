/*
 * Prepares app-wide state at startup. A daemon thread copies each asset under "files" into the
 * app's data directory while onCreate continues, so the copied files may not exist yet when
 * onCreate returns. The data directory and each copied file are set to mode 755 with a chmod child
 * process. onCreate then creates the SHARE_PATH folder and builds the single OkHttpClient that
 * activities fetch through getOkHttpClient.
 */
package com.belrenex.screenshort;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import com.belrenex.screenshort.activity.MediaProjectionActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;

public class MainApplication extends Application {
    public static final String SHARE_PATH = MediaProjectionActivity.DEFAULT_VIDEO_PATH + "共享文件夹/";
    private static final String TAG = "MainApplication";
    private static final String WORKSPACE_PATH = "/data/data/com.belrenex.screenshort";
    private OkHttpClient okHttpClient;

    /** True when a received file name names a file directly in SHARE_PATH (not "", "." or ".."). */
    public static boolean isShareFileName(String fileName) throws IOException {
        // Both paths are canonicalised so ".." is resolved before the parents are compared. For
        // example, "a.txt" has parent SHARE_PATH and gives true, "sub/a.txt" has parent sub and
        // gives false, and "../a.txt" climbs out of the folder and gives false. An IOException
        // from canonicalisation reaches the caller.
        File shareFolder = new File(SHARE_PATH).getCanonicalFile();
        return shareFolder.equals(new File(shareFolder, fileName).getCanonicalFile().getParentFile());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        copyFileThread();
        chmodFile(new File(WORKSPACE_PATH));
        File sharFile = new File(SHARE_PATH);
        if (!sharFile.exists()) {
            sharFile.mkdirs();
        }
        // This is assigned last in onCreate, so getOkHttpClient returns null before this line has
        // run.
        okHttpClient = new OkHttpClient();
        Log.i(TAG, "okHttpClient init success");
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * waitFor blocks until chmod exits, so the mode is already changed when this returns. A
     * process that fails to start, or an interrupt, leaves the file unchanged with nothing
     * reported.
     */
    public static void chmodFile(File file) {
        try {
            String[] command = {
                    "chmod",
                    "755",
                    file.getCanonicalPath()
            };
            Runtime.getRuntime().exec(command).waitFor();
        } catch (IOException | InterruptedException e) {
        }
    }

    /**
     * Walks an asset directory depth-first. An entry that opens as a stream is copied, and one
     * that cannot be opened is recursed into as a subdirectory. An exception from listing ends
     * only this call's loop.
     */
    public void copyFileDir(String fileDir) {
        File workSpacePath = new File("/data/data/com.belrenex.screenshort" + File.separator + fileDir);
        chmodFile(workSpacePath); //修改目录的访问权限

        AssetManager assetManager = this.getResources().getAssets();
        String[] files;
        try {
            files = assetManager.list(fileDir);
            for (String fileName : files) {
                // 无法作为文件打开时按目录递归复制
                try {
                    InputStream inputStream = assetManager.open(fileDir + "/" + fileName);
                    inputStream.close();
                } catch (IOException e) {
                    copyFileDir(fileDir + "/" + fileName);
                    continue;
                }
                copyFile(fileDir + "/" + fileName, fileName, assetManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copyFile(String filePath, String fileName, AssetManager assetManager) {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            // Only the leaf name is kept, so files from nested asset directories all land in the
            // workspace root, and same-named files overwrite each other. Every "_x86" is stripped,
            // so "tool_x86" is written as "tool".
            fileName = fileName.replaceAll("_x86", "");
            File outFile = new File("/data/data/com.belrenex.screenshort" + File.separator + fileName);
            if (outFile.exists()) {
                outFile.delete();
            }
            is = assetManager.open(filePath);
            fos = new FileOutputStream("/data/data/com.belrenex.screenshort" + File.separator + fileName);
            int bytesRead;
            byte[] buffer = new byte[5 * 1024];
            while ((bytesRead = is.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
            fos.flush();
            chmodFile(outFile);
        } catch (Exception e) {
            Log.e(TAG, "ServerProcess==" + "Exception:" + e.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "ServerProcess==" + "Exception:" + e.getMessage());
            }
        }
    }

    public void copyFileThread() {
        Thread createFileThread = new Thread() {
            public void run() {
                copyFileDir("files");
            }
        };
        // As a daemon, this thread does not keep the process alive if the copy is still running.
        createFileThread.setDaemon(true);
        createFileThread.start();
    }
}

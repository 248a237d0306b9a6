/*
 * Static file helpers for copying the packaged asset tree to storage, copying and deleting files
 * and directories, and saving a bitmap as JPEG. They also decide from a version file whether
 * assets must be copied again. Most methods print or log exceptions instead of throwing, reporting
 * failure through a boolean or not at all. Streams are released in finally blocks through
 * closeQuietly.
 */
package com.calronex.gritmobile.core.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.calronex.gritmobile.log.GritLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * MainLoopThread also uses this name as the target subdirectory under the app files dir.
     */
    public static final String ASSET_DATA_DIR = "Data";
    /**
     * Together with VERSION_FILE, this forms the asset path versioncontrol/version.ini read by
     * needCopyAssetFile.
     */
    public static final String ASSET_VERSION_CONTROL_DIR = "versioncontrol";
    public static final String VERSION_FILE = "version.ini";

    /**
     * Recursively mirrors an asset directory into targetDir. It returns false only when targetDir
     * cannot be created or an exception reaches the outer catch; failed children are logged and do
     * not change the result.
     */
    public static boolean copyAssetDirFile(AssetManager assetManager, String sourceDir, String targetDir) {
        GritLog.log(Log.INFO, "FileUtils Copy Asset Dir FROM: " + sourceDir + " TO: " + targetDir);

        boolean result = true;
        File targetDirFile = new File(targetDir);
        if (!targetDirFile.exists()) {
            result = targetDirFile.mkdirs();
            if (!result) {
                return false;
            }
        }
        try {
            String[] children = assetManager.list(sourceDir);
            // An empty or null listing still returns true, leaving only the created directory.
            if (children != null && children.length > 0) {
                for (String child : children) {
                    String sourcePath = sourceDir + File.separator + child;
                    boolean isDir = false;
                    InputStream isDirectory = null;
                    // 无法作为文件打开的条目视为目录
                    try {
                        // The probe stream is closed right away; copyAssetFile opens the asset
                        // again to copy it.
                        isDirectory = assetManager.open(sourcePath);
                    } catch (Exception e) {
                        GritLog.log(Log.DEBUG, "FileUtils  this is dir named: " + sourcePath);
                        isDir = true;
                    }
                    if (isDirectory != null) {
                        isDirectory.close();
                    }
                    if (isDir) {
                        String childrenDir = sourceDir + File.separator + child;
                        // Example: child "a" under "Data" recurses with source "Data/a" and target
                        // targetDir + "/a".
                        if (!copyAssetDirFile(assetManager, childrenDir, targetDir + File.separator + child)) {
                            GritLog.log(Log.INFO, "FileUtils Copy dir: " + childrenDir + " failed");
                        }
                    } else {
                        String sourceFile = sourceDir + File.separator + child;
                        String targetFile = targetDir + File.separator + child;
                        if (!copyAssetFile(assetManager, sourceFile, targetFile)) {
                            GritLog.log(Log.INFO, "FileUtils Copy file: " + sourceFile + " failed");
                        }
                    }
                }
            } else {
                GritLog.log(Log.INFO, "FileUtils No file in asset dir: " + sourceDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Replaces any existing target, creates missing parent directories, then streams the asset in
     * 1 KB chunks. It returns false if the parents cannot be created or any I/O step throws.
     */
    public static boolean copyAssetFile(AssetManager assetManager, String sourceFile, String targetFile) {
        GritLog.log(Log.DEBUG, "FileUtils Copy Asset File FROM: " + sourceFile + " TO: " + targetFile);

        boolean result = true;
        File targetFileFile = new File(targetFile);
        if (targetFileFile.exists()) {
            // A failed delete is not treated as an error; the FileOutputStream below truncates the
            // file anyway.
            boolean resultDelete = targetFileFile.delete();
            if (resultDelete) {
                GritLog.log(Log.DEBUG, "FileUtils delete dest file: " + targetFile);
            }
        }
        String parentFolder = targetFileFile.getParent();
        if (!TextUtils.isEmpty(parentFolder)) {
            File parentDir = new File(parentFolder);
            if (!parentDir.exists()) {
                result = parentDir.mkdirs();
                if (!result) {
                    return false;
                }
            }
        }
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = assetManager.open(sourceFile);
            outputStream = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int ret = -1;
            while ((ret = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, ret);
            }
            // Closing here lets a close error set result to false; the finally closes them again,
            // which has no effect on closed streams.
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }

        return result;
    }



    /**
     * Copies byte for byte. It does nothing if the source is missing and reports no failure, only
     * printing the stack trace.
     */
    public static void copyFile(String srcFile, String destFile) {
        InputStream ins = null;
        FileOutputStream out = null;
        try {
            File file = new File(srcFile);
            if (file.exists()) {
                ins = new FileInputStream(srcFile);
                out = new FileOutputStream(destFile);
                byte[] buff = new byte[1024];
                int len = 0;

                while ((len = ins.read(buff)) != -1) {
                    out.write(buff, 0, len);
                }

                ins.close();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(ins);
            closeQuietly(out);
        }
    }

    /**
     * Deletes depth first, because File.delete removes a directory only once it is empty. Failures
     * are logged at debug level, and deletion goes on with the remaining entries.
     */
    public static void deleteDir(String pathStr) {
        File file = new File(pathStr);  //输入要删除的文件夹的路径
        if (file.isFile()) {
            if(!file.delete()){
                GritLog.log(Log.DEBUG, "FileUtils delete file: " + file.getName() + " failed.");
            }
        } else {
            File[] files = file.listFiles();
            if (files == null) {   //无法列出子文件时只删除自身
                if(!file.delete()){
                    GritLog.log(Log.DEBUG, "FileUtils delete file: " + file.getName() + " failed.");
                }
            } else {
                for (File file2 : files) {
                    deleteDir(file2.getAbsolutePath());  //递归调用删除方法
                }
                if(!file.delete()){
                    GritLog.log(Log.DEBUG, "FileUtils delete file: " + file.getName() + " failed.");
                }
            }
        }
    }

    /**
     * True only for an existing directory; a regular file at the path gives false.
     */
    public static boolean fileExist(String path) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            return true;
        }
        return false;
    }

    /**
     * Writes JPEG at quality 30 and returns fileName unchanged, whether or not the write
     * succeeded.
     */
    public static String writePicture(Bitmap bkImage, String fileName) {
        String path = fileName;
        FileOutputStream fos = null;
        try {
            File filepic = new File(path);
            fos = new FileOutputStream(filepic);
            bkImage.compress(Bitmap.CompressFormat.JPEG, 30, fos);
            fos.flush();
            fos.close();
            GritLog.log(Log.INFO, "savePicture fileName" + path);
        } catch (Exception e) {
            GritLog.log(Log.ERROR, "Exception:" + e.getMessage().toString());
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
        return path;
    }

    /**
     * Returns true when the saved version file is missing, the asset version file is absent or
     * empty, the two contents differ, or anything throws. It returns false only when both contents
     * are identical.
     */
    public static boolean needCopyAssetFile(AssetManager assetManager, String lastVersionFile) {
        boolean result = true;
        byte[] buffer = new byte[1024];
        String curVersion = new String("");
        String lastVersion = new String("");
        InputStream is = null;

        try {
            File target = new File(lastVersionFile);
            if (!target.exists()) {
                GritLog.log(Log.INFO, "FileUtils last version file not exist, need copy: " + lastVersionFile);
                return true;
            }
            String[] files = assetManager.list(ASSET_VERSION_CONTROL_DIR);
            boolean exist = false;
            for (String name : files) {
                if (name.equals(VERSION_FILE)) {
                    exist = true;
                    break;
                }
                // Only names before version.ini are logged, since the loop stops at the match.
                GritLog.log(Log.INFO, "FileUtils asset file : " + name);
            }
            if (!exist) {
                GritLog.log(Log.INFO, "FileUtils asset version file not exist, need copy: " + lastVersionFile);
                return true;
            }

            is = assetManager.open(ASSET_VERSION_CONTROL_DIR + "/" + VERSION_FILE);
            // Reads the whole asset version file into curVersion, 1 KB at a time.
            while (true) {
                int count = is.read(buffer);
                if (count <= 0) {
                    break;
                }
                curVersion += new String(buffer, 0, count, "utf-8");
            }
            is.close();

            if (curVersion.isEmpty()) {
                GritLog.log(Log.INFO, "FileUtils version file is empty, need copy: " + curVersion);
                return true;
            }

            is = new FileInputStream(target);
            while (true) {
                int count = is.read(buffer);
                if (count == -1) {
                    break;
                }
                lastVersion += new String(buffer, 0, count, "utf-8");
            }
            is.close();

            // Exact string comparison, so a difference only in trailing whitespace or line
            // endings, such as "1.0\n" against "1.0", still means a copy.
            if (curVersion.equals(lastVersion)) {
                result = false;
                GritLog.log(Log.INFO, "FileUtils Version is the same , don't need copy, curVersion: " + curVersion + "lastVersion:" + lastVersion);
            } else {
                GritLog.log(Log.INFO, "FileUtils Version is not the same , need copy, curVersion: " + curVersion + "lastVersion:" + lastVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
            GritLog.log(Log.INFO, "FileUtils Excetion occured, need copy");
            // The finally block still runs after this return and closes whichever stream is open.
            return true;
        } finally {
            closeQuietly(is);
        }

        return result;
    }

    /**
     * Null-tolerant close that prints an IOException instead of throwing it, so it can run in
     * finally blocks.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Static helpers for the local file system: existence checks, single-file and recursive deletion,
 * whole-file reads into bytes or text, directory creation, zip extraction, UTF-8 write or append,
 * and locating a per-game folder on external storage. The text readers all go through readFile and
 * then decode the bytes with a charset. Every write and append overload funnels into one private
 * static synchronized writer, so writes made through this class run one at a time. Many methods
 * catch errors, log them under one tag and return false or null instead of throwing. The external
 * storage root and game folder are looked up once and cached in two static fields, which
 * getSDCardGameDataPath fills on demand.
 */
package com.obravan.sdk.common.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameApplication;
import com.obravan.permission.PermissionHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    /**
     * Log tag shared by every error and debug message in this class.
     */
    private static final String TAG = "ENJOY_GAME";

    /**
     * 判断文件是否存在
     *
     * @param path 文件路径
     * @return true - 存在； false - 不存在
     */
    public static boolean isFileExists(final String path) {
        try {
            // An exception from building the File or checking it, such as one from a null path, is
            // logged and reported as absent.
            return (new File(path)).exists();
        } catch (Exception e) {
            Log.e(TAG, "isFileExists Error => " + e, e);
            return false;
        }
    }

    /**
     * 删除文件
     *
     * @param path 文件路径
     * @return true - 删除成功； false - 路径为空、文件不存在或无法删除
     */
    public static boolean deleteFile(final String path) {
        // A null or empty path is rejected here, so the File overload never receives an empty
        // name.
        if (TextUtils.isEmpty(path))
            return false;
        return deleteFile(new File(path));
    }

    /**
     * 删除文件
     *
     * @param file 文件
     * @return true - 删除成功； false - 文件不存在或无法删除
     */
    public static boolean deleteFile(final File file) {
        // A missing file counts as failure, so from the result alone a caller can't tell "already
        // gone" from "could not delete".
        if (file == null || !file.exists())
            return false;
        try {
            return file.delete();
        } catch (Exception e) {
            Log.e(TAG, "deleteFile Error => " + e, e);
            return false;
        }
    }

    /**
     * 删除目录
     *
     * @param dir 目录
     * @return true - 删除成功； false - 目录不存在或无法删除
     */
    public static boolean deleteDir(final File dir) {
        // Deletes depth first, removing each child before the directory itself, because
        // File.delete fails on a non-empty directory. Child results are ignored, so the last
        // delete is the only signal: if any child survives, the directory stays and false is
        // returned.
        if (!dir.exists())
            return false;
        if (dir.isFile()) {
            return dir.delete();
        } else {
            // listFiles returns null on an I/O error; the loop is then skipped and the delete
            // below decides the result.
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    deleteDir(f);
                }
            }
        }
        return dir.delete();
    }

    /**
     * 通过完整文件名（包含路径）以 UTF-8 编码读取文件的文本内容
     *
     * @param fileFullName 文件完整名称（含路径）
     * @return 文本内容；null - 指定文件不存在，未找到或错误
     */
    public static String readTextFile(final String fileFullName) {
        // Delegates with UTF-8; null covers a missing, unreadable or undecodable file.
        return readTextFile(new File(fileFullName), "UTF-8");
    }

    /**
     * 以 UTF-8 编码读取文件的文本内容
     *
     * @param file 文件
     * @return 文本内容；null - 指定文件不存在，未找到或错误
     */
    public static String readTextFile(final File file) {
        return readTextFile(file, "UTF-8");
    }

    /**
     * 通过指定的编码方式进行文字内容的读取动作
     *
     * @param file    文件
     * @param charset 字符串编码方式
     * @return 文本内容；null - 指定文件不存在，未找到或错误
     */
    public static String readTextFile(final File file, String charset) {
        // Reads all bytes first; a null from readFile (missing, unreadable or failed read) passes
        // straight through as null.
        final byte[] data = readFile(file);
        if (data == null)
            return null;
        try {
            // An unknown charset name raises UnsupportedEncodingException, which is logged and
            // turned into null.
            return new String(data, charset);
        } catch (Exception e) {
            Log.e(TAG, "readTextFile Error => " + e, e);
            return null;
        }
    }

    /**
     * 快速读取数据，仅限微小文件
     *
     * @param file 文件
     * @return 文件二进制内容；null - 文件不存在/不可读/错误
     */
    public static byte[] readFile(final File file) {
        // The streams are declared outside the try so the finally block can close them whether the
        // read finished, failed or never started.
        FileInputStream fin = null;
        ByteArrayOutputStream bout = null;
        byte[] data = null;
        try {
            // A null, missing or unreadable file skips the read and leaves data null; an existing
            // empty file gives a zero-length array, not null.
            if (file != null && file.exists() && file.canRead()) {
                fin = new FileInputStream(file);
                bout = new ByteArrayOutputStream();
                // The whole file is gathered in memory in chunks of up to 4096 bytes, so memory
                // use grows with file size; a 10,000-byte file usually arrives as 4096 + 4096 +
                // 1808 bytes.
                byte[] buf = new byte[4096];
                int readLen;
                while ((readLen = fin.read(buf)) != -1) {
                    bout.write(buf, 0, readLen);
                }
                // data is assigned only after the loop ends, so an error partway through leaves
                // null rather than a partial array.
                data = bout.toByteArray();
            }
        } catch (Exception e) {
            Log.e(TAG, "readFile Error => " + e, e);
        } finally {
            IOUtils.close(fin);
            IOUtils.close(bout);
        }
        return data;
    }

    /**
     * 检查指定的路径是否存在，不存在就先创建出来
     *
     * @param path 路径
     * @return true - 存在或指定的路径不存在，但是新建成功；false - 可能该路径是普通文件，或者创建失败
     */
    public static boolean forcePath(String path) {
        if (TextUtils.isEmpty(path))
            return false;
        try {
            File fp = new File(path);
            // When nothing exists, mkdirs also creates missing parents; when something exists,
            // only a directory gives true, so an ordinary file at the path gives false.
            if (!fp.exists()) {
                return fp.mkdirs();
            } else {
                return fp.isDirectory();
            }
        } catch (Exception e) {
            Log.e(TAG, "ForcePath Exception => " + path + " : " + e, e);
            return false;
        }
    }

    /**
     * 解压缩文件
     *
     * @param zipFile        压缩文件
     * @param destPathPrefix 解压缩到目标路径
     * @return true - 解压成功；false - 解压失败
     */
    public static boolean unzipFile(String zipFile, String destPathPrefix) {
        // Extracts every entry of the archive under the target directory and returns true only if
        // all of them were written; any exception aborts and leaves the files already extracted on
        // disk.
        if (TextUtils.isEmpty(zipFile) || TextUtils.isEmpty(destPathPrefix)) {
            return false;
        }
        boolean ret = false;
        ZipInputStream zfile;
        final int BUFF_SIZE = 8192;
        byte data[] = new byte[BUFF_SIZE];
        try {
            // A trailing slash lets entry names be appended directly: "out" plus "a.txt" becomes
            // "out/a.txt" rather than "outa.txt".
            if (!destPathPrefix.endsWith("/")) {
                destPathPrefix += "/";
            }
            File fp = new File(destPathPrefix);
            // The target directory must exist or be creatable before any entry is read.
            if (!fp.isDirectory() && !fp.mkdirs()) {
                Log.e(TAG, "unzipFile mkdir fail => " + destPathPrefix);
                return false;
            }

            // The canonical target path with exactly one trailing separator is the boundary each
            // entry must stay inside; the separator stops a sibling such as "/data/out2" from
            // passing a prefix check against "/data/out".
            final String destCanonicalPath = fp.getCanonicalPath();
            final String destCanonicalPrefix = destCanonicalPath.endsWith(File.separator)
                    ? destCanonicalPath : destCanonicalPath + File.separator;

            zfile = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFF_SIZE));
            try {
                ZipEntry entry;
                while ((entry = zfile.getNextEntry()) != null) {
                    int count;
                    String name = destPathPrefix + entry.getName();
                    if (App.IS_DEBUG_MODE)
                        Log.d(TAG, "unzipFile extracting => " + name);
                    File destFile = new File(name);
                    // Canonicalising resolves ".." segments and symbolic links, so an entry named
                    // "../x" maps above the target, fails the check, and ends the whole extraction
                    // through the outer catch with false.
                    final String destFilePath = destFile.getCanonicalPath();
                    if (!destFilePath.equals(destCanonicalPath) && !destFilePath.startsWith(destCanonicalPrefix)) {
                        throw new IOException("Zip entry outside of target directory: " + entry.getName());
                    }
                    // Directory entries only create folders. File entries get their parent folders
                    // created here because an archive need not list a directory before its
                    // contents.
                    if (entry.isDirectory()) {
                        if (!destFile.isDirectory()) {
                            destFile.mkdirs();
                        }
                        continue;
                    } else {
                        File tmpParent = destFile.getParentFile();
                        if (tmpParent != null && !tmpParent.isDirectory()) {
                            tmpParent.mkdirs();
                        }
                    }

                    BufferedOutputStream out = null;
                    try {
                        out = new BufferedOutputStream(new FileOutputStream(destFile), BUFF_SIZE);
                        // Copies the current entry in chunks of up to 8192 bytes; -1 marks the end
                        // of this entry, not of the archive.
                        while ((count = zfile.read(data, 0, BUFF_SIZE)) != -1) {
                            out.write(data, 0, count);
                        }
                        zfile.closeEntry();
                    } finally {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    }
                }
            } finally {
                IOUtils.close(zfile);
            }
            // Reached only after every entry was written without an exception.
            ret = true;
        } catch (Exception e) {
            Log.e(TAG, "Unzip exception => " + e, e);
        }
        return ret;
    }

    /**
     * 写入文件
     *
     * @param filePath 文件路径
     * @param text     文本内容
     * @return true - 写入成功；false - 失败
     */
    public static boolean writeToFile(String filePath, String text) {
        // Empty text is refused, so neither write nor append can be used to truncate a file to
        // zero length.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(text)) {
            return false;
        }
        return writeToFile(new File(filePath), text);
    }

    /**
     * 写入文件
     *
     * @param file 文件
     * @param text 文本内容
     * @return true - 写入成功；false - 失败
     */
    public static boolean writeToFile(File file, String text) {
        if (file == null || TextUtils.isEmpty(text)) {
            return false;
        }
        return writeToFile(file, text, false);
    }

    /**
     * 追加写入文件
     *
     * @param filePath 文件路径
     * @param text     文本内容
     * @return true - 写入成功；false - 失败
     */
    public static boolean appendToFile(String filePath, String text) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(text)) {
            return false;
        }
        return appendToFile(new File(filePath), text);
    }

    /**
     * 追加写入文件
     *
     * @param file 文件
     * @param text 文本内容
     * @return true - 写入成功；false - 失败
     */
    public static boolean appendToFile(File file, String text) {
        if (file == null || TextUtils.isEmpty(text)) {
            return false;
        }
        return writeToFile(file, text, true);
    }

    /**
     * Shared writer for both write and append; append chooses appending over truncating mode, and
     * the text is encoded as UTF-8. Being static synchronized, calls through this class hold one
     * lock and never overlap.
     */
    private synchronized static boolean writeToFile(File file, String text, boolean append) {
        if (file == null || TextUtils.isEmpty(text))
            return false;
        boolean ret = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, append);
            fos.write(text.getBytes("UTF-8"));
            fos.flush();
            ret = true;
        } catch (Exception e) {
            Log.e(TAG, "writeToFile Error => " + e, e);
        } finally {
            IOUtils.close(fos);
        }
        return ret;
    }

    /* ---- External Storage ---- */
    private static String _sdcard_path;
    private static String _sdcard_gamedata_path;

    /**
     * 取得外存储器的全局位置
     *
     * @return 返回可操作的外存储器的全局路径；返回 null 时：1、当前手机无可用外存储器；2、无外存储器读写权限。
     */
    public static String getSDCardPath() {
        // The cached root is returned without rechecking permission or mount state; it is set only
        // after every check below passes, so a null result is retried on the next call.
        if (_sdcard_path != null)
            return _sdcard_path;
        //...need permission...
        if (PermissionHelper.needRequestPermission(GameApplication.getInstance())
                && !BaseUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            Log.w(TAG, "No Permission for SDCard Read/Write.");
            return null;
        }
        try {
            // Proceeds when storage is mounted or when it is built-in, non-removable storage;
            // removable storage that is not mounted falls through to null.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) // --- Make sure has SDCard
                    || !Environment.isExternalStorageRemovable()) { // whether is built-in(NonRemovable) storage, such as EMMC
                String sdcard_path = Environment.getExternalStorageDirectory().getAbsolutePath();
                Log.d(TAG, "External Storage Root Path = " + sdcard_path);
                if (TextUtils.isEmpty(sdcard_path)) {
                    Log.w(TAG, "External Storage is unavailable.");
                    return null;
                }
                // The game folder is the root, a separator and the game ID; for example, root
                // "/storage/emulated/0" and ID "1001" give "/storage/emulated/0/1001".
                final String extGamePath = sdcard_path + File.separator + BaseUtils.getGameID(GameApplication.getInstance());
                Log.d(TAG, "External Storage Game Path = " + extGamePath);
                // 若目录不存在则创建，并在创建后进行读写和是否为目录的判定。任何一项不满足均作为外存储器不可作为
                // 游戏数据存储用途的依据。
                File extGPFile = new File(extGamePath);
                if (!extGPFile.exists()) {
                    if (!extGPFile.mkdirs()) {
                        Log.e(TAG, "External Storage Path Check Fail => " + extGamePath);
                        return null;
                    }
                }
                if (!extGPFile.isDirectory()
                        || !extGPFile.canRead() || !extGPFile.canWrite()) {
                    return null;
                }
                Log.d(TAG, "External Storage Path Check OK => " + extGamePath);
                // The game path is set before the root, so whenever the root cache is non-null,
                // the game path is set as well.
                _sdcard_gamedata_path = extGamePath;
                _sdcard_path = sdcard_path;
                return sdcard_path;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Get External Storage Path Failed : " + t, t);
        }
        return null;
    }

    /**
     * Runs the full lookup only while the game path is unset; if that lookup fails, null is
     * returned and the next call tries again.
     */
    public static String getSDCardGameDataPath() {
        if (_sdcard_gamedata_path == null) {
            getSDCardPath();
        }
        return _sdcard_gamedata_path;
    }
}

/*
 * Copies, deletes and unpacks files for the data layer: plain file and directory copies, recursive
 * deletion, and extraction of bundled assets, either copied as they are or streamed out of zip
 * archives. Failures are mostly logged and swallowed, so callers learn of them only through the
 * boolean results of deleteRecursive and unpackZip. The static counters processedNumOfFile and
 * totalNumOfFile are shared by the asset copy and unpack methods and read through getProgress.
 * finishedCopying is a flag set from outside.
 */
package ly.appt.datamanager;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class StorageHelper {
    /**
     * Chunk size for copyFile and copyFileFromAssets; the unzip paths use their own 1024-byte
     * buffers.
     */
    private static final int BUFFER_SIZE = 16384;
    private static final String TAG = StorageHelper.class.getSimpleName();

    /**
     * Written only by updateExternalStorageState and read right after it in
     * getAvailableStoragePath.
     */
    private static boolean mExternalStorageAvailable = false;
    private static boolean mExternalStorageWriteable = false;

    /**
     * Set from outside through setFinishedCopying; in this class only its getter reads it.
     */
    private static boolean finishedCopying = false;
    /**
     * Reset to 0 and counted up by unpackZip and copyAssetsToDir; copyFileFromAssets also adds one
     * per asset file.
     */
    private static int processedNumOfFile = 0;
    /**
     * Replaced by unpackZip with the archive's entry count and by copyAssetsToDir with the size of
     * a directory listing.
     */
    private static int totalNumOfFile = 123;

    /**
     * Gives the percentage done, truncated toward zero: 30 of 123 gives 24. Float division means a
     * total of 0 throws nothing: 0/0 is NaN and casts to 0, while a positive count over 0 becomes
     * Integer.MAX_VALUE.
     */
    public static int getProgress() {
        return (int)((float) processedNumOfFile / totalNumOfFile * 100);
    }

    public static void setFinishedCopying(boolean t) {
        finishedCopying = t;
    }

    public static boolean getFinishedCopying() {
        return finishedCopying ;
    }

    /**
     * Checks if external storage is available for read and write
     * */
    private static void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
    }

    /**
     * Returns external "Android/data" only when storage is both mounted and writable; read-only
     * media falls back to the app's private files folder.
     */
    public static File getAvailableStoragePath(Context context) {
        StorageHelper.updateExternalStorageState();
        if (StorageHelper.mExternalStorageAvailable && StorageHelper.mExternalStorageWriteable) {
            return new File(Environment.getExternalStorageDirectory(), "/Android/data");
        } else {
            return context.getFilesDir();
        }
    }

    /**
     * Copy a file to another location
     * */
    public static void copyFile(File src, File dst) {
        // Errors are logged, not thrown, so callers cannot tell a failed or partial copy from a
        // full one. Both streams are closed either way.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in copyFile()", e);
        }
    }

    /**
     * Delete recursively
     * */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if(fileOrDirectory == null) return false;
        if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null) {
            for (File child : fileOrDirectory.listFiles()) {
                if (child != null) {
                    deleteRecursive(child);
                }
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * Copy from dir to another dir; files of nested dirs all end up directly in dst
     * */
    public static void copyDir(File src, File dst) {
        // A file is copied into dst under its own name. A folder creates dst and recurses with the
        // same dst for every child, so files sharing a name in different subfolders replace one
        // another, and the one listed last stays.
        if (src == null || dst == null) {
            return;
        }
        if (src.isFile()) {
            copyFile(src, new File(dst.getAbsolutePath() + "/" + src.getName()));
        } else {
            if (dst != null) {
                if (!dst.exists()) {
                    dst.mkdirs();
                }
            }

            if (src == null || src.listFiles() == null) {
                return;
            }
            for (File file : src.listFiles()) {
                if (file != null) {
                    if (dst != null) {
                        copyDir(file, dst);
                    }
                }
            }
        }
    }

    /**
     * Copy from asset manager to given path; an existing file is kept only if ifExistOverwrite is true
     * */
    private static void copyFileFromAssets(AssetManager am, String srcPath, String dstPath, boolean ifExistOverwrite) {

        File dir = new File(dstPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Named after the last part of srcPath, so "data/a.bin" lands as dstPath/a.bin.
        File file = new File(dstPath + "/" + new File(srcPath).getName());
        try {
            // Copies when the target is missing or ifExistOverwrite is false. The counter rises in
            // both branches, but not when the copy throws.
            if(!file.exists() || !ifExistOverwrite) {
                if (file.exists()) { //overwrite existing
                    file.delete();
                }
                InputStream in = am.open(srcPath);
                OutputStream out = new FileOutputStream(file);

                // Transfer bytes from in to out
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.flush();
                out.close();
                processedNumOfFile ++;
            }
            else {
                processedNumOfFile ++;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "Exception in copyFileFromAssets() of " + file.toString(), e);
        }
    }

    /**
     * Copy and unzip from asset manager to given path
     * */
    private static void unzipAssets(AssetManager am, String srcPath, String dstPath, boolean ifExistOverwrite) {

        try {
            // Streaming mode reads the asset once from start to end, which is all ZipInputStream
            // needs; errors are only logged.
            InputStream in = am.open(srcPath, AssetManager.ACCESS_STREAMING);
            File dstDir = new File(dstPath);
            unzip(in, dstDir);
        } catch (Exception e) {
            Log.e(TAG, "Exception in unzipAssets of " + srcPath, e);
        }
    }

    private static void unzip(InputStream is, File dstPath) throws IOException {
        int size;
        BufferedOutputStream bos = null;
        ZipInputStream zin = null;
        boolean openOutBuffer = false;

        try {
            zin = new ZipInputStream(is);
            ZipEntry ze = null;
            String zeNameMod;
            File fileEnt;
            while ((ze = zin.getNextEntry()) != null) {
                // Backslashes in entry names become the platform separator, so archives with
                // Windows-style paths extract into nested folders. Only directory entries create
                // folders, so a file's parent must already exist or come earlier as its own entry.
                zeNameMod = ze.getName().replace('\\', File.separatorChar);
                fileEnt = new File(dstPath, zeNameMod);
                if (ze.isDirectory()) {
                    fileEnt.mkdirs();
                } else {
                    // Reset for each entry so the finally blocks close only a stream opened for
                    // the current entry.
                    openOutBuffer = false;
                    try {
                        bos =
                                new BufferedOutputStream(
                                        new FileOutputStream(fileEnt));
                        openOutBuffer = true;
                        byte[] buffer = new byte[1024];
                        while ((size = zin.read(buffer, 0, buffer.length)) > 0) {
                            bos.write(buffer, 0, size);
                        }
                        bos.flush();
                        Log.e(TAG, "Extracted " + zeNameMod);
                    } finally {
                        if (openOutBuffer) {
                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                    // closeEntry skips any unread bytes of the entry so that getNextEntry starts
                    // at the next header.
                    zin.closeEntry();
                }
            }
        } finally {
            // Closing the zip stream also closes the asset stream it wraps.
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
            if (openOutBuffer) {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Entries are written to path + name with no separator added, so path must end in one, as
     * getBlazarPath does. Returns false on any I/O error, including a missing archive; entries
     * written before the error stay on disk.
     */
    public static boolean unpackZip(String path, String zipname)
    {
        InputStream is;
        ZipInputStream zis = null;
        try
        {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            // The ZipFile is opened only to count the entries for getProgress; extraction then
            // reads the archive again, one entry after another.
            ZipFile zipFile = new ZipFile(path + zipname);
            totalNumOfFile = zipFile.size();
            zipFile.close();
            processedNumOfFile = 0;

            while ((ze = zis.getNextEntry()) != null)
            {
                filename = ze.getName();
                // Counted before the entry is written, so getProgress can reach 100 while the last
                // file is still being written.
                processedNumOfFile += 1;

                // Need to create directories if not exists, or it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(path + filename);
                    fmd.mkdirs();
                    continue;
                }

                // Throws if the entry's parent folder does not exist yet, and the whole unpack
                // then returns false.
                FileOutputStream fout = new FileOutputStream(path + filename);

                // cteni zipu a zapis
                try {
                    while ((count = zis.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
            }

            zis.close();
        }

        catch (IOException e) {
            e.printStackTrace();
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException closeError) {
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Copy from asset manager directory to given path
     * */
    public static void copyAssetsToDir(AssetManager am, String srcPath, String dstPath, boolean ifExistOverwrite) {

        // An empty listing means srcPath is a single file, or missing, and it is copied. Otherwise
        // the folder is mirrored under dstPath under its own name, and the counters are reset at
        // every folder level, so progress tracks only the folder listed most recently.
        try {
            String[] contents = am.list(srcPath);
            if (contents.length == 0) {
                copyFileFromAssets(am, srcPath, dstPath, ifExistOverwrite);
            } else {
                totalNumOfFile = contents.length;
                processedNumOfFile = 0;
                File file = new File(dstPath + "/" + new File(srcPath).getName());
                // With ifExistOverwrite true, an existing folder holding as many entries as the
                // asset listing is skipped as a whole, without checking its contents. With false,
                // every file is copied again.
                if (!file.exists()) {
                    file.mkdirs();
                } else if (ifExistOverwrite && file.listFiles().length == contents.length) {
                    // do not overwrite
                    return;
                }
                for (String content : contents) {
                    copyAssetsToDir(am, srcPath + "/" + content, file.toString(), ifExistOverwrite);
                }
            }
        }
        catch (IOException ex) {
            Log.e(TAG, "I/O Exception", ex);
        }
    }

    /**
     * Copy and unzip from asset manager directory to given path
     * */
    public static void unzipAssetsToDir(AssetManager am, String srcPath, String dstPath, boolean ifExistOverwrite) {

        try {
            String[] contents = am.list(srcPath);
            if (contents.length == 0) {
                unzipAssets(am, srcPath, dstPath, ifExistOverwrite);
            } else {
                File file = new File(dstPath + "/" + new File(srcPath).getName());
                // Here ifExistOverwrite true skips any folder that already exists, whatever it
                // holds, and the progress counters are never touched.
                if (!file.exists()) {
                    file.mkdirs();
                } else if (ifExistOverwrite) {
                    // do not overwrite
                    return;
                }
                for (String content : contents) {
                    unzipAssetsToDir(am, srcPath + "/" + content, file.toString(), ifExistOverwrite);
                }
            }
        }
        catch (IOException ex) {
            Log.e(TAG, "I/O Exception", ex);
        }
    }

    /**
     * Copy from asset manager directory to given path, overwriting existing ones
     * */
    public static void copyAssetsToDir(AssetManager am, String srcPath, String dstPath) {
        // Passing false means existing files are always replaced and no folder is skipped.
        copyAssetsToDir(am, srcPath, dstPath, false);
    }

    /**
     * Copy one asset from manager to given path, overwriting an existing one
     * */
    public static void copyFileFromAssets(AssetManager am, String srcPath, String dstPath) {
        // Passing false means the asset is always rewritten; initialize uses this overload for
        // assets.zip.
        copyFileFromAssets(am, srcPath, dstPath, false);
    }
}

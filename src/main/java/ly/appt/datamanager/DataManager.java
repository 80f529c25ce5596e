/*
 * Keeps the app's storage locations as static paths set by initialize, and moves image data
 * between one working folder and timestamped folders under the images folder. initialize must run
 * first, because until then every path getter builds its string on a null root. On the first start
 * of each app version it extracts the bundled assets archive into internal storage, then creates
 * the user-data folders. Saving copies the working folder out and empties it. Loading replaces the
 * working folder with a copy of a saved folder.
 */
package ly.appt.datamanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import ly.appt.ALAppController;

public class DataManager {

    /**
     * Set by initialize from the context's private files folder; the extracted assets live under
     * it at getBlazarPath.
     */
    public static String internalStoragePath;
    /**
     * Set by initialize to the external storage root; the images, working image and export folders
     * all hang off it.
     */
    public static String mainStoragePath;

    /**
     * Ends with a separator, which unpackZip relies on because it appends entry names to this path
     * without adding one.
     */
    public static String getBlazarPath() {
        return getInternalStoragePath() + "/blazar/";
    }

    public static String getMainStoragePath() {
        return DataManager.mainStoragePath;
    }

    public static String getInternalStoragePath() {
        return DataManager.internalStoragePath;
    }

    public static String getImagesPath() {
        return getMainStoragePath() + "/images";
    }

    public static String getExportPath() {
        return getMainStoragePath() + "/" + ALAppController.getAppName();
    }

    public static String getWorkingImagePath() {
        return getMainStoragePath() + "/workingImage";
    }

    /**
     * Clears the working folder and fills it from path; since copyDir flattens, files in
     * subfolders of path land directly in the working folder.
     */
    public static void loadWorkingImage(String path) {
        File workingImagePath = new File(getWorkingImagePath());
        Log.d("debug", "copying " + path + " to " + workingImagePath);

        StorageHelper.deleteRecursive(workingImagePath);
        workingImagePath.mkdirs();

        StorageHelper.copyDir(new File(path), workingImagePath);
    }


    // two-digit random suffix, 00 to 99
    private static String getRandomFileEnding() {
        return String.format("%02d", new Random().nextInt(100));
    }

    /**
     * Writes into a sibling of path rather than into path itself: the last two characters are cut
     * and a new random two-digit suffix is added, so ".../img_07" may become ".../img_42". path is
     * deleted first, and the working folder is emptied and recreated afterwards. Returns the
     * folder actually written.
     */
    public static String saveWorkingImage(File path) {
        File workingImagePath = new File(getWorkingImagePath());

        String savePathStr = path.getPath();
        savePathStr= savePathStr.substring(0,savePathStr.length()-2);
        savePathStr+=getRandomFileEnding();

        StorageHelper.deleteRecursive(path);

        Log.d("debug", "copying " + workingImagePath + " to " + path);

        // copy working image to image storage
        StorageHelper.copyDir(workingImagePath, new File(savePathStr));
        StorageHelper.deleteRecursive(workingImagePath);
        workingImagePath.mkdirs();
        return savePathStr;
    }

    /**
     * Unlike saveWorkingImage, this copies into path itself and leaves the working folder's
     * contents in place.
     */
    public static void saveWorkingFeaturePoints(File path) {
        File workingImagePath = new File(getWorkingImagePath());

        Log.d("debug", "copying " + workingImagePath + " to " + path);

        StorageHelper.deleteRecursive(path);
        path.mkdirs();

        // copy working image to image storage
        StorageHelper.copyDir(workingImagePath, path);

    }
    /**
     * The folder name is a timestamp plus a random two-digit suffix, and the overload then swaps
     * that suffix for another one.
     */
    public static String saveWorkingImage() {

        File path =  new File(getImagesPath() +
                "/" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + "_" + DataManager.getRandomFileEnding());
        path.mkdirs();
        return saveWorkingImage(path);
    }

    /**
     * listFiles returns null when the images folder is missing, so the loop throws and the method
     * returns null. Sorting Files compares their pathnames, so reversing timestamp names puts the
     * newest first; DummyDir sorts ahead of them because 'D' is above every digit.
     */
    public static File[] getAllImageDirs() {
        File[] imageDirs;
        try {
            imageDirs = (new File(getImagesPath())).listFiles();
            Log.w("msg", "-------");
            for (int i=0; i < imageDirs.length; i++)
            {
                Log.w("msg", "imageDirs " + imageDirs[i].getName());
            }
            // reverse sort
            Arrays.sort(imageDirs, Collections.reverseOrder());
        }catch (Exception e) {
            imageDirs = null;
        }
        return imageDirs;
    }

    public static void initialize(Context context) {
        DataManager.mainStoragePath = String.valueOf(Environment.getExternalStorageDirectory());
        DataManager.internalStoragePath = context.getFilesDir().toString();

        PackageInfo pInfo = null;
        // Used when package info cannot be read. Otherwise the key is the app name plus the
        // version name, so each new version extracts the assets again.
        String keyStr = "UPDATE";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            keyStr = ALAppController.getAppName() + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(keyStr, "preference key for update");

        SharedPreferences preferences = ALAppController.getSharedPreference();

        // The flag is written only once the unpack succeeds, so a run cut off earlier or a failed
        // copy or unpack repeats the extraction on the next start.
        if (!preferences.getBoolean(keyStr, false)) {
            // The old folder is removed before copying, so nothing from an earlier extraction
            // survives next to the new files.
            String dstPath = getBlazarPath();

            // copy assets to local storage
            StorageHelper.deleteRecursive(new File(dstPath));
            Log.e(keyStr, "deleted dirs");

            // The archive copy stays in the folder after unpacking, because unpackZip reads it
            // from dstPath plus the name.
            StorageHelper.copyFileFromAssets(context.getAssets(),"assets.zip", dstPath);
            if (StorageHelper.unpackZip(dstPath, "assets.zip")) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(keyStr, true);
                editor.apply();
            }
        }

        // This is set whether or not extraction ran or succeeded, so it marks that this step is
        // over, not that it worked.
        StorageHelper.setFinishedCopying(true);


        mkdirsForUserData();
    }


    /**
     * Each folder is created only if absent, so calling this again changes nothing.
     */
    public static void mkdirsForUserData() {

        // create required storage folders
        File handler = new File(getImagesPath());
        if(!handler.exists()) {
            handler.mkdirs();
        }

        handler = new File(getWorkingImagePath());
        if(!handler.exists()) {
            handler.mkdirs();
        }

        File dummyDir = new File(getImagesPath() + "/DummyDir");
        if (!dummyDir.exists()) {
            dummyDir.mkdirs();
        }
    }
}

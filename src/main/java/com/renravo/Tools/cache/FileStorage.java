/*
 * Resolves files under the app's private files directory and clears the profile image cache. It
 * relies on a static context and CacheDatabase set by init. clearCache uses the database with no
 * null check, so init must have run with a non-null context first. The file lookups instead fall
 * back to MainActivity.instance when no context was stored.
 */
package com.renravo.Tools.cache;

import android.content.Context;

import com.renravo.MainActivity;

import java.io.File;

public class FileStorage {

    private static Context context;
    private static CacheDatabase database;
    private static int maxFiles = 50;

    public FileStorage() {

    }

    public static void init(Context context) {
        FileStorage.context = context;
        if (FileStorage.context != null)
            database = new CacheDatabase(FileStorage.context);
    }

    private static File getProfileImageFile(String fileName) {
        if (context == null)
            if (MainActivity.instance != null)
                context = MainActivity.instance;
        // Profile images live in a ProfileImages subfolder; mkdirs creates it on first use and
        // does nothing when it already exists.
        File dir = new File(context.getFilesDir().toString() + "/ProfileImages");
        dir.mkdirs();
        return new File(dir, fileName);
    }

    public static File getFile(String fileName) {
        if (context == null)
            if (MainActivity.instance != null)
                context = MainActivity.instance;
        File dir = new File(context.getFilesDir().toString());
        dir.mkdirs();
        return new File(dir, fileName);
    }

    // Packs the results as (fileCount * 1000 + deletedCount) * 1000 + deletedRows.
    public static long clearCache() {
        long profileImageCount = 0;
        long rows = database.deleteAll();

        // An empty name yields the ProfileImages directory itself, which is then listed.
        File dir = getProfileImageFile("");
        File[] listFile = dir.listFiles();

        profileImageCount = listFile.length;
        long deletedCount = 0;
        for (File file : listFile) {
            boolean deleted = file.delete();
            // Only files the delete call reports as removed are counted, so deletedCount can be
            // lower than the file count.
            if (deleted)
                deletedCount++;
        }
        // For example, 12 files with 11 deleted and 4 rows gives (12*1000+11)*1000+4 = 12011004;
        // each part must stay under 1000 to unpack cleanly.
        return (profileImageCount * 1000 + deletedCount) * 1000 + rows;

    }
}

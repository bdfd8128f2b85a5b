package com.calvenor.soundifya.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StorageFileUtil
{
    /**
     * getExternalStorageRoots reads this. getDocumentFile sets it, so getStorageRoot needs it set
     * first or it throws a NullPointerException.
     */
    static Context appContext;
    /**
     * Returns the storage roots of the secondary external storages
     * (the primary external files dir is skipped).
     *
     * @return The canonical paths of the storage roots on this device.
     */

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String[] getExternalStorageRoots() {
        List<String> rootsList = new ArrayList<String>();

        for (File file: appContext.getExternalFilesDirs("external")) {
            // Null entries (storage not currently available) and the primary dir are skipped, so
            // files on primary storage never get a root.
            if (file != null && !file.equals(appContext.getExternalFilesDir("external"))) {
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    Log.w("FileUtil", "Unexpected external file dir: " + file.getAbsolutePath());
                }
                else {
                    // This cuts off the app-specific suffix, e.g.
                    // "/storage/AAAA-BBBB/Android/data/pkg/files/external" becomes
                    // "/storage/AAAA-BBBB".
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    }
                    catch (IOException e) {
                        // Keep non-canonical path.
                    }
                    rootsList.add(path);
                }
            }
        }
        return rootsList.toArray(new String[rootsList.size()]);
    }

    /**
     * Given a file, finds the first storage root
     * of which the file is a child.
     *
     * @param file The file to look up.
     * @return One of the storage roots, or null if the file
     *     is not under any of the storage roots.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getStorageRoot(@NonNull File file) {
        String[] roots = getExternalStorageRoots();
        try {
            for (String root : roots) {
                // The first root that is a string prefix of the canonical path wins.
                if (file.getCanonicalPath().startsWith(root)) {
                    return root;
                }
            }
        }
        catch (IOException e) {
            // Just return null if files won't canonicalize.
        }
        return null;
    }

    public static DocumentFile getDocumentFile(Uri uri, @NonNull File file, boolean isDirectory, boolean createDirectories, Context context) { // finds or creates the DocumentFile matching the given File
        appContext = context;
        String fullPath;

        try {
            fullPath = file.getCanonicalPath();
        }
        catch (IOException e) {
            return null;
        }
        String mountPoint = getStorageRoot(file);
        if(mountPoint == null) { return null; }
        // The storage root itself is the top of the granted tree; it has no relative path.
        if(fullPath.equals(mountPoint)) { return DocumentFile.fromTreeUri(appContext, uri); }
        // The +1 drops the separator. Root "/storage/AAAA-BBBB" and file
        // "/storage/AAAA-BBBB/Music/a.mp3" leave "Music/a.mp3", which splits into ["Music",
        // "a.mp3"].
        String relativePath = fullPath.substring(mountPoint.length() + 1);
        // The uri must grant the storage root itself, because the relative path is walked from the
        // top of the tree.
        DocumentFile document = DocumentFile.fromTreeUri(appContext, uri); // start from the root of the granted tree

        String[] parts = relativePath.split("\\/"); //make array of names of directories to the file
        for (int i=0; i < parts.length; i++) {
            // An existing entry is used as found, whether or not its kind matches isDirectory.
            DocumentFile nextDocument = document.findFile(parts[i]);       //check if current part of the path exists
            // Use the parts[] array to traverse the path, create directories if necessary
            if (nextDocument == null) {
                if (i < parts.length - 1) {
                    // a parent folder is missing and may not be created
                    if(!createDirectories) { return null; }
                    document = document.createDirectory(parts[i]);  //create parent directories
                }
                else {
                    if (isDirectory) {
                        document = document.createDirectory(parts[i]);
                    } else {
                        // Only the last part ever becomes a file; every earlier part is a
                        // directory.
                        document = document.createFile("image", parts[i]);
                    }
                }
            }
            else { document = nextDocument; }   // store root/part for next loop
        }
        return document;
    }
}

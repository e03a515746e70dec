/*
 * Extracts a zip archive into a folder named after it inside a given location, and then reports
 * completion through a ResultReceiver. run reads the entries in order and hands each one, while
 * the stream is positioned on it, to writeZipEntry. An exception stops the extraction, but the
 * same result code 0 and bundle are sent either way.
 */
package com.norvavik.dalratix.api;

import android.os.ResultReceiver;

import com.norvavik.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipRunnable implements Runnable {
    private String mZipFile;
    private String mLocation;
    private ResultReceiver mResultReceiver;

    public UnzipRunnable(String zipFile, String location, final ResultReceiver receiver) {
        mZipFile = zipFile;
        mLocation = location;
        mResultReceiver = receiver;
        Log.v("-- UnzipRunnable: ", zipFile, " to: ", location);
    }

    public void run() {
        File file = new File(mZipFile);
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(mZipFile))) {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                // Only the archive's file name is passed on; each entry call works out the target
                // folder from it again.
                writeZipEntry(file.getName(), ze, zin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after the stream is closed, whether or not an exception was caught.
        mResultReceiver.send(0, Intents.bundle(Intents.ACTION_UNZIP));
        Log.v("-- run finished");
    }

    private void writeZipEntry(final String name, final ZipEntry ze, final ZipInputStream zin)
            throws IOException {
        // For example, "kit.zip" gives the folder "kit"; every occurrence of ".zip" in the name is
        // removed.
        String folderPath = name.replace(".zip", "");
        // mLocation is joined to the folder name without a separator, so it must end with one.
        File folder = new File(mLocation + folderPath);
        if (!folder.exists()) {
            // mkdir makes a single level, so mLocation itself must already exist.
            folder.mkdir();
        }
        String path = folder.getAbsolutePath() + File.separator;
        // skip entries that would be extracted outside the target folder
        if (!new File(path + ze.getName()).getCanonicalPath()
                .startsWith(folder.getCanonicalPath() + File.separator)) {
            return;
        }
        // Directory entries only create folders and have no data to copy.
        if (ze.isDirectory()) {
            File unzipFile = new File(path + ze.getName());
            if (!unzipFile.exists()) {
                unzipFile.mkdirs();
            }
        } else {
            // An archive may list a file without an entry for its folder
            new File(path + ze.getName()).getParentFile().mkdirs();
            try (FileOutputStream fout = new FileOutputStream(path + ze.getName())) {
                byte[] buffer = new byte[8192];
                int len;
                // read returns -1 at the end of the current entry, not at the end of the archive.
                while ((len = zin.read(buffer)) != -1) {
                    fout.write(buffer, 0, len);
                }
                // Closing the entry moves the stream on, ready for the next getNextEntry call.
                zin.closeEntry();
            }
        }
    }
}

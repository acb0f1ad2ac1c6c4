/*
 * Installs a skin archive named by a broadcast. The archive is extracted into a sibling staging
 * directory, the old skin directory is removed, and the staging directory is renamed into its
 * place. An extraction failure leaves the existing skin untouched and removes the staging files.
 * Once a skin path is known, the archive file is deleted after the attempt.
 */
package co.midalor.sdk.skin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.midalor.sdk.internal.Constants;
import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a downloaded skin archive into the skin directory, replacing the skin there. Broadcasts
 * that carry no archive (other downloads) are ignored.
 */
public class RSSkinDownloadResultBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "RSSkinDownloadResult";

    @Override
    public void onReceive(Context context, Intent intent) {
        String archive = intent.getStringExtra(RSSkinDownloader.EXTRA_FILE);
        String skinPath = Constants.getSkinDefaultDirectoryPath(context);
        if (archive == null || skinPath == null) {
            return;
        }
        File skinDirectory = new File(skinPath);
        File staging = new File(skinDirectory.getParentFile(), skinDirectory.getName() + ".tmp");
        // Clears leftovers of an earlier failed install, so they do not end up in the new skin.
        deleteTree(staging);
        staging.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            // The trailing separator stops a sibling such as skin.tmp2 from passing as inside
            // skin.tmp.
            String root = staging.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(staging, entry.getName());
                // An entry such as "../x" resolves outside staging and aborts the whole install
                // before the old skin is touched.
                if (!(target.getCanonicalPath() + File.separator).startsWith(root)) {
                    throw new IOException("Entry outside skin directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent directories are created for files whose directory entries come later
                    // or not at all.
                    target.getParentFile().mkdirs();
                    // Copies only the current entry, because the zip stream reports end of data at
                    // the end of each entry.
                    Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            deleteTree(skinDirectory);
            if (!staging.renameTo(skinDirectory)) {
                throw new IOException("Could not move skin into " + skinPath);
            }
            RaveLog.i(TAG, "Skin installed in " + skinPath);
        } catch (IOException e) {
            RaveLog.e(TAG, "Skin install failed: " + archive, e);
            deleteTree(staging);
        }
        new File(archive).delete();
    }

    private static void deleteTree(File file) {
        // listFiles is null for plain or missing files, so both cases fall through to delete.
        // Children go first because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}

package co.midalor.sdk.internal;

import android.content.Context;

import java.io.File;

public class Constants {
    /** Where the downloaded skin is unzipped; null without a context. */
    public static String getSkinDefaultDirectoryPath(Context context) {
        if (context == null || context.getFilesDir() == null) {
            return null;
        }
        return context.getFilesDir().getAbsolutePath() + File.separator + "rave_skin";
    }
}

package co.midalor.xmlscene.util;

import java.io.File;

/**
 * Static utility methods pertaining to files.
 */
public class Files {
    private Files() {
    }

    /**
     * Returns the file extension for the given file name, or the empty string
     * if the file has no extension. The result does not include the '{@code .}'.
     */
    public static String getFileExtension(String fullName) {
        // Null is rejected before any parsing.
        Preconditions.checkNotNull(fullName);
        // Only the last path segment is examined, so dots in directory names are ignored.
        // Examples: "a.b/c" gives "" and "dir/x.tar.gz" gives "gz".
        String fileName = new File(fullName).getName();
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1);
    }

    /**
     * Returns the file name without its file extension or path. The result does
     * not include the '{@code .}'.
     */
    public static String getNameWithoutExtension(String fullName) {
        Preconditions.checkNotNull(fullName);
        String fileName = new File(fullName).getName();
        int dotIndex = fileName.lastIndexOf('.');
        // Only the last dot is removed. Examples: "x.tar.gz" gives "x.tar" and ".hidden" gives "".
        return (dotIndex == -1) ? fileName : fileName.substring(0, dotIndex);
    }
}

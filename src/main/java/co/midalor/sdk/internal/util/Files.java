/*
 * Forwards extension lookup to the xmlscene util Files implementation.
 */
package co.midalor.sdk.internal.util;

public class Files {
    public static String getFileExtension(String fileName) {
        return co.midalor.xmlscene.util.Files.getFileExtension(fileName);
    }
}

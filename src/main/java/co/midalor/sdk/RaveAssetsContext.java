/*
 * Resolves skinned UI resources (CSS, XML scenes, images, fonts, localized strings and raw files)
 * through a single shared instance that serves both the XML scene and CSS engines. Each public
 * getter first calls updateConfig, which clears every cache when the locale or orientation changes
 * and sets up the downloaded skin folder. It then builds an ordered candidate list: locale folders
 * from country to language to default, each with and without the Phone or Pad folder, crossed with
 * orientation and image scale suffixes. Candidates are tried in the unzipped skin folder before
 * the APK assets, and the first one that opens wins. Path lists, suffix lists, the strings map and
 * the three providers' caches are all cleared together in resetCachedResources.
 */
package co.midalor.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.util.Files;
import co.midalor.sdk.ui.assets.RaveCssProvider;
import co.midalor.sdk.ui.assets.RaveImageProvider;
import co.midalor.sdk.ui.assets.RaveXmlSceneProvider;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import com.valrabex.cssengine.CSSAssetsContext;
import com.valrabex.cssengine.CSSEngine;
import com.valrabex.cssengine.style.Qualifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveAssetsContext implements IAssetsContext, CSSAssetsContext {

    private final static String TAG = "RaveAssetsContext";

    private static final String LOCALE_COUNTRY_CODE_SEPARATOR = "_";

    private static final String xmlExtension = ".xml";
    private static final String cssExtension = ".css";
    private static final String ninePngExtension = ".9.png";
    private static final String pngExtension = ".png";
    private static final String jsonExtension = ".json";
    private static final String ttfExtension = ".ttf";
    private static final String orientationIndentificatorDelimiter = "_";
    private static final String portrait = "portrait";
    private static final String landscape = "landscape";

    private static final String stringsFileName = "strings.json";
    /**
     * Threshold in inches for the shorter screen side; a device whose shorter side is at least
     * this wide uses the Pad folder and the tablet scale values.
     */
    private static final float MIN_DISPLAY_HEIGHT_INCHES_FOR_TABLET_UI = 3f;
    private static final String phonePath = "Phone" + File.separator;
    private static final String tabletPath = "Pad" + File.separator;
    private static final String fontsPath = "Fonts" + File.separator;
    private static final String ASSETS_ROOT_FOLDER = "resources" + File.separator;
    private static final String ASSETS_DEFAULT_FOLDER = ASSETS_ROOT_FOLDER + "default" + File.separator;
    private static final String FONTS_DIR = "Fonts/";
    /**
     * getFileExtension checks these in list order and returns the first one the name ends with.
     */
    private static final List<String> supportedExtensions = Arrays.asList(pngExtension, ninePngExtension, xmlExtension, cssExtension, jsonExtension, ttfExtension);
    private static final String IMAGE_SCALE_PATTERN = "@%dx";

    /**
     * Highest image scale that is ever searched; higher device densities are clamped down to this.
     */
    private static final int IMAGE_SCALE_MAX_VALUE = 2;

    private static RaveAssetsContext instance;
    /**
     * Static and built once from the first context that asks, and resetCachedResources never
     * clears it, so it stays fixed for the life of the process.
     */
    private static ArrayList<ScaleInfo> possibleScaleList;
    private static final Object syncObject = new Object();

    /**
     * Suffix lists per extension; they embed the current orientation, which is why a reset clears
     * them.
     */
    private final HashMap<String, ArrayList<SuffixInfo>> possibleFileSuffixListByExtensionHash = new HashMap<String, ArrayList<SuffixInfo>>(supportedExtensions.size());

    /**
     * Always ends with a separator once set, so candidate paths can be appended directly; while
     * null, every skin-folder lookup is skipped.
     */
    private String unzippedSkinFolderPath;
    /**
     * Built lazily by getString on first use and dropped on reset, so the strings files are parsed
     * again after a locale change.
     */
    private HashMap<CharSequence, String> stringsMap;
    private Locale locale;
    /**
     * Starts at -1 and locale starts null, so the first updateConfig always counts as a change.
     */
    private int orientation = -1;

    private final RaveImageProvider mImageProvider;
    private final RaveXmlSceneProvider mXmlSceneProvider;
    private final RaveCssProvider mCssProvider;
    /**
     * Keyed by resource type, with "" standing for null; each list depends on the locale and
     * device folder at the moment it is built.
     */
    private HashMap<String, ArrayList<String>> possiblePathLists = new HashMap<String, ArrayList<String>>();

    private RaveAssetsContext() {
        mImageProvider = new RaveImageProvider(this);
        mXmlSceneProvider = new RaveXmlSceneProvider(this);
        mCssProvider = new RaveCssProvider(this);
    }

    /**
     * Precondition: locale must already have been set by updateConfig, since a missing entry is
     * built from the locale field.
     */
    private ArrayList<String> getPossiblePathList(Context context, String resourceType) {
        if (resourceType == null) {
            resourceType = "";
        }
        ArrayList<String> result = possiblePathLists.get(resourceType);
        if (result == null) {
            result = createNewPossiblePathList(context, locale, resourceType);
            possiblePathLists.put(resourceType, result);
        }
        return result;
    }

    /**
     * Orders folders from most to least specific. For example, with en_US, a phone and
     * resourceType "Fonts/", it gives resources/en_us/Phone/Fonts/, resources/en_us/Fonts/,
     * resources/en/Phone/Fonts/, resources/en/Fonts/, resources/default/Phone/Fonts/ and then
     * resources/default/Fonts/.
     */
    private static ArrayList<String> createNewPossiblePathList(Context context, Locale locale, String resourceType) {
        if (resourceType == null) {
            resourceType = "";
        }
        final String devicePath = getDevicePath(context);
        final String languagePath = ASSETS_ROOT_FOLDER + locale.getLanguage().toLowerCase() + File.separator;
        final String countryPath = ASSETS_ROOT_FOLDER + locale.getLanguage().toLowerCase() + LOCALE_COUNTRY_CODE_SEPARATOR + locale.getCountry().toLowerCase() + File.separator;
        final ArrayList<String> result = new ArrayList<>();
        result.add(countryPath + devicePath + resourceType);
        result.add(countryPath + resourceType);
        result.add(languagePath + devicePath + resourceType);
        result.add(languagePath + resourceType);
        result.add(ASSETS_DEFAULT_FOLDER + devicePath + resourceType);
        result.add(ASSETS_DEFAULT_FOLDER + resourceType);
        return result;
    }

    /**
     * Besides choosing the folder, this sets the static scale values that XMLSceneUtils and
     * CSSEngine read, so they are refreshed only when a path list is built. Example: 1080x1920 px
     * at 420 dpi is about 2.57 by 4.57 inches; 2.57 is below 3, so the result is Phone with a
     * fixed scale height of 320.
     */
    private static String getDevicePath(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final int widthPixels = dm.widthPixels;
        final int heightPixels = dm.heightPixels;
        final int densityDpi = dm.densityDpi;
        final float screenInchWidth = (float) widthPixels / densityDpi;
        final float screenInchHeight = (float) heightPixels / densityDpi;
        final float smallestScreenWidth = Math.min(screenInchWidth, screenInchHeight);
        if (smallestScreenWidth < MIN_DISPLAY_HEIGHT_INCHES_FOR_TABLET_UI) {
            XMLSceneUtils.fixedScaleHeight = 320;
            XMLSceneUtils.textScaleHeight = 1.f;
            CSSEngine.fixedScaleHeight = 320;
            CSSEngine.textScaleHeight = 1.f;
            return phonePath;
        }
        // Example: 1600x2560 px at 320 dpi is 5 by 8 inches, so this tablet branch applies with a
        // height of 768 and a text scale of 0.98.
        XMLSceneUtils.fixedScaleHeight = 768;
        XMLSceneUtils.textScaleHeight = 0.98f;
        CSSEngine.fixedScaleHeight = 768;
        CSSEngine.textScaleHeight = 0.98f;
        return tabletPath;
    }

    /**
     * Only creation is guarded by syncObject; the lookup methods themselves take no lock.
     */
    public static RaveAssetsContext getInstance() {
        synchronized (syncObject) {
            if (instance == null) {
                instance = new RaveAssetsContext();
            }
            return instance;
        }
    }

    /**
     * A null context leaves the cached configuration unchanged.
     */
    private void updateConfig(Context context) {
        if (context != null) {
            final Configuration config = context.getResources().getConfiguration();
            final int newOrientation = config.orientation;
            final Locale newLocale = config.locale;

            if ((locale == null || !locale.equals(newLocale)) || orientation != newOrientation) {
                // Caches are cleared before the new locale is stored; path lists are rebuilt
                // lazily afterwards, from the locale that is current at that point.
                resetCachedResources();

                locale = newLocale;
                orientation = newOrientation;
                initUnzippedSkinFolderPath(context);
            }
        }
    }


    /**
     * Leaves the static scale list and the skin folder path in place; everything else, including
     * the providers' caches, is rebuilt on next use.
     */
    public void resetCachedResources() {
        if (stringsMap != null) {
            stringsMap.clear();
            stringsMap = null;
        }

        possiblePathLists.clear();
        mImageProvider.reset();
        mXmlSceneProvider.reset();
        mCssProvider.reset();
        possibleFileSuffixListByExtensionHash.clear();
    }

    @Override
    public Collection<Qualifier> getCss(Context context, String fileName) {
        // An empty name or missing context returns null without touching the configuration.
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }

        updateConfig(context);

        return mCssProvider.getCss(context, fileName);
    }

    @Override
    public InputStream getFile(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }

        updateConfig(context);

        // The caller owns the returned stream and must close it.
        FileLoadingResult result = getFileInputStream(context, fileName);
        return result == null ? null : result.inputStream;
    }

    /**
     * Example: "logo.png" returns ".png". For a name ending in none of the supported extensions,
     * it falls back to Files.getFileExtension and prefixes a dot, or returns "" when that gives
     * nothing.
     */
    private static String getFileExtension(String fileName) {
        for (String s : supportedExtensions) {
            if (fileName.endsWith(s)) {
                return s;
            }
        }
        String ext = Files.getFileExtension(fileName);
        if (TextUtils.isEmpty(ext)) {
            return "";
        }
        return "." + ext;
    }

    private FileLoadingResult getFileInputStream(Context context, String fileName) {
        return loadFile(context, getPossibleFiles(context, fileName, null));
    }

    /**
     * When a skin folder is known, the whole candidate list is tried there first; only if nothing
     * opens is the same list tried in the APK assets.
     */
    private FileLoadingResult loadFile(Context context, ArrayList<FileInfo> fileInfoList) {
        if (hasSkinFolderPath()) {
            FileLoadingResult result = loadFile(context, fileInfoList, false);
            if (result != null) {
                return result;
            }
        }
        return loadFile(context, fileInfoList, true);
    }

    /**
     * Candidate order is priority order: the first candidate that opens stops the search, and its
     * density and source are recorded with the stream.
     */
    private FileLoadingResult loadFile(Context context, ArrayList<FileInfo> fileInfoList, boolean loadFromAssets) {
        if (fileInfoList == null)
            return null;

        for (FileInfo fileInfo : fileInfoList) {
            InputStream stream = loadFromAssets ? getFileFromAssets(context, fileInfo.value) : getFileFromUnzippedFolder(context, fileInfo.value);
            if (stream != null) {
                return new FileLoadingResult(stream, fileInfo.value, fileInfo.density, loadFromAssets);
            }
        }

        return null;
    }

    private ArrayList<FileInfo> getPossibleFiles(Context context, String fileName, String resourceType) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        final String fileExtension = getFileExtension(fileName);
        if (!TextUtils.isEmpty(fileName)) {
            // Strips the extension so suffixes can go between the base name and the extension.
            fileName = fileName.substring(0, fileName.length() - fileExtension.length());
        }

        final ArrayList<String> pathList = getPossiblePathList(context, resourceType);
        final ArrayList<SuffixInfo> suffixList = getPossibleFileSuffixList(context, fileExtension);
        final ArrayList<FileInfo> list = new ArrayList<FileInfo>(pathList.size() * suffixList.size());

        for (String path : pathList) {
            String fullFileName = new StringBuilder(path.length() + fileName.length())
                    .append(path)
                    .append(fileName)
                    .toString();
            for (SuffixInfo suffixInfo : suffixList) {
                list.add(new FileInfo(suffixInfo.density,
                        new StringBuilder(fullFileName)
                                .append(suffixInfo.value)
                                .append(fileExtension)
                                .toString()));
            }
        }
        return list;
    }

    /**
     * Example: for ".xml" the scale list is empty, so scale 1 with no suffix is added, giving
     * "_portrait" then "" (or "_landscape" then ""). Orientation-specific names are always tried
     * before plain ones.
     */
    private ArrayList<SuffixInfo> getPossibleFileSuffixList(Context context, String fileExtension) {
        ArrayList<SuffixInfo> suffixList = possibleFileSuffixListByExtensionHash.get(fileExtension);
        if (suffixList == null) {
            suffixList = new ArrayList<SuffixInfo>();
            final String orientationStr = getOrientationStr(orientation);
            final List<ScaleInfo> possibleScaleList = getPossibleScaleList(context, fileExtension);
            // Only the fresh list for non-images can be empty here; the shared image list always
            // holds at least one entry, so it is never changed here.
            if (possibleScaleList.size() == 0) {
                possibleScaleList.add(createScale(1));
            }
            addSuffix(suffixList, possibleScaleList, orientationStr);
            addSuffix(suffixList, possibleScaleList, "");
            possibleFileSuffixListByExtensionHash.put(fileExtension, suffixList);
        }
        return suffixList;
    }

    /**
     * The prefix comes before the scale mark, as in "_portrait@2x", and each suffix keeps its
     * scale as density.
     */
    private static void addSuffix(List<SuffixInfo> list, List<ScaleInfo>
            scaleList, String prefix) {
        for (ScaleInfo scaleInfo : scaleList) {
            list.add(new SuffixInfo(scaleInfo.density, prefix + scaleInfo.value));
        }
    }

    private static List<ScaleInfo> getPossibleScaleList(Context context, String fileExtension) {
        if (isImage(fileExtension)) {
            return getPossibleScaleList(context);
        }
        return new ArrayList<>();
    }

    /**
     * Any orientation other than landscape, including undefined, is treated as portrait.
     */
    private static String getOrientationStr(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return orientationIndentificatorDelimiter + landscape;
        }
        return orientationIndentificatorDelimiter + portrait;
    }

    private static boolean isImage(String fileExtension) {
        return pngExtension.equals(fileExtension) || ninePngExtension.equals(fileExtension);
    }

    private static ArrayList<ScaleInfo> getPossibleScaleList(Context context) {
        if (possibleScaleList != null) {
            return possibleScaleList;
        }
        final float deviceDensity = getDeviceDensity(context);
        int maxScale = (int) deviceDensity;
        if (maxScale < 1) maxScale = 1;
        if (maxScale > IMAGE_SCALE_MAX_VALUE) maxScale = IMAGE_SCALE_MAX_VALUE;
        possibleScaleList = new ArrayList<ScaleInfo>();
        for (int i = maxScale; i <= IMAGE_SCALE_MAX_VALUE; ++i) {
            possibleScaleList.add(createScale(i));
        }
        for (int i = maxScale - 1; i > 0; --i) {
            possibleScaleList.add(createScale(i));
        }
        return possibleScaleList;
    }

    private static float getDeviceDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    private static ScaleInfo createScale(int scale) {
        // Scale 1 gets no suffix, so plain names act as 1x; Locale.US keeps the digits ASCII.
        final String scaleSuffix = scale < 2 ? "" : String.format(Locale.US, IMAGE_SCALE_PATTERN, scale);
        return new ScaleInfo(scale, scaleSuffix);
    }

    /**
     * Any IOException, including a missing asset, is reported as null so the caller moves on to
     * the next candidate.
     */
    private static InputStream getFileFromAssets(Context context, String value) {
        try {
            return context.getAssets().open(value);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Precondition: unzippedSkinFolderPath must be set, as it is concatenated directly with the
     * relative path; callers check hasSkinFolderPath first.
     */
    private InputStream getFileFromUnzippedFolder(Context context, String value) {
        File file = new File(unzippedSkinFolderPath + value);
        if (file.exists()) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                RaveLog.e(TAG, "File Not Found in downloaded bundle" + e.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Runs before the lookup that called it, so that lookup already sees the skin folder. If the
     * directory is null, the path stays null and the next configuration change tries again.
     */
    private void initUnzippedSkinFolderPath(final Context context) {
        // Set at most once; later configuration changes keep the first path found.
        if (unzippedSkinFolderPath == null) {
            final String thumbsDirectory = Constants.getSkinDefaultDirectoryPath(context);
            if (thumbsDirectory != null) {
                unzippedSkinFolderPath = thumbsDirectory + File.separator;
            }
        }
    }

    private boolean hasSkinFolderPath() {
        return unzippedSkinFolderPath != null;
    }

    @Override
    public Bitmap getImage(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }

        updateConfig(context);

        return mImageProvider.getImage(context, fileName);
    }

    /**
     * Does not call updateConfig, so it relies on an earlier public call such as getImage having
     * set the locale and orientation. The stream is closed in every case, and null is returned
     * when nothing is found or the bytes do not decode.
     */
    public Bitmap loadImage(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }

        FileLoadingResult result = getFileInputStream(context, fileName);
        if (result != null && result.inputStream != null) {
            try {
                return BitmapFactory.decodeStream(result.inputStream);
            } finally {
                try {
                    result.inputStream.close();
                } catch (IOException e) {
                    RaveLog.e(TAG, e.getMessage(), e);
                }
            }
        }

        return null;
    }

    @Override
    public CharSequence getString(Context context, CharSequence key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return key;
        }

        updateConfig(context);

        if (stringsMap == null) {
            loadStringsMap(context);
        }
        String result = stringsMap.get(key);
        return result != null ? result : key;
    }

    @Override
    public Typeface getFont(Context context, String family, int style) {
        if (context == null || TextUtils.isEmpty(family)) {
            return null;
        }

        // Example: "open sans" becomes "Open Sans"; only the first character and those after a
        // space or hyphen change.
        char[] chars = family.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Keep OpenSans-Regular, not Opensans-Regular
            if (i == 0 || chars[i-1] == ' ' || chars[i-1] == '-') {
                chars[i] = Character.toUpperCase(chars[i]);
            }
        }
        family = new String(chars);
        Typeface typeface = null;
        try {
            // The skin font takes priority; the assets are searched only if the skin gives no
            // typeface, and a RuntimeException from either source falls through to the default.
            String fontPath = findResourceInSkin(context, family, ttfExtension, FONTS_DIR);
            if (fontPath != null) {
                typeface = Typeface.createFromFile(fontPath);
            }
            if (typeface == null) {
                fontPath = findResourceInAssets(context, family, ttfExtension, FONTS_DIR);
                if (fontPath != null) {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
                }
            }
        } catch (RuntimeException e) {
            // Falls back to the default typeface below
        }
        // Typeface.create with a null family gives the system default in the requested style, so
        // this never returns null once the arguments pass the first check.
        return typeface == null ? Typeface.create((Typeface) null, style) : Typeface.create(typeface, style);
    }

    /**
     * The extension is added to each candidate here rather than being part of the name, so the
     * candidates keep only the orientation suffixes and never scale suffixes; the absolute path is
     * what Typeface.createFromFile needs.
     */
    private String findResourceInSkin(Context context, String name, String extension, String resourceType) {
        ArrayList<FileInfo> fileInfoList = getPossibleFiles(context, name, resourceType);
        if (hasSkinFolderPath()) {
            for (FileInfo fileInfo : fileInfoList) {
                File file = new File(unzippedSkinFolderPath + fileInfo.value + extension);
                if (file.exists()) {
                    return file.getAbsolutePath();
                }
            }
        }

        return null;
    }

    /**
     * Each candidate is opened only to test that it exists, then closed; the asset-relative path
     * is returned for Typeface.createFromAsset.
     */
    private String findResourceInAssets(Context context, String name, String extension, String resourceType) {
        ArrayList<FileInfo> fileInfoList = getPossibleFiles(context, name, resourceType);
        for (FileInfo fileInfo : fileInfoList) {
            try {
                final InputStream is = context.getAssets().open(fileInfo.value + extension);
                if (is != null) {
                    is.close();
                    return fileInfo.value + extension;
                }
            } catch (IOException e) {
                // Not in assets; try the next candidate
            }
        }

        return null;
    }

    @Override
    public XMLSceneViewBuilder getXmlScene(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }

        updateConfig(context);

        return mXmlSceneProvider.getXmlScene(context, fileName);
    }

    /**
     * Every strings.json found is merged, not just the first, so a specific file needs only the
     * keys it overrides.
     */
    private void loadStringsMap(Context context) {
        stringsMap = new HashMap<>();
        InputStream is = null;

        ArrayList<FileInfo> fileInfoList = getPossibleFiles(context, stringsFileName, null);
        // Walking the candidates backwards loads the least specific file first, so later puts from
        // more specific files overwrite it; for example, a default "OK" is replaced by an en_us
        // "Okay".
        for (int i = fileInfoList.size() - 1; i >= 0; --i) {
            is = getFileFromAssets(context, fileInfoList.get(i).value);
            if (is != null) {
                parseStringsJSON(readStreamToString(is));
            }
        }
        // The skin pass runs after the asset pass, so any key found in the skin beats the asset
        // value at every level.
        for (int i = fileInfoList.size() - 1; i >= 0; --i) {
            is = hasSkinFolderPath() ? getFileFromUnzippedFolder(context, fileInfoList.get(i).value) : null;
            if (is != null) {
                parseStringsJSON(readStreamToString(is));
            }
        }
    }

    /**
     * Only string values are kept; numbers or nested objects are skipped. On malformed JSON, keys
     * already put stay and the error is logged.
     */
    private void parseStringsJSON(String json) {
        try {
            JSONObject object = new JSONObject(json);
            final Iterator<?> keys = object.keys();
            while (keys.hasNext()) {
                final Object key = keys.next();
                final Object value;
                if (key instanceof String && (value = object.get((String)key)) instanceof String) {
                    stringsMap.put((String) key, (String) value);
                }
            }
        } catch (JSONException e) {
            RaveLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Lines are joined without separators and the platform default charset is used, which is UTF-8
     * on Android; the stream is always closed, and on a read error the text read so far is
     * returned.
     */
    private static String readStreamToString(InputStream is) {
        final InputStreamReader inputStreamReader = new InputStreamReader(is);
        final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        final StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            RaveLog.e(TAG, e.getMessage(), e);
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                RaveLog.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * Pairs an opened stream with the candidate path it came from, that candidate's scale density
     * and whether it came from the APK assets.
     */
    private static final class FileLoadingResult {
        private final InputStream inputStream;
        private final int density;
        private final String fileName;
        private final boolean isFromAssets;

        private FileLoadingResult(InputStream inputStream, String fileName, int density, boolean isFromAssets) {
            this.inputStream = inputStream;
            this.density = density;
            this.fileName = fileName;
            this.isFromAssets = isFromAssets;
        }
    }

    /**
     * One candidate path relative to the skin folder or assets root, with the scale density of its
     * suffix.
     */
    private static final class FileInfo {
        private final int density;
        private final String value;

        private FileInfo(int density, String value) {
            this.density = density;
            this.value = value;
        }

        @Override
        public String toString() {
            return "FileInfo{value='" + value + "\'}";
        }
    }

    /**
     * One suffix to insert before the extension, such as "_landscape@2x", with the scale it stands
     * for.
     */
    private static final class SuffixInfo {
        private final int density;
        private final String value;

        private SuffixInfo(int density, String value) {
            this.density = density;
            this.value = value;
        }
    }

    private static final class ScaleInfo {
        private final int density;
        private final String value;

        private ScaleInfo(int density, String value) {
            this.density = density;
            this.value = value;
        }
    }

}

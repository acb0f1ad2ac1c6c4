/*
 * Turns CSS source into Qualifier objects. The whole input is read as one string, and a regex
 * finds each "selectors { body }" block. Comments are stripped from the body, which is then split
 * into "key: value" declarations. parseBlock builds one CSSStyleBlock per block and attaches it to
 * every selector in the comma list, under the state given by CSSQualifierParams. A selector that
 * repeats across blocks shares one Qualifier in the map.
 */
package com.valrabex.cssengine;

import com.valrabex.cssengine.style.CSSQualifierIdentifier;
import com.valrabex.cssengine.style.CSSQualifierParams;
import com.valrabex.cssengine.style.Qualifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSSParser {
    private static final String attributeLineReplacePatternStr = "/\\*.*?\\*/";
    private static final String attributeLineSplitPattern = "\\s*\\;\\s*";
    private static final String attributePartsSplitPattern = "\\s*\\:\\s*";
    private static final String blankStr = "";
    /**
     * A block is found only where at least one whitespace character separates the selector list
     * from '{'. Its body ends at the first '}', so bodies cannot contain nested braces.
     */
    private static final String blockPatternStr = "\\s*([\\w,.#\\-\\=\"\\:\\x0b\\x20\\(\\)\\[\\]\\r\\n]+)\\s+\\{([^\\}]*?)\\}";
    private static final String labelMatch = "[\\w,.#\\-\\=\"\\:\\x0b\\x20\\(\\)\\[\\]\\r\\n]+";
    private static final String qualifierSplitPattern = "\\s*,\\s*";
    /**
     * "\A" never matches after the start of input, so next() returns the whole input as one token.
     * Empty input has no token, so parseScanner parses "" instead.
     */
    private static final String scannerDelimiter = "\\A";
    private static final String spaceCharsReplacePatternStr = "\\s";
    private static final Pattern spaceCharsReplacePattern = Pattern.compile(spaceCharsReplacePatternStr);
    private static final Pattern attributeLineReplacePattern = Pattern.compile(attributeLineReplacePatternStr);

    public static Collection<Qualifier> parseFile(File file) throws IOException {
        try (Scanner scanner = new Scanner(file)) {
            return parseScanner(scanner);
        }
    }

    public static Collection<Qualifier> parseText(String text) {
        Scanner scanner = new Scanner(text);
        return parseScanner(scanner);
    }

    public static Collection<Qualifier> parseStream(InputStream stream) {
        Scanner scanner = new Scanner(stream);
        return parseScanner(scanner);
    }

    protected static Collection<Qualifier> parseScanner(Scanner inputScanner) {
        if (inputScanner == null) {
            return Collections.emptyList();
        }
        String source = inputScanner.useDelimiter(scannerDelimiter).hasNext() ? inputScanner.next() : blankStr;
        Matcher m = Pattern.compile(blockPatternStr).matcher(source);
        HashMap<CSSQualifierIdentifier, Qualifier> qualifierMap = new HashMap<>();
        while (m.find()) {
            // Example: "a, b { color: red; }" gives group 1 "a, b", which splits into "a" and "b",
            // and group 2 " color: red; ".
            String[] qualifiersNames = m.group(1).split(qualifierSplitPattern);
            Matcher attrsMatcher = attributeLineReplacePattern.matcher(m.group(2));
            // Comments are removed before the split on ';', so a ';' inside a comment does not cut
            // a declaration. The split drops the empty piece after the last ';'. For example, "
            // color: red; " yields the single declaration " color: red".
            String[] attrsArr = attrsMatcher.replaceAll("").split(attributeLineSplitPattern);
            parseBlock(qualifierMap, qualifiersNames, attrsArr);
        }
        // Returns the map's value view, so an identifier used in several blocks appears once.
        return qualifierMap.values();
    }

    private static void parseBlock(HashMap<CSSQualifierIdentifier, Qualifier> targetMap, String[] qualifiersNames, String[] attrsArr) {
        CSSStyleBlock styleBlock = new CSSStyleBlock();
        for (String attribute : attrsArr) {
            parseAttribute(attribute, styleBlock);
        }
        for (String str : qualifiersNames) {
            Matcher nameReplaceMatcher = spaceCharsReplacePattern.matcher(str);
            // All whitespace is removed, including spaces inside the selector, so "a b" is read as
            // "ab".
            String qualifierName = nameReplaceMatcher.replaceAll("");
            CSSQualifierParams params = CSSQualifierParams.parse(qualifierName);
            Qualifier q = targetMap.get(params.identifier);
            if (q == null) {
                // The Qualifier is named with the full stripped selector text, while the map key
                // and the state come from the parsed params. Later selectors whose params give the
                // same identifier reuse this instance and add their attributes under their own
                // state.
                q = new Qualifier(qualifierName);
                targetMap.put(params.identifier, q);
            }
            // The same CSSStyleBlock instance is passed for every selector in the block's list.
            q.addAttributes(params.state, styleBlock);
        }
    }

    private static void parseAttribute(String attribute, CSSStyleBlock targetStyleBlock) {
        String[] attributeParts = attribute.split(attributePartsSplitPattern);
        Matcher spaceMatcher = spaceCharsReplacePattern.matcher(attributeParts[0]);
        // Example: " color: red" splits into " color" and "red". The key loses all whitespace and
        // becomes "color", and the value stays "red". A declaration without ':' gets the value "".
        String attrKey = spaceMatcher.replaceAll("");
        String attrValue = "";
        if (attributeParts.length > 1) {
            attrValue = attributeParts[1];
        }
        // A declaration is skipped when the factory returns null for its key.
        ICSSAttribute cssAttribute = CSSAttributeFactory.createAttribute(attrKey);
        if (cssAttribute != null) {
            cssAttribute.setupValue(attrValue);
            targetStyleBlock.addAttribute(cssAttribute);
        }
    }
}

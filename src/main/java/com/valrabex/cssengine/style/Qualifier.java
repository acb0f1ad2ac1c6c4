/*
 * Holds one CSS qualifier's identifier and its style blocks keyed by state name. The string
 * constructor parses the identifier and a state with CSSQualifierParams and gives that state an
 * empty block. addAttributes and inherit merge attributes into per-state blocks and call
 * setupBackground after each merge; fillStyle pushes every block into a CSSStyle. getStyleBlock
 * hands out fresh copies, which the copy constructor and inherit use so that no two qualifiers
 * share a block.
 */
package com.valrabex.cssengine.style;

import com.valrabex.cssengine.CSSStyleBlock;

import java.util.HashMap;
import java.util.Map;

public class Qualifier {

    public final CSSQualifierIdentifier identifier;
    private final Map<String, CSSStyleBlock> states;

    public Qualifier(String stringIdentifier) {
        // With capacity 2 and load factor 1, the map does not resize until a third state is added.
        states = new HashMap<String, CSSStyleBlock>(2, 1f);
        CSSQualifierParams qualifier = CSSQualifierParams.parse(stringIdentifier);
        identifier = qualifier.identifier;
        states.put(qualifier.state, new CSSStyleBlock());
    }

    public Qualifier(Qualifier source) {
        if (source == null) {
            states = new HashMap<String, CSSStyleBlock>();
            identifier = new CSSQualifierIdentifier("", CSSSelector.TYPE);
        } else {
            // Each state gets its own block, so merging into the copy leaves the source as it is.
            states = new HashMap<String, CSSStyleBlock>();
            for (String state : source.states.keySet()) {
                states.put(state, source.getStyleBlock(state));
            }
            // The identifier is rebuilt through its copy constructor, so a null source identifier
            // would become the empty TYPE identifier.
            identifier = new CSSQualifierIdentifier(source.identifier);
        }
    }

    //inherit state blocks and attributes of state blocks from source
    public void inherit(Qualifier source) {
        if (source == null) return;

        // Afterwards, every state present in source maps to a block of this qualifier's own,
        // not the source's block instance.
        for (String state : source.states.keySet()) {
            // For a state this qualifier already has, the source's attributes are merged into the
            // existing block and its background is set up again.
            CSSStyleBlock block = states.get(state);
            if (block == null) {
                states.put(state, source.getStyleBlock(state));
            } else {
                block.addAttributesFromBlock(source.states.get(state));
                block.setupBackground();
            }
        }
    }

    public void addAttributes(String state, CSSStyleBlock block) {
        CSSStyleBlock cssStyleBlock = states.get(state);
        // The block is created on first use, so any state name can be added.
        if (cssStyleBlock == null) {
            cssStyleBlock = new CSSStyleBlock();
            states.put(state, cssStyleBlock);
        }
        cssStyleBlock.addAttributesFromBlock(block);
        cssStyleBlock.setupBackground();
    }

    public void fillStyle(CSSStyle cssStyle) {
        if (cssStyle == null) return;

        for (String key : states.keySet()) {
            CSSStyleBlock cssStateBlock = states.get(key);
            // Each block applies itself under its own state key, so one CSSStyle collects every
            // state.
            cssStateBlock.apply(key, cssStyle);
        }
    }

    public CSSStyleBlock getStyleBlock(String state) {
        // A new block is always returned: an unknown state gives an empty block rather than null,
        // and adding to the result leaves the stored block unchanged.
        CSSStyleBlock result = new CSSStyleBlock();
        CSSStyleBlock cssStyleBlock = states.get(state);
        if (cssStyleBlock != null) {
            result.addAttributesFromBlock(cssStyleBlock);
        }
        return result;
    }
}

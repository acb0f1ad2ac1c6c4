/*
 * Builds the builder tree while SAX parses. startElement makes a builder for each element and adds
 * one attribute per XML attribute from the shared XMLSceneAttributeFactory. It then hangs the
 * builder under the one on top of the openBuilders stack, or keeps it as root when the stack is
 * empty, and pushes it; endElement pops. Read getParseResult before release, which clears all
 * state.
 */
package co.midalor.xmlscene;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.XMLSceneAttributeFactory;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * SAX handler that makes one XMLSceneViewBuilder per element, with one attribute object per XML
 * attribute the attribute factory knows. Unknown attributes are dropped here; unknown elements are
 * kept and build nothing.
 */
public class XMLSceneParseHandler extends DefaultHandler {

    private IAssetsContext assetsContext;
    /**
     * The elements still open, innermost on top; the stack depth equals the current XML nesting
     * depth.
     */
    private final Deque<XMLSceneViewBuilder> openBuilders = new ArrayDeque<XMLSceneViewBuilder>();
    private XMLSceneViewBuilder root;

    public XMLSceneParseHandler(IAssetsContext assetsContext) {
        this.assetsContext = assetsContext;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // qName is preferred; a parser that does not process namespaces may leave localName empty,
        // which is then used only as a fallback.
        XMLSceneViewBuilder builder = new XMLSceneViewBuilder()
                .setViewName(qName.length() > 0 ? qName : localName);
        builder.setAssetsContext(assetsContext);
        XMLSceneAttributeFactory factory = XMLSceneAttributeFactory.getInstance();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i).length() > 0 ? attributes.getQName(i) : attributes.getLocalName(i);
            IXMLSceneAttribute attribute = factory.createAttribute(name, attributes.getValue(i));
            builder.addAttribute(attribute);
        }
        // Well-formed XML has a single top-level element, so this branch runs for the document
        // element only.
        if (openBuilders.isEmpty()) {
            if (root == null) {
                root = builder;
            }
        } else {
            openBuilders.peek().addChildViewBuilder(builder);
        }
        // Pushed after linking so the element's own children attach to it rather than to its
        // parent.
        openBuilders.push(builder);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // SAX matches each endElement with its startElement, so this removes the builder that
        // element pushed.
        openBuilders.pop();
    }

    public XMLSceneViewBuilder getParseResult() {
        return root;
    }

    public void release() {
        openBuilders.clear();
        // After this, getParseResult returns null.
        root = null;
        assetsContext = null;
    }
}

/*
 * A process-wide registry from XML attribute names to attribute classes, used by the parse handler
 * to make a fresh attribute object for each XML attribute. The constructor registers the built-in
 * names, and addAttribute can add or override names at any time. createAttribute looks up the
 * class, builds it through its no-argument constructor and hands it the raw value through
 * setupValue. The map is only touched under the instance lock, while object creation runs outside
 * it.
 */
package co.midalor.xmlscene.attr;

import co.midalor.xmlscene.attr.impl.PAnimationDurationAttribute;
import co.midalor.xmlscene.attr.impl.PAutoresizingMaskAttribute;
import co.midalor.xmlscene.attr.impl.PBackgroundColorAttribute;
import co.midalor.xmlscene.attr.impl.PEdgeInsetsAttribute;
import co.midalor.xmlscene.attr.impl.PFontAttribute;
import co.midalor.xmlscene.attr.impl.PGravityAttribute;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.attr.impl.PImageAttribute;
import co.midalor.xmlscene.attr.impl.PImplementerAttribute;
import co.midalor.xmlscene.attr.impl.PLayoutAttribute;
import co.midalor.xmlscene.attr.impl.PNumberOfLinesAttribute;
import co.midalor.xmlscene.attr.impl.POnTapAttribute;
import co.midalor.xmlscene.attr.impl.PPaddingAttribute;
import co.midalor.xmlscene.attr.impl.PPagingEnabledAttribute;
import co.midalor.xmlscene.attr.impl.PPlaceholderAttribute;
import co.midalor.xmlscene.attr.impl.PPositionAttribute;
import co.midalor.xmlscene.attr.impl.PSeparatorStyleAttribute;
import co.midalor.xmlscene.attr.impl.PSizeAttribute;
import co.midalor.xmlscene.attr.impl.PTextAligmentAttribute;
import co.midalor.xmlscene.attr.impl.PTextAttribute;
import co.midalor.xmlscene.attr.impl.PTextColorAttribute;
import co.midalor.xmlscene.attr.impl.PTextDecorationAttribute;
import co.midalor.xmlscene.attr.impl.PTextShadowColorAttribute;
import co.midalor.xmlscene.attr.impl.PTextShadowOffsetAttribute;
import co.midalor.xmlscene.attr.impl.PViewPositionAttribute;
import co.midalor.xmlscene.attr.impl.PXmlFileAttribute;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps XML attribute names to attribute classes. Names registered later replace earlier ones.
 */
public class XMLSceneAttributeFactory {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares one map.
     */
    private static final XMLSceneAttributeFactory instance = new XMLSceneAttributeFactory();

    /**
     * Guarded by this: every read and write after construction happens inside synchronized code.
     */
    private final Map<String, Class<? extends IXMLSceneAttribute>> attributes =
            new HashMap<String, Class<? extends IXMLSceneAttribute>>();

    /**
     * The built-in names. Keys are case-sensitive, so "textcolor" does not match "textColor".
     */
    private XMLSceneAttributeFactory() {
        addAttribute("id", PIdAttribute.class);
        addAttribute("size", PSizeAttribute.class);
        addAttribute("position", PViewPositionAttribute.class);
        addAttribute("align", PPositionAttribute.class);
        addAttribute("font", PFontAttribute.class);
        addAttribute("textColor", PTextColorAttribute.class);
        addAttribute("backgroundColor", PBackgroundColorAttribute.class);
        addAttribute("textAlignment", PTextAligmentAttribute.class);
        addAttribute("textDecoration", PTextDecorationAttribute.class);
        addAttribute("textShadowColor", PTextShadowColorAttribute.class);
        addAttribute("textShadowOffset", PTextShadowOffsetAttribute.class);
        addAttribute("numberOfLines", PNumberOfLinesAttribute.class);
        addAttribute("text", PTextAttribute.class);
        addAttribute("placeholder", PPlaceholderAttribute.class);
        addAttribute("image", PImageAttribute.class);
        addAttribute("padding", PPaddingAttribute.class);
        addAttribute("edgeInsets", PEdgeInsetsAttribute.class);
        addAttribute("autoresizingMask", PAutoresizingMaskAttribute.class);
        addAttribute("layout", PLayoutAttribute.class);
        addAttribute("gravity", PGravityAttribute.class);
        addAttribute("separatorStyle", PSeparatorStyleAttribute.class);
        addAttribute("pagingEnabled", PPagingEnabledAttribute.class);
        addAttribute("implementer", PImplementerAttribute.class);
        addAttribute("xmlFile", PXmlFileAttribute.class);
        addAttribute("animationDuration", PAnimationDurationAttribute.class);
        addAttribute("onTap", POnTapAttribute.class);
    }

    public static XMLSceneAttributeFactory getInstance() {
        return instance;
    }

    /**
     * HashMap.put overwrites, so registering "id" again replaces PIdAttribute for every later
     * parse. Attribute objects already created are not affected.
     */
    public synchronized void addAttribute(String name, Class<? extends IXMLSceneAttribute> attributeClass) {
        attributes.put(name, attributeClass);
    }

    /**
     * Returns null for a name with no class, or a class that cannot be made.
     */
    public IXMLSceneAttribute createAttribute(String name, String value) {
        Class<? extends IXMLSceneAttribute> attributeClass;
        // Only the lookup holds the lock; construction and setupValue run outside it, so other
        // threads' lookups and registrations do not wait on them.
        synchronized (this) {
            attributeClass = attributes.get(name);
        }
        if (attributeClass == null) {
            return null;
        }
        try {
            // Each call returns a new object, so elements never share an attribute. The class
            // needs an accessible no-argument constructor.
            IXMLSceneAttribute attribute = attributeClass.getDeclaredConstructor().newInstance();
            // The value is applied before the object is returned. An exception thrown by
            // setupValue itself is not a ReflectiveOperationException, so it is not caught here
            // and reaches the caller.
            attribute.setupValue(value);
            return attribute;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

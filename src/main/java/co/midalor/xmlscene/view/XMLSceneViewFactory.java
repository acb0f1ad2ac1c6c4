/*
 * One process-wide registry maps element names to builder classes and is created with eight
 * default names. Registrations and lookups share the instance's lock, but a builder is created
 * outside that lock, by reflection through the class's no-argument constructor. Registering a name
 * again replaces the earlier class, and a class that cannot be constructed yields null rather than
 * an exception.
 */
package co.midalor.xmlscene.view;

import co.midalor.xmlscene.view.impl.PButtonBuilder;
import co.midalor.xmlscene.view.impl.PImageBuilder;
import co.midalor.xmlscene.view.impl.PLabelBuilder;
import co.midalor.xmlscene.view.impl.PListViewBuilder;
import co.midalor.xmlscene.view.impl.PProgressBarBuilder;
import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;
import co.midalor.xmlscene.view.impl.PScrollViewBuilder;
import co.midalor.xmlscene.view.impl.PTextFieldBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps scene element names to builder classes; each element gets a new builder. Names registered
 * later replace earlier ones.
 */
public class XMLSceneViewFactory {

    /**
     * The instance is created eagerly, so the default names are registered before any caller can
     * reach the factory.
     */
    private static final XMLSceneViewFactory instance = new XMLSceneViewFactory();

    private final Map<String, Class<? extends IXMLSceneConcreteViewBuilder>> builders =
            new HashMap<String, Class<? extends IXMLSceneConcreteViewBuilder>>();

    private XMLSceneViewFactory() {
        addBuilder("view", PRelativeLayoutBuilder.class);
        addBuilder("label", PLabelBuilder.class);
        addBuilder("button", PButtonBuilder.class);
        addBuilder("image", PImageBuilder.class);
        addBuilder("textfield", PTextFieldBuilder.class);
        addBuilder("progress", PProgressBarBuilder.class);
        addBuilder("scroll", PScrollViewBuilder.class);
        addBuilder("list", PListViewBuilder.class);
    }

    public static XMLSceneViewFactory getInstance() {
        return instance;
    }

    public synchronized void addBuilder(String viewName, Class<? extends IXMLSceneConcreteViewBuilder> builderClass) {
        builders.put(viewName, builderClass);
    }

    public synchronized boolean hasBuilderForViewName(String viewName) {
        return builders.containsKey(viewName);
    }

    /**
     * Null for an unknown name or a builder class that cannot be made.
     */
    public IXMLSceneConcreteViewBuilder getBuilder(String viewName) {
        Class<? extends IXMLSceneConcreteViewBuilder> builderClass;
        // Only the map read is locked, so slow reflective construction does not block other
        // threads that register or look up names.
        synchronized (this) {
            builderClass = builders.get(viewName);
        }
        if (builderClass == null) {
            return null;
        }
        try {
            return builderClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

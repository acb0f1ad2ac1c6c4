/*
 * Loads a layout from an asset file named by the attribute value and grafts it onto the view
 * builder that carries the attribute. setupValue stores the file name; apply takes the container
 * builder, gets its assets context and asks LayoutFactory for a builder of the loaded layout. When
 * both have the same view name it merges the loaded layout into the container; otherwise it adds
 * the loaded layout as one child. When this attribute sorts first, XMLSceneViewBuilder applies it
 * alone and leaves the other attributes to processTheSameBuilder.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.LayoutFactory;
import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final public class PXmlFileAttribute implements IXMLScenePrioritizedAttribute {

    /**
     * Raw attribute value; it stays null until setupValue runs, and apply does nothing while it is
     * null.
     */
    private String fileName;

    /**
     * Taken from the container at the start of each apply call and only read within that call.
     */
    private IAssetsContext assetsContext;

    /**
     * Nothing to prepare before the view is built; all the work happens in apply.
     */
    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder viewParentBuilder,
                               IXMLSceneConcreteViewBuilder viewBuilder) {
    }

    @Override
    public void setupValue(String value) {
        fileName = value;
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder containerViewBuilder) {

        // If either the assets context or the file name is missing, or the file does not load or
        // parse, nothing is loaded and the container is left unchanged.
        assetsContext = containerViewBuilder.getAssetsContext();
        if (assetsContext == null || fileName == null) {
            return;
        }

        LayoutFactory layoutFactory = new LayoutFactory();
        XMLSceneViewBuilder externalXmlSceneViewBuilder = layoutFactory
                .createViewBuilder(context, fileName, assetsContext);
        if (externalXmlSceneViewBuilder == null) {
            return;
        }

        final String containerViewBuilderName = containerViewBuilder.getViewName();
        final String externalXmlSceneViewBuilderName = externalXmlSceneViewBuilder.getViewName();

        if (containerViewBuilderName.equals(externalXmlSceneViewBuilderName)) {
            processTheSameBuilder(context, containerViewBuilder,
                    externalXmlSceneViewBuilder);
        } else {
            processNewBuilder(containerViewBuilder, externalXmlSceneViewBuilder);
        }
    }

    /**
     * Same-named layouts are merged. Attributes are keyed by class, and the container's are put
     * after the external ones, so for a class present in both the container's instance wins.
     * Example: the external layout has a background and a padding attribute and the container has
     * a padding one; the map keeps the external background and the container's padding.
     */
    private void processTheSameBuilder(final Context context,
            final XMLSceneViewBuilder containerViewBuilder,
            final XMLSceneViewBuilder externalXmlSceneViewBuilder) {
        final List<IXMLSceneAttribute> containerAttributes = containerViewBuilder.getAttributes();
        final List<IXMLSceneAttribute> externalBuilderAttributes = externalXmlSceneViewBuilder
                .getAttributes();

        final HashMap<Class, IXMLSceneAttribute> mergedAttributes = new HashMap<Class, IXMLSceneAttribute>();
        addAllAttributesToMap(externalBuilderAttributes, mergedAttributes);
        addAllAttributesToMap(containerAttributes, mergedAttributes);

        // Each merged attribute is attached to the container and applied, in HashMap order rather
        // than priority order. This one is skipped because applying it again would reload the file
        // and recurse.
        for (IXMLSceneAttribute attr : mergedAttributes.values()) {
            containerViewBuilder.addAttribute(attr);
            if (attr != this) {
                attr.apply(context, containerViewBuilder);
            }
        }

        // The loaded layout's children are appended after the container's own; addChildViewBuilder
        // drops any that are already present.
        for (XMLSceneViewBuilder childBuilder : externalXmlSceneViewBuilder
                .getChildViewBuilders()) {
            containerViewBuilder.addChildViewBuilder(childBuilder);
        }
    }

    private void addAllAttributesToMap(final List<IXMLSceneAttribute> attributes,
            final HashMap<Class, IXMLSceneAttribute> map) {
        for (IXMLSceneAttribute attribute : attributes) {
            map.put(attribute.getClass(), attribute);
        }
    }

    /**
     * With different view names, the loaded layout becomes one extra child of the container, and
     * its attributes are not merged into the container.
     */
    private void processNewBuilder(XMLSceneViewBuilder containerViewBuilder,
            XMLSceneViewBuilder externalXmlSceneViewBuilder) {
        final ArrayList<XMLSceneViewBuilder> newViewBuilders = new ArrayList<XMLSceneViewBuilder>(1);
        newViewBuilders.add(externalXmlSceneViewBuilder);

        for (XMLSceneViewBuilder builder : newViewBuilders) {
            containerViewBuilder.addChildViewBuilder(builder);
        }
    }

    @Override
    public AttributePriority getPriority() {
        return AttributePriority.Urgent;
    }

    /**
     * Nothing to do after building; the loaded layout is already part of the builder tree by then.
     */
    @Override
    public void apply(BuildingResult buildingResult) {
    }

}

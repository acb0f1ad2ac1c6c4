/*
 * Collects a view name, a set of attributes and child builders, and turns them into a concrete
 * view builder. createConcreteViewBuilder first applies the attributes to this builder in sorted
 * order, then looks the view name up in XMLSceneViewFactory. It links the result to its parent
 * builder and parent view and hands over the children and attributes, which by then may include
 * ones added by an attribute. build runs that step and then builds the concrete builder into a
 * BuildingResult.
 */
package co.midalor.xmlscene.view;

import android.content.Context;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.AttributeComparator;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PXmlFileAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The Builder class that helps to build views.
 */
public class XMLSceneViewBuilder {
    private String viewName;
    /**
     * Created with the builder and never replaced; setAssetsContext only installs its external
     * layer, so getAssetsContext does not return null.
     */
    private final DefaultAssetsContext assetsContext = new DefaultAssetsContext();
    /**
     * Sorts in the reverse of AttributeComparator's order.
     */
    private Comparator<IXMLSceneAttribute> attributeComparator = java.util.Collections
            .reverseOrder(new AttributeComparator());

    /**
     * Keeps insertion order and holds no duplicates, as judged by the attributes' equals.
     */
    private Collection<IXMLSceneAttribute> attributes = java.util.Collections
            .synchronizedSet(new LinkedHashSet<IXMLSceneAttribute>());

    /**
     * Kept in insertion order; addChildViewBuilder skips null and builders already present.
     */
    private Collection<XMLSceneViewBuilder> childViewBuilders = java.util.Collections
            .synchronizedList(new ArrayList<XMLSceneViewBuilder>());

    public XMLSceneViewBuilder() {

    }

    public XMLSceneViewBuilder setViewName(String name) {
        this.viewName = name;
        return this;
    }

    public XMLSceneViewBuilder addChildViewBuilder(XMLSceneViewBuilder childViewBuilder) {
        if (childViewBuilder != null && !childViewBuilders.contains(childViewBuilder)) {
            childViewBuilders.add(childViewBuilder);
        }
        return this;
    }

    public XMLSceneViewBuilder addAttribute(IXMLSceneAttribute attribute) {
        if (attribute == null) {
            return this;
        }
        attributes.add(attribute);
        return this;
    }

    /**
     * Returns null when there is no view name or the factory has no builder for it.
     */
    public BuildingResult build(Context context, IXMLSceneConcreteViewBuilder parentViewBuilder,
            android.view.View parentView) {
        IXMLSceneConcreteViewBuilder concreteViewBuilder = createConcreteViewBuilder(context,
                parentViewBuilder, parentView);
        if (concreteViewBuilder != null) {
            return concreteViewBuilder.build(context);
        }
        return null;
    }

    public IXMLSceneConcreteViewBuilder createConcreteViewBuilder(Context context,
            IXMLSceneConcreteViewBuilder parentViewBuilder, android.view.View parentView) {
        if (viewName == null) {
            return null;
        }
        // Attributes are applied from a sorted copy, so an attribute that adds attributes or
        // children to this builder during apply does not disturb the iteration.
        ArrayList<IXMLSceneAttribute> sortedAttributes = getSortedAttributes();
        // When a PXmlFileAttribute sorts first, only it is applied here. It applies the other
        // attributes itself when the loaded layout has the same view name; otherwise they are not
        // applied at this stage.
        if (sortedAttributes.size() > 0
                && sortedAttributes.get(0) instanceof PXmlFileAttribute) {
            sortedAttributes.get(0).apply(context, this);
        } else {
            for (IXMLSceneAttribute attribute : sortedAttributes) {
                attribute.apply(context, this);
            }
        }

        IXMLSceneConcreteViewBuilder concreteViewBuilder = XMLSceneViewFactory.getInstance()
                .getBuilder(viewName);
        if (concreteViewBuilder != null) {
            concreteViewBuilder.setParentBuilder(parentViewBuilder);
            concreteViewBuilder.setParentView(parentView);
            // A child takes over the tap listener provider of its parent builder.
            if (parentViewBuilder != null) {
                concreteViewBuilder.setOnTapListenerProvider(parentViewBuilder
                        .getOnTapListenerProvider());
            }
            // Children and attributes are passed on after the attributes ran, so anything added
            // during apply is included.
            concreteViewBuilder.addChildViewBuilders(childViewBuilders);
            concreteViewBuilder.addAttributes(attributes);
        }

        return concreteViewBuilder;
    }

    private ArrayList<IXMLSceneAttribute> getSortedAttributes() {
        ArrayList<IXMLSceneAttribute> sortedAttributes = new ArrayList<IXMLSceneAttribute>(
                attributes);
        Collections.sort(sortedAttributes, attributeComparator);
        return sortedAttributes;
    }

    public void setAssetsContext(IAssetsContext context) {
        assetsContext.setExternalAssetsContext(context);
    }

    public IAssetsContext getAssetsContext() {
        return assetsContext;
    }

    public String getViewName() {
        return viewName;
    }

    /**
     * Returns copies, so callers may iterate them while adding to this builder, as
     * PXmlFileAttribute does.
     */
    public List<IXMLSceneAttribute> getAttributes() {
        return new ArrayList<IXMLSceneAttribute>(attributes);
    }

    public List<XMLSceneViewBuilder> getChildViewBuilders() {
        return new ArrayList<XMLSceneViewBuilder>(childViewBuilders);
    }

    public int getChildViewBuildersCount() {
        return childViewBuilders.size();
    }

}

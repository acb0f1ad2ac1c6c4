/*
 * Every concrete element builder shares this build pipeline, which runs in a fixed order. First
 * each attribute's onPreBuildView sees this builder and its parent builder. Then the subclass
 * creates the view, and every child element is built with this builder as its parent and added to
 * the view. After that each attribute's apply gets the finished result, and onFinishedBuild runs
 * last. Attributes are kept in insertion order without duplicates but are always visited in
 * descending AttributeComparator order. Width and height stay WRAP_CONTENT until they are
 * replaced.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.attr.AttributeComparator;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Builds a view: attributes see the builder first (onPreBuildView, highest priority first), then
 * the view is made, its children are built and inserted, and the attributes are applied to it.
 */
public abstract class AbsPConcreteViewBuilder<V extends View> implements IXMLSceneConcreteViewBuilder<V> {

    /**
     * LinkedHashSet drops an attribute that equals one already added. Since Collections.sort is
     * stable, attributes that rank equal keep the order in which they were added.
     */
    private final Collection<IXMLSceneAttribute> attributes = new LinkedHashSet<IXMLSceneAttribute>();
    private final List<XMLSceneViewBuilder> childViewBuilders = new ArrayList<XMLSceneViewBuilder>();
    private IXMLSceneConcreteViewBuilder parentBuilder;
    private View parentView;
    private IOnTapListenerProvider onTapListenerProvider;
    private PSizeDimension width = new PSizeDimension(PDimension.DimensionType.WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
    private PSizeDimension height = new PSizeDimension(PDimension.DimensionType.HEIGHT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Subclasses return only the bare view, and build handles its children and attributes.
     */
    protected abstract V createNewView(Context context);

    @Override
    public BuildingResult<V> build(Context context) {
        // Pre-build hooks run before the view exists, so any change they make to this builder is
        // seen by createNewView and by the child builds.
        for (IXMLSceneAttribute attribute : getSortedAttributes()) {
            attribute.onPreBuildView(context, parentBuilder, this);
        }
        V view = createNewView(context);
        // Children are built after the parent view exists, because each child build receives it as
        // its parent view.
        List<BuildingResult> children = insertChildViews(view, getChildViewBuilders());
        BuildingResult<V> result = new BuildingResult<V>(this, view, children);
        // Attributes are applied only after the children are inserted, so they see the complete
        // subtree.
        applyAttributes(result);
        onFinishedBuild(view);
        return result;
    }

    protected void onFinishedBuild(V view) {
    }

    protected List<BuildingResult> insertChildViews(View viewGroup, Collection<XMLSceneViewBuilder> childElements) {
        return insertChildViews(viewGroup, childElements, true);
    }

    /**
     * Builds each child with this builder as its parent. Children whose element builds nothing
     * give a null entry; the others are inserted into viewGroup when insert is set.
     */
    protected List<BuildingResult> insertChildViews(View viewGroup, Collection<XMLSceneViewBuilder> childElements,
            boolean insert) {
        List<BuildingResult> results = new ArrayList<BuildingResult>(childElements.size());
        // A view that is not a ViewGroup gets an empty list, and its child elements are never
        // built.
        if (!(viewGroup instanceof ViewGroup)) {
            return results;
        }
        for (XMLSceneViewBuilder childElement : childElements) {
            BuildingResult result = childElement.build(viewGroup.getContext(), this, viewGroup);
            results.add(result);
            // A null result is still recorded, so the results match childElements index for index.
            if (insert && result != null) {
                insertView(viewGroup, result.view);
            }
        }
        return results;
    }

    protected void insertView(View viewGroup, View view) {
        if (viewGroup instanceof ViewGroup && view != null) {
            ((ViewGroup) viewGroup).addView(view);
        }
    }

    @Override
    public void applyAttributes(BuildingResult<V> buildingResult) {
        for (IXMLSceneAttribute attribute : getSortedAttributes()) {
            attribute.apply(buildingResult);
        }
    }

    private List<IXMLSceneAttribute> getSortedAttributes() {
        List<IXMLSceneAttribute> sorted = new ArrayList<IXMLSceneAttribute>(attributes);
        // Reversing the comparator makes the attributes it ranks highest run first. The list is
        // copied and sorted again on every call.
        Collections.sort(sorted, Collections.reverseOrder(new AttributeComparator()));
        return sorted;
    }

    @Override
    public void addAttributes(Collection<IXMLSceneAttribute> attributes) {
        this.attributes.addAll(attributes);
    }

    @Override
    public void addChildViewBuilders(Collection<XMLSceneViewBuilder> childViewBuilders) {
        this.childViewBuilders.addAll(childViewBuilders);
    }

    protected List<XMLSceneViewBuilder> getChildViewBuilders() {
        return childViewBuilders;
    }

    @Override
    public void setParentBuilder(IXMLSceneConcreteViewBuilder parentBuilder) {
        this.parentBuilder = parentBuilder;
    }

    @Override
    public IXMLSceneConcreteViewBuilder getParentBuilder() {
        return parentBuilder;
    }

    @Override
    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    @Override
    public View getParentView() {
        return parentView;
    }

    @Override
    public void setOnTapListenerProvider(IOnTapListenerProvider provider) {
        this.onTapListenerProvider = provider;
    }

    @Override
    public IOnTapListenerProvider getOnTapListenerProvider() {
        return onTapListenerProvider;
    }

    @Override
    public PSizeDimension getWidth() {
        return width;
    }

    @Override
    public void setWidth(PSizeDimension width) {
        this.width = width;
    }

    @Override
    public PSizeDimension getHeight() {
        return height;
    }

    @Override
    public void setHeight(PSizeDimension height) {
        this.height = height;
    }
}

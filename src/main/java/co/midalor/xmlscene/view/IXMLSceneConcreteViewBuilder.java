/*
 * Element builders follow this contract. Attributes, child builders, parent links, the tap
 * listener provider and the sizes are set first. Then build makes the view and returns it together
 * with its children's results, and applyAttributes runs the stored attributes against a finished
 * result.
 */
package co.midalor.xmlscene.view;

import android.content.Context;
import android.view.View;

import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;

import java.util.Collection;

/**
 * Makes the view of one scene element, with its children and attributes.
 */
public interface IXMLSceneConcreteViewBuilder<V extends View> {

    BuildingResult<V> build(Context context);

    void applyAttributes(BuildingResult<V> buildingResult);

    void addAttributes(Collection<IXMLSceneAttribute> attributes);

    void addChildViewBuilders(Collection<XMLSceneViewBuilder> childViewBuilders);

    void setParentBuilder(IXMLSceneConcreteViewBuilder parentBuilder);

    IXMLSceneConcreteViewBuilder getParentBuilder();

    void setParentView(View parentView);

    View getParentView();

    void setOnTapListenerProvider(IOnTapListenerProvider provider);

    IOnTapListenerProvider getOnTapListenerProvider();

    PSizeDimension getWidth();

    void setWidth(PSizeDimension width);

    PSizeDimension getHeight();

    void setHeight(PSizeDimension height);
}

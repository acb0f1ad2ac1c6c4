/*
 * Builds a PCustomLayout container and inserts its built child views. With no layout strategy set,
 * child insertion is left entirely to the superclass. With a strategy set, the children are first
 * built without being inserted, then positioned by the strategy, then given their attributes, and
 * only then inserted in list order.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IStrategizedLayout;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.layout.IViewLayoutStrategy;

import java.util.Collection;
import java.util.List;

/**
 * Default relative layout builder.
 *
 */
public class PRelativeLayoutBuilder extends AbsPConcreteViewBuilder<PCustomLayout> implements IStrategizedLayout {

    /**
     * Current layout strategy.
     */
    private IViewLayoutStrategy layoutStrategy;

    @Override
    protected PCustomLayout createNewView(final Context context) {
        return new PCustomLayout(context);
    }

    @Override
    protected List<BuildingResult> insertChildViews(final View viewGroup, final Collection<XMLSceneViewBuilder> childElements) {
        if (null == layoutStrategy) {
            return super.insertChildViews(viewGroup, childElements, true);
        } else {
            // Passing false here, rather than the true used above, is what keeps the children
            // uninserted. That lets the strategy see every built child at once, for example so
            // that one child can be offset by the size of the child before it.
            final List<BuildingResult> buildingResults = super.insertChildViews(viewGroup, childElements, false);
            layoutStrategy.apply(viewGroup, buildingResults);

            // Attributes are applied after the strategy has run and before each view is inserted.
            // Null results are skipped. A result with a null builder is still inserted, just
            // without attributes.
            for (BuildingResult buildingResult : buildingResults) {
                if (null != buildingResult) {
                    if (null != buildingResult.builder) {
                        buildingResult.builder.applyAttributes(buildingResult);
                    }

                    insertView(viewGroup, buildingResult.view);
                }
            }

            return buildingResults;
        }
    }

    @Override
    public void setLayoutStrategy(final IViewLayoutStrategy _layoutStrategy) {
        this.layoutStrategy = _layoutStrategy;
    }
}

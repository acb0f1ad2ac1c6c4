/*
 * A composite widget's view is put together from its child elements rather than created directly.
 * createNewView builds the children itself and caches the result. The insertChildViews override
 * hands those cached results back to build, so no child is built twice. Tap listener lookups go
 * through a provider that tries the widget's own named listeners first and then the provider set
 * on this builder.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;

import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A reusable element whose view is made from its child elements: the one child's view, or a
 * layout holding several. Taps named inside it reach the widget's own listeners first, then the
 * scene's.
 */
public abstract class AbsPWidgetBuilder extends AbsPConcreteViewBuilder<View> {

    private final Map<String, View.OnClickListener> tapListeners = new HashMap<String, View.OnClickListener>();
    private BuildingResult previousBuildingResult;

    private final IOnTapListenerProvider widgetTapListenerProvider = new IOnTapListenerProvider() {
        private static final long serialVersionUID = -2404137752478513207L;

        @Override
        public View.OnClickListener getListenerByName(String name) {
            View.OnClickListener listener = tapListeners.get(name);
            // The provider is read at each lookup, so one set after the widget is built is still
            // consulted.
            IOnTapListenerProvider sceneProvider = AbsPWidgetBuilder.super.getOnTapListenerProvider();
            if (listener == null && sceneProvider != null) {
                listener = sceneProvider.getListenerByName(name);
            }
            return listener;
        }
    };

    public void addOnTapListener(String name, View.OnClickListener listener) {
        tapListeners.put(name, listener);
    }

    @Override
    public IOnTapListenerProvider getOnTapListenerProvider() {
        return widgetTapListenerProvider;
    }

    @Override
    protected View createNewView(Context context) {
        List<XMLSceneViewBuilder> children = getChildViewBuilders();
        if (children.size() == 1) {
            // A single child becomes the widget's view directly, built against the widget's parent
            // view with no wrapper layout.
            previousBuildingResult = children.get(0).build(context, this, getParentView());
        } else {
            PCustomLayout layout = new PCustomLayout(context);
            // Several children, or none, go into a new layout. The result is marked with this
            // builder so insertChildViews can tell the two cases apart.
            previousBuildingResult = new BuildingResult<View>(this, layout, super.insertChildViews(layout, children));
        }
        return previousBuildingResult == null ? null : previousBuildingResult.view;
    }

    /**
     * The children were built into the widget's view by createNewView.
     */
    @Override
    protected List<BuildingResult> insertChildViews(View view, Collection<XMLSceneViewBuilder> childElements) {
        if (previousBuildingResult == null) {
            return new ArrayList<BuildingResult>(0);
        }
        // In the wrapper case, return the results of the children built into the layout.
        if (previousBuildingResult.builder == this) {
            return previousBuildingResult.children;
        }
        // In the single-child case, the child's own result stands as the only entry.
        return Collections.singletonList(previousBuildingResult);
    }

    protected void resetPreviousBuildingResult() {
        previousBuildingResult = null;
    }
}

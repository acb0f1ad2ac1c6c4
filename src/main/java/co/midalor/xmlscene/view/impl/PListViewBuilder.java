package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import co.midalor.xmlscene.ui.list.adapter.PListViewDynamicAdapter;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list whose child elements are its row layouts, one view type each, in order. Its adapter
 * shows no rows until an items provider is set on it.
 */
public class PListViewBuilder extends AbsPConcreteViewBuilder<ListView> {

    @Override
    protected ListView createNewView(Context context) {
        return new ListView(context);
    }

    @Override
    protected List<BuildingResult> insertChildViews(View viewGroup, Collection<XMLSceneViewBuilder> childElements) {
        PListViewDynamicAdapter adapter = new PListViewDynamicAdapter();
        adapter.setParentBuilder(this);
        for (XMLSceneViewBuilder childElement : childElements) {
            adapter.addViewType(childElement);
        }
        ((ListView) viewGroup).setAdapter(adapter);
        return new ArrayList<BuildingResult>(0);
    }
}

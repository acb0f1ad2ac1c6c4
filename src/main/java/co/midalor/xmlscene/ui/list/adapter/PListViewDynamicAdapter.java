/*
 * A provider supplies the counts, view types and ids, and each view type index selects the row
 * builder added at that index. With no provider the list is empty, every position reports type 0
 * and each id equals its position.
 */
package co.midalor.xmlscene.ui.list.adapter;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows come from an items provider; view type n is made from the n-th added scene element.
 */
public class PListViewDynamicAdapter extends PBaseListAdapter {

    public interface IListItemsInfoProvider {

        int getItemsCount();

        int getItemViewType(int position);

        long getItemId(int position);
    }

    private final List<XMLSceneViewBuilder> viewTypes = new ArrayList<XMLSceneViewBuilder>();
    private IListItemsInfoProvider itemsInfoProvider;

    public void setItemsInfoProvider(IListItemsInfoProvider provider) {
        this.itemsInfoProvider = provider;
        // Setting a provider refreshes the list at once, since the count may change.
        notifyDataSetChanged();
    }

    public void addViewType(XMLSceneViewBuilder viewBuilder) {
        viewTypes.add(viewBuilder);
    }

    @Override
    protected XMLSceneViewBuilder getViewBuilder(int position) {
        // The provider's type must be below the number of added builders, or the list lookup
        // throws IndexOutOfBoundsException.
        return viewTypes.get(getItemViewType(position));
    }

    @Override
    public int getCount() {
        return itemsInfoProvider == null ? 0 : itemsInfoProvider.getItemsCount();
    }

    @Override
    public int getItemViewType(int position) {
        return itemsInfoProvider == null ? 0 : itemsInfoProvider.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // This is at least 1, because an adapter must report a positive type count even before any
        // row builder is added.
        return Math.max(1, viewTypes.size());
    }

    @Override
    public long getItemId(int position) {
        return itemsInfoProvider == null ? position : itemsInfoProvider.getItemId(position);
    }
}

/*
 * List adapter that shows items in groups, each group a header row followed by its item rows. The
 * group provider supplies item counts, ids, view types, enabled state and view binding. getCount
 * rebuilds a table of half-open position ranges, one per header builder, and every other method
 * maps a flat list position through that table to a group index and an index inside the group. The
 * adapter registers itself as its own item view listener, so view creation and binding calls from
 * the base adapter reach the provider's header or item callbacks. Without headers or a provider it
 * falls back to the base dynamic adapter.
 */
package co.midalor.xmlscene.ui.list.adapter;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;

public class PListViewDynamicGroupAdapter extends PListViewDynamicAdapter implements
        PBaseListAdapter.IViewItemListener {

    /**
     * Marks a position that lies in no group range, such as one past the end or any position
     * looked up before getCount has built the ranges.
     */
    public static final int INVALID_GROUP = -1;

    /**
     * One pair per group: first is the header's position and second is one past the group's last
     * item. The list is rebuilt on every getCount call.
     */
    private ArrayList<Pair<Integer, Integer>> groupsRanges = new ArrayList<Pair<Integer, Integer>>();

    private ArrayList<XMLSceneViewBuilder> headerViewBuilders;

    private IListItemsGroupInfoProvider itemsGroupInfoProvider;

    /**
     * Goes through super because this class overrides setItemViewListener to ignore all callers.
     */
    public PListViewDynamicGroupAdapter() {
        super.setItemViewListener(this);
    }

    @Override
    public int getCount() {
        if (headerViewBuilders == null || itemsGroupInfoProvider == null) {
            return super.getCount();
        }

        // The ranges are refreshed only here, so position lookups elsewhere reflect the counts
        // seen at the last getCount call.
        groupsRanges.clear();

        // Example with item counts 2 and 3: group 0 gets (0, 3), with its header at 0 and items at
        // 1 and 2. Group 1 gets (3, 7), with its header at 3 and items 4 to 6, and the count is 7.
        int previousRangeMaxValue = 0;
        for (int i = 0; i < headerViewBuilders.size(); i++) {
            int newRangeMaxValue = previousRangeMaxValue + 1
                                   + itemsGroupInfoProvider.getItemsCount(i);
            groupsRanges.add(i, new Pair<Integer, Integer>(previousRangeMaxValue, newRangeMaxValue));
            previousRangeMaxValue = newRangeMaxValue;
        }
        return previousRangeMaxValue;
    }

    /**
     * Each header builder is registered as a view type in list order. The number of builders is
     * also the number of groups that getCount creates.
     */
    public void setHeaderViewBuilders(ArrayList<XMLSceneViewBuilder> headerViewBuilders) {
        this.headerViewBuilders = headerViewBuilders;
        if (headerViewBuilders != null) {
            for (XMLSceneViewBuilder builder : headerViewBuilders) {
                addViewType(builder);
            }
        }
    }

    public void setItemsGroupInfoProvider(IListItemsGroupInfoProvider itemsGroupInfoProvider) {
        this.itemsGroupInfoProvider = itemsGroupInfoProvider;
    }

    /**
     * Ignored, so the constructor's self-registration cannot be replaced; grouped callbacks go
     * through the group provider.
     */
    @Override
    public void setItemViewListener(PBaseListAdapter.IViewItemListener listener) {
        // ignore
    }

    /**
     * The flat items provider is ignored, and setItemsGroupInfoProvider takes its place.
     */
    @Override
    public void setItemsInfoProvider(PListViewDynamicAdapter.IListItemsInfoProvider provider) {
        // ignore
    }

    /**
     * Headers, positions outside every group, and every position when there is no provider all get
     * -1.
     */
    @Override
    public long getItemId(int position) {
        if (itemsGroupInfoProvider != null) {
            PositionInGroup positionInGroup = getPositionInGroup(position);

            // Headers always have empty ids
            if (!positionInGroup.isHeader() && positionInGroup.group != INVALID_GROUP) {
                return itemsGroupInfoProvider.getItemId(positionInGroup.group, positionInGroup.position);
            }
        }

        return -1L;
    }

    /**
     * Header rows use their group index as view type, so n headers use types 0 to n-1. Item types
     * from the provider are shifted up by n to keep them apart from header types. Example: with 2
     * headers, provider type 0 becomes 2.
     */
    @Override
    public int getItemViewType(int position) {
        final PositionInGroup positionInGroup = getPositionInGroup(position);

        if (positionInGroup.isHeader()) {
            return positionInGroup.group;
        } else if (itemsGroupInfoProvider != null && headerViewBuilders != null && positionInGroup.group != INVALID_GROUP) {
            return itemsGroupInfoProvider.getItemViewType(positionInGroup.group,
                    positionInGroup.position) + headerViewBuilders.size();
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * For a header, the provider is asked with position -1, the header's index inside its group.
     * Positions outside every group use the base adapter.
     */
    @Override
    public boolean isEnabled(int position) {
        if (itemsGroupInfoProvider != null) {
            PositionInGroup positionInGroup = getPositionInGroup(position);
            if (positionInGroup.group != INVALID_GROUP) {
                return itemsGroupInfoProvider.isEnabled(positionInGroup.group,
                        positionInGroup.position);
            }
        }
        return super.isEnabled(position);
    }

    @Override
    public boolean hasStableIds() {
        if (itemsGroupInfoProvider != null) {
            return itemsGroupInfoProvider.hasStableIds();
        }

        return super.hasStableIds();
    }

    /**
     * A position outside every group is not a header, so it reaches the provider's item callback
     * with group -1 and the unchanged list position.
     */
    @Override
    public void onNewViewCreated(int position, View view, XMLSceneViewBuilder viewBuilder,
            ViewGroup parent) {
        PositionInGroup positionInGroup = getPositionInGroup(position);
        if (itemsGroupInfoProvider != null) {
            if (positionInGroup.isHeader()) {
                itemsGroupInfoProvider.onNewHeaderCreated(positionInGroup.group, view, viewBuilder,
                        parent);
            } else {
                itemsGroupInfoProvider.onNewViewCreated(positionInGroup.group,
                        positionInGroup.position, view, viewBuilder, parent);
            }
        }
    }

    @Override
    public void onBindView(int position, View view, ViewGroup parent,
            XMLSceneViewBuilder viewBuilder) {
        PositionInGroup positionInGroup = getPositionInGroup(position);
        if (itemsGroupInfoProvider != null) {
            if (positionInGroup.isHeader()) {
                itemsGroupInfoProvider.onBindHeaderView(positionInGroup.group, view, parent,
                        viewBuilder);
            } else {
                itemsGroupInfoProvider.onBindView(positionInGroup.group, positionInGroup.position,
                        view, parent, viewBuilder);
            }
        }
    }

    /**
     * Example with ranges (0, 3) and (3, 7): position 3 gives group 1 and index 3 - 3 - 1 = -1,
     * the header. Position 5 gives group 1 and index 1.
     */
    private PositionInGroup getPositionInGroup(int position) {
        int groupNumber = getGroupNumber(position);
        int positionInGroup = position;
        if (groupNumber != INVALID_GROUP) {
            positionInGroup = position - groupsRanges.get(groupNumber).first - 1;
        }
        return new PositionInGroup(groupNumber, positionInGroup);
    }

    /**
     * Linear scan over the ranges; it returns the first range that holds the position.
     */
    private int getGroupNumber(int position) {
        for (int i = 0; i < groupsRanges.size(); i++) {
            Pair<Integer, Integer> range = groupsRanges.get(i);
            if (position >= range.first && position < range.second) {
                return i;
            }
        }

        return INVALID_GROUP;
    }

    /**
     * Group-aware callbacks that the adapter forwards to. group is a header index and position is
     * an item index inside that group.
     */
    public interface IListItemsGroupInfoProvider {

        void onNewHeaderCreated(int group, View view, XMLSceneViewBuilder viewBuilder,
                ViewGroup parent);

        void onNewViewCreated(int group, int position, View view, XMLSceneViewBuilder viewBuilder,
                ViewGroup parent);

        void onBindHeaderView(int group, View view, ViewGroup parent,
                XMLSceneViewBuilder viewBuilder);

        void onBindView(int group, int position, View view, ViewGroup parent,
                XMLSceneViewBuilder viewBuilder);

        int getItemsCount(int group);

        int getItemViewType(int group, int position);

        long getItemId(int group, int position);

        boolean hasStableIds();

        boolean isEnabled(int group, int position);

    }

    /**
     * A resolved list position: the group index or INVALID_GROUP, plus the index inside the group,
     * which is -1 for the header.
     */
    private final static class PositionInGroup {

        int group, position;

        private PositionInGroup(int group, int position) {
            this.group = group;
            this.position = position;
        }

        /**
         * Only header rows have a negative index inside a valid group.
         */
        public boolean isHeader() {
            return position < 0 && group != PListViewDynamicGroupAdapter.INVALID_GROUP;
        }

    }

}

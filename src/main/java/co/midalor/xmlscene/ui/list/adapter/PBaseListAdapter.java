/*
 * Scene view builders make the list's rows. A subclass picks the builder for each position.
 * getView builds a new row only when no recycled view is offered. The optional item listener hears
 * about each new row first and then about every bind. The parent builder set here is passed to
 * each row build as its parent.
 */
package co.midalor.xmlscene.ui.list.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Makes each row from the scene element of its view type; the listener fills rows in.
 */
public abstract class PBaseListAdapter extends BaseAdapter {

    public interface IViewItemListener {

        void onNewViewCreated(int position, View view, XMLSceneViewBuilder viewBuilder, ViewGroup parent);

        void onBindView(int position, View view, ViewGroup parent, XMLSceneViewBuilder viewBuilder);
    }

    private IViewItemListener itemViewListener;
    private IXMLSceneConcreteViewBuilder parentBuilder;

    public void setItemViewListener(IViewItemListener listener) {
        this.itemViewListener = listener;
    }

    /**
     * The builder of the list itself: rows are sized against it and take its tap listeners.
     */
    public void setParentBuilder(IXMLSceneConcreteViewBuilder parentBuilder) {
        this.parentBuilder = parentBuilder;
    }

    protected abstract XMLSceneViewBuilder getViewBuilder(int position);

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The builder is looked up even for a recycled row, because onBindView receives it.
        XMLSceneViewBuilder viewBuilder = getViewBuilder(position);
        View view = convertView;
        if (view == null) {
            BuildingResult result = viewBuilder.build(parent.getContext(), parentBuilder, parent);
            // A failed build still gives an empty placeholder view, so getView never returns null.
            view = (result == null || result.view == null) ? new View(parent.getContext()) : result.view;
            if (itemViewListener != null) {
                itemViewListener.onNewViewCreated(position, view, viewBuilder, parent);
            }
        }
        // This runs for new and recycled rows alike, and on a new row it comes after
        // onNewViewCreated.
        if (itemViewListener != null) {
            itemViewListener.onBindView(position, view, parent, viewBuilder);
        }
        return view;
    }
}

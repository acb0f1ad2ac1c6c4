package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A vertically scrolling view; its children go into one layout inside it, as tall as they need.
 */
public class PScrollViewBuilder extends AbsPConcreteViewBuilder<ScrollView> {

    @Override
    protected ScrollView createNewView(Context context) {
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(new PCustomLayout(context), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    @Override
    protected void insertView(View viewGroup, View view) {
        super.insertView(((ScrollView) viewGroup).getChildAt(0), view);
    }
}

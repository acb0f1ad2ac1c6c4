package co.midalor.xmlscene.view.layout;

import android.view.View;

import co.midalor.xmlscene.view.BuildingResult;

import java.util.List;

/**
 * Arranges the built children of a view before they are inserted into it.
 */
public interface IViewLayoutStrategy {

    void apply(View rootView, List<BuildingResult> buildingResults);
}

/*
 * Node in the tree of results that building a scene yields. It holds the concrete builder that
 * ran, the view it produced, the results for its children and a property map. The id searches walk
 * this tree depth first and match the id string that views carry as a tag.
 */
package co.midalor.xmlscene.view;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class of result of building IXMLSceneConcreteViewBuilder.
 * 
 */
public class BuildingResult<V extends android.view.View> {
    public final IXMLSceneConcreteViewBuilder builder;
    public final V view;
    /**
     * May contain null entries, which the searches skip; the list itself is iterated without a
     * null check.
     */
    public final List<BuildingResult> children;

    /**
     * Starts empty for every result.
     */
    public final Map<String, Object> properties;

    public BuildingResult(final IXMLSceneConcreteViewBuilder builder, final V view,
            final List<BuildingResult> children) {
        super();
        this.builder = builder;
        this.view = view;
        this.children = children;

        this.properties = new HashMap<String, Object>();
    }

    /**
     * Only a String tag under the scene id key counts. A null view or any other tag gives null,
     * which never matches a non-null id.
     */
    private static String getId(android.view.View view) {
        if (view == null) {
            return null;
        }
        final Object id = view.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY);
        if (id instanceof String) {
            return (String)id;
        }
        return null;
    }

    /**
     * A null id gives an empty list. Matches come in depth-first pre-order, this node before its
     * descendants; the LinkedHashSet keeps that order and drops a result reached twice.
     */
    public Collection<BuildingResult> findResultsById(final String id) {
        if (id == null) {
            return Collections.emptyList();
        }
        Collection<BuildingResult> results = new LinkedHashSet<BuildingResult>();
        results.addAll(findResultsById(this, id));
        return results;
    }

    /**
     * Each child is searched through its own public findResultsById, so every level builds its own
     * set before merging upward.
     */
    private Collection<BuildingResult> findResultsById(final BuildingResult<V> buildingResult,
            final String id) {
        Collection<BuildingResult> result = new LinkedList<BuildingResult>();
        if (id.equals(getId(buildingResult.view))) {
            result.add(buildingResult);
        }
        for (BuildingResult childBuildingResult : buildingResult.children) {
            if (childBuildingResult == null) {
                continue;
            }
            result.addAll(childBuildingResult.findResultsById(id));
        }
        return result;
    }

    /**
     * Builders come in the same order in which findResultsById returns the results.
     */
    public Collection<IXMLSceneConcreteViewBuilder> findBuildersById(final String id) {
        final Collection<BuildingResult> allResults = findResultsById(id);
        Collection<IXMLSceneConcreteViewBuilder> result = new ArrayList<IXMLSceneConcreteViewBuilder>(
                allResults.size());
        for (BuildingResult res : allResults) {
            result.add(res.builder);
        }
        return result;
    }

}

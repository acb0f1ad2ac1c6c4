/*
 * Sorts attributes by AttributePriority from Low through Normal and High to Urgent. Attributes
 * without a priority, and any that report null, are treated as Normal.
 */
package co.midalor.xmlscene.attr;

import java.util.Comparator;

/**
 * Orders attributes from the lowest priority to the highest.
 */
public class AttributeComparator implements Comparator<IXMLSceneAttribute> {

    @Override
    public int compare(IXMLSceneAttribute a1, IXMLSceneAttribute a2) {
        // Enum compareTo compares ordinals, so Low (0) sorts before High (2).
        return getPriority(a1).compareTo(getPriority(a2));
    }

    private static AttributePriority getPriority(IXMLSceneAttribute attribute) {
        if (attribute instanceof IXMLScenePrioritizedAttribute) {
            AttributePriority priority = ((IXMLScenePrioritizedAttribute) attribute).getPriority();
            if (priority != null) {
                return priority;
            }
        }
        return AttributePriority.Normal;
    }
}

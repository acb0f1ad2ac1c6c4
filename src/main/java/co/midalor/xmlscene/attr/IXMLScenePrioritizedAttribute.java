/*
 * An attribute that reports its own priority, which AttributeComparator uses.
 */
package co.midalor.xmlscene.attr;

public interface IXMLScenePrioritizedAttribute extends IXMLSceneAttribute {

    AttributePriority getPriority();
}

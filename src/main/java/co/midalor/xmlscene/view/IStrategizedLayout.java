/*
 * Views that take a pluggable strategy for arranging their children implement this.
 */
package co.midalor.xmlscene.view;

import co.midalor.xmlscene.view.layout.IViewLayoutStrategy;

public interface IStrategizedLayout {

    void setLayoutStrategy(IViewLayoutStrategy layoutStrategy);
}

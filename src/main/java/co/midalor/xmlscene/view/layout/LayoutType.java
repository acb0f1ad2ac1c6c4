/*
 * Names the layout strategies. findTypeByName matches the exact, case-sensitive name and returns
 * null otherwise, and the matched constant turns the rest of the attribute text into a strategy
 * object. Linear is the only constant.
 */
package co.midalor.xmlscene.view.layout;

/**
 * Layout names a scene's layout attribute can start with.
 */
public enum LayoutType {
    Linear("linear") {
        @Override
        public IViewLayoutStrategy getLayoutStrategy(String attributes) {
            return new LinearViewLayoutStrategy(attributes);
        }
    };

    public final String typeName;

    LayoutType(String typeName) {
        this.typeName = typeName;
    }

    public abstract IViewLayoutStrategy getLayoutStrategy(String attributes);

    /**
     * Null for an unknown name.
     */
    public static LayoutType findTypeByName(String name) {
        for (LayoutType type : values()) {
            if (type.typeName.equals(name)) {
                return type;
            }
        }
        return null;
    }
}

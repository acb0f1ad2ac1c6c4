package co.midalor.xmlscene.constants;

public final class XMLSceneGlobalConstants {

    /**
     * View tag key under which a scene view keeps the id its XML gives it.
     */
    public static final int XML_SCENE_VIEW_ID_TAG_KEY = 2143637930;

    private XMLSceneGlobalConstants() {
    }
}

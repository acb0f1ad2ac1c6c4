/*
 * Checks the scene builder's rules: the order in which attributes are applied, how sizes are
 * resolved, vertical linear stacking, how unknown or unparsable input is skipped, and how taps are
 * routed through a custom widget. Most tests build XML through TestScenes and inspect the views
 * and layout params that come out. Two tests change global state: one changes the static scale
 * settings and restores them, and one registers a widget type in the shared factory singleton.
 */
package co.midalor.xmlscene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewFactory;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;
import co.midalor.xmlscene.view.impl.PLabelBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void attributesApplyFromHighestPriorityToLowestWithUnprioritizedAsNormal() {
        List<String> applied = new ArrayList<>();
        PLabelBuilder builder = new PLabelBuilder();
        builder.addAttributes(Arrays.asList(new Recording("low", AttributePriority.Low, applied),
                new Recording("plain", null, applied), new Recording("urgent", AttributePriority.Urgent, applied),
                new Recording("high", AttributePriority.High, applied)));

        // Building runs each attribute's apply(BuildingResult), which records its name.
        builder.build(context);

        // The null-priority attribute lands between High and Low, in the place a Normal priority
        // would take.
        assertEquals(Arrays.asList("urgent", "high", "plain", "low"), applied);
    }

    @Test
    public void sizesArePercentOrRelativeToTheParentAndScaledByTheScaleMode() {
        // The parent is 200 by 100, so "50%" gives 100 and "parent-20" gives 100 - 20 = 80.
        BuildingResult result = new TestScenes().build(context, "<view size=\"{200, 100}\">"
                + "<label id=\"relative\" size=\"{50%, parent-20}\"/>"
                + "<label id=\"unparsed\" size=\"{wide, 10}\"/></view>");
        ViewGroup.LayoutParams relative = XMLSceneUtils.findXMLViewById(result.view, "relative").getLayoutParams();
        assertEquals(100, relative.width);
        assertEquals(80, relative.height);
        // "wide" is not a known size value, so the width falls back to WRAP_CONTENT instead of
        // failing.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT,
                XMLSceneUtils.findXMLViewById(result.view, "unparsed").getLayoutParams().width);

        // The scale settings are static, so they are saved here and restored in finally for other
        // tests.
        XMLSceneUtils.ScaleMode mode = XMLSceneUtils.scaleMode;
        int scaleHeight = XMLSceneUtils.fixedScaleHeight;
        try {
            XMLSceneUtils.scaleMode = XMLSceneUtils.ScaleMode.FIXED;
            XMLSceneUtils.fixedScaleHeight = 160;
            // In FIXED mode with a height of 160, every value below comes out doubled: 30 becomes
            // 60, 10 becomes 20 and 5 becomes 10.
            result = new TestScenes().build(context, "<label size=\"{30, 10}\" position=\"{5, 0}\"/>");
        } finally {
            XMLSceneUtils.scaleMode = mode;
            XMLSceneUtils.fixedScaleHeight = scaleHeight;
        }
        ViewGroup.MarginLayoutParams fixed = (ViewGroup.MarginLayoutParams) result.view.getLayoutParams();
        assertEquals(60, fixed.width);
        assertEquals(20, fixed.height);
        assertEquals(10, fixed.leftMargin);
    }

    @Test
    public void aLinearLayoutStacksEachChildAfterThePreviousOnesSizeEvenWhenItWrapsItsContent() {
        // The trailing 0 is the spacing between children in the vertical linear layout.
        BuildingResult result = new TestScenes().build(context, "<view layout=\"linear vertical 0\">"
                + "<label id=\"a\" text=\"First\"/><label id=\"b\" text=\"Second\"/></view>");
        View first = XMLSceneUtils.findXMLViewById(result.view, "a");
        // The linear layout places "b" by giving it a top margin rather than by measuring.
        int below = ((ViewGroup.MarginLayoutParams) XMLSceneUtils.findXMLViewById(result.view, "b").getLayoutParams()).topMargin;
        // "a" has no size, so it wraps its content; measuring it gives the height the layout must
        // have used.
        first.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(first.getMeasuredHeight() > 0);
        // "b" starts exactly one measured height of "a" below, with no extra gap because the
        // spacing is 0.
        assertEquals(first.getMeasuredHeight(), below);
    }

    @Test
    public void unknownElementsBuildNothingAndUnknownAttributesAreIgnored() {
        BuildingResult result = new TestScenes().build(context, "<view>"
                + "<mystery id=\"m\"><label id=\"inner\"/></mystery>"
                + "<label id=\"known\" bogus=\"1\" text=\"T\"/></view>");

        // The unknown element and everything inside it produce no view at all.
        assertEquals(1, ((ViewGroup) result.view).getChildCount());
        assertNull(XMLSceneUtils.findXMLViewById(result.view, "m"));
        assertNull(XMLSceneUtils.findXMLViewById(result.view, "inner"));
        // The unknown attribute "bogus" is ignored and the known text attribute still applies.
        assertEquals("T", ((TextView) XMLSceneUtils.findXMLViewById(result.view, "known")).getText().toString());
        // The unknown element still holds a slot in the results, at index 0, as null.
        assertNull(result.children.get(0));
    }

    @Test
    public void valuesThatDoNotParseAreLeftOutAndABrokenSceneGivesNoBuilder() {
        // "auto" as the spacing, a one-number shadow offset and a one-number position do not parse
        // and are left out without stopping the build.
        BuildingResult result = new TestScenes().build(context, "<view layout=\"linear vertical auto\">"
                + "<label id=\"shadow\" text=\"T\" textShadowOffset=\"2\" position=\"5\"/></view>");
        // The shadow offset was skipped, so the horizontal shadow stays at 0.
        assertEquals(0f, ((TextView) XMLSceneUtils.findXMLViewById(result.view, "shadow")).getShadowDx(), 0f);

        TestScenes scenes = new TestScenes();
        // The root element is never closed, so the XML is malformed.
        scenes.files.put("Scene.xml", "<view id=\"root\"><label id=\"title\" text=\"Hello\"/>");
        // A scene that fails to parse gives null instead of throwing.
        assertNull(new LayoutFactory().createViewBuilder(context, "Scene.xml", scenes));
    }

    @Test
    public void tapsInsideAWidgetReachItsOwnListenersFirstThenTheScenes() {
        // Registers the widget tag in the factory singleton; the registration stays in place after
        // this test.
        XMLSceneViewFactory.getInstance().addBuilder("test-widget", TapWidget.class);
        TestScenes scenes = new TestScenes();
        List<String> tapped = TapWidget.tapped;
        // The widget's list is static, so it is cleared before this run records anything.
        tapped.clear();
        scenes.taps.put("shared", v -> tapped.add("scene shared"));
        scenes.taps.put("sceneOnly", v -> tapped.add("scene only"));

        BuildingResult result = scenes.build(context, "<view><test-widget id=\"w\"><view>"
                + "<button id=\"a\" onTap=\"shared\"/><button id=\"b\" onTap=\"sceneOnly\"/>"
                + "</view></test-widget></view>");
        XMLSceneUtils.findXMLViewById(result.view, "a").performClick();
        XMLSceneUtils.findXMLViewById(result.view, "b").performClick();

        // The widget's own "shared" listener takes the tap and the scene's listener of that name
        // never runs; "sceneOnly" has no widget listener, so it reaches the scene.
        assertEquals(Arrays.asList("widget shared", "scene only"), tapped);
        // The id lookup returns the registered widget class as the builder.
        assertEquals(TapWidget.class, result.findBuildersById("w").iterator().next().getClass());
    }

    /**
     * Must be public with a no-argument constructor, since the factory is given the class rather
     * than an instance.
     */
    public static final class TapWidget extends AbsPWidgetBuilder {
        static final List<String> tapped = new ArrayList<>();

        public TapWidget() {
            // Registered in the constructor, so each instance the factory makes has its own
            // "shared" listener.
            addOnTapListener("shared", v -> tapped.add("widget shared"));
        }
    }

    /**
     * Records its name only in the BuildingResult form of apply; its other callbacks do nothing,
     * so the recorded list reflects only the order of that call.
     */
    private static final class Recording implements IXMLScenePrioritizedAttribute {
        private final String name;
        private final AttributePriority priority;
        private final List<String> applied;

        Recording(String name, AttributePriority priority, List<String> applied) {
            this.name = name;
            this.priority = priority;
            this.applied = applied;
        }

        @Override
        public AttributePriority getPriority() {
            return priority;
        }

        @Override
        public void setupValue(String value) {
        }

        @Override
        public void apply(Context context, XMLSceneViewBuilder builder) {
        }

        @Override
        public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder,
                IXMLSceneConcreteViewBuilder builder) {
        }

        @Override
        public void apply(BuildingResult buildingResult) {
            applied.add(name);
        }
    }
}

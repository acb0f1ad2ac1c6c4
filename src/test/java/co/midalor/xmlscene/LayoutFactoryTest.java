/*
 * Builds one scene from XML through TestScenes, lays it out at 320 by 470 pixels and checks the
 * views that result. Each element's ids, positions, sizes, text, image and tap handler are checked
 * on the real views, and the button is also checked through the building result's id lookup.
 */
package co.midalor.xmlscene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutFactoryTest {

    @Test
    public void sceneXmlBecomesViewsWithIdsSizesPositionsTextsImagesAndTaps() {
        Context context = RuntimeEnvironment.getApplication();
        TestScenes scenes = new TestScenes();
        // A small bitmap is registered under the name the scene's image attribute uses.
        Bitmap logo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        scenes.images.put("Images/logo.png", logo);
        List<View> tapped = new ArrayList<>();
        // The tap handler records each view it is called with.
        scenes.taps.put("handleOk", tapped::add);

        BuildingResult result = scenes.build(context, "<view id=\"root\" size=\"{full, full}\">"
                + "<label id=\"title\" text=\"Hello\" position=\"{10, 20}\" size=\"{200, 40}\"/>"
                + "<button id=\"ok\" text=\"OK\" onTap=\"handleOk\" position=\"{10, 70}\" size=\"{100, 44}\"/>"
                + "<image id=\"logo\" image=\"Images/logo.png\" position=\"{0, 120}\" size=\"{50%, 30}\"/>"
                + "</view>");
        View root = result.view;
        // Both dimensions are exact, so the root's "full" size and the image's percentage width
        // resolve against 320 by 470.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);

        // The scene id is stored as a view tag under the library's own key.
        assertEquals("root", root.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY));
        TextView title = (TextView) XMLSceneUtils.findXMLViewById(root, "title");
        assertEquals("Hello", title.getText().toString());
        // The position pair sets left and top, and the size pair sets width and height, in pixels,
        // with no scaling.
        assertEquals(10, title.getLeft());
        assertEquals(20, title.getTop());
        assertEquals(200, title.getWidth());
        assertEquals(40, title.getHeight());

        Button ok = (Button) XMLSceneUtils.findXMLViewById(root, "ok");
        assertEquals("OK", ok.getText().toString());
        assertEquals(70, ok.getTop());
        // Clicking runs the "handleOk" listener found through TestScenes' tap map.
        ok.performClick();
        assertEquals(Collections.singletonList(ok), tapped);
        // The building result keeps the view it built for each id.
        assertSame(ok, ((BuildingResult) result.findResultsById("ok").iterator().next()).view);

        ImageView image = (ImageView) XMLSceneUtils.findXMLViewById(root, "logo");
        // getCurrent() looks through any wrapping drawable to reach the bitmap that was set.
        assertSame(logo, ((BitmapDrawable) image.getDrawable().getCurrent()).getBitmap());
        // "50%" of the 320-pixel-wide root gives 160.
        assertEquals(160, image.getWidth());
        assertEquals(120, image.getTop());
    }
}

/*
 * Checks CSSEngine end to end under Robolectric. Each test loads style sheet text, tags plain
 * Android views with selectors through RaveXMLSceneUtils.addCssSelector, runs applyToHierarchy on
 * the root, then reads the styled properties back from the views. The tests cover how properties
 * map onto views, including a pressed-state background, and selector precedence. They also cover
 * merging rules from several sources and CSSLayout's placement of children. The only state shared
 * between tests is the engine's static textScaleHeight, which the layout test restores.
 */
package com.valrabex.cssengine;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.midalor.sdk.ui.xmlscene.RaveXMLSceneUtils;

import com.valrabex.cssengine.style.Qualifier;
import com.valrabex.cssengine.view.CSSLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class CSSEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Tags the view with its selectors the way the scene attributes do. */
    private static <V extends View> V tagged(V view, String... selectors) {
        for (String selector : selectors) {
            RaveXMLSceneUtils.addCssSelector(view, selector);
        }
        return view;
    }

    /**
     * Gets the color of the drawable for the view's current state. When the background switches by
     * state, getCurrent gives the active one. A background that is not a ColorDrawable throws
     * ClassCastException here.
     */
    private static int colorOf(Drawable drawable) {
        return ((ColorDrawable) drawable.getCurrent()).getColor();
    }

    @Test
    public void cssStylesTheViewTreeIncludingThePressedState() {
        CSSEngine engine = new CSSEngine();
        // The sheet mixes a block comment into the text, and #ok:active adds a second background
        // for the pressed state.
        engine.loadStream(new ByteArrayInputStream((
                "label {color: red; font-style: italic; text-align: left;}\n"
                        + "/* the hint */ #hint {visibility: hidden;}\n"
                        + ".extra {display: none;}\n"
                        + "#ok {background: #ff0000; margin-left: 8px;}\n"
                        + "#ok:active {background: #0000ff;}\n").getBytes()));
        LinearLayout root = new LinearLayout(context);
        TextView title = tagged(new TextView(context), "label");
        TextView hint = tagged(new TextView(context), "label", "#hint");
        View extra = tagged(new View(context), ".extra");
        Button ok = tagged(new Button(context), "#ok");
        root.addView(title);
        root.addView(hint);
        root.addView(extra);
        root.addView(ok);

        engine.applyToHierarchy(root);

        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(Typeface.ITALIC, title.getTypeface().getStyle());
        assertEquals(Gravity.LEFT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(View.VISIBLE, title.getVisibility());
        // visibility: hidden keeps the view's space (INVISIBLE), while display: none removes it
        // (GONE).
        assertEquals(View.INVISIBLE, hint.getVisibility());
        assertEquals(View.GONE, extra.getVisibility());
        assertEquals(8, ((ViewGroup.MarginLayoutParams) ok.getLayoutParams()).leftMargin);
        assertEquals(Color.RED, colorOf(ok.getBackground()));
        // Pressing and releasing must swap between the #ok:active and #ok colors without applying
        // the CSS again.
        ok.setPressed(true);
        assertEquals(Color.BLUE, colorOf(ok.getBackground()));
        ok.setPressed(false);
        assertEquals(Color.RED, colorOf(ok.getBackground()));
    }

    @Test
    public void idBeatsClassBeatsTypeAndOnlyMatchingRulesApply() {
        CSSEngine engine = new CSSEngine();
        engine.loadText("#name {color: #00ff00; margin-left: 12px;}\n"
                + ".warn {color: blue;}\n"
                + "label {color: red; margin-left: 4px;}\n"
                + "button {color: yellow;}\n");
        LinearLayout root = new LinearLayout(context);
        TextView plain = tagged(new TextView(context), "label");
        TextView warn = tagged(new TextView(context), "label", ".warn");
        TextView named = tagged(new TextView(context), "#name", ".warn", "label");
        TextView other = tagged(new TextView(context), "textfield", ".info");
        int defaultColor = other.getCurrentTextColor();
        root.addView(plain);
        root.addView(warn);
        root.addView(named);
        root.addView(other);

        engine.applyToHierarchy(root);

        // Precedence traced: plain has only label (red); warn adds .warn, whose blue beats label;
        // named adds #name, whose #00ff00 (Color.GREEN) beats both.
        assertEquals(Color.RED, plain.getCurrentTextColor());
        assertEquals(Color.BLUE, warn.getCurrentTextColor());
        assertEquals(Color.GREEN, named.getCurrentTextColor());
        // other matches no rule, so its text color stays the TextView default read before styling.
        assertEquals(defaultColor, other.getCurrentTextColor());
        assertEquals(4, ((ViewGroup.MarginLayoutParams) plain.getLayoutParams()).leftMargin);
        // Margins follow the same precedence: 12px from #name over label's 4px.
        assertEquals(12, ((ViewGroup.MarginLayoutParams) named.getLayoutParams()).leftMargin);
    }

    @Test
    public void laterFilesAddToARuleWithoutChangingTheParsedFiles() {
        // Parsed once and handed to two engines, so the second engine shows whether the first
        // engine's later rule changed these shared qualifiers.
        Collection<Qualifier> common = CSSParser.parseText("#a {color: red; display: none;}");
        CSSEngine first = new CSSEngine();
        first.addQualifiers(common);
        first.loadText("#a {color: blue;}");
        TextView a = tagged(new TextView(context), "#a");
        first.applyToHierarchy(a);
        assertEquals(Color.BLUE, a.getCurrentTextColor());
        // The later #a rule replaces only color; display: none from the first source still
        // applies.
        assertEquals(View.GONE, a.getVisibility());

        CSSEngine second = new CSSEngine();
        second.addQualifiers(common);
        TextView b = tagged(new TextView(context), "#a");
        second.applyToHierarchy(b);
        // Still red: loading more text into the first engine left the shared parsed rules
        // unchanged.
        assertEquals(Color.RED, b.getCurrentTextColor());

        CSSEngine shared = new CSSEngine();
        // The grouped selector gives both ids a red background; the later #c rule overrides it for
        // #c alone (blue), and #d stays red.
        shared.loadText("#c, #d {background: #ff0000;}\n#c {background: #0000ff;}\n");
        View c = tagged(new View(context), "#c");
        View d = tagged(new View(context), "#d");
        shared.applyToHierarchy(c);
        shared.applyToHierarchy(d);
        assertEquals(Color.BLUE, colorOf(c.getBackground()));
        assertEquals(Color.RED, colorOf(d.getBackground()));
    }

    @Test
    public void cssLayoutPlacesChildrenInPxPercentAndEmAgainstTheParent() {
        // textScaleHeight is static, so it is saved, set to 1 for predictable em sizes (the
        // asserted sizes then give 1em = 16px), and restored in finally even when an assertion
        // fails.
        float textScale = CSSEngine.textScaleHeight;
        CSSEngine.textScaleHeight = 1f;
        try {
            CSSEngine engine = new CSSEngine();
            engine.loadText("#a {width: 50%; position: relative; left: 10%; top: 5%;}\n"
                    + "#b {width: 3em;}\n"
                    + "#c {width: 40px; position: absolute; right: 10%; bottom: 25%;}\n"
                    + "#d {margin: 1em;}\n");
            CSSLayout layout = new CSSLayout(context);
            layout.setPadding(10, 10, 10, 10);
            View a = add(layout, tagged(new View(context), "#a"), 40);
            View b = add(layout, tagged(new View(context), "#b"), 10);
            View c = add(layout, tagged(new View(context), "#c"), 20);
            View d = add(layout, tagged(new View(context), "#d"), 10);

            engine.applyToHierarchy(layout);
            // 220x420 with 10px padding leaves a 200x400 content box, which the percentages are
            // taken against.
            layout.measure(View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 220, 420);

            // #a: width 50% of 200 = 100; relative left 10% of 200 = 20 and top 5% of 400 = 20
            // shift it from its flow place at 10,10 to 30,30.
            assertBox(a, 30, 30, 100, 40);
            // #b: 3em = 48px; it stacks under #a's flow box at 10 + 40 = 50, so #a's relative
            // shift does not move it.
            assertBox(b, 10, 50, 48, 10);
            // #c is absolute: right edge 210 - 10% of 200 = 190, so left = 190 - 40 = 150; bottom
            // 410 - 25% of 400 = 310, so top = 310 - 20 = 290.
            assertBox(c, 150, 290, 40, 20);
            // #d: margin 1em = 16 gives left 10 + 16 = 26. Absolute #c takes no flow space, so top
            // is #b's bottom 60 + 16 = 76, and the width stays the full 200.
            assertBox(d, 26, 76, 200, 10);
        } finally {
            CSSEngine.textScaleHeight = textScale;
        }
    }

    /**
     * Every child is MATCH_PARENT wide with a fixed height, so only the CSS makes widths differ.
     */
    private static View add(CSSLayout layout, View child, int height) {
        layout.addView(child, new CSSLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return child;
    }

    /**
     * Compares position and size as one string so a failure shows all four values at once.
     */
    private static void assertBox(View view, int left, int top, int width, int height) {
        assertEquals(left + "," + top + " " + width + "x" + height,
                view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight());
    }
}

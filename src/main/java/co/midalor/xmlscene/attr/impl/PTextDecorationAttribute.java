/*
 * Adds underline or strike-through to the text of a built TextView or of a container's TextView.
 * setupValue picks one Decoration constant by name, and apply(BuildingResult) calls that
 * constant's applyDecoration on the TextView it finds.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PTextDecorationAttribute implements IXMLSceneAttribute {

    /**
     * Stays null when the value is empty or names no decoration, and apply then changes nothing.
     */
    private Decoration decoration = null;

    public enum Decoration {

        Underline("underline") {

            @Override
            protected void applyDecoration(TextView textView) {
                // OR-ing the flag into the current paint flags keeps any flags already set, such
                // as anti-aliasing or a strike-through added earlier.
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        },
        LineThrough("line-through") {
            @Override
            protected void applyDecoration(TextView textView) {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        };

        /**
         * Compared ignoring case, so "Line-Through" selects LineThrough.
         */
        public final String DECORATION_NAME;

        Decoration(String name) {
            DECORATION_NAME = name;
        }

        abstract protected void applyDecoration(TextView textView);
    }

    @Override
    public void setupValue(String attrValue) {
        if (!TextUtils.isEmpty(attrValue)) {
            // The loop variable hides the field, so the assignment below has to go through this.
            for (final Decoration decoration : Decoration.values()) {
                if (decoration.DECORATION_NAME.equalsIgnoreCase(attrValue)) {
                    this.decoration = decoration;
                }
            }
        }
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parent, IXMLSceneConcreteViewBuilder current) {

    }

    @Override
    public void apply(BuildingResult result) {
        if (result != null) {

            final TextView textView;
            if (result.view instanceof TextView) {
                textView = (TextView) result.view;
            } else if (result.view instanceof ITextViewContainer) {
                textView = ((ITextViewContainer) result.view).getTextView();
            } else {
                textView = null;
            }

            // Both the decoration and the TextView must be present; otherwise the view is left as
            // built.
            if (this.decoration != null && textView != null) {
                this.decoration.applyDecoration(textView);
            }
        }
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder builder) {

    }
}

package co.midalor.xmlscene.view.layout;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.PCustomLayout;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link IViewLayoutStrategy} implementation for {@linkplain android.widget.LinearLayout}.
 */
public class LinearViewLayoutStrategy implements IViewLayoutStrategy {

    /**
     * Default attributes separator.
     */
    private static final String ATTRIBUTES_SEPARATOR = " ";

    /**
     * Option for defining layout orientation.
     */
    protected boolean isVertical = true;

    /**
     * Margin between Views.
     */
    private int childMargins = 0;

    /**
     * Constructor.
     *
     * @param attributes Layout options. First part is layout orientation - possible options is {@code horizontal or vertical}.
     *                   Second part is the margin between child views.
     */
    public LinearViewLayoutStrategy(final String attributes) {
        // Null or blank attributes keep the defaults: vertical, zero margin. Example: "horizontal
        // 8" gives isVertical false and childMargins 8. Any first token other than "vertical", in
        // any case, means horizontal.
        if (null != attributes) {
            final String attributesTrimmed = attributes.trim();
            if (!TextUtils.isEmpty(attributesTrimmed)) {
                final String[] parts = attributesTrimmed.split(ATTRIBUTES_SEPARATOR + "+");
                if (parts.length > 0) {
                    isVertical = "vertical".equalsIgnoreCase(parts[0]);
                }
                if (parts.length > 1) {
                    // lookingAt() takes the leading run of digits, with an optional sign, so "12dp"
                    // yields 12.
                    final Pattern p = Pattern.compile("[-+]?[0-9]+");
                    final Matcher m = p.matcher(parts[1]);
                    if (m.lookingAt())  {
                        childMargins = Integer.parseInt(m.group());
                    }
                }
            }
        }
    }

    @Override
    public void apply(final View rootView, final List<BuildingResult> buildingResults) {
        // childMargins is in dp and is converted to pixels for this display, then truncated.
        // Example: 8 dp at density 1.5 gives 12 px.
        final int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                            childMargins, rootView.getContext().getResources().getDisplayMetrics());

        if (rootView instanceof ViewGroup) {
            // PCustomLayout children get absolute offsets stacked from the previous sibling. Other
            // groups only get spacing margins.
            if (rootView instanceof PCustomLayout) {
                processLayout((PCustomLayout) rootView, buildingResults, margins);
            } else {
                processLayout((ViewGroup) rootView, buildingResults, margins);
            }

            // Orientation is set only on a LinearLayout. Other groups use isVertical only to
            // choose which margin side is set.
            if (rootView instanceof LinearLayout) {
                ((LinearLayout) rootView).setOrientation(isVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            }
        }
    }

    /**
     * Modifies the view depending on the layout strategy, saved in {@linkplain LinearViewLayoutStrategy#isVertical} RelativeLayout.
     * @param viewGroup Target ViewGroup
     * @param buildingResults Building results for the ViewGroup.
     * @param defaultMargin Default margin for the child views.
     */
    private void processLayout(final PCustomLayout viewGroup, final List<BuildingResult> buildingResults, final int defaultMargin) {
        if (null != buildingResults) {
            View previous = null;
            // index counts only usable results, so the first valid child always has index 0 and
            // gets no offset from a predecessor.
            int index = 0;

            for (BuildingResult buildingResult : buildingResults) {
                if (null != buildingResult && null != buildingResult.builder && null != buildingResult.view) {
                    setupChildParams(previous, buildingResult.view, index, isVertical, defaultMargin);
                    previous = buildingResult.view;
                    index++;
                }
            }
        }
    }

    /**
     * Modifies the view depending on the layout strategy, saved in {@linkplain LinearViewLayoutStrategy#isVertical} Linear layout.
     * Also adds the trailing margin after the last child.
     * @param viewGroup Target ViewGroup
     * @param buildingResults Building results for the ViewGroup.
     * @param defaultMargin Default margin for the child views.
     */
    private void processLayout(final ViewGroup viewGroup, final List<BuildingResult> buildingResults, final int defaultMargin) {
        if (null == buildingResults) {
            return;
        }

        // This is the index of the final usable child, used to flag the last child for a trailing
        // margin.
        int usableCount = 0;
        for (final BuildingResult buildingResult : buildingResults) {
            if (null != buildingResult && null != buildingResult.builder && null != buildingResult.view) {
                ++usableCount;
            }
        }
        final int childCount = usableCount - 1;
        int index = 0;
        for (final BuildingResult buildingResult : buildingResults) {
            if (null != buildingResult && null != buildingResult.builder && null != buildingResult.view) {
                setupChild(buildingResult.view, defaultMargin, index, index == childCount);
                ++index;
            }
        }

        // Redraw the group after its children's margins have been changed.
        viewGroup.invalidate();
    }

    /**
     * Updates child view to respect layout strategy settings.
     *
     * @param child     Child, {@link android.widget.LinearLayout.LayoutParams} are must have for the child
     * @param margins   Predefined margins size
     * @param childIndex Index of the child in {@code childCount}.
     * @param isLast    Flag if current child is last
     */
    private void setupChild(final View child, final int margins, final int childIndex, final boolean isLast) {
        final ViewGroup.LayoutParams layoutParams = child.getLayoutParams();

        // Children whose params are not LinearLayout.LayoutParams are left unchanged.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            setupChildParams((LinearLayout.LayoutParams) layoutParams, margins, isLast);
            child.postInvalidate();
        }
    }

    /**
     * Modifies child view {@linkplain LinearLayout.LayoutParams} to implement layout strategy.
     * @param layoutParams {@linkplain LinearLayout.LayoutParams} for child view.
     * @param margins Predefined margins size
     * @param isLast Flag if current child is last.
     */
    private void setupChildParams(final LinearLayout.LayoutParams layoutParams, final int margins, final boolean isLast) {
        // Every child gets the leading margin, and only the last one also gets the trailing one.
        // For n children this gives n+1 gaps.
        if (isVertical) {
            layoutParams.topMargin = margins;
            if (isLast) {
                layoutParams.bottomMargin = margins;
            }
        } else {
            layoutParams.leftMargin = margins;
            if (isLast) {
                layoutParams.rightMargin = margins;
            }
        }
    }

    /**
     * Setups {@linkplain co.midalor.xmlscene.view.impl.PCustomLayout.LayoutParams} for the Views.
     * @param previousView Previous view.
     * @param currentView Current view.
     * @param childIndex Current child index.
     * @param isVertical Flag that signals if layout orientation is vertical. If not it is horizontal.
     * @param margins Predefined margins size.
     */
    private static void setupChildParams(final View previousView, final View currentView, final int childIndex,
                                         final boolean isVertical, final int margins) {
        // Params must be PCustomLayout.LayoutParams or null. Any other type throws
        // ClassCastException here.
        PCustomLayout.LayoutParams layoutParams = (PCustomLayout.LayoutParams) currentView.getLayoutParams();
        if (null == layoutParams) {
            layoutParams = new PCustomLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                          android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        int topRange = 0;
        int leftRange = 0;

        // The previous view's params were set by the preceding call, so they are not null here.
        if (childIndex > 0 && null != previousView) {
            final PCustomLayout.LayoutParams previousLayoutParams = (PCustomLayout.LayoutParams) previousView.getLayoutParams();
            // The offset uses the previous child's declared size plus its own offset. Example:
            // height 100 and topMargin 20 with margins 10 give topMargin 130. A size that is not
            // declared (WRAP_CONTENT or MATCH_PARENT) is measured from the content instead.
            if (previousLayoutParams.height < 0 || previousLayoutParams.width < 0) {
                previousView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            }
            topRange = (previousLayoutParams.height < 0 ? previousView.getMeasuredHeight() : previousLayoutParams.height) + previousLayoutParams.topMargin;
            leftRange = (previousLayoutParams.width < 0 ? previousView.getMeasuredWidth() : previousLayoutParams.width) + previousLayoutParams.leftMargin;
        }

        if (isVertical) {
            layoutParams.topMargin = topRange + margins;
        } else {
            layoutParams.leftMargin = leftRange + margins;
        }

        // Needed because a new params object may have been created above.
        currentView.setLayoutParams(layoutParams);
    }
}

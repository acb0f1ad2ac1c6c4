/*
 * Shows a modal list of years, newest first, and reports the tapped year to a callback.
 * showYearPicker builds an AlertDialog whose single-choice list is backed by
 * YearPickerListViewAdapter, so row index i stands for the current year minus i. The dialog uses
 * that same mapping to choose the checked row and to turn a tapped row back into a year. Rows are
 * recycled through a YearLabelItem holder, which gives the row matching the passed-in year a bold
 * style and every other row a medium style.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgutils.DateUtils;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;

public class YearPickerDialog {

    public interface YearPickerCallback {
        void onYearPicked(int year);
    }

    public void showYearPicker(Activity context, int selectedYear, final YearPickerCallback callback) {
        final int currentYear = new DateUtils().getCurrentYear();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        ListAdapter adapter = new YearPickerListViewAdapter(context, selectedYear);
        // The row for a year is currentYear - year, and the year for a row is currentYear - index.
        // Example: with current year Y and selectedYear Y-30, row 30 starts checked, and tapping
        // row 5 reports Y-5.
        alertBuilder.setSingleChoiceItems(adapter, currentYear - selectedYear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pickerItemIndex) {
                int pickedYear = currentYear - pickerItemIndex;
                // The callback is optional; when it is null the dialog still dismisses after a
                // tap.
                if (callback != null) callback.onYearPicked(pickedYear);
                dialog.dismiss();
            }
        });

        bfgMontserratSemiBoldViews.bfgMontserratSemiBoldTextView queryTitle = new bfgMontserratSemiBoldViews.bfgMontserratSemiBoldTextView(context);
        queryTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        queryTitle.setPadding((int) context.getResources().getDimension(R.dimen.year_picker_title_padding_left),
                (int) context.getResources().getDimension(R.dimen.year_picker_title_padding_top), 0, 0);
        queryTitle.setText(context.getResources().getString(R.string.pick_birth_year_title));
        queryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, YearPickerListViewAdapter.BFG_DEFAULT_YEAR_PICKER_TITLE_TEXT_SIZE);

        // In night mode the title is forced to white, otherwise it takes the black color resource,
        // matching how unselected rows choose their color.
        if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            queryTitle.setTextColor(Color.WHITE);
        } else {
            queryTitle.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        alertBuilder.setCustomTitle(queryTitle);
        bfgKeyboardUtils.hideSoftKeyboard(context);
        alertBuilder.show();
    }

    /**
     * ArrayAdapter used only for its row count: the backing array holds BFG_YEAR_RANGE null
     * strings, and getView derives each row's text from its position and its own reading of the
     * current year.
     */
    private static class YearPickerListViewAdapter extends ArrayAdapter<String> {

        public static final float BFG_DEFAULT_YEAR_PICKER_TITLE_TEXT_SIZE = 21;

        /**
         * 99 rows, indices 0 to 98, cover the current year back to the current year minus 98. A
         * selectedYear outside that window gives a checked index outside that range, and no row
         * gets the selected style.
         */
        private static final int BFG_YEAR_RANGE = 99;
        private final int mCurrentYear;
        private final Context mContext;
        private final int mSelectedYear;

        public YearPickerListViewAdapter(Context context, int selectedYearForUser) {
            super(context, R.layout.bfg_year_picker_item, new String[BFG_YEAR_RANGE]);
            mCurrentYear = new DateUtils().getCurrentYear();
            mContext = context;
            mSelectedYear = selectedYearForUser;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            int year = mCurrentYear - i;
            //yearview is there?
            YearLabelItem yearItem;
            // A new row is inflated and its label wrapped in a YearLabelItem stored as the view's
            // tag; a recycled row reuses that tag instead of looking up the label again.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.bfg_year_picker_item, viewGroup, false);
                TextView year_label = view.findViewById(R.id.year_label);
                yearItem = new YearLabelItem(mContext, year_label);
                //put the view in a holder
                view.setTag(yearItem);
            } else {
                //get the view from the holder
                yearItem = (YearLabelItem) view.getTag();
            }
            yearItem.setText(Integer.toString(year));
            // Both branches must run on every bind because a recycled row may still carry the bold
            // selected styling of the year it showed before.
            if (mSelectedYear == year) {
                yearItem.setSelected(true);
            } else {
                yearItem.setSelected(false);
            }
            return view;
        }

        private static class YearLabelItem {

            private final static String BFG_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Bold.ttf";
            private final static String BFG_MEDIUM_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Medium.ttf";

            final TextView yearLabel;
            final Context mContext;

            public YearLabelItem(Context mContext, TextView yearLabel) {
                this.mContext = mContext;
                this.yearLabel = yearLabel;
            }

            public void setText(String text) {
                this.yearLabel.setText(text);
            }

            /**
             * Selected rows use the selected_year_label color with the bold font. Other rows use
             * white in night mode or unselected_year_label otherwise, with the medium font. Each
             * call loads the typeface from its asset file again.
             */
            public void setSelected(boolean selected) {
                if (selected) {
                    yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.selected_year_label));
                    Typeface boldTypeface = Typeface.createFromAsset(mContext.getAssets(), BFG_BOLD_FONT_FILE_PATH);
                    yearLabel.setTypeface(boldTypeface);

                } else {
                    if ((mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                        yearLabel.setTextColor(Color.WHITE);
                    } else {
                        yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.unselected_year_label));
                    }
                    Typeface mediumTypeface = Typeface.createFromAsset(mContext.getAssets(), BFG_MEDIUM_FONT_FILE_PATH);
                    yearLabel.setTypeface(mediumTypeface);
                }
            }
        }
    }
}

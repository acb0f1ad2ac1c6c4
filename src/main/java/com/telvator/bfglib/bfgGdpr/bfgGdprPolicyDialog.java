/*
 * Reads a bfgGdprPolicyConfig and an optional dialog number from the fragment arguments, builds
 * the view from them, and posts gdpr_policy_shown with the policy id. Checkbox changes and year
 * picks both call updateAcceptButton, which recomputes Accept's state from scratch each time.
 * Accept and decline both go through postAnswer, which posts a Bundle with the policy id and a
 * copy of its controls. The click handlers only post and do not close the dialog.
 */
package com.telvator.bfglib.bfgGdpr;

import android.graphics.Point;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgGdpr.bfgGdprConfig.bfgGdprPolicyConfig;
import com.telvator.bfglib.bfgutils.DateUtils;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgViewUtils.YearPickerDialog;

import java.util.ArrayList;

/**
 * Shows one policy: its text, an opt-in checkbox per opt-in text and, when the policy asks for
 * it, a birth-year picker. Accept is enabled once every box is checked and the picked year gives
 * at least the policy's minimal age. The answer is posted as gdpr_policy_accepted or
 * gdpr_policy_declined with the policy id and its controls.
 */
public class bfgGdprPolicyDialog extends bfgGdprBaseDialog {
    private bfgGdprPolicyConfig mConfig;
    private final ArrayList<CheckBox> mOptInBoxes = new ArrayList<>();
    /**
     * 0 means no year has been picked yet, and updateAcceptButton treats it as failing the age
     * check.
     */
    private int mBirthYear = 0;
    private Button mAcceptButton;
    private Button mYearButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The "config" argument must be present; every later step reads mConfig.
        mConfig = (bfgGdprPolicyConfig) getArguments().getSerializable("config");
        // dialog_num is optional; when it is null, the number view is hidden.
        String dialogNumber = (String) getArguments().getSerializable("dialog_num");

        View view = inflater.inflate(R.layout.gdpr_dialog, container, false);
        Point size = getLayoutSize(480, 320, 320, 480);
        view.findViewById(R.id.gdpr_inner_layout).setLayoutParams(new LinearLayout.LayoutParams(size.x, size.y));

        ((TextView) view.findViewById(R.id.gdpr_title)).setText(mConfig.title);
        TextView message = (TextView) view.findViewById(R.id.gdpr_message);
        // Spanned text is preferred so that its link spans work with the movement method set
        // below.
        message.setText(mConfig.spannedPolicyText != null ? mConfig.spannedPolicyText : mConfig.policyText);
        // Lets taps on link spans in the policy text open them.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) view.findViewById(R.id.gdpr_instructions)).setText(mConfig.instructionText);

        TextView number = (TextView) view.findViewById(R.id.gdpr_dialog_number);
        if (dialogNumber != null) {
            number.setText(dialogNumber);
        } else {
            number.setVisibility(View.GONE);
        }

        ViewGroup checkboxes = (ViewGroup) view.findViewById(R.id.gdpr_checkbox_container);
        // Adds one checkbox per opt-in string. An empty list adds none, leaving only the age check
        // to gate Accept.
        for (String optIn : mConfig.optInText) {
            // Inflated against the container for its layout params but not attached, then added
            // explicitly below.
            CheckBox box = (CheckBox) inflater.inflate(R.layout.gdpr_checkbox, checkboxes, false);
            box.setText(optIn);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateAcceptButton();
                }
            });
            checkboxes.addView(box);
            mOptInBoxes.add(box);
        }

        View ageContainer = view.findViewById(R.id.gdpr_age_verification_container);
        // When age verification is off, the whole container is hidden and mYearButton stays null.
        // updateAcceptButton then skips the age check, so it never reads that button.
        if (mConfig.config.ageVerification) {
            ((TextView) view.findViewById(R.id.gdpr_minimal_age_verification_text)).setText(mConfig.minimalAgeVerificationText);
            mYearButton = (Button) view.findViewById(R.id.gdpr_year_button);
            mYearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentYear = new DateUtils().getCurrentYear();
                    // The picker opens on the year picked before, or on the current year the first
                    // time.
                    new YearPickerDialog().showYearPicker(getActivity(), mBirthYear != 0 ? mBirthYear : currentYear, new YearPickerDialog.YearPickerCallback() {
                        @Override
                        public void onYearPicked(int year) {
                            mBirthYear = year;
                            mYearButton.setText(Integer.toString(year));
                            // Each pick re-evaluates Accept, so choosing a younger year can
                            // disable it again.
                            updateAcceptButton();
                        }
                    });
                }
            });
        } else {
            ageContainer.setVisibility(View.GONE);
        }

        mAcceptButton = (Button) view.findViewById(R.id.gdpr_accept_button);
        mAcceptButton.setText(mConfig.acceptButtonText);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postAnswer("gdpr_policy_accepted");
            }
        });

        Button declineButton = (Button) view.findViewById(R.id.gdpr_decline_button);
        // With no decline text the button is hidden, and accept is the only answer the player can
        // give.
        if (!bfgTextUtils.isEmpty(mConfig.declineButtonText)) {
            declineButton.setText(mConfig.declineButtonText);
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postAnswer("gdpr_policy_declined");
                }
            });
        } else {
            declineButton.setVisibility(View.GONE);
        }

        // Sets the initial state. If any checkbox exists or age is required, Accept starts
        // disabled; with neither, it starts enabled.
        updateAcceptButton();
        // Posted from onCreateView, so each time the view is recreated the notification is posted
        // again.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_policy_shown", mConfig.id), 0);
        return view;
    }

    /**
     * Only whole years are compared, not birthdays. If the current year is Y and minimalAge is 16,
     * then Y-16 gives 16 and passes, while Y-15 gives 15 and keeps Accept disabled.
     */
    private void updateAcceptButton() {
        boolean enabled = true;
        for (CheckBox box : mOptInBoxes) {
            // Once a box is unchecked, enabled stays false for the rest of the loop.
            enabled = enabled && box.isChecked();
        }
        if (mConfig.config.ageVerification) {
            enabled = enabled && mBirthYear != 0
                    && new DateUtils().getCurrentYear() - mBirthYear >= mConfig.config.minimalAge;
        }
        mAcceptButton.setEnabled(enabled);
    }

    private void postAnswer(String notificationName) {
        Bundle answer = new Bundle();
        answer.putString("policy_id", mConfig.id);
        // Copies the controls into an ArrayList so a Serializable list type goes into the bundle.
        answer.putSerializable("controls", new ArrayList<>(mConfig.controls));
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(notificationName, answer), 0);
    }
}

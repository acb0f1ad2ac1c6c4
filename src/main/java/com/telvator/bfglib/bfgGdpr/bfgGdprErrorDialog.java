/*
 * Builds the error dialog from its layout, sizing the inner panel with getLayoutSize. The title
 * and message come from the serialized string arguments gdpr_error_dialog_title and
 * gdpr_error_dialog_message. Pressing the accept button posts
 * bfgGdprDialogHost.FINISH_DIALOG_NOTIFICATION with no object.
 */
package com.telvator.bfglib.bfgGdpr;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;

/**
 * Tells the player why the policies could not be shown; OK closes the consent host.
 */
public class bfgGdprErrorDialog extends bfgGdprBaseDialog {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gdpr_error_dialog, container, false);
        Point size = getLayoutSize(400, 200, 280, 240);
        // The Point's x and y become the panel's width and height.
        view.findViewById(R.id.gdpr_inner_layout).setLayoutParams(new LinearLayout.LayoutParams(size.x, size.y));

        ((TextView) view.findViewById(R.id.gdpr_title)).setText((String) getArguments().getSerializable("gdpr_error_dialog_title"));
        ((TextView) view.findViewById(R.id.gdpr_message)).setText((String) getArguments().getSerializable("gdpr_error_dialog_message"));
        view.findViewById(R.id.gdpr_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only posts the notification; nothing here dismisses the dialog, so
                // closing depends on the observer of that name.
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgGdprDialogHost.FINISH_DIALOG_NOTIFICATION, null), 0);
            }
        });
        return view;
    }
}

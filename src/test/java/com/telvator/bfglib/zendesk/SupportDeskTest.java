/*
 * Drives the support contact form end to end. Each test starts the SDK on a bare fragment
 * activity, opens the support landing page, clicks through to the contact form, fills its rows and
 * presses send. send returns the alert's message, or null when the form was accepted; tickets are
 * then read back from the request provider, whose last entry is the newest. The tests cover a
 * ticket with an attachment, the validation alerts, and a resend carrying one custom field after
 * the provider's ticket fields are narrowed to that id.
 */
package com.telvator.bfglib.zendesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import zendesk.support.CustomField;
import zendesk.support.Request;
import zendesk.support.RequestProvider;
import zendesk.support.Support;
import zendesk.support.requestlist.RequestListActivity;

@RunWith(RobolectricTestRunner.class)
public class SupportDeskTest {
    /**
     * The single ticket field id the third test lets the provider accept; the resent ticket must
     * carry exactly this id.
     */
    private static final long NAME_FIELD = 43687650899092L;

    private Activity mGame;

    @Before
    public void startSdk() {
        // setup runs the activity through create, start and resume, so it can start the support
        // screens.
        mGame = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        bfgManager.initializeWithActivity(mGame, null);
        // Runs the work that initialisation posted to the main looper before any test touches the
        // SDK.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Robolectric only records started intents, so the helper builds each recorded intent into a
     * real activity: the landing page first, then the contact form.
     */
    private ZendeskContactUsActivity openContactForm() {
        ((bfgManagerInternal) bfgManager.sharedInstance()).showSupport();
        Intent landing = shadowOf(mGame).getNextStartedActivity();
        ZendeskLandingActivity page = Robolectric.buildActivity(ZendeskLandingActivity.class, landing).setup().get();
        page.findViewById(R.id.contactButton).performClick();
        return Robolectric.buildActivity(ZendeskContactUsActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    /**
     * Each form row is a container with its own field_entry child: the row id picks the container
     * and the shared id picks its input.
     */
    private static void type(Activity form, int row, String text) {
        ((EditText) form.findViewById(row).findViewById(R.id.field_entry)).setText(text);
    }

    private static void fill(Activity form, String email, int yearsAgo) {
        type(form, R.id.name_field, "Ann");
        type(form, R.id.email_field, email);
        type(form, R.id.subject_field, "Lost gems");
        type(form, R.id.description_field, "They are gone");
        // Birth year is picked from a list dialog, not typed. The item at index yearsAgo is
        // clicked: the tests pass with 30 and are refused with 12.
        form.findViewById(R.id.birth_year_field).findViewById(R.id.field_entry).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(yearsAgo);
        ShadowLooper.idleMainLooper();
    }

    /** Sends the form; returns the message of the alert it shows, or null when none is left showing. */
    private static String send(Activity form) {
        // Clears the recorded dialogs, so an alert left from an earlier send is not taken for this
        // one.
        ShadowAlertDialog.reset();
        form.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A progress dialog counts as "no alert" only when it is no longer showing, which the
        // assertion checks; null is treated the same way.
        if (alert == null || alert instanceof ProgressDialog) {
            assertFalse(alert != null && alert.isShowing());
            return null;
        }
        return shadowOf(alert).getMessage().toString();
    }

    private static Request lastTicket() {
        List<Request> requests = Support.INSTANCE.provider().requestProvider().getRequests();
        // Assumes at least one request exists; an empty list would throw here.
        return requests.get(requests.size() - 1);
    }

    @Test
    public void aFilledFormWithAnAttachmentBecomesATicketAndOpensTheRequestList() throws Exception {
        ZendeskContactUsActivity form = openContactForm();
        fill(form, "Ann@Example.com", 30);

        File photo = new File(form.getFilesDir(), "photo.png");
        // Three bytes are enough, since only the file name is checked.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        form.findViewById(R.id.attachments_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        // Answers the picker with the file's URI, as if the user had chosen it.
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        LinearLayout attachments = form.findViewById(R.id.attachments_container);
        // The attachment row appears asynchronously, so this polls up to 250 times, about 5
        // seconds, idling the looper each time.
        for (int i = 0; i < 250 && attachments.getChildCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("photo.png", ((TextView) attachments.getChildAt(0).findViewById(R.id.filename)).getText().toString());
        // Opening the picker again and closing it without a choice keeps the attachment.
        form.findViewById(R.id.attachments_button).performClick();
        // A cancelled result carries no data intent, and the earlier attachment must survive it.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertNull(send(form));
        Request ticket = lastTicket();
        assertEquals("Lost gems", ticket.getSubject());
        // The mixed-case email typed into the form is stored lowercased.
        assertEquals("ann@example.com", ticket.getRequesterEmail());
        assertEquals("photo.png", ticket.getAttachments().get(0).name);
        // The first custom field carries the typed name.
        assertEquals("Ann", ticket.getCustomFields().get(0).getValue());
        assertTrue(form.isFinishing());
        assertEquals(RequestListActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFormRefusesEmptyFieldsBadEmailsAndChildren() {
        ZendeskContactUsActivity form = openContactForm();
        int tickets = Support.INSTANCE.provider().requestProvider().getRequests().size();
        // An untouched form is refused with the empty-field alert.
        assertEquals(form.getString(R.string.empty_field_error_dialogue), send(form));

        // An address with no top-level domain is refused as invalid.
        fill(form, "ann@example", 30);
        assertEquals(form.getString(R.string.invalid_email_warning), send(form));

        fill(form, "ann@example.com", 12);
        // Index 12 in the birth year list is refused as under age, and the size check confirms no
        // ticket was created.
        assertEquals(form.getString(R.string.coppa_failure_dialogue), send(form));
        assertEquals(tickets, Support.INSTANCE.provider().requestProvider().getRequests().size());
        // Accepting the under-age alert closes the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
    }

    @Test
    public void aTicketRefusedForItsFieldsIsSentAgainWithTheNameAlone() {
        ZendeskContactUsActivity form = openContactForm();
        fill(form, "ann@example.com", 30);
        RequestProvider desk = Support.INSTANCE.provider().requestProvider();
        desk.setTicketFields(Collections.singleton(NAME_FIELD));
        // Support.INSTANCE is shared across tests, so the finally block restores the empty field
        // set even if send fails.
        try {
            assertNull(send(form));
        } finally {
            desk.setTicketFields(Collections.<Long>emptySet());
        }
        List<CustomField> fields = lastTicket().getCustomFields();
        // After the resend, only the one accepted field remains on the ticket.
        assertEquals(1, fields.size());
        assertEquals(NAME_FIELD, (long) fields.get(0).getId());
    }
}

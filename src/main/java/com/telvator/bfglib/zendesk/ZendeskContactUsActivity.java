/*
 * Presents a contact form, checks it, and files it as a Zendesk support request, with device and
 * game metadata attached as custom fields. onCreate registers the photo picker, makes sure a
 * Zendesk identity exists, and builds the attachment handler when the Support provider store is
 * available, then wires the views. The send button runs validateFields, then updateIdentity, then
 * sendFeedback. sendFeedback and its error callback share mShouldRetrySubmission, so each
 * validated press of send gets at most one automatic resubmission. mCurrentFocusedContainerId is
 * written by the touch, editor-action and year-picker handlers and read in onResume to put the
 * keyboard back on the last row; picked images flow through the handler, which calls
 * onAttachmentsAdded to redraw the list.
 */
package com.telvator.bfglib.zendesk;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.DateUtils;
import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgutils.bfgViewUtils.YearPickerDialog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.CreateRequest;
import zendesk.support.CustomField;
import zendesk.support.ProviderStore;
import zendesk.support.Request;
import zendesk.support.RequestProvider;
import zendesk.support.Support;
import zendesk.support.UploadProvider;
import zendesk.support.requestlist.RequestListActivity;

/**
 * Acts as the loading-indicator owner through showLoadingIndicator and dismissLoadingIndicator,
 * and as the attachment listener through onAttachmentsAdded.
 */
public class ZendeskContactUsActivity extends AppCompatActivity implements LoadingIndicatorOwner, AttachmentListener
{
	private static final String TAG = "ZendeskContactUsActivity";

	// Contact Us form entry fields
	private EditText mNameField;
	private EditText mEmailField;
	private EditText mSubjectField;
	private EditText mDescriptionField;
	private EditText mBirthYearField;
	/**
	 * Holds the selected birth year as a decimal string. It starts at the current year and is
	 * parsed back with Integer.parseInt both when the picker opens and during the age check.
	 */
	private String mBirthYear;

	// View Containers for a single Contact Us Form row
	private View mNameFieldContainer;
	private View mEmailFieldContainer;
	private View mSubjectFieldContainer;
	private View mDescriptionFieldContainer;
	private View mBirthYearFieldContainer;
	private LinearLayout mAttachmentContainer;

	/**
	 * A value of -1 means no row should get focus. Otherwise it holds a row container id such as
	 * R.id.name_field, which requestCurrentFocus resolves to that row's field_entry.
	 */
	private int mCurrentFocusedContainerId; // Keep track of the last field that had keyboard focus

	private ProgressDialog mLoadingIndicator;
	/**
	 * validateFields sets this and the first error callback clears it, which limits each send to
	 * one automatic resubmission.
	 */
	private boolean mShouldRetrySubmission = false;
	/**
	 * Stays null when Support returns no provider store. In that case the attachment button is
	 * hidden and no upload tokens are put on the request.
	 */
	private ZendeskImageAttachmentHandler attachmentHandler = null;

	// Image Picker variables
	private ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher;

	/* --------------------------------
		Standard Activity Lifecycle
	-------------------------------- */

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Initialize the photo picker contract
		photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), new ActivityResultCallback<List<Uri>>() {
			@Override
			public void onActivityResult(List<Uri> uris) {
				// An empty result, such as a cancelled picker, keeps the current attachments. Any
				// non-empty selection replaces them, because the old ones are cleared before the
				// new URIs are handed over.
				if (attachmentHandler != null && !uris.isEmpty())
				{
					attachmentHandler.clearAttachments();
					attachmentHandler.onImagesSelected(uris);
				}
			}
		});

		// The launcher is registered above, before super.onCreate. AndroidX requires
		// registerForActivityResult to run before the activity is STARTED, so it cannot move into
		// a click handler.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zendesk_contact_us_layout);

		// If no identity is set yet, an anonymous one is created here, and the same check is
		// repeated in onResume. updateIdentity later rebuilds it with the submitted email.
		Identity identity = Zendesk.INSTANCE.getIdentity();
		if (identity == null) {
			ZendeskManager.authenticateAnonymousUser();
		}

		ProviderStore providerStore = Support.INSTANCE.provider();
		if (providerStore != null)
		{
			// Init the attachment handler and add ourselves as a listener
			UploadProvider uploadProvider = providerStore.uploadProvider();
			// Registering as listener is what makes the handler call onAttachmentsAdded after
			// images are processed.
			attachmentHandler = new ZendeskImageAttachmentHandler(this, uploadProvider, getApplicationContext());
			attachmentHandler.setListener(this);
		}

		// Views are wired only after attachmentHandler is decided, because initializeViews hides
		// the attachment button when it is null.
		initializeViews();
	}

	private void initializeViews()
	{
		mNameFieldContainer = findViewById(R.id.name_field);
		mEmailFieldContainer = findViewById(R.id.email_field);
		mBirthYearFieldContainer = findViewById(R.id.birth_year_field);
		mSubjectFieldContainer = findViewById(R.id.subject_field);
		mDescriptionFieldContainer = findViewById(R.id.description_field);
		// Each row container is its own copy of a row layout holding a field_label and a
		// field_entry. That is why the same two ids are later looked up inside each container.
		mAttachmentContainer = (LinearLayout)findViewById(R.id.attachments_container);

		TextView coppaMessage = (TextView)findViewById(R.id.legal_coppa_message);
		if (coppaMessage != null) {
			coppaMessage.setTypeface(bfgViewUtil.getMontserratMediumTypeface(this));
		}

		ImageButton backButton = (ImageButton)findViewById(R.id.back_button);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bfgAppUtils.finishActivity(ZendeskContactUsActivity.this);
				}
			});
		}

		ImageButton attachmentButton = (ImageButton)findViewById(R.id.attachments_button);
		if (attachmentButton != null)
		{
			if (attachmentHandler != null)
			{
				attachmentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The request allows both images and videos. The selected URIs arrive in
						// the callback registered in onCreate.
						photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
														.setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
														.build());
					}
				});
			}
			else
			{
				attachmentButton.setVisibility(View.GONE);
			}
		}

		ImageButton sendButton = (ImageButton)findViewById(R.id.send_button);
		if (sendButton != null) {
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSendButtonClicked();
				}
			});
		}

		initializeContactUsRows();
	}

	private void onSendButtonClicked()
	{
		if (validateFields()) {
			// Show the loading indicator and update the anonymous identity with the provided email
			showLoadingIndicator();
			// The email is trimmed and lowercased, so input with surrounding spaces or mixed case
			// reaches the identity in one normalized form, the same form saved after a successful
			// send.
			String lowercaseEmail = mEmailField.getText().toString().trim().toLowerCase();
			updateIdentity(lowercaseEmail);
			// Passing false makes the first attempt carry the full metadata field list.
			sendFeedback(false);
		}
	}

	/**
	 * Runs its checks in a fixed order and stops at the first failure, each with its own alert:
	 * connectivity, then empty required fields, then email format, then the age rule. It returns
	 * true only when all of them pass.
	 */
	private boolean validateFields() {

		// Sets the one-retry allowance for the submission that follows.
		mShouldRetrySubmission = true;
		bfgKeyboardUtils.hideSoftKeyboard(this);
		// Resetting focus to -1 means that when the activity resumes after an alert,
		// requestCurrentFocus keeps the keyboard hidden instead of reopening it.
		mCurrentFocusedContainerId = -1;
		DateUtils dateUtils = new DateUtils();
		int currentYear = dateUtils.getCurrentYear();

		// A connectivity result of 0 stops the send with the no-connection alert before any field
		// is read.
		if (bfgConnectivity.connectivityForInternetConnection() == 0)
		{
			bfgAlertUtils.showCustomAlert(getResources().getString(R.string.error_header), getResources().getString(R.string.no_connection), null, this);
			return false;
		}
		else if ((mNameField == null || bfgTextUtils.isEmpty(mNameField.getText().toString().trim()))
				|| (mEmailField == null || bfgTextUtils.isEmpty(mEmailField.getText().toString().trim()))
				|| (mSubjectField == null || bfgTextUtils.isEmpty(mSubjectField.getText().toString().trim()))
				|| (mDescriptionField == null || bfgTextUtils.isEmpty(mDescriptionField.getText().toString().trim())))
		{
			// A missing entry view counts the same as an empty one. Birth year is not checked here
			// because it always holds a year.
			bfgAlertUtils.showGenericErrorAlert(getResources().getString(R.string.empty_field_error_dialogue), null, this);
			return false;
		}
		else if (!Patterns.EMAIL_ADDRESS.matcher(mEmailField.getText().toString().trim()).matches())
		{
			// Matches the trimmed text against the platform Patterns.EMAIL_ADDRESS pattern.
			// Lowercasing happens later, in onSendButtonClicked.
			bfgAlertUtils.showGenericErrorAlert(getString(R.string.invalid_email_warning), null, this);
			return false;
		} else if ((currentYear - Integer.parseInt(mBirthYear)) <= 13) {

			// Age is taken as the current year minus the birth year, and a difference of 13 or
			// less is rejected. If the current year is Y, picking Y-13 fails and Y-14 passes. The
			// default birth year is the current year (difference 0), so the user must pick a year
			// to get through. Dismissing this alert closes the whole activity.
			DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onCoppaDialogDismissed();
				}
			};
			bfgAlertUtils.showCustomAlert(getResources().getString(R.string.error_header), getResources().getString(R.string.coppa_failure_dialogue), dialogOnClickListener, this);
			return false;

		}

		return true;
	}

	/* --------------------------------------------------------------
		Initialization and generation of the "Contact Us" Elements
	-------------------------------------------------------------- */

	private void initializeContactUsRows()
	{
		// Initialize the labels for each field
		setContactUsFieldLabel(mNameFieldContainer, getResources().getString(R.string.name_label));
		setContactUsFieldLabel(mEmailFieldContainer, getResources().getString(R.string.email_label));
		setContactUsFieldLabel(mBirthYearFieldContainer, getResources().getString(R.string.pick_birth_year_title));
		setContactUsFieldLabel(mSubjectFieldContainer, getResources().getString(R.string.subject_label));
		setContactUsFieldLabel(mDescriptionFieldContainer, getResources().getString(R.string.description_label));
		// Entry fields are set up after the labels. Both rely on the containers found in
		// initializeViews.
		initializeContactUsEntryFields();
	}

	/**
	 * Appends a colon to the label text, so "Name" is shown as "Name:". A null container or a row
	 * without a label is skipped.
	 */
	private void setContactUsFieldLabel(View view, String name)
	{
		// Set the label for one of the dynamic fields per the name parameter
		if (view != null)
		{
			TextView fieldLabel = (TextView)view.findViewById(R.id.field_label);
			if (fieldLabel != null) {
				fieldLabel.setText(name.concat(":"));
			}
		}
	}

	/**
	 * Each row's editor action names the row to move to next: name to email, email to birth year,
	 * subject to description. The description row gets no editor action listener because it takes
	 * multi-line text.
	 */
	private void initializeContactUsEntryFields() {
		// Grab the entry fields and set them up

		mNameField = (EditText)mNameFieldContainer.findViewById(R.id.field_entry);
		mEmailField = (EditText)mEmailFieldContainer.findViewById(R.id.field_entry);
		mBirthYearField = (EditText) mBirthYearFieldContainer.findViewById(R.id.field_entry);
		mSubjectField = (EditText)mSubjectFieldContainer.findViewById(R.id.field_entry);
		mDescriptionField = (EditText)mDescriptionFieldContainer.findViewById(R.id.field_entry);

		if (mNameField != null) {
			mNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mNameField.setOnTouchListener(generateCustomFieldTouchListener(R.id.name_field));
			mNameField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.email_field));
		}

		if (mEmailField != null) {
			// Prefills the email saved after the last successful submission, or an empty string
			// the first time.
			String lastEmail = bfgSettings.getString("help_center_last_used_email", "");
			mEmailField.setText(lastEmail);
			mEmailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mEmailField.setOnTouchListener(generateCustomFieldTouchListener(R.id.email_field));
			mEmailField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.birth_year_field));
		}

		// Set up birth year picker
		if (mBirthYearField != null) {
			// Set the birth year to current year in case the user doesn't select anything in the year picker
			if (bfgTextUtils.isEmpty(mBirthYear)) {
				// Storing digits from the current year keeps the later Integer.parseInt calls
				// working before the user picks anything.
				mBirthYear = Integer.toString(new DateUtils().getCurrentYear());
			}
			mBirthYearField.setText(mBirthYear);
			// The birth year field behaves as a button: it shows a drop-down arrow, is not
			// focusable, has no cursor, and opens the year picker on click, seeded with the
			// current selection.
			mBirthYearField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
			mBirthYearField.setFocusable(false);
			mBirthYearField.setClickable(true);
			mBirthYearField.setCursorVisible(false);
			mBirthYearField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YearPickerDialog yearPickerDialog = new YearPickerDialog();
					yearPickerDialog.showYearPicker(ZendeskContactUsActivity.this, Integer.parseInt(mBirthYear), new YearPickerDialog.YearPickerCallback() {
						@Override
						public void onYearPicked(int year) {
							// The picked year replaces the stored string and the shown text, then
							// focus moves on to the subject row.
							mBirthYear = String.valueOf(year);
							mBirthYearField.setText(mBirthYear);
							onYearPickerDismissed();
						}
					});
				}
			});
		}

		if (mSubjectField != null) {
			mSubjectField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mSubjectField.setOnTouchListener(generateCustomFieldTouchListener(R.id.subject_field));
			mSubjectField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.description_field));
		}

		if (mDescriptionField != null)
		{
			// Gives the description full width and a layout weight of 1 within its parent.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1
			);
			mDescriptionField.setLayoutParams(layoutParams);
			mDescriptionField.setOnTouchListener(generateCustomFieldTouchListener(R.id.description_field));
			mDescriptionField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
	}

	/* --------------------------------
		BFG Activity Compatibility
	-------------------------------- */

	@Override
	public void onResume() {
		super.onResume();

		bfgManagerInternal.setIsShowingNonBfgActivity(true);

		// Make sure there is an identity, falling back to an anonymous one
		Identity identity = Zendesk.INSTANCE.getIdentity();
		if (identity == null) {
			ZendeskManager.authenticateAnonymousUser();
		}

		// Puts focus and the keyboard back on the last row the user touched or moved to; with -1
		// the keyboard stays hidden.
		requestCurrentFocus();
	}

	/* --------------------------------
		Internal logic
	-------------------------------- */

	private void updateIdentity(String email) {
		bfgLog.d(TAG, "Updating existing anonymous identity with an email address");
		Identity identity = Zendesk.INSTANCE.getIdentity();
		// Only an anonymous identity is rebuilt. The new one carries the submitted email and keeps
		// the previous name when that name is non-empty. Any other identity type is left as it is
		// and only logged.
		if (identity instanceof AnonymousIdentity)
		{
			AnonymousIdentity anonymousIdentity = (AnonymousIdentity)identity;
			AnonymousIdentity.Builder builder = new AnonymousIdentity.Builder();
			builder.withEmailIdentifier(email);
			if (StringUtils.hasLength(anonymousIdentity.getName())) {
				builder.withNameIdentifier(anonymousIdentity.getName());
			}
			// The identity is replaced, not edited: the newly built one is installed in place of
			// the old.
			Zendesk.INSTANCE.setIdentity(builder.build());
		}
		else
		{
			bfgLog.d(TAG, "No valid identity found ");
		}
	}

	/**
	 * Grab all custom data for the feedback submission and actually subsequently submit it to Zendesk,
	 * along with the hidden set of metadata fields.
	 */
	private void sendFeedback(boolean dropCustomFields)
	{
		CreateRequest request = new CreateRequest();

		// With dropCustomFields true, only the name custom field is sent. This reduced form is the
		// retry after a 422 response, so a rejected metadata field cannot block the ticket.
		if (dropCustomFields)
		{
			List<CustomField> customFields = new ArrayList<CustomField>();
			customFields.add(new CustomField(43687650899092L, mNameField.getText().toString().trim()));
			request.setCustomFields(customFields);
		}
		else
		{
			request.setCustomFields(getCustomFieldData());
		}

		request.setDescription(mDescriptionField.getText().toString().trim());
		request.setSubject(mSubjectField.getText().toString().trim());
		// The same fixed ticket form id is used on every attempt, whether full or reduced.
		request.setTicketFormId(43763980055060L);

		if (attachmentHandler != null)
		{
			// Upload tokens come from the handler, so attachments that were removed through their
			// row are not sent.
			request.setAttachments(attachmentHandler.getUploadTokens());
		}

		ProviderStore providerStore = Support.INSTANCE.provider();
		if (providerStore != null)
		{
			RequestProvider requestProvider = providerStore.requestProvider();
			requestProvider.createRequest(request, new ZendeskCallback<Request>() {
				@Override
				public void onSuccess(Request request) {
					bfgLog.d(TAG, "Feedback submitted successfully");
					// On success, the lowercased email is saved so the next form opens prefilled.
					// The activity is then finished and the request list is opened from it.
					bfgSettings.set("help_center_last_used_email", mEmailField.getText().toString().trim().toLowerCase());
					dismissLoadingIndicator();
					bfgAppUtils.finishActivity(ZendeskContactUsActivity.this);
					RequestListActivity.builder().show(ZendeskContactUsActivity.this);
					// Sets the flag back, though validateFields sets it again before the next send
					// anyway.
					mShouldRetrySubmission = true;
				}

				@Override
				public void onError(ErrorResponse errorResponse) {

					// The flag is read and cleared before any retry goes out, so the retried
					// call's own error callback sees false and shows the alert instead of retrying
					// again. Example: a first error with 422 leads to sendFeedback(true); if that
					// also fails, shouldRetry is false, the indicator is dismissed and the generic
					// alert is shown.
					boolean shouldRetry = mShouldRetrySubmission;
					mShouldRetrySubmission = false;

					if ((errorResponse != null)) {

						int errorStatus = errorResponse.getStatus();

						// A null reason becomes an empty string so the log and payload hold text.
						// errorBody is always the localized generic message, not a body from the
						// server.
						String reason = errorResponse.getReason() == null ? "" : errorResponse.getReason();
						String errorBody = getResources().getString(R.string.zendesk_generic_submission_error);
						bfgLog.e(TAG, "Error occurred while submitting feedback: \n" +
										"Error Status: " + errorStatus + "\n" +
									  "Error Reason: " + reason + "\n" +
								      "Error Body: " + errorBody);

						if (shouldRetry)
						{
							// INVALID CUSTOM FIELD ID, remove them and try again
							if (errorStatus == 422) {
								bfgLog.w(TAG, "Invalid custom feedback fields - removing and retrying");
								sendFeedback(true);
							} else {
								logZendeskSubmissionError(errorStatus, reason, errorBody);
								sendFeedback(false);
							}
						}
						else
						{
							dismissLoadingIndicator();
							bfgAlertUtils.showGenericErrorAlert(getResources().getString(R.string.generic_error_dialogue), null, ZendeskContactUsActivity.this);
						}
					}
					else {

						// Without an ErrorResponse there is no status to inspect, so only the
						// generic description is reported, and a retry always resends the full
						// field set.
						logZendeskSubmissionError(getResources().getString(R.string.zendesk_generic_submission_error));

						if (shouldRetry)
						{
							sendFeedback(false);
						}
						else
						{
							dismissLoadingIndicator();
							bfgAlertUtils.showGenericErrorAlert(getResources().getString(R.string.generic_error_dialogue), null, ZendeskContactUsActivity.this);
						}
					}
				}
			});
		} else {

			// With no provider store nothing is sent. The indicator shown in onSendButtonClicked
			// is dismissed and a generic alert is shown.
			dismissLoadingIndicator();
			bfgAlertUtils.showGenericErrorAlert(getResources().getString(R.string.generic_error_dialogue), null, this);
		}
	}

	/**
	 * Used when no ErrorResponse exists; it reports only a description under the shared
	 * "zendeskError" event.
	 */
	private void logZendeskSubmissionError(String errorDescription) {
		Hashtable<String, Object> payload = new Hashtable<String, Object>();
		payload.put("errorDescription", errorDescription);
		bfgReporting.sharedInstance().logGenericError("zendeskError", payload);
	}

	/**
	 * Used when a status is available; it adds the numeric code and the server reason to the same
	 * "zendeskError" event.
	 */
	private void logZendeskSubmissionError(int errorCode, String errorReason, String errorDescription) {
		Hashtable<String, Object> payload = new Hashtable<String, Object>();
		payload.put("errorCode", errorCode);
		payload.put("zendeskErrorResponse", errorReason);
		payload.put("errorDescription", errorDescription);
		bfgReporting.sharedInstance().logGenericError("zendeskError", payload);
	}

	private View.OnTouchListener generateCustomFieldTouchListener(final int containerId)
	{
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Records the touched row's container id. Returning false lets the touch carry on
				// to the field's normal focus and cursor handling.
				mCurrentFocusedContainerId = containerId;
				return false;
			}
		};
	}

	private TextView.OnEditorActionListener generateCustomFieldEditorActionListener(final int nextFieldId)
	{
		return new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Moves on either a Tab key or the IME Next action. Other actions and ordinary
				// moves return false, so the system still handles focus. Only the jump into the
				// birth year row is consumed, because that field cannot take focus and opens the
				// picker through performClick instead.
				if( (event!= null && event.getKeyCode() == KeyEvent.KEYCODE_TAB) || actionId == EditorInfo.IME_ACTION_NEXT)
				{
					mCurrentFocusedContainerId = nextFieldId;

					// Simulate clicking on the birth year field if requested
					if ((mCurrentFocusedContainerId == R.id.birth_year_field) && (mBirthYearField != null))
					{
						mBirthYearField.performClick();
						return true;
					}
				}
				return false;
			}
		};
	}

	private void requestCurrentFocus()
	{
		if (mCurrentFocusedContainerId < 0)
		{
			// Default back to no keyboard visible
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		else
		{
			View view = findViewById(mCurrentFocusedContainerId);
			if (view != null)
			{
				EditText field = (EditText)view.findViewById(R.id.field_entry);
				if (field != null)
				{
					boolean shouldShow = true;
					// The birth year row never gets the keyboard, since its field is not focusable
					// and is set only through the picker.
					if (mCurrentFocusedContainerId == R.id.birth_year_field) {
						shouldShow = false;
					}

					if (shouldShow) {
						field.requestFocus();
						bfgKeyboardUtils.showSoftKeyboard(this);
					}
				}
			}
		}
	}

	/**
	 * Builds the full metadata list. The name comes first, then identifiers, session, OS, device,
	 * app version, install time and plugin values. Optional entries are added only when present,
	 * and the game's custom data goes last. Every value is sent as a string.
	 */
	private List<CustomField> getCustomFieldData() {

		Float amountSpent = bfgGameReporting.sharedInstance().getPlayerSpend();
		String lastLevelPlayed = bfgGameReporting.sharedInstance().getLastLevelPlayed();
		String bigfishUid = String.valueOf(bfgUtils.uid());
		String sessionId = bfgSettings.getString("session_id", "");
		// Stored longs are divided to give decimal strings: a session_duration of 90000 gives
		// "1.5" and a game_playtime of 5400 gives "1.5". Missing keys give "0.0".
		String sessionDuration = String.valueOf(bfgSettings.getLong("session_duration", 0L) / 60000.0);
		String gamePlaytime = String.valueOf(bfgSettings.getLong("game_playtime", 0L) / 3600.0);

		Date firstLaunchDateTime = new Date(bfgTimeManager.sharedInstance().getFirstLaunchDateTime());

		List<CustomField> customFieldList = new ArrayList();

		// NAME
		customFieldList.add(new CustomField(43687650899092L, mNameField.getText().toString().trim()));

		// Add the rest of the metadata fields
		customFieldList.add(new CustomField(43720181179284L, bfgRave.sharedInstance().currentRaveId()));
		customFieldList.add(new CustomField(43739356402964L, sessionId));
		customFieldList.add(new CustomField(43739416064532L, "android " + Build.VERSION.RELEASE));
		customFieldList.add(new CustomField(43758956811156L, Build.MODEL));
		customFieldList.add(new CustomField(43758996113300L, bfgUtils.getAppVersionName()));
		customFieldList.add(new CustomField(43685798455828L, bigfishUid));
		// The first-launch timestamp is wrapped in a Date and formatted with
		// ZendeskConst.BFG_INSTALL_TIME_FORMAT.
		customFieldList.add(new CustomField(43759379708564L, ZendeskConst.BFG_INSTALL_TIME_FORMAT.format(firstLaunchDateTime)));

		// Include the amount spent only if it is known
		if (amountSpent != null) {
			// A null spend is left out of the list entirely rather than sent as a placeholder.
			customFieldList.add(new CustomField(43759341344020L, Float.toString(amountSpent)));
		}

		customFieldList.add(new CustomField(43759397031572L, bfgRave.sharedInstance().getCurrentAuthenticatedPlugin()));

		// An empty or missing last-level value is skipped.
		if (!bfgTextUtils.isEmpty(lastLevelPlayed))
		{
			customFieldList.add(new CustomField(43759501044500L, lastLevelPlayed));
		}

		customFieldList.add(new CustomField(43759501044500L, sessionDuration));
		customFieldList.add(new CustomField(43759499380372L, gamePlaytime));

		// Entries from the game's custom data map are appended after the built-in ones, keyed
		// directly by their Long field ids. A null map adds nothing.
		Map<Long, String> customData = bfgGameReporting.sharedInstance().getCustomData();
		if (customData != null) {
            for (Map.Entry<Long, String> entry : customData.entrySet()) {
            		customFieldList.add(new CustomField(entry.getKey(), entry.getValue()));
            }
        }

		return customFieldList;
	}

	// Perform any logic required after the user has dismissed the year picker dialog
	private void onYearPickerDismissed() {

		// Focus moves to the subject row only when that field exists. requestCurrentFocus then
		// shows the keyboard there.
		if (mSubjectField != null) {
			mCurrentFocusedContainerId = R.id.subject_field;
			requestCurrentFocus();
		}
	}

	private void onCoppaDialogDismissed() {
		// Runs when the age alert is dismissed, so a failed age check ends the form without
		// sending.
		bfgAppUtils.finishActivity(ZendeskContactUsActivity.this);
	}

	/* --------------------------------
		Loading Indicator
	---------------------------------- */

	@Override
	public void showLoadingIndicator() {
		// The dialog is created once and reused. It is not cancelable, so back cannot dismiss it
		// while a request is in flight, and its window background is made transparent.
		if (mLoadingIndicator == null) {
			mLoadingIndicator = new ProgressDialog(this);
			mLoadingIndicator.setCancelable(false);
			if (mLoadingIndicator.getWindow() != null) {
				mLoadingIndicator.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		}
		mLoadingIndicator.show();
		// The custom progress layout is applied after show() on every call, on the same dialog
		// instance.
		mLoadingIndicator.setContentView(R.layout.bfg_transparent_progress_bar);
	}

	@Override
	public void dismissLoadingIndicator() {
		if (mLoadingIndicator != null && mLoadingIndicator.isShowing()) {
			mLoadingIndicator.dismiss();
		}

		// The keyboard is hidden whenever loading ends, on failure paths as well as success.
		bfgKeyboardUtils.hideSoftKeyboard(this);
	}

	/* --------------------------------
		Attachments
	-------------------------------- */

	@Override
    public void onAttachmentsAdded()
	{
		// Clear any existing views from the attachment container, and re-create them
		mAttachmentContainer.removeAllViews();
		// Rebuilds every row from the handler's full selection instead of adding only new ones.
		// This listener is registered only on the handler created in onCreate, so calls from it
		// come with attachmentHandler set.
		for (ZendeskImageAttachmentHandler.Attachment attachment : attachmentHandler.getSelectedImages())
		{
			LayoutInflater inflater = getLayoutInflater();
			// Inflated without a parent and then attached by addView below.
			View attachmentEntry = inflater.inflate(R.layout.inc_contact_us_attachment, null);

			TextView textView = (TextView)attachmentEntry.findViewById(R.id.filename);
			textView.setText(attachment.getName());

			ImageView removeButton = (ImageView)attachmentEntry.findViewById(R.id.remove_button);
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Removing a row drops its view and tells the handler to forget that
					// attachment by name, which keeps its token out of the next request.
					mAttachmentContainer.removeView(attachmentEntry);
					attachmentHandler.removeAttachment(attachment.getName());
				}
			});

			mAttachmentContainer.addView(attachmentEntry);
		}
	}
}

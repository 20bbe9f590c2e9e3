/*
 * Collects a feedback description and, depending on the feedback type stored in AppSettings, the
 * user's name and email, then sends them as a FeedbackRequest through the Dispatcher. The submit
 * menu item runs submitFeedback, which validates the input, disables the visible fields and shows
 * progress. The answer arrives as a broadcast with the TicketResponseAction action, which the base
 * class receives while the activity is resumed and passes to onServiceResult. On success it either
 * finishes with a toast, when opened for feedback only, or replaces this screen with
 * ConversationActivity for the new ticket. On failure it re-enables the form and the submit item.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralrolor.mobihelp.FeedbackType;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.service.dispatcher.Dispatcher;
import com.ralrolor.mobihelp.service.model.FeedbackRequest;
import com.ralrolor.mobihelp.service.model.ServiceResult;
import com.ralrolor.mobihelp.util.AppSettings;
import com.ralrolor.mobihelp.util.MobihelpUtils;
import com.ralrolor.mobihelp.util.TextSanitizer;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends FreshActionBarActivity {

	private AutoCompleteTextView emailField;
	private EditText nameField;
	private EditText descriptionField;
	private ProgressBar progressBar;
	private String savedEmail;
	private String savedName;
	private String feedbackText;
	/**
	 * Set by validateFields when it returns false and read right after by showFieldError; it is
	 * not cleared on success.
	 */
	private int pendingErrorCode;
	private AppSettings preferences;
	private FeedbackType feedbackType;
	/**
	 * Set in onCreate when the intent carries DIRECT_FEEDBACK_ONLY.
	 */
	private boolean directFeedbackOnly = false;

	/**
	 * Maps validation codes to a field error and focus: 1001 and 1003 mark the email field, 1002
	 * the description and 1004 the name. Any other code does nothing.
	 */
	private void showFieldError(int code) {

		switch (code) {
		case 1001:
			String emailNotPresent = getResources().getString(
					R.string.mobihelp_error_email_not_present);

			// Display the error to the user with proper message
			emailField.setError(emailNotPresent);

			// Modify the focus
			emailField.requestFocus();
			break;

		case 1002:
			String descriptionEmpty = getResources().getString(
					R.string.mobihelp_error_description_not_present);

			// Display the error to the user with proper message
			descriptionField.setError(descriptionEmpty);

			// Modify focus
			descriptionField.requestFocus();
			break;

		case 1003:
			String invalidEmailText = getResources().getString(
					R.string.mobihelp_error_email_not_valid);

			// Display the error to the user with proper message
			emailField.setError(invalidEmailText);

			// Modify focus
			emailField.requestFocus();
			break;

		case 1004:
			// Display the error to the user with proper message
			String namextEmpty = getResources().getString(
					R.string.mobihelp_error_name_not_present);

			nameField.setError(namextEmpty);

			// Modify focus
			nameField.requestFocus();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in a fixed order and the first failure wins: empty description 1002, then missing
	 * required email 1001, then missing required name 1004, then a non-empty email failing
	 * Patterns.EMAIL_ADDRESS 1003. For NAME_REQUIRED with name Ann and email foo, the first three
	 * checks pass and foo fails the pattern, giving 1003. An empty or null email always passes the
	 * format check.
	 */
	private boolean validateFields(String email, String name, String description) {
		boolean result = false;
		boolean isEmailMandatory = (feedbackType == FeedbackType.NAME_AND_EMAIL_REQUIRED);
		boolean isNameMandatory = (feedbackType == FeedbackType.NAME_AND_EMAIL_REQUIRED || feedbackType == FeedbackType.NAME_REQUIRED);

		if (description != null && description.length() > 0) {
			if (isEmailMandatory && (email == null || email.length() <= 0)) {
				pendingErrorCode = 1001;
			} else if (isNameMandatory && (name == null || name.length() <= 0)) {
				pendingErrorCode = 1004;
			} else if (email == null
					|| email.length() <= 0
					|| (email != null && email.length() > 0 && Patterns.EMAIL_ADDRESS
							.matcher(email).matches())) {
				result = true;
			} else {
				pendingErrorCode = 1003;
			}

		} else {
			pendingErrorCode = 1002;
		}

		return result;

	}

	/**
	 * Touches only visible fields, so fields hidden by setupFields keep their state; enableFields
	 * mirrors this.
	 */
	private void disableFields() {
		if (descriptionField != null
				&& descriptionField.getVisibility() == View.VISIBLE)
			descriptionField.setEnabled(false);

		if (emailField != null
				&& emailField.getVisibility() == View.VISIBLE)
			emailField.setEnabled(false);

		if (nameField != null
				&& nameField.getVisibility() == View.VISIBLE)
			nameField.setEnabled(false);
	}

	private void enableFields() {
		if (descriptionField != null
				&& descriptionField.getVisibility() == View.VISIBLE)
			descriptionField.setEnabled(true);

		if (emailField != null
				&& emailField.getVisibility() == View.VISIBLE)
			emailField.setEnabled(true);

		if (nameField != null
				&& nameField.getVisibility() == View.VISIBLE)
			nameField.setEnabled(true);
	}

	private void bindViews() {

		emailField = (AutoCompleteTextView) findViewById(R.id.mobihelp_feedback_email);
		nameField = (EditText) findViewById(R.id.mobihelp_feedback_name);
		descriptionField = (EditText) findViewById(R.id.mobihelp_feedback_problem_description);
		progressBar = (ProgressBar) findViewById(R.id.mobihelp_feedback_progressbar);
	}

	/**
	 * Returns true only when a request was dispatched. With no connection or a disabled app it
	 * returns false, and on invalid input it shows the field error and returns false. Name and
	 * email come from saved settings first, and from the form only when the saved value is empty.
	 */
	private boolean submitFeedback() {

		boolean isSubmitting = false;
		if (MobihelpUtils.checkConnection(this, true)) {
			if (preferences.isAppDisabled()) {
				MobihelpUtils.showAppDisabledMessage(this);
				return false;
			}

			// Clears errors left from an earlier attempt.
			emailField.setError(null);
			nameField.setError(null);
			descriptionField.setError(null);
			String email = null;
			String name = null;
			// Get the values from the fields

			feedbackText = descriptionField.getText().toString();

			// Sanitize the feedbackText
			feedbackText = TextSanitizer.sanitize(feedbackText).trim();

			// For ANONYMOUS, name and email stay null. validateFields accepts null for both
			// because neither is required, and every later use sits behind the same type check.
			if (feedbackType != FeedbackType.ANONYMOUS) {
				name = preferences.getUserName();
				if (name.isEmpty()) {
					// Read name from field
					name = nameField.getText().toString().trim();
				}
			}

			if (feedbackType != FeedbackType.ANONYMOUS) {
				email = preferences.getUserEmail();
				if (email.isEmpty()) {
					// Read email from field
					email = emailField.getText().toString().trim();
				}
			}

			if (validateFields(email, name, feedbackText)) {
				// Disable all the input fields and show the progress bar
				disableFields();
				progressBar.setVisibility(View.VISIBLE);

				if (feedbackType != FeedbackType.ANONYMOUS) {
					// Cache name and email for auto selection later
					if (preferences.getUserName().isEmpty() && !name.isEmpty()) {
						preferences.setUserName(name);
					}
					if (preferences.getUserEmail().isEmpty() && !email.isEmpty()) {
						preferences.setUserEmail(email);
					}
				}

				// Request Data
				FeedbackRequest feedbackRequest = new FeedbackRequest();
				if (feedbackType != FeedbackType.ANONYMOUS) {
					if (!name.isEmpty())
						feedbackRequest.setName(name);

					if (!email.isEmpty())
						feedbackRequest.setEmail(email);
				}

				// The subject is the first 80 characters plus ... when the text is longer. A
				// 100-character text gives 80 plus ..., 83 in all; a 50-character text is used
				// whole.
				String subject = "Feedback ";
				if (feedbackText != null) {
					int substringLength = (feedbackText.length() > 80 ? 80
							: feedbackText.length());
					subject = feedbackText.substring(0, substringLength);
					if (feedbackText.length() > 80)
						subject += "...";
				}
				feedbackRequest.setSubject(subject);
				feedbackRequest.setDescription(feedbackText);

				// Send request for Processing to Dispatcher
				Dispatcher.dispatch(this, feedbackRequest);

				isSubmitting = true;
			} else {
				showFieldError(pendingErrorCode);
			}
		}
		return isSubmitting;
	}

	private void setupFields() {
		savedEmail = preferences.getUserEmail();
		savedName = preferences.getUserName();
		// Enum.valueOf throws IllegalArgumentException if the stored text names no FeedbackType;
		// NAME_AND_EMAIL_REQUIRED is used when nothing is stored.
		feedbackType = FeedbackType.valueOf(preferences.getString(
				"FEEDBACK_TYPE",
				FeedbackType.NAME_AND_EMAIL_REQUIRED.name()));

		if (feedbackType == FeedbackType.ANONYMOUS) {
			emailField.setVisibility(View.GONE);
			nameField.setVisibility(View.GONE);
		} else {
			// Email is marked required only for NAME_AND_EMAIL_REQUIRED, and name for that type
			// and NAME_REQUIRED; other types get the optional suffix.
			if (feedbackType == FeedbackType.NAME_AND_EMAIL_REQUIRED) {
				emailField.setHint(emailField.getHint()
						+ getResources().getString(
								R.string.mobihelp_hint_required_field));
			} else {
				emailField.setHint(emailField.getHint()
						+ getResources().getString(
								R.string.mobihelp_hint_optional_field));
			}

			if (feedbackType == FeedbackType.NAME_AND_EMAIL_REQUIRED
					|| feedbackType == FeedbackType.NAME_REQUIRED) {
				nameField.setHint(nameField.getHint()
						+ getResources().getString(
								R.string.mobihelp_hint_required_field));
			} else {
				nameField.setHint(nameField.getHint()
						+ getResources().getString(
								R.string.mobihelp_hint_optional_field));
			}

			// A saved value hides its field, because submitFeedback then takes the value from
			// settings.
			if (!savedEmail.isEmpty()) {
				emailField.setVisibility(View.GONE);
			}

			if (!savedName.isEmpty()) {
				nameField.setVisibility(View.GONE);
			}

			// Account emails are offered as suggestions only while the email field is still shown.
			if (emailField.getVisibility() == View.VISIBLE) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_dropdown_item,
						MobihelpUtils.getAccountEmails(this));
				emailField.setAdapter(adapter);
			}
		}

	}

	@Override
	protected void onServiceResult(Context context, Intent mIntent) {
		// Read the service result
		ServiceResult serviceResult = mIntent.getExtras().getParcelable(
				"MobihelpServiceResult");

		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.INVISIBLE);
		}

		// Status 0 is handled as success. Any other status shows the failure toast, re-enables the
		// form and rebuilds the menu, so onCreateOptionsMenu makes submit visible again.
		if (serviceResult.getStatus() == 0) {
			if (directFeedbackOnly) {
				// Show a toast message and finish activity
				Toast.makeText(context, R.string.mobihelp_message_request_succeded, Toast.LENGTH_LONG)
						.show();
				finish();
			} else {
				Intent conversationIntent = new Intent(this,
						ConversationActivity.class);

				JSONObject ticketData = serviceResult.getData();

				Log.d("MOBIHELP",
						"Broadcast Received with result data "
								+ serviceResult.getData().toString());

				// All three keys are needed because ConversationActivity reads the ticket only
				// when all are present. A missing key is only logged, which leaves this screen
				// open with its fields disabled.
				try {
					conversationIntent.putExtra("ticket_id",
							ticketData.getString("ticket_id"));
					conversationIntent.putExtra("ticket_desc",
							ticketData.getString("ticket_desc"));
					conversationIntent.putExtra("tickt_time",
							ticketData.getString("tickt_time"));

					finish();
					startActivity(conversationIntent);
				} catch (JSONException e) {
					Log.e("MOBIHELP", "Exception occured", e);
				}

			}
		} else {
			Toast.makeText(context, R.string.mobihelp_message_request_failed, Toast.LENGTH_LONG).show();
			enableFields();
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	protected String[] getActionNames() {
		// The base class registers a receiver for this action in onResume and unregisters it in
		// onPause, so results are handled only while the activity is resumed.
		return new String[] { "com.ralrolor.mobihelp.actions.TicketResponseAction" };
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = new AppSettings(this);
		if (preferences.isAppDisabled()) {
			MobihelpUtils.showAppDisabledMessage(this);
			finish();
		}

		setContentView(R.layout.mobihelp_activity_feedback);
		MobihelpUtils.setupActionBar(this,
				R.string.mobihelp_activity_title_feedback);
		MobihelpUtils.setupWindow(this);

		bindViews();

		Intent intent = getIntent();
		// Prefills the description and puts the cursor at its end.
		if (intent.hasExtra("ticket_desc")) {
			String feedbackContent = intent.getStringExtra("ticket_desc");
			// Prefill the description field
			descriptionField.setText(feedbackContent);
			descriptionField.setSelection(feedbackContent.length());
		}

		if (intent.hasExtra("DIRECT_FEEDBACK_ONLY")) {
			// Show feedback only screen
			this.directFeedbackOnly = true;
			getSupportActionBar().setTitle(
					R.string.mobihelp_activity_title_feedback_only);
		}
		// Runs after bindViews because it reads and hides the bound fields.
		setupFields();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the optionsMenu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.mobihelp_feedback, menu);
		MenuItem submitMenuItem = menu
				.findItem(R.id.mobihelp_menu_item_submit);
		submitMenuItem.setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			if (NavUtils.getParentActivityName(this) == null) {
				super.onBackPressed();
			} else {
				NavUtils.navigateUpFromSameTask(this);
			}
			return true;
		} else if (item.getItemId() == R.id.mobihelp_menu_item_submit) {
			// Send the form
			MobihelpUtils.hideKeyboard(this, descriptionField.getWindowToken());
			boolean isSubmitting = submitFeedback();

			// Hiding the item blocks a second send; a failure result restores it through
			// supportInvalidateOptionsMenu.
			if (isSubmitting) {
				item.setVisible(false);
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

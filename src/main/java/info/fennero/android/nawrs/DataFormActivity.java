/*
 * Loads one data form over the account's connection in LoadFormTask, lays its fields out as views
 * in showForm, and submits the entered values in SubmitTask. The form comes from one of three
 * sources chosen by the intent extras: the in-band registration form, a room's configuration form
 * when "muc" is set, or the first stage of an ad-hoc command. inputs and inputFields are filled
 * together by showForm and read together by answer, which builds the answer form from the loaded
 * form. Both tasks report failures as text in resultView, and the submit button stays disabled
 * until a form is shown and while a submission runs.
 */
package info.fennero.android.nawrs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import info.fennero.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Registration;
import other.melody.xmpp.Form;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.FormField;
import other.melody.xmpp.commands.AdHocCommandManager;
import other.melody.xmpp.commands.AdHocCommandNote;
import other.melody.xmpp.commands.RemoteCommand;

/**
 * Shows an XEP-0004 data form and submits it, over the connection of the "account" extra.
 * With "regnew" it is the server's in-band registration form (XEP-0077) for "jid": submitting it
 * creates the account. With "comndx" it runs the ad-hoc command "node" on "jid" (XEP-0050) and
 * shows the command's form; submitting completes the command and shows its result.
 */
public class DataFormActivity extends Activity {

	/**
	 * Milliseconds request waits for the reply to one IQ before it reports no response.
	 */
	private static final long REPLY_TIMEOUT = 10000;

	/**
	 * Account key passed to MelodyService.getConnection; without it no connection is found and
	 * both tasks report not connected.
	 */
	private String account;
	private String jid;
	private String node;
	/**
	 * True when the "regnew" extra is set; it takes precedence over the room and command paths in
	 * both tasks.
	 */
	private boolean registration;
	/** The room whose configuration form is shown (extras muc=true, group=room jid), else null. */
	private String room;
	/**
	 * The form last loaded; answer builds its answer form from this one, not from a result form
	 * shown later.
	 */
	private Form form;
	/**
	 * Set only on the command path; notes and the command's completion read it.
	 */
	private RemoteCommand command;
	/**
	 * Parallel lists: the view at index i holds the answer to the field at index i, so they are
	 * cleared and appended together.
	 */
	private final List<View> inputs = new ArrayList<View>();
	private final List<FormField> inputFields = new ArrayList<FormField>();
	private LinearLayout fieldsLayout;
	private TextView instructionsView;
	private TextView resultView;
	private Button submitButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_form);
		account = getIntent().getStringExtra("account");
		jid = getIntent().getStringExtra("jid");
		node = getIntent().getStringExtra("node");
		registration = getIntent().getBooleanExtra("regnew", false);
		// The room is taken only when "muc" is true; otherwise a "group" extra is ignored and the
		// command path can be used.
		room = getIntent().getBooleanExtra("muc", false) ? getIntent().getStringExtra("group") : null;
		String name = getIntent().getStringExtra("name");
		((TextView) findViewById(R.id.form_title)).setText(name != null ? name
				: getString(registration ? R.string.new_account : R.string.app_name));
		instructionsView = (TextView) findViewById(R.id.form_instructions);
		fieldsLayout = (LinearLayout) findViewById(R.id.form_fields);
		resultView = (TextView) findViewById(R.id.form_result);
		submitButton = (Button) findViewById(R.id.form_submit);
		// Submitting needs a loaded form, so the button waits until LoadFormTask has shown one.
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		findViewById(R.id.form_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Loading happens off the main thread because it waits for network replies.
		new LoadFormTask().execute();
	}

	private XMPPConnection getConnection() {
		MelodyService service = MelodyService.getInstance();
		// Null when the service is not running or no account was passed; callers treat null as not
		// connected.
		return service == null || account == null ? null : service.getConnection(account);
	}

	/** Sends the IQ and waits for its reply; a missing reply or an error reply throws. */
	private static Packet request(XMPPConnection connection, IQ iq) throws XMPPException {
		// The collector is created before sending, so a reply that arrives at once is still caught
		// by its packet id.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		connection.sendPacket(iq);
		Packet reply = collector.nextResult(REPLY_TIMEOUT);
		// Cancelling removes the collector from the connection, whether or not a reply came.
		collector.cancel();
		if (reply == null) {
			// A timeout and an error reply both become exceptions, so callers handle them in one
			// catch.
			throw new XMPPException(new org.jivesoftware.smack.XMPPException("No response from the server."));
		}
		if (reply.getError() != null) {
			throw new XMPPException(new org.jivesoftware.smack.XMPPException(reply.getError()));
		}
		return reply;
	}

	/** Fetches the form: the registration form, or the first stage of the command. */
	private class LoadFormTask extends AsyncTask<Void, Void, String> {
		@Override
		public String doInBackground(Void... params) {
			XMPPConnection connection = getConnection();
			// Only the connection is checked here, not the login; a request on an unauthenticated
			// stream fails in the catch.
			if (connection == null || !connection.isConnected()) {
				return getString(R.string.notconnectedtotheprogram);
			}
			try {
				if (registration) {
					Registration get = new Registration();
					get.setType(IQ.Type.GET);
					get.setTo(jid);
					// The form is read from the reply of the registration query addressed to jid.
					form = Form.getFormFrom(request(connection, get));
				} else if (room != null) {
					form = new MultiUserChat(connection, room).getConfigurationForm();
				} else {
					command = AdHocCommandManager.getAddHocCommandsManager(connection).getRemoteCommand(jid, node);
					// Executing runs the command's first stage; its reply may or may not carry a
					// form.
					command.execute();
					form = command.getForm();
				}
				return null;
			} catch (XMPPException e) {
				// The message becomes the text onPostExecute shows in resultView.
				return e.getMessage();
			}
		}

		@Override
		public void onPostExecute(String error) {
			if (error != null) {
				resultView.setText(error);
				return;
			}
			// A registration reply without a form gives the try-again text; a command without a
			// form shows its notes.
			if (form == null) {
				// A command that needs no input is done after execute.
				resultView.setText(registration ? getString(R.string.Tryagainlater) : notes());
				return;
			}
			// The loaded form is shown editable, which lets submit read back its inputs.
			showForm(form, true);
			submitButton.setEnabled(true);
		}
	}

	private String notes() {
		StringBuilder text = new StringBuilder();
		if (command != null) {
			// Each note's text goes on its own line; an empty result means the command sent no
			// notes.
			for (AdHocCommandNote note : command.getNotes()) {
				text.append(note.getValue()).append('\n');
			}
		}
		return text.toString().trim();
	}

	/** One view per field: editable ones as inputs, fixed and result fields as text. */
	private void showForm(Form shown, boolean editable) {
		// Clearing the views and both lists first keeps index i of inputs matched with index i of
		// inputFields.
		fieldsLayout.removeAllViews();
		inputs.clear();
		inputFields.clear();
		StringBuilder heading = new StringBuilder();
		if (shown.getTitle() != null) {
			heading.append(shown.getTitle()).append('\n');
		}
		if (shown.getInstructions() != null) {
			heading.append(shown.getInstructions());
		}
		// Title and instructions share one view, title first; with neither the view is left empty.
		instructionsView.setText(heading.toString().trim());
		for (Iterator<FormField> it = shown.getFields(); it.hasNext(); ) {
			FormField field = it.next();
			String type = field.getType();
			// Hidden fields get no view and no input.
			if (FormField.TYPE_HIDDEN.equals(type)) {
				continue;
			}
			List<String> values = new ArrayList<String>();
			for (Iterator<String> v = field.getValues(); v.hasNext(); ) {
				values.add(v.next());
			}
			String label = field.getLabel() != null ? field.getLabel() : field.getVariable();
			// Fixed fields, fields without a variable, and every field of a read-only form are
			// text only and add nothing to inputs.
			if (FormField.TYPE_FIXED.equals(type) || !editable || field.getVariable() == null) {
				TextView text = new TextView(this);
				// Several values are joined one per line; without a label or variable only the
				// values show.
				text.setText(label == null ? join(values) : label + ": " + join(values));
				fieldsLayout.addView(text);
				continue;
			}
			TextView labelView = new TextView(this);
			// Required fields are marked with an asterisk after the label.
			labelView.setText(field.isRequired() ? label + " *" : label);
			fieldsLayout.addView(labelView);
			View input;
			if (FormField.TYPE_BOOLEAN.equals(type)) {
				CheckBox box = new CheckBox(this);
				// Checked only when the first value is "1" or "true"; no value means unchecked.
				box.setChecked(!values.isEmpty() && ("1".equals(values.get(0)) || "true".equals(values.get(0))));
				input = box;
			} else if (FormField.TYPE_LIST_SINGLE.equals(type)) {
				List<String> labels = new ArrayList<String>();
				List<String> optionValues = new ArrayList<String>();
				for (Iterator<FormField.Option> o = field.getOptions(); o.hasNext(); ) {
					FormField.Option option = o.next();
					optionValues.add(option.getValue());
					labels.add(option.getLabel() != null ? option.getLabel() : option.getValue());
				}
				Spinner spinner = new Spinner(this);
				spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels));
				// The tag keeps the option values in the same order as the shown labels, so answer
				// maps a selected position back to its value.
				spinner.setTag(optionValues);
				// A current value that is not one of the options leaves the spinner on its first
				// entry.
				if (!values.isEmpty() && optionValues.contains(values.get(0))) {
					spinner.setSelection(optionValues.indexOf(values.get(0)));
				}
				input = spinner;
			} else {
				EditText edit = new EditText(this);
				edit.setText(join(values));
				// Private text is masked; the multi types get a multi-line box with one value per
				// line.
				if (FormField.TYPE_TEXT_PRIVATE.equals(type)) {
					edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else if (isMulti(type)) {
					edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					edit.setMinLines(3);
				}
				input = edit;
			}
			fieldsLayout.addView(input);
			inputs.add(input);
			inputFields.add(field);
		}
	}

	/**
	 * The three field types whose values are edited as several lines.
	 */
	private static boolean isMulti(String type) {
		return FormField.TYPE_TEXT_MULTI.equals(type) || FormField.TYPE_LIST_MULTI.equals(type)
				|| FormField.TYPE_JID_MULTI.equals(type);
	}

	/**
	 * Values joined with line breaks, no trailing break; an empty list gives an empty string.
	 */
	private static String join(List<String> values) {
		StringBuilder text = new StringBuilder();
		for (String value : values) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(value);
		}
		return text.toString();
	}

	/** The answer form with the entered values; a required field left empty gives null. */
	@SuppressWarnings("unchecked")
	private Form answer() {
		// The answer form comes from the loaded form, so field variables match those shown.
		Form answer = form.createAnswerForm();
		for (int i = 0; i < inputs.size(); i++) {
			View input = inputs.get(i);
			FormField field = inputFields.get(i);
			String type = field.getType();
			if (input instanceof CheckBox) {
				// A checkbox always answers, checked or not.
				answer.setAnswer(field.getVariable(), ((CheckBox) input).isChecked());
			} else if (input instanceof Spinner) {
				Spinner spinner = (Spinner) input;
				List<String> optionValues = (List<String>) spinner.getTag();
				// A spinner with no options, or with nothing selected, leaves its field
				// unanswered.
				if (spinner.getSelectedItemPosition() >= 0 && !optionValues.isEmpty()) {
					answer.setAnswer(field.getVariable(),
							Arrays.asList(optionValues.get(spinner.getSelectedItemPosition())));
				}
			} else {
				EditText edit = (EditText) input;
				String text = edit.getText().toString();
				// Text that is blank after trimming stops the submission for a required field and
				// is skipped for an optional one.
				if (text.trim().length() == 0) {
					if (field.isRequired()) {
						edit.setError(getString(R.string.Requiredfield));
						return null;
					}
					continue;
				}
				try {
					// A text-multi answer is one string with its line breaks; list and jid fields take one value per line.
					if (isMulti(type) && !FormField.TYPE_TEXT_MULTI.equals(type)) {
						// A list or jid field splits into values at each line break: "a\nb"
						// answers ["a", "b"].
						answer.setAnswer(field.getVariable(), Arrays.asList(text.split("\n")));
					} else {
						answer.setAnswer(field.getVariable(), text);
					}
				} catch (IllegalArgumentException untypedField) {
					// A field without a type takes no answer.
				}
			}
		}
		// Fields never shown as inputs are left as createAnswerForm made them.
		return answer;
	}

	private void submit() {
		final Form answer = answer();
		// A null answer means a required field is empty; its error is already shown and nothing is
		// sent.
		if (answer == null) {
			return;
		}
		// The button is disabled while the submission runs, so a second tap cannot send the form
		// twice.
		submitButton.setEnabled(false);
		new SubmitTask().execute(answer);
	}

	/** Registers the account, or completes the command; null means done. */
	private class SubmitTask extends AsyncTask<Form, Void, String> {
		@Override
		public String doInBackground(Form... params) {
			XMPPConnection connection = getConnection();
			if (connection == null || !connection.isConnected()) {
				return getString(R.string.notconnectedtotheprogram);
			}
			try {
				if (registration) {
					Registration set = new Registration();
					set.setType(IQ.Type.SET);
					set.setTo(jid);
					// The answer travels as a data form extension inside a registration set
					// request, and request waits for its reply.
					set.addExtension(params[0].getDataFormToSend());
					request(connection, set);
				} else if (room != null) {
					// The answer form is sent as the room's new configuration.
					new MultiUserChat(connection, room).sendConfigurationForm(params[0]);
				} else {
					// Completing sends the answers as the command's final stage; the reply may
					// carry notes or a result form.
					command.complete(params[0]);
				}
				return null;
			} catch (XMPPException e) {
				return e.getMessage();
			}
		}

		@Override
		public void onPostExecute(String error) {
			if (error != null) {
				resultView.setText(error);
				// On failure the button is enabled again, so the same answers can be sent once
				// more.
				submitButton.setEnabled(true);
				return;
			}
			if (registration) {
				Toast.makeText(DataFormActivity.this, R.string.Accountcreated, Toast.LENGTH_LONG).show();
				// RESULT_OK lets the screen that started the registration know the account exists.
				setResult(RESULT_OK);
				finish();
				return;
			}
			if (room != null) {
				// A room configuration sent gives only the done text; the form stays on screen.
				resultView.setText(R.string.Commanddone);
				return;
			}
			// A command may answer with a result form; most just end with notes.
			Form result = command.getForm();
			if (result != null) {
				// The result form is shown read-only, so none of its fields become inputs.
				showForm(result, false);
			} else {
				fieldsLayout.removeAllViews();
			}
			String notes = notes();
			// Notes from the command are shown when present, else the done text.
			resultView.setText(notes.length() > 0 ? notes : getString(R.string.Commanddone));
		}
	}
}

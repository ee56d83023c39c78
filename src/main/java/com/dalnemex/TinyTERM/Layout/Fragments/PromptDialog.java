package com.dalnemex.tinyterm.Layout.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dalnemex.libtt.R;

import java.util.EnumSet;
import java.util.Locale;

/**
 * A dialog with an optional title, message, input box, switch and up to two buttons, as the flags
 * say. Any button closes the dialog and reports the button, the input text and the switch to the
 * event handler. The back button only reports to onBackButton; the handler decides whether to
 * dismiss. The input text and cursor are kept between openings of the same instance.
 */
public class PromptDialog {

	public enum Flags {
		DIALOG_SHOW_TITLE,
		DIALOG_SHOW_MESSAGE,
		DIALOG_SHOW_INPUT_BOX,
		DIALOG_SHOW_SWITCH,
		DIALOG_SHOW_POSITIVE_BUTTON,
		DIALOG_SHOW_NEGATIVE_BUTTON
	}

	/**
	 * YES is the positive button, NO the negative one.
	 */
	public enum DialogButton {
		YES,
		NO
	}

	public interface EventHandler {
		public void onUserAction(PromptDialogResult result);
		public void onBackButton(PromptDialog dialog);
	}

	public static class PromptDialogResult {
		private final PromptDialog mDialog;
		private final DialogButton mButton;
		private final String mInputText;
		private final boolean mSwitchChecked;

		PromptDialogResult(PromptDialog dialog, DialogButton button, String inputText, boolean switchChecked) {
			mDialog = dialog;
			mButton = button;
			mInputText = inputText;
			mSwitchChecked = switchChecked;
		}

		public DialogButton getButtonPressed() {
			return mButton;
		}

		public String getInputText() {
			return mInputText;
		}

		public boolean getSwitchState() {
			return mSwitchChecked;
		}

		public PromptDialog getDialog() {
			return mDialog;
		}
	}

	/**
	 * Only keeps the activity: LCS creates its dialog while the activity is being constructed.
	 */
	PromptDialog(Activity activity) {
		mActivity = activity;
	}

	public void setFlags(EnumSet<Flags> flags) {
		mFlags = EnumSet.copyOf(flags);
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTitle(Context context, int resId, Object... args) {
		mTitle = format(context, resId, args);
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setMessage(Context context, int resId, Object... args) {
		mMessage = format(context, resId, args);
	}

	public void setPromptPositiveButtonText(String text) {
		mPositiveText = text;
	}

	public void setPromptNegativeButtonText(String text) {
		mNegativeText = text;
	}

	public void setPromptSwitchText(String text) {
		mSwitchText = text;
	}

	public void setPromptInputIsPassword(boolean isPassword) {
		mInputIsPassword = isPassword;
	}

	public void setEventHandler(EventHandler handler) {
		mHandler = handler;
	}

	public String getInputFieldText() {
		return (mInput != null) ? mInput.getText().toString() : mInputText;
	}

	/**
	 * A null text (e.g. a missing bundle entry) is kept as empty text.
	 */
	public void setInputFieldText(String text) {
		mInputText = (text != null) ? text : "";
		if (mInput != null) {
			mInput.setText(mInputText);
		}
	}

	public int getInputFieldCursor() {
		return (mInput != null) ? mInput.getSelectionStart() : mInputCursor;
	}

	public void setInputFieldCursor(int position) {
		mInputCursor = position;
		if (mInput != null) {
			mInput.setSelection(clampCursor(position, mInput.getText().length()));
		}
	}

	/**
	 * Builds and shows the dialog on the UI thread; an open one of this instance is closed first.
	 */
	public void open() {
		dismiss();

		View content = LayoutInflater.from(mActivity).inflate(R.layout.fragment_prompt_dialog, null);
		final EditText input = (EditText) content.findViewById(R.id.promt_input);
		final Switch toggle = (Switch) content.findViewById(R.id.prompt_switch);
		View switchContainer = content.findViewById(R.id.prompt_switch_container);

		if (mFlags.contains(Flags.DIALOG_SHOW_INPUT_BOX)) {
			input.setVisibility(View.VISIBLE);
			if (mInputIsPassword) {
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			input.setText(mInputText);
			input.setSelection(clampCursor(mInputCursor, mInputText.length()));
			mInput = input;
		} else {
			input.setVisibility(View.GONE);
		}

		if (mFlags.contains(Flags.DIALOG_SHOW_SWITCH)) {
			switchContainer.setVisibility(View.VISIBLE);
			((TextView) content.findViewById(R.id.prompt_switch_label)).setText(mSwitchText);
		} else {
			switchContainer.setVisibility(View.GONE);
		}

		PromptAlertDialog dialog = new PromptAlertDialog(mActivity);
		if (mFlags.contains(Flags.DIALOG_SHOW_TITLE)) {
			dialog.setTitle(mTitle);
		}
		if (mFlags.contains(Flags.DIALOG_SHOW_MESSAGE)) {
			dialog.setMessage(mMessage);
		}
		// A message-only dialog gets no view, so no empty band shows under the message.
		if (mFlags.contains(Flags.DIALOG_SHOW_INPUT_BOX) || mFlags.contains(Flags.DIALOG_SHOW_SWITCH)) {
			dialog.setView(content);
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				DialogButton button = (which == DialogInterface.BUTTON_POSITIVE) ? DialogButton.YES : DialogButton.NO;
				String text = input.getText().toString();
				if (mHandler != null) {
					mHandler.onUserAction(new PromptDialogResult(PromptDialog.this, button, text, toggle.isChecked()));
				}
			}
		};
		if (mFlags.contains(Flags.DIALOG_SHOW_POSITIVE_BUTTON)) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveText, listener);
		}
		if (mFlags.contains(Flags.DIALOG_SHOW_NEGATIVE_BUTTON)) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeText, listener);
		}
		dialog.setCancelable(false);

		final EditText shownInput = mInput;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface di) {
				// A button closed it: keep what was typed for the next opening of this instance.
				if (shownInput != null && shownInput == mInput) {
					keepInput();
				}
			}
		});

		mDialog = dialog;
		dialog.show();
	}

	public void dismiss() {
		keepInput();
		if (mDialog != null) {
			AlertDialog dialog = mDialog;
			mDialog = null;
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	private void keepInput() {
		if (mInput != null) {
			mInputText = mInput.getText().toString();
			mInputCursor = mInput.getSelectionStart();
			mInput = null;
		}
	}

	private static String format(Context context, int resId, Object... args) {
		String text = context.getResources().getString(resId);
		return (args.length > 0) ? String.format(Locale.US, text, args) : text;
	}

	private static int clampCursor(int position, int length) {
		return Math.max(0, Math.min(position, length));
	}

	/**
	 * Hands the back button to the event handler instead of cancelling.
	 */
	private class PromptAlertDialog extends AlertDialog {
		PromptAlertDialog(Context context) {
			super(context);
		}

		@Override
		public void onBackPressed() {
			if (mHandler != null) {
				mHandler.onBackButton(PromptDialog.this);
			}
		}
	}

	private final Activity mActivity;
	private EnumSet<Flags> mFlags = EnumSet.noneOf(Flags.class);
	private String mTitle = "";
	private String mMessage = "";
	private String mPositiveText = "OK";
	private String mNegativeText = "Cancel";
	private String mSwitchText = "";
	private boolean mInputIsPassword = false;
	private String mInputText = "";
	private int mInputCursor = 0;
	private EventHandler mHandler;
	private EditText mInput;
	private AlertDialog mDialog;
}

package com.dalnemex.tinyterm.Layout;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.dalnemex.tinyterm.Layout.Fragments.PromptDialog;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialogFactory;

import java.util.EnumSet;

/**
 * Provides a convenient way to prompt the user to enter a password and call a handler when the
 * user has completed the dialog with the password as a parameter in the callback.
 *
 */
public class CenPasswordDialog {
	/**
	 * Zero accepts any length, including empty input. Only the confirmation flow checks this
	 * value.
	 */
	private int minLength = 0;
	
	/**
	 * All messages delivered to handlers via callbacks will be of this type.
	 * These reasons will provide the handler with enough information to know why
	 * the dialog failed.
	 */
	public enum Reason {
		/**
		 * The dialog returned a result, but the result did not conform to the
		 * minimum length required.
		 */
		PASSWORD_TOO_SHORT,
		/**
		 * The user cancelled the dialog.
		 */
		CANCELED
	}
	
	/**
	 * Interface to be implemented in order to process a callback from an openPasswordDialog call.
	 * The "onResult" method will be called with the result normally.
	 */
	public interface PasswordDialogResultHandler {
		/**
		 * Called by the mPasswordDialog as soon as the user returns a result.
		 * @param password The password as a string.
		 */
		public void onResult(String password);
		/**
		 * Called by the mPasswordDialog when the dialog is canceled, such as by pushing
		 * the back button(if hardware available and/or not disabled).
		 */
		public void onCancel();
	}
	
	/**
	 * Interface to be implemented in order to process a callback from an openPasswordDialog call.
	 * The "onResult" method will be called with the result and confirmation strings.
	 */
	public interface ConfirmDialogResultHandler {
		/**
		 * Called by the mPasswordDialog as soon as the user returns a result.
		 * @param result The password string chosen by the user.
		 * @param confirmation The confirmation string(the value entered by the user when they were
		 * prompted to confirm the password.
		 */
		public void onResult(String result, String confirmation);
		/**
		 * Called by the mPasswordDialog when the dialog failed for whatever reason.
		 */
		public void onFailed(Reason reason);
	}

	
	/**
	 * Constructs a new CenPasswordDialog object with the calling activity context.
	 * @param activityContext The context of the calling activity.
	 */
	public CenPasswordDialog(Activity activityContext) {
		// Only one of the two contexts is set per instance; createDialog uses whichever is
		// non-null.
		mActivityContext = activityContext;
	}
	
	/**
	 * Constructs a new CenPasswordDialog object with the calling activity context.
	 * @param fragmentActivityContext The context of the calling activity.
	 */
	public CenPasswordDialog(FragmentActivity fragmentActivityContext) {
		// Only the FragmentActivity field is set here; the Activity field stays null.
		mFragmentActivityContext = fragmentActivityContext;
	}
	
	/**
	 * Sets the minimum length allowable for a password; shorter passwords are reported as
	 * PASSWORD_TOO_SHORT.
	 * @param minLength The minimum length for password.
	 */
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}
	
	/**
	 * Gets the minimum length allowable for a password.
	 * @return an integer value.
	 */
	public int getMinLength() {
		return minLength;
	}
	
	/**
	 * Opens a minimal password dialog with cancel and OK buttons, an input box
	 * and the title "Enter Password".
	 * @param handler The handler to be called back with a result or cancel method call.
	 */
	public void openPasswordDialog(final PasswordDialogResultHandler handler) {
		// With a null handler no dialog is opened.
		if (handler != null) {
			PromptDialog passPrompt = createPasswordDialog("Enter Password", new PromptDialog.EventHandler() {
				@Override
				public void onUserAction(PromptDialog.PromptDialogResult result) {
					// Any button other than YES is reported as a cancel, the same as the back
					// button.
					if (result.getButtonPressed() == PromptDialog.DialogButton.YES) {
						handler.onResult(result.getInputText());
					} else {
						handler.onCancel();
					}
				}
				
				@Override
				public void onBackButton(PromptDialog dialog) {
					handler.onCancel();
				}
			});
			
			passPrompt.open();
		}
	}
	
	/**
	 * Opens a password dialog twice: first a minimal dialog with cancel and OK buttons, an input box
	 * and the title "Enter Password". The second dialog is the same but titled "Confirm Password".
	 * If the user passes both dialogs, the password and its confirmation are returned.
	 * If the password is too short or the user cancels either dialog, onFailed is called.
	 * @param handler The handler to be called back with a result, or failed method call.
	 */
	public void openPasswordDialog(final ConfirmDialogResultHandler handler) {
		if (handler != null) {
			PromptDialog passPrompt = createPasswordDialog("Enter Password", new PromptDialog.EventHandler() {
				@Override
				public void onUserAction(final PromptDialog.PromptDialogResult outerResult) {
					if (outerResult.getButtonPressed() == PromptDialog.DialogButton.YES) {
						// The length is checked before the second dialog, so a short password
						// fails without a confirm prompt, e.g. minLength 4 rejects "abc".
						if(outerResult.getInputText().length() < minLength) {
							handler.onFailed(Reason.PASSWORD_TOO_SHORT);
						} else {
							PromptDialog confirmPrompt = createPasswordDialog("Confirm Password", new PromptDialog.EventHandler() {
								@Override
								public void onUserAction(PromptDialog.PromptDialogResult innerResult) {
									if (innerResult.getButtonPressed() == PromptDialog.DialogButton.YES) {
										// Both strings are passed through unchanged; whether they
										// match is for the handler to decide.
										handler.onResult(outerResult.getInputText(), innerResult.getInputText());
									} else {
										handler.onFailed(Reason.CANCELED);
									}
								}

								@Override
								public void onBackButton(PromptDialog dialog) {
									handler.onFailed(Reason.CANCELED);
								}
							});
							
							confirmPrompt.open();
						}
					} else {
						handler.onFailed(Reason.CANCELED);
					}
				}

				@Override
				public void onBackButton(PromptDialog dialog) {
					handler.onFailed(Reason.CANCELED);
				}
			});
			
			passPrompt.open();	
		}
	}
	
	private PromptDialog createDialog() {
		PromptDialog dialog;
		// The Activity context is preferred when both are set; if neither is set a
		// NullPointerException is thrown.
		if(mActivityContext != null) {
			dialog = PromptDialogFactory.create(mActivityContext);
		} else if (mFragmentActivityContext != null) {
			dialog = PromptDialogFactory.create(mFragmentActivityContext);
		} else {
			throw new NullPointerException();
		}
		
		return dialog;
	}
	
	private PromptDialog createPasswordDialog(String title, PromptDialog.EventHandler handler){
		EnumSet<PromptDialog.Flags> flags = EnumSet.of(PromptDialog.Flags.DIALOG_SHOW_TITLE, PromptDialog.Flags.DIALOG_SHOW_INPUT_BOX,
				PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON, PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON);
		PromptDialog prompt = createDialog();
		prompt.setFlags(flags);
		prompt.setTitle(title);
		// Masks the typed characters in both the entry and confirm dialogs.
		prompt.setPromptInputIsPassword(true);
		prompt.setEventHandler(handler);
		
		return prompt;
	}
	
	private Activity mActivityContext;
	private FragmentActivity mFragmentActivityContext;
}

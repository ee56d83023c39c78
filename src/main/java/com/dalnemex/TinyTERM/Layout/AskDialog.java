package com.dalnemex.tinyterm.Layout;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dalnemex.tinyterm.Layout.Fragments.PromptDialog;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialogFactory;

import java.util.EnumSet;
import java.util.Locale;

/**
 * A simple utility class used to prompt the user to answer a yes or no question.
 * The highlight of this class is the ask method which prompts the user to answer the question
 * and halts the calling thread while waiting for the response.
 *
 */
public class AskDialog {

	/**
	 * Enumeration of possible responses when using an AskDialog.
	 */
	public enum Result {
		/**
		 * User answered "Yes"
		 */
		YES,
		/**
		 * User answered "No"
		 */
		NO,
		/**
		 * An error occurred
		 */
		ERROR
	}
	
	/**
	 * Prompts the user with a string formatted from the passed in parameters.
	 * @param context The calling context
	 * @param titleResId The string resource id for the title text
	 * @param fmtResId The string resource id for the message text
	 * @param args Any arguments that need to be passed to string.format
	 * @return YES, NO or ERROR (ERROR if called from the main thread looper)
	 */
	public static Result ask(Activity context, int titleResId, int fmtResId, Object... args) {
		String title = context.getResources().getString(titleResId);
		String fmt = context.getResources().getString(fmtResId);
		// Locale.US keeps number formatting independent of the device locale, e.g. "%.1f" with
		// 1234.5 gives "1234.5", not "1234,5".
		String message = String.format(Locale.US, fmt, args);
		return ask(context, title, message);
	}
	
	/**
	 * Prompts the user with a string formatted from the passed in parameters.
	 * @param context The calling context
	 * @param titleResId The string resource id for the title text
	 * @param messageResId The string resource id for the message text
	 * @return YES, NO or ERROR (ERROR if called from the main thread looper)
	 */
	public static Result ask(Activity context, int titleResId, int messageResId) {
		String title = context.getResources().getString(titleResId);
		String message = context.getResources().getString(messageResId);
		return ask(context, title, message);
	}
	
	/**
	 * Prompts the user with the passed in message.
	 * @param context The calling context
	 * @param title The string for the title text
	 * @param message The string for the message text
	 * @return YES, NO or ERROR (ERROR if called from the main thread looper)
	 */
	public static Result ask(Activity context, final String title, final String message) {
		Result answer;
		// Blocking the main thread would freeze the UI and keep the posted dialog from ever
		// showing, so calls from the main looper return ERROR without prompting.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			answer = Result.ERROR;
		} else {
			// Captured so the dialog callback, which runs on the main thread, can wake this
			// waiting thread.
			final Thread t = Thread.currentThread();
			// This call's own answer, so calls from other threads cannot clobber it.
			final Result[] reply = { Result.ERROR };
			Handler h = new Handler(Looper.getMainLooper());
			// The dialog is built and opened on the main thread while this thread waits below.
			h.post(new Runnable() {
				
				@Override
				public void run() {
					PromptDialog prompt = PromptDialogFactory.create(context);
					EnumSet<PromptDialog.Flags> flags = EnumSet.of(PromptDialog.Flags.DIALOG_SHOW_TITLE,
							PromptDialog.Flags.DIALOG_SHOW_MESSAGE, PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON,
							PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON);
					prompt.setFlags(flags);
					prompt.setTitle(title);
					prompt.setMessage(message);
					prompt.setPromptPositiveButtonText("Yes");
					prompt.setPromptNegativeButtonText("No");
					prompt.setEventHandler(new PromptDialog.EventHandler() {

						@Override
						public void onUserAction(PromptDialog.PromptDialogResult result) {
							// Any button other than YES is reported as NO.
							if (result.getButtonPressed() == PromptDialog.DialogButton.YES) {
								reply[0] = Result.YES;
							} else {
								reply[0] = Result.NO;
							}
							// Storing the answer before the interrupt means it is already set when
							// the waiting thread wakes; the interrupt is what ends the wait.
							t.interrupt();
						}

						@Override
						public void onBackButton(PromptDialog dialog) {
							// Closing the prompt with back answers NO and ends the wait too.
							dialog.dismiss();
							reply[0] = Result.NO;
							t.interrupt();
						}
					});
					prompt.open();
				}
			});
			// Each sleep lasts at most 10 seconds and the loop repeats, so only an interrupt ends
			// the wait, never elapsed time.
			boolean halted = true;
			while (halted) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					halted = false;
				}
			}
			
			answer =  reply[0];
		}
		return answer;
	}
}

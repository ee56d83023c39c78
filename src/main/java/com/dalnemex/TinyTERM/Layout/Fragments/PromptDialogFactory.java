package com.dalnemex.tinyterm.Layout.Fragments;

import android.app.Activity;

/**
 * Creates prompt dialogs for plain and support-library activities alike.
 */
public class PromptDialogFactory {

	/**
	 * Nothing is shown until open() is called, so this may run while the activity is constructed.
	 */
	public static PromptDialog create(Activity activity) {
		return new PromptDialog(activity);
	}
}

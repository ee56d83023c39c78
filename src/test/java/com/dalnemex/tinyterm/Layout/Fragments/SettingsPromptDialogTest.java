/*
 * Drives one PromptDialog through a Robolectric activity to pin down the behaviour the settings
 * prompts depend on. The prompt() helper builds it with the given flags and a handler that appends
 * every callback argument to one shared list, so the list's order is the order the callbacks
 * fired. The test opens the prompt, types and moves the cursor, presses back, cancels with the
 * negative button, and reopens the same instance to check that the input survived.
 */
package com.dalnemex.tinyterm.Layout.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dalnemex.libtt.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the lock password, crash report and license prompts rest on: the input box the flags ask
 * for, the back button left to the handler, the text and cursor kept between openings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPromptDialogTest
{
    /**
     * Filled by the handler in prompt(): a PromptDialogResult for each button action, and the
     * PromptDialog itself for each back press.
     */
    private final List<Object> events = new ArrayList<Object>();

    private PromptDialog prompt(Activity activity, EnumSet<PromptDialog.Flags> flags)
    {
        PromptDialog prompt = PromptDialogFactory.create(activity);
        prompt.setFlags(flags);
        prompt.setTitle("Title");
        prompt.setMessage("Message");
        prompt.setPromptPositiveButtonText("Go");
        prompt.setPromptNegativeButtonText("Stop");
        // Both callbacks write to the same list, so the test can assert on their order as well as
        // on their arguments.
        prompt.setEventHandler(new PromptDialog.EventHandler() {
            @Override
            public void onUserAction(PromptDialog.PromptDialogResult result)
            {
                events.add(result);
            }

            @Override
            public void onBackButton(PromptDialog dialog)
            {
                events.add(dialog);
            }
        });
        return prompt;
    }

    @Test
    public void inputAndCursorKeptAndBackLeftToTheHandler()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PromptDialog prompt = prompt(activity, EnumSet.of(PromptDialog.Flags.DIALOG_SHOW_TITLE,
                PromptDialog.Flags.DIALOG_SHOW_INPUT_BOX, PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON,
                PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON));
        prompt.open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) dialog.findViewById(R.id.promt_input);
        assertEquals(View.VISIBLE, input.getVisibility());
        // Among the flags only DIALOG_SHOW_INPUT_BOX asks for an extra view, so the switch row is
        // expected to stay hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.prompt_switch_container).getVisibility());
        input.setText("abcdef");
        input.setSelection(2);

        // Back must reach onBackButton with the PromptDialog rather than close the window; the
        // handler decides what back does.
        dialog.onBackPressed();
        assertSame(prompt, events.get(0));
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the click's work finish before the result is read at index
        // 1, right after the back-press entry at index 0.
        shadowOf(Looper.getMainLooper()).idle();
        PromptDialog.PromptDialogResult result = (PromptDialog.PromptDialogResult) events.get(1);
        assertEquals(PromptDialog.DialogButton.NO, result.getButtonPressed());
        assertEquals("abcdef", result.getInputText());
        assertSame(prompt, result.getDialog());
        assertFalse(dialog.isShowing());

        // Reopened (as LCS does with its one instance): the text and cursor are still there.
        assertEquals("abcdef", prompt.getInputFieldText());
        assertEquals(2, prompt.getInputFieldCursor());
        // The latest dialog is fetched again after open; its field should be restored from the
        // text and cursor the prompt kept, here cursor 2 in "abcdef".
        prompt.open();
        EditText again = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.promt_input);
        assertEquals("abcdef", again.getText().toString());
        assertEquals(2, again.getSelectionStart());
    }
}

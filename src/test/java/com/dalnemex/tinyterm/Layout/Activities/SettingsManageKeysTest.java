/*
 * Drives the ManageKeys activity under Robolectric. Each step fills fields or clicks a button,
 * then idles the main looper and reads the result from the latest shown dialog, which is then
 * dismissed. The main test checks four refused inputs, then generates a key on the activity's own
 * thread and polls until both the progress prompt and the result message have been shown. It then
 * declines an overwrite, copies the public key and deletes the key, checking files named from the
 * alias plus "_rsa" in the directory TEApplication.getSSHFilePath() returns. The second test
 * checks that pausing the screen closes the progress prompt.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenFileManager;
import com.dalnemex.tinyterm.te.TEApplication;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * SSH keys from the ManageKeys screen: refused input, a generated key listed, its public key
 * copied, and the key deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsManageKeysTest
{
    /**
     * Set before each test and cleared after it, so this switch cannot reach other test classes in
     * the same JVM.
     */
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";
    private ManageKeys keys;

    /** The key list's selection listener reads the selected row's view, as on a device. */
    @Before
    public void realSpinnerSelection()
    {
        // Runs in @Before, ahead of each test building the activity and its spinner.
        System.setProperty(REAL_SPINNER, "true");
    }

    @After
    public void legacySpinnerSelection()
    {
        // Clearing the property rather than setting it to false restores its unset state.
        System.clearProperty(REAL_SPINNER);
    }

    private static void idle()
    {
        // Work posted to the main looper runs only when the test idles it, so every click and
        // dismiss here is followed by this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Setting the text directly is enough for handlers that read the field's text when the button
     * is clicked.
     */
    private void type(int id, String text)
    {
        ((EditText) keys.findViewById(id)).setText(text);
    }

    /** Presses Generate and returns the message shown, closing it. */
    private String generate(String alias, String passphrase, String again)
    {
        // All three fields are filled before the click because the Generate handler reads them at
        // click time.
        type(R.id.key_alias, alias);
        type(R.id.key_passphrase, passphrase);
        type(R.id.key_passphrase_again, again);
        keys.findViewById(R.id.generate_key_button).performClick();
        idle();
        return lastMessage();
    }

    private static String lastMessage()
    {
        // Assumes the latest dialog is an AlertDialog; the cast fails for any other dialog type.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = shadowOf((AlertDialog) dialog).getMessage().toString();
        // Dismissing leaves no message open for the next step, and the idle that follows runs any
        // callbacks the dismiss posted.
        dialog.dismiss();
        idle();
        return message;
    }

    /** Lets the key task's posts run until that many dialogs have been shown, for a minute at most. */
    private static void waitForDialogs(int count) throws InterruptedException
    {
        // Key generation runs off the main thread, and its posts run only when the looper is
        // idled, so the loop sleeps 20 ms and idles until the dialog count is reached or 60000 ms
        // pass. For example, with 3 dialogs already shown and a target of 5, it returns once the
        // progress prompt and the result have both appeared.
        long deadline = System.currentTimeMillis() + 60000;
        while (ShadowDialog.getShownDialogs().size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void keyGeneratedListedCopiedAndDeleted() throws Exception
    {
        keys = Robolectric.buildActivity(ManageKeys.class).setup().get();
        // Each refused case is read from its message; none may create a key file, which the check
        // on work_rsa below confirms.
        assertEquals("You must give the keypair an alias, e.g. \"work machine\".", generate("", "secret", "secret"));
        assertEquals("You must enter a passhrase.", generate("work", "", ""));
        assertEquals("You must confirm you phassphrase.", generate("work", "secret", ""));
        assertEquals("Your passphrases did not match.", generate("work", "secret", "secreT"));
        File dir = new File(TEApplication.getSSHFilePath());
        assertFalse(new File(dir, "work_rsa").exists());

        type(R.id.key_alias, "work");
        type(R.id.key_passphrase, "secret");
        type(R.id.key_passphrase_again, "secret");
        // The count is taken before the click so the wait below targets an absolute total of
        // dialogs.
        int before = ShadowDialog.getShownDialogs().size();
        keys.findViewById(R.id.generate_key_button).performClick();
        Spinner list = (Spinner) keys.findViewById(R.id.key_list_spinner);
        // Progress prompt, then the result message.
        waitForDialogs(before + 2);
        // The result message is the latest dialog once both new dialogs have been shown.
        assertEquals("Key generation success!", lastMessage());
        File pub = new File(dir, "work_rsa.pub");
        assertTrue(new File(dir, "work_rsa").exists());
        // The public key file holds the key in OpenSSH text form, which starts with its type name.
        assertTrue(CenFileManager.getContentsOfFile(pub).startsWith("ssh-rsa "));
        assertEquals(1, list.getCount());
        // With real spinner selection, getSelectedView returns the row view, whose label is the
        // alias followed by " (RSA)".
        assertEquals("work (RSA)", ((TextView) list.getSelectedView().findViewById(android.R.id.text1)).getText().toString());
        assertEquals("", ((EditText) keys.findViewById(R.id.key_alias)).getText().toString());

        // The overwrite question closed with back answers no: the task ends, the key stays.
        String publicKey = CenFileManager.getContentsOfFile(pub);
        type(R.id.key_alias, "work");
        type(R.id.key_passphrase, "other");
        type(R.id.key_passphrase_again, "other");
        before = ShadowDialog.getShownDialogs().size();
        keys.findViewById(R.id.generate_key_button).performClick();
        // The private task field is read straight after the click, so the test holds the thread
        // started for this attempt; only one new dialog, the overwrite question, is awaited.
        Field field = ManageKeys.class.getDeclaredField("mKeyGenTask");
        field.setAccessible(true);
        Thread task = (Thread) field.get(keys);
        waitForDialogs(before + 1);
        ShadowDialog.getLatestDialog().onBackPressed();
        // The join is bounded at 15 s, and the isAlive check that follows tells a finished task
        // apart from a timed-out join.
        task.join(15000);
        assertFalse(task.isAlive());
        idle();
        // Unchanged public key text shows that no key with the passphrase "other" was written.
        assertEquals(publicKey, CenFileManager.getContentsOfFile(pub));

        // Called directly with null as its argument; the key it copies is the spinner's selected
        // one.
        keys.copySelectedPublicKeyToClipboard(null);
        ClipboardManager clipboard = (ClipboardManager) keys.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(CenFileManager.getContentsOfFile(pub), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Deleting asks for confirmation first; only the positive button removes the files and the
        // list entry.
        keys.deleteSelectedKey(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getCount());
        assertFalse(pub.exists());
        assertFalse(new File(dir, "work_rsa").exists());
    }

    @Test
    public void progressPromptClosesWhenTheScreenIsLeft()
    {
        ActivityController<ManageKeys> controller = Robolectric.buildActivity(ManageKeys.class).setup();
        // Opens the progress prompt directly, without starting a key task.
        controller.get().openModalDialog();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Pause alone, without stop or destroy, must already close the prompt.
        controller.pause();
        assertFalse(progress.isShowing());
    }
}

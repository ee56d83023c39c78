/*
 * Runs the dialogs that offer to report a crash log left in the app's files directory, then passes
 * the log either to a mail app or to an HTTP upload. handleCrashlog asks whether to report at all.
 * Report leads to a choice between Email, which shares copies of the logs, and Web, which asks
 * whether to include an address and then posts on a background thread. A volatile flag shared with
 * that thread prevents a new prompt while an upload runs. Declining, posting, and a successful
 * copy for mailing each end by calling reloadConfigurationList.
 */
package com.dalnemex.tinyterm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialog;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialogFactory;
import com.dalnemex.tinyterm.te.TEDebug;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;

public class CrashReportManager {
    /**
     * Set by postCrashReport before its thread starts, and cleared by that thread once post
     * returns, whatever the response code.
     */
    private static volatile boolean crashLogBackgroundTask = false;

    public static void handleCrashlog(final Activity parentContext) {
        final Context context = parentContext.getApplicationContext();
        final File crashLog = new File(context.getFilesDir(), "crashlog");

        // Nothing is shown when there is no crash log or an upload is still running, so a repeated
        // call during an upload does not prompt again.
        if (!crashLog.exists() || crashLogBackgroundTask)
            return;

        PromptDialog pd = PromptDialogFactory.create(parentContext);
        EnumSet<PromptDialog.Flags> flags = EnumSet.of(
            PromptDialog.Flags.DIALOG_SHOW_MESSAGE, 
            PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON, 
            PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON);

        pd.setFlags(flags);
        pd.setMessage("We detected that an application crash occured, to help find the " +
                "problem that caused this, please select the \"Report Issue\" option.");
        pd.setPromptNegativeButtonText("No Thanks");
        pd.setPromptPositiveButtonText("Report Issue");
        pd.setEventHandler(new PromptDialog.EventHandler() {
            public void onUserAction(PromptDialog.PromptDialogResult result) {
                // Declining deletes the log, so the prompt does not appear on the next call.
                // Reporting keeps it, because the later steps read it from disk.
                if (result.getButtonPressed() == PromptDialog.DialogButton.YES) {
                    promptForReportType(parentContext);
                } else {
                    crashLog.delete();
                    result.getDialog().dismiss();
                    reloadConfigurationList(parentContext);
                }
            }

            public void onBackButton(PromptDialog dialog) {}
        });
        pd.open();
    }

    private static void promptForReportType(final Activity context) {
        PromptDialog pd = PromptDialogFactory.create(context);
        EnumSet<PromptDialog.Flags> flags = EnumSet.of(
            PromptDialog.Flags.DIALOG_SHOW_MESSAGE, 
            PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON, 
            PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON);

        pd.setFlags(flags);
        pd.setMessage("How would you like to report this error?");
        pd.setPromptNegativeButtonText("Email");
        pd.setPromptPositiveButtonText("Web");
        pd.setEventHandler(new PromptDialog.EventHandler() {
            public void onUserAction(PromptDialog.PromptDialogResult result) {
                // The positive button is labelled Web and leads to the upload; the negative
                // button, Email, shares the files through a mail app.
                if (result.getButtonPressed() == PromptDialog.DialogButton.YES) {
                    askForEmail(context);
                } else {
                    emailCrashReport(context);
                }
            }

            public void onBackButton(PromptDialog dialog) {}
        });
        pd.open();
    }

    private static void askForEmail(final Activity context) {
        PromptDialog pd = PromptDialogFactory.create(context);
        EnumSet<PromptDialog.Flags> flags = EnumSet.of(
            PromptDialog.Flags.DIALOG_SHOW_MESSAGE, 
            PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON, 
            PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON);

        pd.setFlags(flags);
        pd.setMessage("Would you like to send us your email so that we may contact you " +
                "in regards to this problem.");
        pd.setPromptNegativeButtonText("Send without email");
        pd.setPromptPositiveButtonText("Enter Email");
        pd.setEventHandler(new PromptDialog.EventHandler() {
            public void onUserAction(PromptDialog.PromptDialogResult result) {
                if (result.getButtonPressed() == PromptDialog.DialogButton.YES) {
                    promptForEmail(context);
                } else {
                    // Without an address, the upload is sent with a fixed placeholder in the email
                    // field. The upload runs in the background, so the dialog is dismissed and the
                    // list reloaded without waiting for its result.
                    postCrashReport(context, "Unknown Person");
                    result.getDialog().dismiss();
                    reloadConfigurationList(context);
                }
            }

            public void onBackButton(PromptDialog dialog) {}
        });
        pd.open();
    }

    private static void promptForEmail(final Activity context) {
        PromptDialog pd = PromptDialogFactory.create(context);

        EnumSet<PromptDialog.Flags> flags = EnumSet.of(
            PromptDialog.Flags.DIALOG_SHOW_TITLE, 
            PromptDialog.Flags.DIALOG_SHOW_INPUT_BOX, 
            PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON);
        pd.setFlags(flags);
        pd.setTitle("Enter Email");
        pd.setPromptPositiveButtonText("Send");
        pd.setEventHandler(new PromptDialog.EventHandler() {
            public void onUserAction(PromptDialog.PromptDialogResult result) {
                // Whatever is typed, including an empty string, is sent as the email field; its
                // format is not checked here.
                postCrashReport(context, result.getInputText());
                result.getDialog().dismiss();
                reloadConfigurationList(context);
            }

            public void onBackButton(PromptDialog dialog) {}
        });
        pd.open();
    }

    private static void postCrashReport(final Context context, final String email) {
        // Both paths are built from the same files-directory names that handleCrashlog and
        // emailCrashReport use.
        final File crashLog = new File(context.getFilesDir(), "crashlog");
        final File debugLog = new File(context.getFilesDir(), "debug.txt");

        crashLogBackgroundTask = true;

        new Thread(new Runnable() {
                public void run() {
                try {
                    SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The target comes from a preference. If that preference is missing, the empty
                    // string makes the URL constructor throw MalformedURLException, an
                    // IOException, which is logged below.
                    URL url = new URL(sprefs.getString("com.dalnemex.errorReportingUrl", ""));

                    HttpMultipartPost post = new HttpMultipartPost();
                    post.addField("appname", CenApplication.getApplicationName());
                    post.addField("email", email);
                    // HttpMultipartPost leaves out files that do not exist, so a missing debug log
                    // still lets the crash log be sent.
                    post.addFileField("crash_log", crashLog);
                    post.addFileField("debug_log", debugLog);

                    // Only an HTTP 200 reply deletes the crash log. Any other code keeps it, so
                    // once the flag is cleared the prompt can appear again on a later call.
                    if (post.post(url) == HttpURLConnection.HTTP_OK)
                        crashLog.delete();

                    crashLogBackgroundTask = false;
                } catch (IOException e) {
                    TEDebug.logException(e);
                }
            }
        }).start();
    }

    private static void emailCrashReport(Context context) {
        try {
            File crashLog = new File(context.getFilesDir(), "crashlog");
            File debugLog = new File(context.getFilesDir(), "debug.txt");

            // Files under getFilesDir() are private to this app, so the returned copies are what
            // the mail app receives. The debug log exists only once tracing to file was on. If a
            // copy throws, the crash log is not deleted and no mail is offered.
            File pubCrashLog = CenFileManager.copyToCenturyFolder(crashLog);
            File pubDebugLog = debugLog.exists() ? CenFileManager.copyToCenturyFolder(debugLog) : null;

            // Delete the crashlog as the user will manually handle it now
            crashLog.delete();
            reloadConfigurationList(context);

            // The chooser receives file URIs that point at the public copies: always the crash
            // log, and the debug log only when it was copied.
            ArrayList<Uri> items = new ArrayList<Uri>();
            items.add(Uri.parse("file://" + pubCrashLog.getAbsolutePath()));
            if (pubDebugLog != null)
                items.add(Uri.parse("file://" + pubDebugLog.getAbsolutePath()));

            Intent intent = new Intent();
            intent.setType("text/plain");
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Crash log for " + CenApplication.getApplicationName());
            intent.putExtra(Intent.EXTRA_STREAM, items);

            // Wrapping the intent in a chooser lets the user pick the sending app, under the given
            // title.
            intent = Intent.createChooser(intent, "Choose:");
            context.startActivity(intent);
        } catch (IOException e) {
            TEDebug.logException(e);
        }
    }

    /**
     * Every caller here passes an Activity. ConfigurationList is started with CLEAR_TOP, so an
     * existing instance in the task comes to the front and the activities above it are finished.
     * The ReloadConfigurationList extra is passed as true.
     */
    private static void reloadConfigurationList(Context context) {
        // Initialize again before reloading the configuration list
        CenApplication.initialize(context);
        LCSUtil.setApplicationExpiresFromPreference(context);
        ConfigurationList.reload(context);

        Intent intent = new Intent(context, ConfigurationList.class);
        intent.putExtra("ReloadConfigurationList", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}

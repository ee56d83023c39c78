/*
 * Runs a license and configuration check against a server and applies what comes back. onResume
 * starts a config request whenever no task is recorded. The task reports through an event handler
 * that can open a question or failure dialog, write settings into shared preferences, or start
 * importing a downloaded configuration file. The running task is kept in a retained fragment, so a
 * recreated activity finds it and binds a fresh handler. On success the check dates and licensing
 * flag are stored and the activity finishes with RESULT_CANCELED; the failure dialog finishes it
 * with RESULT_FIRST_USER instead.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenConfigImportTask;
import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenLCSMessage;
import com.dalnemex.tinyterm.CenLicenseCheckTask;
import com.dalnemex.tinyterm.LCSUtil;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialog;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialogFactory;
import com.dalnemex.tinyterm.te.TEDebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LCS extends Activity {

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState to carry the status text,
     * error text, indicator visibility and dialog input across recreation.
     */
    private static final String ERROR_MESSAGE_BUNDLE_KEY = "errorMessage";
    private static final String STATUS_MESSAGE_BUNDLE_KEY = "statusMessage";
    private static final String DIALOG_INPUT_FIELD_TEXT = "dialogInputFieldText";
    private static final String DIALOG_INPUT_FIELD_CURSOR = "dialogInputFieldCursorPosition";
    private static final String INDICATOR_VISIBILITY_BUNDLE_KEY = "statusIndicatorIsVisible";
    public static final String SHOULD_BACKGROUND_ON_FAILURE = "shouldBackgroundApplicationOnFailure";

    /**
     * Built once per activity instance, before onCreate runs. The question and failure builders
     * reconfigure and return this same object, so both kinds of prompt share one dialog and its
     * saved input state.
     */
    private PromptDialog dialog = PromptDialogFactory.create(this);
    /**
     * Read once when the activity object is constructed; every request issued by this instance
     * goes to this URL.
     */
    private URL serviceUrl = CenApplication.getLCSLicenseServerUrl();
    /**
     * Assigned in onCreate; isProcessingRequest, cancelRequest and issueRequest dereference it, so
     * they rely on onCreate having run first.
     */
    private LicenseCheckTaskContainer mContainer;

    /*
     * User Interaction Methods
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before any findViewById call, because the indicator and message helpers look
        // up views from this layout.
        setContentView(R.layout.activity_lcs);

        //
        //  Recover (from orientation change?) or start license task
        //
        mContainer = (LicenseCheckTaskContainer) getFragmentManager().findFragmentByTag(LicenseCheckTaskContainer.TAG);
        // On first launch no container exists, so one is added under its tag. The field keeps a
        // direct reference, so the container can be used even before the transaction is applied.
        if (mContainer == null) {
            mContainer = new LicenseCheckTaskContainer();
            getFragmentManager().beginTransaction().
                add(mContainer, LicenseCheckTaskContainer.TAG).
                commit();
        }

        // A task that survived recreation still holds the handler bound to the old activity;
        // replacing it routes later callbacks to this instance's views and dialog.
        CenLicenseCheckTask task = mContainer.getLicenseTask();
        if (task != null) {
            task.setEventHandler(createLicenseCheckEventHandler());
        }
	}

    @Override
    public void onResume() {
        super.onResume();

        //
        //  Determine if a configuration check needs to be performed.
        //
        if (!isProcessingRequest()) {
            // The container is cleared when a response arrives, so each resume after a completed
            // exchange starts a new config request. A resume while a task is still recorded starts
            // nothing.
            issueRequest(CenLCSMessage.RequestType.REQUEST_TYPE_CONFIG);
        }

    }

    /*
     * Instance Management Code
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Only the visible text state is saved; the task itself survives through the retained
            // container, not the bundle.
            outState.putString(STATUS_MESSAGE_BUNDLE_KEY, getStatusMessage());
            outState.putString(ERROR_MESSAGE_BUNDLE_KEY, getErrorMessage());
            outState.putBoolean(INDICATOR_VISIBILITY_BUNDLE_KEY, isProgressIndicatorVisible());

            if (dialog != null) {
                outState.putString(DIALOG_INPUT_FIELD_TEXT, dialog.getInputFieldText());
                outState.putInt(DIALOG_INPUT_FIELD_CURSOR, dialog.getInputFieldCursor());
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        if (inState != null) {
            // Both setters skip null, so a bundle without these keys leaves the current views
            // unchanged.
            setStatusMessage(inState.getString(STATUS_MESSAGE_BUNDLE_KEY));
            setErrorMessage(inState.getString(ERROR_MESSAGE_BUNDLE_KEY));

            // A saved true shows the indicator; a false or missing flag leaves it as it is rather
            // than hiding it.
            if (inState.getBoolean(INDICATOR_VISIBILITY_BUNDLE_KEY, false)) {
                showProgressIndicator();
            }
            if (dialog != null) {
                dialog.setInputFieldText(inState.getString(DIALOG_INPUT_FIELD_TEXT));
                // getInt returns 0 when the key is absent, which puts the cursor at the start.
                dialog.setInputFieldCursor(inState.getInt(DIALOG_INPUT_FIELD_CURSOR));
            }
        }
    }

    /**
     * Request Handling Methods
     */
    public void issueRequest(CenLCSMessage.RequestType requestType) {
        // Builds a fresh message of the given type through createRequestMessage, then hands it to
        // the message overload.
        CenLCSMessage requestMessage = createRequestMessage(requestType);
        issueRequest(requestMessage);
    }

    public void issueRequest(CenLCSMessage requestMessage) {
        //
        //  Fire off license check server task
        //
        CenLicenseCheckTask licenseCheckTask = new CenLicenseCheckTask(
            LCS.this,
            serviceUrl,
            createLicenseCheckEventHandler()
        );

        // Recording the task before it starts makes isProcessingRequest report true at once, and
        // lets a recreated activity find the task and rebind its handler.
        mContainer.setLicenseTask(licenseCheckTask);
        licenseCheckTask.execute(requestMessage);
    }

    /**
     * Each call returns a new handler tied to this activity instance; onCreate uses this to rebind
     * a surviving task.
     */
    public CenLicenseCheckTask.EventHandler createLicenseCheckEventHandler() {
        return new CenLicenseCheckTask.EventHandler() {
            @Override
            public boolean onRecievedQuestion(CenLCSMessage questionResponseMessage) {
                openQuestionDialogForResponse(questionResponseMessage);
                return true;
            }

            @Override
            public boolean onRecievedNewSettings(JSONObject settings) {
                try {
                    // Returns false if the import threw. Edits made before the exception are never
                    // committed, because importNewSettings commits only after the whole loop.
                    importNewSettings(settings);
                    return true;
                } catch (CenCustomException e) {
                    TEDebug.logException(e);
                } catch (JSONException e) {
                    TEDebug.logException(e);
                }
                return false;
            }

            @Override
            public boolean onRecievedDownload(File download) {
                boolean success = true;
                // A null download skips importing and goes straight to the success path with no
                // import extras. A file is imported on another task, whose onPostExecute finishes
                // the activity.
                if (download != null) {
                    //
                    //  Import updated configuration file asynchronously.
                    //
                    CenConfigImportTask importTask = createConfigurationImportTask();

                    try {
                        FileInputStream fis = new FileInputStream(download);
                        importTask.execute(new InputStream[]{fis});

                    } catch (FileNotFoundException e) {
                        TEDebug.logException(e);
                        // On this path the activity is not finished; it stays open showing the
                        // error and the handler returns false.
                        setErrorMessage("Error imporiting configuration.");
                        success = false;
                    }
                }
                else {
                    invokeSuccessAction(false, false);
                }

                return success;
            }

            @Override
            public void onFailure(CenLCSMessage message) {
                openFailDialogForResponse(message);
            }

            @Override
            public void onStatusChanged(CenLicenseCheckTask.Status status) {
                // The starting status shows the spinner and status text. The received-response
                // status hides them and clears the container, which also marks the activity as
                // idle for the next onResume.
                if (status == CenLicenseCheckTask.Status.ON_STARTING_REQUEST) {
                    showProgressIndicator();
                    setStatusMessage("Contacting License Server");
                }

                else if (status == CenLicenseCheckTask.Status.ON_RECIEVED_RESPONSE) {

                    //
                    //  Clean up.
                    //
                    setStatusMessage("");
                    hideProgressIndicator();
                    // Without this, isProcessingRequest would stay true and onResume would never
                    // issue another request.
                    mContainer.setLicenseTask(null);
                }

            }

            @Override
            public void onError(String errorMessage) {
                // This overload does not clear the status line; the int overload would.
                setErrorMessage(errorMessage);
            };
        };
    }

    public boolean isProcessingRequest() {
        // The recorded task is the only busy flag; it is non-null from issueRequest until a
        // response status arrives.
        return mContainer.getLicenseTask() != null;
    }

    public boolean cancelRequest() {
        CenLicenseCheckTask task = mContainer.getLicenseTask();
        if (task == null) return false;

        // Returns whatever cancel reports; the container keeps the task reference, so
        // isProcessingRequest stays true afterwards.
        return task.cancel(true);
    }

    /**
     * Records the check as complete in shared preferences, applies any imported feature and expiry
     * preferences, then returns a result and finishes. It runs after an import or directly when no
     * file was downloaded.
     */
    protected void invokeSuccessAction(boolean importAttempt, boolean importSuccess) {
        //
        //  Clear license check last response (mark it as satisfied).
        //
        CenLicenseCheckTask.clearLastResponse();

        //
        //  Reset configuration check date for further checks.
        //
        setRemoteConfigNextCheckDate();

        //
        //  Update license check date to current time.
        //
        setLastConfigCheckDate();

        //
        //  Update complete "making it official" that licensing is up to date.
        //
        setLicensingComplete();

        //
        //  Configure "enabled" features that may have been imported.
        //
        LCSUtil.configureFeaturesFromPreferences(this);
        // Both LCSUtil calls read preferences, so they come after importNewSettings and the date
        // writes have been committed.
        LCSUtil.setApplicationExpiresFromPreference(this);

        //
        //  And we're done.
        //
        Intent data = new Intent();
        // Extras are added only when an import ran. For example, (true, false) yields
        // ImportAttempted=true and ConfigurationImportSuccess=false, while (false, false) yields
        // no extras.
        if(importAttempt) {
        	data.putExtra("ImportAttempted", true);
        	data.putExtra("ConfigurationImportSuccess", importSuccess);
        }
        // Every success path returns RESULT_CANCELED. The failure dialog is the only place that
        // returns RESULT_FIRST_USER, so that code is what sets the two outcomes apart.
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    protected CenConfigImportTask createConfigurationImportTask() {
        // The handler shows progress while the file is imported and, when it finishes, runs the
        // success path with the import outcome.
        CenConfigImportTask importTask = new CenConfigImportTask(
            this,
            new CenConfigImportTask.EventHandler() {
                @Override
                public void onPreExecute() {
                    showProgressIndicator();
                    setStatusMessage("Importing Configuration");
                };

                @Override
                public void onPostExecute(Boolean success) {
                    // Both branches amount to invokeSuccessAction(true, success), which calls
                    // finish() before the indicator and status text below are reset.
                    if (success) {
                        invokeSuccessAction(true, true);
                    }
                    else {
                        invokeSuccessAction(true, false);
                    }
                    hideProgressIndicator();
                    setStatusMessage("");
                };
            }
        );

        return importTask;
    }

    /*
     * Dialog and Dialog View Creation Methods
     */
    protected void openQuestionDialogForResponse(final CenLCSMessage question) {
        // Reconfigures the shared dialog for this question and installs a handler that sends the
        // user's answer back to the server.
        dialog = createQuestionDialogForResponse(question);
        dialog.setEventHandler(
            new PromptDialog.EventHandler() {
                @Override
                public void onUserAction(PromptDialog.PromptDialogResult result) {

                    //
                    // Clear license check last response (mark it as satisfied).
                    //
                    CenLicenseCheckTask.clearLastResponse();

                    //
                    // Form license check response object and contact server.
                    //
                    CenLCSMessage replyMessage = createRequestMessage(CenLCSMessage.RequestType.REQUEST_QUESTION_REPLY);

                    // If the reply message could not be built, nothing is sent, but the dialog is
                    // still dismissed below.
                    if (replyMessage != null) {
                        String questionCookie     = question.getString("responseQuestionCookie");
                        String questionAnswer     = result.getInputText();
                        // Pressing NO marks the reply as canceled; the typed text is still sent
                        // along with that flag.
                        boolean replyCanceled     = (result.getButtonPressed() == PromptDialog.DialogButton.NO);

                        // The cookie from the question is echoed back, which links the reply to
                        // the question it answers.
                        replyMessage.put("responseQuestionCookie", questionCookie);
                        replyMessage.put("responseQuestionReplyText", questionAnswer);
                        replyMessage.put("responseQuestionReplyCanceled", replyCanceled);

                        //
                        //	Clear out "remembered" text field values in case the app is re-entered or another message
                        //	is recieved.
                        //
                        dialog.setInputFieldText("");
                        // Resetting the shared dialog keeps the saved-state code from carrying
                        // this answer into a later question.
                        dialog.setInputFieldCursor(0);

                        //
                        //  Send reply message
                        //
                        issueRequest(replyMessage);
                    }

                    result.getDialog().dismiss();
                }

                @Override
                public void onBackButton(PromptDialog dialog) {}
            }
        );
        dialog.open();
    }

    protected void openFailDialogForResponse(CenLCSMessage message) {
        // The failure dialog shows a single negative button; pressing it ends the activity.
        dialog = createFailDialogForResponse(message);
        dialog.setEventHandler(
            new PromptDialog.EventHandler() {
                @Override
                public void onUserAction(PromptDialog.PromptDialogResult result) {
                    //
                    //  Terminate license check activity.
                    //
                    CenLicenseCheckTask.clearLastResponse();
                    // RESULT_FIRST_USER marks the failure outcome to the caller, unlike the
                    // RESULT_CANCELED returned by every success path.
                    LCS.this.setResult(RESULT_FIRST_USER);
                    LCS.this.finish();

                }

                @Override
                public void onBackButton(PromptDialog dialog) {

                }
            }
        );
        dialog.open();
    }

    protected PromptDialog createQuestionDialogForResponse(CenLCSMessage response) {
        // Picks one of three layouts from the message field. An empty message shows the title and
        // an input box. A message of whitespace only shows the title text in the message area. Any
        // other message shows both title and message without an input box.
        EnumSet<PromptDialog.Flags> dialogFlags = EnumSet.noneOf(PromptDialog.Flags.class);

        //
        //	Get question parameters from JSON server response
        //
        String title    = response.getString("responseQuestionTitle");
        String message  = response.getString("responseQuestionMessage");

        if (message.isEmpty()) {
            dialogFlags.add(PromptDialog.Flags.DIALOG_SHOW_TITLE);
            dialogFlags.add(PromptDialog.Flags.DIALOG_SHOW_INPUT_BOX);

            dialog.setTitle(title);
        }

        else if (message.matches("^\\s+$")) {
            dialogFlags.add(PromptDialog.Flags.DIALOG_SHOW_MESSAGE);

            dialog.setMessage(title);
        }

        else {
            dialogFlags.add(PromptDialog.Flags.DIALOG_SHOW_TITLE);
            dialogFlags.add(PromptDialog.Flags.DIALOG_SHOW_MESSAGE);

            dialog.setTitle(title);
            dialog.setMessage(message);
        }

        // Each button is shown only when its label is non-empty; the labels below are set whether
        // or not the button is shown.
        if (!response.getString("responseQuestionOK").isEmpty()) {
            dialogFlags.add(PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON);
        }

        if (!response.getString("responseQuestionCancel").isEmpty()) {
            dialogFlags.add(PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON);
        }

        dialog.setFlags(dialogFlags);
        dialog.setPromptPositiveButtonText(response.getString("responseQuestionOK"));
        dialog.setPromptNegativeButtonText(response.getString("responseQuestionCancel"));


        // Only the exact string "1" masks the input; any other question of the reused dialog shows it.
        dialog.setPromptInputIsPassword(response.getString("responseQuestionSecure").equals("1"));

        // The returned object is the field itself, so the caller's assignment to dialog leaves it
        // pointing at the same instance.
        return dialog;
    }

    protected PromptDialog createFailDialogForResponse(CenLCSMessage response) {
        EnumSet<PromptDialog.Flags> dialogFlags = EnumSet.noneOf(PromptDialog.Flags.class);

        String title            = response.getString("responseFailTitle");
        String message          = response.getString("responseFailMessage");
        String cancelText       = response.getString("responseFailCancel");
        // The title wins whenever it is non-empty. With title "" and message "Denied", the dialog
        // shows "Denied"; the failure message is not shown when a title is present.
        String titleOrMessage   = (!title.isEmpty()) ? title : message;

        dialogFlags.add(PromptDialog.Flags.DIALOG_SHOW_MESSAGE);
        dialogFlags.add(PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON);

        dialog.setFlags(dialogFlags);
        dialog.setMessage(titleOrMessage);
        dialog.setPromptNegativeButtonText(cancelText);

        return dialog;
    }


    /*
     * LCS Helper Methods
     */
    protected CenLCSMessage createRequestMessage(CenLCSMessage.RequestType requestType) {
        // Returns null when the message constructor throws a CenCustomException; the exception is
        // only logged, so callers must handle a null message.
        CenLCSMessage message = null;
        try {
            message = new CenLCSMessage(this, requestType);

        } catch (CenCustomException e) {
            TEDebug.logException(e);
        }
        return message;
    }

    protected void importNewSettings(JSONObject newSettings) throws CenCustomException, JSONException{
        // All writes go through one editor and are committed once at the end, so an exception
        // part-way through stores none of the settings.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        Iterator<?> keysIter = newSettings.keys();

        //
        //  Iterate over "simple key-value pair" fields and place them in shared preferences.
        //
        while (keysIter.hasNext() ) {
            // Keys from a JSONObject are strings, so this cast matches how org.json builds the
            // object.
            String key =(String) keysIter.next();
            Object value = newSettings.get(key);

            //
            //  Handle feature set updates apart from standard key-value properties because
            //  they require a "feature." prefix in the shared preferences datastore.
            //
            if (key.equals("featureSet")) {
                // featureSet must hold a nested object. Each entry becomes a boolean that is true
                // only for 1; for example {"x":1,"y":2} stores com.dalnemex.feature.x=true and
                // com.dalnemex.feature.y=false. A non-numeric entry makes getInt throw a
                // JSONException and aborts the import.
                JSONObject features = (JSONObject) value;
                Iterator<?> featureKeysIter = features.keys();
                while(featureKeysIter.hasNext()) {
                    String featureName = (String) featureKeysIter.next();
                    boolean enabled = (features.getInt(featureName) == 1);
                    sharedPreferencesEditor.putBoolean("com.dalnemex.feature." + featureName, enabled);
                }

            }

            //
            //	If the parameter is not a "feature" preference then assume that it's a "*.dalnemex" preference.
            //
            else {
                // Every other key is stored with a prefix, so "timeout" becomes
                // "com.dalnemex.timeout".
                String fullKey = "com.dalnemex." + key;
                // The JSON value type decides which editor call is used, so a key keeps the type
                // the server sent.
                if (value instanceof Integer) {
                    sharedPreferencesEditor.putInt(fullKey, (Integer) value);
                }

                else if (value instanceof Boolean) {
                    sharedPreferencesEditor.putBoolean(fullKey, (boolean) value);
                }

                else if (value instanceof String) {
                    sharedPreferencesEditor.putString(fullKey, (String) value);
                }

                //
                //  Convert double values to floats - JSON seems to store all numeric values at "double"
                //  values regardless of their type.
                //
                else if (value instanceof Float) {

                    //
                    //  Except for the parameter "cenDemoExpiration" which needs to be passed back to
                    //  framework as an integer value.
                    //
                    if (key.equals("cenDemoExpiration")) {
                        // cenDemoExpiration is stored as an int even when it arrives as a
                        // fraction; the cast truncates, so 30.9 becomes 30.
                        float floatValue = (float) value;
                        sharedPreferencesEditor.putInt(fullKey, (int) floatValue);
                    }

                    //
                    //  All other float values are stored as floats.
                    //
                    else {
                        sharedPreferencesEditor.putFloat(fullKey, (float) value);
                    }
                }

                else if (value instanceof Double) {
                    if (key.equals("cenDemoExpiration")) {
                        double doubleValue = (double) value;
                        sharedPreferencesEditor.putInt(fullKey, (int) doubleValue);
                    }

                    else {
                        // Other fractional values are narrowed to float, since SharedPreferences
                        // has no double type; 2.5 is stored as 2.5f.
                        double newValue = (double) value;
                        sharedPreferencesEditor.putFloat(fullKey, (float) newValue);
                    }
                }

                else {
                    // Any other value type, such as a nested object, an array or JSON null, aborts
                    // the whole import. The exception reaches onRecievedNewSettings, which logs it
                    // and returns false.
                    throw new CenCustomException("Type of value not supported.");
                }
            }
        }

        //
        //  Flush atomic updates to shared preferences datastore.
        //
        sharedPreferencesEditor.commit();
    }

    protected void setRemoteConfigNextCheckDate() {
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as 0, and an interval of 0 or less writes nothing, so any previously
        // stored next-check value stays in place.
        int checkInterval = sprefs.getInt("com.dalnemex.remoteConfigCheckInterval", 0);

        //
        //  Remote config check interval is in minutes.
        //
        if (checkInterval > 0) {
            SharedPreferences.Editor editor = sprefs.edit();

            // Get current time in milliseconds and convert to minutes.
            int currentTimeInMinutes = (int) ((new Date()).getTime() / 60000.0f);
            // Both values are in whole minutes since the epoch. For example, now = 1,000,000 with
            // an interval of 60 stores 1,000,060.
            int nextCheckDate = currentTimeInMinutes + checkInterval;

            editor.putInt("com.dalnemex.remoteConfigNextCheckDate", nextCheckDate);
            editor.commit();
        }
    }

    protected void setLastConfigCheckDate() {
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sprefs.edit();
        // Integer division truncates the epoch milliseconds to whole minutes, the same unit used
        // for the next-check value.
        editor.putInt("com.dalnemex.remoteConfigLastCheckDate", (int)((new Date()).getTime() / 60000));
        editor.commit();
    }

    protected void setLicensingComplete() {
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sprefs.edit();
        // Written on every success path, including a download that was null and an import that
        // failed.
        editor.putBoolean("com.dalnemex.licensingComplete", true);
        editor.commit();
    }

    /*
     * UI Code
     */
    protected void showProgressIndicator() {
        // Looks up the view from the layout set in onCreate, so it must not be called before
        // setContentView.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    protected void hideProgressIndicator() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    protected boolean isProgressIndicatorVisible() {
        // Used when saving state; only VISIBLE counts, so INVISIBLE and GONE both save as false.
        return (findViewById(R.id.progress).getVisibility() == View.VISIBLE);
    }

    protected void setStatusMessage(final int stringResourceId) {
        // Resolves the resource and clears the error line first, so status and error are not shown
        // together through this overload.
        final String message = getResources().getString(stringResourceId);

        //
        //	If we have a status message then alway clear any error messages.
        //
        setErrorMessage("");
        // Delegates to the String overload, which does the view update.
        setStatusMessage(message);
    }

    protected void setStatusMessage(final String message) {
        //
        //  Don't clear a null message from the view.
        //
        if (message != null) {
            TextView statusField = (TextView)findViewById(R.id.status_message);
            // An empty string hides the field and a non-empty one shows it; null never reaches
            // here because of the check above.
            statusField.setVisibility( ((message != null) && !message.isEmpty()) ? View.VISIBLE : View.GONE );
            statusField.setText(message);
        }
    }

    protected String getStatusMessage() {
        TextView statusField = ((TextView) findViewById(R.id.status_message));
        // Returns the text currently shown, which is what onSaveInstanceState stores.
        return statusField.getText().toString();
    }

    protected void setErrorMessage(final int stringResourceId) {
        // Mirrors the status overload: it clears the status line, then shows the error.
        final String errorMessage = getResources().getString(stringResourceId);

        //
        //	If we have an error message then always clear any status messages.
        //
        setStatusMessage("");
        setErrorMessage(errorMessage);
    }

    protected void setErrorMessage(final String message) {
        //
        //  Don't clear a null message from the view.
        //
        if (message != null) {
            TextView errorStatusField = (TextView)findViewById(R.id.error_message);
            // An empty message hides the error field, so setErrorMessage("") is how the status
            // overloads clear old errors.
            errorStatusField.setVisibility( ((message != null) && !message.isEmpty()) ? View.VISIBLE : View.GONE );
            errorStatusField.setText(message);
        }
    }

    protected String getErrorMessage() {
        TextView errorStatusField = ((TextView) findViewById(R.id.error_message));
        return errorStatusField.getText().toString();
    }

    /**
     * A fragment that survives activity recreation and holds the one task in flight; a null task
     * means no request is running.
     */
    public static class LicenseCheckTaskContainer extends Fragment {
        public static final String TAG = "LicenseCheckTaskContainer";

        private CenLicenseCheckTask licenseTask = null;
        
        public LicenseCheckTaskContainer() {
            // Retaining the instance keeps the fragment and its task reference alive across
            // activity recreation, so onCreate can find the task by tag and rebind it.
            setRetainInstance(true);
        }
        
        public void setLicenseTask(CenLicenseCheckTask licenseTask) {
            this.licenseTask = licenseTask;
        }
        
        public CenLicenseCheckTask getLicenseTask() {
            return this.licenseTask;
        }
        
    }
    
}

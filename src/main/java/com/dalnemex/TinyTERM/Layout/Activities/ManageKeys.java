/*
 * Generates SSH key pairs, lists the key pairs found in the SSH directory, and deletes, emails or
 * copies them. Generation validates input on the UI thread. It then runs on a worker thread that
 * asks for confirmations, posts a progress dialog to the main looper, calls
 * TEApplication.genKeyWithSize through the adapter, and posts completion back to the UI thread.
 * KeyListAdapter holds KeyModel rows that tie a key name to its public, private and
 * passphrase-identifier files. The list spinner's selection sets mSelectedKey, which deletion,
 * export and the returned result look up by name.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenFileManager;
import com.dalnemex.tinyterm.Layout.AskDialog;
import com.dalnemex.tinyterm.Layout.Fragments.MessageDialogFragment;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialog;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialogFactory;
import com.dalnemex.tinyterm.te.TEApplication;
import com.dalnemex.tinyterm.te.TEDebug;
import com.dalnemex.tinyterm.te.TEMacro;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ManageKeys extends CenActivity {
    public static final String EXTRA_SELECTED_KEY = "selected_key";

    /**
     * Worker thread for the current generation job; completeTask sets it back to null on the main
     * thread.
     */
    private Thread mKeyGenTask = null;
    /**
     * Set by the worker only while the adapter's generateKey runs; onResume uses it to bring back
     * the progress dialog after a pause.
     */
    private boolean mProcessing = false;
    /**
     * True between onPause and onResume; completeTask skips the success or failure message while
     * it is set.
     */
    private boolean mBackground = false;

    /**
     * Progress dialog, created on the main thread by openModalDialog and dismissed by onPause or
     * completeTask.
     */
    private PromptDialog mDialog;
    private KeyListAdapter mKeyAdapter;

    /**
     * Holds the type spinner's position directly, so the order of mKeyTypes must match the
     * constants: position 0 "RSA v2" is KEY_TYPE_RSAV2 and position 1 "DSA" is KEY_TYPE_DSA.
     */
    private int mKeyType = KEY_TYPE_RSAV2;
    private static ArrayList<String> mKeyTypes = new ArrayList<String>() {{
        add("RSA v2");
        add("DSA");
    }};

    /**
     * The initial 1024 is replaced when the size spinner reports its selection, which onCreate
     * sets to 2048.
     */
    private int mBits = 1024;
    private static ArrayList<String> mKeySizes = new ArrayList<String>() {{
        add("512");
        add("768");
        add("1024");
        add("2048");
        add("4096");
    }};

    public static final int KEY_TYPE_RSAV2 = 0;
    public static final int KEY_TYPE_DSA = 1;

    /**
     * Name of the key chosen in the list spinner, or empty for none; deletion, export and the
     * returned result all look it up with indexOf.
     */
    private String mSelectedKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Spinner spin;

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_manage_keys);

        setLabel(R.id.key_generation_heading, R.string.key_generation);
        setLabel(R.id.key_management_heading, R.string.key_management);

        spin = (Spinner) findViewById(R.id.key_type_spinner);
        spin.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mKeyTypes));
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mKeyType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spin = (Spinner) findViewById(R.id.key_size_spinner);
        spin.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mKeySizes));
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner text is the bit count itself, so position 3 gives "2048" and mBits
                // becomes 2048.
                mBits = Integer.parseInt(mKeySizes.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spin.setSelection(mKeySizes.indexOf("2048"));

        // The framework's dropdown item layout supplies the android.R.id.text1 view that getView
        // fills with each row's label.
        mKeyAdapter = new KeyListAdapter(this, android.R.layout.simple_spinner_dropdown_item, new ArrayList<KeyModel>());
        // Runs on the UI thread, which addKey requires; otherwise every file would be rejected.
        mKeyAdapter.loadKeys(new File(TEApplication.getSSHFilePath()));

        spin = (Spinner) findViewById(R.id.key_list_spinner);
        spin.setAdapter(mKeyAdapter);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                String text = tv.getText().toString();
                // Labels have the form "name (TYPE)", so cutting at the last space recovers the
                // name even when it contains spaces: "work machine (RSA)" gives "work machine".
                mSelectedKey = text.substring(0, text.lastIndexOf(' '));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // After every data change the last row is selected, which is where add() puts a newly
        // generated or loaded key.
        mKeyAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                Spinner spin = (Spinner) ManageKeys.this.findViewById(R.id.key_list_spinner);
                if (spin.getCount() > 0)
                    spin.setSelection(spin.getCount() - 1);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the screen as paused so a generation that finishes now shows no result message.
        mBackground = true;

        /*
         * Close the progress dialog; onResume recreates it if still processing.
         */
        if (mDialog != null)
            mDialog.dismiss();
        // Cleared so completeTask and onResume do not act on a dialog that is already dismissed.
        mDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the progress dialog is reopened here; a result message skipped while paused is not
        // shown later.
        mBackground = false;

        /*
         * If we were processing, then recreate the dialog.
         */
        if (mProcessing)
            openModalDialog();
    }

    @Override
    public void onBackPressed() {
        // Back leaves through the same path as the Up button, so the selected key is always
        // reported.
        setResultAndFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == android.R.id.home) {
            setResultAndFinish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Puts the selected key's name under EXTRA_SELECTED_KEY only if that name still matches a key
     * row, then finishes with a slide-out animation.
     */
    protected void setResultAndFinish() {
        Intent data = new Intent();
        int i;

        /* Send back result. */
        i = mKeyAdapter.indexOf(mSelectedKey);
        // Returns -1 when nothing is selected or the key has been deleted; the extra is then left
        // out.
        if (i != -1)
            data.putExtra(EXTRA_SELECTED_KEY, mKeyAdapter.getItem(i).name);

        setResult(RESULT_CANCELED, data);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Reads and checks the form on the UI thread, then starts a worker thread for the generation.
     * The worker captures the final values, so later edits to the fields do not affect a running
     * job.
     */
    public void generateKey(View view) {
        final String keyAlias, passphrase, passphraseAgain;
        final boolean savePassphrase;

        /* Get user input. */
        keyAlias = getTextFieldValue(R.id.key_alias);
        passphrase = getTextFieldValue(R.id.key_passphrase);
        passphraseAgain = getTextFieldValue(R.id.key_passphrase_again);
        savePassphrase = ((Switch) findViewById(R.id.key_pass_save_switch)).isChecked();

        /* Input validation. */
        if (keyAlias.isEmpty()) {
            // The checks run in order and stop at the first failure, each with its own message:
            // alias empty, passphrase empty, confirmation empty, then mismatch.
            MessageDialogFragment.openDialog(this, "You must give the keypair an alias, e.g. \"work machine\".");
            return;
        }
        if (passphrase.isEmpty()) {
            MessageDialogFragment.openDialog(this, "You must enter a passhrase.");
            return;
        }
        if (passphraseAgain.isEmpty()) {
            MessageDialogFragment.openDialog(this, "You must confirm you phassphrase.");
            return;
        }
        if (!passphrase.equals(passphraseAgain)) {
            MessageDialogFragment.openDialog(this, "Your passphrases did not match.");
            return;
        }

        /* Generate the key in a separate thread so we don't block the UI thread. */
        mKeyGenTask = new Thread(new Runnable() {
            @Override
            public void run() {
                // The else-if chain gives at most one size warning. DSA below 1024 gets one
                // warning. RSA below 768 gets the lower-bound warning: 512-bit RSA asks only
                // rsa_key_lt768_bits. RSA from 768 up to 1023 gets rsa_key_lt1024_bits. ask
                // returns the answer directly, which is why these checks run on the worker.
                if (mKeyType == KEY_TYPE_DSA && mBits < 1024) {
                    if (!ask(R.string.dsa_key_lt1024_bits)) {
                        // A refusal finishes the task with a failure status but no dialog, so
                        // cancelling shows no error message.
                        completeTask(-1, false);
                        return;
                    }
                } else if (mKeyType == KEY_TYPE_RSAV2 && mBits < 768) {
                    if (!ask(R.string.rsa_key_lt768_bits)) {
                        completeTask(-1, false);
                        return;
                    }
                } else if (mKeyType == KEY_TYPE_RSAV2 && mBits < 1024) {
                    if (!ask(R.string.rsa_key_lt1024_bits)) {
                        completeTask(-1, false);
                        return;
                    }
                }

                // An alias that already names a key must be confirmed; on success the adapter
                // replaces that row in place.
                int index = mKeyAdapter.indexOf(keyAlias);
                if (index != -1) {
                    if (!ask(R.string.key_already_exists, keyAlias)) {
                        completeTask(-1, false);
                        return;
                    }
                }

                /* Start generating the key. */
                mProcessing = true;
                // The dialog is only posted to the main thread, so it may appear after generation
                // has already started.
                openModalDialog();
                // A status of 0 means success; it also decides whether completeTask clears the
                // form.
                int status = mKeyAdapter.generateKey(keyAlias, mKeyType, mBits, passphrase, savePassphrase);
                mProcessing = false;

                /* Finish the key generation task. */
                completeTask(status, true);
            }
        });

        /*
         * Hide the soft input keyboard and start the key generation thread.
         */
        View v = getCurrentFocus();
        // Skipped when no view has focus, since there is then no window token to pass to the input
        // manager.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        mKeyGenTask.start();
    }

    /**
     * Does nothing when no key is selected; otherwise it asks for confirmation before deleting the
     * key's files and list row.
     */
    public void deleteSelectedKey(View view) {
        if (mSelectedKey == null || mSelectedKey.isEmpty())
            return;

        EnumSet<PromptDialog.Flags> flags = EnumSet.of(PromptDialog.Flags.DIALOG_SHOW_MESSAGE,
                PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON, PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON);
        PromptDialog prompt = PromptDialogFactory.create(this);
        prompt.setFlags(flags);
        prompt.setMessage(this, R.string.confirm_delete_key, mSelectedKey);
        prompt.setPromptPositiveButtonText("Yes");
        prompt.setPromptNegativeButtonText("No");
        prompt.setEventHandler(new PromptDialog.EventHandler() {
            @Override
            public void onUserAction(PromptDialog.PromptDialogResult result) {
                if (result.getButtonPressed() == PromptDialog.DialogButton.YES) {
                    // The index is looked up again when the user answers, so it reflects any list
                    // changes made while the prompt was open.
                    int index = mKeyAdapter.indexOf(mSelectedKey);
                    mKeyAdapter.delete(index);
                    mKeyAdapter.notifyDataSetChanged();
                    // Cleared so that export and delete do nothing until the spinner reports a new
                    // selection.
                    mSelectedKey = "";
                }
            }

            @Override
            public void onBackButton(PromptDialog dialog) {
                // The back button only closes the prompt, with the same effect as answering No.
                dialog.dismiss();
            }
        });
        prompt.open();
    }

    /**
     * Unlike the single delete, this does not need a selection; on an empty list it only notifies
     * observers.
     */
    public void deleteAllKeys(View view) {
        EnumSet<PromptDialog.Flags> flags = EnumSet.of(PromptDialog.Flags.DIALOG_SHOW_MESSAGE,
                PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON, PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON);
        PromptDialog prompt = PromptDialogFactory.create(this);
        prompt.setFlags(flags);
        prompt.setMessage(this, R.string.confirm_delete_all_keys);
        prompt.setPromptPositiveButtonText("Yes");
        prompt.setPromptNegativeButtonText("No");
        prompt.setEventHandler(new PromptDialog.EventHandler() {
            @Override
            public void onUserAction(PromptDialog.PromptDialogResult result) {
                if (result.getButtonPressed() == PromptDialog.DialogButton.YES) {
                    // Removes every row along with its key files and stored passphrases.
                    mKeyAdapter.deleteAll();
                    mSelectedKey = "";
                }
            }

            @Override
            public void onBackButton(PromptDialog dialog) {
                dialog.dismiss();
            }
        });
        prompt.open();
    }

    /**
     * Shares the selected public key as plain text through any app that handles ACTION_SEND, with
     * the key name in the subject.
     */
    public void emailSelectedPublicKey(View view) {
        if (mSelectedKey == null || mSelectedKey.isEmpty())
            return;

        /* Build email intent. */
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "TinyTERM public key export (" + mSelectedKey + ").");
        intent.putExtra(Intent.EXTRA_TEXT, getSelectedPublicKey());
        intent.setType("text/plain");

        /* Send email. */
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            MessageDialogFragment.openDialog(this, "Unable to find application to send data to.");
        }
    }

    /**
     * Copies the public key text of the selected key as a plain-text clip, labelled with the key
     * name.
     */
    public void copySelectedPublicKeyToClipboard(View view) {
        if (mSelectedKey == null || mSelectedKey.isEmpty())
            return;

        /* Build clip data for the public key. */
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(mSelectedKey + " public key", getSelectedPublicKey());

        /* Perform copy. */
        cm.setPrimaryClip(clip);
    }

    /**
     * Finds the selected row by name and returns the full text of its .pub file, or null after
     * logging when the read fails.
     */
    protected String getSelectedPublicKey() {
        int i;

        /* Find key. */
        i = mKeyAdapter.indexOf(mSelectedKey);

        /* Get key contents. */
        File file = mKeyAdapter.getItem(i).pubKey;
        String pubKey = null;
        try {
            pubKey = CenFileManager.getContentsOfFile(file);
        } catch (IOException e) {
            TEDebug.logException(e);
        }

        return pubKey;
    }

    /**
     * Called from the worker thread, so all UI work is posted to the main looper. Success clears
     * the three fields and focuses the alias field. showDialog is false for cancellations so those
     * stay silent.
     */
    protected void completeTask(final int status, final boolean showDialog) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
        /*
         * Clear input fields if success.
         */
                if (status == 0) {
                    EditText keyAlias = (EditText) findViewById(R.id.key_alias);
                    EditText passphrase = (EditText) findViewById(R.id.key_passphrase);
                    EditText passphraseAgain = (EditText) findViewById(R.id.key_passphrase_again);

                    keyAlias.setText("");
                    passphrase.setText("");
                    passphraseAgain.setText("");

                    keyAlias.requestFocus();
                }

                mKeyGenTask = null;
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }

                // The message is skipped when paused, because the activity may not be able to show
                // a fragment dialog then.
                if (!mBackground && showDialog) {
                    if (status == 0)
                        MessageDialogFragment.openDialog(ManageKeys.this, "Key generation success!");
                    else
                        MessageDialogFragment.openDialog(ManageKeys.this, "Key generation failed!");
                }
            }
        });
    }

    /**
     * Always posts to the main looper, because the worker thread calls it and views must be
     * created on the UI thread.
     */
    protected void openModalDialog() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                /*
                 * Can not access UI elements from a non-UI thread.
                 */
                mDialog = PromptDialogFactory.create(ManageKeys.this);
                EnumSet<PromptDialog.Flags> flags = EnumSet.of(PromptDialog.Flags.DIALOG_SHOW_MESSAGE);
                mDialog.setFlags(flags);
                mDialog.setMessage("Generating key, please wait...");
                mDialog.open();
            }
        });
    }

    /**
     * Shows a warning dialog with the formatted question; only a YES answer returns true.
     */
    protected boolean ask(int questionResId, Object... formatArgs) {
        return AskDialog.ask(this, R.string.warning, questionResId, formatArgs) == AskDialog.Result.YES;
    }

    /**
     * Rows are KeyModel entries. Rows added by addListItem have isKey false, which indexOf and
     * indexOfPublicKey skip and which delete leaves without touching files.
     */
    public static class KeyListAdapter extends ArrayAdapter<KeyModel> {
        private Context mContext;
        private int mResource;

        public KeyListAdapter(Context context, int resource, List<KeyModel> objects) {
            super(context, resource, objects);
            mContext = context;
            mResource = resource;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled views are reused as they are; only new ones are inflated from the layout
            // given to the constructor.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(mResource, parent, false);
            }
            TextView textView1 = (TextView) view.findViewById(android.R.id.text1);
            KeyModel m = getItem(position);
            String label;
            if (m.isKey) {
                // Any type other than KEY_TYPE_RSAV2 is shown as DSA, e.g. name "work" with RSA
                // gives "work (RSA)".
                String s = m.keyType == KEY_TYPE_RSAV2 ? "RSA" : "DSA";
                label = m.name + " (" + s + ")";
            } else {
                label = m.name;
            }
            textView1.setText(label);
            return view;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            return getView(position, view, parent);
        }

        /**
         * Refuses with -1 on the main thread because generation is slow and must stay off the UI
         * thread. On success, files are named from the key name: "work" as RSA gives work_rsa and
         * work_rsa.pub. The passphrase identifier is kept in work_pass, and any work_dsa pair is
         * deleted. Returns the generator's status, or -1 if the expected files are missing.
         */
        public int generateKey(final String keyName, final int keyType, int bits, String passphrase, boolean savePassphrase) {
            int status;

            /* We should never be called from the UI thread. */
            if (Looper.getMainLooper() == Looper.myLooper()) {
                return -1;
            }

            /* Generate the key. */
            status = TEApplication.genKeyWithSize(keyName, keyType, bits, passphrase);
            if (status == 0) {
                String dir = TEApplication.getSSHFilePath();
                final String newFileName = keyName + ((keyType == KEY_TYPE_RSAV2) ? "_rsa" : "_dsa");
                // The opposite type's file names, so a key of the same name but the other type is
                // removed and one name maps to one key pair.
                final String oldFileName = keyName + ((keyType == KEY_TYPE_RSAV2) ? "_dsa" : "_rsa");
                final File oldPubKey = new File(dir, oldFileName + ".pub");
                final File oldPriKey = new File(dir, oldFileName);
                final File pubKey = new File(dir, newFileName + ".pub");
                final File priKey = new File(dir, newFileName);
                final File pass = new File(dir, keyName + "_pass");

                /* Clean up duplicate keys of different type. */
                if (oldPubKey.exists()) oldPubKey.delete();
                if (oldPriKey.exists()) oldPriKey.delete();

                /* Remove the old identity from secure storage. */
                if (pass.exists()) {
                    // The _pass file holds the identifier returned by TEMacro.putSecure, not the
                    // passphrase. Deleting that entry and file removes the previous key's saved
                    // passphrase. If reading fails, both are kept.
                    try {
                        String passKey = CenFileManager.getContentsOfFile(pass);
                        TEMacro.deleteSecure(passKey);
                        pass.delete();
                    } catch (IOException e) {
                        TEDebug.logException(e);
                    }
                }

                /* Store this passphrase. */
                if (savePassphrase) {
                    // The new identifier is written to the _pass file only when the user asked to
                    // save the passphrase.
                    String passKey = TEMacro.putSecure(passphrase);
                    try {
                        CenFileManager.setContentsOfFile(pass, passKey);
                    } catch (IOException e) {
                        TEDebug.logException(e);
                    }
                }

                /* Confirm keys were created. */
                if (!pubKey.exists() || !priKey.exists()) {
                    // Failure is reported even when the generator returned 0, if either file of
                    // the new pair is absent.
                    return -1;
                }

                /* Add new key to the adapter. */
                Handler handler = new Handler(Looper.getMainLooper());
                // The list change is posted to the main thread, so the status returns before the
                // row appears. A row with the same name is replaced at its old index, and any
                // other name is appended.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        KeyModel m = new KeyModel();
                        m.name = keyName;
                        m.keyType = keyType;
                        m.pubKey = pubKey;
                        m.priKey = priKey;
                        m.pass = pass;
                        int i = indexOf(keyName);
                        if (i != -1) {
                            KeyModel old = getItem(i);
                            remove(old);
                            insert(m, i);
                        } else {
                            add(m);
                        }
                        notifyDataSetChanged();
                    }
                });
            }

            return status;
        }

        /**
         * Main-thread only. Takes a .pub file whose private file, the same name without ".pub",
         * also exists. Name and type come from the "_rsa" or "_dsa" suffix: "work_rsa.pub" gives
         * private file "work_rsa", name "work" and RSA. Returns true only when a row was added; no
         * check is made for an existing row.
         */
        public boolean addKey(File pub) {
            boolean ret = false;

            /* This is meant for use by UI thread. */
            if (pub == null || Looper.myLooper() != Looper.getMainLooper())
                return ret;

            if (pub.exists()) {
                final String pubName = pub.getName();
                if (pubName.endsWith(".pub")) {
                    String priName = pubName.substring(0, pubName.lastIndexOf(".pub"));
                    final File pri = new File(pub.getParent(), priName);
                    if (pri.exists()) {
                        final String keyName;
                        final int keyType;
                        if (pubName.contains("_rsa")) {
                            keyName = pubName.substring(0, pubName.lastIndexOf("_rsa"));
                            keyType = KEY_TYPE_RSAV2;
                        } else if (pubName.contains("_dsa")) {
                            keyName = priName.substring(0, pubName.lastIndexOf("_dsa"));
                            keyType = KEY_TYPE_DSA;
                        } else {
                            // Files named without either suffix are not listed.
                            return ret;
                        }

                        KeyModel m = new KeyModel();
                        m.name = keyName;
                        m.keyType = keyType;
                        m.pubKey = pub;
                        m.priKey = pri;
                        // The passphrase file is referenced whether or not it exists; getPassIdent
                        // and delete check for it before use.
                        m.pass = new File(pub.getParent(), keyName + "_pass");
                        add(m);
                        notifyDataSetChanged();
                        ret = true;
                    }
                }
            }
            return ret;
        }

        /**
         * Adds a row for each .pub file in the directory; a null result from the file search is
         * treated as an empty directory.
         */
        public void loadKeys(File dir) {
            File[] files = CenFileManager.findFilesByExtension(dir, "pub");
            if (files != null) {
                for (File file : files) {
                    addKey(file);
                }
            }
        }

        /**
         * Adds a row that is only a label: it has no files, is never found by indexOf, and delete
         * removes only the row.
         */
        public void addListItem(String name) {
            KeyModel m = new KeyModel();
            m.name = name;
            m.isKey = false;
            add(m);
            notifyDataSetChanged();
        }

        /**
         * Deletes from the end so the remaining indices stay valid after each removal; each key
         * row's files go with it.
         */
        public void deleteAll() {
            while (getCount() > 0) {
                delete(getCount() - 1);
            }
            notifyDataSetChanged();
        }

        /**
         * Removes the row first, then for key rows deletes the private and public files and, if a
         * _pass file exists, the secure-storage entry it names before deleting it.
         */
        public void delete(int i) {
            KeyModel m = getItem(i);
            remove(m);
            if (m.isKey) {
                m.priKey.delete();
                m.pubKey.delete();
                if (m.pass.exists()) {
                    String passKey = m.getPassIdent();
                    TEMacro.deleteSecure(passKey);
                    m.pass.delete();
                }
            }
        }

        /**
         * Returns the first key row whose name matches exactly, or -1; label rows never match.
         */
        public int indexOf(String keyName) {
            for (int i = 0; i < getCount(); ++i) {
                if (getItem(i).isKey && keyName.equals(getItem(i).name))
                    return i;
            }
            return -1;
        }

        /**
         * Matches on the exact path string of the public key file, so an equivalent path written
         * differently does not match.
         */
        public int indexOfPublicKey(String path) {
            for (int i = 0; i < getCount(); ++i) {
                if (getItem(i).isKey && path.equals(getItem(i).pubKey.getPath()))
                    return i;
            }
            return -1;
        }
    }

    /**
     * One list row: a key name, its type constant, its public, private and passphrase-identifier
     * files, and whether it is a real key or only a label.
     */
    public static class KeyModel {
        String name;
        int keyType;
        File pubKey;
        File priKey;
        File pass;
        boolean isKey = true;

        /**
         * Returns the secure-storage identifier read from the _pass file, or null when there is no
         * such file or reading it fails.
         */
        public String getPassIdent() {
            String s = null;
            if (pass != null && pass.exists()) {
                try {
                    s = CenFileManager.getContentsOfFile(pass);
                } catch (IOException e) {
                    TEDebug.logException(e);
                }
            }
            return s;
        }
    }
}

/*
 * Edits one terminal-emulation session configuration, the one CenConfigModel holds as active, in a
 * single form that adapts to the UNIX, IBM 3270 or IBM 5250 type passed in the launching intent.
 * onCreate hides rows that the type or the build's feature flags rule out, fills the spinners for
 * emulation type, public keys and code pages, copies the configuration into the widgets, and only
 * then attaches change listeners. Each onPause copies the widgets back into the configuration,
 * saves it and makes sure ConfigurationList has an entry for it by filename, so edits persist
 * whenever the user leaves the screen, including for a child picker. Colors are set on the
 * configuration straight from the color picker result and the previews are redrawn in onResume,
 * while the key manager's result rebuilds the key spinner. Connecting first disconnects any
 * connected emulation session, unless the prevent-disconnect switch blocks it, then starts
 * EmulationActivity with the configuration's list index.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenFeature;
import com.dalnemex.tinyterm.CenFeatureSet;
import com.dalnemex.tinyterm.CenKeyStore;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationType.ConnectionTypes;
import com.dalnemex.tinyterm.Layout.Fragments.MessageDialogFragment;
import com.dalnemex.tinyterm.te.TEApplication;
import com.dalnemex.tinyterm.te.TEDebug;

import java.io.File;
import java.util.ArrayList;

/**
 * There are three kinds of emulations -- unix, tn3270, and tn5250.  This controller prepares an appropriate version of
 * the "edit emulation" configuration activity based on the user's selection.  This is done via the "ConnectionType"
 * variable.
 */
public class ConfigurationEmulationDetail extends CenActivity {

    /**
     * Request code for ColorPicker results, which lets onActivityResult tell color results from
     * key-manager results. The orientation screens are started with 0, which matches neither
     * branch there, so their results are ignored.
     */
    private static final int COLOR_PICKER_REQUEST_CODE = 1;
    /**
     * Request code for ManageKeys; its result rebuilds the key spinner and selects the key the
     * manager reports.
     */
    private static final int MANAGE_KEYS_REQUEST_CODE = 2;

    /**
     * Set once in onCreate from the "ConnectionType" extra and compared against the
     * ConnectionTypes constants throughout; a value matching none of them, such as the -1 default,
     * skips all type-specific setup, loading and saving.
     */
    private int connectionType;
    /**
     * Host code page names in spinner order; the selected position is saved as a name through get
     * and restored through indexOf. loadCodePages fills it.
     */
    private ArrayList<String> mHostCodePageList = new ArrayList<String>();
    /**
     * VT200 Multinational code page names for the multinational spinner, kept in the same
     * position-to-name relationship with its spinner as the host list.
     */
    private ArrayList<String> mHostMultPageList = new ArrayList<String>();
    /**
     * Adapter behind the public key spinner, holding "n/a" first, the keys found in the SSH file
     * directory, then "create new" last. loadPublicKeys replaces it, so populateFromConfig and
     * onActivityResult must read it only after that call.
     */
    private ManageKeys.KeyListAdapter mKeyAdapter;

    /**
     * National replacement character set names; the list order is the spinner order, and the
     * configuration stores the name rather than the position.
     */
    private ArrayList<String> mNRCSCodePageList = new ArrayList<String>() {{
        add("AMERICAN");
        add("BRITISH");
        add("DUTCH");
        add("FINNISH");
        add("FRENCH");
        add("CANADIAN");
        add("GERMAN");
        add("ITALIAN");
        add("DANISH");
        add("NORWEGIAN");
        add("PORTUGUESE");
        add("SPANISH");
        add("SWEDISH");
        add("SWISS");
    }};


    /**
     * Extra key that connect sets to true on the intent that starts EmulationActivity.
     */
    public static final String kConnectToActiveConfig = "ConnectToActiveConfig";

    /**
     * Maps positions in the UNIX emulation type list to emulation type values.  The entries 28 and 29 (ADDS
     * Viewpoint and WYCOL) are skipped when the ADDS feature is not available.
     */
    private static int[] unixEmulationMap = {
            0,
            1,
            2,
            11,
            5,
            6,
            7,
            8,
            9,
            10,
            12,
            13,
            14,
            15,
            16,

            28,
            17,
            18,
            19,
            29,
            3,
            20
    };


    /**
     * Builds the form in a fixed order: visibility and labels first, then loadPublicKeys and
     * loadCodePages, because populateFromConfig selects spinner positions from the adapters and
     * lists those build. The listeners are attached after populateFromConfig so that its
     * setChecked calls on the protocol radio buttons do not fire the protocol listener and
     * overwrite the port field it just filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; it decides below whether the portrait and landscape rows
        // start hidden.
        CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_emulation_detail);

        // Get emulation type.
        // 0 is UNIX, 1 is IBM 3270 and 2 is IBM 5250. With the -1 default, none of the
        // type-specific branches below run.
        connectionType = getIntent().getIntExtra("ConnectionType", -1);

        // Update Text when appropriate.
        populateConfigSectionHeader();
        // Must run before populateFromConfig, which selects the emulation type by position in this
        // spinner's adapter.
        populateEmulationTypeSpinner();

        // Adjust visual elements for the emulation type.
        if(connectionType == ConnectionTypes.UNIX) {
            // UNIX sessions get no STARTTLS or SSL/TLS choice and no fixed-dimension settings.
            hideView(R.id.connection_type_starttls);
            hideView(R.id.connection_type_ssl_tls);
            hideView(R.id.fixed_dimensions_section);
        } else if((connectionType == ConnectionTypes.IBM3270) ||
                  (connectionType == ConnectionTypes.IBM5250)) {
            hideView(R.id.connection_type_ssh);
            hideView(R.id.connection_username_field);
            hideView(R.id.connection_password_field);
            hideView(R.id.ignore_graphics_parity_section);
            hideView(R.id.emulation_host_utf8_support);

            // Without the fixed-dimensions feature both the switch section and the orientation
            // rows are hidden; with it, the orientation rows start hidden unless the saved
            // configuration has fixed dimensions on, and the switch handler toggles them
            // afterwards.
            if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_FIXED_DIMS)) {
                hideView(R.id.fixed_dimensions_section);
                hideView(R.id.portrait_and_landscape_settings);
            } else if(!config.getFixedDimensionsEnabled()) {
                hideView(R.id.portrait_and_landscape_settings);
            }

            hideView(R.id.host_codepage);
            hideView(R.id.vt_nrcs);
            hideView(R.id.mult_codepage);
            hideView(R.id.public_key_section);

            // For IBM sessions the emulation string field is labelled as the LU name.
            setLabel(R.id.emulation_type_string, R.string.lu_name);
        }

        // Underline fields is shown only for IBM 3270, the one type whose load and save branches
        // read and write it.
        if((connectionType == ConnectionTypes.UNIX) ||
                (connectionType == ConnectionTypes.IBM5250)) {
            hideView(R.id.emulation_underline_fields);
        }

        // Change the "Destructive Backspace" label for IBM3270 sessions.
        if(connectionType == ConnectionTypes.IBM3270) {
            setLabel(R.id.bs_sends_del, R.string.emulation_destructive_backspace);
        }

        // Hide the backspace option for TN5250 sessions.
        if(connectionType == ConnectionTypes.IBM5250) {
            hideView(R.id.bs_sends_del_section);
        }

        // Configure the application-wide feature option.
        if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_PREVENT_DISCONNECT)) {
            // Hidden rows keep their widgets, so populateFromConfig and
            // collectFormDataAndSaveConfig still read and write their values.
            hideView(R.id.prevent_disconnect_section);
        }

        // Not all builds have this feature, so hide it if the flags tell us to.
        if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_CLOSE_DISCONNECT)) {
            hideView(R.id.close_on_disconnect);
        }

        if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_AUTOCONNECT)) {
            hideView(R.id.auto_connect_section);
        }

        if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_AUTORECONNECT)) {
            hideView(R.id.auto_reconnect_section);
        }

        if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_SCANNER)) {
            hideView(R.id.pre_scan_string);
            hideView(R.id.post_scan_string);
        }

        setLabel(R.id.hide_action_bar, R.string.hide_action_bar);

        loadPublicKeys();
        loadCodePages();
        populateFromConfig();
        setAutoConnectSwitchOnChangeHandler();
        setConnectionTypeOnChangeHandler();
        setAutoConnectSwitchOnOffState();
        setFixedDimensionsSwitchHandler();

        // Lets the action bar's home button reach the android.R.id.home branch of
        // onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Refresh the color previews for the emulation type being edited.
     */
    public void onResume() {
        // Runs after onActivityResult when returning from ColorPicker, so the previews drawn here
        // already show a color just picked. Only the current type's color block is shown.
        super.onResume();

        // Shows the color buttons for the emulator type being edited.
        if(connectionType == ConnectionTypes.UNIX) {
            setPreviewColor(R.id.unix_background_preview, CenTPXConfiguration.Color.BG0);
            setPreviewColor(R.id.unix_cursor_preview, CenTPXConfiguration.Color.CURSOR);
            setPreviewColor(R.id.unix_foreground_preview, CenTPXConfiguration.Color.FG0);
            setPreviewColor(R.id.unix_bold_preview, CenTPXConfiguration.Color.FG4);
            showView(R.id.unix_color_settings);
        } else if(connectionType == ConnectionTypes.IBM3270) {
            setPreviewColor(R.id.tn3270_background_preview, CenTPXConfiguration.Color.BG0);
            setPreviewColor(R.id.tn3270_protected_preview, CenTPXConfiguration.Color.FG5);
            setPreviewColor(R.id.tn3270_protected_hilight_preview, CenTPXConfiguration.Color.FG6);
            setPreviewColor(R.id.tn3270_unprotected_preview, CenTPXConfiguration.Color.FG7);
            setPreviewColor(R.id.tn3270_unprotected_hilight_preview, CenTPXConfiguration.Color.FG8);
            showView(R.id.ibm3270_color_settings);
        } else if(connectionType == ConnectionTypes.IBM5250) {
            setPreviewColor(R.id.tn5250_background_preivew, CenTPXConfiguration.Color.BG0);
            setPreviewColor(R.id.tn5250_green_preivew, CenTPXConfiguration.Color.TN5250_FG_GREEN);
            setPreviewColor(R.id.tn5250_yellow_preivew, CenTPXConfiguration.Color.TN5250_FG_YELLOW);
            setPreviewColor(R.id.tn5250_pink_preivew, CenTPXConfiguration.Color.TN5250_FG_PINK);
            setPreviewColor(R.id.tn5250_white_preivew, CenTPXConfiguration.Color.TN5250_FG_WHITE);
            setPreviewColor(R.id.tn5250_red_preivew, CenTPXConfiguration.Color.TN5250_FG_RED);
            setPreviewColor(R.id.tn5250_turquoise_preivew, CenTPXConfiguration.Color.TN5250_FG_TURQUOISE);
            setPreviewColor(R.id.tn5250_blue_preivew, CenTPXConfiguration.Color.TN5250_FG_BLUE);
            showView(R.id.ibm_5250_color_settings);
        }
    }

    /**
     * Called from the color picker and key manager activities.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The "color" extra is the ordinal of the color slot that openColorPicker sent out, and
        // the result code is used as the chosen palette position. The value is stored one higher
        // and setPreviewColor subtracts one again: a result code of 0 is stored as 1 and drawn
        // with ColorPicker.colorPalette[0].
        if((requestCode == COLOR_PICKER_REQUEST_CODE) && (data != null)) {
            int value = data.getIntExtra("color", -1);
            CenTPXConfiguration.Color color = CenTPXConfiguration.Color.values()[value];
            CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
            // The change goes only to the in-memory active configuration; the next onPause save
            // writes it to storage.
            activeConfig.setEmulatorColor(color, resultCode + 1);

        // If the user interacted with the ManageKeys activity, something may have changed.  Force it.
        } else if((requestCode == MANAGE_KEYS_REQUEST_CODE) && (data != null)) {
            // The key manager may have added or removed keys, so the spinner is rebuilt before
            // looking up the key it reports; a key that is not found leaves the new adapter's
            // initial selection.
            loadPublicKeys();
            String selKey = data.getStringExtra(ManageKeys.EXTRA_SELECTED_KEY);
            if(selKey != null) {
                int i = mKeyAdapter.indexOf(selKey);
                if(i != -1) {
                    Spinner keys = (Spinner) findViewById(R.id.public_key_spinner);
                    keys.setSelection(i);
                }
            }
        }
    }

    /**
     * Saves the form on every pause, including when a picker, the key manager or the emulation
     * screen is opened, then creates or renames this configuration's list entry by filename. The
     * returned index is not kept here; connect stores it in the intent.
     */
    public void onPause() {
        super.onPause();
        collectFormDataAndSaveConfig();

        int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
        addToModelIfNeeded(modelId);
    }

    /**
     * Load the edit menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.configuration_detail, menu);
        return true;
    }

    /**
     * Conditionally show buttons on the ActionBar
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // With a known list index and a connected session the first menu item is hidden, otherwise
        // the second. Because && stops early, the status is read only when the index is not -1.
        int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
        ConfigurationList.ConfigItemModel model = ConfigurationList.getConfigItem(modelId);

        if((modelId != -1) && (model.getStatus() == ConfigurationList.ConfigItemStatus.CONNECTED)) {
            menu.getItem(0).setVisible(false);
        } else {
            menu.getItem(1).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Connect validates the form first; disconnect opens the emulation screen only when a
        // session was actually disconnected; home closes this screen with the reverse slide
        // animation.
        boolean retValue = true;
        int id = item.getItemId();

        if(id == R.id.config_action_connect) {
            connectIfValid();
        } else if(id == R.id.config_action_disconnect) {
            boolean success = disconnect();
            if(success) {
                // Show the emulation screen if necessary.
                Intent intent = new Intent(this, EmulationActivity.class);
                startActivity(intent);
            }
        } else if(id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        } else {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Dispatch to the portrait orientation settings activity.
     */
    public void openPortraitSettings(View v) {
        Intent intent = new Intent(this, OrientationSettings.class);
        intent.putExtra(OrientationSettings.OrientationType, OrientationSettings.Portrait);
        // Request code 0 matches neither branch of onActivityResult, so this screen's result is
        // not handled here.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Dispatch to the landscape orientation settings activity.
     */
    public void openLandscapeSettings(View v) {
        Intent intent = new Intent(this, OrientationSettings.class);
        intent.putExtra(OrientationSettings.OrientationType, OrientationSettings.Landscape);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Click handler for the edit color preview views.
     */
    public void openColorPicker(View view) {
        // Maps the tapped color row to the ordinal of its configuration color slot and passes it
        // as the "color" extra; onActivityResult reads the same extra back to know which slot to
        // set. All three background rows share BG0.
        Intent intent = new Intent(this, ColorPicker.class);
        int viewId = view.getId();
        // Stays -1 for a view id not listed below.
        int value = -1;

        if((viewId == R.id.unix_color_setting_background) ||
           (viewId == R.id.tn3270_color_setting_background) ||
           (viewId == R.id.tn5250_color_setting_background)) {
            value = CenTPXConfiguration.Color.BG0.ordinal();
        } else if(viewId == R.id.unix_color_setting_cursor) {
            value = CenTPXConfiguration.Color.CURSOR.ordinal();
        } else if(viewId == R.id.unix_color_setting_foreground) {
            value = CenTPXConfiguration.Color.FG0.ordinal();
        } else if(viewId == R.id.unix_color_setting_bold) {
            value = CenTPXConfiguration.Color.FG4.ordinal();
        } else if(viewId == R.id.tn3270_color_setting_protected) {
            value = CenTPXConfiguration.Color.FG5.ordinal();
        } else if(viewId == R.id.tn3270_color_setting_protected_hilight) {
            value = CenTPXConfiguration.Color.FG6.ordinal();
        } else if(viewId == R.id.tn3270_color_setting_unprotected) {
            value = CenTPXConfiguration.Color.FG7.ordinal();
        } else if(viewId == R.id.tn3270_color_setting_unprotected_hilight) {
            value = CenTPXConfiguration.Color.FG8.ordinal();
        } else if(viewId == R.id.tn5250_color_setting_green) {
            value = CenTPXConfiguration.Color.TN5250_FG_GREEN.ordinal();
        } else if(viewId == R.id.tn5250_color_setting_yellow) {
            value = CenTPXConfiguration.Color.TN5250_FG_YELLOW.ordinal();
        } else if(viewId == R.id.tn5250_color_setting_pink) {
            value = CenTPXConfiguration.Color.TN5250_FG_PINK.ordinal();
        } else if(viewId == R.id.tn5250_color_setting_white) {
            value = CenTPXConfiguration.Color.TN5250_FG_WHITE.ordinal();
        } else if(viewId == R.id.tn5250_color_setting_red) {
            value = CenTPXConfiguration.Color.TN5250_FG_RED.ordinal();
        } else if(viewId == R.id.tn5250_color_setting_turquoise) {
            value = CenTPXConfiguration.Color.TN5250_FG_TURQUOISE.ordinal();
        } else if(viewId == R.id.tn5250_color_setting_blue) {
            value = CenTPXConfiguration.Color.TN5250_FG_BLUE.ordinal();
        }

        intent.putExtra("color", value);
        startActivityForResult(intent, COLOR_PICKER_REQUEST_CODE);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Update the information about public keys.  The list presented to the user in the
     * "Public Key:" spinner combobox is updated as is the model that represents the list.
     */
    private void loadPublicKeys() {
        // Builds a fresh adapter on each call: "n/a" at position 0, the keys from the SSH file
        // path, then "create new". With two keys the count is 4, positions 1 and 2 are keys and 3
        // is "create new", the layout that collectFormDataAndSaveConfig relies on.
        mKeyAdapter = new ManageKeys.KeyListAdapter(this, android.R.layout.simple_spinner_dropdown_item, new ArrayList<ManageKeys.KeyModel>());
        mKeyAdapter.addListItem("n/a");
        mKeyAdapter.loadKeys(new File(TEApplication.getSSHFilePath()));
        mKeyAdapter.addListItem("create new");

        final Spinner keys = ((Spinner) findViewById(R.id.public_key_spinner));
        keys.setAdapter(mKeyAdapter);
        // Only non-key entries are acted on: choosing "create new" opens ManageKeys, whose result
        // selects a key in onActivityResult, while "n/a" does nothing.
        keys.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ManageKeys.KeyModel m = mKeyAdapter.getItem(position);
                if(!m.isKey) {
                    if(m.name.equals("create new")) {
                        Intent intent = new Intent(ConfigurationEmulationDetail.this, ManageKeys.class);
                        startActivityForResult(intent, MANAGE_KEYS_REQUEST_CODE);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Split the available codepages into host and VT200 multinational lists and fill the spinners.
     */
    private void loadCodePages() {
        // Sections ending in ".cpo" are skipped, and any other name is cut at its first dot, so
        // "ABC.xyz" becomes "ABC". Names starting with "VT200 Multinational" go to the
        // multinational list and the rest to the host list.
        String[] sections = TEApplication.getCodepageSections(0);
        mHostCodePageList = new ArrayList<String>();
        for(String section : sections) {
            if(!section.endsWith(".cpo")) {
                if(section.contains(".")) {
                    section = section.substring(0, section.indexOf("."));
                }
                if(section.startsWith("VT200 Multinational")) {
                    mHostMultPageList.add(section);
                } else {
                    mHostCodePageList.add(section);
                }
            }
        }

        // Create adapters for these spinner format.
        Spinner hostCodePages = ((Spinner) findViewById(R.id.host_codepage_spinner));
        Spinner nrcsCodePages = ((Spinner) findViewById(R.id.vt_nrcs_spinner));
        Spinner multCodePages = ((Spinner) findViewById(R.id.mult_codepage_spinner));

        // The adapters wrap the lists themselves, so each spinner position equals an index in its
        // list, which populateFromConfig and collectFormDataAndSaveConfig use to convert between
        // positions and names.
        hostCodePages.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mHostCodePageList));
        nrcsCodePages.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mNRCSCodePageList));
        multCodePages.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mHostMultPageList));
    }

    /**
     * When the user toggles the setting, we need to update its settings.
     */
    private void setAutoConnectSwitchOnChangeHandler() {
        Switch autoConnect = ((Switch) findViewById(R.id.auto_connect_switch));
        autoConnect.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            // The shared preference holds the filename of the one configuration that
            // auto-connects. Checking the switch writes this configuration's filename, replacing
            // any other; unchecking writes an empty string.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String value = "";
                if (isChecked) {
                    CenTPXConfiguration tpxConfig = CenConfigModel.GetActiveTPXConfiguration();
                    value = tpxConfig.getFilename();
                }
                GlobalSettings.setSharedPreference(ConfigurationEmulationDetail.this, GlobalSettings.kPref_AutoConnect, value);
            }
        });
    }

    /**
     * When the user changes from Telnet to SSH, change the UI to reflect the default port usage.
     */
    private void setConnectionTypeOnChangeHandler() {
        RadioGroup g = (RadioGroup) findViewById(R.id.connection_protocol);
        g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // A protocol change replaces the port field with the configuration's stored port for
            // that protocol: the SSH port for SSH, the Telnet port for Telnet, STARTTLS and
            // SSL/TLS, the same pairing populateFromConfig and collectFormDataAndSaveConfig use. A
            // port typed but not yet saved is replaced.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
                EditText portField = (EditText) findViewById(R.id.connection_port_field);
                if(checkedId == R.id.connection_type_ssh) {
                    portField.setText(activeConfig.getSSHPort());
                } else {
                    portField.setText(activeConfig.getTelnetPort());
                }
            }
        });
    }

    /**
     * Check the auto-connect switch if this configuration is the one set to auto-connect.
     */
    private void setAutoConnectSwitchOnOffState() {
        // The switch is checked only when the stored preference equals this configuration's
        // filename. Because the handler is already attached, checking it here writes the same
        // filename back to the preference.
        Switch autoConnect = ((Switch)findViewById(R.id.auto_connect_switch));
        CenTPXConfiguration tpxConfig = CenConfigModel.GetActiveTPXConfiguration();
        String autoConnectPreference = PreferenceManager.getDefaultSharedPreferences(this).getString(GlobalSettings.kPref_AutoConnect, "");
        autoConnect.setChecked(autoConnectPreference.equals(tpxConfig.getFilename()));
    }

    /**
     * When the user toggles the "Use Fixed Dimensions" switch, hide/show the appropriate section in
     * the form.
     */
    public void setFixedDimensionsSwitchHandler() {
        // Only toggles visibility; the switch's value reaches the configuration when
        // collectFormDataAndSaveConfig runs.
        Switch sw = (Switch) findViewById(R.id.fixed_dimensions_switch);
        sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                View view = findViewById(R.id.portrait_and_landscape_settings);
                view.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * If the user supplied the minimum amount of information in the form, then we connect.
     */
    private void connectIfValid() {
        // Each empty field is marked red on its own, and the dialog appears if either is empty; no
        // connection is started then.
        EditText host = (EditText) findViewById(R.id.connection_hostname_field);
        EditText port = (EditText) findViewById(R.id.connection_port_field);

        if(host.getText().toString().isEmpty())
            host.setBackgroundColor(Color.RED);

        if(port.getText().toString().isEmpty())
            port.setBackgroundColor(Color.RED);

        if(host.getText().toString().isEmpty() || port.getText().toString().isEmpty()) {
            MessageDialogFragment.openDialog(this, "Please fill in the required fields below in order to proceed.");
        } else {
            connect();
        }
    }

    /**
     * Disconnect any connected emulation session and open the emulation activity for the active
     * configuration.
     */
    private void connect() {
        // Update the model and force the current session to disconnect if necessary. A session
        // that may not be disconnected keeps running, and no new one starts.
        if(!disconnect() && ConfigurationList.getConnectedConfigItem(ConfigurationList.ConfigItemType.EMULATION) != -1) {
            // disconnect returns false both when nothing is connected and when prevent-disconnect
            // blocks it; the second lookup tells these apart, so only a blocked disconnect stops
            // here.
            return;
        }

        Intent intent = new Intent(this, EmulationActivity.class);
        int connectionType = getIntent().getIntExtra("ConnectionType", -1);
        int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
        // The list index comes from the filename lookup and is written back into this activity's
        // intent, so later onPause and onPrepareOptionsMenu calls find the entry even for a
        // configuration that had none.
        modelId = addToModelIfNeeded(modelId);
        getIntent().putExtra("ConfigItemModelIndex", modelId);

        // The emulation screen receives the connect flag, the connection type and the list index.
        intent.putExtra(kConnectToActiveConfig, true);
        intent.putExtra("ConnectionType", connectionType);
        intent.putExtra("ConfigItemModelIndex", modelId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);

        ConfigurationList.setLastVisitedSessionType(ConfigurationList.ConfigItemType.EMULATION);
    }

    /**
     * Disconnect the connected emulation session unless disconnecting is prevented.
     * Returns true if a session was disconnected.
     */
    private boolean disconnect() {
        // Looks up the connected emulation entry in ConfigurationList rather than this form's
        // configuration, so the session disconnected may belong to another configuration. The
        // prevent-disconnect switch is read from the form's current state and counts only when
        // that feature is built in.
        boolean retValue = false;
        int activeModelId = ConfigurationList.getConnectedConfigItem(ConfigurationList.ConfigItemType.EMULATION);

        // If there's an active configuration for this session type, disconnect it.
        if(activeModelId != -1) {
            Switch preventDisconnect = (Switch) findViewById(R.id.prevent_disconnect_switch);
            if(CenFeatureSet.check(CenFeature.CEN_FEATURE_PREVENT_DISCONNECT) && preventDisconnect.isChecked()) {
                MessageDialogFragment.openDialog(this, getResources().getString(R.string.prevent_disconnect_message));
            } else {
                ConfigurationList.ConfigItemModel activeModel = ConfigurationList.getConfigItem(activeModelId);
                CenTPXConfiguration config = activeModel.getConfiguration();
                config.Disconnect(0);
                retValue = true;
            }
        }

        return retValue;
    }

    /**
     * Ensure the model knows about this configuration item.
     */
    private int addToModelIfNeeded(int modelId) {
        // The modelId argument is replaced by the filename lookup: a configuration without an
        // entry gets a new emulation entry, while an existing entry has its name set to the
        // current title. Either way the index of that entry is returned.
        CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
        if(ConfigurationList.getConfigIdFromFilename(activeConfig.getFilename()) == -1) {
            modelId = ConfigurationList.createConfigItemModel(ConfigurationList.ConfigItemType.EMULATION, activeConfig.getConfigTitle(), activeConfig.getFilename());
        } else {
            modelId = ConfigurationList.getConfigIdFromFilename(activeConfig.getFilename());
            ConfigurationList.ConfigItemModel model = ConfigurationList.getConfigItem(modelId);
            model.setName(activeConfig.getConfigTitle());
        }
        return modelId;
    }

    /**
     * If a placeholder exists, attempt to populate it with the emulation type.
     */
    private void populateConfigSectionHeader() {
        // Replaces the {CONFIG_TYPE} placeholder in the layout's header text; with an unknown type
        // or no placeholder the text stays as it is.
        TextView configSectionHeader = (TextView) findViewById(R.id.config_section_config);
        String text = configSectionHeader.getText().toString();
        if(connectionType == ConnectionTypes.UNIX) {
            configSectionHeader.setText(text.replace("{CONFIG_TYPE}", "UNIX Emulation"));
        } else if(connectionType == ConnectionTypes.IBM3270) {
            configSectionHeader.setText(text.replace("{CONFIG_TYPE}", "IBM 3270"));
        } else if(connectionType == ConnectionTypes.IBM5250) {
            configSectionHeader.setText(text.replace("{CONFIG_TYPE}", "IBM 5250"));
        }
    }

    /**
     * Use the appropriate list of emulation types based on the type of emulation being edited.
     */
    private void populateEmulationTypeSpinner() {
        ArrayAdapter adapter = null;

        // The UNIX list is filtered by name here, while populateFromConfig and
        // collectFormDataAndSaveConfig filter unixEmulationMap by the values 28 and 29 under the
        // same feature check. Spinner positions line up with the map only while both drop the same
        // entries and the string array keeps the map's order.
        if(connectionType == ConnectionTypes.UNIX) {
            // The ADDS Viewpoint and WYCOL entries are only listed when the ADDS feature is available.
            ArrayList<CharSequence> emulationTypes = new ArrayList<CharSequence>();
            String[] types = getResources().getStringArray(R.array.unix_emulation_types);

            for(String emulationType : types) {
                if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_ADDS) &&
                   (emulationType.equals("ADDS Viewpoint") || (emulationType.equals("WYCOL")))) {
                    continue;
                }

                emulationTypes.add(emulationType);
            }

            adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, emulationTypes);
        } else if(connectionType == ConnectionTypes.IBM3270) {
            // For IBM types the spinner position is saved directly as the variant index, so the
            // order of these arrays defines the stored values.
            adapter = ArrayAdapter.createFromResource(this, R.array.ibm3270_emulation_types, android.R.layout.simple_spinner_item);
        } else if(connectionType == ConnectionTypes.IBM5250) {
            adapter = ArrayAdapter.createFromResource(this, R.array.ibm5250_emulation_types, android.R.layout.simple_spinner_item);
        }

        if(adapter != null) {
            Spinner spinner = (Spinner) findViewById(R.id.emulation_type_spinner);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
    }

    /**
     * convenience method for hiding views.
     */
    private void hideView(int id) {
        View view = findViewById(id);
        // Views not found by id are skipped, so the same code serves layouts that lack some rows.
        if(view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void showView(int id) {
        View view = findViewById(id);
        if(view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void setPreviewColor(int resourceId, CenTPXConfiguration.Color color) {
        CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
        // Stored colors are palette positions plus one, as onActivityResult writes them, so a
        // stored 3 is drawn with ColorPicker.colorPalette[2].
        int index = activeConfig.getEmulatorColor(color) - 1;
        View preview = findViewById(resourceId);
        if(preview != null) {
            preview.setBackgroundColor(ColorPicker.colorPalette[index]);
        }
    }

    private void populateFromConfig() {
        // Copies the active configuration into the widgets; selections are made by position in the
        // adapters and lists that loadPublicKeys, loadCodePages and populateEmulationTypeSpinner
        // built earlier in onCreate.
        CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
        CenKeyStore store = new CenKeyStore(this);

        EditText configName = ((EditText) findViewById(R.id.configuration_name));
        EditText host = ((EditText) findViewById(R.id.connection_hostname_field));
        EditText port = ((EditText) findViewById(R.id.connection_port_field));
        RadioButton telnet = ((RadioButton) findViewById(R.id.connection_type_telnet));
        RadioButton ssh = ((RadioButton) findViewById(R.id.connection_type_ssh));
        RadioButton starttls = ((RadioButton) findViewById(R.id.connection_type_starttls));
        RadioButton ssl_tls = ((RadioButton) findViewById(R.id.connection_type_ssl_tls));
        EditText user = ((EditText) findViewById(R.id.connection_username_field));
        EditText pass = ((EditText) findViewById(R.id.connection_password_field));
        Spinner pkey = ((Spinner) findViewById(R.id.public_key_spinner));
        Switch autoReconnect = ((Switch) findViewById(R.id.auto_reconnect_switch));
        Switch preventDisconnect = ((Switch) findViewById(R.id.prevent_disconnect_switch));
        Switch underlineFields = ((Switch) findViewById(R.id.underline_fields_switch));
        Switch closeOnDisconnect = ((Switch) findViewById(R.id.close_on_disconnect_switch));
        Switch fixedDimensions = ((Switch) findViewById(R.id.fixed_dimensions_switch));
        Spinner hostCodePage = ((Spinner) findViewById(R.id.host_codepage_spinner));
        Spinner nrcsCodePage = ((Spinner) findViewById(R.id.vt_nrcs_spinner));
        Spinner multCodePage = ((Spinner) findViewById(R.id.mult_codepage_spinner));
        Spinner emulationType = ((Spinner) findViewById(R.id.emulation_type_spinner));
        EditText emulationString = ((EditText) findViewById(R.id.emulation_type_string));
        EditText preScanText = ((EditText) findViewById(R.id.pre_scan_string));
        EditText postScanText = ((EditText) findViewById(R.id.post_scan_string));
        Switch hideAddrBar = ((Switch) findViewById(R.id.hide_address_bar));
        Switch bsSendsDel = ((Switch) findViewById(R.id.bs_sends_del_switch));
        Switch utf8Host = ((Switch) findViewById(R.id.host_utf8_support_switch));
        Switch ignoreGraphicsParity = ((Switch) findViewById(R.id.ignore_graphics_parity_switch));

        configName.setText(activeConfig.getConfigTitle());
        host.setText(activeConfig.getHost());

        // Each communication type checks one radio button and shows the port it uses: type 5 shows
        // the SSH port, types 1, 4 and 8 the Telnet port, the same pairs
        // collectFormDataAndSaveConfig writes back. Any other value checks no button.
        if(activeConfig.getCommType() == 1) {
            telnet.setChecked(true);
            port.setText(activeConfig.getTelnetPort());
        } else if(activeConfig.getCommType() == 5) {
            ssh.setChecked(true);
            port.setText(activeConfig.getSSHPort());
        } else if(activeConfig.getCommType() == 4) {
            starttls.setChecked(true);
            port.setText(activeConfig.getTelnetPort());
        } else if(activeConfig.getCommType() == 8) {
            ssl_tls.setChecked(true);
            port.setText(activeConfig.getTelnetPort());
        }

        user.setText(activeConfig.getUsername());

        // The password field shows the value the key store holds under the configuration's
        // password hash; on a key store error the stack trace is printed and the field keeps its
        // layout text.
        try {
            pass.setText(store.getValue(activeConfig.getPasswordHash()));
        } catch (CenCustomException e) {
            e.printStackTrace();
        }

        // Select the configured public key, if any.
        if(activeConfig.getUsesPublicKey()) {
            // The saved key path is matched against the loaded keys; a path not found leaves the
            // spinner's selection as it is.
            int i = mKeyAdapter.indexOfPublicKey(activeConfig.getPathToPublicKey());
            if(i != -1) {
                pkey.setSelection(i);
            }
        }

        autoReconnect.setChecked(activeConfig.getAutoReconnect());
        preventDisconnect.setChecked(activeConfig.getPreventDisconnect());
        closeOnDisconnect.setChecked(activeConfig.getCloseOnDisconnect());
        fixedDimensions.setChecked(activeConfig.getFixedDimensionsEnabled());

        if(connectionType == ConnectionTypes.UNIX) {
            // Rebuilds the filtered map so a stored emulation value becomes its spinner position.
            // Value 17 sits at position 16 when the ADDS feature is present and at position 15
            // when 28 and 29 are dropped.
            ArrayList<Integer> etable = new ArrayList<Integer>();
            for(int i = 0; i < unixEmulationMap.length; ++i) {
                if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_ADDS) &&
                   ((unixEmulationMap[i] == 28) ||
                    (unixEmulationMap[i] == 29))) {
                    continue;
                }

                etable.add(unixEmulationMap[i]);
            }

            int et = etable.indexOf(activeConfig.getEmulationType());
            emulationType.setSelection(et);
            ignoreGraphicsParity.setChecked(activeConfig.getIgnoreGraphicsParity());
            // Code pages are stored by name and turned back into positions through the same lists
            // that fill the spinners.
            hostCodePage.setSelection(mHostCodePageList.indexOf(activeConfig.getHostCodePage()));
            nrcsCodePage.setSelection(mNRCSCodePageList.indexOf(activeConfig.getNRCSCodePage()));
            multCodePage.setSelection(mHostMultPageList.indexOf(activeConfig.getMultCodePage()));
        } else if(connectionType == ConnectionTypes.IBM3270) {
            underlineFields.setChecked(activeConfig.getUnderlineFields());
            // IBM variants are stored as spinner positions, so they are selected directly.
            emulationType.setSelection(activeConfig.getIBM3270Idx());
        } else if(connectionType == ConnectionTypes.IBM5250) {
            emulationType.setSelection(activeConfig.getIBM5250Idx());
        }

        // Loaded for every type; for IBM types onCreate labels this field as the LU name.
        emulationString.setText(activeConfig.getEmulationString());

        preScanText.setText(activeConfig.getPreScanText());
        postScanText.setText(activeConfig.getPostScanText());
        hideAddrBar.setChecked(activeConfig.getHideAddressBar());
        bsSendsDel.setChecked(activeConfig.getBSSendsDel());
        utf8Host.setChecked(activeConfig.getUTF8Host());
    }

    /**
     * Ensure the current configuration object is up to date with the latest information from the
     * form.
     */
    private void collectFormDataAndSaveConfig() {
        // Called from onPause. Reads the widgets, hidden ones included, so hidden rows write back
        // the values populateFromConfig loaded into them.
        CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
        CenKeyStore store = new CenKeyStore(this);

        EditText configName = ((EditText) findViewById(R.id.configuration_name));
        EditText host = ((EditText) findViewById(R.id.connection_hostname_field));
        EditText port = ((EditText) findViewById(R.id.connection_port_field));
        RadioButton telnet = ((RadioButton) findViewById(R.id.connection_type_telnet));
        RadioButton ssh = ((RadioButton) findViewById(R.id.connection_type_ssh));
        RadioButton starttls = ((RadioButton) findViewById(R.id.connection_type_starttls));
        RadioButton ssl_tls = ((RadioButton) findViewById(R.id.connection_type_ssl_tls));
        EditText user = ((EditText) findViewById(R.id.connection_username_field));
        EditText pass = ((EditText) findViewById(R.id.connection_password_field));
        Spinner pkey = ((Spinner) findViewById(R.id.public_key_spinner));
        Switch autoReconnect = ((Switch) findViewById(R.id.auto_reconnect_switch));
        Switch preventDisconnect = ((Switch) findViewById(R.id.prevent_disconnect_switch));
        Switch underlineFields = ((Switch) findViewById(R.id.underline_fields_switch));
        Switch closeOnDisconnect = ((Switch) findViewById(R.id.close_on_disconnect_switch));
        Switch fixedDimensions = ((Switch) findViewById(R.id.fixed_dimensions_switch));
        Spinner hostCodePage = ((Spinner) findViewById(R.id.host_codepage_spinner));
        Spinner nrcsCodePage = ((Spinner) findViewById(R.id.vt_nrcs_spinner));
        Spinner multCodePage = ((Spinner) findViewById(R.id.mult_codepage_spinner));
        Spinner emulationType = ((Spinner) findViewById(R.id.emulation_type_spinner));
        EditText emulationString = ((EditText) findViewById(R.id.emulation_type_string));
        EditText preScanText = ((EditText) findViewById(R.id.pre_scan_string));
        EditText postScanText = ((EditText) findViewById(R.id.post_scan_string));
        Switch hideAddrBar = ((Switch) findViewById(R.id.hide_address_bar));
        Switch bsSendsDel = ((Switch) findViewById(R.id.bs_sends_del_switch));
        Switch utf8Host = ((Switch) findViewById(R.id.host_utf8_support_switch));
        Switch ignoreGraphicsParity = ((Switch) findViewById(R.id.ignore_graphics_parity_switch));

        String configTitle = configName.getText().toString();
        // An empty name field keeps the existing title instead of clearing it.
        if(!configTitle.isEmpty()) {
            activeConfig.setConfigTitle(configTitle);
        }

        // All spaces are removed from the host, so "my host" is saved as "myhost".
        activeConfig.setHost(host.getText().toString().replace(" ", ""));

        // The port goes to the SSH slot only for SSH and to the Telnet slot otherwise, so each
        // protocol keeps its own stored port; with no button checked, neither the port nor the
        // type changes.
        if(telnet.isChecked()) {
            activeConfig.setTelnetPort(port.getText().toString());
            activeConfig.setCommType(1);
        } else if(ssh.isChecked()) {
            activeConfig.setSSHPort(port.getText().toString());
            activeConfig.setCommType(5);
        } else if(starttls.isChecked()) {
            activeConfig.setCommType(4);
            activeConfig.setTelnetPort(port.getText().toString());
        } else if(ssl_tls.isChecked()) {
            activeConfig.setCommType(8);
            activeConfig.setTelnetPort(port.getText().toString());
        }

        activeConfig.setUsername(user.getText().toString());

        try {
            // The old secret is deleted and the new one added inside one key store transaction;
            // setValue returns the hash under which the password is kept, and that hash goes into
            // the configuration. A blank field leaves an empty hash and nothing new stored.
            store.begin();

            // Get rid of the last password hash, and then add this new one.
            store.delValue(activeConfig.getPasswordHash());

            // Update the hash.  If the text field is blank, then set the hash back to empty.
            String passwordValue = pass.getText().toString();
            if(!passwordValue.equals("")) {
                activeConfig.setPasswordHash(store.setValue(passwordValue));
            } else {
                activeConfig.setPasswordHash("");
            }

            store.commit();
        } catch(CenKeyStore.CenNotInTransaction e) {
            // Key store failures are logged and the rest of the form is still saved.
            TEDebug.logException(e);
        } catch(CenKeyStore.CenIllegalOperationInTransaction e) {
            TEDebug.logException(e);
        } catch(CenCustomException e) {
            TEDebug.logException(e);
        }

        // The first ("n/a") and last ("create new") entries of the key spinner are not keys;
        // any entry in between is a public key loaded from the filesystem.
        int keyIndex = pkey.getSelectedItemPosition();
        // Position 0 ("n/a"), the last position ("create new") and -1 when nothing is selected all
        // mean no key. With two keys loaded, only positions 1 and 2 select a key.
        if((keyIndex <= 0) || (keyIndex >= (pkey.getCount() - 1))) {
            activeConfig.setUsesPublicKey(false);
            activeConfig.setPassphraseHash("");
        } else {
            // The model underlying this list contains information about both public and private
            // keys and their passphrase relationship.  The passphrase hash is cleared if the key
            // has no passphrase identifier.
            ManageKeys.KeyModel m = mKeyAdapter.getItem(keyIndex);
            String passphraseHash = m.getPassIdent();
            activeConfig.setUsesPublicKey(true);
            // This path is what populateFromConfig later looks up with indexOfPublicKey to restore
            // the selection.
            activeConfig.setPathToPublicKey(m.pubKey.getPath());
            if(passphraseHash != null) {
                activeConfig.setPassphraseHash(passphraseHash);
            } else {
                activeConfig.setPassphraseHash("");
            }
        }

        activeConfig.setAutoReconnect(autoReconnect.isChecked());
        activeConfig.setPreventDisconnect(preventDisconnect.isChecked());
        activeConfig.setCloseOnDisconnect(closeOnDisconnect.isChecked());
        activeConfig.setFixedDimensionsEnabled(fixedDimensions.isChecked());

        if(connectionType == ConnectionTypes.UNIX) {
            ArrayList<Integer> emMap = new ArrayList<Integer>();
            for(int mapping : unixEmulationMap) {
                if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_ADDS) &&
                   ((mapping == 28) ||
                    (mapping == 29))) {
                    continue;
                }

                emMap.add(mapping);
            }

            // The spinner position goes back through the filtered map: without the ADDS feature,
            // position 15 saves 17 and position 18 saves 3; with it, position 15 saves 28.
            int pos = emulationType.getSelectedItemPosition();
            int val = emMap.get(pos);
            activeConfig.setEmulationType(val);

            activeConfig.setIgnoreGraphicsParity(ignoreGraphicsParity.isChecked());
            // Code page positions are turned back into names from the lists the spinners display.
            activeConfig.setHostCodePage(mHostCodePageList.get(hostCodePage.getSelectedItemPosition()));
            activeConfig.setNRCSCodePage(mNRCSCodePageList.get(nrcsCodePage.getSelectedItemPosition()));
            activeConfig.setMultCodePage(mHostMultPageList.get(multCodePage.getSelectedItemPosition()));
        } else if(connectionType == ConnectionTypes.IBM3270) {
            // IBM 3270 also sets its emulation type constant; the IBM 5250 branch stores only its
            // variant index.
            activeConfig.setEmulationType(CenTPXConfiguration.kEmulationIBM3270);
            activeConfig.setemIBM3270Idx(emulationType.getSelectedItemPosition());
            activeConfig.setUnderlineFields(underlineFields.isChecked());
        } else if(connectionType == ConnectionTypes.IBM5250) {
            activeConfig.setemIBM5250Idx(emulationType.getSelectedItemPosition());
        }

        activeConfig.setEmulationString(emulationString.getText().toString());

        activeConfig.setPreScanText(preScanText.getText().toString());
        activeConfig.setPostScanText(postScanText.getText().toString());
        activeConfig.setHideAddressBar(hideAddrBar.isChecked());
        activeConfig.setBSSendsDel(bsSendsDel.isChecked());
        activeConfig.setUTF8Host(utf8Host.isChecked());

        // Persists the updated configuration, including color changes made in onActivityResult
        // since the last save.
        activeConfig.Save(this);
    }
}

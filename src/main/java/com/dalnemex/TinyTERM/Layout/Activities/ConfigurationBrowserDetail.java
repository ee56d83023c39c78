package com.dalnemex.tinyterm.Layout.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList.ConfigItemModel;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList.ConfigItemStatus;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList.ConfigItemType;
import com.dalnemex.tinyterm.Layout.Fragments.MessageDialogFragment;

/**
 * Activity to configure TPX browser sessions.
 */
public class ConfigurationBrowserDetail extends CenFragmentActivity
{
    /**
     * Only changes the URL text shown when the form is first filled.
     */
    private boolean isNewConfiguration = false;
    
    ///////////////////////////////
    // region MARK - Lifecycle
    ///////////////////////////////
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_browser_detail);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Defaults to false when the extra is absent, so the screen then treats the configuration
        // as an existing one.
        isNewConfiguration = getIntent().getBooleanExtra(ConfigurationType.kAddConfiguration, false);
        
        // These run after setContentView because they look up its views: the header text first,
        // then the field values, then the focus.
        populateConfigSectionHeader();
        populateFromConfig();
        giveFocusToDefaultField();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Android pauses this activity before it creates the next one, so the browser opened by
        // connect sees the values saved here.
        collectFormDataAndSaveConfig();
        
        // Registers the configuration by filename, or refreshes its list name, so a newly added
        // configuration shows up in ConfigurationList.
        int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
        addToModelIfNeeded(modelId);
    }
    
    ///////////////////////////////
    // endregion MARK - Lifecycle
    ///////////////////////////////
    
    
    ///////////////////////////////
    // region MARK - Actions menu
    ///////////////////////////////
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.configuration_browser_detail, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // "Connect" button
        int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
        ConfigurationList.ConfigItemModel model = ConfigurationList.getConfigItem(modelId);
        // Exactly one of the two actions stays visible: item 0 (Connect) is hidden when this entry
        // is connected, otherwise item 1 (Disconnect). This relies on the item order in the
        // configuration_browser_detail menu.
        if (modelId != -1 && model.getStatus() == ConfigItemStatus.CONNECTED)
        {
            menu.getItem(0).setVisible(false);
        }
        else
        {
            menu.getItem(1).setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts as true so that only unmatched ids are handed to the base class.
        boolean handled = true;
        
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
        else if (itemId == R.id.config_action_connect)
        {
            connectIfValid();
        }
        else if (itemId == R.id.config_action_disconnect)
        {
            disconnect();
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    ///////////////////////////////
    // endregion MARK - Actions menu
    ///////////////////////////////
    
    
    ///////////////////////////////
    // region MARK - Internal methods
    ///////////////////////////////
    
    private void connectIfValid()
    {
        EditText url = (EditText) findViewById(R.id.configuration_url_field);

        if (url.getText().toString().isEmpty() || url.getText().toString().equals("http://"))
        {
            url.setBackgroundColor(Color.RED);
            MessageDialogFragment.openDialog(this, "Please fill in the required fields below in order to proceed.");
        }
        else
        {
            connect();
        }

    }
    
    private void connect()
    {
        // looking for an active browser connection
        int activeModelId = ConfigurationList.getConnectedConfigItem(ConfigItemType.BROWSER);
        
        // Only one browser entry stays connected: any connected one, possibly this same entry, is
        // marked not connected and its session cleared first.
        if (activeModelId != -1)
        {
            // disconnect that instance
            ConfigItemModel activeModel = ConfigurationList.getConfigItem(activeModelId);
            activeModel.setStatus(ConfigItemStatus.NOT_CONNECTED);
            IndustrialBrowser.setClearActiveBrowserSession();
        }
        
        // trying to connect this selected instance
        int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
        // A new configuration has no list entry yet and gets one here. The id is written back to
        // the intent so that onPrepareOptionsMenu, disconnect and onPause then find this entry.
        modelId = addToModelIfNeeded(modelId);
        getIntent().putExtra("ConfigItemModelIndex", modelId);
        
        ConfigItemModel model = ConfigurationList.getConfigItem(modelId);
        model.setStatus(ConfigItemStatus.CONNECTED);
        
        Intent intent = new Intent(this, IndustrialBrowser.class);
        intent.putExtra("ConfigItemModelIndex", modelId);
        startActivity(intent);
        // The browser slides up from the bottom, unlike the sideways slides of the form screens.
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
        
        ConfigurationList.setLastVisitedSessionType(ConfigItemType.BROWSER);
    }
    
    private void disconnect()
    {
        int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
        ConfigItemModel model = ConfigurationList.getConfigItem(modelId);
        model.setStatus(ConfigItemStatus.NOT_CONNECTED);
        
        IndustrialBrowser.setClearActiveBrowserSession();

        Intent intent = new Intent(this, ConfigurationList.class);
        // CLEAR_TOP returns to an existing ConfigurationList instance and closes this screen and
        // anything above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private int addToModelIfNeeded(int modelId)
    {
        CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
        
        int configItemId;
        // The filename is the key that ties a configuration to its list entry; -1 means it has no
        // entry yet.
        if (ConfigurationList.getConfigIdFromFilename(activeConfig.getFilename()) == -1)
        {
            configItemId = ConfigurationList.createConfigItemModel(ConfigItemType.BROWSER, activeConfig.getConfigTitle(), activeConfig.getFilename());
        }
        else
        {
            configItemId = ConfigurationList.getConfigIdFromFilename(activeConfig.getFilename());
            ConfigItemModel model = ConfigurationList.getConfigItem(configItemId);
            // Keeps the list label in step with a title renamed in the form.
            model.setName(activeConfig.getConfigTitle());
        }
        
        return configItemId;
    }
    
    private void giveFocusToDefaultField()
    {
        EditText field = (EditText) findViewById(R.id.configuration_url_field);
        field.requestFocus();
    }
    
    private void populateConfigSectionHeader()
    {
        TextView view = (TextView)findViewById(R.id.config_section_config);
        // Fills the {CONFIG_TYPE} placeholder in the layout's header text; for example,
        // "{CONFIG_TYPE} settings" becomes "Browser settings".
        view.setText(view.getText().toString().replace("{CONFIG_TYPE}", "Browser"));
    }

    private void populateFromConfig()
    {
        CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
        
        EditText configName = (EditText) findViewById(R.id.configuration_name_field);
        EditText url = (EditText) findViewById(R.id.configuration_url_field);
        Switch hideTitleBar = (Switch) findViewById(R.id.hide_title_bar);
        Switch hideAddressBar = (Switch) findViewById(R.id.hide_address_bar);
        Switch scanSendsCr = (Switch) findViewById(R.id.scan_sends_cr);
        
        configName.setText(activeConfig.getConfigTitle());
        
        if (isNewConfiguration)
        {
            // display default value if newly added
            url.setText("http://");
        }
        else
        {
            // The configuration's host holds the URL shown in this field.
            url.setText(activeConfig.getHost());
        }

        hideAddressBar.setChecked(activeConfig.getHideAddressBar());
        hideTitleBar.setChecked(activeConfig.getHideTitleBar());
        scanSendsCr.setChecked(activeConfig.getScanSendsCr());
    }
    
    private void collectFormDataAndSaveConfig()
    {
        CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
        
        EditText configName = (EditText) findViewById(R.id.configuration_name_field);
        EditText url = (EditText) findViewById(R.id.configuration_url_field);
        Switch hideTitleBar = (Switch) findViewById(R.id.hide_title_bar);
        Switch hideAddressBar = (Switch) findViewById(R.id.hide_address_bar);
        Switch scanSendsCr = (Switch) findViewById(R.id.scan_sends_cr);
        
        String configNameValue = configName.getText().toString();
        // An empty name field keeps the previous title, so this form never blanks the title.
        if (!configNameValue.isEmpty())
        {
            activeConfig.setConfigTitle(configNameValue);
        }
        
        activeConfig.setHost(url.getText().toString());
        activeConfig.setHideTitleBar(hideTitleBar.isChecked());
        activeConfig.setHideAddressBar(hideAddressBar.isChecked());
        activeConfig.setScanSendsCr(scanSendsCr.isChecked());

        // Runs from onPause, so every time the form is left its values are saved.
        activeConfig.Save(this);
    }
    
    ///////////////////////////////
    // endregion MARK - Internal methods
    ///////////////////////////////
    
}

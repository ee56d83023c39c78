/*
 * Lets the user tick which import settings should apply on the receiving device, then builds an
 * export. The model holds one checkbox row per CenImportSettings property except the hidden one,
 * and is restored from saved instance state by property identifier. The list adapter keeps the
 * model and the checkboxes in step. beginExport writes import.settings and Preferences.ttsettings
 * into the app's "export" folder, then asks CenExportManager for an intent to send the export, and
 * the screen finishes once that activity returns.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenExportManager;
import com.dalnemex.tinyterm.CenImportSettings;
import com.dalnemex.tinyterm.CenImportSettings.Property;
import com.dalnemex.tinyterm.CenPlistDictionary;
import com.dalnemex.tinyterm.CenPlistXml;
import com.dalnemex.tinyterm.te.TEDebug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Activity to select content to export for import to another device.
 */
public class ConfigurationExport extends CenFragmentActivity
{
    /**
     * Rows follow Property declaration order minus hidden ones, so model index i is list position
     * i.
     */
    private ArrayList<ImportSettings_ListModel> model = new ArrayList<>();
    
    /**
     * One row: its label, the property it sets, and whether it is ticked (false until set).
     */
    private static class ImportSettings_ListModel
    {
        String displayName;
        Property property;
        boolean checked;
    }
    
    ///////////////////////////////
    // MARK: Activity life cycle
    ///////////////////////////////
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_export);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);

		// Slides in from the right when opened, mirroring the slide back used by the Up handler.
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        // The model must be filled before the adapter is created, because the adapter wraps this
        // same list.
        initializeImportSettingsModel(savedInstanceState);
        initializeImportSettingsList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Every result, including a cancel, closes the screen; the only activity started for a
        // result here is the one from createExport.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);
        // Each tick is stored under its property's identifier, the same key
        // initializeImportSettingsModel reads back after a rotation or process restart.
        for (int i = 0; i < model.size(); i++)
        {
            ImportSettings_ListModel listItem = model.get(i);
            String ident = CenImportSettings.getPropertyIdentifier(listItem.property);
            outBundle.putBoolean(ident, listItem.checked);
        }
    }

    ///////////////////////////////
    // MARK: Actions menu
    ///////////////////////////////
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.configuration_export, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                handled = true;
                break;
                
            default:
                handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    
    ///////////////////////////////
    // MARK: Setup methods
    ///////////////////////////////
    
    private void initializeImportSettingsModel(Bundle savedInstanceState)
    {
        Property[] properties = CenImportSettings.Property.values();
        for (int i = 0; i < properties.length; i++)
        {
            // Hidden properties get no row, so writeImportSettingsFile never sets them and they
            // keep whatever a new CenImportSettings holds.
            if (!propertyIsHidden(properties[i]))
            {
                ImportSettings_ListModel listItem = new ImportSettings_ListModel();
                listItem.property = properties[i];
                listItem.displayName = CenImportSettings.getPropertyLabel(properties[i]);
                
                if (savedInstanceState != null)
                {
                    String ident = CenImportSettings.getPropertyIdentifier(listItem.property);
                    // Bundle.getBoolean returns false for a key that is not present.
                    listItem.checked = savedInstanceState.getBoolean(ident);
                }

                model.add(listItem);
            }

        }
    }

    private boolean propertyIsHidden(Property p)
    {
        // SILIENT is the only hidden property.
        return p == Property.SILIENT;
    }

    private void initializeImportSettingsList()
    {
        // Kept so the anonymous adapter can use this activity as the inflater context.
        final ConfigurationExport export = this;

        ListView listView = (ListView) findViewById(R.id.list_import_options);
        
        ArrayAdapter<ImportSettings_ListModel> adapter = new ArrayAdapter<ImportSettings_ListModel>(this, R.layout.checkbox_list_item, model)
        {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                // A recycled row is reused as is; a new row is inflated only when none is offered.
                if (convertView == null)
                {
                    LayoutInflater inflater = LayoutInflater.from(export);
                    convertView = inflater.inflate(R.layout.checkbox_list_item, parent, false);
                }
                
                // A recycled row is bound again to this position.
                TextView label = (TextView)convertView.findViewById(R.id.check_item_desc);
                CheckBox box = (CheckBox)convertView.findViewById(R.id.check_item_box);
                
                ImportSettings_ListModel listItem = model.get(position);
                label.setText(listItem.displayName);
                // Set while no listener is attached, so neither the initial state nor the
                // previous position's listener writes back to the model.
                box.setOnCheckedChangeListener(null);
                box.setChecked(listItem.checked);
                
                // Tapping anywhere in the row toggles its box, which fires the listener below and
                // so updates the model.
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        CheckBox box = (CheckBox)v.findViewById(R.id.check_item_box);
                        if (box != null)
                        {
                            box.toggle();
                        }
                    }
                });
                
                // The listener captures this call's position, so after recycling it writes to the
                // row that is now shown.
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        ImportSettings_ListModel listItem = model.get(position);
                        listItem.checked = isChecked;
                    }
                });
                
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }
    
    
    ///////////////////////////////
    // MARK: Event handlers
    ///////////////////////////////
    
    public void beginExport(View v)
    {
        try
        {
            // The settings file runs first because it creates the "export" folder that the
            // preferences file also writes into. Any exception stops the later steps, so
            // createExport only runs once both files are written.
            writeImportSettingsFile();
            writeGlobalPreferencesFile();
            createExport();
        }
        catch (CenCustomException ex)
        {
            // A CenCustomException's own message is shown to the user, while an IOException gets
            // the generic export failure text.
            TEDebug.logException(ex);
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        catch (IOException ex)
        {
            TEDebug.logException(ex);
            Toast.makeText(this, getResources().getString(R.string.export_failure), Toast.LENGTH_LONG).show();
        }
    }

    private void writeGlobalPreferencesFile() throws CenCustomException, IOException
    {
        // Global settings are always exported
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        CenPlistXml plist = new CenPlistXml();
        CenPlistDictionary pdict = new CenPlistDictionary();

        // Plist file to store the serialized key/value pairs
        File exportDir = new File(getFilesDir(), "export");
        // Lives in the same folder writeImportSettingsFile creates; this method does not create
        // it.
        File path = new File(exportDir, "Preferences.ttsettings");

        Map<String, ?> prefs = sharedPrefs.getAll();
        for (String prefName : prefs.keySet())
        {
            // Only keys listed in GlobalSettings.kPersistablePreferences are exported.
            if (GlobalSettings.kPersistablePreferences.contains(prefName))
            {
                Object pref = prefs.get(prefName);
                // Only Integer, Boolean and String values are written; other types such as Long,
                // Float or string sets are skipped without notice.
                if (pref instanceof Integer)
                {
                    pdict.putInteger(prefName, (Integer) pref);
                }
                else if (pref instanceof Boolean)
                {
                    pdict.putBoolean(prefName, (Boolean) pref);
                }
                else if (pref instanceof String)
                {
                    pdict.putString(prefName, (String) pref);
                }
            }
        }

        // Save dictionary
        plist.setDictionary(pdict);
        plist.save(path);
    }
    
    private void writeImportSettingsFile() throws CenCustomException, IOException
    {
        CenImportSettings settings = new CenImportSettings();
        
        File outputFolder = new File(getFilesDir(), "export");
        // mkdir returns false when the folder already exists, and that result is ignored, so an
        // existing folder is reused.
        outputFolder.mkdir();
        
        File outputPath = new File(outputFolder, "import.settings");
        // createNewFile leaves an existing file untouched; settings.save then writes the contents.
        outputPath.createNewFile();
        
        for (int i = 0; i < model.size(); i++)
        {
            ImportSettings_ListModel listItem = model.get(i);
            // Each row's tick becomes its property's value.
            settings.setPropertyValue(listItem.property, listItem.checked);
        }
        
        settings.save(outputPath);
    }

    private void createExport() throws CenCustomException
    {
        // A null intent means the export could not be prepared, and it is reported as an external
        // storage error.
        Intent intent = CenExportManager.prepareConfigurationExport(this);
        
        if (intent != null)
        {
            // Request code 0 is not checked; onActivityResult closes the screen whatever comes
            // back.
            startActivityForResult(intent, 0);
        }
        else
        {
            String error = getResources().getString(R.string.external_storage_error);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }
    
}

package com.dalnemex.tinyterm.Layout.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenImportManager;
import com.dalnemex.tinyterm.te.TEDebug;

/**
 * Activity that imports a .ttconfig file from the launching intent and then
 * starts the main TinyTERM activity with the result of the import.
 */
public class ConfigurationImport extends CenActivity
{
    private String resultMessage;
    private boolean importSuccess = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Show the main layout behind the import while it runs.
        setContentView(R.layout.activity_tinyterm);
        
        performImportAndLoadConfigurationStartupActivity();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    protected void performImportAndLoadConfigurationStartupActivity()
    {
        try
        {
            if (CenImportManager.shouldTTConfigImport(getIntent()))
            {
                // The message follows the outcome that goes along with it.
                importSuccess = CenImportManager.handleTTConfigImport(this, getIntent());
                resultMessage = getResources().getString(importSuccess ? R.string.import_configuration_success : R.string.import_configuration_failure);
            }
            else
            {
                resultMessage = getResources().getString(R.string.import_configuration_failure);
            }
        }
        catch (CenCustomException ex)
        {
            TEDebug.logException(ex);
            // importSuccess stays false and the exception's own text is shown.
            resultMessage = ex.getMessage();
        }
        
        // TinyTERM is always started, and "ImportAttempted" is true even when the intent held no
        // configuration to import.
        Intent intent = new Intent(this, TinyTERM.class);
        intent.putExtra(TinyTERM.kImportAttempt, true);
        intent.putExtra(TinyTERM.kImportSuccess, importSuccess);
        intent.putExtra(TinyTERM.kImportMessage, resultMessage);
        
        startActivity(intent);
    }
}

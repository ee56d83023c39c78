/*
 * Base class for plain activities. On create it lets CrashReportManager handle any pending crash
 * log. On every resume it first checks, through CenActivityAssistant, whether the license server
 * must be contacted, which may restart the initial activity, and then applies the stored
 * orientation lock. It also gives subclasses view helpers: they put text into labels or hints,
 * format text with Locale.US, and read or write numeric fields by resource id.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnemex.tinyterm.CenOrientationType;
import com.dalnemex.tinyterm.CrashReportManager;

import java.util.Locale;

/**
 * Adds common features to all activities, such as
 *  * setting screen orientation according to user preference
 */
public class CenActivity extends Activity
{

    /////////////////////////////////////
    // MARK: - Lifecycle
    /////////////////////////////////////
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        CrashReportManager.handleCrashlog(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // The check runs on each resume, not only on create, so coming back to an already open
        // activity after expiry still triggers the restart.
        CenActivityAssistant.restartIfExpired(this);
        
        // The preference is read again on every resume, so a change made in settings takes effect
        // when the user returns.
        CenOrientationType otype = CenActivityAssistant.getScreenOrientationPreference(this);
        CenActivityAssistant.setActivityOrientationToPreference(this, otype);
    }
    
    
    /////////////////////////////////////
    // MARK: - Helper methods
    /////////////////////////////////////
    
    protected void setLabel(int controlId, String newText)
    {
        View control = findViewById(controlId);
        
        // EditText extends TextView, so it must be tested first; for an input field the text
        // becomes the hint, not the content.
        if (control instanceof EditText)
        {   
            EditText textField = (EditText) control;
            textField.setHint(newText);
        }
        else if (control instanceof TextView)
        {
            TextView label = (TextView) control;
            label.setText(newText);
        }
        else if (control != null)
        {
            // A view that is not a TextView fails loudly, while a missing id (null view) is
            // silently ignored.
            throw new IllegalStateException();
        }
        else
        {
            // no control by the specified identifier in the layout
        }
    }
    
    protected void setLabel(int controlId, int newTextId)
    {
        String value = getResources().getString(newTextId);
        setLabel(controlId, value);
    }
    
    protected void setLabel(int controlId, String format, Object... arguments)
    {
        // Locale.US fixes number formatting; for example, %d of 1234 stays "1234" even where the
        // device locale uses other digits.
        String value = String.format(Locale.US, format, arguments);
        setLabel(controlId, value);
    }
    
    protected void setNumericFieldValue(int inputResourceId, int intValue)
    {
        EditText field = (EditText) findViewById(inputResourceId);
        
        String asText = String.valueOf(intValue);
        field.setText(asText);
        // Puts the cursor after the last digit; for example, 42 leaves it at position 2.
        field.setSelection(asText.length());
    }
    
    protected String getTextFieldValue(int inputResourceId)
    {
        View field = findViewById(inputResourceId);
        
        if (field instanceof EditText)
        {
            EditText input = (EditText) field;
            return input.getText().toString();
        }
        else
        {
            // Also reached when no view has that id, since null is not an EditText.
            throw new IllegalStateException();
        }
    }
    
    protected int getNumericFieldValue(int inputResourceId)
    {
        EditText field = (EditText) findViewById(inputResourceId);
        // Integer.parseInt throws NumberFormatException for empty or non-numeric text such as ""
        // or "12a".
        return Integer.parseInt(field.getText().toString());
    }
    
}

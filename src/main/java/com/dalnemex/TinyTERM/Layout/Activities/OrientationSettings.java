/*
 * Edits one orientation's part of the active TPX configuration: the keyboard layout, four size
 * fields and the switch for showing the keyboard at start. The orientation comes from an intent
 * extra and decides which keyboards are listed and which EmulatorSize fields are read and written.
 * onCreate fixes the orientation and configuration, and onPostCreate builds the keyboard list and
 * fills the spinner and form. A spinner choice writes the keyboard into the configuration at once,
 * while onPause copies the form back and saves. mKeyboardList keeps the same order as the spinner
 * entries, so a spinner position indexes it directly.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.te.CenKeyboardModel;
import com.dalnemex.tinyterm.te.CenKeyboardOrientation;
import com.dalnemex.tinyterm.te.TEApplication;

import java.util.ArrayList;

//
// XXX: Something interactive we could do here would be to to instantiate
// 		that keyboard layout and give the user a preview of how the
//		keyboard will probably look. (Move the flashing colors around).
//
public class OrientationSettings extends CenActivity implements AdapterView.OnItemSelectedListener 
{
	/**
	 * Extra key whose value must be Portrait or Landscape; any other value makes onCreate finish
	 * with RESULT_FIRST_USER.
	 */
	public static final String OrientationType 		= "OrientationType";
	public static final int Portrait				= 0;
	public static final int Landscape				= 1;
	
	/**
	 * Appended after the loaded keyboards, so it is always the last spinner entry and exists even
	 * when no keyboard matches the orientation.
	 */
	public static final String SystemKeyboard = "System"; // XXX: Is there a better string to define this?
	
	// Data from state
	private int mOrientation;	
	/**
	 * Fetched once in onCreate; every edit made on this screen goes to this object, and onPause
	 * saves it.
	 */
	private CenTPXConfiguration mActiveConfiguration;
	/**
	 * Full names with file extensions kept, because saved configurations store names in that form.
	 */
	private ArrayList<String> mKeyboardList = new ArrayList<String>();
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// A missing extra is treated as Portrait.
		mOrientation = getIntent().getIntExtra(OrientationType, Portrait);
		if (mOrientation == Portrait) 
		{
			getActionBar().setTitle(R.string.portrait_settings);
		} 
		else if (mOrientation == Landscape) 
		{
			getActionBar().setTitle(R.string.landscape_settings);
		}
		else
		{
			finishWithResult(RESULT_FIRST_USER);
		}
		mActiveConfiguration = CenConfigModel.GetActiveTPXConfiguration();
		setContentView(R.layout.activity_em_orientation_settings);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		// The list must be filled before the spinner is built, because spinner positions are
		// looked up in it; the views exist because onCreate already set the content view.
		loadKeyboardList();
		populateKeyboardListSpinner(R.id.keyboard_layout);
		populateFromConfiguration();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		collectFormDataAndSaveConfiguration();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) 
		{
			// Up navigation reports RESULT_CANCELED, yet onPause still runs as the activity
			// finishes and saves the form.
			finishWithResult(RESULT_CANCELED);
			result = true;
		} 
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) 
	{
		// A spinner position maps straight into mKeyboardList, so the full name with its extension
		// is stored, not the shortened display text.
		if (mOrientation == Portrait) 
		{
			mActiveConfiguration.setPortraitKeyboard(mKeyboardList.get(position));
		} 
		else 
		{
			mActiveConfiguration.setLandscapeKeyboard(mKeyboardList.get(position));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}
	
	/**
	 * Keeps keyboards whose orientation matches the screen or is BOTH, in the order loadKeyboards
	 * returns them.
	 */
	private void loadKeyboardList()
	{
		CenKeyboardOrientation keyboardOrientation;
		if (mOrientation == Portrait)
		{
			keyboardOrientation = CenKeyboardOrientation.PORTRAIT;
		}
		else
		{
			keyboardOrientation = CenKeyboardOrientation.LANDSCAPE;
		}
		
		for (CenKeyboardModel keyboard : TEApplication.loadKeyboards())
		{
			if (keyboard.getOrientationType() == keyboardOrientation
					|| keyboard.getOrientationType() == CenKeyboardOrientation.BOTH)
			{
				mKeyboardList.add(keyboard.getKeyboardName());
			}
		}
		mKeyboardList.add(SystemKeyboard);
	}
	
	private void populateKeyboardListSpinner(int spinnerResourceId)
	{
		ArrayList<CharSequence> keyboardNames = new ArrayList<CharSequence>();
		for (String keyboardName : mKeyboardList)
		{
			// Strip off the file extension for display purposes.
			if (keyboardName.contains("."))
			{
				// Cuts at the first dot: "Default.kbd" shows as "Default", and "a.b.kbd" shows as
				// "a".
				keyboardName = keyboardName.substring(0, keyboardName.indexOf('.'));
			}
			keyboardNames.add(keyboardName);
		}
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, keyboardNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) findViewById(spinnerResourceId);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
	
		CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
		int currentKeyboard;
		// Used mKeyboardList here because it has the file extension intact (which is what keyboard configs are saved with).
		if (mOrientation == Portrait)
		{
			// indexOf compares full names with equals and returns -1 when the saved keyboard is
			// not listed.
			currentKeyboard = mKeyboardList.indexOf(activeConfig.getPortraitKeyboard());
		}
		else
		{
			currentKeyboard = mKeyboardList.indexOf(activeConfig.getLandscapeKeyboard());
		}
		// XXX: What should happen to users who have configurations with keyboards that don't exist at the time of
		//		 upgrade.
		if (currentKeyboard == -1)
		{
			// Fall back to the first entry when the saved keyboard isn't listed.
			currentKeyboard = 0;
		}
		
		// When the saved name is missing, index 0 is chosen: the first matching keyboard, or
		// System if it is the only entry.
		spinner.setSelection(currentKeyboard);
	}

	private void populateFromConfiguration()
	{
		// Portrait maps to lines, col, pflines and pfcol, and landscape to llines, lcol, lflines
		// and lfcol; both use the same four form fields.
		CenTPXConfiguration.EmulatorSize emulatorSize = mActiveConfiguration.getEmulatorSize();
		if (mOrientation == Portrait)
		{
			setNumericFieldValue(R.id.lines_field, emulatorSize.lines);
			setNumericFieldValue(R.id.col_field, emulatorSize.col);	
			setNumericFieldValue(R.id.flines_field, emulatorSize.pflines);
			setNumericFieldValue(R.id.fcol_field, emulatorSize.pfcol);
		}
		else
		{
			setNumericFieldValue(R.id.lines_field, emulatorSize.llines);
			setNumericFieldValue(R.id.col_field, emulatorSize.lcol);	
			setNumericFieldValue(R.id.flines_field, emulatorSize.lflines);
			setNumericFieldValue(R.id.fcol_field, emulatorSize.lfcol);
		}

		Switch kbdInitShow = (Switch) findViewById(R.id.kbd_init_show_switch);
		kbdInitShow.setChecked(mActiveConfiguration.getKbdInitShow());
	}
	
	private void collectFormDataAndSaveConfiguration()
	{
		// Uses the same field mapping as populateFromConfiguration, so the other orientation's
		// values stay as they were read.
		CenTPXConfiguration.EmulatorSize emulatorSize = mActiveConfiguration.getEmulatorSize();
		if (mOrientation == Portrait)
		{
			emulatorSize.lines 		= getNumericFieldValue(R.id.lines_field);
			emulatorSize.col 		= getNumericFieldValue(R.id.col_field);
			emulatorSize.pflines 	= getNumericFieldValue(R.id.flines_field);
			emulatorSize.pfcol 		= getNumericFieldValue(R.id.fcol_field);
		}
		else
		{
			emulatorSize.llines		= getNumericFieldValue(R.id.lines_field);
			emulatorSize.lcol		= getNumericFieldValue(R.id.col_field);
			emulatorSize.lflines	= getNumericFieldValue(R.id.flines_field);
			emulatorSize.lfcol		= getNumericFieldValue(R.id.fcol_field);
		}
		mActiveConfiguration.setEmulatorSize(emulatorSize);
		
		Switch kbdInitShow = (Switch) findViewById(R.id.kbd_init_show_switch);
		mActiveConfiguration.setKbdInitShow(kbdInitShow.isChecked());
		
		// Also stores the keyboard choice that onItemSelected already put into the configuration.
		mActiveConfiguration.Save(this);
	}
	
	private void finishWithResult(int resultCode)
	{
		setResult(resultCode);
		finish();
		// Sets the slide-out animation for this finish.
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}
}

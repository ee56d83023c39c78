/*
 * Fills the about screen: it shows the app icon, the package name, a formatted name line, a
 * version line with the stored account code appended, a device identifier, and a list of feature
 * names read from CenFeatureSet. It inherits crash-log handling, the license expiry restart and
 * the orientation lock from CenActivity. The Up button closes the screen with a slide-back
 * animation.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenFeature;
import com.dalnemex.tinyterm.CenFeatureSet;

import java.util.ArrayList;
import java.util.Iterator;

public class About extends CenActivity
{
    ///
    /// MARK: Activity life cycle
    ///
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must run first: Android requires it, and CenActivity processes any pending crash log
        // there.
        super.onCreate(savedInstanceState);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_about);
        ImageView icon = (ImageView) findViewById(R.id.about_icon);
        icon.setImageDrawable(CenApplication.getApplicationIcon());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns an empty string when no account code was ever stored, so the version line then
        // ends in a trailing space.
        String licenseKey = preferences.getString("com.dalnemex.cenAccountCode", "");

        setLabel(R.id.about_apk, getPackageName());
        setLabel(R.id.about_application_name, "%s for Android", CenApplication.getApplicationLabel());
        // Example: version name "N", code 15 and key "ABC" give "N (15) ABC"; the format helper
        // uses Locale.US, so the code keeps ASCII digits on any device locale.
        setLabel(R.id.about_app_version, "%s (%d) %s", CenApplication.getVersionName(), CenApplication.getVersionCode(), licenseKey);
        setLabel(R.id.about_device_identifier, CenApplication.getPseudoDeviceGuid());
        
        ListView featureList = (ListView) findViewById(R.id.about_feature_list);
        // This ArrayAdapter constructor needs simple_list_item to be a single TextView, and each
        // row shows one feature name.
        ArrayAdapter<String> featureListAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, getFeatureList());
        featureList.setAdapter(featureListAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        
        // android.R.id.home is the action bar Up button enabled in onCreate.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            // Called right after finish so the screen closes with a left-to-right slide instead of
            // the default transition.
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    
    ///
    /// MARK: Internal helpers
    ///
    
    private ArrayList<String> getFeatureList()
    {
        // Names are added in the order CenFeatureSet iterates them; an empty set gives an empty
        // list and an empty ListView.
        ArrayList<String> features = new ArrayList<String>();
        
        Iterator<CenFeature> it = CenFeatureSet.iterator();
        while (it.hasNext())
        {
            features.add(it.next().name());
        }
        
        return features;
    }

}

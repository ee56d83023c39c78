/*
 * Lets the user name a connection and pick its kind, then passes it to the matching detail screen.
 * onResume chooses the configuration to work on: a fresh one from CenConfigModel when
 * kAddConfiguration is set, otherwise the active one, and puts its title in the name field. Each
 * create method copies the typed name into that configuration, sets its type (and the emulator for
 * IBM kinds), adds it to CenConfigModel as the active configuration, and starts a detail activity.
 * Buttons for kinds whose feature is off are removed.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenFeature;
import com.dalnemex.tinyterm.CenFeatureSet;
import com.dalnemex.tinyterm.CenTPXConfiguration;

public class ConfigurationType extends CenActivity {

	/**
	 * Intent extra key for one of the ConnectionTypes values.
	 */
	public final static String kConnectionType = "ConnectionType";
	/**
	 * ConfigurationList sets this to true when adding; absent or false means the active
	 * configuration is shown instead. The create methods pass it on to the detail screens.
	 */
	public final static String kAddConfiguration = "AddConfiguration";
	
	/**
	 * Replaced on every onResume. Coming back here while the launch intent still carries
	 * kAddConfiguration yields another fresh configuration.
	 */
	private CenTPXConfiguration newConfiguration = null;
	
	/**
	 * Values sent to ConfigurationEmulationDetail under kConnectionType.
	 */
	public static class ConnectionTypes {
		/**
		 * Plain ints so they can travel as an intent extra.
		 */
		public final static int UNIX = 0;
		public final static int IBM3270 = 1;
		public final static int IBM5250 = 2;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuration_type);
		// Show the Up button in the action bar.
		
		setupActionBar();
		giveFocusToDefaultField();
		
		if (!CenFeatureSet.check(CenFeature.CEN_FEATURE_WEB)) {
			// GONE also frees the button's layout space, unlike INVISIBLE.
			findViewById(R.id.brower_config_button).setVisibility(View.GONE);
		}
		
		if (!CenFeatureSet.check(CenFeature.CEN_FEATURE_TE)) {
			findViewById(R.id.unix_config_button).setVisibility(View.GONE);
		}
		
		if (!CenFeatureSet.check(CenFeature.CEN_FEATURE_3270)) {
			findViewById(R.id.ibm_3270_config_button).setVisibility(View.GONE);
		}
		
		if (!CenFeatureSet.check(CenFeature.CEN_FEATURE_5250)) {
			findViewById(R.id.ibm_5250_config_button).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
		CenConfigModel.setContext(this);
		
		if (getIntent().getBooleanExtra(kAddConfiguration, false)) {
			newConfiguration = CenConfigModel.CreateNewTPXConfiguration();
		} else {
			newConfiguration = CenConfigModel.GetActiveTPXConfiguration();
		}
		
		populateFromConfiguration();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CenConfigModel.setContext(null);
	}
	
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.configuration_type, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		switch (item.getItemId()) {
		
		case android.R.id.home:
			// The Up button returns to the parent activity.
			NavUtils.navigateUpFromSameTask(this);

			// Goes to the parent activity declared for this one, within the same task.
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	private void giveFocusToDefaultField() {
		final View view = findViewById(R.id.configuration_name_field);
		view.requestFocus();
	}
	
	public void createWebBrowserConfig(View view) {
		// Create web browser configuration
		
		newConfiguration.setConfigTitle(getConfigurationName());
		// Only the browser path also writes title and type onto whatever CenConfigModel reports as
		// active after adding. Its detail screen receives no kConnectionType.
		newConfiguration.setConfigType(CenTPXConfiguration.ConfigType.CONFIGURE_IB);
		CenConfigModel.AddAndMakeActiveTPXConfiguration(newConfiguration);
		
		CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
		activeConfig.setConfigTitle(getConfigurationName());
		activeConfig.setConfigType(CenTPXConfiguration.ConfigType.CONFIGURE_IB);
		
		Intent intent = new Intent(this, ConfigurationBrowserDetail.class);
		intent.putExtra(kAddConfiguration, true);		
		startActivity(intent);
	}
	
	public void createUNIXEmulationConfig(View view) {
		newConfiguration.setConfigTitle(getConfigurationName());
		newConfiguration.setConfigType(CenTPXConfiguration.ConfigType.CONFIGURE_TE);
		CenConfigModel.AddAndMakeActiveTPXConfiguration(newConfiguration);
		
		Intent intent = new Intent(this, ConfigurationEmulationDetail.class);
		intent.putExtra(kAddConfiguration, true);
		intent.putExtra(kConnectionType, ConnectionTypes.UNIX);
		
		startActivity(intent);
	}
	
	public void createIBM3270EmulationConfig(View view) {
		newConfiguration.setConfigTitle(getConfigurationName());
		newConfiguration.setConfigType(CenTPXConfiguration.ConfigType.CONFIGURE_TE);
		// The emulator is set before adding, so the configuration made active already carries it.
		newConfiguration.configureAsEmulator(CenTPXConfiguration.kEmulationIBM3270);
		CenConfigModel.AddAndMakeActiveTPXConfiguration(newConfiguration);
		
		Intent intent = new Intent(this, ConfigurationEmulationDetail.class);
		intent.putExtra(kAddConfiguration, true);
		intent.putExtra(kConnectionType, ConnectionTypes.IBM3270);
		
		startActivity(intent);
	}
	
	public void createIBM5250EmulationConfig(View view) {
		newConfiguration.setConfigTitle(getConfigurationName());
		newConfiguration.setConfigType(CenTPXConfiguration.ConfigType.CONFIGURE_TE);
		newConfiguration.configureAsEmulator(CenTPXConfiguration.kEmulationIBM5250);
		CenConfigModel.AddAndMakeActiveTPXConfiguration(newConfiguration);
		
		Intent intent = new Intent(this, ConfigurationEmulationDetail.class);
		intent.putExtra(kAddConfiguration, true);
		intent.putExtra(kConnectionType, ConnectionTypes.IBM5250);
		
		startActivity(intent);
	}
	
	private void populateFromConfiguration() {
		// When editing rather than adding, this shows the active configuration's current title.
		setConfigurationName(newConfiguration.getConfigTitle());
	}
	
	private void setConfigurationName(String configName) {
		final EditText configNameField = (EditText) findViewById(R.id.configuration_name_field);
		configNameField.setText(configName);
	}
	
	private String getConfigurationName() {
		final EditText configNameField = (EditText) findViewById(R.id.configuration_name_field);
		// Returns the text exactly as typed, untrimmed, and it may be empty.
		return configNameField.getText().toString();
	}
}

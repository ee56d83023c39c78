/*
 * Shows the list of connection configurations and keeps a static, process-wide model of them. The
 * model is a Vector of ConfigItemModel built from CenConfigModel's stored configurations, skipping
 * kinds whose feature is off, and each item gets an id from a counter that only grows. The
 * adapter, the swipe-to-delete listener and the stop buttons all read and change that shared
 * Vector, and static helpers let other screens look items up by id, index or file name, or query
 * and end connected sessions. Deleting, entering edit mode and opening global options first pass
 * through CenConfigLockManager authentication.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenFeature;
import com.dalnemex.tinyterm.CenFeatureSet;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.CenConfigLockManager;
import com.dalnemex.tinyterm.Layout.Fragments.ConfigurationListFragment;
import com.dalnemex.tinyterm.Layout.Fragments.MessageDialogFragment;
import com.dalnemex.touch.SwipeForActionListViewTouchListener;

import java.util.Vector;

/**
 * An activity representing the list of connection configurations. The list is shown in a
 * {@link ConfigurationListFragment}; items can be swiped to delete them and connected sessions can be stopped.
 */

public class ConfigurationList extends CenFragmentActivity {
	public static final String kConfigItemModelHandle = "ConfigItemModelIndex";
	/**
	 * Shared by every instance and kept when the activity is recreated. It is null until
	 * createConfigurationModel runs, and reload sets it to null again. The lookup loops below call
	 * size() on it, so it must be built before they are used.
	 */
	private static Vector<ConfigItemModel> configurationModel;
	/**
	 * Ids are never reused, because the counter keeps climbing across reloads. An id kept from
	 * before a reload matches no item afterwards, so its lookups give -1 or null.
	 */
	private static int configItemModelIdCounter = 0;
	/**
	 * Static, so one flag drives every row: ConfigItemModel.getIsModeEditable returns it, and
	 * getView uses that to draw each row in or out of edit state.
	 */
	private static boolean editingEnabled = false;
	private ArrayAdapter<ConfigItemModel> adapter;
	private ConfigurationListFragment listFragment = null;
	private SwipeForActionListViewTouchListener touchListener = null;
	/**
	 * Latest intent delivered through onNewIntent. The getIntent override returns it, so onResume
	 * reads ReloadConfigurationList from the newest launch rather than the first one.
	 */
	private Intent newIntent = null;
	/**
	 * Counts running row animations through AnimatorCounter; toggleEditingEnabled ignores taps
	 * while it is above zero.
	 */
	private int activeAnimations = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuration_list);

		// Get handle to list fragment
		listFragment = (ConfigurationListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_configuration_list);
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setTitle("Connections");

		// The context is set before the model is loaded and cleared again in onPause, and onResume
		// sets it once more.
		CenConfigModel.setContext(this);

		// Builds the items only if the static Vector is still null, so a recreated activity keeps
		// the existing items, their ids and their connection status.
		createConfigurationModel();
		// ArrayAdapter uses the given List itself, so changes made to the Vector elsewhere show up
		// after notifyDataSetChanged.
		adapter = createConfigurationArrayAdapter();
		listFragment.setListAdapter(adapter);

		// Add touch listener for list swipe
		touchListener = createSwipeForActionTouchListener(listFragment);
		AbsListView.OnScrollListener slistener = touchListener.createScrollListener();

		listFragment.getListView().setOnTouchListener(touchListener);
		listFragment.getListView().setOnScrollListener(slistener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Coming back to the screen always leaves edit mode. The redraw hides delete buttons
		// because getView reads editingEnabled, and invalidating the menu makes its first item
		// read "Edit" again.
		editingEnabled = false;
		listFragment.setIsEditingMode(false);
		adapter.notifyDataSetChanged();
		invalidateOptionsMenu();

		CenConfigModel.setContext(this);
		// A new adapter is needed after reload, because reload replaces the Vector object and the
		// old adapter still holds the previous one.
		if (getIntent().getBooleanExtra("ReloadConfigurationList", false)) {
			adapter = createConfigurationArrayAdapter();
			listFragment.setListAdapter(adapter);
		}

		// Check if a configuration import is needed
		if (CenApplication.isConfigImportNeeded()) {
			// if there are no active connections
			if (getConnectedConfigItem(ConfigItemType.ANY) == -1) {
				// CLEAR_TOP finishes any activities above an existing TinyTERM instance. The
				// import flag is cleared only on this branch, so while a session is connected the
				// check repeats on every resume.
				Intent intent = new Intent(this, TinyTERM.class);
				intent.putExtra("ImportRequested", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				CenApplication.setImportNotNeeded();
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared so CenConfigModel holds no reference to this activity while it is paused.
		CenConfigModel.setContext(null);
	}

	// Handle new intents when this activity is at the top of the stack
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Kept so that the getIntent override returns it in the onResume that follows.
		newIntent = intent;

		// Animate window
		overridePendingTransition(R.anim.slide_from_top, R.anim.slide_to_bottom);
	}

	@Override
	public Intent getIntent() {
		return newIntent != null ? newIntent : super.getIntent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Add items to the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.configuration_list, menu);
		return true;
	}

	/**
	 * Prepare items in the options menu. 
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Item 0 is the edit item. onOptionsItemSelected branches on this exact title, so the two
		// strings must match.
		if (editingEnabled) {
			menu.getItem(0).setTitle("Done");
		} else {
			menu.getItem(0).setTitle("Edit");
		}

		// Hide show emulation items when no session exist
		int activeEmulationModelId = getConnectedConfigItem(ConfigItemType.EMULATION);
		int activeBrowserModelId = getConnectedConfigItem(ConfigItemType.BROWSER);

		// Item 1 is the show-session item. It is hidden when no EMULATION or BROWSER item is
		// CONNECTED; PENDING_STOP items do not count.
		if (activeEmulationModelId == -1 && activeBrowserModelId == -1) {
			menu.getItem(1).setVisible(false);
		}

		return true;
	}

	/**
	 * Respond to item selections from the options menu. 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		final int itemId = item.getItemId();
		if (itemId == R.id.action_edit_configurations) {
			// "Edit" means editing is off, so turning it on needs authentication, while turning it
			// off ("Done") does not.
			if (item.getTitle().equals("Edit")) {
				toggleEditingEnabledIfAuthenticated();				
			} else {
				toggleEditingEnabled();				
			}

		} else if (itemId == R.id.action_show_emulation) {
			listFragment.startPreviousSession();
			
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Not calling super keeps Back from finishing this activity.
	 */
	@Override
	public void onBackPressed() {
		// Back button press has no ability to back out of the activity on this initial list function.
	}
	
	/**
	 * Ends every connected session, then throws away the shared Vector and rebuilds it with fresh
	 * ids; the context is set only for the rebuild. An adapter still bound to the old Vector keeps
	 * showing it until it is replaced.
	 */
	public static void reload(Context context) {
		
		// Disconnect any connections
		disconnectActiveSessions();
		
		// Free old model
		CenConfigModel.setContext(context);
		configurationModel = null;		
		createConfigurationModel();
		CenConfigModel.setContext(null);
	}

	/**
	 * Adds an item for a configuration created elsewhere and returns its new id. If the Vector has
	 * not been built, the item is not stored, yet its id is still used up and returned.
	 */
	public static int createConfigItemModel(ConfigItemType type, String title, String configFileName) {
		ConfigItemModel configItem = new ConfigItemModel();
		configItem.name = title;
		configItem.configName = configFileName;
		configItem.id = createConfigItemModelId();
		configItem.type = type;

		if (configurationModel != null) {
			configurationModel.add(configItem);
		}

		return configItem.getId();
	}

	private static int createConfigItemModelId() {
		// Post-increment returns the current value before raising it, so the first id is 0, the
		// next 1, and so on.
		return configItemModelIdCounter++;
	}

	/**
	 * Translates the id to a Vector position first; an unknown id gives null.
	 */
	public static ConfigItemModel getConfigItem(int id) {
		ConfigItemModel result = null;
		int position = getConfigItemPosition(id);

		if (position != -1) {
			result = configurationModel.get(position);
		}

		return result;
	}

	/**
	 * Takes a Vector position, not an id. Out-of-range values, such as -1 from a failed position
	 * lookup, give null.
	 */
	public static ConfigItemModel getConfigItemFromIndex(int index) {
		ConfigItemModel result = null;

		if (index >= 0 && index < configurationModel.size()) {
			result = configurationModel.get(index);
		}

		return result;
	}

	/**
	 * The first item whose configuration file name equals fileName wins; -1 if none matches.
	 */
	public static int getConfigIdFromFilename(String fileName) {
		int foundId = -1;
		for (int i = 0; i < configurationModel.size(); i++) {
			if (configurationModel.get(i).getConfigName().equals(fileName)) {
				foundId = configurationModel.get(i).getId();
				break;
			}
		}
		return foundId;
	}

	/**
	 * Replaces the whole item at the id's position and keeps whatever id the given model carries.
	 * It returns false and changes nothing when the id is not found.
	 */
	public static boolean setConfigItem(int id, ConfigItemModel model) {
		boolean result = false;
		int position = getConfigItemPosition(id);

		if (position != -1) {
			configurationModel.set(position, model);
			result = true;
		}

		return result;
	}

	/**
	 * Linear search from the front; -1 when no item has the id.
	 */
	private static int getConfigItemPosition(int id) {
		int result = -1;

		for (int i = 0; i < configurationModel.size(); i++) {
			if (configurationModel.get(i).getId() == id) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the id, not the position, of the first CONNECTED item of the given type, with ANY
	 * matching every type. It returns -1 when there is none.
	 */
	public static int getConnectedConfigItem(ConfigItemType type) {
		int result = -1;

		for (int i = 0; i < configurationModel.size(); i++) {
			ConfigItemModel configModel = configurationModel.get(i);

			if (configModel.getStatus() == ConfigItemStatus.CONNECTED
					&& (type == ConfigItemType.ANY || configModel.getType() == type)) {
				result = configModel.getId();
				break;
			}
		}

		return result;
	}

	/**
	 * Emulation items are disconnected through their stored configuration, and this loop leaves
	 * their status unchanged. Browser items are cleared and marked NOT_CONNECTED here directly.
	 */
	public static void disconnectActiveSessions() {
		
		if (configurationModel == null) {
			return;
		}
		
		for (int i = 0; i < configurationModel.size(); i++) {
			ConfigItemModel configModel = configurationModel.get(i);

			if (configModel.getStatus() == ConfigItemStatus.CONNECTED) {
				if (configModel.getType() == ConfigItemType.EMULATION) {
					configModel.getConfiguration().Disconnect(0);
				} else {
					IndustrialBrowser.setClearActiveBrowserSession();
					configModel.setStatus(ConfigItemStatus.NOT_CONNECTED);
				}
			}
		}
	}

	/**
	 * Invoked by button when clicked. 
	 */
	public void openGlobalOptions(View view) {
		// The handler defines only onAuthenticated, so the settings screen opens only after
		// authentication succeeds.
		CenConfigLockManager.authenticate(this, new CenConfigLockManager.AuthResultHandler() {
			@Override
			public void onAuthenticated() {
				Intent intent = new Intent(ConfigurationList.this, GlobalSettings.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
			}
		});
	}

	/**
	 * Invoked by button when clicked. 
	 */
	public void selectConfiguratinoType(View view) {
		CenConfigLockManager.authenticate(this, new CenConfigLockManager.AuthResultHandler() {
			@Override
			public void onAuthenticated() {
				Intent intent = new Intent(ConfigurationList.this, ConfigurationType.class);
				// With this extra, ConfigurationType's onResume creates a fresh configuration
				// instead of working on the active one.
				intent.putExtra(ConfigurationType.kAddConfiguration, true);
				startActivity(intent);
			}
		});
	}

	/**
	 * Invoked by button when clicked. 
	 */
	public void swipeItemForButton(View view) {
		// The button is a direct child of the row view, so its parent is the row that gets swiped.
		View listItem = (View) view.getParent();
		touchListener.swipe(listItem);
	}

	/**
	 * Creates configuration Vector object if it hasn't been.
	 */
	public static void createConfigurationModel() {
		// Loads once; later calls do nothing until reload sets the Vector to null. Because kinds
		// with a disabled feature are skipped, Vector positions can differ from stored indexes.
		// For example, stored [unix, 3270, browser] with 3270 off gives positions 0 and 1 for
		// stored indexes 0 and 2.
		if (configurationModel == null) {
			CenConfigModel.LoadTPXConfigurations();
			final int count = CenConfigModel.GetTPXConfigurations().size();
			configurationModel = new Vector<ConfigurationList.ConfigItemModel>();

			for (int i = 0; i < count; ++i) {
				CenTPXConfiguration config = CenConfigModel.GetConfiguration(i);

				if ((!CenFeatureSet.check(CenFeature.CEN_FEATURE_TE)) && config.isUnixConfiguration()) {
					continue;
				}

				if ((!CenFeatureSet.check(CenFeature.CEN_FEATURE_3270)) && config.isIBM3270Configuration()) {
					continue;
				}

				if ((!CenFeatureSet.check(CenFeature.CEN_FEATURE_5250)) && config.isIBM5250Configuration()) {
					continue;
				}

				if ((!CenFeatureSet.check(CenFeature.CEN_FEATURE_WEB)) && config.isBrowserConfiguration()) {
					continue;
				}

				ConfigItemModel model = new ConfigItemModel();
				model.name = config.getConfigTitle();
				model.configName = config.getFilename();
				model.id = createConfigItemModelId();
				// Any config type other than CONFIGURE_TE becomes BROWSER.
				model.type = config.getConfigType() == CenTPXConfiguration.ConfigType.CONFIGURE_TE ? ConfigItemType.EMULATION : ConfigItemType.BROWSER;
				configurationModel.add(model);
			}
		}
	}

	private ArrayAdapter<ConfigItemModel> createConfigurationArrayAdapter() {
		return new ArrayAdapter<ConfigurationList.ConfigItemModel>(this, R.layout.fragment_config_list_item, configurationModel) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Rows are recycled, so a row may arrive in the other edit state. The mode is
				// reapplied every time with duration 0, so it snaps into place without a visible
				// animation.
				if (view == null) {
					view = LayoutInflater.from(ConfigurationList.this).inflate(R.layout.fragment_config_list_item, parent, false);
				}

				TextView configTitle = (TextView) view.findViewById(R.id.config_title);
				ConfigItemModel model = configurationModel.get(position);

				configTitle.setText(model.name);

				if (configurationModel.get(position).getIsModeEditable()) {
					setListItemEditingModeOn(view, 0);
				} else {
					setListItemEditingModeOff(view, 0);
				}

				// The listener is rebound on each call, because a recycled row may now show a
				// different item.
				setStopButtonForConfigurationItem(view, model);

				return view;
			}
		};
	}
	
	private void setStopButtonForConfigurationItem(View view, final ConfigItemModel model) {
		Button stopButton = (Button) view.findViewById(R.id.button_stop_connection);
		if (model.getStatus() == ConfigItemStatus.CONNECTED) {
			stopButton.setVisibility(View.VISIBLE);
			stopButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					stopSessionForConfigurationItem(model);
				}
			});
			
		} else {
			stopButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Browser sessions stop at once through a status change. Emulation sessions are found by file
	 * name, marked PENDING_STOP and disconnected. When the prevent-disconnect feature and the
	 * configuration's own setting are both on, only a message is shown and the status stays
	 * CONNECTED.
	 */
	private void stopSessionForConfigurationItem(ConfigItemModel model) {
		if (model.getType() == ConfigItemType.BROWSER) {

			model.setStatus(ConfigItemStatus.NOT_CONNECTED);
			IndustrialBrowser.setClearActiveBrowserSession();

		} else {

			final int pos = CenConfigModel.GetTPXConfigurationPosition(model.getConfigName());
			CenTPXConfiguration activeConfig = CenConfigModel.GetConfiguration(pos);

			if (CenFeatureSet.check(CenFeature.CEN_FEATURE_PREVENT_DISCONNECT)
					&& activeConfig.getPreventDisconnect()) {
				
				MessageDialogFragment.openDialog(this, getResources().getString(R.string.prevent_disconnect_message));
				
			} else {
				model.setStatus(ConfigItemStatus.PENDING_STOP);
				activeConfig.Disconnect(0);
			}
		}
		
		// The redraw hides the stop button, since PENDING_STOP and NOT_CONNECTED are not
		// CONNECTED. The menu refresh updates item 1's visibility.
		adapter.notifyDataSetChanged();
		invalidateOptionsMenu();
	}

	private SwipeForActionListViewTouchListener createSwipeForActionTouchListener(ListFragment listFragment) {
		ListView listView = listFragment.getListView();
		return new SwipeForActionListViewTouchListener(this, listView, new SwipeForActionListViewTouchListener.SwipeForActionCallbacks() {

			@Override
			public void onClick(int position) {
				// The row position equals the Vector index because the adapter is backed by the
				// Vector. It is turned into an id before authentication, and deleteConfiguration
				// looks the position up again from that id.
				final int modelId = configurationModel.get(position).getId();

				// Authenticate before deleting a configuration
				deleteConfigurationIfAuthenticated(modelId);
			}
		}, R.layout.fragment_config_delete_action, R.id.action_delete_config);
	}
	
	/**
	 * @param modelId Id of the model that should be deleted if authentication succeeds.
	 */
	private void deleteConfigurationIfAuthenticated(final int modelId) {
		CenConfigLockManager.authenticate(this, new CenConfigLockManager.AuthResultHandler() {

			@Override
			public void onAuthenticated() {
				deleteConfiguration(modelId);
			}
		});
	}

	/**
	 * Ends the item's session if it is connected, removes the stored configuration and then the
	 * list item, redraws, and clears any swiped row.
	 */
	private void deleteConfiguration(final int modelId) {
		final int position = getConfigItemPosition(modelId);
		final ConfigItemModel model = getConfigItemFromIndex(position);
		// A feature may hide kinds from the list, so CenConfigModel is indexed by the file name.
		final int configPosition = CenConfigModel.GetTPXConfigurationPosition(model.getConfigName());

		// If the configuration is currently active
		if (model.getStatus() == ConfigItemStatus.CONNECTED) {
			if (model.getType() == ConfigItemType.BROWSER) {				
				IndustrialBrowser.setClearActiveBrowserSession();		
				
			} else {			
				CenConfigModel.GetConfiguration(configPosition).Disconnect(0);			
			}
		}

		// The stored configuration is deleted first.
		CenConfigModel.DeleteTPXConfiguration(configPosition);
		// Vector.remove(int) removes by index, not by matching an Integer object.
		configurationModel.remove(position);

		adapter.notifyDataSetChanged();
		touchListener.swipe(null);
	}

	private void toggleEditingEnabledIfAuthenticated() {
		CenConfigLockManager.authenticate(this, new CenConfigLockManager.AuthResultHandler() {
			@Override
			public void onAuthenticated() {
				toggleEditingEnabled();
			}
		});
	}

	private void toggleEditingEnabled() {
		// Taps made while row animations are running are ignored rather than queued, so the user
		// has to tap again.
		if (activeAnimations <= 0) {

			final ListView listView = listFragment.getListView();
			if (editingEnabled) {
				setEditingModeOff(listView);
				touchListener.swipe(null); // Make sure any lists that are currently swiped are unswiped

				listFragment.setIsEditingMode(false);
			} else {
				setEditingModeOn(listView);

				listFragment.setIsEditingMode(true);
			}
			invalidateOptionsMenu();
		}
	}

	/**
	 * getCount covers every item, but getChildAt returns null for indexes past the visible
	 * children, and setListItemEditingModeOn skips null. Rows off screen pick up the mode when
	 * getView draws them.
	 */
	private void setEditingModeOn(ListView listView) {
		if (!editingEnabled && listView != null) {

			final int count = listView.getCount();
			for (int i = 0; i < count; i++) {
				final View listItem = listView.getChildAt(i);
				setListItemEditingModeOn(listItem, 500);
			}

			editingEnabled = true;
		}
	}

	private void setEditingModeOff(ListView listView) {
		if (editingEnabled && listView != null) {

			final int count = listView.getCount();
			for (int i = 0; i < count; i++) {
				final View listItem = listView.getChildAt(i);
				setListItemEditingModeOff(listItem, 500);
			}

			editingEnabled = false;
		}
	}

	/**
	 * The delete button slides back to x 0 while turning a full circle over duration ms, becoming
	 * visible as the animation starts. The title slides back to 0 alongside it.
	 */
	private void setListItemEditingModeOn(View listItem, int duration) {
		if (listItem != null) {

			final Button deleteButton = (Button) listItem.findViewById(R.id.button_delete_config);
			final TextView configTitle = (TextView) listItem.findViewById(R.id.config_title);

			deleteButton.animate().translationX(0).rotation(360).setDuration(duration).setListener(new AnimatorCounter() {
				@Override
				public void onAnimationStart(Animator animation) {
					deleteButton.setVisibility(View.VISIBLE);
					super.onAnimationStart(animation);
				}
			});

			configTitle.animate().translationX(0).setDuration(duration).setListener(new AnimatorCounter());
		}
	}

	private void setListItemEditingModeOff(View listItem, int duration) {

		if (listItem != null) {

			final Button deleteButton = (Button) listItem.findViewById(R.id.button_delete_config);
			final TextView configTitle = (TextView) listItem.findViewById(R.id.config_title);

			if (deleteButton.getTranslationX() < 0) {
				// Trying to set to off when already off
			} else {

				// The button and title slide left by the button's width, the button turning back
				// -360 and hiding once the animation ends. A negative translation is the
				// already-off state checked above.
				deleteButton.animate().translationX(-deleteButton.getWidth()).rotation(-360).setDuration(duration)
						.setListener(new AnimatorCounter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								deleteButton.setVisibility(View.INVISIBLE);
								super.onAnimationEnd(animation);
							}
						});

				configTitle.animate().translationX(-deleteButton.getWidth()).setDuration(duration).setListener(new AnimatorCounter());
			}
		}
	}

	/**
	 * Start adds one; end subtracts one, and a cancelled animation ends too. toggleEditingEnabled
	 * treats any value at or below zero as idle.
	 */
	private class AnimatorCounter implements Animator.AnimatorListener {

		@Override
		public void onAnimationStart(Animator animation) {
			activeAnimations++;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			activeAnimations--;
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	}

	public static void setLastVisitedSessionType(ConfigItemType type) {
		ConfigurationListFragment.setLastVisitedSessionType(type);
	}

	/**
	 * List entry pairing a display name with its configuration file name, id, type and connection
	 * status. The outer class sets its fields directly, and status starts at NOT_CONNECTED.
	 */
	public static class ConfigItemModel {
		private String name;
		private String configName;
		private int id;
		private ConfigItemType type;
		private ConfigItemStatus status = ConfigItemStatus.NOT_CONNECTED;
		
		public boolean getIsModeEditable() {
			// Returns the outer class's static flag, so it is the same for every item.
			return editingEnabled;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}

		public String getConfigName() {
			return configName;
		}

		public int getId() {
			return id;
		}

		public ConfigItemType getType() {
			return type;
		}

		public ConfigItemStatus getStatus() {
			return status;
		}

		public void setStatus(ConfigItemStatus status) {
			this.status = status;
		}
		
		/**
		 * Looks the configuration up by file name on each call, so the result stays right after
		 * deletions shift stored positions.
		 */
		public CenTPXConfiguration getConfiguration() {
			int i = CenConfigModel.GetTPXConfigurationPosition(configName);
			return CenConfigModel.GetConfiguration(i);
		}
	}

	public enum ConfigItemStatus {
		/**
		 * PENDING_STOP is set once a stop has been asked for on an emulation item, and it does not
		 * count as connected.
		 */
		NOT_CONNECTED, CONNECTED, PENDING_STOP
	}

	public enum ConfigItemType {
		/**
		 * ANY is a query wildcard for getConnectedConfigItem; createConfigurationModel gives items
		 * only EMULATION or BROWSER.
		 */
		ANY, EMULATION, BROWSER
	}
}

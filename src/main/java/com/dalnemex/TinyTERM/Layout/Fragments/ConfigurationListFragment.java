/*
 * Reacts to taps on the configuration list by making the tapped configuration active and then
 * either opening its detail screen or launching its session. In editing mode it opens the detail
 * screen; otherwise it first checks that the required fields are set, and offers to open the
 * detail screen if they are not. Emulation is chosen when the configuration type is CONFIGURE_TE,
 * and the industrial browser in every other case. Detail screens open only after
 * CenConfigLockManager reports a successful authentication. Launching a session records its type
 * in a static field, which startPreviousSession later reads to bring that activity back to the
 * front.
 */
package com.dalnemex.tinyterm.Layout.Fragments;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationBrowserDetail;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationEmulationDetail;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationType;
import com.dalnemex.tinyterm.Layout.Activities.EmulationActivity;
import com.dalnemex.tinyterm.Layout.Activities.IndustrialBrowser;
import com.dalnemex.tinyterm.Layout.CenConfigLockManager;

import java.util.EnumSet;

public class ConfigurationListFragment extends ListFragment {

	/**
	 * Chooses between opening the detail screen and launching a session, and also turns off the
	 * one-active-session-per-type check.
	 */
	private boolean isEditingMode=false;
	/**
	 * Static, so the value outlives fragment instances; while it is still null,
	 * startPreviousSession falls through to IndustrialBrowser.
	 */
	private static ConfigurationList.ConfigItemType lastSessionTypeVisited;

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		final ConfigurationList.ConfigItemModel model = ConfigurationList.getConfigItemFromIndex(position);
		final int modelId=model.getId();
		if(!isEditingMode)
		{
			// -1 means no item of this type is connected. Tapping the connected item itself passes
			// the check: active=3 with modelId=3 continues, while active=3 with modelId=5 shows
			// the message.
			int active = ConfigurationList.getConnectedConfigItem(model.getType());
			if (active != -1 && active!=modelId) {
				final String message = "A session of this type is already active, please stop it first.";
				MessageDialogFragment.openDialog(getActivity(), message);
				return;
			}
		}

		// The configuration is looked up by name and made active before branching, and the helpers
		// below reread it through this same position.
		int activeConfigPosition=CenConfigModel.GetTPXConfigurationPosition(model.getConfigName());
		final CenTPXConfiguration activeConfig=CenConfigModel.SetActiveTPXConfiguration(activeConfigPosition);

		//In editing mode, open the configuration detail for the pressed item.
		if(getIsEditingMode())
		{
			//If the configuration type is emulation, then start ConfigurationEmulationDetail
			if(activeConfig.getConfigType()== CenTPXConfiguration.ConfigType.CONFIGURE_TE)
				startEmulationConfigurationActivity(activeConfigPosition,modelId);
			else	//If the configuration type is industrial browser, then start ConfigurationBrowserDetail
				startBrowserConfigurationActivity(modelId);
		}
		//Otherwise, launch the session for the pressed item.
		else
		{
			//If the configuration type is emulation, then start EmulationActivity
			if(activeConfig.getConfigType()== CenTPXConfiguration.ConfigType.CONFIGURE_TE)
				checkEmulationConfiguration(activeConfigPosition,modelId);
			else	//If the configuration type is industrial browser, then start IndustrialBrowser
				checkBrowserConfiguration(activeConfigPosition, modelId);
		}
	}

	/**
	 * Carries no extras, so the reordered activity keeps whatever session it already holds.
	 */
	public void startPreviousSession()
	{
		Intent intent=null;

		//Init intent based on the last session type visited
		if(lastSessionTypeVisited== ConfigurationList.ConfigItemType.EMULATION)
			intent = new Intent(getActivity(), EmulationActivity.class);
		else
			intent = new Intent(getActivity(), IndustrialBrowser.class);

		//Bring an existing instance of the activity to the front
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
	}

	private void checkBrowserConfiguration(final int activeConfigPosition, final int modelId)
	{
		//Check if required configuration parameters are set, if they are not set, notify user, otherwise start browser activity
		final CenTPXConfiguration activeConfig = CenConfigModel.GetConfiguration(activeConfigPosition);
		if(activeConfig.getHost().isEmpty() || activeConfig.getHost().equals("http://"))
		{
			PromptDialog dialog = createNotFullyConfiguredDialog();
			dialog.setEventHandler(new PromptDialog.EventHandler()
			{
				@Override
				public void onUserAction(PromptDialog.PromptDialogResult result)
				{
					// Only YES opens the detail screen; any other button leaves the item
					// unlaunched.
					if (result.getButtonPressed() == PromptDialog.DialogButton.YES)
						startBrowserConfigurationActivity(modelId);
				}

				@Override
				public void onBackButton(PromptDialog dialog)
				{
					dialog.dismiss();
				}
			});
			dialog.open();
		}
		else
		{
			startBrowserActivity(modelId);
		}
	}

	/**
	 * The intent is built only inside onAuthenticated, so if authentication does not succeed, no
	 * screen opens.
	 */
	private void startBrowserConfigurationActivity(final int modelId)
	{
		CenConfigLockManager.authenticate(getActivity(), new CenConfigLockManager.AuthResultHandler(){
			@Override
			public void onAuthenticated()
			{
				final Intent intent = new Intent(getActivity(), ConfigurationBrowserDetail.class);
				// The extra carries the list model id, not the configuration position.
				intent.putExtra("ConfigItemModelIndex", modelId);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
			}
		});
	}

	private void startBrowserActivity(int modelId)
	{
		// Set before the launch so that startPreviousSession reopens the browser.
		lastSessionTypeVisited= ConfigurationList.ConfigItemType.BROWSER;

		final Intent intent = new Intent(getActivity(), IndustrialBrowser.class);
		// setFlags replaces all flags on the intent, whereas startPreviousSession adds the same
		// flag with addFlags.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("ConfigItemModelIndex", modelId);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
	}

	private void checkEmulationConfiguration(final int activeConfigPosition, final int modelId)
	{
		//Check if required configuration parameters are set, if they are not set, notify user, otherwise start emulation activity
		//Comm type 5 requires the SSH port, all other comm types require the telnet port
		final CenTPXConfiguration activeConfig = CenConfigModel.GetConfiguration(activeConfigPosition);
		// For example, comm type 5 with an empty SSH port prompts even when the telnet port is
		// filled, and comm type 2 with an empty telnet port prompts even when the SSH port is
		// filled.
		if( activeConfig.getHost().isEmpty() ||
				(activeConfig.getCommType() == 5 && activeConfig.getSSHPort().isEmpty()) ||
				(activeConfig.getCommType() != 5 && activeConfig.getTelnetPort().isEmpty()))
		{
			PromptDialog dialog = createNotFullyConfiguredDialog();
			dialog.setEventHandler(new PromptDialog.EventHandler()
			{
				@Override
				public void onUserAction(PromptDialog.PromptDialogResult result)
				{
					if (result.getButtonPressed() == PromptDialog.DialogButton.YES)
						startEmulationConfigurationActivity(activeConfigPosition, modelId);
				}

				@Override
				public void onBackButton(PromptDialog dialog)
				{
					dialog.dismiss();
				}
			});
			dialog.open();
		}
		else
		{
			startEmulationActivity(modelId);
		}
	}

	private void startEmulationConfigurationActivity(final int activeConfigPosition, final int modelId)
	{
		CenConfigLockManager.authenticate(getActivity(), new CenConfigLockManager.AuthResultHandler(){
			@Override
			public void onAuthenticated()
			{
				// Selects activeConfigPosition again when authentication completes, so the detail screen
				// reads that configuration whatever was active meanwhile.
				final CenTPXConfiguration activeConfig=CenConfigModel.SetActiveTPXConfiguration(activeConfigPosition);
				final Intent intent = new Intent(getActivity(), ConfigurationEmulationDetail.class);
				// When none of the three checks match, the intent carries no ConnectionType extra.
				if(activeConfig.isUnixConfiguration())
					intent.putExtra("ConnectionType", ConfigurationType.ConnectionTypes.UNIX);
				else if(activeConfig.isIBM3270Configuration())
					intent.putExtra("ConnectionType", ConfigurationType.ConnectionTypes.IBM3270);
				else if(activeConfig.isIBM5250Configuration())
					intent.putExtra("ConnectionType", ConfigurationType.ConnectionTypes.IBM5250);

				intent.putExtra("ConfigItemModelIndex", modelId);
				// Started from the activity, so the result with request code 0 is delivered to the
				// activity rather than to this fragment.
				getActivity().startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
			}
		});
	}

	private void startEmulationActivity(int modelId)
	{
		lastSessionTypeVisited= ConfigurationList.ConfigItemType.EMULATION;

		final Intent intent = new Intent(getActivity(), EmulationActivity.class);
		intent.putExtra("ConfigItemModelIndex", modelId);
		// The emulation screen is pointed at the active configuration, which onListItemClick set
		// just before this call.
		intent.putExtra("ConnectToActiveConfig", true);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
	}

	/**
	 * Builds the prompt with a message, a positive button and a negative button; the caller
	 * attaches the handler and opens it.
	 */
	private PromptDialog createNotFullyConfiguredDialog()
	{
		final EnumSet<PromptDialog.Flags> flags = EnumSet.of(
				PromptDialog.Flags.DIALOG_SHOW_MESSAGE,
				PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON,
				PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON);

		final PromptDialog dialog = PromptDialogFactory.create(getActivity());
		dialog.setMessage("This item is not fully configured and cannot be launched, would you like to configure it now?");
		dialog.setFlags(flags);
		return dialog;
	}

	public void setIsEditingMode(boolean isEditingMode)
	{
		this.isEditingMode=isEditingMode;
	}

	public boolean getIsEditingMode()
	{
		return isEditingMode;
	}

	/**
	 * Overrides the session type that startPreviousSession will reopen.
	 */
	public static void setLastVisitedSessionType(ConfigurationList.ConfigItemType type)
	{
		lastSessionTypeVisited=type;
	}
}

/*
 * Startup activity that blocks on expiry and licensing, imports a configuration from a Century
 * folder on external storage, then starts the auto-connect emulation session or the configuration
 * list. onCreate stops at the expiry dialog if the application has expired. Otherwise it imports
 * and then runs the LVL check, starts the LCS activity for a result, or applies stored features
 * and launches at once. The import outcome travels as extras on an Intent, so whichever path
 * finally calls launchStartupActivity can toast it. LVL callbacks post to mHandler, and
 * onActivityResult either continues to launch or sends the task to the back.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenFeature;
import com.dalnemex.tinyterm.CenFeatureSet;
import com.dalnemex.tinyterm.CenFileManager;
import com.dalnemex.tinyterm.CenImportManager;
import com.dalnemex.tinyterm.CenLicenseCheckerFactory;
import com.dalnemex.tinyterm.LCSUtil;
import com.dalnemex.tinyterm.Layout.Fragments.ConfigurationListFragment;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialog;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialogFactory;
import com.dalnemex.tinyterm.te.TEDebug;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import java.io.File;
import java.util.EnumSet;
import java.util.Locale;

public class TinyTERM extends Activity
{
	/**
	 * These keys are used on the import-result intent and on incoming intents; kImportRequest is
	 * read in onNewIntent to start a new import.
	 */
	public static final String kImportRequest    			= "ImportRequested";
	public static final String kImportAttempt    			= "ImportAttempted";
	public static final String kImportMessage    			= "ImportMessage";
	public static final String kImportSuccess    			= "ConfigurationImportSuccess";
	public static final String kReloadConfigs   			= "ReloadConfigurationList";
	
	/**
	 * Created only when the license-check feature is on, and released in onDestroy.
	 */
	private LicenseChecker mLicenseChecker					= null;	
	/**
	 * Created with the activity, so posted runnables run on the thread that created it.
	 */
	private Handler 		mHandler 						= new Handler();
	/**
	 * Result of the latest import, kept so onActivityResult can still report it after LCS returns.
	 */
	private Intent 			importData						= null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tinyterm);
		
		// When expired, nothing below runs: no import, no license check, no launch; only the
		// dialog's buttons act.
		if (!showApplicationExpiredDialogIfExpired())
		{
			importData = performImportFromCenturyFolder();
			CenApplication.setImportNotNeeded();
			
			// These paths exclude each other; only the last launches directly, while the other two
			// launch later from a callback or onActivityResult.
			if(CenFeatureSet.check(CenFeature.CEN_FEATURE_LICENSE_CHECK))
			{
				mLicenseChecker = CenLicenseCheckerFactory.create(TinyTERM.this);
				performLicenseCheckWithLVLService();
			}
			else if (LCSUtil.shouldContactLicenseServer(TinyTERM.this))
			{
				performLicenseCheckWithLCSService();
			}
			else
			{
				if (CenFeatureSet.check(CenFeature.CEN_FEATURE_REMOTE_CONFIG))
				{
					LCSUtil.configureFeaturesFromPreferences(TinyTERM.this);
				}
				LCSUtil.setApplicationExpiresFromPreference(TinyTERM.this);
				
				// True only when the Century folder yielded configurations; otherwise the original
				// launch intent is passed on.
				if (importAttempted(importData))
				{
					this.launchStartupActivity(importData);
				}
				else
				{
					this.launchStartupActivity(getIntent());
				}
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent newIntent)
	{
		showApplicationExpiredDialogIfExpired();
				
		// Only intents with kImportRequest set to true cause a new import and relaunch.
		boolean importRequested = newIntent.getBooleanExtra(kImportRequest, false);
		if (importRequested)
		{
			importData = performImportFromCenturyFolder();
			launchStartupActivity(importData);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// We only call LCS with startActivityForResult
		if (resultCode == Activity.RESULT_CANCELED)
		{
			// Tries the data returned by LCS first, then the stored importData, and finally the
			// launch intent.
			if (importAttempted(data))
			{
				this.launchStartupActivity(data);
			}
			else if (importAttempted(importData))
			{
				this.launchStartupActivity(importData);
			}
			else
			{
				this.launchStartupActivity(getIntent());
			}
		}
		else
		{
			// Any result other than RESULT_CANCELED puts the app in the background instead of
			// launching.
			this.moveTaskToBack(true);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (mLicenseChecker != null)
			mLicenseChecker.onDestroy();
	}
	
	protected void performLicenseCheckWithLVLService()
	{
		// Results arrive through the callback; each branch posts to mHandler before it touches
		// views, dialogs or activities.
		mLicenseChecker.checkAccess(new LicenseCheckerCallback()
		{
			@Override
			public void allow(int reason) 
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// A licensed result may still need the LCS server. Otherwise it applies
						// stored features and expiry, then launches with getIntent, so importData
						// is not passed on this path.
						if (reason == Policy.LICENSED)
						{
							if (LCSUtil.shouldContactLicenseServer(TinyTERM.this))
							{
								performLicenseCheckWithLCSService();
							}
							else
							{
								// Update the features before continuing.
								if (CenFeatureSet.check(CenFeature.CEN_FEATURE_REMOTE_CONFIG))
								{
									LCSUtil.configureFeaturesFromPreferences(TinyTERM.this);
								}
								LCSUtil.setApplicationExpiresFromPreference(TinyTERM.this);
								launchStartupActivity(getIntent());
							}
						}
						else
						{
							findViewById(R.id.lvl_license_check_failed).setVisibility(View.VISIBLE);
						}
					}
				});
			}

			@Override
			public void dontAllow(int reason) 
			{
				mHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						// RETRY offers the retry dialog; any other refusal only reveals the
						// failure view and launches nothing.
						if (reason == Policy.RETRY)
						{
							showLicenseCheckConnectionFailedDailog();
						}
						else
						{
							findViewById(R.id.lvl_license_check_failed).setVisibility(View.VISIBLE);
						}
					}
				});
			}

			@Override
			public void applicationError(int errorCode) 
			{
				mHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						// Error code 3 gives "Error during license validation: {3}.", with the
						// braces printed as written.
						String errorMessage = String.format(Locale.US, "Error during license validation: {%d}.", errorCode);
						TEDebug.trace(64, errorMessage);
						Toast.makeText(TinyTERM.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
	
	protected void showLicenseCheckConnectionFailedDailog()
	{
		EnumSet<PromptDialog.Flags> flags = EnumSet.of(PromptDialog.Flags.DIALOG_SHOW_MESSAGE, PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON, PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON);
		PromptDialog licenseCheckConnectionRetry = PromptDialogFactory.create(this);
		licenseCheckConnectionRetry.setFlags(flags);
		licenseCheckConnectionRetry.setMessage(this.getResources().getString(R.string.license_check_connection_failed));
		licenseCheckConnectionRetry.setPromptPositiveButtonText(getResources().getString(R.string.license_check_connection_retry));
		licenseCheckConnectionRetry.setPromptNegativeButtonText(getResources().getString(R.string.license_check_connection_leave));
		licenseCheckConnectionRetry.setEventHandler(new PromptDialog.EventHandler()
		{
			@Override
			public void onUserAction(PromptDialog.PromptDialogResult result) 
			{
				if (result.getButtonPressed() == PromptDialog.DialogButton.YES)
				{
					// YES runs the whole LVL check again with the same checker; any other button
					// ends the process.
					performLicenseCheckWithLVLService();
				}
				else
				{
					System.exit(0);
				}
			}
			
			@Override
			public void onBackButton(PromptDialog dlg) {}
		});
		
		licenseCheckConnectionRetry.open();
	}
	
	/**
	 * Returns true when the application has expired and the dialog is open; onCreate uses this to
	 * stop startup.
	 */
	public boolean showApplicationExpiredDialogIfExpired()
	{
		boolean isExpired = false;
		
		if (CenApplication.isExpired())
		{
			String expirationDateString = CenApplication.getExpirationDateString();
			PromptDialog prompt = PromptDialogFactory.create(this);
			EnumSet<PromptDialog.Flags> flags = EnumSet.of(PromptDialog.Flags.DIALOG_SHOW_TITLE, PromptDialog.Flags.DIALOG_SHOW_MESSAGE, PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON);
			prompt.setTitle(this, R.string.expiration_dialog_title);
			
			// With remote config, YES retries through LCS and the other button backgrounds the
			// app. Without it there is one button, and any action backgrounds the app.
			if (CenFeatureSet.check(CenFeature.CEN_FEATURE_REMOTE_CONFIG))
			{
				flags.add(PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON);
				prompt.setMessage(this, R.string.expiration_dialog_format_string, expirationDateString);
				prompt.setFlags(flags);
				prompt.setEventHandler(new PromptDialog.EventHandler() 
				{
					@Override
					public void onUserAction(PromptDialog.PromptDialogResult result) 
					{
						if (result.getButtonPressed() == PromptDialog.DialogButton.YES)
						{
							performLicenseCheckWithLCSService();
						}
						else
						{
							moveTaskToBack(true);
						}
					}
					@Override
					public void onBackButton(PromptDialog dlg) {}
				});
			}
			else
			{
				prompt.setMessage(this , R.string.product_expired, expirationDateString);
				prompt.setFlags(flags);
				prompt.setEventHandler(new PromptDialog.EventHandler() 
				{
					@Override
					public void onUserAction(PromptDialog.PromptDialogResult result) 
					{
						moveTaskToBack(true);
					}
					@Override
					public void onBackButton(PromptDialog dlg) {}
				});
			}
			
			prompt.open();
			
			isExpired = true;
		}
		
		return isExpired;
	}
	
	protected void performLicenseCheckWithLCSService() 
	{
		Intent lcsIntent = new Intent(this, LCS.class);
		// Request code 0 is not checked in onActivityResult; the extra tells LCS to background the
		// app on failure.
		lcsIntent.putExtra("shouldBackgroundApplicationOnFailure", true);
		startActivityForResult(lcsIntent, 0);
	}
	
	protected Intent performImportFromCenturyFolder()
	{
		// Never null; it has no extras when storage is not writable or the file search returns
		// null.
		final Intent data = new Intent();
		
		try
		{
			if (CenFileManager.isExternalStorageWritable())
			{
				File externDir = Environment.getExternalStorageDirectory();
				File centuryDir = new File(externDir, "Century");
				File[] configurations = CenFileManager.findFilesByExtension(centuryDir, "ttconfig");
				if(configurations != null)
				{
					// Set before importing, so if the import throws, the intent carries both the
					// attempt flag and the exception message, and that message is toasted.
					data.putExtra(kImportAttempt, true);
					// Only the first file found is imported.
					boolean importSuccess = CenImportManager.handleTTConfigImport(this, configurations[0]);
					data.putExtra(kImportSuccess, importSuccess);
				}
			}
		}
		catch (CenCustomException ex)
		{
			data.putExtra(kImportMessage, ex.getMessage());	
			TEDebug.logException(ex);
		}
		
		return data;
	}
	
	private void launchStartupActivity(final Intent data)
	{
		Intent intent;
		
		boolean importAttempt = data.getBooleanExtra(kImportAttempt, false);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String startupConfiguration = sp.getString("com.dalnemex.autoConnectFilename", "");
		// Reloaded before the lookup so that a configuration just imported can be found.
		ConfigurationList.reload(this);
		int startupPosition = CenConfigModel.GetTPXConfigurationPosition(startupConfiguration);
					
		// A position of -1 means the saved auto-connect name was not found, so the configuration
		// list opens instead.
		if (startupPosition != -1)
		{
			intent = new Intent(this, EmulationActivity.class);
			
			// The configuration must be made active before EmulationActivity starts, because the
			// extra tells it to connect to the active configuration.
			CenConfigModel.SetActiveTPXConfiguration(startupPosition);
			
			ConfigurationListFragment.setLastVisitedSessionType(ConfigurationList.ConfigItemType.EMULATION);
			
			int configId = ConfigurationList.getConfigIdFromFilename(startupConfiguration);
			intent.putExtra("ConnectToActiveConfig", true);
			intent.putExtra("ConfigItemModelIndex", configId);
			
		}
		else
		{
			intent = new Intent(this, ConfigurationList.class);
			intent.putExtra(kReloadConfigs, true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // ensure that we reset back to the configuration list
		}
		
		startActivity(intent);
		
		// The toast is shown after startActivity, so it appears over the new activity.
		if (importAttempt)
		{
			String message = getImportMessage(data);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}				
	}
	
	private String getImportMessage(Intent data)
	{
		String msg;
		
		// An exception message from the import takes priority over the success flag.
		if (data.hasExtra(kImportMessage))
		{
			msg = data.getStringExtra(kImportMessage);
		}
		else
		{
			boolean success = data.getBooleanExtra(kImportSuccess, false); 
			if (success)
			{
				msg = this.getResources().getString(R.string.import_configuration_success);
			}
			else
			{
				msg = this.getResources().getString(R.string.import_configuration_failure);
			}
		}
		
		return msg;
	}
	
	private boolean importAttempted(Intent intent)
	{
		// Accepts null, since onActivityResult may receive no data.
		return (intent != null && intent.getBooleanExtra(TinyTERM.kImportAttempt, false));
	}
}

package com.dalnemex.tinyterm;

import android.content.Context;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class CenLicenseCheckerFactory {

	// Placeholder salt; supply the application's own 20 bytes
	private static byte[] LICENSE_OBFUSCATOR_SALT = new byte[] {
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0
	};
	
	public static LicenseChecker create(Context context){

		String appId = context.getPackageName();
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		AESObfuscator aesObfuscator = new AESObfuscator(LICENSE_OBFUSCATOR_SALT, appId, deviceId);
		ServerManagedPolicy policy = new ServerManagedPolicy(context, aesObfuscator);
		LicenseChecker licenseChecker = new LicenseChecker(context, policy, "");
		
		return licenseChecker;
	}
}

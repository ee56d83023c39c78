/*
 * Names of storage subdirectories used across the app, as relative path strings.
 */
package com.dalnemex.tinyterm;

public class CenPaths {

	public static final String kSSHPath = "keyfiles";
	public static final String kKeyboardPath = "keyboards";
	public static final String kTabletKeyboardPath = "tablet_keyboards";
	public static final String kCodepagesPath = "codepages";
	public static final String kExternalCodepages = "external_codepages";
	public static final String kFontsPath = "fonts";
	public static final String kJSPath = "js";
	public static final String kCertsPath = "certs";
	public static final String kTPXPath = "tpxconfigs";
	/**
	 * Built from kTPXPath, so this is "tpxconfigs/default" and the next is "tpxconfigs/MC92N0".
	 */
	public static final String kTPX_Defaults = kTPXPath + "/default";
	public static final String kTPX_MC92N0 = kTPXPath + "/MC92N0";
	public static final String kVendorPath = "vendor";
}

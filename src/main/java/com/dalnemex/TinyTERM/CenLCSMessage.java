/*
 * Wraps one JSON object as a message exchanged with the license server. The Context constructor
 * builds an outgoing request from package details, the stored account code and exported
 * preferences. The String constructor parses a server reply and classifies it by which type key it
 * carries. The put, has and get accessors then read or change that same object, and getMessage
 * serializes it for sending.
 */
package com.dalnemex.tinyterm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dalnemex.tinyterm.Layout.Activities.GlobalSettings;
import com.dalnemex.tinyterm.te.TEDebug;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CenLCSMessage {

	public static final String RESPONSE_FAIL_CANCEL = "responseFailCancel";
	public static final String RESPONSE_FAIL_MESSAGE = "responseFailMessage";
	public static final String RESPONSE_FAIL_TITLE = "responseFailTitle";
	public static final String RESPONSE_NEW_SETTIGNS = "newSettings";
	public static final String RESPONSE_QUESTION_CANCEL = "responseQuestionCancel";
	public static final String RESPONSE_QUESTION_COOKIE = "responseQuestionCookie";
	public static final String RESPONSE_QUESTION_MESSAGE = "responseQuestionMessage";
	public static final String RESPONSE_QUESTION_OK = "responseQuestionOK";
	public static final String RESPONSE_QUESTION_REPLY_CANCELED = "responseQuestionReplyCanceled";
	public static final String RESPONSE_QUESTION_REPLY_TEXT = "responseQuestionReplyText";
	public static final String RESPONSE_QUESTION_SECURE = "responseQuestionSecure";
	public static final String RESPONSE_QUESTION_TEXT = "reponseQuestionText";
	public static final String RESPONSE_QUESTION_TITLE = "responseQuestionTitle";
	public static final String RESPONSE_TYPE = "responseType";
	
	public enum RequestType {
		REQUEST_TYPE_CONFIG,
		REQUEST_QUESTION_REPLY
	}
	
	public enum MessageType {
		REQUEST,
		RESPONSE
	}
	
	/**
	 * Backing JSON for the message; every accessor reads or writes it directly.
	 */
	private JSONObject mJSONObject;
	/**
	 * Set once by a constructor and never changed, even if put later adds or replaces type keys.
	 */
	private MessageType mMessageType;

	
	public CenLCSMessage(Context context, RequestType requestType) throws CenCustomException {
		try{
			mJSONObject = getInfoObject(context);
			// Overwrites the "requestTypeConfig" value that getInfoObject already stored, so
			// REQUEST_QUESTION_REPLY ends up sent as "responseQuestionReply".
			mJSONObject.put("requestType",
					(requestType == RequestType.REQUEST_TYPE_CONFIG ?
							"requestTypeConfig" : "responseQuestionReply"));
			// Nests the filtered preferences under "allSettings" beside the package and device
			// fields at the top level.
			mJSONObject.put("allSettings", getAllSettingsObject(context));
			mMessageType = MessageType.REQUEST;
		}catch(JSONException e){
			TEDebug.logException(e);
			throw new CenCustomException("Failed to create LCS Message.");
		}
	}
	
	/**
	 * Any JSON syntax error is logged and rethrown as CenCustomException, so callers see a single
	 * exception type.
	 */
	public CenLCSMessage(String message) throws CenCustomException {
		try{
			mJSONObject = new JSONObject(message);
			// "requestType" is checked first, so an object carrying both type keys is classed as a
			// REQUEST.
			if (mJSONObject.has("requestType")){
				mMessageType = MessageType.REQUEST;
			}
			else if(mJSONObject.has("responseType")){
				mMessageType = MessageType.RESPONSE;
			}
			else{
				// Thrown inside the try but not a JSONException, so it passes the catch and
				// reaches the caller with this text.
				throw new CenCustomException("JSON object is not a LCS message.");
			}
		}catch(JSONException e){
			TEDebug.logException(e);
			throw new CenCustomException("Syntax error parsing JSON message.");
		}
	}
	
	/**
	 * The put overloads log a JSONException and return normally, so a failed write leaves the
	 * message unchanged without telling the caller.
	 */
	public void put(String key, String value){
		try {
			mJSONObject.put(key, value);
		} catch (JSONException e) {
			TEDebug.logException(e);
		}
	}
	
	public void put(String key, boolean value){
		try {
			mJSONObject.put(key, value);
		} catch (JSONException e) {
			TEDebug.logException(e);
		}
	}
	
	public void put(String key, int value){
		try {
			mJSONObject.put(key, value);
		} catch (JSONException e) {
			TEDebug.logException(e);
		}
	}

	public boolean has(String key){
		return mJSONObject.has(key);
	}
	
	/**
	 * Returns "" both for a missing key and for a value that cannot be read as a string. This lets
	 * callers compare with equals without a null check.
	 */
	public String getString(String key){
		String value = "";
		try {
			if (mJSONObject.has(key))
				value = mJSONObject.getString(key);
		} catch (JSONException e) {
			TEDebug.logException(e);
		}
		return value;
	}
	
	/**
	 * Returns null when the key is missing or its value is not a JSON object, after logging the
	 * exception.
	 */
	public JSONObject getObject(String key){
		JSONObject value = null;
		try {
			value = mJSONObject.getJSONObject(key);
		} catch (JSONException e) {
			TEDebug.logException(e);
		}
		return value;
	}

	public MessageType getMessageType(){
		return mMessageType;
	}
	
	public String getMessage(){
		String message = mJSONObject.toString();
		return message;
	}
	
	private JSONObject getInfoObject(Context context) throws JSONException{
		JSONObject obj = new JSONObject();
		PackageInfo info = getPackageInfo(context);
		String accountCode = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("com.dalnemex.cenAccountCode", "");
		
		// Sets a default request type that the request constructor then replaces with the caller's
		// choice.
		obj.put("requestType", "requestTypeConfig");
		obj.put("bundleID", context.getPackageName());
		obj.put("versionString", info.versionName);
		obj.put("version", info.versionCode);
		obj.put("deviceID", CenApplication.getPseudoDeviceGuid());
		// Always sent as the string "0", not as a number or boolean.
		obj.put("licenseRequired", "0");
		obj.put("accountCode", accountCode);
		
		return obj;
	}
	
	/**
	 * Collects the preferences the server may see into one object, moving feature flags into a
	 * nested "featureSet" object. All values are sent as strings via toString, so a boolean
	 * preference arrives as "true" or "false".
	 */
	private JSONObject getAllSettingsObject(Context context) throws JSONException{
		JSONObject obj = new JSONObject();
		JSONObject featureObj = new JSONObject();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String, ?> preferenceMap = preferences.getAll();
		for(String key : preferenceMap.keySet()){
			// The stored config lock password hash is skipped before any other test, so it is
			// never exported even if listed as persistable.
			if (key.equals("com.dalnemex.configLockPasswordSHA256"))
				continue;
			// A key qualifies if GlobalSettings lists it as persistable or if it contains the
			// feature prefix anywhere.
			if (GlobalSettings.kPersistablePreferences.contains(key) ||
					key.contains("com.dalnemex.feature")){
				String value = preferenceMap.get(key).toString();
				// For example, "com.dalnemex.feature.ssh" becomes featureSet key "ssh". A
				// persistable "com.dalnemex.fontSize" becomes top-level "fontSize". A key that
				// contains the feature prefix but does not start with it falls to the else branch.
				if (key.startsWith("com.dalnemex.feature")){
					key = key.replace("com.dalnemex.feature.", "");
					featureObj.put(key, value);
				}
				else{
					key = key.replace("com.dalnemex.", "");
					obj.put(key, value);
				}
			}
		}
		obj.put("featureSet", featureObj);
		
		return obj;
	}
	
	/**
	 * Yields null if the context is null or the package manager cannot find this package; the
	 * exception is logged.
	 */
	private PackageInfo getPackageInfo(Context context){
		PackageInfo info = null;
		try {
			if (context != null){
				String packageName = context.getPackageName();
				info = context.getPackageManager().getPackageInfo(packageName, 0);
			}
		} catch (PackageManager.NameNotFoundException e) {
			TEDebug.logException(e);
		}
		return info;
	}
}

/*
 * Robolectric tests of how CenLCSMessage builds license-server requests from the default shared
 * preferences and parses server replies, and of how LCSUtil turns those preferences into the
 * feature set, the expiry state and the decision to contact the server. Each test writes keys with
 * commit(), calls the code under test and asserts on the resulting JSON or static state.
 * CenFeatureSet and the TEApplication expiry flag are process-wide statics, so restoreStatics runs
 * after every test to switch all features back on and clear expiry, keeping one test's changes out
 * of the next.
 */
package com.dalnemex.tinyterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnemex.tinyterm.te.TEApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The license-server message (CenLCSMessage) and the LCSUtil rules that decide features, expiry
 * and when the server must be contacted.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeLcsRulesTest
{
    /**
     * The Robolectric application and its default preferences, which are the preferences the code
     * under test reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @After
    public void restoreStatics()
    {
        // Every feature is switched back on because tests unset some directly (3270, remote
        // config) and configureFeaturesFromPreferences can switch others off.
        for (CenFeature feature : CenFeature.values())
            CenFeatureSet.set(feature);
        TEApplication.setApplicaitonExpires(false);
    }

    /**
     * Whole minutes since the epoch, the unit these tests store in the expiration and next-check
     * keys; for example 120000 ms gives 2.
     */
    private static int nowInMinutes()
    {
        return (int) (System.currentTimeMillis() / 60000);
    }

    @Test
    public void requestCarriesDeviceVersionAndPersistableSettingsOnly() throws Exception
    {
        // The account code and the auto-connect file are expected in the request, while the lock
        // hash and the remote config URL must be left out of it.
        prefs.edit()
                .putString("com.dalnemex.cenAccountCode", "ACME-7")
                .putString("com.dalnemex.autoConnectFilename", "1.tpx")
                .putString("com.dalnemex.configLockPasswordSHA256", "secret-hash")
                .putString("com.dalnemex.remoteConfigUrl", "http://127.0.0.1:1/")
                .putBoolean("com.dalnemex.feature.CEN_FEATURE_WEB", false)
                .commit();

        // The constructor that takes a context and a request type builds an outgoing request from
        // the preferences, and getMessage returns its JSON text.
        CenLCSMessage request = new CenLCSMessage(context, CenLCSMessage.RequestType.REQUEST_TYPE_CONFIG);
        JSONObject json = new JSONObject(request.getMessage());
        JSONObject settings = json.getJSONObject("allSettings");

        assertEquals(CenLCSMessage.MessageType.REQUEST, request.getMessageType());
        assertEquals("requestTypeConfig", json.getString("requestType"));
        assertEquals(CenApplication.getPseudoDeviceGuid(), json.getString("deviceID"));
        assertEquals(CenApplication.getVersionCode(), json.getInt("version"));
        assertEquals(CenApplication.getVersionName(), json.getString("versionString"));
        assertEquals(context.getPackageName(), json.getString("bundleID"));
        assertEquals("ACME-7", json.getString("accountCode"));
        assertEquals("1.tpx", settings.getString("autoConnectFilename"));
        // Feature flags arrive inside featureSet as the strings "true" or "false", not as JSON
        // booleans.
        assertEquals("false", settings.getJSONObject("featureSet").getString("CEN_FEATURE_WEB"));
        // The lock password hash and settings outside the persistable list never leave the device.
        assertFalse(settings.has("configLockPasswordSHA256"));
        assertFalse(settings.has("remoteConfigUrl"));

        // Even though this message is a request, its request type is written with the
        // "responseQuestionReply" value.
        CenLCSMessage reply = new CenLCSMessage(context, CenLCSMessage.RequestType.REQUEST_QUESTION_REPLY);
        assertEquals("responseQuestionReply", reply.getString("requestType"));
    }

    @Test
    public void responseIsParsedAndOtherJsonRefused() throws Exception
    {
        // The string constructor parses server JSON, and the message type comes out as RESPONSE.
        CenLCSMessage response = new CenLCSMessage(
                "{\"responseType\":\"responseTypeFail\",\"responseFailTitle\":\"No\",\"newSettings\":{\"a\":1}}");
        assertEquals(CenLCSMessage.MessageType.RESPONSE, response.getMessageType());
        assertEquals("responseTypeFail", response.getString(CenLCSMessage.RESPONSE_TYPE));
        assertEquals("No", response.getString(CenLCSMessage.RESPONSE_FAIL_TITLE));
        // A key absent from the reply reads as an empty string instead of throwing.
        assertEquals("", response.getString(CenLCSMessage.RESPONSE_FAIL_MESSAGE));
        assertEquals(1, response.getObject(CenLCSMessage.RESPONSE_NEW_SETTIGNS).getInt("a"));

        // Both JSON without a response type and text that is not JSON must throw
        // CenCustomException.
        for (String notLcs : new String[] { "{\"deviceID\":\"x\"}", "not json" })
        {
            try
            {
                new CenLCSMessage(notLcs);
                fail("accepted " + notLcs);
            }
            catch (CenCustomException expected)
            {
            }
        }
    }

    @Test
    public void featuresAndExpiryFollowPreferences()
    {
        // Ten minutes in the past, so the stored demo expiration has already passed.
        int past = nowInMinutes() - 10;
        // NO_SUCH_FEATURE matches no CenFeature, so configuring from these preferences must get
        // past an unknown key without failing.
        prefs.edit()
                .putBoolean("com.dalnemex.feature.CEN_FEATURE_WEB", false)
                .putBoolean("com.dalnemex.feature.CEN_FEATURE_3270", true)
                .putBoolean("com.dalnemex.feature.NO_SUCH_FEATURE", false)
                .putInt("com.dalnemex.cenDemoExpiration", past)
                .commit();
        // 3270 is switched off first, so the assertion below can show that a true preference turns
        // it back on.
        CenFeatureSet.unset(CenFeature.CEN_FEATURE_3270);

        LCSUtil.configureFeaturesFromPreferences(context);
        LCSUtil.setApplicationExpiresFromPreference(context);

        assertFalse(CenFeatureSet.check(CenFeature.CEN_FEATURE_WEB));
        assertTrue(CenFeatureSet.check(CenFeature.CEN_FEATURE_3270));
        // 5250 has no preference and keeps the state restoreStatics gave it.
        assertTrue(CenFeatureSet.check(CenFeature.CEN_FEATURE_5250));
        assertTrue(CenApplication.isExpired());

        // An expiration of 0 means the application does not expire.
        prefs.edit().putInt("com.dalnemex.cenDemoExpiration", 0).commit();
        LCSUtil.setApplicationExpiresFromPreference(context);
        assertFalse(CenApplication.isExpired());
    }

    @Test
    public void licenseServerIsDueWhenRequiredExpiredOrReprovisionPassed()
    {
        int now = nowInMinutes();
        // With nothing stored, no contact is due.
        assertFalse(LCSUtil.shouldContactLicenseServer(context));

        // Required until the licensing-complete flag exists, whatever its value.
        prefs.edit().putBoolean("com.dalnemex.remoteConfigRequired", true).commit();
        assertTrue(LCSUtil.shouldContactLicenseServer(context));
        prefs.edit().putBoolean("com.dalnemex.licensingComplete", false).commit();
        assertFalse(LCSUtil.shouldContactLicenseServer(context));

        // An expiration 60 minutes ahead does not require contact, but one a minute past does.
        prefs.edit().putInt("com.dalnemex.cenDemoExpiration", now + 60).commit();
        assertFalse(LCSUtil.shouldContactLicenseServer(context));
        prefs.edit().putInt("com.dalnemex.cenDemoExpiration", now - 1).commit();
        assertTrue(LCSUtil.shouldContactLicenseServer(context));
        // The key is removed so that the reprovision checks below are the only reason contact
        // could be due.
        prefs.edit().remove("com.dalnemex.cenDemoExpiration").commit();

        // Reprovision is due only once the scheduled minute has passed.
        prefs.edit().putInt("com.dalnemex.remoteConfigNextCheckDate", now + 1).commit();
        assertFalse(LCSUtil.reprovisionIsRequired(context));
        prefs.edit().putInt("com.dalnemex.remoteConfigNextCheckDate", now - 2).commit();
        assertTrue(LCSUtil.reprovisionIsRequired(context));
        // A due reprovision on its own is enough to make contact due.
        assertTrue(LCSUtil.shouldContactLicenseServer(context));

        // Without remote configuration nothing is due.
        CenFeatureSet.unset(CenFeature.CEN_FEATURE_REMOTE_CONFIG);
        assertFalse(LCSUtil.reprovisionIsRequired(context));
        assertFalse(LCSUtil.shouldContactLicenseServer(context));
    }
}

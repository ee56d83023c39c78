/*
 * Drives the configuration screens through Robolectric. A name is typed on ConfigurationType, a
 * type button there starts a detail activity, and the test fills in that activity's fields.
 * Pausing the detail writes the active configuration's .tpx file, which reloadActive reads back
 * from disk. setUp sets every CenFeature, clears the active configuration and rebuilds the list.
 * tearDown sets back only the web feature, the one the lock test unsets. Other tests cover the
 * refusal dialog and red field for required input, the password prompt of the configuration lock,
 * the orientation fields and the rotation lock preference.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenFeature;
import com.dalnemex.tinyterm.CenFeatureSet;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Fragments.ConfigurationListFragment;
import com.dalnemex.tinyterm.te.TEMacro;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The configuration screens: adding through ConfigurationType, the detail screens writing the
 * .tpx file, the required fields, the configuration lock, the orientation settings and the
 * rotation lock.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest
{
    /**
     * The exact text the refusal dialog must show; assertRefused compares it with the dialog's
     * message.
     */
    private static final String kRequiredMessage = "Please fill in the required fields below in order to proceed.";

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        // Loops over all CenFeature values, so every type button and configuration kind is
        // available to the tests.
        for (CenFeature feature : CenFeature.values())
        {
            CenFeatureSet.set(feature);
        }
        CenConfigModel.setContext(app);
        CenConfigModel.SetActiveTPXConfiguration(-1);
        ConfigurationList.reload(app);
    }

    @After
    public void tearDown()
    {
        // Restores the web feature that configurationLockGuardsEditModeAndDelete unsets; the other
        // features are already set again by the next setUp.
        CenFeatureSet.set(CenFeature.CEN_FEATURE_WEB);
    }

    @Test
    public void emulationConfigurationsAddedThroughTheTypeScreenSaveTheirFields() throws Exception
    {
        // UNIX: host, port, user, password (key store), emulation type and codepage.
        ActivityController<ConfigurationEmulationDetail> unix = openDetail(R.id.unix_config_button, "Unix box");
        // The name typed on the type screen arrives prefilled in the detail screen.
        assertEquals("Unix box", text(unix.get(), R.id.configuration_name));
        setText(unix.get(), R.id.connection_hostname_field, "unix .example");
        setText(unix.get(), R.id.connection_port_field, "2323");
        setText(unix.get(), R.id.connection_username_field, "joe");
        setText(unix.get(), R.id.connection_password_field, "pw");
        // select idles the main looper after setSelection, so the spinner's selection listener
        // runs before the next step.
        select(unix.get(), R.id.emulation_type_spinner, 1);
        Spinner codepages = (Spinner) unix.get().findViewById(R.id.host_codepage_spinner);
        // The codepage is found by its label rather than a fixed position; indexOf returns -1 if
        // the label is missing.
        int pc437 = indexOf(codepages, "PC 437");
        select(unix.get(), R.id.host_codepage_spinner, pc437);
        // Pausing the detail screen is the step that saves its fields to the .tpx file read back
        // below.
        unix.pause();

        CenTPXConfiguration saved = reloadActive();
        assertEquals("Unix box", saved.getConfigTitle());
        assertTrue(saved.isUnixConfiguration());
        assertEquals("unix.example", saved.getHost());
        assertEquals("2323", saved.getTelnetPort());
        assertEquals("joe", saved.getUsername());
        // The saved file holds the value from getPasswordHash, and TEMacro.getSecure turns it back
        // into the typed password.
        assertEquals("pw", TEMacro.getSecure(saved.getPasswordHash()));
        assertEquals(1, saved.getEmulationType());
        assertEquals("PC 437", saved.getHostCodePage());
        // The list handle is looked up from the saved file name, which shows that the new
        // configuration is registered in the list under its title.
        int listId = ConfigurationList.getConfigIdFromFilename(saved.getFilename());
        assertEquals("Unix box", ConfigurationList.getConfigItem(listId).getName());

        // IBM 3270 and 5250 keep their emulation and the chosen model.
        ActivityController<ConfigurationEmulationDetail> ibm3270 = openDetail(R.id.ibm_3270_config_button, "Mainframe");
        setText(ibm3270.get(), R.id.connection_hostname_field, "mvs.example");
        select(ibm3270.get(), R.id.emulation_type_spinner, 2);
        ((RadioButton) ibm3270.get().findViewById(R.id.connection_type_ssl_tls)).setChecked(true);
        setText(ibm3270.get(), R.id.connection_port_field, "992");
        ibm3270.pause();
        // Reopened and left, the SSL/TLS port is kept.
        Robolectric.buildActivity(ConfigurationEmulationDetail.class, ibm3270.getIntent()).setup().pause();
        saved = reloadActive();
        assertTrue(saved.isIBM3270Configuration());
        assertEquals("mvs.example", saved.getHost());
        assertEquals(2, saved.getIBM3270Idx());
        assertEquals(8, saved.getCommType());
        assertEquals("992", saved.getTelnetPort());

        ActivityController<ConfigurationEmulationDetail> ibm5250 = openDetail(R.id.ibm_5250_config_button, "AS400");
        select(ibm5250.get(), R.id.emulation_type_spinner, 3);
        ibm5250.pause();
        saved = reloadActive();
        assertTrue(saved.isIBM5250Configuration());
        assertEquals(3, saved.getIBM5250Idx());
    }

    @Test
    public void colourPickedInThePickerIsSavedAndShownInThePreview() throws Exception
    {
        ActivityController<ConfigurationEmulationDetail> detail = openDetail(R.id.unix_config_button, "Colours");
        // Clicking the cursor colour swatch starts ColorPicker; the started intent is used both to
        // build the picker and to deliver its result.
        detail.get().findViewById(R.id.unix_color_setting_cursor).performClick();
        Intent pick = shadowOf(detail.get()).getNextStartedActivity();
        ColorPicker picker = Robolectric.buildActivity(ColorPicker.class, pick).setup().get();
        GridView palette = (GridView) picker.findViewById(R.id.color_palette);
        // Clicking palette position 2 picks a colour, and the picker finishes at once with its
        // result.
        palette.performItemClick(null, 2, 2);
        assertTrue(picker.isFinishing());

        // Hands the picker's result code and intent to the detail screen, as a finished activity
        // would; pause then saves, and resume redraws the preview.
        shadowOf(detail.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        detail.pause().resume();

        // For palette position 2 the saved cursor colour is 3, while the preview background shows
        // colorPalette[2].
        assertEquals(3, reloadActive().getEmulatorColor(CenTPXConfiguration.Color.CURSOR));
        View preview = detail.get().findViewById(R.id.unix_cursor_preview);
        assertEquals(ColorPicker.colorPalette[2], ((ColorDrawable) preview.getBackground()).getColor());
    }

    @Test
    public void browserConfigurationAddedThroughTheTypeScreenSavesItsUrlAndRefusesABareOne() throws Exception
    {
        ConfigurationType type = openType("Web");
        type.findViewById(R.id.brower_config_button).performClick();
        Intent detailIntent = shadowOf(type).getNextStartedActivity();
        // The browser button leads to ConfigurationBrowserDetail rather than the emulation detail.
        assertEquals(ConfigurationBrowserDetail.class.getName(), detailIntent.getComponent().getClassName());
        ActivityController<ConfigurationBrowserDetail> detail = Robolectric.buildActivity(ConfigurationBrowserDetail.class, detailIntent).setup();

        // A new browser configuration starts with the bare scheme, which is refused.
        assertEquals("http://", text(detail.get(), R.id.configuration_url_field));
        shadowOf(detail.get()).clickMenuItem(R.id.config_action_connect);
        assertRefused(detail.get(), R.id.configuration_url_field);

        setText(detail.get(), R.id.configuration_url_field, "http://127.0.0.1/page");
        ((Switch) detail.get().findViewById(R.id.scan_sends_cr)).setChecked(true);
        // Pausing saves the URL and the scan switch that the asserts read back.
        detail.pause();
        CenTPXConfiguration saved = reloadActive();
        assertTrue(saved.isBrowserConfiguration());
        assertEquals("Web", saved.getConfigTitle());
        assertEquals("http://127.0.0.1/page", saved.getHost());
        assertTrue(saved.getScanSendsCr());
    }

    @Test
    public void connectWithAnEmptyHostOrPortIsRefusedWithTheMessage()
    {
        ActivityController<ConfigurationEmulationDetail> detail = openDetail(R.id.unix_config_button, "Empty");
        // A new configuration starts with an empty host, so the host field is refused first.
        shadowOf(detail.get()).clickMenuItem(R.id.config_action_connect);
        assertRefused(detail.get(), R.id.connection_hostname_field);

        setText(detail.get(), R.id.connection_hostname_field, "host.example");
        // With the host filled, emptying the port moves the refusal to the port field.
        setText(detail.get(), R.id.connection_port_field, "");
        shadowOf(detail.get()).clickMenuItem(R.id.config_action_connect);
        assertRefused(detail.get(), R.id.connection_port_field);

        // Another session runs and may not be disconnected: it is said, and nothing connects.
        int running = ConfigurationList.createConfigItemModel(ConfigurationList.ConfigItemType.EMULATION, "Running", "running.tpx");
        ConfigurationList.getConfigItem(running).setStatus(ConfigurationList.ConfigItemStatus.CONNECTED);
        setText(detail.get(), R.id.connection_port_field, "23");
        ((Switch) detail.get().findViewById(R.id.prevent_disconnect_switch)).setChecked(true);
        // With prevent-disconnect on and a connected item present, connect shows
        // prevent_disconnect_message and starts no session.
        shadowOf(detail.get()).clickMenuItem(R.id.config_action_connect);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.prevent_disconnect_message), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(detail.get()).getNextStartedActivity());
        assertEquals(ConfigurationList.ConfigItemStatus.CONNECTED, ConfigurationList.getConfigItem(running).getStatus());
        // The status is reset because the item is reached through static ConfigurationList calls
        // and may outlive this test.
        ConfigurationList.getConfigItem(running).setStatus(ConfigurationList.ConfigItemStatus.NOT_CONNECTED);
    }

    @Test
    public void configurationLockGuardsEditModeAndDelete() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(GlobalSettings.kPref_ConfigurationLock, true).commit();
        // The lock is on and has a password, so entering edit mode, opening a row and deleting
        // each bring up the prompt.
        GlobalSettings.setConfigLockPrefPasswordPref(app, "letmein");
        // A browser configuration first in the store, hidden from the list by its feature.
        CenFeatureSet.unset(CenFeature.CEN_FEATURE_WEB);
        CenTPXConfiguration hidden = CenConfigModel.CreateNewTPXConfiguration();
        hidden.setConfigType(CenTPXConfiguration.ConfigType.CONFIGURE_IB);
        hidden.Save(app);
        CenTPXConfiguration config = CenConfigModel.CreateNewTPXConfiguration();
        config.setConfigTitle("Locked");
        config.setHost("host.example");
        config.Save(app);
        ConfigurationList.reload(app);
        // Marks the import as done, so the list shows its items instead of sending the import
        // request to the launcher.
        CenApplication.setImportNotNeeded();

        ConfigurationList list = Robolectric.buildActivity(ConfigurationList.class).setup().get();
        ConfigurationListFragment fragment = (ConfigurationListFragment) list.getSupportFragmentManager().findFragmentById(R.id.fragment_configuration_list);
        // RoboMenu lets the test call the menu callbacks itself and find the edit item by its id.
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);

        // A wrong password is refused and editing stays off.
        list.onOptionsItemSelected(menu.findItem(R.id.action_edit_configurations));
        enterPassword("wrong");
        assertEquals("Authentication Failed", ShadowToast.getTextOfLatestToast());
        // After the failed password, the fragment is still not in editing mode.
        assertFalse(fragment.getIsEditingMode());

        list.onOptionsItemSelected(menu.findItem(R.id.action_edit_configurations));
        enterPassword("letmein");
        assertTrue(fragment.getIsEditingMode());

        // In edit mode a row opens its detail screen, after the password again.
        expireAuthorization();
        ListView listView = fragment.getListView();
        // Child 0 is the Locked row, because the browser configuration is hidden.
        View row = listView.getChildAt(0);
        fragment.onListItemClick(listView, row, 0, 0);
        enterPassword("letmein");
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(ConfigurationEmulationDetail.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries ConnectionType 0 and the list handle of the Locked
        // configuration.
        assertEquals(0, edit.getIntExtra("ConnectionType", -1));
        assertEquals(ConfigurationList.getConfigIdFromFilename(config.getFilename()), edit.getIntExtra(ConfigurationList.kConfigItemModelHandle, -1));

        // Delete through the row's delete button and the swiped action.
        expireAuthorization();
        list.swipeItemForButton(row.findViewById(R.id.button_delete_config));
        // Swiping reveals the delete action; idling lets the swipe finish before its button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.action_delete_config).performClick();
        enterPassword("letmein");
        assertFalse(config.getFile(app).exists());
        assertTrue(hidden.getFile(app).exists());
        // Only the listed file is deleted; the hidden file remains and the adapter is empty.
        assertEquals(0, listView.getAdapter().getCount());
    }

    @Test
    public void orientationSettingsSaveRowsColumnsAndKeyboard() throws Exception
    {
        CenTPXConfiguration config = CenConfigModel.CreateNewTPXConfiguration();
        // Makes the new configuration active, since OrientationSettings edits the active one and
        // reloadActive reads it back.
        CenConfigModel.AddAndMakeActiveTPXConfiguration(config);

        // The Landscape type means the four fields land in llines, lcol, lflines and lfcol.
        Intent intent = new Intent(app, OrientationSettings.class).putExtra(OrientationSettings.OrientationType, OrientationSettings.Landscape);
        ActivityController<OrientationSettings> controller = Robolectric.buildActivity(OrientationSettings.class, intent).setup();
        OrientationSettings screen = controller.get();
        setText(screen, R.id.lines_field, "30");
        setText(screen, R.id.col_field, "132");
        setText(screen, R.id.flines_field, "40");
        setText(screen, R.id.fcol_field, "160");
        ((Switch) screen.findViewById(R.id.kbd_init_show_switch)).setChecked(false);
        Spinner keyboards = (Spinner) screen.findViewById(R.id.keyboard_layout);
        select(screen, R.id.keyboard_layout, indexOf(keyboards, OrientationSettings.SystemKeyboard));
        // Pausing saves the sizes, the keyboard switch and the landscape keyboard.
        controller.pause();

        CenTPXConfiguration saved = reloadActive();
        assertEquals(30, saved.getEmulatorSize().llines);
        assertEquals(132, saved.getEmulatorSize().lcol);
        assertEquals(40, saved.getEmulatorSize().lflines);
        assertEquals(160, saved.getEmulatorSize().lfcol);
        assertFalse(saved.getKbdInitShow());
        assertEquals(OrientationSettings.SystemKeyboard, saved.getLandscapeKeyboard());
    }

    @Test
    public void rotationLockPreferenceIsAppliedToTheScreens()
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(GlobalSettings.kPref_OrientationType, "3").commit();
        Activity type = Robolectric.buildActivity(ConfigurationType.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, type.getRequestedOrientation());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(GlobalSettings.kPref_OrientationType, "2").commit();
        // A second screen is checked, so the preference is shown to apply beyond
        // ConfigurationType.
        Activity list = Robolectric.buildActivity(ConfigurationList.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, list.getRequestedOrientation());
    }

    /**
     * Opens ConfigurationType in add mode through kAddConfiguration and types the name; the screen
     * is then ready for a type button click.
     */
    private ConfigurationType openType(String name)
    {
        Intent intent = new Intent(app, ConfigurationType.class).putExtra(ConfigurationType.kAddConfiguration, true);
        ConfigurationType type = Robolectric.buildActivity(ConfigurationType.class, intent).setup().get();
        setText(type, R.id.configuration_name_field, name);
        return type;
    }

    /**
     * Clicks a type button, asserts that the emulation detail was requested, and builds that
     * detail from the same intent, so it receives the name and type the type screen sent.
     */
    private ActivityController<ConfigurationEmulationDetail> openDetail(int typeButton, String name)
    {
        ConfigurationType type = openType(name);
        type.findViewById(typeButton).performClick();
        Intent detailIntent = shadowOf(type).getNextStartedActivity();
        assertEquals(ConfigurationEmulationDetail.class.getName(), detailIntent.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigurationEmulationDetail.class, detailIntent).setup();
    }

    /**
     * Loads the active configuration from its file rather than from memory, so the asserts see
     * only what was saved.
     */
    private CenTPXConfiguration reloadActive() throws Exception
    {
        File file = CenConfigModel.GetActiveTPXConfiguration().getFile(app);
        return CenTPXConfiguration.load(file);
    }

    /**
     * A refusal must show the kRequiredMessage dialog, turn the field background Color.RED and
     * start no activity; the dialog is then dismissed before the next step.
     */
    private void assertRefused(Activity activity, int fieldId)
    {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(kRequiredMessage, shadowOf(dialog).getMessage().toString());
        assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(fieldId).getBackground()).getColor());
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.dismiss();
    }

    /**
     * Answers the latest prompt: idles first so the dialog exists, types into promt_input, presses
     * the positive button and idles again so the answer is applied.
     */
    private void enterPassword(String password)
    {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.promt_input)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void expireAuthorization()
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(GlobalSettings.kPref_AuthorizationExpiration, 0).commit();
    }

    private static void setText(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id)
    {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void select(Activity activity, int id, int position)
    {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares each item's toString with the label and returns the first matching position, or -1
     * when none matches.
     */
    private static int indexOf(Spinner spinner, String item)
    {
        for (int i = 0; i < spinner.getCount(); i++)
        {
            if (item.equals(spinner.getItemAtPosition(i).toString()))
                return i;
        }
        return -1;
    }
}

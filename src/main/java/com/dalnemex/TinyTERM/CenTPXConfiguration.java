/*
 * Holds every setting of one connection configuration, with defaults, and moves it to and from a
 * plist file. Save turns the fields into a CenPlistDictionary through toDictionary and writes it
 * with CenPlistXml to getFile. load reads a file, requires a dictionary in it, and lets
 * fromDictionary lay the stored values over a fresh object, so keys missing from the file keep the
 * constructor's defaults. The type predicates classify the configuration from configType and
 * emulationType alone, and Connect and Disconnect hand the session to TEApplication. The colors
 * map must hold a value for every Color slot, and both constructors ensure this through
 * setDefaultColors.
 */
package com.dalnemex.tinyterm;

import android.content.Context;
import android.content.res.Configuration;

import com.dalnemex.tinyterm.te.CenKeyboardOrientation;
import com.dalnemex.tinyterm.te.TEApplication;
import com.dalnemex.tinyterm.te.TEDebug;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;

/**
 * One connection configuration: a terminal emulation session (CONFIGURE_TE) or an industrial
 * browser page (CONFIGURE_IB). It is kept as a plist file in files/<path>/<filename>, where the
 * path is normally CenPaths.kTPXPath.
 */
public class CenTPXConfiguration
{
    public enum ConfigType
    {
        CONFIGURE_TE,
        /**
         * Stored in the plist by its name; fromDictionary maps only the exact name CONFIGURE_IB
         * back to this value.
         */
        CONFIGURE_IB
    }

    /**
     * Colour slots of the emulator. The stored value of a slot is a one-based index into
     * ColorPicker.colorPalette.
     */
    public enum Color
    {
        BG0,
        FG0,
        FG4,
        FG5,
        FG6,
        FG7,
        FG8,
        CURSOR,
        TN5250_FG_GREEN,
        TN5250_FG_YELLOW,
        TN5250_FG_PINK,
        TN5250_FG_WHITE,
        TN5250_FG_RED,
        TN5250_FG_TURQUOISE,
        TN5250_FG_BLUE
    }

    /**
     * Rows and columns per orientation: lines/col portrait with the keyboard shown, pflines/pfcol
     * portrait full screen, and the l-prefixed landscape pairs. 0 means 25 rows and 80 columns.
     */
    public static class EmulatorSize
    {
        public int lines = 0;
        public int col = 0;
        public int pflines = 0;
        public int pfcol = 0;
        public int llines = 0;
        public int lcol = 0;
        public int lflines = 0;
        public int lfcol = 0;
    }

    /** Emulation type values of the IBM sessions; every other value is a UNIX emulation. */
    public static final int kEmulationIBM3270 = 25;
    public static final int kEmulationIBM5250 = 23;

    /**
     * File name of the keyboard layout used for both orientations until one is chosen, and the
     * fallback when the plist lacks either keyboard key.
     */
    public static final String kDefaultKeyboard = "keys.ttkeyboard";

    // Plist keys
    private static final String kTitle = "ConfigTitle";
    /**
     * Each key names one entry of the saved plist, and fromDictionary reads by the same strings,
     * so renaming one makes existing files lose that value, which then falls back to its default
     * on load.
     */
    private static final String kType = "ConfigType";
    private static final String kHost = "Host";
    private static final String kCommType = "CommType";
    private static final String kTelnetPort = "TelnetPort";
    private static final String kSSHPort = "SSHPort";
    private static final String kUsername = "Username";
    private static final String kPasswordHash = "PasswordHash";
    private static final String kUsesPublicKey = "UsesPublicKey";
    private static final String kPathToPublicKey = "PathToPublicKey";
    private static final String kPassphraseHash = "PassphraseHash";
    private static final String kAutoReconnect = "AutoReconnect";
    private static final String kPreventDisconnect = "PreventDisconnect";
    private static final String kCloseOnDisconnect = "CloseOnDisconnect";
    private static final String kFixedDimensions = "FixedDimensions";
    private static final String kEmulationType = "EmulationType";
    private static final String kIBM3270Idx = "IBM3270Idx";
    private static final String kIBM5250Idx = "IBM5250Idx";
    private static final String kEmulationString = "EmulationString";
    private static final String kIgnoreGraphicsParity = "IgnoreGraphicsParity";
    private static final String kHostCodePage = "HostCodePage";
    private static final String kNRCSCodePage = "NRCSCodePage";
    private static final String kMultCodePage = "MultCodePage";
    private static final String kUnderlineFields = "UnderlineFields";
    private static final String kPreScanText = "PreScanText";
    private static final String kPostScanText = "PostScanText";
    private static final String kHideAddressBar = "HideAddressBar";
    private static final String kHideTitleBar = "HideTitleBar";
    private static final String kScanSendsCr = "ScanSendsCr";
    private static final String kBSSendsDel = "BSSendsDel";
    private static final String kUTF8Host = "UTF8Host";
    private static final String kKbdInitShow = "KbdInitShow";
    private static final String kPortraitKeyboard = "PortraitKeyboard";
    private static final String kLandscapeKeyboard = "LandscapeKeyboard";
    /**
     * Nested dictionary whose keys are the Color constant names, so renaming a constant loses that
     * slot's stored palette index on load and its default is kept instead.
     */
    private static final String kColors = "Colors";
    /**
     * Nested dictionary keyed lines, col, pflines, pfcol, llines, lcol, lflines and lfcol,
     * matching the EmulatorSize fields one for one.
     */
    private static final String kSize = "EmulatorSize";

    /**
     * Folder relative to the app's files directory; getFile, Save and Delete all resolve against
     * it, and load leaves it at this default.
     */
    private String path = CenPaths.kTPXPath;
    /**
     * File name inside path; the filename constructor and load set it.
     */
    private String filename = "";

    private String configTitle = "";
    private ConfigType configType = ConfigType.CONFIGURE_TE;
    private String host = "";
    /**
     * Defaults to 1, which is telnet by the table on getCommType.
     */
    private int commType = 1;
    private String telnetPort = "23";
    private String sshPort = "22";
    private String username = "";
    private String passwordHash = "";
    private boolean usesPublicKey = false;
    private String pathToPublicKey = "";
    private String passphraseHash = "";
    private boolean autoReconnect = false;
    private boolean preventDisconnect = false;
    private boolean closeOnDisconnect = false;
    private boolean fixedDimensionsEnabled = false;
    /**
     * 0 is neither IBM value, so a new configuration counts as a UNIX session.
     */
    private int emulationType = 0;
    private int ibm3270Idx = 0;
    private int ibm5250Idx = 0;
    private String emulationString = "";
    private boolean ignoreGraphicsParity = false;
    // The UNIX detail screen selects these by name in the shipped codepage list.
    private String hostCodePage = "ISO 8859-1 Latin 1";
    private String nrcsCodePage = "AMERICAN";
    private String multCodePage = "VT200 Multinational";
    private boolean underlineFields = false;
    private String preScanText = "";
    private String postScanText = "";
    private boolean hideAddressBar = false;
    private boolean hideTitleBar = false;
    private boolean scanSendsCr = false;
    private boolean bsSendsDel = false;
    private boolean utf8Host = false;
    /**
     * The keyboard is shown at start unless a loaded file says otherwise.
     */
    private boolean kbdInitShow = true;
    private String portraitKeyboard = kDefaultKeyboard;
    private String landscapeKeyboard = kDefaultKeyboard;
    /**
     * Maps each slot to a one-based palette index. setDefaultColors fills all fifteen slots, and
     * getEmulatorColor unboxes the stored Integer, so a slot without a value would throw
     * NullPointerException there.
     */
    private EnumMap<Color, Integer> colors = new EnumMap<Color, Integer>(Color.class);
    private EmulatorSize emulatorSize = new EmulatorSize();

    public CenTPXConfiguration()
    {
        // Runs before anything else so that every Color slot has a value before fromDictionary or
        // toDictionary reads the map.
        setDefaultColors();
    }

    public CenTPXConfiguration(String filename)
    {
        // Chains to the no-argument constructor so the colour defaults are set here as well.
        this();
        this.filename = filename;
    }

    /**
     * Default one-based indexes into ColorPicker.colorPalette (1 black, 8 white, 10 to 16 the
     * bright red, green, yellow, blue, magenta, cyan and white): white on black with a yellow
     * cursor, the usual 3270 field colours and the named 5250 colours.
     */
    private void setDefaultColors()
    {
        // For example, BG0 1 and FG0 8 give white text on a black background, because these are
        // colorPalette[0] and colorPalette[7].
        colors.put(Color.BG0, 1);
        colors.put(Color.FG0, 8);
        colors.put(Color.FG4, 16);
        colors.put(Color.CURSOR, 12);
        colors.put(Color.FG5, 13);
        colors.put(Color.FG6, 16);
        colors.put(Color.FG7, 11);
        colors.put(Color.FG8, 10);
        colors.put(Color.TN5250_FG_GREEN, 11);
        colors.put(Color.TN5250_FG_YELLOW, 12);
        colors.put(Color.TN5250_FG_PINK, 14);
        colors.put(Color.TN5250_FG_WHITE, 16);
        colors.put(Color.TN5250_FG_RED, 10);
        colors.put(Color.TN5250_FG_TURQUOISE, 15);
        colors.put(Color.TN5250_FG_BLUE, 13);
    }

    /**
     * Makes this an IBM session: 25 is IBM 3270 and 23 is IBM 5250.
     */
    public void configureAsEmulator(int type)
    {
        // Forces the terminal type as well, so calling this on a browser configuration turns it
        // into an emulator session.
        configType = ConfigType.CONFIGURE_TE;
        // No check is made on type: any value other than 25 or 23 makes this a UNIX session.
        emulationType = type;
    }

    public boolean isUnixConfiguration()
    {
        // For example, a TE configuration with emulationType 0 gives true and one with 25 gives
        // false. Any browser configuration gives false from this check and from both IBM checks.
        return configType == ConfigType.CONFIGURE_TE && !isIBM3270Configuration() && !isIBM5250Configuration();
    }

    public boolean isIBM3270Configuration()
    {
        return configType == ConfigType.CONFIGURE_TE && emulationType == kEmulationIBM3270;
    }

    public boolean isIBM5250Configuration()
    {
        return configType == ConfigType.CONFIGURE_TE && emulationType == kEmulationIBM5250;
    }

    public boolean isBrowserConfiguration()
    {
        return configType == ConfigType.CONFIGURE_IB;
    }

    /*
     * SESSION ===================================================================================
     */

    public void Connect(Context context)
    {
        // Hands the whole configuration object to TEApplication rather than single settings.
        TEApplication.connect(context, this);
    }

    public void Disconnect(int reason)
    {
        // reason is passed through unchanged.
        TEApplication.disconnect(reason);
    }

    /*
     * FILE ======================================================================================
     */

    public File getFile(Context context)
    {
        // Resolves to <filesDir>/<path>/<filename> from the current fields, so changing either
        // field through its setter moves where Save writes and what Delete removes.
        return new File(new File(context.getFilesDir(), path), filename);
    }

    /**
     * Writes the configuration to files/<path>/<filename>, creating the folder when needed.
     * Failures are logged.
     */
    public void Save(Context context)
    {
        File file = getFile(context);
        // Creates the folder on the first save; the result is not checked, and an existing folder
        // is left as it is.
        file.getParentFile().mkdirs();

        CenPlistXml plist = new CenPlistXml();
        // The dictionary is built fresh from the fields on each save, so the file always holds the
        // object's complete current state.
        plist.setDictionary(toDictionary());
        try
        {
            // Both failure types are only logged, so the caller cannot tell a failed save from a
            // good one.
            plist.save(file);
        }
        catch (CenCustomException e)
        {
            TEDebug.logException(e);
        }
        catch (IOException e)
        {
            TEDebug.logException(e);
        }
    }

    public void Delete(Context context)
    {
        // Removes only the file; the result of delete is ignored and the folder stays.
        getFile(context).delete();
    }

    /**
     * Reads a configuration from a plist file; its filename is the file's name.
     */
    public static CenTPXConfiguration load(File file) throws CenCustomException, IOException
    {
        CenPlistXml plist = new CenPlistXml();
        // Parse and read errors reach the caller as CenCustomException or IOException.
        plist.load(file);
        // A file that parses but holds no dictionary is rejected instead of giving an all-default
        // configuration.
        if (plist.getDictionary() == null)
            throw new CenCustomException("Configuration file holds no dictionary.");

        // Only the file name is kept. path stays CenPaths.kTPXPath, so a later Save writes into
        // that folder, whichever folder the file was read from.
        CenTPXConfiguration config = new CenTPXConfiguration(file.getName());
        config.fromDictionary(plist.getDictionary());
        return config;
    }

    private CenPlistDictionary toDictionary()
    {
        CenPlistDictionary d = new CenPlistDictionary();
        d.putString(kTitle, configTitle);
        // Stored as the enum name, for example CONFIGURE_TE.
        d.putString(kType, configType.name());
        d.putString(kHost, host);
        d.putInteger(kCommType, commType);
        d.putString(kTelnetPort, telnetPort);
        d.putString(kSSHPort, sshPort);
        d.putString(kUsername, username);
        d.putString(kPasswordHash, passwordHash);
        d.putBoolean(kUsesPublicKey, usesPublicKey);
        d.putString(kPathToPublicKey, pathToPublicKey);
        d.putString(kPassphraseHash, passphraseHash);
        d.putBoolean(kAutoReconnect, autoReconnect);
        d.putBoolean(kPreventDisconnect, preventDisconnect);
        d.putBoolean(kCloseOnDisconnect, closeOnDisconnect);
        d.putBoolean(kFixedDimensions, fixedDimensionsEnabled);
        d.putInteger(kEmulationType, emulationType);
        d.putInteger(kIBM3270Idx, ibm3270Idx);
        d.putInteger(kIBM5250Idx, ibm5250Idx);
        d.putString(kEmulationString, emulationString);
        d.putBoolean(kIgnoreGraphicsParity, ignoreGraphicsParity);
        d.putString(kHostCodePage, hostCodePage);
        d.putString(kNRCSCodePage, nrcsCodePage);
        d.putString(kMultCodePage, multCodePage);
        d.putBoolean(kUnderlineFields, underlineFields);
        d.putString(kPreScanText, preScanText);
        d.putString(kPostScanText, postScanText);
        d.putBoolean(kHideAddressBar, hideAddressBar);
        d.putBoolean(kHideTitleBar, hideTitleBar);
        d.putBoolean(kScanSendsCr, scanSendsCr);
        d.putBoolean(kBSSendsDel, bsSendsDel);
        d.putBoolean(kUTF8Host, utf8Host);
        d.putBoolean(kKbdInitShow, kbdInitShow);
        d.putString(kPortraitKeyboard, portraitKeyboard);
        d.putString(kLandscapeKeyboard, landscapeKeyboard);

        CenPlistDictionary c = new CenPlistDictionary();
        // Writes one entry per Color constant, each under its name, so every slot is saved even if
        // it was never changed.
        for (Color color : Color.values())
            c.putInteger(color.name(), colors.get(color));
        d.putDictionary(kColors, c);

        CenPlistDictionary s = new CenPlistDictionary();
        // Raw values are saved, including 0, which means the 25 by 80 default.
        s.putInteger("lines", emulatorSize.lines);
        s.putInteger("col", emulatorSize.col);
        s.putInteger("pflines", emulatorSize.pflines);
        s.putInteger("pfcol", emulatorSize.pfcol);
        s.putInteger("llines", emulatorSize.llines);
        s.putInteger("lcol", emulatorSize.lcol);
        s.putInteger("lflines", emulatorSize.lflines);
        s.putInteger("lfcol", emulatorSize.lfcol);
        d.putDictionary(kSize, s);
        return d;
    }

    /**
     * Keys missing from the file keep their defaults.
     */
    private void fromDictionary(CenPlistDictionary d)
    {
        // Each read passes the current field as the fallback. On a fresh object these are the
        // defaults, so a missing key keeps its default.
        configTitle = d.getString(kTitle, configTitle);
        String type = d.getString(kType, configType.name());
        // Only the exact name CONFIGURE_IB yields a browser configuration; a missing, misspelled
        // or unknown type becomes CONFIGURE_TE.
        configType = type.equals(ConfigType.CONFIGURE_IB.name()) ? ConfigType.CONFIGURE_IB : ConfigType.CONFIGURE_TE;
        host = d.getString(kHost, host);
        commType = d.getInteger(kCommType, commType);
        telnetPort = d.getString(kTelnetPort, telnetPort);
        sshPort = d.getString(kSSHPort, sshPort);
        username = d.getString(kUsername, username);
        passwordHash = d.getString(kPasswordHash, passwordHash);
        usesPublicKey = d.getBoolean(kUsesPublicKey, usesPublicKey);
        pathToPublicKey = d.getString(kPathToPublicKey, pathToPublicKey);
        passphraseHash = d.getString(kPassphraseHash, passphraseHash);
        autoReconnect = d.getBoolean(kAutoReconnect, autoReconnect);
        preventDisconnect = d.getBoolean(kPreventDisconnect, preventDisconnect);
        closeOnDisconnect = d.getBoolean(kCloseOnDisconnect, closeOnDisconnect);
        fixedDimensionsEnabled = d.getBoolean(kFixedDimensions, fixedDimensionsEnabled);
        emulationType = d.getInteger(kEmulationType, emulationType);
        ibm3270Idx = d.getInteger(kIBM3270Idx, ibm3270Idx);
        ibm5250Idx = d.getInteger(kIBM5250Idx, ibm5250Idx);
        emulationString = d.getString(kEmulationString, emulationString);
        ignoreGraphicsParity = d.getBoolean(kIgnoreGraphicsParity, ignoreGraphicsParity);
        hostCodePage = d.getString(kHostCodePage, hostCodePage);
        nrcsCodePage = d.getString(kNRCSCodePage, nrcsCodePage);
        multCodePage = d.getString(kMultCodePage, multCodePage);
        underlineFields = d.getBoolean(kUnderlineFields, underlineFields);
        preScanText = d.getString(kPreScanText, preScanText);
        postScanText = d.getString(kPostScanText, postScanText);
        hideAddressBar = d.getBoolean(kHideAddressBar, hideAddressBar);
        hideTitleBar = d.getBoolean(kHideTitleBar, hideTitleBar);
        scanSendsCr = d.getBoolean(kScanSendsCr, scanSendsCr);
        bsSendsDel = d.getBoolean(kBSSendsDel, bsSendsDel);
        utf8Host = d.getBoolean(kUTF8Host, utf8Host);
        kbdInitShow = d.getBoolean(kKbdInitShow, kbdInitShow);
        portraitKeyboard = d.getString(kPortraitKeyboard, portraitKeyboard);
        landscapeKeyboard = d.getString(kLandscapeKeyboard, landscapeKeyboard);

        // The nested dictionary is read only when the entry really is a dictionary; a missing
        // entry, or one of another type, leaves all colour defaults in place.
        if (d.getTypeForKey(kColors) == CenPlistDictionary.Type.DICTIONARY)
        {
            CenPlistDictionary c = d.getDictionary(kColors);
            for (Color color : Color.values())
                colors.put(color, c.getInteger(color.name(), colors.get(color)));
        }

        if (d.getTypeForKey(kSize) == CenPlistDictionary.Type.DICTIONARY)
        {
            CenPlistDictionary s = d.getDictionary(kSize);
            // Unlike the other reads, these fall back to 0 rather than to the current field, so a
            // missing key resets that size to the 25 by 80 default. With no size dictionary at
            // all, the size object is left untouched.
            emulatorSize.lines = s.getInteger("lines", 0);
            emulatorSize.col = s.getInteger("col", 0);
            emulatorSize.pflines = s.getInteger("pflines", 0);
            emulatorSize.pfcol = s.getInteger("pfcol", 0);
            emulatorSize.llines = s.getInteger("llines", 0);
            emulatorSize.lcol = s.getInteger("lcol", 0);
            emulatorSize.lflines = s.getInteger("lflines", 0);
            emulatorSize.lfcol = s.getInteger("lfcol", 0);
        }
    }

    /*
     * GETTERS & SETTERS =========================================================================
     */

    public String getPath() { return path; }
    /**
     * Changes the folder used by getFile, Save and Delete; the existing file is not moved.
     */
    public void setPath(String path) { this.path = path; }

    public String getFilename() { return filename; }
    /**
     * Save then writes under the new name and leaves any file under the old name in place.
     */
    public void setFilename(String filename) { this.filename = filename; }

    public String getConfigTitle() { return configTitle; }
    public void setConfigTitle(String configTitle) { this.configTitle = configTitle; }

    public ConfigType getConfigType() { return configType; }
    public void setConfigType(ConfigType configType) { this.configType = configType; }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }

    /** 1 telnet, 4 STARTTLS, 5 SSH, 8 SSL/TLS. */
    public int getCommType() { return commType; }
    /**
     * Stored as given, without checking it against the listed values.
     */
    public void setCommType(int commType) { this.commType = commType; }

    public String getTelnetPort() { return telnetPort; }
    /**
     * Ports are kept as strings and saved as plist strings, with no parsing or range check here.
     */
    public void setTelnetPort(String telnetPort) { this.telnetPort = telnetPort; }

    public String getSSHPort() { return sshPort; }
    public void setSSHPort(String sshPort) { this.sshPort = sshPort; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    /** Key-store key of the password, or "". */
    public String getPasswordHash() { return passwordHash; }
    public void setPasswordHash(String passwordHash) { this.passwordHash = passwordHash; }

    public boolean getUsesPublicKey() { return usesPublicKey; }
    public void setUsesPublicKey(boolean usesPublicKey) { this.usesPublicKey = usesPublicKey; }

    public String getPathToPublicKey() { return pathToPublicKey; }
    public void setPathToPublicKey(String pathToPublicKey) { this.pathToPublicKey = pathToPublicKey; }

    /** Key-store key of the key's passphrase, or "". */
    public String getPassphraseHash() { return passphraseHash; }
    public void setPassphraseHash(String passphraseHash) { this.passphraseHash = passphraseHash; }

    public boolean getAutoReconnect() { return autoReconnect; }
    public void setAutoReconnect(boolean autoReconnect) { this.autoReconnect = autoReconnect; }

    public boolean getPreventDisconnect() { return preventDisconnect; }
    public void setPreventDisconnect(boolean preventDisconnect) { this.preventDisconnect = preventDisconnect; }

    public boolean getCloseOnDisconnect() { return closeOnDisconnect; }
    public void setCloseOnDisconnect(boolean closeOnDisconnect) { this.closeOnDisconnect = closeOnDisconnect; }

    public boolean getFixedDimensionsEnabled() { return fixedDimensionsEnabled; }
    public void setFixedDimensionsEnabled(boolean fixedDimensionsEnabled) { this.fixedDimensionsEnabled = fixedDimensionsEnabled; }

    public int getEmulationType() { return emulationType; }
    /**
     * Changes how the type predicates classify this configuration; 25 and 23 select IBM 3270 and
     * IBM 5250.
     */
    public void setEmulationType(int emulationType) { this.emulationType = emulationType; }

    public int getIBM3270Idx() { return ibm3270Idx; }
    public void setemIBM3270Idx(int idx) { this.ibm3270Idx = idx; }

    public int getIBM5250Idx() { return ibm5250Idx; }
    public void setemIBM5250Idx(int idx) { this.ibm5250Idx = idx; }

    public String getEmulationString() { return emulationString; }
    public void setEmulationString(String emulationString) { this.emulationString = emulationString; }

    public boolean getIgnoreGraphicsParity() { return ignoreGraphicsParity; }
    public void setIgnoreGraphicsParity(boolean ignoreGraphicsParity) { this.ignoreGraphicsParity = ignoreGraphicsParity; }

    public String getHostCodePage() { return hostCodePage; }
    public void setHostCodePage(String hostCodePage) { this.hostCodePage = hostCodePage; }

    public String getNRCSCodePage() { return nrcsCodePage; }
    public void setNRCSCodePage(String nrcsCodePage) { this.nrcsCodePage = nrcsCodePage; }

    public String getMultCodePage() { return multCodePage; }
    public void setMultCodePage(String multCodePage) { this.multCodePage = multCodePage; }

    public boolean getUnderlineFields() { return underlineFields; }
    public void setUnderlineFields(boolean underlineFields) { this.underlineFields = underlineFields; }

    public String getPreScanText() { return preScanText; }
    public void setPreScanText(String preScanText) { this.preScanText = preScanText; }

    public String getPostScanText() { return postScanText; }
    public void setPostScanText(String postScanText) { this.postScanText = postScanText; }

    public boolean getHideAddressBar() { return hideAddressBar; }
    public void setHideAddressBar(boolean hideAddressBar) { this.hideAddressBar = hideAddressBar; }

    public boolean getHideTitleBar() { return hideTitleBar; }
    public void setHideTitleBar(boolean hideTitleBar) { this.hideTitleBar = hideTitleBar; }

    public boolean getScanSendsCr() { return scanSendsCr; }
    public void setScanSendsCr(boolean scanSendsCr) { this.scanSendsCr = scanSendsCr; }

    public boolean getBSSendsDel() { return bsSendsDel; }
    public void setBSSendsDel(boolean bsSendsDel) { this.bsSendsDel = bsSendsDel; }

    public boolean getUTF8Host() { return utf8Host; }
    public void setUTF8Host(boolean utf8Host) { this.utf8Host = utf8Host; }

    public boolean getKbdInitShow() { return kbdInitShow; }
    public void setKbdInitShow(boolean kbdInitShow) { this.kbdInitShow = kbdInitShow; }

    public String getPortraitKeyboard() { return portraitKeyboard; }
    public void setPortraitKeyboard(String keyboard) { this.portraitKeyboard = keyboard; }

    public String getLandscapeKeyboard() { return landscapeKeyboard; }
    public void setLandscapeKeyboard(String keyboard) { this.landscapeKeyboard = keyboard; }

    /**
     * The keyboard chosen for the orientation of the given device configuration.
     */
    public String getKeyboard(Configuration configuration)
    {
        // Any orientation other than portrait, including landscape and undefined, selects the
        // landscape keyboard.
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? portraitKeyboard : landscapeKeyboard;
    }

    /**
     * The portrait keyboard for PORTRAIT, the landscape keyboard otherwise.
     */
    public String getKeyboard(CenKeyboardOrientation orientation)
    {
        return orientation == CenKeyboardOrientation.PORTRAIT ? portraitKeyboard : landscapeKeyboard;
    }

    /** One-based index into ColorPicker.colorPalette. */
    public int getEmulatorColor(Color color) { return colors.get(color); }
    /**
     * No range check is made: the value is stored and saved as given, so it must already be a
     * one-based palette index from 1 to 16.
     */
    public void setEmulatorColor(Color color, int paletteIndex) { colors.put(color, paletteIndex); }

    /** The live size object; changes to it take effect on the next Save. */
    public EmulatorSize getEmulatorSize() { return emulatorSize; }
    /**
     * Replaces the object that toDictionary reads, so it must not be null, or the next Save throws
     * NullPointerException. Later changes to the passed object are saved too.
     */
    public void setEmulatorSize(EmulatorSize emulatorSize) { this.emulatorSize = emulatorSize; }
}

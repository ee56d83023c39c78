/*
 * Imports a configuration bundle delivered as a zip archive, from an intent's content or file URI,
 * a local file, or an open stream. Every entry point funnels into performImport, which rebuilds a
 * scratch folder under the app's files directory, unpacks only whitelisted entry names into it,
 * reads the bundle's import.settings, optionally deletes existing TPX configurations, applies
 * preferences, then moves TPX sessions, keyboard layouts and the external codepage into their live
 * locations. The scratch folder is the state those steps share, so they must run in that order; it
 * is left in place after an import and cleared when the next one starts.
 */
package com.dalnemex.tinyterm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnemex.tinyterm.Layout.Activities.GlobalSettings;
import com.dalnemex.tinyterm.te.TEDebug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CenImportManager
{
    /**
     * Name of the scratch subfolder of getFilesDir() that each import recreates; the same name is
     * also passed to loadTPXConfigurationsFromPath as a path, so the imported .tpx files are read
     * from there.
     */
    private static final String kImportFolderName = "import";
    /**
     * Whitelist of archive entry names, matched with String.matches, so each pattern must cover
     * the whole name. Only .tpx names without '/' are accepted and the other patterns are single
     * fixed names, so every accepted entry lands directly in the flat scratch folder; for example
     * "site.tpx" passes while "sub/site.tpx" and "notes.txt" are skipped.
     */
    private static final String[] entryTypeList =
    {
        "^[^/]+\\.tpx$", // The tpx files are allowed in the root folder.
        "^keys\\.ttkeyboard$",
        "^tn3270\\.ttkeyboard$",
        "^tn5250\\.ttkeyboard$",
        "^import\\.settings$",
        "^Preferences\\.ttsettings$",
        "^external\\.ttcodepage$"
    };
    
    /**
     * Returns true only when the intent is non-null, its scheme is exactly "content" or "file",
     * and it carries a data URI; the archive contents are not inspected here.
     */
    public static boolean shouldTTConfigImport(Intent intent)
    {
        // It checks whether the intent is for tinyterm configuration file
        // importing.
        
        if ( intent != null )
        {
            if ( intent.getScheme() != null
                    && (intent.getScheme().equals("content") || intent.getScheme().equals("file")) )
            {
                if ( intent.getData() != null )
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Opens the intent's data URI through the content resolver, runs the import and closes the
     * stream. Returns false without doing anything when context or intent is null or the scheme is
     * neither content nor file, and true only after performImport finished without throwing. Any
     * IOException, including a URI that cannot be opened, is logged and rethrown as
     * CenCustomException.
     */
    public static boolean handleTTConfigImport(Context context, Intent intent) throws CenCustomException
    {   
        boolean isHandled = false;
        
        if ( context != null && intent != null )
        {
            String scheme = intent.getScheme();
            
            if ( "content".equals(scheme) || "file".equals(scheme) )
            {
                InputStream is = null;
                
                try
                {
                    is = context.getContentResolver().openInputStream(intent.getData());
                    CenImportManager.performImport(context, is);
                }
                catch ( IOException e )
                {
                    TEDebug.logException(e);
                    throw new CenCustomException("Failed to import configuration.");
                }
                finally
                {
                    // Runs whether or not the import threw; a failure to close is also reported as
                    // a failed import, and an exception thrown here replaces any exception already
                    // in flight.
                    try
                    {
                        if ( is != null )
                        {
                            is.close();
                        }
                    }
                    catch ( IOException e )
                    {
                        TEDebug.logException(e);
                        throw new CenCustomException("Failed to import configuration.");
                    }
                }
                
                isHandled = true;
            }
        }
        
        return isHandled;
    }
    
    /**
     * Same flow for a local archive file. A null or non-existent file returns false rather than
     * throwing; an unreadable file or a failed import raises CenCustomException.
     */
    public static boolean handleTTConfigImport(Context context, File importFile) throws CenCustomException
    {
        boolean isHandled = false;
        
        if ( context != null && importFile != null && importFile.exists() )
        {
            InputStream is = null;
             
            try
            {
                is = new FileInputStream(importFile);
                CenImportManager.performImport(context, is);
            }
            catch ( IOException e )
            {
                TEDebug.logException(e);
                throw new CenCustomException("Failed to import configuration.");
            }
            finally
            {
                try
                {
                    if ( is != null )
                    {
                        is.close();
                    }
                }
                catch ( IOException e )
                {
                    TEDebug.logException(e);
                    throw new CenCustomException("Failed to import configuration.");
                }
            }
            
            isHandled = true;
        }
        
        return isHandled;
    }
    
    /**
     * Imports from a stream the caller supplies. This method does not close it itself, but
     * writeFilesToImportFolder closes it in its finally block once unpacking ends, so the caller
     * cannot reuse it afterwards. Returns false for a null context or stream.
     */
    public static boolean handleTTConfigImport(Context context, InputStream is) throws CenCustomException
    {
        boolean isHandled = false;
        
        if ( context != null && is != null )
        {
            try
            {
                CenImportManager.performImport(context, is);
            }
            catch ( IOException e )
            {
                TEDebug.logException(e);
                throw new CenCustomException("Failed to import configuration.");
            }
            
            isHandled = true;
        }
        
        return isHandled;
    }
    
    /**
     * readImportSettings opens import.settings directly, so an archive without that entry makes
     * the import fail with an IOException before any existing configuration is removed.
     */
    private static void performImport(Context context, InputStream is)
            throws CenCustomException, IOException
    {
        // One, writes the allowed entries of the zip file to the temporary
        // import folder.
        CenImportManager.createImportFolder(context);
        CenImportManager.writeFilesToImportFolder(context, is);
        
        // Two, reads the settings and LOAD them, we will need it soon.
        CenImportSettings settings = CenImportManager.readImportSettings(context);
        
        // Three, checks if we should clear the existing configs and finish that
        // work.
        if ( settings.getPropertyValue(CenImportSettings.Property.REMOVE_ALL) == true )
        {
            // Runs before the TPX maps are loaded in copyImportedTPXConfigurations, so the
            // existing configurations compared against the imports reflect what this removal left
            // behind.
            CenImportManager.removeDeviceConfigurations(context);
        }
        
        CenImportManager.copyGlobalSettings(context);
        
        CenImportManager.copyImportedFiles(context, settings);
    }
    
    /**
     * Gives each import an empty scratch folder by deleting every file in an existing folder, then
     * the folder, then recreating it. Only one level is deleted, which matches the whitelist:
     * accepted entry names contain no '/'.
     */
    private static void createImportFolder(Context context)
    {
        File importDir = new File(context.getFilesDir(), CenImportManager.kImportFolderName);
        
        if ( importDir.exists() )
        {
            String[] files = importDir.list();
            
            for ( String fileName : files )
            {
                File file = new File(importDir, fileName);
                file.delete();
            }
            
            importDir.delete();
        }
        
        importDir.mkdir();
    }
    
    /**
     * Walks the zip entries in archive order, writing each whitelisted one into the scratch folder
     * and tracing the rest. The caller's stream is closed in the finally block even when reading
     * fails.
     */
    private static void writeFilesToImportFolder(Context context, InputStream is)
            throws IOException
    {
        try
        {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry entry = null;
        
            while ( (entry = zis.getNextEntry()) != null )
            {
                String entryName = entry.getName();
                boolean isAllowed = false;
                
                for ( String filter : CenImportManager.entryTypeList )
                {
                    if ( entryName.matches(filter) )
                    {
                        isAllowed = true;
                        break;
                    }
                }
                
                if ( isAllowed )
                {
                    // Passes the ZipInputStream itself; its reads stop at the end of the current
                    // entry, so each file receives only that entry's bytes. A name repeated in the
                    // archive overwrites the file written for the earlier entry.
                    writeFileToImportFolder(context, entryName, zis);
                }
                else
                {
                    TEDebug.trace(8192, "[CenImportManager]: Ignoring entry [%s], entry does not match any allowed type.\n", entryName);
                }
            }
        }
        finally {
            if ( is != null )
            {
                is.close();
            }
        }
    }
    
    /**
     * Copies the remaining bytes of the stream, which for a ZipInputStream means the current
     * entry, into a file of that name in the scratch folder, 1024 bytes at a time.
     */
    private static void writeFileToImportFolder(Context context, String fileName, InputStream is)
            throws IOException
    {
        File importDir = new File(context.getFilesDir(), CenImportManager.kImportFolderName);
        File file = new File(importDir, fileName);
        FileOutputStream fos = null;
        
        file.createNewFile();
        
        try
        {
            fos = new FileOutputStream(file);
            
            byte[] byteBuffer = new byte[1024];
            int byteCount = -1;
            
            while ( (byteCount = is.read(byteBuffer, 0, byteBuffer.length)) != -1 )
            {
                fos.write(byteBuffer, 0, byteCount);
            }
            
        }
        finally
        {
            if ( fos != null )
            {
                fos.close();
            }
        }
    }
    
    /**
     * Loads the bundle's flags from import.settings in the scratch folder. A missing file surfaces
     * as an IOException from the reader and unparsable XML as CenCustomException; flags not marked
     * true read as false.
     */
    private static CenImportSettings readImportSettings(Context context)
        throws CenCustomException, IOException
    {
        File importDir = new File(context.getFilesDir(), CenImportManager.kImportFolderName);
        File file = new File(importDir, "import.settings");
        CenImportSettings settings = new CenImportSettings();
        
        settings.load(file);
        
        return settings;
    }
    
    private static void removeDeviceConfigurations(Context context)
    {
        CenConfigModel.DeleteTPXConfigurations(context);
    }
    
    private static void copyImportedFiles(Context context, CenImportSettings settings)
    {
        // first, TPX configurations. 
        CenImportManager.copyImportedTPXConfigurations(context, settings);
        
        // second, keyboard configurations.
        CenImportManager.copyImportedKBDConfigurations(context);
        
        // third, external keyboard codepage
        File importDir = new File(context.getFilesDir(), CenImportManager.kImportFolderName);
        // The codepage keeps the fixed name external.ttcodepage and moves into the
        // external_codepages subfolder of the files directory.
        File extKbdCp = new File(importDir, "external.ttcodepage");
        File newExtKbdCp = new File(context.getFilesDir(), "external_codepages/external.ttcodepage");
            
        // if the bundle holds a codepage and there is an existing one, remove it.
        if ( extKbdCp.exists() && newExtKbdCp.exists() )
            newExtKbdCp.delete();
            
        // move the import one to the new one.
        newExtKbdCp.getParentFile().mkdirs();
        // renameTo returns false when the bundle had no codepage, which leaves any existing
        // codepage untouched.
        extKbdCp.renameTo(newExtKbdCp);
    }
    
    /**
     * Loads imported and existing sessions, each grouped by title, and picks the merge strategy
     * from the OVERWRITE flag: replace removes same-titled existing sessions, combine keeps them
     * and renames the imported ones.
     */
    private static void copyImportedTPXConfigurations(Context context, CenImportSettings settings)
    {
        HashMap<String, ArrayList<CenTPXConfiguration>> importsMap = CenImportManager.loadTPXConfigurationsFromPath(context, CenImportManager.kImportFolderName);
        HashMap<String, ArrayList<CenTPXConfiguration>> configsMap = CenImportManager.loadTPXConfigurationsFromPath(context, CenPaths.kTPXPath);
        
        if ( settings.getPropertyValue(CenImportSettings.Property.OVERWRITE) )
        {
            CenImportManager.replaceTPXConfigurations(context, importsMap, configsMap);
        }
        else
        {
            CenImportManager.combineTPXConfigurations(context, importsMap, configsMap);
        }
    }
    
    /**
     * Builds a title-to-sessions map for the .tpx configurations under path, letting
     * CenConfigModel group each loaded configuration by the title returned here; several sessions
     * can share one title, hence the list values.
     */
    private static HashMap<String, ArrayList<CenTPXConfiguration>> loadTPXConfigurationsFromPath(Context context, String path)
    {
        return CenConfigModel.LoadTPXConfigurationsFromPath(context, path, new GroupFunc<String, CenTPXConfiguration>(){

            @Override
            public String func(CenTPXConfiguration config)
            {
                return config.getConfigTitle();
            }
            
        });
    }
    
    /**
     * For each imported title, deletes every existing session with that title, then saves each
     * imported session into the TPX folder under a freshly generated file name. If the
     * auto-connect preference named an imported session's original file name, it is pointed at the
     * new name, so the bundle's auto-connect choice survives the renaming. All preference changes
     * are committed together at the end.
     */
    private static void replaceTPXConfigurations(Context context, HashMap<String, ArrayList<CenTPXConfiguration>> importsMap, HashMap<String, ArrayList<CenTPXConfiguration>> configsMap)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        Set<String> configTitles = importsMap.keySet();
        
        for ( String configTitle : configTitles )
        {
            // this is the case that we have "sessions" which the title is equal
            // to any one from the imported list.
            if ( configsMap.containsKey(configTitle) )
            {
                // therefore, we will remove all "sessions" from the current
                // list.
                ArrayList<CenTPXConfiguration> configs = configsMap.get(configTitle);
                
                for ( int i = 0; i < configs.size(); i++ )
                {
                    configs.get(i).Delete(context);
                }
            }
            
            // no matter the content is "overwritten" or not. This step is
            // necessary.
            ArrayList<CenTPXConfiguration> imports = importsMap.get(configTitle);
            
            for ( int i = 0; i < imports.size(); i++ )
            {
                CenTPXConfiguration impt = imports.get(i);
                // Read from the stored preferences, not the pending editor, so each comparison
                // uses the value committed before this loop.
                String autoConnectFileName = sharedPreferences.getString(GlobalSettings.kPref_AutoConnect, GlobalSettings.kPref_AutoConnect_DefaultValue);
                String newFileName = CenConfigModel.GenerateFilename(context);
                
                if ( autoConnectFileName.equals(impt.getFilename()) )
                {
                    sharedPreferencesEditor.putString(GlobalSettings.kPref_AutoConnect, newFileName);
                }
                
                // Moves the session from the scratch folder to the TPX folder under its new name
                // before saving.
                impt.setPath(CenPaths.kTPXPath);
                impt.setFilename(newFileName);
                impt.Save(context);
            }
        }
        
        sharedPreferencesEditor.commit();
    }
    
    /**
     * Keeps all existing sessions and adds each imported one, prefixing "Copy of " to its title
     * until no existing session has that title; for example, importing "Host" when "Host" and
     * "Copy of Host" exist yields "Copy of Copy of Host". File names and the auto-connect
     * preference are handled as in replaceTPXConfigurations.
     */
    private static void combineTPXConfigurations(Context context, HashMap<String, ArrayList<CenTPXConfiguration>> importsMap, HashMap<String, ArrayList<CenTPXConfiguration>> configsMap)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        Set<String> configTitles = importsMap.keySet();
        
        for ( String configTitle : configTitles )
        {
            for ( int j = 0; j < importsMap.get(configTitle).size(); j++ )
            {
                CenTPXConfiguration impt = importsMap.get(configTitle).get(j);
                String newConfigTitle = configTitle;
                
                // checks if there already exits a configuration with the title,
                // if so, changes this configuration's title, until it has a new
                // one.
                while ( configsMap.containsKey(newConfigTitle) )
                {
                    newConfigTitle = "Copy of " + newConfigTitle;
                }
                
                String autoConnectFileName = sharedPreferences.getString(GlobalSettings.kPref_AutoConnect, GlobalSettings.kPref_AutoConnect_DefaultValue);
                String newFileName = CenConfigModel.GenerateFilename(context);
                
                if ( impt.getFilename().equals(autoConnectFileName) )
                {
                    sharedPreferencesEditor.putString(GlobalSettings.kPref_AutoConnect, newFileName);
                }
                
                impt.setConfigTitle(newConfigTitle);
                impt.setPath(CenPaths.kTPXPath);
                impt.setFilename(newFileName);
                impt.Save(context);
            }
        }
        
        sharedPreferencesEditor.commit();
    }
    
    /**
     * Moves every .ttkeyboard file from the scratch folder into the tablet or phone keyboard
     * folder, chosen by CenApplication.isTablet(). A file with the same name in the target is
     * deleted first, so imported layouts replace existing ones by name.
     */
    private static void copyImportedKBDConfigurations(Context context)
    {
        File kbdFolder = null;
        File[] kbdFiles = CenFileManager.findFilesByExtension(new File(context.getFilesDir(), CenImportManager.kImportFolderName), "ttkeyboard");
        
        // When the search returns null, no keyboard files are moved.
        if ( kbdFiles != null )
        {
            String keyboardFolder = CenApplication.isTablet() ? CenPaths.kTabletKeyboardPath : CenPaths.kKeyboardPath;
            
            kbdFolder = new File(context.getFilesDir(), keyboardFolder);
            
            for ( File kbdFile : kbdFiles )
            {
                File newKbdFile = new File(kbdFolder, kbdFile.getName());
                
                // check if there exists a keyboardfile, if so, replace it by
                // force.
                if ( newKbdFile.exists() )
                {
                    newKbdFile.delete();
                    kbdFile.renameTo(newKbdFile);
                }
                else
                {
                    kbdFile.renameTo(newKbdFile);
                }
            }
        }
    }
    
    /**
     * Applies the bundle's Preferences.ttsettings plist to the default shared preferences. Only
     * keys listed in GlobalSettings.kPersistablePreferences and typed string, integer or boolean
     * are written; other keys and types are skipped. This runs before sessions are copied, so the
     * auto-connect checks there see any imported auto-connect value.
     */
    private static void copyGlobalSettings(Context context)
        throws CenCustomException, IOException
    {
        File importDir = new File(context.getFilesDir(), CenImportManager.kImportFolderName);
        File pref = new File(importDir, "Preferences.ttsettings");
        
        // A bundle without this file leaves preferences unchanged.
        if ( pref.exists() )
        {
            CenPlistXml plist = new CenPlistXml();
            
            plist.load(pref);
            
            CenPlistDictionary pdict = plist.getDictionary();
            
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            for ( String key : pdict.keySet() )
            {
                if ( GlobalSettings.kPersistablePreferences.contains(key) )
                {
                    // only persistable preferences are imported.
                    CenPlistDictionary.Type type = pdict.getTypeForKey(key);
                    
                    if ( type == CenPlistDictionary.Type.STRING )
                    {
                        editor.putString(key, pdict.getString(key));
                    }
                    else if ( type == CenPlistDictionary.Type.INTEGER )
                    {
                        editor.putInt(key, pdict.getInteger(key));
                    }
                    else if ( type == CenPlistDictionary.Type.BOOLEAN )
                    {
                        editor.putBoolean(key, pdict.getBoolean(key));
                    }
                }
            }
            
            // All staged keys are committed in one batch.
            editor.commit();
        }
    }
}

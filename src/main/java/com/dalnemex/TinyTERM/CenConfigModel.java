package com.dalnemex.tinyterm;

import android.content.Context;

import com.dalnemex.tinyterm.te.TEDebug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * The configurations stored in files/tpxconfigs and the active one. Positions in the list are the
 * positions ConfigurationList uses, so configurations are appended and removed in step with it.
 */
public class CenConfigModel
{
    private static final String kFileExtension = ".tpx";

    private static ArrayList<CenTPXConfiguration> configurations = new ArrayList<CenTPXConfiguration>();
    private static CenTPXConfiguration activeConfiguration = null;
    private static Context context = null;
    private static long lastFilenameStamp = 0;

    public static void setContext(Context newContext)
    {
        context = newContext;
    }

    /**
     * The files are always those of the application; the context set by a screen is used only
     * when there is no application context.
     */
    private static Context getContext()
    {
        return CenApplication.getContext() != null ? CenApplication.getContext() : context;
    }

    /**
     * Replaces the list with the configurations stored in files/tpxconfigs, in file name order.
     */
    public static void LoadTPXConfigurations()
    {
        configurations = loadFromFolder(new File(getContext().getFilesDir(), CenPaths.kTPXPath), CenPaths.kTPXPath);

        // The active configuration follows the reload, matched by its file name.
        int position = activeConfiguration == null ? -1 : GetTPXConfigurationPosition(activeConfiguration.getFilename());
        if (position != -1)
            activeConfiguration = configurations.get(position);
    }

    /**
     * Loads the configurations in files/<path> and groups them by the key groupFunc gives each.
     */
    public static HashMap<String, ArrayList<CenTPXConfiguration>> LoadTPXConfigurationsFromPath(Context context, String path, GroupFunc<String, CenTPXConfiguration> groupFunc)
    {
        HashMap<String, ArrayList<CenTPXConfiguration>> groups = new HashMap<String, ArrayList<CenTPXConfiguration>>();

        for (CenTPXConfiguration config : loadFromFolder(new File(context.getFilesDir(), path), path))
        {
            String key = groupFunc.func(config);
            ArrayList<CenTPXConfiguration> group = groups.get(key);
            if (group == null)
            {
                group = new ArrayList<CenTPXConfiguration>();
                groups.put(key, group);
            }
            group.add(config);
        }

        return groups;
    }

    /**
     * Every .tpx file of the folder that reads as a configuration; others are logged and skipped.
     */
    private static ArrayList<CenTPXConfiguration> loadFromFolder(File folder, String path)
    {
        ArrayList<CenTPXConfiguration> result = new ArrayList<CenTPXConfiguration>();
        File[] files = CenFileManager.findFilesByExtension(folder, "tpx");

        if (files == null)
            return result;

        Arrays.sort(files);
        for (File file : files)
        {
            try
            {
                CenTPXConfiguration config = CenTPXConfiguration.load(file);
                config.setPath(path);
                result.add(config);
            }
            catch (CenCustomException e)
            {
                TEDebug.logException(e);
            }
            catch (IOException e)
            {
                TEDebug.logException(e);
            }
            catch (RuntimeException e)
            {
                // A value the plist reader cannot take, e.g. a malformed integer.
                TEDebug.logException(e);
            }
        }

        return result;
    }

    public static ArrayList<CenTPXConfiguration> GetTPXConfigurations()
    {
        return configurations;
    }

    /**
     * Null for a position out of range, including -1.
     */
    public static CenTPXConfiguration GetConfiguration(int position)
    {
        if (position < 0 || position >= configurations.size())
            return null;

        return configurations.get(position);
    }

    /**
     * The position of the configuration with this file name, or -1.
     */
    public static int GetTPXConfigurationPosition(String filename)
    {
        for (int i = 0; i < configurations.size(); i++)
        {
            if (configurations.get(i).getFilename().equals(filename))
                return i;
        }

        return -1;
    }

    /**
     * Makes the configuration at this position the active one and returns it (null out of range).
     */
    public static CenTPXConfiguration SetActiveTPXConfiguration(int position)
    {
        activeConfiguration = GetConfiguration(position);
        return activeConfiguration;
    }

    /**
     * When nothing was made active yet, a new unsaved configuration with default values becomes
     * the active one, so every screen finds one.
     */
    public static CenTPXConfiguration GetActiveTPXConfiguration()
    {
        if (activeConfiguration == null)
            activeConfiguration = CreateNewTPXConfiguration();

        return activeConfiguration;
    }

    /**
     * A new configuration with default values and a fresh file name; not yet in the list or saved.
     */
    public static CenTPXConfiguration CreateNewTPXConfiguration()
    {
        return new CenTPXConfiguration(GenerateFilename(getContext()));
    }

    /**
     * Appends the configuration, makes it active and saves it.
     */
    public static void AddAndMakeActiveTPXConfiguration(CenTPXConfiguration config)
    {
        configurations.add(config);
        activeConfiguration = config;
        config.Save(getContext());
    }

    /**
     * Deletes the file of the configuration at this position and removes it from the list.
     */
    public static void DeleteTPXConfiguration(int position)
    {
        CenTPXConfiguration config = GetConfiguration(position);
        if (config == null)
            return;

        config.Delete(getContext());
        configurations.remove(position);
        if (config == activeConfiguration)
            activeConfiguration = null;
    }

    /**
     * Deletes every stored configuration file and empties the list.
     */
    public static void DeleteTPXConfigurations(Context context)
    {
        File[] files = CenFileManager.findFilesByExtension(new File(context.getFilesDir(), CenPaths.kTPXPath), "tpx");
        if (files != null)
        {
            for (File file : files)
                file.delete();
        }

        configurations.clear();
        activeConfiguration = null;
    }

    /**
     * A .tpx file name that no file in files/tpxconfigs, no listed configuration and no earlier
     * call has.
     */
    public static String GenerateFilename(Context context)
    {
        File folder = new File(context.getFilesDir(), CenPaths.kTPXPath);
        String filename;

        // Names taken by this process are never handed out again, even before they are saved.
        lastFilenameStamp = Math.max(System.currentTimeMillis(), lastFilenameStamp + 1);
        while (true)
        {
            filename = String.format(Locale.US, "%d%s", lastFilenameStamp, kFileExtension);
            if (!new File(folder, filename).exists() && GetTPXConfigurationPosition(filename) == -1)
                break;
            lastFilenameStamp++;
        }

        return filename;
    }
}

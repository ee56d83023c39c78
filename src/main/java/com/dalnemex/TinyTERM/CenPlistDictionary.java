/*
 * Stores plist dict values under string keys in insertion order. The put methods store boxed
 * values, getTypeForKey classifies each one by its runtime class, and the getters that take a
 * default run that check first, so a missing key or a value of another type gives the default
 * instead of failing a cast.
 */
package com.dalnemex.tinyterm;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A plist dict: typed values under string keys, kept in the order they were put.
 */
public class CenPlistDictionary
{
    /**
     * One constant for each value class the put methods can store; getTypeForKey maps a stored
     * value back to one of them.
     */
    public enum Type
    {
        STRING,
        INTEGER,
        BOOLEAN,
        DATE,
        DICTIONARY
    }

    /**
     * A key put again gets the new value but keeps its first place in keySet order.
     */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public Set<String> keySet()
    {
        return values.keySet();
    }

    /**
     * Null for a key that is not there.
     */
    public Type getTypeForKey(String key)
    {
        Object value = values.get(key);

        if (value instanceof String)
            return Type.STRING;
        if (value instanceof Integer)
            return Type.INTEGER;
        if (value instanceof Boolean)
            return Type.BOOLEAN;
        if (value instanceof Calendar)
            return Type.DATE;
        if (value instanceof CenPlistDictionary)
            return Type.DICTIONARY;
        return null;
    }

    public void putString(String key, String value)
    {
        values.put(key, value);
    }

    public void putInteger(String key, int value)
    {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value)
    {
        values.put(key, value);
    }

    public void putDate(String key, Calendar value)
    {
        values.put(key, value);
    }

    public void putDictionary(String key, CenPlistDictionary value)
    {
        values.put(key, value);
    }

    public String getString(String key)
    {
        return (String) values.get(key);
    }

    public int getInteger(String key)
    {
        // Unboxing throws NullPointerException for a missing key, and the cast throws
        // ClassCastException for another type; getInteger(key, def) avoids both.
        return (Integer) values.get(key);
    }

    public boolean getBoolean(String key)
    {
        return (Boolean) values.get(key);
    }

    public Calendar getDate(String key)
    {
        return (Calendar) values.get(key);
    }

    /**
     * The typed reads with a default give the default when the key is missing or holds another
     * type.
     */
    public String getString(String key, String def)
    {
        return getTypeForKey(key) == Type.STRING ? getString(key) : def;
    }

    public int getInteger(String key, int def)
    {
        return getTypeForKey(key) == Type.INTEGER ? getInteger(key) : def;
    }

    public boolean getBoolean(String key, boolean def)
    {
        return getTypeForKey(key) == Type.BOOLEAN ? getBoolean(key) : def;
    }

    public CenPlistDictionary getDictionary(String key)
    {
        // Null for a missing key, but a value of another type throws ClassCastException, so check
        // for DICTIONARY first where the type is unsure.
        return (CenPlistDictionary) values.get(key);
    }
}

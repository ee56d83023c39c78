package com.dalnemex.tinyterm;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * The features enabled in this run. Every feature is on until the license server or the
 * preferences turn it off.
 */
public class CenFeatureSet
{
    private static EnumSet<CenFeature> features = EnumSet.allOf(CenFeature.class);

    public static boolean check(CenFeature feature)
    {
        return features.contains(feature);
    }

    public static void set(CenFeature feature)
    {
        features.add(feature);
    }

    public static void unset(CenFeature feature)
    {
        features.remove(feature);
    }

    /**
     * Iterates the enabled features in declaration order.
     */
    public static Iterator<CenFeature> iterator()
    {
        return EnumSet.copyOf(features).iterator();
    }
}

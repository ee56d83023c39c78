package com.dalnemex.tinyterm;

/**
 * Features that the license server and preferences may switch on or off. Preferences name them
 * exactly as written here ("com.dalnemex.feature.CEN_FEATURE_WEB").
 */
public enum CenFeature
{
    CEN_FEATURE_TE,
    CEN_FEATURE_3270,
    CEN_FEATURE_5250,
    CEN_FEATURE_WEB,
    CEN_FEATURE_ADDS,
    CEN_FEATURE_AUTOCONNECT,
    CEN_FEATURE_AUTORECONNECT,
    CEN_FEATURE_CLOSE_DISCONNECT,
    CEN_FEATURE_PREVENT_DISCONNECT,
    CEN_FEATURE_CONFIG_LOCK,
    CEN_FEATURE_FIXED_DIMS,
    CEN_FEATURE_SCANNER,
    CEN_FEATURE_REMOTE_CONFIG,
    CEN_FEATURE_LICENSE_CHECK
}

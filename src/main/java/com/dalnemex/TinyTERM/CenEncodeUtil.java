package com.dalnemex.tinyterm;

import java.util.Locale;

public class CenEncodeUtil
{
    /**
     * Two lower-case hex digits per byte, e.g. {0x0a, 0xff} gives "0aff".
     */
    public static String convertByteArrayToHexString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for ( byte b : bytes )
        {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }

        return sb.toString();
    }

    /**
     * Reads pairs of hex digits, either case; "4142" gives "AB". An odd trailing digit is ignored.
     */
    public static byte[] convertHexStringToByteArray(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];

        for ( int i = 0; i < bytes.length; i++ )
        {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }

        return bytes;
    }
}

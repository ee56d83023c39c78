/*
 * Hashes a string with SHA-256 over its UTF-8 bytes and returns the digest as hex by way of
 * CenEncodeUtil, lower case unless upper case is asked for.
 */
package com.dalnemex.tinyterm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class CenDigestUtil
{
    /**
     * SHA-256 of the message's UTF-8 bytes as hex, upper case when asked.
     */
    public static String getSHA256DigestHexStringForMessageString(String message, boolean upperCase)
        throws NoSuchAlgorithmException
    {
        MessageDigest digester = MessageDigest.getInstance("SHA-256");
        String hex = CenEncodeUtil.convertByteArrayToHexString(digester.digest(message.getBytes(StandardCharsets.UTF_8)));

        // CenEncodeUtil already writes lower-case digits, so only the upper-case request needs a
        // conversion; Locale.US keeps the letters as A to F whatever the device locale.
        return upperCase ? hex.toUpperCase(Locale.US) : hex;
    }
}

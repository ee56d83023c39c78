/*
 * Keeps string values in a map under generated hex keys and persists it as "key:value" lines in a
 * file named plist in the app's files directory. Changes go through a transaction: begin reloads
 * the map from disk, setValue and delValue edit it in memory, commit rewrites the file and
 * rollback discards edits by reloading. The map and key counter are static and so shared by every
 * instance, while the transaction flag belongs to each instance; getValue needs no transaction and
 * loads the file on first use.
 */
package com.dalnemex.tinyterm;

import android.content.Context;

import com.dalnemex.tinyterm.te.TEDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CenKeyStore
{
    /**
     * Shared across instances; null until the first read, which getValue uses as the cue to load
     * lazily.
     */
    private static HashMap<String, String> records = null;
    private static int keyCount = 0;
    /**
     * Set between begin and commit or rollback; every mutating call checks it.
     */
    private boolean recording = false;
    private Context context = null;
    
    public CenKeyStore(Context context)
    {
        this.context = context;
    }
    
    /**
     * Starts a transaction and replaces the shared map with the file's contents, which also drops
     * uncommitted edits made through another instance.
     */
    public void begin()
        throws CenCustomException, CenIllegalOperationInTransaction
    {
        if ( recording )
        {
            throw new CenIllegalOperationInTransaction();
        }
        
        recording = true;
        readKeys();
    }
    
    /**
     * Clears the flag before writing, so a write failure still leaves this instance outside the
     * transaction.
     */
    public void commit()
        throws CenCustomException, CenNotInTransaction
    {
        if ( !recording )
        {
            throw new CenNotInTransaction();
        }
        
        recording = false;
        writeKeys();
    }
    
    public void rollback()
        throws CenCustomException, CenNotInTransaction
    {
        if ( !recording )
        {
            throw new CenNotInTransaction();
        }
        
        // discards changes and re-reads from file.
        recording = false;
        readKeys();
    }
    
    /**
     * Stores value under a newly generated key and returns that key, which callers need to read or
     * delete it later; storing the same value twice yields two separate keys.
     */
    public String setValue(String value)
        throws CenCustomException, CenNotInTransaction
    {
        if ( !recording )
        {
            throw new CenNotInTransaction();
        }
        
        // An empty value is refused.
        if ( value.equals("") )
        {
            throw new CenCustomException("Cannot store value of emtpy string.");
        }
        
        // Each record is one line of the file, so a line break would split it.
        if ( value.contains("\n") || value.contains("\r") )
        {
            throw new CenCustomException("Cannot store value with a line break.");
        }
        
        String key = generateKey(value);
        
        records.put(key, value);
        
        return key;
    }
    
    /**
     * Reads from the in-memory map, so inside a transaction it sees uncommitted edits; returns
     * null for an unknown key.
     */
    public String getValue(String key)
        throws CenCustomException
    {
        if ( records == null )
        {
            readKeys();
        }
        
        return records.get(key);
    }
    
    public void delValue(String key)
        throws CenNotInTransaction
    {
        if ( !recording )
        {
            throw new CenNotInTransaction();
        }
        
        records.remove(key);
    }
    
    /**
     * Builds a fresh map from the file. A missing file yields an empty map; a line without ':'
     * aborts with CenCustomException.
     */
    private void readKeys()
        throws CenCustomException
    {
        records = new HashMap<String, String>();
        
        try
        {
            File dir = context.getFilesDir();
            File fd = new File(dir, "plist");
            
            if ( fd.exists() )
            {
                FileInputStream fis = new FileInputStream(fd);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line = null;
                
                while ( (line = reader.readLine()) != null )
                {
                    // Each line is a key and its value, split at the first ':'. Keys are hex
                    // digests, so a value may hold ':' itself.
                    String[] parts = line.split(":", 2);
                    
                    if ( parts.length != 2 )
                    {
                        reader.close();
                        throw new CenCustomException("Record in Century key-store file is malformed.");
                    }
                    
                    records.put(parts[0], parts[1]);
                }
                
                reader.close();
            }
        }
        catch ( IOException e )
        {
            TEDebug.logException(e);
            throw new CenCustomException("Century key-store file could not be read.");
        }
    }
    
    /**
     * An I/O error fails the commit.
     */
    private void writeKeys()
        throws CenCustomException
    {
        try
        {
            File dir = context.getFilesDir();
            File fd = new File(dir, "plist");
            
            // With no records an existing file is deleted and nothing is written, so the next read
            // finds an empty store.
            if ( fd.exists() )
            {
                fd.delete();
                
                if ( records.isEmpty() )
                {
                    return;
                }
                
                fd.createNewFile();
            }
            
            FileOutputStream fos = new FileOutputStream(fd);
            Set<String> keys = records.keySet();
            Iterator<String> it = keys.iterator();
            
            while ( it.hasNext() )
            {
                String key = it.next();
                // Lines follow HashMap iteration order, not insertion order; getBytes uses the
                // platform default charset.
                String line = String.format("%s:%s\n", key, records.get(key));
                
                fos.write(line.getBytes());
            }
            
            fos.close();
        }
        catch ( IOException e )
        {
            TEDebug.logException(e);
            throw new CenCustomException("Century key-store file could not be written.");
        }
    }
    
    /**
     * Hashes the value, the current time in milliseconds and the static counter with MD5 and
     * returns the digest as hex, so equal values stored in the same millisecond still get distinct
     * keys.
     */
    private String generateKey(String message)
    {
        String hexKey = "";
        
        try
        {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            
            // generates the key with the inputted message, the current time
            // and a running counter.
            String timestampedMessage = String.format("%s%s", message, Long.toString(System.currentTimeMillis()));
            byte[] bytes = digester.digest(String.format("%s%s", timestampedMessage, Integer.toString(keyCount++)).getBytes());
            
            hexKey = CenEncodeUtil.convertByteArrayToHexString(bytes);
        }
        catch ( NoSuchAlgorithmException e )
        {
            TEDebug.logException(e);
        }
        
        return hexKey;
    }
    
    /**
     * Thrown by setValue, delValue, commit and rollback when begin has not been called on this
     * instance.
     */
    public class CenNotInTransaction
        extends CenCustomException
    {
        private static final long serialVersionUID = 9171028970823365336L;
        
        public CenNotInTransaction()
        {
            super("Must be in transacton to perform state changing operation on key store.");
        }
    }
    
    /**
     * Thrown by begin when this instance already has an open transaction.
     */
    public class CenIllegalOperationInTransaction
        extends CenCustomException
    {
        private static final long serialVersionUID = -8803140510772554845L;
        
        public CenIllegalOperationInTransaction()
        {
            super("Illegal operation inside a transaction, this is probably caused by calling begin twice.");
        }
    }
}

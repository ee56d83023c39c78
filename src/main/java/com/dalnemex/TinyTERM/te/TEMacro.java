package com.dalnemex.tinyterm.te;

import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenKeyStore;

/**
 * Secrets (passwords, key passphrases) kept in the application's CenKeyStore under generated
 * keys.
 */
public class TEMacro
{
	/**
	 * Stores the secret and returns its key-store key, or null when it could not be stored (an
	 * empty secret cannot be).
	 */
	public static String putSecure(String secret)
	{
		CenKeyStore store = new CenKeyStore(CenApplication.getContext());
		try
		{
			store.begin();
			String key = store.setValue(secret);
			store.commit();
			return key;
		}
		catch (CenCustomException e)
		{
			TEDebug.logException(e);
			rollback(store);
			return null;
		}
	}

	/**
	 * The secret stored under the key, or null when there is none.
	 */
	public static String getSecure(String key)
	{
		CenKeyStore store = new CenKeyStore(CenApplication.getContext());
		try
		{
			return store.getValue(key);
		}
		catch (CenCustomException e)
		{
			TEDebug.logException(e);
			return null;
		}
	}

	public static void deleteSecure(String key)
	{
		CenKeyStore store = new CenKeyStore(CenApplication.getContext());
		try
		{
			store.begin();
			store.delValue(key);
			store.commit();
		}
		catch (CenCustomException e)
		{
			TEDebug.logException(e);
			rollback(store);
		}
	}

	private static void rollback(CenKeyStore store)
	{
		try
		{
			store.rollback();
		}
		catch (CenCustomException e)
		{
			// Not in a transaction: nothing to undo.
		}
	}
}

package com.dalnemex.tinyterm.te;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.dalnemex.engine.TerminalEngine;
import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenFileManager;
import com.dalnemex.tinyterm.CenPaths;
import com.dalnemex.tinyterm.CenPlistXml;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Views.CenTEView;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Java side of the terminal emulator: the TE thread and its queue, the delegates and
 * callbacks of the screen, keyboards, SSH keys, codepage names and the expiry flag. A session
 * itself runs in the terminal engine (com.dalnemex.engine.TerminalEngine, a stand-in for the
 * native emulator). The engine draws into backingStore, which CenTEView shows with the cursor
 * rectangle below. Everything that touches the session runs on the TE thread.
 */
public class TEApplication
{
	public interface AlertDelegate
	{
		public void onAlert(long nType);
	}

	public interface ConnectionCallback
	{
		public void onConnect(boolean shouldSaveConfig);
		public void onDisconnect(boolean autoReconnect);
	}

	/** Alert type of the terminal bell. */
	public static final long kAlertBell = 0;

	public static Bitmap backingStore = null;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static int cursorWidth = 0;
	public static int cursorHeight = 0;

	private static AlertDelegate alertDelegate = null;
	private static ConnectionCallback connectionCallback = null;
	private static Context dialogContext = null;
	private static boolean applicationExpires = false;

	// TE thread state
	private static volatile TerminalEngine engine = null;
	private static CenTEView teView = null;
	private static boolean userDisconnect = false;
	private static boolean closeOnDisconnect = false;

	/*
	 * THREAD ====================================================================================
	 */

	/**
	 * Runs on the TE thread when it starts: makes the folder of the SSH keys.
	 */
	public static void init() throws CenCustomException
	{
		File dir = new File(getSSHFilePath());
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new CenCustomException("Cannot create " + dir);
		}
	}

	/**
	 * Runs r on the TE thread, waiting up to two seconds for its handler when the thread has just
	 * started.
	 */
	public static void post(Runnable r)
	{
		TEThread thread = CenApplication.getTEThread();
		long end = System.currentTimeMillis() + 2000;
		while (thread.getEventHandler() == null && System.currentTimeMillis() < end)
		{
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		thread.getEventHandler().post(r);
	}

	public static void unhalt()
	{
		CenApplication.getTEThread().unhalt();
	}

	public static void setAlertDelegate(AlertDelegate delegate)
	{
		alertDelegate = delegate;
	}

	public static void setConnectionCallback(ConnectionCallback callback)
	{
		connectionCallback = callback;
	}

	/**
	 * The activity on which the emulator shows its messages (a failed connection), or null.
	 */
	public static void setDialogContext(Context context)
	{
		dialogContext = context;
	}

	/*
	 * SESSION ===================================================================================
	 */

	/**
	 * Opens a session to the configuration's host: SSH when its comm type is 5, telnet otherwise.
	 * The screen starts with the configuration's full-screen size for the current orientation.
	 * The connection callback set now gets this session's connect and disconnect, on the main
	 * thread.
	 */
	public static void connect(final Context context, final CenTPXConfiguration config)
	{
		final ConnectionCallback callback = connectionCallback;
		final boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (engine != null)
				{
					userDisconnect = true;
					engine.close();
				}

				CenTPXConfiguration.EmulatorSize size = config.getEmulatorSize();
				int rows = portrait ? size.pflines : size.lflines;
				int cols = portrait ? size.pfcol : size.lfcol;
				userDisconnect = false;
				Session session = new Session(callback);
				engine = new TerminalEngine(rows > 0 ? rows : 25, cols > 0 ? cols : 80, session);
				redraw();

				try
				{
					if (config.getCommType() == 5)
					{
						String password = null;
						if (!config.getPasswordHash().isEmpty())
						{
							password = TEMacro.getSecure(config.getPasswordHash());
						}
						String keyFile = null;
						String passphrase = null;
						if (config.getUsesPublicKey())
						{
							keyFile = getPrivateKeyPath(config.getPathToPublicKey());
							if (!config.getPassphraseHash().isEmpty())
							{
								passphrase = TEMacro.getSecure(config.getPassphraseHash());
							}
						}
						engine.openSsh(config.getHost(), Integer.parseInt(config.getSSHPort().trim()), config.getUsername(), password, keyFile, passphrase);
					}
					else
					{
						engine.openTelnet(config.getHost(), Integer.parseInt(config.getTelnetPort().trim()));
					}
				}
				catch (Exception e)
				{
					TEDebug.logException(e);
					session.onDisconnect(false, e);
				}
			}
		});
	}

	/**
	 * The private key beside the chosen public key: "/x/keyfiles/work_rsa.pub" gives
	 * "/x/keyfiles/work_rsa". A bare key name is looked up in the SSH key folder.
	 */
	private static String getPrivateKeyPath(String publicKey)
	{
		File file = new File(publicKey);
		if (!file.isAbsolute())
		{
			file = new File(getSSHFilePath(), publicKey);
		}
		String path = file.getPath();
		return path.endsWith(".pub") ? path.substring(0, path.length() - 4) : path;
	}

	/**
	 * Ends the session at the user's request; it is then neither reconnected nor closed.
	 */
	public static void disconnect(int reason)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (engine != null)
				{
					userDisconnect = true;
					engine.close();
				}
			}
		});
	}

	/**
	 * True when the last session was ended by the host, not by the user.
	 */
	public static boolean shouldCloseOnDisconnect()
	{
		return closeOnDisconnect;
	}

	/**
	 * Reports one engine session. Reports of a session that has been replaced are dropped.
	 */
	private static class Session implements TerminalEngine.Listener
	{
		private final ConnectionCallback callback;

		Session(ConnectionCallback callback)
		{
			this.callback = callback;
		}

		@Override
		public void onConnect()
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					if (callback != null) callback.onConnect(false);
				}
			});
		}

		@Override
		public void onDisconnect(final boolean connected, final Exception error)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					if (engine != null && engine.getListener() != Session.this)
					{
						return;
					}
					final boolean byHost = !userDisconnect;
					if (engine != null)
					{
						engine = null;
						closeOnDisconnect = byHost && connected;
					}
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							if (error != null && dialogContext != null)
							{
								new AlertDialog.Builder(dialogContext).setMessage(error.getMessage()).setPositiveButton(android.R.string.ok, null).show();
							}
							if (callback != null) callback.onDisconnect(byHost && connected);
						}
					});
				}
			});
		}

		@Override
		public void onBell()
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					if (alertDelegate != null) alertDelegate.onAlert(kAlertBell);
				}
			});
		}

		@Override
		public void onScreenChanged()
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					redraw();
				}
			});
		}
	}

	/**
	 * TE thread: draws the session's screen into backingStore and shows it in the view.
	 */
	private static void redraw()
	{
		if (backingStore != null)
		{
			if (engine != null)
			{
				Rect cursor = engine.draw(backingStore);
				cursorX = cursor.left;
				cursorY = cursor.top;
				cursorWidth = cursor.width();
				cursorHeight = cursor.height();
			}
			else
			{
				backingStore.eraseColor(android.graphics.Color.BLACK);
				cursorWidth = 0;
				cursorHeight = 0;
			}
		}
		if (teView != null)
		{
			teView.doDraw(engine != null);
		}
	}

	/**
	 * TE thread: the view's surface is width x height pixels (0 x 0 when it is gone).
	 */
	public static void onResize(CenTEView view, int width, int height, boolean forceRedraw)
	{
		teView = view;
		if (width <= 0 || height <= 0)
		{
			backingStore = null;
			return;
		}
		if (backingStore == null || backingStore.getWidth() != width || backingStore.getHeight() != height)
		{
			backingStore = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			forceRedraw = true;
		}
		if (forceRedraw)
		{
			redraw();
		}
	}

	/**
	 * TE thread: the emulator's screen becomes rows x cols.
	 */
	public static void setEmulatorSize(int rows, int cols, boolean redraw)
	{
		if (engine != null)
		{
			engine.resize(rows, cols);
			if (redraw)
			{
				redraw();
			}
		}
	}

	/**
	 * The emulator's window in character cells (columns by rows); 80 x 25 without a session.
	 */
	public static CenSize getTeWindowSize()
	{
		TerminalEngine e = engine;
		return e == null ? new CenSize(80, 25) : new CenSize(e.getCols(), e.getRows());
	}

	/**
	 * Sends a typed key: a character, or one of the special key codes CenTEView maps.
	 */
	public static void onKey(final int key, boolean hardwareKey)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (engine != null) engine.send(key);
			}
		});
	}

	public static void onBarcodeData(final String data)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (engine != null) engine.sendText(data);
			}
		});
	}

	/**
	 * TE thread: a tap on the screen at backing-store pixels x, y. The text screen has no mouse.
	 */
	public static void onMousePress(int button, int x, int y)
	{
	}

	/*
	 * KEYBOARDS, KEYS, CODEPAGES ================================================================
	 */

	/**
	 * Every readable .ttkeyboard file of the keyboard folder (the tablet one on a tablet), by
	 * name; files that cannot be read are logged and left out.
	 */
	public static CenKeyboardModel[] loadKeyboards()
	{
		String folder = CenApplication.isTablet() ? CenPaths.kTabletKeyboardPath : CenPaths.kKeyboardPath;
		File[] files = CenFileManager.findFilesByExtension(new File(CenApplication.getContext().getFilesDir(), folder), "ttkeyboard");
		ArrayList<CenKeyboardModel> keyboards = new ArrayList<CenKeyboardModel>();
		if (files != null)
		{
			Arrays.sort(files);
			for (File file : files)
			{
				try
				{
					keyboards.add(new CenKeyboardModel(file));
				}
				catch (Exception e)
				{
					TEDebug.logException(e);
				}
			}
		}
		return keyboards.toArray(new CenKeyboardModel[keyboards.size()]);
	}

	/**
	 * The keyboard of that name, or null.
	 */
	public static CenKeyboardModel getKeyboardByName(String name)
	{
		for (CenKeyboardModel keyboard : loadKeyboards())
		{
			if (keyboard.getKeyboardName().equals(name))
			{
				return keyboard;
			}
		}
		return null;
	}

	public static String getSSHFilePath()
	{
		return new File(CenApplication.getContext().getFilesDir(), CenPaths.kSSHPath).getPath();
	}

	/**
	 * Writes a new key pair to the SSH key folder: <name>_rsa (type 0) or <name>_dsa (type 1),
	 * encrypted with the passphrase unless it is empty, and the public key beside it with ".pub".
	 * Returns 0 on success, -1 on failure.
	 */
	public static int genKeyWithSize(String name, int type, int bits, String passphrase)
	{
		try
		{
			File dir = new File(getSSHFilePath());
			dir.mkdirs();
			KeyPair pair = KeyPair.genKeyPair(new JSch(), type == 0 ? KeyPair.RSA : KeyPair.DSA, bits);
			String path = new File(dir, name + (type == 0 ? "_rsa" : "_dsa")).getPath();
			if (passphrase == null || passphrase.isEmpty())
			{
				pair.writePrivateKey(path);
			}
			else
			{
				pair.writePrivateKey(path, passphrase.getBytes("UTF-8"));
			}
			pair.writePublicKey(path + ".pub", name);
			pair.dispose();
			return 0;
		}
		catch (Exception e)
		{
			TEDebug.logException(e);
			return -1;
		}
	}

	/**
	 * The section names of the codepage files in the codepages folder (each a plist dict whose
	 * keys are the codepages), in file order. Table 0 is the only one.
	 */
	public static String[] getCodepageSections(int table)
	{
		ArrayList<String> sections = new ArrayList<String>();
		File[] files = CenFileManager.findFilesByExtension(new File(CenApplication.getContext().getFilesDir(), CenPaths.kCodepagesPath), "ttcodepage");
		if (files != null)
		{
			Arrays.sort(files);
			for (File file : files)
			{
				try
				{
					CenPlistXml plist = new CenPlistXml();
					plist.load(file);
					sections.addAll(plist.getDictionary().keySet());
				}
				catch (Exception e)
				{
					TEDebug.logException(e);
				}
			}
		}
		return sections.toArray(new String[sections.size()]);
	}

	/*
	 * APPLICATION ===============================================================================
	 */

	public static void setApplicaitonExpires(boolean expires)
	{
		applicationExpires = expires;
	}

	public static boolean getApplicationExpires()
	{
		return applicationExpires;
	}

	/**
	 * Crashes the emulator on purpose, to test the crash reports.
	 */
	public static void crashTest()
	{
		throw new IllegalStateException("Terminal emulator crash test");
	}
}

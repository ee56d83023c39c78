/*
 * Stand-in for the product's native terminal emulator, which is not rebuilt. TEApplication hands
 * it a session: it connects to a host by telnet over TCP (answering option negotiation minimally)
 * or by SSH (JSch, password or key), keeps a rows x cols text screen (printable characters, CR,
 * LF, BS; escape sequences are skipped), draws it into a bitmap and gives the cursor's cell (which
 * CenTEView paints), sends typed keys, and reports connect, disconnect, bell and screen changes to
 * its listener. Reading runs on a thread of its own; the listener is called from that thread.
 */
package com.dalnemex.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TerminalEngine
{
	public interface Listener
	{
		void onConnect();
		/** connected is false when the session never came up; error is null for a plain close. */
		void onDisconnect(boolean connected, Exception error);
		void onBell();
		void onScreenChanged();
	}

	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
	private static final int OPT_ECHO = 1, OPT_SGA = 3;

	/** Key codes of the emulator's special keys and the VT sequences they send. */
	private static final Map<Integer, String> KEY_SEQUENCES = new HashMap<Integer, String>();
	static
	{
		KEY_SEQUENCES.put(0xf700, "\033[A");
		KEY_SEQUENCES.put(0xf701, "\033[B");
		KEY_SEQUENCES.put(0xf703, "\033[C");
		KEY_SEQUENCES.put(0xf702, "\033[D");
		KEY_SEQUENCES.put(0xf729, "\033[1~");
		KEY_SEQUENCES.put(0xf72b, "\033[4~");
		KEY_SEQUENCES.put(0xf128, "\033[5~");
		KEY_SEQUENCES.put(0xf127, "\033[6~");
		KEY_SEQUENCES.put(0x12fc, "\033[2~");
		KEY_SEQUENCES.put(0x12fd, "\033[3~");
		String[] f = {"\033OP", "\033OQ", "\033OR", "\033OS", "\033[15~", "\033[17~", "\033[18~", "\033[19~", "\033[20~", "\033[21~", "\033[23~", "\033[24~"};
		for (int i = 0; i < f.length; i++) KEY_SEQUENCES.put(0xf704 + i, f[i]);
	}

	private final Listener listener;
	private int rows, cols;
	private char[][] screen;
	private int cursorRow, cursorCol;
	private int escState; // 0 text, 1 after ESC, 2 inside a CSI sequence

	private volatile boolean closed;
	private boolean telnet;
	// Set on the reader thread, used from the caller's
	private volatile Socket socket;
	private volatile Session sshSession;
	private volatile ChannelShell sshChannel;
	private volatile OutputStream out;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TerminalEngine(int rows, int cols, Listener listener)
	{
		this.listener = listener;
		textPaint.setTypeface(Typeface.MONOSPACE);
		textPaint.setColor(Color.WHITE);
		resize(rows, cols);
	}

	/** Connects by telnet on a thread of its own and reads until the host closes. */
	public void openTelnet(final String host, final int port)
	{
		telnet = true;
		start(new Opener()
		{
			public InputStream open() throws Exception
			{
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), 15000);
				out = socket.getOutputStream();
				return socket.getInputStream();
			}
		});
	}

	/**
	 * Connects by SSH with a password, or with the private key file (and its passphrase, null for
	 * none) when keyFile is not null, and opens a shell with a vt100 pty of the screen's size.
	 */
	public void openSsh(final String host, final int port, final String user, final String password, final String keyFile, final String passphrase)
	{
		telnet = false;
		start(new Opener()
		{
			public InputStream open() throws Exception
			{
				JSch jsch = new JSch();
				if (keyFile != null)
				{
					jsch.addIdentity(keyFile, passphrase);
				}
				sshSession = jsch.getSession(user, host, port);
				if (password != null)
				{
					sshSession.setPassword(password);
				}
				sshSession.setConfig("StrictHostKeyChecking", "no");
				// ManageKeys makes DSA keys too, which JSch does not offer unless asked.
				sshSession.setConfig("PubkeyAcceptedAlgorithms", sshSession.getConfig("PubkeyAcceptedAlgorithms") + ",ssh-dss");
				sshSession.connect(15000);
				sshChannel = (ChannelShell) sshSession.openChannel("shell");
				sshChannel.setPtyType("vt100", cols, rows, 0, 0);
				InputStream in = sshChannel.getInputStream();
				out = sshChannel.getOutputStream();
				sshChannel.connect(15000);
				return in;
			}
		});
	}

	private interface Opener
	{
		InputStream open() throws Exception;
	}

	private void start(final Opener opener)
	{
		Thread reader = new Thread("TerminalEngine")
		{
			public void run()
			{
				boolean connected = false;
				Exception error = null;
				try
				{
					InputStream in = opener.open();
					connected = true;
					listener.onConnect();
					byte[] buf = new byte[4096];
					int n;
					while (!closed && (n = in.read(buf)) > 0)
					{
						receive(buf, n);
					}
				}
				catch (Exception e)
				{
					if (!closed) error = e;
				}
				finally
				{
					shutdown();
					listener.onDisconnect(connected, error);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Ends the session; the reader thread then reports the disconnect. */
	public void close()
	{
		closed = true;
		shutdown();
	}

	private void shutdown()
	{
		try
		{
			if (socket != null) socket.close();
		}
		catch (IOException e)
		{
		}
		if (sshChannel != null) sshChannel.disconnect();
		if (sshSession != null) sshSession.disconnect();
	}

	/**
	 * Sends one key: a character (CR as CR LF over telnet), or one of the special key codes as its
	 * VT sequence.
	 */
	public void send(int key)
	{
		String s = KEY_SEQUENCES.get(key);
		if (s == null)
		{
			// Other emulations' function keys have no meaning on this text screen.
			if (key > 0xff) return;
			s = (telnet && key == '\r') ? "\r\n" : String.valueOf((char) key);
		}
		sendText(s);
	}

	public void sendText(String text)
	{
		if (out == null) return;
		try
		{
			byte[] bytes = text.getBytes("ISO-8859-1");
			if (telnet)
			{
				// A data byte 255 is doubled so that it is not read as a telnet command.
				java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
				for (byte b : bytes)
				{
					bos.write(b);
					if ((b & 0xff) == IAC) bos.write(b);
				}
				bytes = bos.toByteArray();
			}
			synchronized (this)
			{
				out.write(bytes);
				out.flush();
			}
		}
		catch (IOException e)
		{
			close();
		}
	}

	private int telnetState; // 0 data, 1 after IAC, 2 after WILL/WONT/DO/DONT, 3 in SB, 4 IAC in SB
	private int telnetVerb;

	private void receive(byte[] buf, int n) throws IOException
	{
		boolean bell = false;
		synchronized (this)
		{
			for (int i = 0; i < n; i++)
			{
				int b = buf[i] & 0xff;
				if (telnet && (telnetState != 0 || b == IAC))
				{
					// IAC IAC stands for a data byte 255, which goes on to the screen.
					boolean data = telnetState == 1 && b == IAC;
					telnetByte(b);
					if (!data) continue;
				}
				if (b == 7)
				{
					bell = true;
				}
				else
				{
					put((char) b);
				}
			}
		}
		if (bell) listener.onBell();
		listener.onScreenChanged();
	}

	/**
	 * Refuses every option the host asks for, and accepts only its offers to echo and to suppress
	 * go-ahead, so that a plain server works. Sub-negotiations are skipped.
	 */
	private void telnetByte(int b) throws IOException
	{
		switch (telnetState)
		{
			case 0:
				telnetState = 1;
				break;
			case 1:
				if (b == WILL || b == WONT || b == DO || b == DONT)
				{
					telnetVerb = b;
					telnetState = 2;
				}
				else
				{
					// IAC IAC is a data byte 255; other commands are ignored.
					telnetState = (b == SB) ? 3 : 0;
				}
				break;
			case 2:
				telnetState = 0;
				int reply;
				if (telnetVerb == WILL)
					reply = (b == OPT_ECHO || b == OPT_SGA) ? DO : DONT;
				else if (telnetVerb == DO)
					reply = WONT;
				else
					return;
				out.write(new byte[]{(byte) IAC, (byte) reply, (byte) b});
				out.flush();
				break;
			case 3:
				if (b == IAC) telnetState = 4;
				break;
			case 4:
				telnetState = (b == SE) ? 0 : 3;
				break;
		}
	}

	private void put(char c)
	{
		if (escState == 1)
		{
			escState = (c == '[') ? 2 : 0;
			return;
		}
		if (escState == 2)
		{
			if (c >= 0x40 && c <= 0x7e) escState = 0;
			return;
		}
		switch (c)
		{
			case 27:
				escState = 1;
				break;
			case '\r':
				cursorCol = 0;
				break;
			case '\n':
				lineFeed();
				break;
			case '\b':
				if (cursorCol > 0) cursorCol--;
				break;
			default:
				if (c < 0x20 || c == 0x7f) break;
				if (cursorCol >= cols)
				{
					cursorCol = 0;
					lineFeed();
				}
				screen[cursorRow][cursorCol++] = c;
		}
	}

	private void lineFeed()
	{
		if (cursorRow < rows - 1)
		{
			cursorRow++;
		}
		else
		{
			System.arraycopy(screen, 1, screen, 0, rows - 1);
			screen[rows - 1] = blankLine(cols);
		}
	}

	private static char[] blankLine(int cols)
	{
		char[] line = new char[cols];
		Arrays.fill(line, ' ');
		return line;
	}

	/** Changes the screen size, keeping the text that still fits, and tells an SSH host. */
	public void resize(int newRows, int newCols)
	{
		synchronized (this)
		{
			if (screen != null && newRows == rows && newCols == cols) return;
			char[][] s = new char[newRows][];
			// Rows are kept from the bottom so that the cursor's line stays in view.
			int shift = Math.max(0, cursorRow + 1 - newRows);
			for (int r = 0; r < newRows; r++)
			{
				s[r] = blankLine(newCols);
				if (screen != null && r + shift < rows)
				{
					System.arraycopy(screen[r + shift], 0, s[r], 0, Math.min(cols, newCols));
				}
			}
			screen = s;
			rows = newRows;
			cols = newCols;
			cursorRow = Math.min(cursorRow - shift, rows - 1);
			cursorCol = Math.min(cursorCol, cols - 1);
		}
		if (sshChannel != null) sshChannel.setPtySize(newCols, newRows, 0, 0);
	}

	public Listener getListener() { return listener; }

	public synchronized int getRows() { return rows; }

	public synchronized int getCols() { return cols; }

	/**
	 * Draws the screen to fill the bitmap, white on black, and returns the cursor's cell bar in
	 * bitmap pixels.
	 */
	public synchronized Rect draw(Bitmap bitmap)
	{
		float cellW = (float) bitmap.getWidth() / cols;
		float cellH = (float) bitmap.getHeight() / rows;
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		textPaint.setTextSize(cellH * 0.85f);
		textPaint.setTextScaleX(1f);
		float w = textPaint.measureText("M");
		if (w > 0) textPaint.setTextScaleX(cellW / w);
		float descent = textPaint.descent();
		for (int r = 0; r < rows; r++)
		{
			canvas.drawText(screen[r], 0, cols, 0, (r + 1) * cellH - descent, textPaint);
		}
		int x = (int) (cursorCol * cellW);
		int y = (int) ((cursorRow + 1) * cellH);
		int barHeight = Math.max(2, (int) (cellH / 8));
		return new Rect(x, y - barHeight, (int) ((cursorCol + 1) * cellW), y);
	}
}

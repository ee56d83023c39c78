package com.dalnemex.tinyterm.JSNativeCall;

import android.webkit.JavascriptInterface;

import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenEncodeUtil;
import com.dalnemex.tinyterm.te.TEDebug;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Passing an instance to WebView.addJavascriptInterface() exposes the methods of this class to JavaScript.
public class Printing_JSModule
{
    public static final String kModuleName = "CenturyPrinting";

	private WCI_EventHandler mOnPrintHandler = null;
    private String mHost = "127.0.0.1";
    private int mPort = 6101;
    private Connection mConnection = null;
    private StringBuilder content = null;
    
    public Printing_JSModule()
    {
    	content = new StringBuilder();
    }

	public void setOnPrintHandler(WCI_EventHandler onPrintHandler)
	{
		mOnPrintHandler = onPrintHandler;
	}
    
    @JavascriptInterface
    public void setupTCPConnection(String host, int port)
    {
        mHost = host;
        mPort = port;
        
        try
        {
            // an earlier connection that was not printed on is closed first
            if (mConnection != null) mConnection.close();
            mConnection = new TcpConnection(mHost, mPort);
            mConnection.open();
        }
        catch (ConnectionException e)
        {
            TEDebug.logException(e);
        }
    }
    
    @JavascriptInterface
    public void append(String message)
    {
        try
        {
            content.append(decodeMessage(prepareMessage(message)));
        }
        catch (CenCustomException e)
        {
            TEDebug.logException(e);
        }
		catch (UnsupportedEncodingException e)
        {
            TEDebug.logException(e);
        }
    }
    
    @JavascriptInterface
    public void empty()
    {
        content = new StringBuilder();
    }
    
    @JavascriptInterface
    public void print()
    {
		String message = content.toString();

        try
        {
            // no connection was set up: reported like a failed one
            if (mConnection == null) throw new ConnectionException("No printer connection set up", null);
			// message has been loaded, ready to write to the network connection
            mConnection.write(message.getBytes());
            mConnection.close();
            empty();
            
            // notify JavaScript without error indication (0 == no error)
            if(mOnPrintHandler != null) mOnPrintHandler.execute("0");
        }
        catch(ConnectionException e)
        {
        	// notify JavaScript with error indication (1 == an error)
            if(mOnPrintHandler != null) mOnPrintHandler.execute("1");
			// clear message after a failed print attempt
			empty();
            TEDebug.logException(e);
        }
    }
    
    private String prepareMessage(String message)
    {
    	// prepare our regex
        Pattern terminalCodes = Pattern.compile("\\\\r\\\\n$");
        
        // create a matcher capable of processing our expression
        Matcher m = terminalCodes.matcher(message);
        
        if (!m.find())
        {
        	// add carriage return and newline escape sequence (\r\n) to given message, return
            return message + "\\r\\n" ;
        }
        
        // add nothing and return
        return message;
    }
    
    private String decodeMessage(String encodedMessage) throws CenCustomException, UnsupportedEncodingException
    {
        // the return value
        String result = "";

		// initializing local variables
		boolean matched = false;
		String sequence = encodedMessage;
		Matcher hexMatch;
		Matcher implicitHexMatch;
		Matcher controlMatch;
		Matcher backSlashMatch;
		Matcher textMatch;

		// these appear in the order of weight
        Pattern hexToken = Pattern.compile("^\\\\x([0-9a-f]{2})(.*)", Pattern.DOTALL);
        Pattern implicitHexToken = Pattern.compile("^\\\\([0-9a-f]{2})(.*)", Pattern.DOTALL);
        Pattern controlToken = Pattern.compile("^\\\\([rnt]{1})(.*)", Pattern.DOTALL);
        Pattern backSlashToken = Pattern.compile("^(\\\\)(.*)", Pattern.DOTALL);
        Pattern textToken = Pattern.compile("^([^\\\\]+)(.*)", Pattern.DOTALL);
		
		do
		{
			// another round only if a token was recognized
			matched = false;

			// continue, reject, or reduce expression one leading substring at a time
			// run token patterns through messages leading substring
            hexMatch = hexToken.matcher(sequence);
            implicitHexMatch = implicitHexToken.matcher(sequence);
			controlMatch = controlToken.matcher(sequence);
			backSlashMatch = backSlashToken.matcher(sequence);
			textMatch = textToken.matcher(sequence);

			if(hexMatch.matches())
			{
				// move captured value to appropriate destination
				result += (new String(CenEncodeUtil.convertHexStringToByteArray(hexMatch.group(1)), "UTF-8"));
				// reduce the left-most leading substring and move on to next iteration
				sequence = hexMatch.group(2);
				// set a flag showing we were expecting something
				matched = true;
			}
			else if(implicitHexMatch.matches())
			{
				// move captured value to appropriate destination
				result += (new String(CenEncodeUtil.convertHexStringToByteArray(implicitHexMatch.group(1)), "UTF-8"));
				// reduce the left-most leading substring and move on to next iteration
				sequence = implicitHexMatch.group(2);
				// set a flag showing we were expecting something
				matched = true;
			}
			else if(controlMatch.matches())
			{
				// move captured value to appropriate destination
				char control = controlMatch.group(1).charAt(0);
				switch (control)
				{
				case 'r':
					result += "\r";
					break;
				case 'n':
					result += "\n";
					break;
				case 't':
					result += "\t";
					break;
				}
				// reduce the left-most leading substring and move on to next iteration
				sequence = controlMatch.group(2);
				// set a flag showing we were expecting something
				matched = true;
			}
			else if(backSlashMatch.matches())
			{
				// move captured value to appropriate destination
				result += backSlashMatch.group(1);
				// reduce the left-most leading substring and move on to next iteration
				sequence = backSlashMatch.group(2);
				// set a flag showing we were expecting something
				matched = true;
			}
			else if(textMatch.matches())
			{
				// move captured value to appropriate destination
				result += textMatch.group(1);
				// reduce the left-most leading substring and move on to next iteration
				sequence = textMatch.group(2);
				// set a flag showing we were expecting something
				matched = true;
			}

		}
		while(matched);

		// send along what (if anything) has been decoded
        return result;
    }
}

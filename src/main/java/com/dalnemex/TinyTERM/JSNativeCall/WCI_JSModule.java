/*
 * Exposes named commands to page JavaScript, most of which pass print work on to a
 * Printing_JSModule: set the printer host and port, add text, then finish, which appends and
 * prints. executeIfExists lets the page call a public one-String method of this class by name.
 * OnStartup stores a script that executeOnStartup later runs on the UI thread. setWebView and
 * setPrintingModule must be called first; a command that needs a missing one is ignored, most of
 * them with a trace message.
 */
package com.dalnemex.tinyterm.JSNativeCall;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.dalnemex.tinyterm.Layout.Views.CenWebView;
import com.dalnemex.tinyterm.te.TEDebug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

// Passing an instance to WebView.addJavascriptInterface() exposes the methods of this class to JavaScript.
public class WCI_JSModule
{
    public static final String kModuleName = "CenturyWCI";

    private CenWebView mWebView;
    private Printing_JSModule mPrintingModule;
    private WCI_EventHandler mOnStartupHandler;

    public WCI_JSModule()
    {
        mWebView = null;
		mPrintingModule = null;
		mOnStartupHandler = null;
    }

	public void setWebView(CenWebView webView)
	{
		mWebView = webView;
	}
	
	public void setPrintingModule(Printing_JSModule printingModule)
	{
		mPrintingModule = printingModule;
	}
	
	// methodName is the name of a public method of this class that takes one String as argument; arg is passed to it.
	// e.g., Print_Callback('alert(\'it worked\')');
	@JavascriptInterface
	public void executeIfExists(String methodName, String arg)
	{
		if (methodName == null || methodName.equals("")) {
		    return;
        }
		
		try {
			// Lookup covers only methods declared on this class with exactly one String parameter,
			// so executeIfExists("Print_Callback", "alert('x')") runs Print_Callback with that
			// script, while executeOnStartup, which takes none, cannot be reached this way.
			Method nativeFunction = getClass().getDeclaredMethod(methodName, String.class);
			
			int modifiers = nativeFunction.getModifiers();
			
			// if not public, exit function
			if(!Modifier.isPublic(modifiers)) {
                return;
            }
			
			nativeFunction.invoke(this, arg);
		}
		// do not handle, as we expect this may happen without real fault
		catch (NoSuchMethodException e) { } 
		catch (IllegalArgumentException e) {
            TEDebug.logException(e);
        }
		catch (IllegalAccessException e) {
            TEDebug.logException(e);
        }
		catch (InvocationTargetException e) {
            // An exception thrown inside the called method arrives wrapped here and is logged, not
            // passed back to JavaScript.
            TEDebug.logException(e);
        }
	}

    @JavascriptInterface
    public void OnStartup(String message)
    {
        if (mWebView == null) {
            TEDebug.trace(TEDebug.kTraceErrors, "Cannot execute onStartup on null WebView.\n");
            return;
        }

        // An empty script clears any stored startup handler instead of storing a new one.
        if (message.equals("")) {
            mOnStartupHandler = null;
            return;
        }

        mOnStartupHandler = new WCI_EventHandler(mWebView, message);
    }

    @JavascriptInterface
    public void executeOnStartup()
    {
        if (mOnStartupHandler != null) {
            // make sure this runs on the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    // Checked again because OnStartup("") may clear the handler between posting
                    // and running.
                    if (mOnStartupHandler != null){
                        mOnStartupHandler.execute();
                    }
                }
            });
        }
    }
	
	@JavascriptInterface
	public void Print_Callback(String javascriptHandler)
	{
		if(mWebView == null) {
            TEDebug.trace(TEDebug.kTraceErrors, "Cannot execute Print_Callback on null WebView.\n");
            return;
        }

		if(mPrintingModule == null) {
            return;
        }

		// Printing_JSModule runs this handler with "0" after a successful print and with "1" after
		// a failed one; it replaces any earlier handler.
		mPrintingModule.setOnPrintHandler(new WCI_EventHandler(mWebView, javascriptHandler));
	}
	
	@JavascriptInterface
	public void Print_Setup_TP(String connectionInfo)
	{
		if(mPrintingModule == null){
			TEDebug.trace(
				TEDebug.kTraceErrors,
				"Print_Setup_TP: Cannot perform action on undefined printing module.\n"
			);
			return;
		}

		// expected format is host:port
		String[] conInfo = connectionInfo.split(":");

		// a port that is not a number is malformed too
		if(conInfo.length == 2 && conInfo[1].matches("[0-9]{1,5}")){
			mPrintingModule.setupTCPConnection(conInfo[0], Integer.parseInt(conInfo[1]));
		}
		else {
			TEDebug.trace(
				TEDebug.kTraceErrors,
				"Print_Setup_TP: Malformed connection string.\n"
			);
		}
	}
	
	@JavascriptInterface
	public void Print_Continue(String message)
	{
		if(mPrintingModule == null){
			TEDebug.trace(
				TEDebug.kTraceErrors,
				"Print_Continue: Cannot perform action on undefined printing module.\n"
			);
			return;
		}

		mPrintingModule.append(message);
	}
	
	@JavascriptInterface
	public void Print_Finish(String printString)
	{
		if(mPrintingModule != null) {
			// The last chunk is appended before printing, and print sends the whole buffer and
			// then empties it whether or not sending succeeded, so the next job starts from an
			// empty buffer.
			mPrintingModule.append(printString);
			mPrintingModule.print();
		}
		else {
			TEDebug.trace(
				TEDebug.kTraceErrors, 
				"Print_Finish: Cannot perform action on undefined print module.\n"
			);
		}
	}

	/**
	 * Print_Done, Print_Final and the two label methods below all behave exactly like
	 * Print_Finish.
	 */
	@JavascriptInterface
	public void Print_Done(String printString) {
		Print_Finish(printString);
	}

	@JavascriptInterface
	public void Print_Final(String printString) {
		Print_Finish(printString);
	}

	@JavascriptInterface
	public void PLSeriesLabel_Print(String printString) {
		Print_Finish(printString);
	}

	@JavascriptInterface
	public void ZebraLabel_Print(String printString) {
		Print_Finish(printString);
	}
}

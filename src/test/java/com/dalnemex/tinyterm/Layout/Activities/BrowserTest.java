/*
 * Robolectric tests of IndustrialBrowser: opening a saved browser configuration, registering its
 * JavaScript modules, page loading and link handling, the connectivity receiver's lifecycle, WCI
 * label printing to a local ServerSocket, and DataWedge scans passed to the page. openBrowser
 * stores the activity controller and the model index in fields that later steps use for pausing
 * and status checks. ShadowWebView's last loaded URL is read as the last script the browser ran,
 * after lastScript idles the main looper. Page calls and the printer's accept run on the executor,
 * away from the test thread, and tearDown shuts it down.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.JSNativeCall.CenturyBase_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.DeviceInfo_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.Printing_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.Scanning_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.Util_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.WCI_JSModule;
import com.dalnemex.tinyterm.Layout.Views.CenWebView;
import com.dalnemex.tinyterm.LoopbackHost;
import com.dalnemex.tinyterm.Scanner.CenVendorScannerSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * IndustrialBrowser: the page with its JavaScript modules, label printing through CenturyWCI and
 * scans handed to the page's barcode handler.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
    /**
     * Used both as the configuration's host and as the URL the tests expect the view to load and
     * show.
     */
    private static final String kUrl = "http://127.0.0.1/wms/index.html";

    /**
     * A cached pool, so that the printer's blocking accept and the bridge calls can run at the
     * same time.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Kept so that tests can pause and resume the activity that openBrowser created.
     */
    private ActivityController<IndustrialBrowser> controller;
    /**
     * The list index returned by LoopbackHost.activate, read back to check the item's connection
     * status.
     */
    private int modelId;

    @After
    public void tearDown()
    {
        // Stops the worker threads left over from the bridge calls and label readers.
        executor.shutdownNow();
    }

    @Test
    public void browserOpensThePageWithItsModulesAndTheUrlLabel()
    {
        IndustrialBrowser browser = openBrowser();
        CenWebView webView = webViewOf(browser);
        ShadowWebView shadow = shadowOf(webView);

        assertEquals(kUrl, shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface(CenturyBase_JSModule.kModuleName) instanceof CenturyBase_JSModule);
        assertTrue(shadow.getJavascriptInterface(Util_JSModule.kModuleName) instanceof Util_JSModule);
        assertTrue(shadow.getJavascriptInterface(Scanning_JSModule.kModuleName) instanceof Scanning_JSModule);
        assertTrue(shadow.getJavascriptInterface(WCI_JSModule.kModuleName) instanceof WCI_JSModule);
        assertTrue(shadow.getJavascriptInterface(Printing_JSModule.kModuleName) instanceof Printing_JSModule);
        assertTrue(shadow.getJavascriptInterface(DeviceInfo_JSModule.kModuleName) instanceof DeviceInfo_JSModule);

        TextView urlLabel = (TextView) browser.findViewById(R.id.url_label);
        assertEquals(kUrl, urlLabel.getText().toString());
        assertEquals(View.VISIBLE, urlLabel.getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.ib_page_controls).getVisibility());

        // Loading marks the list item connected; once loaded the shipped script defines the
        // default barcode handler in the page.
        loadPage(webView);
        assertEquals(ConfigurationList.ConfigItemStatus.CONNECTED, ConfigurationList.getConfigItem(modelId).getStatus());
        assertEquals(View.GONE, browser.findViewById(R.id.page_load_progress).getVisibility());
        // After the load, the most recent load is a javascript: URL that injects the default
        // insertText handler.
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadow.getLastLoadedUrl().contains("Century.insertText = function"));

        // A link on the site stays in the view; a link to another origin opens in the system
        // browser, away from the native modules.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/wms/pick.html"));
        assertEquals("http://127.0.0.1/wms/pick.html", shadow.getLastLoadedUrl());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/page"));
        assertEquals("http://127.0.0.1/wms/pick.html", shadow.getLastLoadedUrl());
        Intent opened = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/page", opened.getDataString());

        // The network watcher of CenturyDeviceInfo runs only while the browser is in front.
        assertEquals(1, connectivityReceivers());
        controller.pause();
        assertEquals(0, connectivityReceivers());
    }

    @Test
    public void labelIsPrintedDecodedAndTheCallbackGetsZeroThenAMalformedPrinterIsRefused() throws Exception
    {
        CenWebView webView = webViewOf(openBrowser());
        final WCI_JSModule wci = (WCI_JSModule) shadowOf(webView).getJavascriptInterface(WCI_JSModule.kModuleName);
        // Binds a server socket to a free loopback port (port 0 asks for any free port, with a
        // backlog of 5) to receive the printed label.
        final ServerSocket printer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final String address = "127.0.0.1:" + printer.getLocalPort();
        try
        {
            // The accept is started before printing, so the printer's connection is taken as soon
            // as it arrives.
            Future<String> label = receiveLabel(printer);
            onBridge(new Runnable()
            {
                public void run()
                {
                    // The callback name is set first, so that the print result is reported to
                    // onPrinted.
                    wci.Print_Callback("onPrinted");
                    wci.Print_Setup_TP(address);
                    // Escapes: \x41 hex, \7e bare hex, \t control, a backslash before anything
                    // else stays; a real line break after an escape is kept too.
                    wci.Print_Continue("^XA\n^FO\\x41\\7e\\tB\\q\n^FS");
                    wci.Print_Finish("^XZ\\r\\n");
                }
            });
            // The Continue chunk arrives followed by a CR LF, and Finish's \r\n escapes decode to
            // CR LF, so the label ends in "^FS\r\n^XZ\r\n". A successful print reports "0".
            assertEquals("^XA\n^FOA~\tB\\q\n^FS\r\n^XZ\r\n", label.get(10, TimeUnit.SECONDS));
            assertEquals("javascript:onPrinted(\"0\");", lastScript(webView));

            // A connection string that is not host:port is refused: nothing connects, and the
            // label has no open printer to go to.
            onBridge(new Runnable()
            {
                public void run()
                {
                    // Appending ":9100" produces three colon-separated parts, which is not
                    // host:port.
                    wci.Print_Setup_TP(address + ":9100");
                    wci.Print_Finish("^XA^XZ");
                }
            });
            // A 300 ms accept timeout: if accept throws SocketTimeoutException, no connection was
            // attempted.
            printer.setSoTimeout(300);
            try
            {
                printer.accept().close();
                fail("a malformed printer address connected");
            }
            catch (SocketTimeoutException expected)
            {
            }
            // The earlier callback name still applies, and the refused print reports "1".
            assertEquals("javascript:onPrinted(\"1\");", lastScript(webView));
        }
        finally
        {
            printer.close();
        }
    }

    @Test
    public void printWithoutAPrinterGivesTheCallbackOne() throws Exception
    {
        CenWebView webView = webViewOf(openBrowser());
        final WCI_JSModule wci = (WCI_JSModule) shadowOf(webView).getJavascriptInterface(WCI_JSModule.kModuleName);
        // The port is bound and then closed, so nothing listens on it when the browser tries to
        // print there.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final String address = "127.0.0.1:" + closed.getLocalPort();
        closed.close();

        // Finished before any printer was set up.
        onBridge(new Runnable()
        {
            public void run()
            {
                wci.Print_Callback("onPrinted");
                // Finish is called without any Setup, so there is no printer to send to.
                wci.Print_Finish("^XA^XZ");
            }
        });
        assertEquals("javascript:onPrinted(\"1\");", lastScript(webView));

        onBridge(new Runnable()
        {
            public void run()
            {
                wci.Print_Callback("onPrinted2");
                // Setup points at the closed port, so the connection cannot succeed and the second
                // callback gets "1".
                wci.Print_Setup_TP(address);
                wci.Print_Finish("^XA^XZ");
            }
        });
        assertEquals("javascript:onPrinted2(\"1\");", lastScript(webView));
    }

    @Test
    public void scanOnAMotorolaDeviceReachesThePageHandler()
    {
        ShadowBuild.setManufacturer("Zebra Technologies");
        IndustrialBrowser browser = openBrowser();
        CenWebView webView = webViewOf(browser);
        loadPage(webView);

        // The quote in the scan data is escaped as \" inside the generated script, so it cannot
        // end the JavaScript string.
        sendScan("12\"3", "LABEL-TYPE-CODE128");
        assertEquals("javascript:Century.insertText(\"12\\\"3\", \"LABEL-TYPE-CODE128\");", lastScript(webView));

        // A handler the page sets itself takes the next scans.
        Scanning_JSModule scanning = (Scanning_JSModule) shadowOf(webView).getJavascriptInterface(Scanning_JSModule.kModuleName);
        // The handler name the page sets is used as the function name in every later scan script.
        scanning._setBarcodeDataHandler("page.onScan");
        sendScan("456", "LABEL-TYPE-EAN13");
        assertEquals("javascript:page.onScan(\"456\", \"LABEL-TYPE-EAN13\");", lastScript(webView));

        // The page stops the scanner: scans no longer reach it.
        scanning.stopScanner();
        // After stopScanner, the last script is still the one from the 456 scan.
        sendScan("789", "LABEL-TYPE-EAN13");
        assertEquals("javascript:page.onScan(\"456\", \"LABEL-TYPE-EAN13\");", lastScript(webView));
    }

    @Test
    public void noScannerElsewhere()
    {
        ShadowBuild.setManufacturer("Google");
        IndustrialBrowser browser = openBrowser();
        CenWebView webView = webViewOf(browser);
        loadPage(webView);
        String before = lastScript(webView);

        sendScan("123", "LABEL-TYPE-CODE128");
        assertEquals(before, lastScript(webView));
        // Pausing and resuming must not turn on a scanner that a non-Motorola device never had.
        controller.pause().resume();
        sendScan("123", "LABEL-TYPE-CODE128");
        assertEquals(before, lastScript(webView));
    }

    /** A saved browser configuration for kUrl, listed, opened the way the list opens it. */
    private IndustrialBrowser openBrowser()
    {
        // A fresh configuration of browser type with kUrl as its host. activate registers it and
        // returns the index that the intent and the status checks use.
        CenTPXConfiguration config = CenConfigModel.CreateNewTPXConfiguration();
        config.setConfigTitle("Warehouse");
        config.setConfigType(CenTPXConfiguration.ConfigType.CONFIGURE_IB);
        config.setHost(kUrl);
        modelId = LoopbackHost.activate(config);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndustrialBrowser.class);
        intent.putExtra("ConfigItemModelIndex", modelId);
        controller = Robolectric.buildActivity(IndustrialBrowser.class, intent).setup();
        return controller.get();
    }

    private static CenWebView webViewOf(IndustrialBrowser browser)
    {
        ViewGroup placeholder = (ViewGroup) browser.findViewById(R.id.webViewPlaceholder);
        // The activity places exactly one child, its CenWebView, in the placeholder.
        assertEquals(1, placeholder.getChildCount());
        return (CenWebView) placeholder.getChildAt(0);
    }

    /** What the web view reports while it loads the page. */
    private static void loadPage(CenWebView webView)
    {
        ShadowWebView shadow = shadowOf(webView);
        // Replays the client callbacks in the order a real load produces them: page started,
        // progress 100, page finished.
        shadow.getWebViewClient().onPageStarted(webView, kUrl, null);
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        shadow.getWebViewClient().onPageFinished(webView, kUrl);
    }

    private static String lastScript(CenWebView webView)
    {
        // Idling first lets any script that was posted to the main thread run before the last URL
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** DataWedge's broadcast of one scan. */
    private static void sendScan(String data, String labelType)
    {
        Intent scan = new Intent(CenVendorScannerSupport.kScanAction);
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        scan.putExtra("com.symbol.datawedge.data_string", data);
        scan.putExtra("com.symbol.datawedge.label_type", labelType);
        RuntimeEnvironment.getApplication().sendBroadcast(scan);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int connectivityReceivers()
    {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
        {
            // Counts the registered receivers whose intent filter includes the connectivity
            // action.
            if (wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) count++;
        }
        return count;
    }

    /** Runs page calls as the web view does: on its own bridge thread, not the main thread. */
    private void onBridge(Runnable calls) throws Exception
    {
        // Blocks for up to 15 s. A failure inside the calls comes back from get wrapped in an
        // ExecutionException.
        executor.submit(calls).get(15, TimeUnit.SECONDS);
    }

    /** Everything the printer receives on its next connection, up to the close. */
    private Future<String> receiveLabel(final ServerSocket printer)
    {
        return executor.submit(new Callable<String>()
        {
            public String call() throws Exception
            {
                Socket socket = printer.accept();
                try
                {
                    socket.setSoTimeout(10000);
                    InputStream in = socket.getInputStream();
                    ByteArrayOutputStream label = new ByteArrayOutputStream();
                    // Collects bytes until the browser closes its side, then decodes them as
                    // UTF-8.
                    for (int b = in.read(); b != -1; b = in.read()) label.write(b);
                    return label.toString("UTF-8");
                }
                finally
                {
                    socket.close();
                }
            }
        });
    }
}

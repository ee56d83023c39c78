package com.dalnemex.tinyterm.Layout.Views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that runs JavaScript by loading "javascript:" URLs.
 */
public class CenWebView extends WebView {
    public CenWebView(Context context) {
        super(context);
    }
    public CenWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Executes JavaScript in the browser.
     * <p/>
     * For example, if you wanted to call a JavaScript method "myFunction" and pass two arguments 'Hello' and 'World',  you
     * call this method as follows
     * <blockquote>
     * <code>
     * myWebView.executeJavaScript("myFunction('Hello', 'World')");
     * </code>
     * </blockquote>
     * <p/>
     *
     * @param script The JavaScript to execute in the browser. "javascript:" is automatically inserted in front of your
     *               statement.
     */
    public void executeJavaScript(final String script) {
        // loadUrl has to be called on the main thread. This method does not post itself, so
        // callers on other threads should use invoke.
        loadUrl("javascript:" + script);
    }


    /**
     * Invokes a (named) JavaScript function with the provided arguments. String arguments are automatically converted to
     * JavaScript strings.
     * <p/>
     * For example, if you wanted to call a JavaScript method "myFunction" and pass two arguments 'Hello' and 'World' you
     * would call this method as follows
     * <blockquote>
     * <code>
     * myWebView.invoke("myFunction", "Hello", "World");
     * </code>
     * </blockquote>
     *
     * @param functionName The name of the JavaScript method to invoke in the browser.
     * @param args         The Arguments to pass to the function. Can be any combination of primitive types and Strings.
     */
    public void invoke(final String functionName, final Object... args) {
        // Execute directly when already on the main thread, otherwise post to it.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            buildAndExecuteJavaScriptFunc(functionName, args);
        } else {
            // The arguments are captured as they are and turned into a string later on the main
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    buildAndExecuteJavaScriptFunc(functionName, args);
                }
            });
        }
    }

    /**
     * Builds "name(arg, arg);". For example, ("f", "a\"b", 3) becomes f("a\"b", 3);. No arguments
     * give f();. Arguments that are not Strings go through string concatenation, so null becomes
     * null and 2.5f becomes 2.5.
     */
    private void buildAndExecuteJavaScriptFunc(final String functionName, final Object... args) {
        String param = "";

        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String) {
                String argument = (String) args[i];

                // If the argument is already explicitly given as a JS String, lets not double up on quotation marks.
                if (argument.length() > 1 && argument.startsWith("\"") && argument.endsWith("\"")) {
                    param += argument; // Not surrounding this string with quotation marks. Already done by the programmer.
                } else {
                    // Converts a standard string to a JS string, escaping characters that would end the literal
                    String escaped = argument.replace("\\", "\\\\").replace("\"", "\\\"")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    param += "\"" + escaped + "\"";
                }
            } else {
                param += args[i];
            }

            if (i < args.length - 1) {
                param += ", ";
            }
        }

        String expression = functionName + "(" + param + ");";

        executeJavaScript(expression);
    }

}

package com.dalnemex.tinyterm.JSNativeCall;

// Passing an instance to WebView.addJavascriptInterface() exposes the methods of this class to JavaScript.
// The base module is the page's sign that it runs in the industrial browser; the page-side part of
// Century (Century.insertText, the default barcode handler) is the script in assets/js.
public class CenturyBase_JSModule
{
    public static final String kModuleName = "CenturyBase";
}

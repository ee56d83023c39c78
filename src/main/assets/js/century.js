/*
 * Page side of the industrial browser, run in every page once it has loaded.
 * It is sent as a javascript: URL, so it keeps to block comments and semicolons.
 *
 * Century.insertText is the default barcode handler: CenturyScanning calls it with the scanned
 * text and its symbology. The text goes into the focused field, then CenturyUtil.submitScan
 * sends Enter when the configuration asks for it.
 */
var Century = window.Century || {};
window.Century = Century;

Century.insertText = function (text, symbology) {
    var field = document.activeElement;
    if (field && field.value !== undefined) {
        field.value = field.value + text;
    }
    if (window.CenturyUtil) {
        CenturyUtil.submitScan();
    }
};

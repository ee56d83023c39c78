package com.dalnemex.tinyterm.Scanner;

/**
 * The kinds of barcode scanner the application can drive. Motorola covers Motorola Solutions and
 * Zebra devices, which deliver scans through DataWedge.
 */
public enum CenScannerType {
    None,
    Motorola
}

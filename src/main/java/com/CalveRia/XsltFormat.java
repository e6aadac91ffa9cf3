package com.CalveRia;

/**
 * The document's barcode format, named as ZXing's BarcodeFormat names it.
 */
public class XsltFormat {
    private String barcodeFormat = GetTemplateInfoTask.PDF_417_Format;

    public String getBarcodeFormat() {
        return barcodeFormat;
    }

    public void setBarcodeFormat(String barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
    }
}

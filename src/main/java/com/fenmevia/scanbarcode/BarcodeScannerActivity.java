package com.fenmevia.scanbarcode;

import android.text.TextUtils;

import com.CalveRia.GetTemplateInfoTask;
import com.fenmevia.common.StringUtils;

/**
 * The barcode read from the document, for the requests that carry it.
 */
public class BarcodeScannerActivity {

	/**
	 * A Barcode_Data element with the barcode's text, or "" when no barcode was read.
	 */
	public static String getBarcodeXml() {
		if (StringUtils.isEmpty(GetTemplateInfoTask.barcodeExtractData)) {
			return "";
		}
		return "<Barcode_Data>" + TextUtils.htmlEncode(GetTemplateInfoTask.barcodeExtractData) + "</Barcode_Data>";
	}
}

/*
 * Downloads OCR layout templates from a SOAP report service on the AsyncTask worker thread,
 * publishes them in the shared OCRLayoutDefs.OCRLayoutDefsList, and offers static lookups over
 * that list. The task rewrites the server URL to its ids endpoint, sends a GET_OCR_TEMPLATES
 * request and flattens the XML reply into a map. It then picks the Base64 template column out of
 * that map and hands the decoded JSON to parseTemplateDefXML, which clears and refills the list.
 * isTemplateFoundForMRZ and isExtractTemplate only find templates after such a run has filled the
 * list. A separate static helper decodes one barcode from a bitmap into the shared
 * barcodeExtractData field.
 */
package com.CalveRia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.fenmevia.common.SoapClient;
import com.fenmevia.common.StringUtils;
import com.fenmevia.common.XmlResponseParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTemplateInfoTask extends AsyncTask<String, String, String> {
	private String loginId = "";
	private String password = "";
	private String idServerUrl = "";
	private String merchantId = "";
	private String appCode = "";
	private Activity activityContext;
	private boolean isCallBack;
	/**
	 * Written by scanAndStoreBarcodeData; since a failed scan leaves it unchanged, it can still
	 * hold an earlier scan's text.
	 */
	public static String barcodeExtractData =  "";
	// Barcode Format
	public static String PDF_417_Format = "PDF_417";

	/**
	 * Only stores the arguments; serverUrl is rewritten to its ids endpoint when the task runs,
	 * not here.
	 */
	public GetTemplateInfoTask(Activity activity, String loginId, String password, String serverUrl, String merchantId, boolean isCallBack,String appCode) {
		this.loginId = loginId;
		this.password = password;
		this.idServerUrl =serverUrl;
		this.merchantId = merchantId;
		this.activityContext = activity;
		this.isCallBack = isCallBack;
		this.appCode=appCode;

	}

	/**
	 * params are ignored and the result is always null, so onPostExecute receives nothing; the
	 * downloaded templates are seen only through OCRLayoutDefs.OCRLayoutDefsList.
	 */
	@Override
	protected String doInBackground(String... params) {
		generateTemplateRequest();
		return null;
	}

	/**
	 * A failure in the URL rewrite is only logged and the request still goes out with the URL as
	 * it was; a failure in sending, parsing or reading the template is caught and printed, so the
	 * run simply ends.
	 */
	private void generateTemplateRequest() {
		String jsonResponse = "";
		try {
			// Point the request at the ".../service/ids/" endpoint
			String urlArr[]=idServerUrl.split("service");
			// Everything before the first "service" is kept, so A + "service/x/y" becomes A +
			// "service/ids/", and a URL without "service" comes back whole with "service/ids/"
			// appended. A URL that is only "service" splits to an empty array, which the length
			// check skips. The rewrite changes the field, and running it again gives the same URL.
			if (urlArr.length>0){
				idServerUrl = urlArr[0]+"service/ids/";
			}

		}catch (Exception e){
			Log.d("GetTemplateInfoTask", "GetTemplateInfoTask Exc : "+e);
		}
		try {
			String xmlRequest = generateRequestXML(this.loginId, this.password, merchantId);
			// Never write the password to the log
			StringUtils.logMessage("GetTemplateInfoTask Request XML", xmlRequest.replaceAll("<Password>.*?</Password>", "<Password>****</Password>"));

			SoapClient client = new SoapClient(true);
			String xmlResponse = client.send(xmlRequest, this.idServerUrl, false);
			StringUtils.logMessage("GetTemplateInfoTask Response XML", xmlResponse);

			// An empty reply skips parsing, so the templates already in the list stay in place.
			if(!StringUtils.isEmpty(xmlResponse)){
				StringUtils.logMessage("GetTemplateInfoTask Response XML size: ", xmlResponse.getBytes().length+"");
				Map<String, String> dataMap = convertTransformedXMLToMap(xmlResponse);
				readTemplate(dataMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the GET_OCR_TEMPLATES report request asking for a JSON, on-line response; appCode is
	 * read from the field rather than passed in. Every caller value goes through escapeXml, so an
	 * escaped password cannot contain "</Password>" and the non-greedy log mask cannot stop early
	 * inside it.
	 */
	protected String generateRequestXML(String loginId, String password, String merchantId) {
		StringBuilder xml = new StringBuilder()
				.append("<Interface>")
				.append("<Data_Interface>")
				.append("<GetReportRQ>")
				.append("<Security_Data>")
				.append("<Unique_Data>")
				.append("<Login_Data>")
				.append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>")
				.append("<Application_Code>" + escapeXml(appCode) + "</Application_Code>")
				.append("</Login_Data>")
				.append("</Unique_Data>")
				.append("<Password>" + escapeXml(password) + "</Password>")
				.append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>")
				.append("</Security_Data>")
				.append("<ReportRequest_Data>")
				.append("<Report_Name>GET_OCR_TEMPLATES</Report_Name>")
				.append("<Report_Parameters>")
				.append("<Parameter_Name>RESPONSE_TYPE</Parameter_Name>")
				.append("<Parameter_Value>JSON</Parameter_Value>")
				.append("</Report_Parameters>")
				.append("<Report_Output>")
				.append("<Skip_Filter>N</Skip_Filter>")
				.append("<Report_Output_Type>")
				.append("<On_Line>Y</On_Line>")
				.append("</Report_Output_Type>")
				.append("</Report_Output>")
				.append("</ReportRequest_Data>")
				.append("</GetReportRQ>")
				.append("</Data_Interface>")
				.append("</Interface>");
		return xml.toString();
	}

	// Escapes XML special characters; null stays "null" as plain concatenation would give
	private static String escapeXml(String value) {
		if (value == null)
			return "null";
		// "&" must be replaced first, or the entities added by the later replacements would be
		// escaped again. For example, "<" would end up as "&amp;lt;".
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * readTemplate expects the parsed map to hold a "Field_Names" entry and entries whose keys
	 * contain "Field_Values".
	 */
	private Map<String, String> convertTransformedXMLToMap(String transformedXML)
	{
		return XmlResponseParser.parse(transformedXML);
	}

	/**
	 * Finds which comma-separated column of Field_Names is "TemplateDefinations", takes that
	 * column from a Field_Values row split on "||", and Base64-decodes it as UTF-8 text. For
	 * example, Field_Names "Id, Code, TemplateDefinations" becomes "Id,Code,TemplateDefinations",
	 * giving index 2, so from the row "7||AB||X" the third piece X is decoded.
	 */
	private void readTemplate(Map<String, String> dataMap){
		if(null != dataMap && !dataMap.isEmpty()) {
			String fieldNames = "";
			int templateDefIndex=-1;
			if (dataMap.containsKey("Field_Names")) {
				fieldNames = dataMap.get("Field_Names");
				fieldNames = fieldNames.replace(" ", "");
				List<String> fieldNameList = Arrays.asList(fieldNames.split(","));
				// Stays -1 when Field_Names is absent or lacks that exact name; then no row is
				// read, templateDef stays empty, and parseTemplateDefXML returns at once, keeping
				// the list.
				templateDefIndex=fieldNameList.indexOf("TemplateDefinations");
			}
			String templateDef="";
			// Each key containing "Field_Values" overwrites templateDef in turn, so with several
			// rows only the one visited last, in the map's iteration order, is parsed.
			for (Map.Entry<String, String> entry : dataMap.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				if(!key.isEmpty() && !value.isEmpty()) {
					if (key.contains("Field_Values")) {
						// split takes a regex, hence the escaped pipes, and it drops trailing
						// empty pieces. A row with fewer than templateDefIndex+1 pieces makes get
						// throw an index exception, which ends the run in
						// generateTemplateRequest's catch.
						List<String> rowValues = Arrays.asList(value.split("\\|\\|"));
						if(templateDefIndex!=-1){
							templateDef = rowValues.get(templateDefIndex);
							if (!StringUtils.isEmpty(templateDef)){
								byte[] decodedString = Base64.decode(templateDef, Base64.DEFAULT);
								templateDef = new String(decodedString, StandardCharsets.UTF_8);
							}
						}
					}
				}
			}
			parseTemplateDefXML(templateDef);
		}
	}
	/**
	 * Decodes the bitmap's barcode, of the format's barcode format only, into barcodeExtractData.
	 * When none is found, barcodeExtractData is left as it was.
	 */
	public static void scanAndStoreBarcodeData(Bitmap bitmap, XsltFormat format) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// getPixels fills one ARGB int per pixel, row by row with stride width, which is the
		// layout RGBLuminanceSource reads.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		// valueOf needs the exact enum constant name, such as the "PDF_417" in PDF_417_Format; any
		// other string throws IllegalArgumentException, which is not caught here.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.valueOf(format.getBarcodeFormat())));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			barcodeExtractData = new MultiFormatReader().decode(binaryBitmap, hints).getText();
		} catch (NotFoundException e) {
			Log.d("Barcode", "No barcode found");
		}
	}

	/**
	 * Replaces only the last occurrence. For replaceLast("an", "AN", "banana"), lastIndexOf gives
	 * 3, so "ban" + "AN" + "a" yields "banANa"; with no occurrence the string comes back
	 * unchanged.
	 */
	public static String replaceLast(String toReplace, String replacement, String string) {
		int pos = string.lastIndexOf(toReplace);
		if (pos > -1) {
			return string.substring(0, pos)
					+ replacement
					+ string.substring(pos + toReplace.length(), string.length());
		} else {
			return string;
		}
	}

	/**
	 * Despite its name, parses the decoded template as JSON shaped
	 * {"OCRLayoutDefList":{"OCRLayoutDefs":[...]}}, appending one OCRLayoutDefs per array element
	 * to the shared list. Missing keys leave "" or false. Key lookups are case-sensitive:
	 * "mrzCountryCode" and "state" are read in lower case, the other keys with capitals. The size
	 * is logged even when parsing failed.
	 */
	private void parseTemplateDefXML(String rawJson){
		if(StringUtils.isEmpty(rawJson))
			return;
		try {
			JSONObject jsonObj =null;
			try {
				jsonObj = new JSONObject(rawJson);
				if(null != jsonObj) {
					JSONObject OCRLayoutDefList = jsonObj.getJSONObject("OCRLayoutDefList");
					JSONArray templateArray = OCRLayoutDefList.getJSONArray("OCRLayoutDefs");
					// The shared list is cleared only once the template array is found, so malformed
					// JSON leaves it as it was, and a mid-array failure leaves it partly filled.
					OCRLayoutDefs.OCRLayoutDefsList.clear();
					for (int n = 0; n < templateArray.length(); n++) {
						String name, countryCode, mrzCountryCode, state, documentTypeCode, side;
						boolean isMrzPresent = false;
						name = countryCode = mrzCountryCode = state = documentTypeCode = side = "";
						JSONArray componentInner = null;

						String MRZData_Name, MRZData_Format, MRZData_Preserve;
						MRZData_Name = MRZData_Format = MRZData_Preserve = "";

						jsonObj = templateArray.getJSONObject(n);
						if (jsonObj.has("Name"))
							name = jsonObj.getString("Name");
						if (jsonObj.has("MRZPresent"))
							isMrzPresent = jsonObj.getBoolean("MRZPresent");
						if (jsonObj.has("CountryCode"))
							countryCode = jsonObj.getString("CountryCode");

						if (jsonObj.has("mrzCountryCode"))
							mrzCountryCode = jsonObj.getString("mrzCountryCode");

						if (jsonObj.has("DocumentTypeCode"))
							documentTypeCode = jsonObj.getString("DocumentTypeCode");

						if (jsonObj.has("Side"))
							side = jsonObj.getString("Side");

						if (jsonObj.has("state"))
							state = jsonObj.getString("state");

						// "Component" may be a single object or an array
						if (jsonObj.has("Component") && jsonObj.get("Component") instanceof JSONObject) {
							if (null == componentInner)
								componentInner = new JSONArray();
							componentInner.put(jsonObj.getJSONObject("Component"));
						} else if (jsonObj.has("Component")) {
							componentInner = jsonObj.getJSONArray("Component");
						}
						// Only a component whose Name is "MRZData" is copied; if several have that
						// name, the last one's values win.
						if (null != componentInner && componentInner.length() > 0) {
							for (int k = 0; k < componentInner.length(); k++) {
								JSONObject jObj = componentInner.getJSONObject(k);
								if (null != jObj) {
									if ("MRZData".equals(jObj.optString("Name"))) {
										if (jObj.has("Name"))
											MRZData_Name = jObj.getString("Name");
										if (jObj.has("Format"))
											MRZData_Format = jObj.getString("Format");
										if (jObj.has("PreserveSpace"))
											MRZData_Preserve = jObj.getString("PreserveSpace");
									}
								}
							}
						}

						// Each layout gets exactly one Component even when no MRZData entry
						// exists; its name is then "", so getMrzComponent on that layout returns
						// null.
						OCRLayoutDefs ocrLayoutDefs = new OCRLayoutDefs();
						Component component = new Component();
						component.setName(MRZData_Name);
						component.setFormat(MRZData_Format);
						component.setPreserveSpace(MRZData_Preserve);
						ocrLayoutDefs.getComponents().add(component);

						ocrLayoutDefs.setName(name);
						ocrLayoutDefs.setMRZPresent(isMrzPresent);
						ocrLayoutDefs.setCountryCode(countryCode);
						ocrLayoutDefs.setMrzCountryCode(mrzCountryCode);
						ocrLayoutDefs.setDocumentTypeCode(documentTypeCode);
						ocrLayoutDefs.setSide(side);
						ocrLayoutDefs.setState(state);

						// The list keeps the JSON array's order, and the lookups below return the
						// last match, so a later entry overrides an earlier one with the same
						// codes.
						OCRLayoutDefs.OCRLayoutDefsList.add(ocrLayoutDefs);
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}

		}catch (Exception e){
			e.printStackTrace();
		}
		Log.d("Template","Template downloaded successfully! size: "+OCRLayoutDefs.OCRLayoutDefsList.size());
	}

	/**
	 * Returns the last layout in the shared list that has MRZPresent set and matches every
	 * non-empty criterion case-insensitively; each flag starts true, so an empty criterion matches
	 * anything. For example, ("USA", "", "DL", "") accepts a layout with country "usa" and
	 * document type "dl", whatever its state and side. Returns null when the list is empty or
	 * nothing matches.
	 */
	public static OCRLayoutDefs isTemplateFoundForMRZ(String MRZCountryCode, String MRZStateCode, String MRZDocumentTypeCode, String MRZScanningSide) {
		OCRLayoutDefs ocrLayoutDefs = null;
		if(OCRLayoutDefs.OCRLayoutDefsList != null && OCRLayoutDefs.OCRLayoutDefsList.size() >0){
			for (int i =0; i< OCRLayoutDefs.OCRLayoutDefsList.size() ; i++){
				OCRLayoutDefs ocrLayoutDefsTemp = OCRLayoutDefs.OCRLayoutDefsList.get(i);
				boolean countryCodeFlag =true;
				boolean mrzStateCodeFlag = true;
				boolean mrzDocTypeFlag = true;
				boolean mrzScanningSideFlag = true;

				if(!StringUtils.isEmpty(MRZCountryCode)){
					if(MRZCountryCode.equalsIgnoreCase(ocrLayoutDefsTemp.getCountryCode())){
						countryCodeFlag = true;
						Log.d("MRZ","MRZ ::: Country matched");
					}else
						countryCodeFlag = false;
				}

				if(!StringUtils.isEmpty(MRZStateCode)){
					if(MRZStateCode.equalsIgnoreCase(ocrLayoutDefsTemp.getState())){
						mrzStateCodeFlag = true;
						Log.d("MRZ","MRZ ::: State matched");
					}else
						mrzStateCodeFlag = false;
				}
				if(!StringUtils.isEmpty(MRZDocumentTypeCode)){
					if(MRZDocumentTypeCode.equalsIgnoreCase(ocrLayoutDefsTemp.getDocumentTypeCode())){
						mrzDocTypeFlag = true;
						Log.d("MRZ","MRZ ::: Doc type matched");
					}else
						mrzDocTypeFlag = false;
				}
				if(!StringUtils.isEmpty(MRZScanningSide)){
					if(MRZScanningSide.equalsIgnoreCase(ocrLayoutDefsTemp.getSide())){
						mrzScanningSideFlag = true;
						Log.d("MRZ","MRZ ::: ID side matched");
					}else
						mrzScanningSideFlag = false;
				}
				// There is no break, so each later match replaces the one found earlier.
				if(countryCodeFlag && mrzStateCodeFlag && mrzDocTypeFlag && mrzScanningSideFlag && ocrLayoutDefsTemp.getMRZPresent()){
					ocrLayoutDefs = ocrLayoutDefsTemp;
				}
			}
			if(null != ocrLayoutDefs && ocrLayoutDefs.getMRZPresent())
				return ocrLayoutDefs;
		}
		return null;
	}

	/**
	 * Uses the same matching as isTemplateFoundForMRZ but without the MRZPresent requirement, so
	 * layouts without an MRZ can be returned; the last match wins and null means none.
	 */
	public static OCRLayoutDefs isExtractTemplate(String MRZCountryCode, String MRZStateCode, String MRZDocumentTypeCode, String MRZScanningSide) {
		OCRLayoutDefs ocrLayoutDefs = null;
		if(OCRLayoutDefs.OCRLayoutDefsList != null && OCRLayoutDefs.OCRLayoutDefsList.size() >0){
			for (int i =0; i< OCRLayoutDefs.OCRLayoutDefsList.size() ; i++){
				OCRLayoutDefs ocrLayoutDefsTemp = OCRLayoutDefs.OCRLayoutDefsList.get(i);
				boolean countryCodeFlag =true;
				boolean mrzStateCodeFlag = true;
				boolean mrzDocTypeFlag = true;
				boolean mrzScanningSideFlag = true;

				if(!StringUtils.isEmpty(MRZCountryCode)){
					if(MRZCountryCode.equalsIgnoreCase(ocrLayoutDefsTemp.getCountryCode())){
						countryCodeFlag = true;
						Log.d("MRZ","MRZ ::: Country matched");
					}else
						countryCodeFlag = false;
				}

				if(!StringUtils.isEmpty(MRZStateCode)){
					if(MRZStateCode.equalsIgnoreCase(ocrLayoutDefsTemp.getState())){
						mrzStateCodeFlag = true;
						Log.d("MRZ","MRZ ::: State matched");
					}else
						mrzStateCodeFlag = false;
				}
				if(!StringUtils.isEmpty(MRZDocumentTypeCode)){
					if(MRZDocumentTypeCode.equalsIgnoreCase(ocrLayoutDefsTemp.getDocumentTypeCode())){
						mrzDocTypeFlag = true;
						Log.d("MRZ","MRZ ::: Doc type matched");
					}else
						mrzDocTypeFlag = false;
				}
				if(!StringUtils.isEmpty(MRZScanningSide)){
					if(MRZScanningSide.equalsIgnoreCase(ocrLayoutDefsTemp.getSide())){
						mrzScanningSideFlag = true;
						Log.d("MRZ","MRZ ::: ID side matched");
					}else
						mrzScanningSideFlag = false;
				}
				if(countryCodeFlag && mrzStateCodeFlag && mrzDocTypeFlag && mrzScanningSideFlag ){
					ocrLayoutDefs = ocrLayoutDefsTemp;
				}
			}
			if(null != ocrLayoutDefs)
				return ocrLayoutDefs;
		}
		return null;
	}
}

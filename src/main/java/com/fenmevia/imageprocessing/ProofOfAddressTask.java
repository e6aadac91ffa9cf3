/*
 * Collects login, merchant, product and address values, then encodes the address with the session
 * form key. It builds an XML request from these values plus fragments read from static sources:
 * security data, the signature, barcodes and geolocation. The request is posted with SoapClient
 * and the reply is parsed into a map. doInBackground only delegates to sendRequest, which is
 * public and holds all of the work.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.acquisitionapp.model.AppSession;
import com.fenmevia.acquisitionapp.utils.ImageUtils;
import com.fenmevia.common.SoapClient;
import com.fenmevia.common.StringUtils;
import com.fenmevia.common.XmlResponseParser;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.security.SecurityHelper;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the proof of address as a ThirdPartyFormUpdateRQ SOAP request in the background. The task
 * result is the parsed response, or null when the request could not be built, sent or answered.
 */
public class ProofOfAddressTask extends AsyncTask<String, String, Map<String, String>> {
	/**
	 * The constructor overwrites these defaults, so null arguments stay null.
	 */
	private String loginId = "";
	private String password = "";
	private String applicationCode = "";
	private String endpointUrl = "";
	private String merchantId = "";
	private String productId = "";
	private String elementName = "";
	private String addressValue = "";
	private String securityKey = "";
	/**
	 * Used only to build the additional data block.
	 */
	private Activity activity;

	public ProofOfAddressTask(Activity activity, String loginId,
			String password, String applicationCode, String endpointUrl,
			String merchantId, String productId, String elementName,
			String addressValue, String securityKey) {
		this.loginId = loginId;
		this.password = password;
		this.applicationCode = applicationCode;
		this.endpointUrl = endpointUrl;
		this.merchantId = merchantId;
		this.productId = productId;
		this.elementName = elementName;
		this.addressValue = addressValue;
		this.securityKey = securityKey;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The result is discarded. The call runs on the UI thread before doInBackground starts.
		AppSession.getFormKey();
	}

	@Override
	protected Map<String, String> doInBackground(String... params) {
		return sendRequest();
	}

	/*
	 * Builds the ThirdPartyFormUpdateRQ request, sends it over SOAP and parses
	 * the response. Returns null when that fails.
	 */
	public Map<String, String> sendRequest() {
		Map<String,String> responseMap = new HashMap<String, String>();
		try {
			// The field itself is overwritten with the encoded value, so a second call to
			// sendRequest would encode it again.
			if(!StringUtils.isEmpty(addressValue)) {
				addressValue = ImageUtils.encodeImage(addressValue, AppSession.getFormKey());
			}
			String request = buildRequestXml(loginId, applicationCode, password,
					merchantId, productId, elementName, addressValue,
					securityKey);
			// The password is masked before the request is logged
			StringUtils.log("ProofOfAddressTask Request XML", request.replaceAll(
					"<Password>.*?</Password>", "<Password>****</Password>"));

			String registerResponse = new SoapClient(true).send(request,
					endpointUrl);
			StringUtils.log("ProofOfAddressTask Response XML", registerResponse);

			// An empty response gives an empty map. Null is kept for failures, so callers can tell
			// the two apart.
			if (!StringUtils.isEmpty(registerResponse)) {
				responseMap = XmlResponseParser
						.parse(registerResponse);
			}
			return responseMap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * Builds the ThirdPartyFormUpdateRQ XML carrying the proof of address.
	 */
	protected String buildRequestXml(String loginId, String applicationCode,
			String password, String merchantId, String productId,
			String elementName, String addressValue, String securityKey) {
		String additionalData = SecurityHelper.buildAdditionalData(securityKey, loginId,
				merchantId, this.activity);

		StringBuilder b = new StringBuilder();
		b.append("<ThirdPartyFormUpdateRQ>");

		b.append("<Security_Data>");

		b.append("<Unique_Data>");
		b.append("<Login_Data>");
		// Caller values are escaped. The form key, additional data, geolocation values and
		// fragments from other classes are inserted as they are.
		b.append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>");
		b.append("<Application_Code>" + escapeXml(applicationCode) + "</Application_Code>");
		b.append("</Login_Data>");
		b.append("</Unique_Data>");

		b.append("<Password>" + escapeXml(password) + "</Password>");
		b.append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>");

		b.append(SecurityData.getXml());

		b.append("</Security_Data>");

		b.append("<FormDetails>");
		b.append("<FormKey>" + AppSession.getFormKey() + "</FormKey>");
		b.append("<ProductId>" + escapeXml(productId) + "</ProductId>");

		// elementName becomes a tag name and is not escaped, so it must already be a valid XML
		// name.
		b.append("<" + elementName + ">");
		b.append("<IDmission_Image_Processing>");

		b.append(CaptureSignatureActivity.getSignatureXml());

		b.append("<Proof_of_Address>");
		b.append("<Proof_of_Address>" + escapeXml(addressValue) + "</Proof_of_Address>");
		b.append("</Proof_of_Address>");

		b.append(BarcodeScannerActivity.getBarcodeXml());

		b.append("<Additional_Data>" + additionalData + "</Additional_Data>");

		b.append("</IDmission_Image_Processing>");
		b.append("</" + elementName + ">");

		b.append("<Transition>");
		b.append("<Name>Draft</Name>");
		b.append("</Transition>");
		b.append("<SearchName>IDS_DRAFT</SearchName>");

		// Geolocation is added only when both coordinates are set and non-zero
		if (!StringUtils.isEmpty(GeoLocation.getLatitude()) && !StringUtils.isEmpty(GeoLocation.getLongitude())
				&& Float.parseFloat(GeoLocation.getLatitude()) != 0 && Float
				.parseFloat(GeoLocation.getLongitude()) != 0) {
			b.append("<GeoLocationDetail>");
			b.append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>");
			b.append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>");
			b.append("</GeoLocationDetail>");
		}

		b.append("</FormDetails>");

		b.append("</ThirdPartyFormUpdateRQ>");

		return b.toString();
	}

	private static String escapeXml(String value) {
		// A null value passes through here and is then appended as the text null by string
		// concatenation in buildRequestXml.
		return value == null ? null : TextUtils.htmlEncode(value);
	}

}

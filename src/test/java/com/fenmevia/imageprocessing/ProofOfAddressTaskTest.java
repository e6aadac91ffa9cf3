package com.fenmevia.imageprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;

import com.CalveRia.GetTemplateInfoTask;
import com.fenmevia.acquisitionapp.model.AppSession;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.security.SecurityHelper;
import com.fenmevia.signature.CaptureSignatureActivity;
import com.sun.net.httpserver.HttpServer;

import idserver.IdServerStub;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProofOfAddressTaskTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The location updates requested in locate() need this permission.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void clear() {
		// The tests set these static values, so they are reset here to keep them out of the next
		// test.
		GetTemplateInfoTask.barcodeExtractData = "";
		CaptureSignatureActivity.signature = "";
	}

	private void locate(double latitude, double longitude) {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		GeoLocation listener = new GeoLocation();
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf(manager).simulateLocation(location);
		// Idling the main looper delivers the simulated fix to the listener before the listener is
		// removed.
		shadowOf(Looper.getMainLooper()).idle();
		manager.removeUpdates(listener);
	}

	private ProofOfAddressTask task(String url, String addressValue) {
		return new ProofOfAddressTask(activity, "user", "pw", "APP", url, "M1", "P7", "Customer_Data", addressValue, "key");
	}

	@Test
	public void sendsTheProofOfAddressToTheServer() throws Exception {
		Path folder = Files.createTempDirectory("idserver");
		// Port 0 lets the system choose a free port, and the URL below reads it back from the
		// server's address.
		HttpServer server = IdServerStub.start(0, Paths.get("stubs/templates.json"), folder);
		try {
			locate(40.75, -73.99);
			// The angle brackets check that barcode text is escaped, as asserted below.
			GetTemplateInfoTask.barcodeExtractData = "DAQ<123>";
			CaptureSignatureActivity.signature = "c2lnbmF0dXJl";
			// The stub stores the decoded proof as <FormKey>.proof, so these bytes must come back
			// unchanged.
			byte[] image = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3, (byte) 0xff};
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/service/ids/";
			Map<String, String> response = task(url, Base64.encodeToString(image, Base64.DEFAULT)).execute().get(20, TimeUnit.SECONDS);

			String formKey = AppSession.getFormKey();
			// This match also needs the task's encrypted Proof_of_Address to decrypt with the key
			// that the stub derives from the form key.
			assertArrayEquals(image, Files.readAllBytes(folder.resolve(formKey + ".proof")));
			String xml = new String(Files.readAllBytes(folder.resolve(formKey + ".xml")), StandardCharsets.UTF_8);
			assertTrue(xml.contains("<FormKey>" + formKey + "</FormKey>"));
			assertTrue(xml.contains("<ProductId>P7</ProductId><Customer_Data>"));
			assertTrue(xml.contains("<Additional_Data>" + SecurityHelper.buildAdditionalData("key", "user", "M1", activity) + "</Additional_Data>"));
			assertTrue(xml.contains("<Barcode_Data>DAQ&lt;123&gt;</Barcode_Data>"));
			assertTrue(xml.contains("<Signature_Image>c2lnbmF0dXJl</Signature_Image>"));
			assertTrue(xml.contains("<Latitude>40.75</Latitude><Longitude>-73.99</Longitude>"));
			// Status and FormKey come from the stub's ThirdPartyFormUpdateRS.
			assertEquals("SUCCESS", response.get("Status"));
			assertEquals(formKey, response.get("FormKey"));
		} finally {
			server.stop(0);
		}
		// no server: the task's result tells
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/service/ids/";
		// Nothing listens any longer at the stopped server's address, and the task yields null
		// instead of a map.
		assertNull(task(url, "").execute().get(20, TimeUnit.SECONDS));
	}

	@Test
	public void leavesOutWhatIsUnsetOrEmpty() throws Exception {
		// GeoLocation's latitude is a static String; clearing it drops any fix set before this
		// test.
		Field latitude = GeoLocation.class.getDeclaredField("latitude");
		latitude.setAccessible(true);
		latitude.set(null, "");
		ProofOfAddressTask task = task("", "");
		// An empty URL is enough here, since only buildRequestXml is called and nothing is sent.
		String xml = task.buildRequestXml("user", "APP", "pw", "M1", "P7", "Customer_Data", "", "");
		assertFalse(xml.contains("GeoLocationDetail"));
		assertFalse(xml.contains("Barcode_Data"));
		assertFalse(xml.contains("Signature_Image"));
		// Unlike the omitted elements, Additional_Data stays in the XML, just empty.
		assertTrue(xml.contains("<Additional_Data></Additional_Data>"));

		// A fix at exactly (0, 0) still counts as no location, while (0.5, 12) is written.
		locate(0, 0);
		assertFalse(task.buildRequestXml("user", "APP", "pw", "M1", "P7", "Customer_Data", "", "").contains("GeoLocationDetail"));
		locate(0.5, 12);
		assertTrue(task.buildRequestXml("user", "APP", "pw", "M1", "P7", "Customer_Data", "", "").contains("<Latitude>0.5</Latitude>"));
	}
}

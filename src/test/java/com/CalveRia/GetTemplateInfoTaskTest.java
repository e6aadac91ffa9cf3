/*
 * Tests the template download against a local ID-server stub that serves stubs/templates.json, and
 * tests the static lookups that read the downloaded list. The list is static and shared between
 * tests, so each test starts by clearing it. Port 0 lets the system pick a free port, and download
 * builds its URL from the port actually bound.
 */
package com.CalveRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import idserver.IdServerStub;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetTemplateInfoTaskTest {
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = IdServerStub.start(0, Paths.get("stubs/templates.json"), Files.createTempDirectory("idserver"));
		OCRLayoutDefs.OCRLayoutDefsList.clear();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void download(String loginId) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/service/ids/";
		// get() waits up to 20 seconds, so the assertions run only after the task has filled or
		// left the list.
		new GetTemplateInfoTask(activity, loginId, "secret", url, "M1", false, "APP").execute().get(20, TimeUnit.SECONDS);
	}

	@Test
	public void downloadFillsTheTemplateList() throws Exception {
		download("user");
		// The stub's three templates arrive in file order: a USA passport, a second passport with
		// TD3 MRZ, and a California licence with no MRZ component.
		assertEquals(3, OCRLayoutDefs.OCRLayoutDefsList.size());
		OCRLayoutDefs passport = OCRLayoutDefs.OCRLayoutDefsList.get(0);
		assertEquals("USA Passport", passport.getName());
		assertEquals(true, passport.getMRZPresent());
		assertEquals("PP", passport.getDocumentTypeCode());
		assertEquals("TD3", passport.getMrzComponent().getFormat());
		assertEquals("TD3", OCRLayoutDefs.OCRLayoutDefsList.get(1).getMrzComponent().getFormat());
		OCRLayoutDefs licence = OCRLayoutDefs.OCRLayoutDefsList.get(2);
		assertEquals(false, licence.getMRZPresent());
		assertEquals("CA", licence.getState());
		assertNull(licence.getMrzComponent());
	}

	@Test
	public void refusedLoginLeavesTheListAsItWas() throws Exception {
		download("user");
		ArrayList<OCRLayoutDefs> before = new ArrayList<>(OCRLayoutDefs.OCRLayoutDefsList);
		// The stub refuses an empty login. The list must then still equal the earlier copy,
		// compared element by element in order.
		download("");
		assertEquals(before, OCRLayoutDefs.OCRLayoutDefsList);
	}

	@Test
	public void lookupsMatchTheCriteria() throws Exception {
		download("user");
		// case ignored; MRZ required
		assertEquals("USA Passport", GetTemplateInfoTask.isTemplateFoundForMRZ("usa", "", "pp", "FRONT").getName());
		assertNull(GetTemplateInfoTask.isTemplateFoundForMRZ("USA", "CA", "DL", "Back"));
		assertEquals("California Driving Licence", GetTemplateInfoTask.isExtractTemplate("USA", "CA", "DL", "Back").getName());
		// empty criteria match any, and the last match wins
		assertEquals("India Passport", GetTemplateInfoTask.isTemplateFoundForMRZ("", null, "", null).getName());
		assertSame(OCRLayoutDefs.OCRLayoutDefsList.get(2), GetTemplateInfoTask.isExtractTemplate(null, "", null, ""));
		// Only the two passports match PP, and the later one, at index 1, is returned.
		assertEquals("India Passport", GetTemplateInfoTask.isExtractTemplate("", "", "PP", "").getName());
		// none
		assertNull(GetTemplateInfoTask.isExtractTemplate("FRA", "", "", ""));
		OCRLayoutDefs.OCRLayoutDefsList.clear();
		// With the list empty, even match-all criteria give null.
		assertNull(GetTemplateInfoTask.isExtractTemplate("", "", "", ""));
	}
}

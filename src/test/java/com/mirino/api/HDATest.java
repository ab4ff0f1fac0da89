/*
 * Exercises HDA against the StubServer. StandInTest registers that server at
 * bst.windowsAgent.addr, and it records each body posted to it in server.posted, keyed by path.
 * Each test calls one HDA method and checks both the return value and what the server received.
 */
package com.mirino.api;

import static org.junit.Assert.*;

import android.content.Context;

import com.mirino.appfinder.StandInTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

// HDA's calls, answered by the host agent's stand-in (stubs/)
public class HDATest extends StandInTest {
	Context c() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void getUserData() {
		// The server answers /getuserdata with version 1.0 and a random guid that stays fixed for
		// its lifetime.
		Map<String, String> data = HDA.getUserData(c());
		assertEquals("1.0", data.get("version"));
		assertFalse(data.get("guid").isEmpty());
		// Pointing the property at port 1, where the server does not listen, makes the call fail
		// and give null.
		ShadowSystemProperties.override("bst.windowsAgent.addr", "127.0.0.1:1");
		assertNull(HDA.getUserData(c()));
	}

	@Test
	public void notifications() {
		assertEquals("OK", HDA.showNotification(c(), "Title", "Message"));
		// The message is expected under the form field displayMsg.
		assertEquals("Message", server.posted.get("/shownotification").get("displayMsg"));
		assertEquals("OK", HDA.showFENotification(c(), List.<NameValuePair>of(new BasicNameValuePair("msg", "front end"))));
		assertEquals("front end", server.posted.get("/showfenotification").get("msg"));
	}

	@Test
	public void registry() {
		// One server instance lives for the whole test run, so a pin saved here persists into
		// later tests. "unauthorized" is expected while no pin has been saved.
		assertEquals("unauthorized", HDA.getCCPinFromRegistry(c()));
		assertTrue(HDA.saveEmailToRegistry(c(), "user@example.com"));
		// The saved email is expected back from getUserData.
		assertEquals("user@example.com", HDA.getUserData(c()).get("email"));
		assertTrue(HDA.saveCCKeysPinToRegistry(c(), "key", "secret", "1234"));
		assertEquals("1234", HDA.getCCPinFromRegistry(c()));
	}

	@Test
	public void logAppClick() {
		assertTrue(HDA.logAppClickToGA(c(), "com.example.chess", ".Main", "home"));
		assertEquals("com.example.chess", server.posted.get("/logappclick").get("package"));
	}

	@Test
	public void quitFrontend() {
		assertTrue(HDA.quitFrontent(c()));
		assertTrue(server.posted.containsKey("/quitfrontend"));
	}

	@Test
	public void addMyApp() throws Exception {
		File icon = File.createTempFile("icon", ".png");
		Files.writeString(icon.toPath(), "icon bytes");
		// The é in the name checks that non-ASCII text reaches the body intact. The server keeps
		// the raw /addapp body under "body" instead of parsing it as a form.
		JSONObject answer = new JSONObject(HDA.addMyApp(c(), "Caf\u00e9 Club", "com.example.chess", ".Main", icon.getPath()));
		assertTrue(answer.getBoolean("success"));
		String body = server.posted.get("/addapp").get("body");
		for (String part : new String[] { "Caf\u00e9 Club", "com.example.chess", ".Main", "icon bytes" }) assertTrue(part, body.contains(part));
	}
}

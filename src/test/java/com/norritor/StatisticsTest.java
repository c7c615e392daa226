/*
 * Tests statistics end to end: actions the member takes are stored, ReportService sends them when
 * the app starts, and ConfigService sends a device report after login. The tests play the host for
 * the services, building and running the started IntentService until it stops itself, then read
 * what the server replacement recorded.
 */
package com.norritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.norritor.service.ConfigService;
import com.norritor.service.ReportService;
import com.norritor.utils.OS;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/** Statistics: actions recorded locally and sent by ReportService; the device report of ConfigService. */
public class StatisticsTest extends AppTest {

	/** The host runs the service the app started last, until it stops itself. */
	private static void runStartedService(Class<?> expected) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Started services before the expected one are taken off the queue and dropped; the
		// expected one must have been started.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(expected.getName()));
		IntentService service = expected == ReportService.class ? Robolectric.buildIntentService(ReportService.class, intent).create().get()
				: Robolectric.buildIntentService(ConfigService.class, intent).create().get();
		// Hands the intent to the IntentService, whose work runs off the main thread; the wait
		// ends when it stops itself.
		service.onStartCommand(intent, 0, 1);
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void recordedActionsReachServerAndLeaveDatabase() {
		AppActivity main = logIn("13800000002");
		main.onTabClicked(main.findViewById(R.id.btn_photo));
		// Two taps on the same tab are expected to reach the server as one action with a count of
		// 2.
		main.onTabClicked(main.findViewById(R.id.btn_photo));

		start(MainActivity.class);
		runStartedService(ReportService.class);
		Map<String, String> sent = ApiServer.behaviorMethod.get(0);
		assertTrue(sent.get("parameters").contains("\"parentOpration\":\"clickPublick\""));
		assertTrue(sent.get("parameters").contains("\"count\":2"));
		assertEquals("1002", sent.get("memberId"));

		// with nothing stored, nothing is sent
		start(MainActivity.class);
		runStartedService(ReportService.class);
		// A second run with nothing stored adds no report, so the first run must have removed what
		// it sent.
		assertEquals(1, ApiServer.behaviorMethod.size());
	}

	@Test
	public void loginSendsDeviceReportWithScreenSize() {
		logIn("13800000001");
		runStartedService(ConfigService.class);
		waitFor(() -> ApiServer.behaviorConfig.size() == 1);
		Map<String, String> report = ApiServer.behaviorConfig.get(0);
		assertEquals("3", report.get("type"));
		// The reported width must match the device size the app reads.
		assertTrue(report.get("screenSize").contains("\"width\":" + OS.getDeviceSize().width));
	}
}

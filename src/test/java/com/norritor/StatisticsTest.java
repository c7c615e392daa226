package com.norritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.norritor.bean.json.report.ParametersBean;
import com.norritor.service.ConfigService;
import com.norritor.service.ReportService;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.OS;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/** Statistics: actions recorded locally and sent by ReportService; the device report of ConfigService. */
public class StatisticsTest extends AppTest {

	/** The host runs the service the app started last. */
	private static void runStartedService(Class<?> expected) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(expected.getName()));
		if (expected == ReportService.class)
			Robolectric.buildIntentService(ReportService.class, intent).create().get().onStartCommand(intent, 0, 1);
		else
			Robolectric.buildIntentService(ConfigService.class, intent).create().get().onStartCommand(intent, 0, 1);
	}

	@Test
	public void recordedActionsReachServerAndLeaveDatabase() {
		Application app = RuntimeEnvironment.getApplication();
		AppActivity main = logIn("13800000002");
		main.onTabClicked(main.findViewById(R.id.btn_photo));
		main.onTabClicked(main.findViewById(R.id.btn_photo));
		List<ParametersBean> stored = DatabaseUtils.readRepActions(app);
		assertEquals(1, stored.size());
		assertEquals(2, stored.get(0).count);

		start(MainActivity.class);
		runStartedService(ReportService.class);
		waitFor(() -> DatabaseUtils.readRepActions(app).isEmpty());
		Map<String, String> sent = ApiServer.behaviorMethod.get(0);
		assertTrue(sent.get("parameters").contains("\"parentOpration\":\"clickPublick\""));
		assertTrue(sent.get("parameters").contains("\"count\":2"));
		assertEquals("1002", sent.get("memberId"));

		// with nothing stored, nothing is sent
		start(MainActivity.class);
		runStartedService(ReportService.class);
		assertEquals(1, ApiServer.behaviorMethod.size());
	}

	@Test
	public void loginSendsDeviceReportWithScreenSize() {
		logIn("13800000001");
		runStartedService(ConfigService.class);
		waitFor(() -> ApiServer.behaviorConfig.size() == 1);
		Map<String, String> report = ApiServer.behaviorConfig.get(0);
		assertEquals("3", report.get("type"));
		assertTrue(report.get("screenSize").contains("\"width\":" + OS.getDeviceSize().width));
	}
}

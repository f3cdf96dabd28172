/*
 * Checks the informational calls against StubService: reportInfo and reportError each append one
 * Report to the service's list, and getVersion returns the version with its three download lists.
 */
package com.daldalin.io;

import com.daldalin.beans.packet.json.Report;
import com.daldalin.beans.packet.json.Version;
import com.daldalin.stub.StubService;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ServiceTest {

	private final APIInterface api = APIFactory.create(new Accounts.Config());

	@Test
	public void reportInfoReachesTheService() throws Exception {
		List<Report> reports = Accounts.service().reports;
		// The list may already hold reports, so the size is read first and the new report is the
		// one at index before.
		int before = reports.size();
		api.reportInfo();
		Assert.assertEquals(before + 1, reports.size());
		Assert.assertEquals(System.getProperty("os.name"), reports.get(before).getOsName());
	}

	@Test
	public void reportErrorSendsMessageAndStackTrace() throws Exception {
		StubService service = Accounts.service();
		api.reportError(new IllegalStateException("broken"));
		// The report just sent is the last one in the list.
		Report report = service.reports.get(service.reports.size() - 1);
		Assert.assertEquals("broken", report.getMessage());
		Assert.assertTrue(report.getStackTrace().startsWith("java.lang.IllegalStateException: broken"));
		api.reportError(new IllegalStateException());
		report = service.reports.get(service.reports.size() - 1);
		// An exception with no message still yields a report message: the text "null", not a null
		// reference.
		Assert.assertEquals("null", report.getMessage());
		// The trace must contain this test's method name, which shows the calling frames are
		// captured.
		Assert.assertTrue(report.getStackTrace().contains("reportErrorSendsMessageAndStackTrace"));
	}

	@Test
	public void versionComesWithItsDownloadLists() throws Exception {
		Version version = api.getVersion();
		Assert.assertEquals("12.11.12", version.getVersion());
		Assert.assertTrue(version.getWinDownloadList().get(0).endsWith(".exe"));
		Assert.assertTrue(version.getMacDownloadList().get(0).endsWith(".dmg"));
		Assert.assertTrue(version.getLinDownloadList().get(0).endsWith(".tar.gz"));
	}
}

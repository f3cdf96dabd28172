/*
 * Checks the transport layer. A plain connection must fetch the version and count its bytes. An
 * SSL connection must carry a full upload and download. HTTP and SOCKS proxies must each carry
 * version requests both without and with SSL. Both proxies run locally: the HTTP one is a
 * LittleProxy server and the SOCKS one is SocksProxy from the test package.
 */
package com.daldalin.io;

import com.daldalin.io.handler.HandlerProxy;
import com.daldalin.stub.SocksProxy;

import java.io.File;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

public class ConnectionTest {

	@Test
	public void plainConnectionIsOnlineAndCountsBytes() throws Exception {
		APIInterface api = APIFactory.create(new Accounts.Config());
		long before = api.getStatistics().getOverallBytesCount();
		Assert.assertEquals("12.11.12", api.getVersion().getVersion());
		Assert.assertTrue(api.isOnline());
		Assert.assertTrue(api.getStatistics().isOnline());
		long after = api.getStatistics().getOverallBytesCount();
		// The version exchange must move more than 100 bytes in total, and the overall count must
		// equal input plus output exactly.
		Assert.assertTrue(after > before + 100);
		Assert.assertEquals(after, api.getStatistics().getInputBytesCount() + api.getStatistics().getOutputBytesCount());
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sslConnectionUploadsAndDownloads() throws Exception {
		Accounts.Config config = new Accounts.Config();
		config.ssl = true;
		APIInterface api = Accounts.signedIn(Accounts.user(), config);
		File file = StubRunListener.write(folder.newFile("secret.bin").getPath(), 3000);
		// Mounts the 3000-byte file, uploads it, and downloads the result into a new folder, where
		// it is compared byte for byte with the original.
		Accounts.downloadSame(api, api.upload(null, api.mount(null, file)), file, folder.newFolder("down"));
	}

	@Test
	public void httpProxyCarriesTheRequests() throws Exception {
		// Port 0 lets the operating system pick a free port; the real port is read back through
		// getListenAddress.
		HttpProxyServer proxy = DefaultHttpProxyServer.bootstrap().withPort(0).start();
		try {
			versionThrough(proxy.getListenAddress().getPort(), HandlerProxy.HTTP_TYPE);
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the proxy listening.
			proxy.stop();
		}
	}

	@Test
	public void socksProxyCarriesTheRequests() throws Exception {
		SocksProxy proxy = new SocksProxy();
		versionThrough(proxy.getPort(), HandlerProxy.SOCK_TYPE);
		// A connection count above zero shows the requests went through the SOCKS proxy.
		Assert.assertTrue(proxy.connections > 0);
	}

	/** The version comes back through the proxy, over plain HTTP and over HTTPS. */
	private static void versionThrough(final int port, final int type) throws Exception {
		Accounts.Config config = new Accounts.Config();
		// Anonymous HandlerProxy that returns the captured port and type, so one helper serves
		// both proxy kinds.
		config.proxy = new HandlerProxy() {
			public String getHost() {
				return "localhost";
			}

			public int getPort() {
				return port;
			}

			public int getType() {
				return type;
			}
		};
		// The same config is reused, with a new API created for each ssl value, so both plain and
		// SSL requests go through the proxy.
		for (boolean ssl : new boolean[] { false, true }) {
			config.ssl = ssl;
			Assert.assertEquals("12.11.12", APIFactory.create(config).getVersion().getVersion());
		}
	}
}

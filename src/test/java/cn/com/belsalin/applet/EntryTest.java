package cn.com.belsalin.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.server.MiddleTierServer;

import com.sun.net.httpserver.HttpServer;

/**
 * 调用入口、skip2交接、自动升级、浏览器打开、启动文件回写
 */
public class EntryTest {

	private static MiddleTierServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
		TestSupport.newCodeCache();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.disposeAll();
		// AutoLogin is cleared after each test because several entry points read it.
		System.clearProperty("AutoLogin");
	}

	@Test
	public void callEntryLogsInAsCall2() throws Exception {
		// The call? prefix is followed by the full login URL; isCall2=Y shows up in the applet, so
		// this form adds that parameter to the page's own parameters.
		WLTAppletMainFrame.main(new String[] { "call?" + server.getBaseUrl() + "/login?user=ann" });
		String text = TestSupport.texts(TestSupport.findFrame(WLTAppletMainFrame.class));
		assertTrue(text, text.contains("isCall2=Y"));
	}

	@Test
	public void callEntryWithoutArgumentOrHttpOpensNothing() throws Exception {
		// With no argument, a dialog asks for one; closingDialogs records and closes the dialogs
		// so the test does not block.
		String dialogs = TestSupport.closingDialogs(() -> WLTAppletMainFrame.main(new String[0]));
		assertTrue(dialogs, dialogs.contains("必须指定一个参数"));

		// The argument form is prefix?command?value=...; only WriteWindowsClipboard writes the
		// clipboard, so the unknown command leaves V1 in place and no frame opens.
		WLTAppletMainFrame.main(new String[] { "x?WriteWindowsClipboard?value=V1" });
		assertEquals("V1", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		WLTAppletMainFrame.main(new String[] { "x?other?value=V2" });
		assertEquals("V1", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		assertNull(TestSupport.findFrame(WLTAppletMainFrame.class));
	}

	@Test
	public void skip2HandsMenuToLiveProcessOrOpens() throws Exception {
		String userHome = System.getProperty("user.home");
		String home = TestSupport.tempDir().getAbsolutePath();
		// The names are joined with a backslash to match the file names the entry point builds
		// from user.home.
		File menu = new File(home + "\\PushSkip2Menu.txt");
		File alive = new File(home + "\\PushSkip2Alive.txt");
		menu.deleteOnExit();
		alive.deleteOnExit();
		String arg = "call?" + server.getBaseUrl() + "/login?logintype=skip2&menuid=";
		try {
			System.setProperty("user.home", home);
			WLTAppletMainFrame.main(new String[] { arg + "1" }); // 第一次:写入并打开
			// With no live process, the menu file holds only this menu id and a frame opens.
			assertEquals("1", read(menu));
			assertNotNull(TestSupport.findFrame(WLTAppletMainFrame.class));
			TestSupport.disposeAll();

			Files.write(alive.toPath(), new byte[0]); // 存活进程20秒内更新过
			WLTAppletMainFrame.main(new String[] { arg + "2" });
			// With a live process, the new id is appended after a newline and this process opens
			// no frame.
			assertEquals("1\n2", read(menu));
			assertNull(TestSupport.findFrame(WLTAppletMainFrame.class));

			alive.setLastModified(System.currentTimeMillis() - 60000); // 已过期
			WLTAppletMainFrame.main(new String[] { arg + "3" });
			// A stale alive file means the menu file is rewritten with only the new id, and a
			// frame opens again.
			assertEquals("3", read(menu));
			assertNotNull(TestSupport.findFrame(WLTAppletMainFrame.class));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

	@Test
	public void loginWritesUrlBackToLauncher() throws Exception {
		String javaHome = System.getProperty("java.home");
		File home = TestSupport.tempDir();
		File cmd = new File(home, "bin/WebPushClient.cmd");
		cmd.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(cmd)) {
			// The launcher line ends in a login URL; after login, that URL must be replaced by the
			// server's login URL without the call? prefix or query.
			out.println("start javaw cn.com.belsalin.applet.WLTAppletLoginFrame http://old/pms/login");
		}
		try {
			System.setProperty("java.home", home.getAbsolutePath());
			WLTAppletMainFrame.main(new String[] { "call?" + server.getBaseUrl() + "/login?user=ann" });
		} finally {
			System.setProperty("java.home", javaHome);
		}
		assertEquals("start javaw cn.com.belsalin.applet.WLTAppletLoginFrame " + server.getBaseUrl() + "/login", read(cmd));
	}

	@Test
	public void desktopLoginWithCloseDefaultLoginOpensBrowser() throws Exception {
		// The opened URL is expected in the file named by the EXPLORER_LOG environment variable;
		// the file is deleted first so that a stale one cannot pass the test.
		File log = new File(System.getenv("EXPLORER_LOG"));
		log.delete();
		System.setProperty("AutoLogin", "Y");
		WLTAppletLoginFrame.main(new String[] { server.getBaseUrl() + "/login?isCloseDefaultLogin=Y" });
		// Polls up to 50 times at 100 ms, 5 seconds in all, for the file to appear.
		for (int i = 0; i < 50 && !log.exists(); i++) {
			Thread.sleep(100);
		}
		// With isCloseDefaultLogin=Y, a browser is opened on the URL without its query and no main
		// frame is opened.
		assertEquals(server.getBaseUrl() + "/login", read(log));
		assertNull(TestSupport.findFrame(WLTAppletMainFrame.class));
	}

	@Test
	public void newerClientVersionDownloadsViewerAndExits() throws Exception {
		File webapp = TestSupport.tempDir();
		File served = new File(webapp, "WEB-INF/lib/wltappletviewer.jar");
		served.getParentFile().mkdirs();
		// The served viewer jar is arbitrary text; the test only checks that it is copied byte for
		// byte.
		Files.write(served.toPath(), "new viewer".getBytes("UTF-8"));
		File home = TestSupport.tempDir();
		MiddleTierServer newer = TestSupport.startServer(webapp, "2099-01-01");
		try {
			// The update ends the JVM, so it runs in a child process with the same JVM arguments
			// and class path, plus UTF-8 output so that the Chinese message can be matched.
			List<String> command = new ArrayList<>();
			command.add(System.getProperty("java.home") + "/bin/java");
			command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
			command.add("-Dfile.encoding=UTF-8");
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
			command.add(SelfUpdateChild.class.getName());
			command.add(home.getAbsolutePath());
			command.add(newer.getBaseUrl() + "/login");
			Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
			String output = new String(child.getInputStream().readAllBytes(), "UTF-8");
			// Exit code 0 can come only from the code under test, because SelfUpdateChild exits
			// with 1 when login returns.
			assertEquals(output, 0, child.waitFor());
			assertTrue(output, output.contains("发现新版本[2099-01-01]"));
			// The downloaded jar is written to lib/ext under java.home, with the viewer's jar
			// name.
			assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(home, "lib/ext/wltappletviewer.jar").toPath()));
		} finally {
			newer.stop();
		}
	}

	@Test
	public void interruptedViewerDownloadKeepsOldJar() throws Exception {
		File home = TestSupport.tempDir();
		File viewer = new File(home, "lib/ext/wltappletviewer.jar");
		viewer.getParentFile().mkdirs();
		Files.write(viewer.toPath(), "old viewer".getBytes("UTF-8"));
		HttpServer newer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		newer.createContext("/pms/login", exchange -> {
			// The login response holds three comma-separated fields: this server's own port, a
			// server version and a newer client version.
			byte[] body = (newer.getAddress().getPort() + ",1.0,2099-01-01").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		newer.createContext("/pms/DownLoadFileServlet", exchange -> {
			// A length of 0 makes the body chunked; throwing after a few bytes breaks the transfer
			// part way through.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("new".getBytes("UTF-8"));
			exchange.getResponseBody().flush();
			throw new IOException("连接中断"); // 连接在传输中途断开
		});
		newer.start();
		String javaHome = System.getProperty("java.home");
		WLTAppletLoginVO[] vo = new WLTAppletLoginVO[1];
		try {
			System.setProperty("java.home", home.getAbsolutePath());
			// doLogin runs with java.home on the temp dir so that any update writes there, and any
			// dialogs it raises are closed.
			TestSupport.closingDialogs(() -> vo[0] = new WLTAppletUtil().doLogin("http://127.0.0.1:" + newer.getAddress().getPort() + "/pms/login", new HashMap(), null));
		} finally {
			System.setProperty("java.home", javaHome);
			newer.stop(0);
		}
		// A failed download ends login with null and leaves the old jar unchanged.
		assertNull(vo[0]);
		assertEquals("old viewer", read(viewer));
	}

	/**
	 * Trims the text so that trailing newlines written by the code do not matter.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8").trim();
	}
}

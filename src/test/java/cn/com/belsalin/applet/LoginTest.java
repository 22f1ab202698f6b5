package cn.com.belsalin.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.jar.JarFile;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.server.MiddleTierServer;

/**
 * 经中间层替身登录:登录窗、自动登录、登录与参数、下载与缓存、主窗口参数
 */
public class LoginTest {

	private static MiddleTierServer server;
	private static File cache;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
		cache = TestSupport.newCodeCache();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.disposeAll();
		// These properties are set from login URL parameters, so they must not leak into the next
		// test.
		for (String name : new String[] { "AutoLogin", "REQ_FRAME_TITLE", "FrameForceSize", "LoadFrameBackGround" }) {
			System.clearProperty(name);
		}
	}

	@Test
	public void loginWindowLogsInAndMainFrameReplacesIt() throws Exception {
		String url = server.getBaseUrl() + "/login?user=ann";
		WLTAppletLoginFrame[] login = new WLTAppletLoginFrame[1];
		// Frames are built on the event thread; invokeAndWait makes sure the click has finished
		// before the checks run.
		SwingUtilities.invokeAndWait(() -> {
			login[0] = new WLTAppletLoginFrame(new String[] { url });
			login[0].setVisible(true);
		});
		assertEquals("请输入网址", login[0].getTitle());
		// The first argument fills the address field.
		assertEquals(url, TestSupport.find(login[0], JTextField.class, null).getText());
		SwingUtilities.invokeAndWait(() -> TestSupport.find(login[0], JButton.class, "登录").doClick());

		// After a good login, the login window is disposed and the main frame takes its place.
		assertFalse(login[0].isDisplayable());
		WLTAppletMainFrame frame = TestSupport.findFrame(WLTAppletMainFrame.class);
		assertNotNull(frame);
		String text = TestSupport.texts(frame);
		assertTrue(text, text.contains("logintype=desktop"));
		// clrequestip carries the host and port the client reached.
		assertTrue(text, text.contains("clrequestip=127.0.0.1:" + server.getPort()));
		// The applet's package was downloaded and cached as stub_applet.jar, with class entries at
		// the jar root.
		try (JarFile jar = new JarFile(new File(cache, "stub_applet.jar"))) {
			assertNotNull(jar.getEntry("ParamsApplet.class"));
		}
	}

	@Test
	public void loginWindowWithEmptyAddressSendsNothing() throws Exception {
		WLTAppletLoginFrame[] login = new WLTAppletLoginFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			// An address of a single space counts as empty: a dialog appears, the window stays
			// open and nothing is sent.
			login[0] = new WLTAppletLoginFrame(new String[] { " " });
			login[0].setVisible(true);
		});
		String dialogs = TestSupport.closingDialogs(() -> SwingUtilities.invokeAndWait(() -> TestSupport.find(login[0], JButton.class, "登录").doClick()));
		assertTrue(dialogs, dialogs.contains("请输入地址！"));
		assertTrue(login[0].isDisplayable());
		assertNull(TestSupport.findFrame(WLTAppletMainFrame.class));
	}

	@Test
	public void autoLoginOpensMainFrameWithoutWindow() throws Exception {
		// With AutoLogin=Y, main logs in at once and never shows the login window.
		System.setProperty("AutoLogin", "Y");
		WLTAppletLoginFrame.main(new String[] { server.getBaseUrl() + "/login" });
		assertNull(TestSupport.findFrame(WLTAppletLoginFrame.class));
		assertTrue(TestSupport.texts(TestSupport.findFrame(WLTAppletMainFrame.class)).contains("logintype=desktop"));
	}

	@Test
	public void loginTurnsPageParamsIntoPropertiesAndMap() throws Exception {
		HashMap append = new HashMap();
		// Entries from this extra map are merged into the applet parameters along with computed
		// ones such as transpro and clrequestip.
		append.put("isCall2", "Y");
		WLTAppletLoginVO vo = new WLTAppletUtil().doLogin(server.getBaseUrl() + "/login?dept=ops", append, null);
		// realUrl is the login URL with its query string removed.
		assertEquals(server.getBaseUrl() + "/login", vo.getRealUrl());
		assertEquals("Y", vo.getParameterMap().get("isCall2"));
		assertEquals("http", vo.getParameterMap().get("transpro"));
		assertEquals("127.0.0.1:" + server.getPort(), vo.getParameterMap().get("clrequestip"));
		// Each query parameter also becomes a system property; URL is the base before /login, and
		// EnterServerVersion comes from the server's reply.
		assertEquals("ops", System.getProperty("dept"));
		assertEquals(server.getBaseUrl(), System.getProperty("URL"));
		assertEquals("1.0", System.getProperty("EnterServerVersion"));
	}

	@Test
	public void unreachableServerShowsMessageAndOpensNothing() throws Exception {
		int port;
		// Binding a socket and then closing it yields a port on which nothing is listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/pms/login";
		WLTAppletLoginVO[] vo = new WLTAppletLoginVO[1];
		String dialogs = TestSupport.closingDialogs(() -> vo[0] = new WLTAppletUtil().doLogin(url, new HashMap(), null));
		assertNull(vo[0]);
		assertTrue(dialogs, dialogs.contains("地址连接不上"));
	}

	@Test
	public void packageResourcesComeFromServerAndAppletFromCacheWithoutIt() throws Exception {
		File webapp = TestSupport.tempDir();
		// One resource sits inside a package and one at the classes root, so that both lookup
		// paths are exercised.
		File pkg = new File(webapp, "WEB-INF/classes/res/pkg");
		pkg.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(pkg, "note.txt"))) {
			out.write("hello".getBytes("UTF-8"));
		}
		try (FileOutputStream out = new FileOutputStream(new File(webapp, "WEB-INF/classes/top.txt"))) {
			out.write("top".getBytes("UTF-8"));
		}
		MiddleTierServer other = TestSupport.startServer(webapp, WLTAppletUtil.APPLETVIEWER_VERSION);
		try {
			System.setProperty("URL", other.getBaseUrl());
			AppletClassLoader loader = new AppletClassLoader(new URL(other.getBaseUrl() + "/login"));
			try (InputStream in = loader.getResourceAsStream("res/pkg/note.txt")) {
				assertEquals("hello", new String(in.readAllBytes(), "UTF-8"));
			}
			try (InputStream in = loader.getResourceAsStream("top.txt")) { // 根下的资源
				assertEquals("top", new String(in.readAllBytes(), "UTF-8"));
			}
		} finally {
			other.stop();
		}
		// Fetching a package resource caches the whole package as res_pkg.jar, with dots turned
		// into underscores.
		assertTrue(new File(cache, "res_pkg.jar").exists());

		// 替身停掉后,同一个包的Applet仍可从缓存运行
		WLTAppletLoginVO vo = new WLTAppletUtil().doLogin(server.getBaseUrl() + "/login", new HashMap(), null);
		new WLTAppletMainFrame(vo.getHtmlText(), vo.getRealUrl(), vo.getParameterMap());
		TestSupport.disposeAll();
		MiddleTierServer stopped = server;
		stopped.stop();
		// A new server is started so that later tests in this class still have one; it gets a
		// different port from the stopped one.
		server = TestSupport.startServer();
		WLTAppletMainFrame again = new WLTAppletMainFrame(vo.getHtmlText(), vo.getRealUrl(), vo.getParameterMap());
		// The applet still shows the stopped server's port, which proves it ran from the cache
		// with the old parameters.
		assertTrue(TestSupport.texts(again).contains("clrequestip=127.0.0.1:" + stopped.getPort()));
	}

	@Test
	public void mainFrameTakesTitleSizeAndBackgroundFromParams() throws Exception {
		// FrameForceSize is x,y,width,height and LoadFrameBackGround is r,g,b.
		String url = server.getBaseUrl() + "/login?REQ_FRAME_TITLE=Hello&FrameForceSize=10,20,640,480&LoadFrameBackGround=1,2,3";
		WLTAppletLoginVO vo = new WLTAppletUtil().doLogin(url, new HashMap(), null);
		WLTAppletMainFrame frame = new WLTAppletMainFrame(vo.getHtmlText(), vo.getRealUrl(), vo.getParameterMap());
		assertEquals("Hello", frame.getTitle());
		assertEquals(new Rectangle(10, 20, 640, 480), frame.getBounds());
		// The colour is applied to the first component of the content pane.
		assertEquals(new Color(1, 2, 3), frame.getContentPane().getComponent(0).getBackground());
	}
}

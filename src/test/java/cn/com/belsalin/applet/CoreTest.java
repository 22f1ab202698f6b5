/*
 * JUnit tests for the core loader. They cover running an applet from the local code cache, Ext3
 * jar delegation and parent delegation for built-in and filtered packages. They also cover the
 * per-loader thread group and AppContext lifetime, the version printout, the scramble and compress
 * round trip, and refusal of empty or foreign server responses. Global state such as system
 * properties and the code cache is set within each test and undone in finally blocks or by the
 * shared teardown.
 */
package cn.com.belsalin.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import sun.awt.AppContext;

import cn.com.jalredor.wlappletloader.to.ClassFileVO;
import cn.com.jalredor.wlappletloader.to.ResponseVO;

import com.sun.net.httpserver.HttpServer;

/**
 * 代码缓存中的Applet、Ext3、线程组、版本号、加扰
 */
public class CoreTest {

	/**
	 * Runs after every test, so whatever TestSupport.disposeAll clears is reset before the next
	 * test starts.
	 */
	@After
	public void tearDown() throws Exception {
		TestSupport.disposeAll();
	}

	@Test
	public void mainFrameRunsAppletFromCodeCacheWithItsParams() throws Exception {
		File cache = TestSupport.newCodeCache();
		// The third argument is the entry prefix; here it is empty, so the class entries sit at
		// the jar root, which is also what LoginTest expects of stub_applet.jar.
		TestSupport.jar(new File(TestSupport.APPLET_CLASSES, "stub/applet"), new File(cache, "stub_applet.jar"), "");
		Hashtable params = new Hashtable();
		params.put("logintype", "desktop");
		params.put("clrequestip", "127.0.0.1:1");
		// 没有服务端在听:类只能来自缓存的jar
		WLTAppletMainFrame frame = new WLTAppletMainFrame("<Applet CODE=\"" + TestSupport.APPLET_CODE + "\"></Applet>", "http://127.0.0.1:1/pms/login", params);
		// texts gathers the frame's visible text; finding each key=value pair there shows that the
		// table passed in reached the applet through getParameter.
		String text = TestSupport.texts(frame);
		assertTrue(text, text.contains("logintype=desktop"));
		assertTrue(text, text.contains("clrequestip=127.0.0.1:1"));
		// With no REQ_FRAME_TITLE parameter, the frame title is the page URL.
		assertEquals("http://127.0.0.1:1/pms/login", frame.getTitle());
	}

	@Test
	public void mainFrameShowsErrorLabelWhenNoCode() throws Exception {
		TestSupport.newCodeCache();
		WLTAppletMainFrame frame = new WLTAppletMainFrame("<Applet></Applet>", "http://127.0.0.1:1/pms/login", new Hashtable());
		// An Applet tag without CODE makes the panel throw; the frame still opens and shows a
		// label beginning with the error prefix.
		assertTrue(TestSupport.texts(frame).startsWith("加载页面发生异常:"));
	}

	@Test
	public void ext3JarClassesLoadThroughParent() throws Exception {
		String javaHome = System.getProperty("java.home");
		File home = TestSupport.tempDir();
		File ext3 = new File(home, "lib/ext3");
		ext3.mkdirs();
		TestSupport.jar(new File(TestSupport.APPLET_CLASSES, "stub/applet"), new File(ext3, "app.jar"), "stub/applet/");
		AppletClassLoader loader = new AppletClassLoader(new URL("http://127.0.0.1:1/pms/login"));
		try {
			// java.home points at a temp dir so that addExt3Jars scans its lib/ext3 folder; it is
			// restored in finally because other tests read it.
			System.setProperty("java.home", home.getAbsolutePath());
			loader.addExt3Jars();
		} finally {
			System.setProperty("java.home", javaHome);
		}
		// Names are stored with dots and the .class suffix, just as ClassLoaderUtil.addClassPath
		// records them.
		assertTrue(AppletClassLoader.getAllExt3ClsSet().contains("stub.applet.ParamsApplet.class"));
		Class cls = loader.loadClass(TestSupport.APPLET_CODE);
		// The class resolves to the system loader, which shows that Ext3 jars are appended to the
		// system class path and not defined by the applet loader.
		assertSame(ClassLoader.getSystemClassLoader(), cls.getClassLoader());
	}

	@Test
	public void builtInAndFilterPackagesGoToParent() throws Exception {
		AppletClassLoader loader = new AppletClassLoader(new URL("http://127.0.0.1:1/pms/login"));
		// A class from the loader's own package comes back as the very Class object this test
		// already sees.
		assertSame(WLTAppletUtil.class, loader.loadClass("cn.com.belsalin.applet.WLTAppletUtil"));
		// FILTERPACKAGE holds package prefixes separated by semicolons, and those packages go to
		// the parent loader; it is cleared in finally so that other tests load normally.
		System.setProperty("FILTERPACKAGE", "org.hamcrest.;org.junit.");
		try {
			assertSame(org.junit.Assert.class, loader.loadClass("org.junit.Assert"));
		} finally {
			System.clearProperty("FILTERPACKAGE");
		}
	}

	@Test
	public void threadGroupHasOwnAppContextUntilLastRelease() throws Exception {
		AppletClassLoader loader = new AppletClassLoader(new URL("http://127.0.0.1:1/pms/login"));
		// Two grabs, then two releases: the AppContext must outlive the first release and be
		// disposed only by the last one, so grab and release act as a reference count.
		loader.grab();
		loader.grab();
		ThreadGroup group = loader.getThreadGroup();
		assertTrue(group instanceof AppletThreadGroup);
		AppContext context = loader.getAppContext();
		assertNotNull(context);
		// The AppContext belongs to the loader's own applet thread group.
		assertSame(group, context.getThreadGroup());
		loader.release();
		assertSame(context, loader.getAppContext());
		loader.release();
		assertNull(loader.getAppContext());
		assertTrue(context.isDisposed());
	}

	@Test
	public void printsVersion() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output is captured as UTF-8 because the expected line holds Chinese text; System.out is
		// put back in finally.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			WLTAppletUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("本文件的版本号是:[2013-05-01]", bytes.toString("UTF-8").trim());
	}

	@Test
	public void scrambleAndCompressRoundTrip() {
		AppletClsLoaderSync sync = AppletClsLoaderSync.getDefaultSynchronizer();
		byte[] data = new byte[5000];
		// The fixed seed 7 makes the 5000 random bytes repeatable; encryptClass gets a clone so
		// the original array stays intact for the comparison, even if the method changes the clone
		// in place.
		new Random(7).nextBytes(data);
		assertArrayEquals(data, sync.unEncryptClass(sync.encryptClass(data.clone())));
		assertArrayEquals(data, sync.decompressBytes(sync.compressBytes(data)));
	}

	@Test
	public void emptyPackageIsClassNotFound() throws Exception {
		File webapp = TestSupport.tempDir();
		// The package directory exists but holds no files.
		new File(webapp, "WEB-INF/classes/empty/pkg").mkdirs();
		stub.server.MiddleTierServer server = TestSupport.startServer(webapp, WLTAppletUtil.APPLETVIEWER_VERSION);
		try {
			TestSupport.newCodeCache();
			// The URL system property gives the loader the server base it asks for packages.
			System.setProperty("URL", server.getBaseUrl());
			try {
				new AppletClassLoader(new URL(server.getBaseUrl() + "/login")).loadClass("empty.pkg.Nothing");
				fail("loaded a class from an empty package");
			} catch (ClassNotFoundException e) {
				// The failure message must mention 0, in line with the empty package.
				assertTrue(e.getMessage(), e.getMessage().contains("0"));
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void responseWithForeignObjectsIsRefused() throws Exception {
		ClassFileVO file = new ClassFileVO();
		file.setClassFileName("A.class");
		file.setByteCodes(new byte[] { 1, 2, 3 });
		ResponseVO response = new ResponseVO();
		response.setFileVOs(new ClassFileVO[] { file });
		HashMap userMap = new HashMap();
		// A java.io.File inside userMap is a type outside the response classes, so the loader must
		// refuse the whole response.
		userMap.put("file", new File("note.txt")); // 响应对象之外的类
		response.setUserMap(userMap);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(response);
		}
		// The body is compressed the same way the client decompresses, so only the check on object
		// types can reject it.
		byte[] body = AppletClsLoaderSync.getDefaultSynchronizer().compressBytes(bytes.toByteArray());
		// Port 0 lets the system choose a free port, and the handler answers every request with
		// this fixed body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pms/SynchronizerServlet", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			File cache = TestSupport.newCodeCache();
			System.setProperty("URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/pms");
			try {
				new AppletClassLoader(new URL(System.getProperty("URL") + "/login")).loadClass("foreign.pkg.A");
				fail("loaded a class from a refused response");
			} catch (ClassNotFoundException e) {
				// A refused response must not leave a cached foreign_pkg.jar behind.
				assertFalse(new File(cache, "foreign_pkg.jar").exists());
			}
		} finally {
			server.stop(0);
		}
	}
}

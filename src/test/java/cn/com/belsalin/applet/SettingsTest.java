package cn.com.belsalin.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import stub.server.MiddleTierServer;

/**
 * 集群端口转移与isdir、代理设置、诊断信息
 */
public class SettingsTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.disposeAll();
		for (String name : new String[] { "AutoLogin", "EnterServerVersion", "http.proxySet", "http.proxyHost", "http.proxyPort" }) {
			System.clearProperty(name);
		}
	}

	/** 在端口P+1上启动替身,而P上没有服务 */
	private static MiddleTierServer startServerAboveFreePort() throws Exception {
		// Keeps trying until the port just below the server's can be bound and released here, so
		// nothing listens there; otherwise that server is stopped and another one is tried.
		while (true) {
			MiddleTierServer server = TestSupport.startServer();
			try (ServerSocket free = new ServerSocket(server.getPort() - 1)) {
				return server;
			} catch (Exception e) {
				server.stop();
			}
		}
	}

	@Test
	public void clusterFallsBackToNextPort() throws Exception {
		MiddleTierServer server = startServerAboveFreePort();
		try {
			TestSupport.newCodeCache();
			System.setProperty("AutoLogin", "Y");
			// The login targets the port below the server's; the main frame title shows that the
			// login ended on the next port up.
			WLTAppletLoginFrame.main(new String[] { "http://127.0.0.1:" + (server.getPort() - 1) + "/pms/login" });
			assertEquals(server.getBaseUrl() + "/login", TestSupport.findFrame(WLTAppletMainFrame.class).getTitle());
			assertEquals("1.0", System.getProperty("EnterServerVersion"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void isdirUsesTypedAddressWithoutCluster() throws Exception {
		MiddleTierServer server = TestSupport.startServer();
		try {
			WLTAppletLoginVO vo = new WLTAppletUtil().doLogin(server.getBaseUrl() + "/login?isdir=Y", new HashMap(), null);
			assertEquals(server.getBaseUrl() + "/login", vo.getRealUrl());
			// With isdir=Y the server's version reply is not used, so EnterServerVersion stays
			// unset.
			assertNull(System.getProperty("EnterServerVersion"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void hostNameWithDigitsTakesNameBranch() throws Exception {
		// A host such as app01 contains digits but is still a name; it must fail with the
		// unreachable message.
		String dialogs = TestSupport.closingDialogs(() -> new WLTAppletUtil().doLogin("http://app01:18080/pms/login", new HashMap(), null));
		assertTrue(dialogs, dialogs.contains("地址连接不上"));
	}

	@Test
	public void proxySettingsAreSavedAndLoadedAtLogin() throws Exception {
		String javaHome = System.getProperty("java.home");
		File home = TestSupport.tempDir();
		MiddleTierServer server = TestSupport.startServer();
		try {
			System.setProperty("java.home", home.getAbsolutePath());
			WLTAppletLoginFrame[] login = new WLTAppletLoginFrame[1];
			SwingUtilities.invokeAndWait(() -> login[0] = new WLTAppletLoginFrame(new String[0]));
			// Confirming saves the proxy; the second edit is cancelled, so the file must still
			// hold the first values.
			editProxy(login[0], "proxy.example", "3128", "确定");
			editProxy(login[0], "other.example", "1", "取消");

			Properties saved = new Properties();
			// prop.ini sits under bin in java.home, with its path joined by backslashes as the
			// code under test builds it.
			try (FileInputStream in = new FileInputStream(home.getAbsolutePath() + "\\bin\\prop.ini")) {
				saved.load(in);
			}
			assertEquals("proxy.example", saved.getProperty("http.proxyHost"));
			assertEquals("3128", saved.getProperty("http.proxyPort"));
			assertEquals("true", saved.getProperty("http.proxySet"));

			// Login loads the saved proxy into system properties.
			new WLTAppletUtil().doLogin(server.getBaseUrl() + "/login", new HashMap(), null);
			assertEquals("proxy.example", System.getProperty("http.proxyHost"));
			assertEquals("3128", System.getProperty("http.proxyPort"));
		} finally {
			System.setProperty("java.home", javaHome);
			server.stop();
		}
	}

	/** 点设置,填入代理后按button关闭 */
	private static void editProxy(WLTAppletLoginFrame login, String host, String port, String button) throws Exception {
		// invokeLater is used because a modal dialog blocks the caller until it closes, which
		// would stall this thread.
		SwingUtilities.invokeLater(() -> TestSupport.find(login, JButton.class, "设置").doClick());
		Dialog dialog = TestSupport.waitDialog("代理服务器设置");
		SwingUtilities.invokeAndWait(() -> {
			JCheckBox check = TestSupport.find(dialog, JCheckBox.class, null);
			check.setSelected(true);
			TestSupport.find(dialog, JTextField.class, null).setText(host);
			// The port field is found by position, as the fifth child of the checkbox's parent
			// panel.
			JTextField portField = (JTextField) check.getParent().getComponent(4);
			portField.setText(port);
			TestSupport.find(dialog, JButton.class, button).doClick();
		});
		// Waits up to 5 seconds for the dialog to close.
		for (int i = 0; i < 50 && dialog.isShowing(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void rightClickOnAddressShowsDiagnostics() throws Exception {
		String userHome = System.getProperty("user.home");
		try {
			// user.home points at a fresh temp dir, so the dialog's write check targets a writable
			// folder.
			System.setProperty("user.home", TestSupport.tempDir().getAbsolutePath());
			SwingUtilities.invokeAndWait(() -> {
				WLTAppletLoginFrame login = new WLTAppletLoginFrame(new String[0]);
				login.setVisible(true);
				JLabel label = TestSupport.find(login, JLabel.class, "地址:");
				// A synthetic right-button click with the popup flag set opens the diagnostics
				// dialog.
				label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
			});
			String text = TestSupport.texts(TestSupport.waitDialog("查看相关属性"));
			assertTrue(text, text.contains("当前客户端版本号是[2013-05-01]"));
			assertTrue(text, text.contains("并且能够成功写入!"));
			// The dialog lists properties in a fixed order: file.encoding, then java.home, then
			// user.home.
			assertTrue(text, text.indexOf("[java.home]=") < text.indexOf("[user.home]="));
			assertTrue(text, text.indexOf("[file.encoding]=") < text.indexOf("[java.home]="));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}

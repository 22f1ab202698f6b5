package cn.com.belsalin.applet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import stub.server.MiddleTierServer;

/**
 * 测试公用:中间层替身、临时目录、窗口与对话框的查找和关闭
 */
class TestSupport {

	static final File APPLET_CLASSES = new File("target/webapp/WEB-INF/classes"); // 替身所发布的Applet
	static final String APPLET_CODE = "stub.applet.ParamsApplet";

	static File tempDir() throws Exception {
		File dir = Files.createTempDirectory("wlt").toFile();
		dir.deleteOnExit();
		return dir;
	}

	/** 代码缓存放到一个新的临时目录 */
	static File newCodeCache() throws Exception {
		File dir = tempDir();
		System.setProperty("ClientCodeCache", dir.getAbsolutePath() + "/");
		return dir;
	}

	static MiddleTierServer startServer(File webapp, String clientVersion) throws Exception {
		return new MiddleTierServer(0, "pms", webapp, "1.0", clientVersion, APPLET_CODE);
	}

	static MiddleTierServer startServer() throws Exception {
		return startServer(new File("target/webapp"), WLTAppletUtil.APPLETVIEWER_VERSION);
	}

	/** 把一个目录下的文件打成jar */
	static void jar(File dir, File jarFile, String prefix) throws Exception {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile))) {
			for (File file : dir.listFiles()) {
				out.putNextEntry(new JarEntry(prefix + file.getName()));
				out.write(Files.readAllBytes(file.toPath()));
				out.closeEntry();
			}
		}
	}

	static <T extends Frame> T findFrame(Class<T> type) {
		for (Frame frame : Frame.getFrames()) {
			if (type.isInstance(frame) && frame.isDisplayable()) {
				return type.cast(frame);
			}
		}
		return null;
	}

	static Dialog findDialog(String title) {
		for (Window window : Window.getWindows()) {
			if (window instanceof Dialog && window.isShowing() && (title == null || title.equals(((Dialog) window).getTitle()))) {
				return (Dialog) window;
			}
		}
		return null;
	}

	static Dialog waitDialog(String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			Dialog dialog = findDialog(title);
			if (dialog != null) {
				return dialog;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	static void disposeAll() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	/** 组件树中所有标签与文本的内容 */
	static String texts(Component component) {
		StringBuilder sb = new StringBuilder();
		if (component instanceof JLabel) {
			sb.append(((JLabel) component).getText()).append('\n');
		} else if (component instanceof JTextComponent) {
			sb.append(((JTextComponent) component).getText()).append('\n');
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				sb.append(texts(child));
			}
		}
		return sb.toString();
	}

	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(child instanceof AbstractButton ? ((AbstractButton) child).getText() : child instanceof JLabel ? ((JLabel) child).getText() : null))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** 启动一个线程:出现的模式对话框把其文字交给seen后关闭 */
	static Thread closeDialogs(Consumer<String> seen) {
		Thread closer = new Thread(() -> {
			Set<Dialog> closed = new HashSet<>();
			while (!Thread.currentThread().isInterrupted()) {
				Dialog dialog = findDialog(null);
				if (dialog != null && closed.add(dialog)) {
					seen.accept(texts(dialog));
				}
				for (Dialog each : closed) { // 反复隐藏:刚显示时的隐藏会错过其模式循环,show()便一直阻塞
					SwingUtilities.invokeLater(() -> each.setVisible(false));
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
		return closer;
	}

	/** 执行action,期间出现的模式对话框记下其文字后关闭,返回这些文字 */
	static String closingDialogs(ThrowingRunnable action) throws Exception {
		StringBuffer seen = new StringBuffer();
		Thread closer = closeDialogs(seen::append);
		try {
			action.run();
		} finally {
			closer.interrupt();
			closer.join();
		}
		return seen.toString();
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}
}

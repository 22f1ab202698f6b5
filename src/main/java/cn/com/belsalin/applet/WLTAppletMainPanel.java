/*
 * Finds the CODE attribute of the first Applet tag in the given HTML. It loads that class through
 * a new AppletClassLoader that has first registered the Ext3 jars, and runs the applet inside this
 * panel. The panel is the applet's stub: both document base and code base are the given URL, and
 * parameters come from the given table. isActive becomes true only after init and start both
 * return.
 */
package cn.com.belsalin.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.net.URL;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * 主框架的核心面板,用专用类加载器加载服务端的Applet并运行之!
 */
public class WLTAppletMainPanel extends JPanel implements AppletStub {

	private static final long serialVersionUID = 1L;

	private URL url = null; //文档及代码的基本路径
	private Hashtable ht_params = null; //Applet参数
	private boolean isActive = false;

	public WLTAppletMainPanel(String _htmlSource, URL _url, Hashtable _params, JFrame _frame) throws Exception {
		super(new BorderLayout());
		this.url = _url;
		this.ht_params = _params;

		// Matches only a double-quoted CODE value, in any letter case; for example <applet
		// code="a.B"> yields a.B.
		Matcher matcher = Pattern.compile("<Applet[^>]*\\sCODE\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(_htmlSource);
		if (!matcher.find()) { //没有定义CODE
			throw new Exception("返回的html中<Applet>标签没有定义CODE");
		}

		AppletClassLoader loader = new AppletClassLoader(_url); //专用类加载器
		loader.addExt3Jars();
		Applet applet = (Applet) loader.loadCode(matcher.group(1)).newInstance(); //从本地Jar或服务端加载
		applet.setStub(this);
		add(applet, BorderLayout.CENTER);
		applet.init();
		applet.start();
		isActive = true;
	}

	public boolean isActive() {
		return isActive;
	}

	public URL getDocumentBase() {
		return url;
	}

	public URL getCodeBase() {
		return url;
	}

	public String getParameter(String _name) {
		return (String) ht_params.get(_name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int _width, int _height) {
	}
}

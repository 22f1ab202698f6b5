/*
 * Builds the main client window around a WLTAppletMainPanel made from page HTML, a URL and a
 * parameter table, then sizes, places and titles it from screen size and system properties; if
 * building fails, the same frame shows the exception message instead. main is a second entry point
 * that keeps the text after the first '?' of its argument. Non-HTTP text goes to doUnHttpURL,
 * which writes to the clipboard or ignores it. HTTP text with logintype=skip2 first uses two files
 * in the user home to hand a menu id to a JVM that looks alive and exit, and otherwise it logs in
 * and opens a new frame.
 */
package cn.com.belsalin.applet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 中间层客户端的主框架窗口
 */
public class WLTAppletMainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private WLTAppletMainPanel appletMainPanel = null; //核心类

	/**
	 * Gives timestamps for log lines and splits the FrameForceSize value.
	 */
	private WLTAppletUtil loginUtil = new WLTAppletUtil(); //工具类

	/**
	 * 构造函数
	 * 
	 * @param _htmlSource
	 * @param _url
	 * @param _ht_attrs
	 */
	public WLTAppletMainFrame(String _htmlSource, String _url, Hashtable _ht_attrs) {
		// The URL is the initial title; resetSizeAndLocation replaces it when REQ_FRAME_TITLE is
		// set.
		setTitle(_url); // 标题
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); // 设置关闭按钮

		// Tags this frame's root pane with a marker key and value that other code can look up.
		getRootPane().putClientProperty("WebPushFrameMark", "WebPushLoadFrame"); //标记为加载的Frame

		try {
			// A malformed URL string throws here and lands in the catch fallback; the frame itself
			// is passed as the panel's last argument.
			appletMainPanel = new WLTAppletMainPanel(_htmlSource, new URL(_url), _ht_attrs, this); //最后一个是主体框架窗口
			resetBackGround(appletMainPanel); //重整背景色

			getContentPane().add(appletMainPanel); //加载进去

			// Sizing runs after the content is added and before setVisible.
			resetSizeAndLocation(); //重整大小

			setVisible(true); //露出来
			System.out.println("[" + loginUtil.getCurrTime() + "]打开第一个Frame窗口!!初期加载的第一阶段到此结束!!!\r\n");
		} catch (Exception ex) {
			ex.printStackTrace();
			// Removes any partly added content so only the error label shows, at 800x500 from the
			// screen origin.
			getContentPane().removeAll();
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(new JLabel("加载页面发生异常:" + ex.getMessage()));
			setLocation(0, 0);
			setSize(800, 500);
			setVisible(true);
		}
	}

	/**
	 * 从系统属性中获取要求的背景色
	 * 
	 * @param _panel
	 */
	private void resetBackGround(JPanel _panel) {
		try {
			// Expected as "r,g,b", e.g. "240,240,240"; fewer than three parts, non-numeric parts
			// or values outside 0..255 throw, are caught and logged, and the background is left
			// unchanged.
			String str_color = System.getProperty("LoadFrameBackGround"); //系统属性
			if (str_color != null) {
				String[] str_items = str_color.split(","); //如果发现可以找到.
				int li_r = Integer.parseInt(str_items[0].trim());
				int li_g = Integer.parseInt(str_items[1].trim());
				int li_b = Integer.parseInt(str_items[2].trim());
				_panel.setBackground(new Color(li_r, li_g, li_b));
			}
		} catch (Exception ex) {
			System.err.println("WLTAppletMainFrame.resetBackGround()发生异常:" + ex.getClass() + ":" + ex.getMessage());
		}
	}

	/**
	 * 重新设置大小
	 */
	private void resetSizeAndLocation() {
		// Precedence: capped screen size at 0,0 first, then each REQ_FRAME_* property, then
		// FrameForceSize over all of them.
		int li_x = 0;
		int li_y = 0;
		Dimension scrDim = Toolkit.getDefaultToolkit().getScreenSize();

		int li_width = (int) scrDim.getWidth(); //屏幕宽度
		// Leaves 30 pixels of screen height, capped at 1280x800; e.g. a 1920x1080 screen gives
		// 1280x800, and 1366x768 gives 1280x738.
		int li_height = (int) scrDim.getHeight() - 30; //屏幕高度
		if (li_width > 1280) {
			li_width = 1280; //最大不能超过1280
		}
		if (li_height > 800) { //最大不能超过800
			li_height = 800;
		}

		// These parses sit outside any try here, so a non-numeric value throws out to the
		// constructor's catch and the error view is shown.
		if (System.getProperty("REQ_FRAME_X") != null) { //如果指定了窗体X坐标
			li_x = Integer.parseInt(System.getProperty("REQ_FRAME_X"));
		}

		if (System.getProperty("REQ_FRAME_Y") != null) { //如果指定了窗体Y坐标
			li_y = Integer.parseInt(System.getProperty("REQ_FRAME_Y"));
		}
		if (System.getProperty("REQ_FRAME_WIDTH") != null) {
			li_width = Integer.parseInt(System.getProperty("REQ_FRAME_WIDTH"));
		}
		if (System.getProperty("REQ_FRAME_HEIGHT") != null) {
			li_height = Integer.parseInt(System.getProperty("REQ_FRAME_HEIGHT"));
		}

		try { //再判断是否有强制指定的
			// "w,h" centers the window, e.g. "1024,768" on 1920x1080 gives x = 448 and y = 156;
			// "x,y,w,h" sets all four; any other count is ignored, and a parse failure is printed,
			// keeping any values set before it.
			String str_forcesize = System.getProperty("FrameForceSize");
			if (str_forcesize != null && !str_forcesize.trim().equals("")) {
				String[] str_items = loginUtil.split(str_forcesize, ",");
				if (str_items.length == 2) { //如果仅仅指定了宽与高(主窗口在屏幕中居中)
					li_width = Integer.parseInt(str_items[0]);
					li_height = Integer.parseInt(str_items[1]);
					li_x = (int) ((scrDim.getWidth() - li_width) / 2);
					li_y = (int) ((scrDim.getHeight() - li_height) / 2);
					// A forced size larger than the screen would give a negative offset, so it is
					// clamped to the top-left corner.
					if (li_x < 0) {
						li_x = 0;
					}
					if (li_y < 0) {
						li_y = 0;
					}
				} else if (str_items.length == 4) { //如果完全指定了
					li_x = Integer.parseInt(str_items[0]);
					li_y = Integer.parseInt(str_items[1]);
					li_width = Integer.parseInt(str_items[2]);
					li_height = Integer.parseInt(str_items[3]);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		setLocation(li_x, li_y);
		setSize(li_width, li_height);

		// The title is set last, after size and location.
		if (System.getProperty("REQ_FRAME_TITLE") != null) { //如果指定了窗体标题
			setTitle(System.getProperty("REQ_FRAME_TITLE"));
		}

	}

	/**
	 * 执行非http跳转
	 * 
	 * @param _url
	 * @param _util
	 */
	private static void doUnHttpURL(String _url, WLTAppletUtil _util) {
		// Prefixes are matched case-sensitively; the clipboard text comes from the "value"
		// parameter.
		if (_url.startsWith("WriteWindowsClipboard?")) {
			HashMap urlMap = _util.getUrlParMap(_url); //并成hash风格
			String str_value = (String) urlMap.get("value"); //获得值
			System.out.println("[" + _util.getCurrTime() + "]发现是写Windows剪贴板的,具体值是[" + str_value + "]");
			StringSelection str_ss = new StringSelection(str_value); //放入剪贴板
			// No clipboard owner is given, so nothing is told when the contents are replaced.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(str_ss, null); //放入剪贴板
		} else if (_url.startsWith("other?")) {
			// 不做处理
		} else {
			System.out.println("[" + _util.getCurrTime() + "]未知的非http协议....");
		}

	}

	/**
	 * 启动主函数
	 * 
	 * @param _args
	 */
	public static void main(String[] _args) {
		try {
			WLTAppletUtil.infuseClientSysProp();
			// Exactly one argument is used; any extras are ignored.
			if (_args.length < 1) {
				JOptionPane.showMessageDialog(null, "必须指定一个参数");
				return;
			}

			WLTAppletUtil util = new WLTAppletUtil();
			System.out.println("[" + util.getCurrTime() + "]开始运行[cn.com.belsalin.applet.WLTAppletMainFrame],调用的原始参数是【" + _args[0] + "】"); //打印原始参数
			String str_trimUrl = _args[0].substring(_args[0].indexOf("?") + 1, _args[0].length());
			System.out.println("[" + util.getCurrTime() + "]第一个问号后的实际参数是【" + str_trimUrl + "】");

			// The scheme check is case-insensitive.
			if (!str_trimUrl.toLowerCase().startsWith("http://") && !str_trimUrl.toLowerCase().startsWith("https://")) { //如果不是http协议
				System.out.println("[" + util.getCurrTime() + "]发现是非http的url,转调其他逻辑....");
				doUnHttpURL(str_trimUrl, util);
				return;
			}

			//现在判断是不是logintype=skip2的跳转
			if (str_trimUrl.indexOf("logintype=skip2") > 0) { //如果发现是跳过登陆窗的
				HashMap urlMap = util.getUrlParMap(str_trimUrl); //并成hash风格
				String str_menuid = (String) urlMap.get("menuid"); // 获得菜单的ID
				// The menu file holds pending menu ids, and the alive file's modification time is
				// treated as a heartbeat of another JVM; both paths use a backslash separator.
				String str_filename = System.getProperty("user.home") + "\\PushSkip2Menu.txt"; // 菜单文件
				File file = new File(str_filename); //文件
				if (file.exists()) { //如果已经发现该文件,说明上次执行还没有退出去呢
					File file2 = new File(System.getProperty("user.home") + "\\PushSkip2Alive.txt"); //判断进程还是否存活
					boolean isAppendAndReturn = false;
					if (file2.exists()) { //如果还发现另一个文件PushSkip2Alive.txt,说明原来的JVM还在
						long ll_lastmodify = file2.lastModified(); //最后一次修改时间
						// With a 20000 ms window, an alive file touched 5 s ago means append and
						// exit, while one touched 30 s ago means overwrite and continue to login.
						if (System.currentTimeMillis() - ll_lastmodify < 20000) { //如果小于20秒,说明当前进程确实还存活
							System.out
									.println("["
											+ util.getCurrTime()
											+ "]是skip2登录模式,发现文件PushSkip2Menu.txt,同时发现PushSkip2Alive.tx,且最后更新时间在20秒内,追加写文件,然后立即退出,等待伺服JVM调用,如果是杀进程退出的,则这里可能会在20秒内打不开系统!");
							isAppendAndReturn = true;
						} else {
							System.out.println("[" + util.getCurrTime() + "]是skip2登录模式,发现文件PushSkip2Menu.txt,同时发现PushSkip2Alive.tx,但已最后更新时间已超过20秒,重写文件,并重新打开!!");
						}
					} else {
						System.out.println("[" + util.getCurrTime() + "]是skip2登录模式,发现文件PushSkip2Menu.txt,但没有发现PushSkip2Alive.txt,重写文件,并重新打开!");
					}

					if (isAppendAndReturn) { //如果是追加并立即返回
						// Appends the menu id as a new line for the running JVM to read, then
						// returns without logging in.
						PrintWriter pf = new PrintWriter(new FileOutputStream(file, true)); // 追加写
						pf.println(str_menuid); // 写进ID
						pf.close(); // 关闭文件写出流
						return; //立即返回,让存活的进程去响应
					} else {
						// Overwriting drops stale ids, and execution falls through to the normal
						// login below.
						PrintWriter pf = new PrintWriter(new FileOutputStream(file, false)); // 重写
						pf.println(str_menuid); // 写进ID
						pf.close(); // 关闭文件写出流
					}

				} else {
					// If createNewFile returns false, no id is written but login still continues.
					boolean isCreateSuccess = file.createNewFile(); // 创建菜单文件
					if (isCreateSuccess) {
						file.deleteOnExit(); //退出JVM时删除这个文件
						PrintWriter pf = new PrintWriter(new FileOutputStream(file, false));
						pf.println(str_menuid); // 写进ID
						pf.close(); // 关闭文件写出流
					}
					System.out.println("[" + util.getCurrTime() + "]是skip2登录模式,没有发现文件PushSkip2Menu.txt,说明第一次访问,创建之!");
				}
			}

			//将url写入本地文件
			util.writeBackToCmdFile(util.getUrl(str_trimUrl));
			// Marks the login as started from this entry point, unlike the login window's
			// logintype=desktop.
			HashMap appendMap = new HashMap();
			appendMap.put("isCall2", "Y"); //是否是通过Applet调用的中间层?

			//调用util登陆
			WLTAppletLoginVO returnVO = util.doLogin(str_trimUrl, appendMap, null);
			// A null returnVO throws here, and the catch below shows the error in a dialog.
			new WLTAppletMainFrame(returnVO.getHtmlText(), returnVO.getRealUrl(), returnVO.getParameterMap()); //客户端框架主程序Frame
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure in main is printed and also shown to the user with its message.
			JOptionPane.showMessageDialog(null, "加载页面发生异常:" + ex.getMessage());
		}
	}

}

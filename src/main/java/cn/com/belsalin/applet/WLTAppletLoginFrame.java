/*
 * Shows a small fixed-layout window where the user types a server address, then passes that
 * address to WLTAppletUtil.doLogin and, when a result comes back, opens WLTAppletMainFrame with
 * the returned HTML, real URL and parameter table. The frame is its own listener for the buttons,
 * the text field's keys and the address label's mouse clicks, so the login button and Enter both
 * run onConfirm and then doLogin. main either skips the window when the AutoLogin property is Y,
 * or shows it with the first argument prefilled. Right-clicking the address label opens a dialog
 * listing the client version, a temp-directory write check and every system property.
 */
package cn.com.belsalin.applet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * 客户端登录框
 */
public class WLTAppletLoginFrame extends JFrame implements ActionListener, KeyListener, MouseListener {

	private static final long serialVersionUID = 1L;

	private JLabel label = null;

	private JTextField textField = null;

	private JButton btn_confirm, btn_cancel;

	private JButton btn_httpproxy = null; //代理设置按钮

	/**
	 * Used both for setSize and for the centering math below, so the component bounds must fit
	 * inside 470 by 100.
	 */
	private int li_width = 470;

	private int li_height = 100;

	private Font font = new Font("宋体", Font.PLAIN, 12); // 字体

	/**
	 * Builds no components, so textField stays null and onConfirm must not run on such an
	 * instance; main's auto-login path uses it only to call doLogin.
	 */
	public WLTAppletLoginFrame() {
	}

	public WLTAppletLoginFrame(String[] _args) {
		setTitle("请输入网址"); // 标题
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); // 设置关闭按钮

		// With a null layout, setBounds alone places each component; the preferred sizes set below
		// do not affect placement.
		JPanel panel_center = new JPanel(null); // 中央面板,绝对布局

		label = new JLabel("地址:", SwingConstants.RIGHT); // 地址
		label.setFont(font);
		label.addMouseListener(this); // 监听鼠标

		textField = new JTextField(); // url源
		textField.setFont(font);
		textField.addKeyListener(this);

		label.setPreferredSize(new Dimension(50, 22));
		textField.setPreferredSize(new Dimension(395, 22));

		if (_args.length == 0) {
			textField.setText("http://");
		} else {
			textField.setText(_args[0]); // 以命令行的参数为准
		}

		textField.setCaretPosition(textField.getText().length()); // 将光标移到最后的位置

		btn_confirm = new JButton("登录"); // 确定
		btn_cancel = new JButton("取消"); // 取消
		btn_httpproxy = new JButton("设置");

		btn_confirm.setFont(font);
		btn_cancel.setFont(font);
		btn_httpproxy.setFont(font);

		btn_confirm.addActionListener(this); // 设置监听事件
		btn_cancel.addActionListener(this); // 设置监听事件
		btn_httpproxy.addActionListener(this);
		// Keeps keyboard focus out of the settings button.
		btn_httpproxy.setFocusable(false);
		btn_httpproxy.setMargin(new Insets(0, 0, 0, 0));
		btn_httpproxy.setBackground(new Color(213, 227, 240));

		label.setBounds(5, 10, 40, 22); // 坐标和宽度
		textField.setBounds(50, 10, 400, 22);

		btn_confirm.setBounds(150, 42, 70, 22);
		btn_cancel.setBounds(240, 42, 70, 22);
		// The settings button spans 410 to 450, matching the text field's right edge at 50 + 400.
		btn_httpproxy.setBounds(410, 42, 40, 22);

		panel_center.add(label);
		panel_center.add(textField);
		panel_center.add(btn_confirm);
		panel_center.add(btn_cancel);
		panel_center.add(btn_httpproxy);

		getContentPane().add(panel_center, BorderLayout.CENTER); // 放进中央面板中

		setSize(li_width, li_height); // 设置大小

		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize(); // 获得屏幕宽度与高度
		// Centers the window, e.g. on a 1920x1080 screen x = (1920 - 470) / 2 = 725 and y = (1080
		// - 100) / 2 = 490.
		int li_x = (int) ((dimension.getWidth() - li_width) / 2);
		int li_y = (int) ((dimension.getHeight() - li_height) / 2);
		setLocation(li_x, li_y); // 设置位置

		setResizable(false); // 不准拉大小
	}

	/**
	 * 确定
	 */
	private void onConfirm() {
		// The text is passed on untrimmed; trimming happens only in doLogin's blank check.
		String str_url = textField.getText();
		doLogin(str_url);
	}

	/**
	 * 真正的登陆逻辑
	 * 
	 * @param str_url
	 */
	private void doLogin(String str_url) {
		try {
			// Set before validation, so the finally block restores the cursor even on the early
			// return for blank input.
			setCursor(new Cursor(Cursor.WAIT_CURSOR)); // 等待光标

			// A blank or whitespace-only address shows an error dialog and stops without logging
			// in.
			if (str_url == null || str_url.trim().equals("")) {
				JOptionPane.showMessageDialog(this, getLabel("请输入地址！"), "提示", JOptionPane.ERROR_MESSAGE);
				return;
			}

			WLTAppletUtil util = new WLTAppletUtil();
			System.out.println("[" + util.getCurrTime() + "]开始运行[cn.com.belsalin.applet.WLTAppletLoginFrame],输入的url是【" + str_url + "】");

			//将地址写入到本地文件
			util.writeBackToCmdFile(str_url);

			// Marks this login as the desktop kind; the frame goes to util.doLogin as its third
			// argument.
			HashMap appendMap = new HashMap();
			appendMap.put("logintype", "desktop");
			WLTAppletLoginVO returnVO = util.doLogin(str_url, appendMap, this); //调用util登陆

			// The login window is disposed whether or not a result came back, so a null result
			// leaves no window open from this path.
			this.dispose(); //关闭登录框

			if (returnVO == null) {
				//登录没有结果时停下来等待
				// When triggered from the button or the Enter key, this sleeps on the event thread
				// for five seconds.
				Thread.sleep(5000);
			} else {
				// The main frame shows itself in its constructor, so no reference is kept here.
				new WLTAppletMainFrame(returnVO.getHtmlText(), returnVO.getRealUrl(), returnVO.getParameterMap()); //客户端框架主程序Frame
			}
		} catch (Exception e) {
			// Any failure, including one from util.doLogin, is only printed, and the login window
			// may already be disposed.
			e.printStackTrace();
		} finally {
			this.setCursor(Cursor.getDefaultCursor()); // 恢复
		}
	}

	/**
	 * 获得标签
	 * 
	 * @param _text
	 * @return
	 */
	private JLabel getLabel(String _text) {
		// This local shadows the label field; the message label gets the shared font so it matches
		// the window.
		JLabel label = new JLabel(_text);
		label.setFont(font);
		return label;
	}

	/**
	 * 事件实现
	 * 
	 * @param e
	 */
	public void actionPerformed(java.awt.event.ActionEvent e) {
		// All three buttons share this listener, so the button is found by comparing the event
		// source by identity.
		if (e.getSource() == btn_confirm) {
			onConfirm(); //确定
		} else if (e.getSource() == btn_cancel) {
			this.dispose(); //关闭窗口
			// Cancel ends the whole JVM, not just this window.
			System.exit(0);
		} else if (e.getSource() == btn_httpproxy) {
			new HttpProxySetDialog(this); //弹出HttpProxy设置窗
		}
	}

	/**
	 * 主方法
	 * 
	 * @param _args
	 */
	public static void main(String[] _args) {
		// Runs before the AutoLogin check so that check sees whatever properties this call sets.
		WLTAppletUtil.infuseClientSysProp(); //灌入系统属性
		if ("Y".equalsIgnoreCase(System.getProperty("AutoLogin"))) { //如果要求自动登录
			// Auto-login expects at least one command-line argument as the URL and shows no window
			// before logging in.
			new WLTAppletLoginFrame().doLogin(_args[0]); //自动登录
		} else {
			// Not modal; main returns after showing it, and the Swing event thread keeps the
			// program running.
			JFrame frame = new WLTAppletLoginFrame(_args); //这里不用模式化窗口.
			frame.setVisible(true);
			frame.toFront(); //弹出到最前面
		}
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
		// Enter typed in the field arrives as '\n', so it acts the same as the login button.
		if (e.getKeyChar() == '\n') { //如果是回车键
			onConfirm(); //确定
		}
	}

	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == label) {
			// Only a right-click on the address label opens the diagnostics; other clicks are
			// ignored.
			if (e.getButton() == MouseEvent.BUTTON3) { //右键
				String str_dir = System.getProperty("user.home"); //缓存目录
				String str_tempdir = str_dir + "\\pushtempdir"; //临时目录
				File tempFile = new File(str_tempdir);
				boolean isCanWrite = false; //是否可以写
				try {
					// The check toggles the directory: an existing one is deleted and a missing
					// one is created, and that call's boolean result is reported as writability,
					// so repeated right-clicks alternate between the two.
					if (tempFile.exists()) {
						isCanWrite = tempFile.delete(); //存在则删
					} else {
						isCanWrite = tempFile.mkdirs(); //不存在则建
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					isCanWrite = false;
				}

				StringBuilder sb_text = new StringBuilder(); // 字符串缓冲区对象
				sb_text.append("当前客户端版本号是[" + WLTAppletUtil.APPLETVIEWER_VERSION + "]\r\n");
				sb_text.append("客户端缓存目录是[" + str_dir + "]," + (isCanWrite ? "并且能够成功写入!" : "但不能进行写操作!") + "\r\n"); //当前缓存目录

				Properties sysProp = System.getProperties(); //系统属性
				// Keys are sorted alphabetically so the property list is easy to scan.
				String[] str_keys = sysProp.keySet().toArray(new String[0]); // 系统属性key
				Arrays.sort(str_keys); // 排序
				for (int i = 0; i < str_keys.length; i++) { //进行循环
					sb_text.append("[" + str_keys[i] + "]=[" + sysProp.getProperty(str_keys[i]) + "]\r\n");
				}

				JTextArea textArea = new JTextArea(sb_text.toString());
				textArea.setEditable(false); //不可编辑
				textArea.setFont(font);

				// Non-modal and owned by this frame, placed at a fixed 200,200 rather than
				// centered.
				JDialog dialog = new JDialog(this, "查看相关属性");
				dialog.getContentPane().add(new JScrollPane(textArea));
				dialog.setSize(500, 400);
				dialog.setLocation(200, 200);
				dialog.setVisible(true);
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

}

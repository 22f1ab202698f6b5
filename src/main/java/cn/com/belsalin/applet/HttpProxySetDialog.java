/*
 * Shows a small modal Swing dialog for choosing whether to use an HTTP proxy and setting its host
 * and port, stored in prop.ini under the JRE's bin directory. initialize builds a fixed-position
 * layout, pre-fills the fields from that file when it exists, centers the window and shows it.
 * Because the dialog is modal and shown inside the constructor, construction returns only after
 * the dialog is disposed. actionPerformed sends the two buttons to onConfirm, which writes
 * http.proxySet, http.proxyHost and http.proxyPort back to the same file, or to onCancel.
 */
package cn.com.belsalin.applet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 采用HTTP协议时,可以手工设置一个代理。
 *
 */
public class HttpProxySetDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 2144249649706173861L;

	private JCheckBox checkBox = null;

	private JLabel label_1, label_2 = null;

	private JTextField text_host, text_port;

	private JButton btn_confirm, btn_cancel;

	private Font font = new Font("宋体", Font.PLAIN, 12);

	private Color bgColor = new Color(235, 235, 235);

	public HttpProxySetDialog() {
		initialize();
	}

	public HttpProxySetDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() { //
		// A null layout means every component is placed by the setBounds calls below; moving or
		// resizing one needs its coordinates edited by hand.
		JPanel panel = new JPanel(null); //
		panel.setBackground(Color.WHITE); // 背景色
		checkBox = new JCheckBox("是否使用代理");
		checkBox.setToolTipText("http.proxySet");
		label_1 = new JLabel("代理服务器:", JLabel.RIGHT);
		label_2 = new JLabel("端口号:", JLabel.RIGHT);
		label_1.setToolTipText("http.proxyHost");
		label_2.setToolTipText("http.proxyPort");
		text_host = new JTextField();
		text_port = new JTextField(); //
		btn_confirm = new JButton("确定");
		btn_cancel = new JButton("取消");

		btn_confirm.setBackground(bgColor);
		btn_cancel.setBackground(bgColor);

		btn_confirm.addActionListener(this); // 注册动作监听器
		btn_cancel.addActionListener(this); // 注册动作监听器

		//设置字体
		checkBox.setOpaque(false); // 透明
		checkBox.setFocusable(false); //
		checkBox.setFont(font); //
		label_1.setFont(font); //
		label_2.setFont(font); //
		text_host.setFont(font); //
		text_port.setFont(font); //
		btn_confirm.setFont(font); //
		btn_cancel.setFont(font); //

		//设置坐标
		checkBox.setBounds(110, 15, 200, 20);
		label_1.setBounds(5, 45, 100, 20);
		text_host.setBounds(110, 45, 150, 20);
		label_2.setBounds(5, 75, 100, 20);
		text_port.setBounds(110, 75, 150, 20);
		btn_confirm.setBounds(100, 110, 60, 20);
		btn_cancel.setBounds(165, 110, 60, 20);

		//添加于panel
		panel.add(checkBox);
		panel.add(label_1);
		panel.add(text_host);
		panel.add(label_2);
		panel.add(text_port);
		panel.add(btn_confirm);
		panel.add(btn_cancel);

		this.getContentPane().add(panel);//
		//读入用户已有的配置
		try {
			// The path is the java.home property followed by a backslash-separated bin\prop.ini. A
			// missing file leaves the fields empty and the box unchecked, and a read error is
			// printed and ignored.
			String str_fileName = System.getProperty("java.home") + "\\bin\\prop.ini"; //
			File file = new File(str_fileName);
			if (file.exists()) {
				Properties prop = new Properties();
				try (FileInputStream fins = new FileInputStream(file)) {
					prop.load(fins); //
				}
				text_host.setText(prop.getProperty("http.proxyHost")); //
				text_port.setText(prop.getProperty("http.proxyPort")); //
				// Only the exact string "true" checks the box; any other value, or none, leaves it
				// unchecked.
				if ("true".equals(prop.getProperty("http.proxySet"))) {
					checkBox.setSelected(true);
				}
			}
		} catch (Exception ex) { //
			ex.printStackTrace(); //
		}
		//页面初始化
		this.setTitle("代理服务器设置");
		int li_width = 320;
		int li_height = 170;
		this.setSize(li_width, li_height);
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension dimension = toolkit.getScreenSize();
		// Centers the window on the screen, for example at 1920x1080 it gives x=(1920-320)/2=800
		// and y=(1080-170)/2=455.
		int li_x = (int) ((dimension.getWidth() - li_width) / 2);
		int li_y = (int) ((dimension.getHeight() - li_height) / 2);
		this.setLocation(li_x, li_y); //窗口位置
		this.setModal(true); //模式窗口
		this.setResizable(false); //不可变大小
		// Must stay last: showing a modal dialog blocks here until dispose, so any setup placed
		// after this line would run only after the user closes it.
		this.setVisible(true);
	}

	/**
	 * 点击“确定”
	 *
	 */
	private void onConfirm() {
		String str_host = text_host.getText(); //
		String str_port = text_port.getText(); //
		boolean isUseProxy = checkBox.isSelected();
		String str_fileName = System.getProperty("java.home") + "\\bin\\prop.ini"; //
		File file = new File(str_fileName);
		try {
			// An existing file is loaded first so that keys other than the three proxy keys are
			// kept when it is rewritten.
			if (file.exists()) {
				Properties prop = new Properties();
				try (FileInputStream fins = new FileInputStream(file)) {
					prop.load(fins); //
				}
				prop.put("http.proxySet", isUseProxy ? "true" : "false");
				prop.put("http.proxyHost", str_host); //
				prop.put("http.proxyPort", str_port); //
				try (FileOutputStream fout = new FileOutputStream(file, false)) {
					prop.store(fout, "Client User Props"); //写入
				}
			} else {
				Properties prop = new Properties();
				prop.put("http.proxySet", isUseProxy ? "true" : "false");
				prop.put("http.proxyHost", str_host); //
				prop.put("http.proxyPort", str_port); //
				try (FileOutputStream fout = new FileOutputStream(file, false)) {
					prop.store(fout, "Client User Props"); //写入
				}
			}
			// Reached only after a successful write. On an exception the dialog stays open and
			// shows the error class and message.
			this.dispose();
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, "设置发生异常,原因:" + ex.getClass() + ":" + ex.getMessage());
		}
	}

	/**
	 * 点击“取消”
	 *
	 */
	private void onCancel() {
		this.dispose();
	}

	/**
	 * 按钮事件
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btn_confirm) {
			onConfirm(); //
		} else if (e.getSource() == btn_cancel) {
			onCancel();
		}
	}
}

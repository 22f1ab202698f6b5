/*
 * Child process for the self-update test; it exits with 1 only if the login entry point returns
 * without ending the JVM.
 */
package cn.com.belsalin.applet;

import java.awt.Toolkit;

/**
 * 自动升级测试的子进程:java.home指向args[0],自动登录args[1],出现的对话框打印后关闭
 */
public class SelfUpdateChild {

	public static void main(String[] args) throws Exception {
		Toolkit.getDefaultToolkit();
		System.setProperty("java.home", args[0]);
		System.setProperty("AutoLogin", "Y");
		TestSupport.closeDialogs(System.out::println);
		WLTAppletLoginFrame.main(new String[] { args[1] });
		System.out.println("程序没有退出");
		System.exit(1);
	}
}

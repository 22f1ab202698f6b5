/*
 * Runs inside the thread group given to the constructor, creates a new AppContext there through
 * SunToolkit, then wakes every thread waiting on syncObject.
 */
package cn.com.belsalin.applet;

import sun.awt.AppContext;
import sun.awt.SunToolkit;

/**
 * 在Applet线程组中创建其自己的AppContext,创建完后通知等待者!
 */
class AppContextCreator extends Thread {

	Object syncObject = new Object(); //同步对象,调用者在其上等待
	AppContext appContext = null; //创建出的AppContext

	AppContextCreator(ThreadGroup group) {
		super(group, "AppContextCreator");
	}

	public void run() {
		appContext = SunToolkit.createNewAppContext(); //在本线程组中创建
		synchronized (syncObject) {
			syncObject.notifyAll(); //通知等待者
		}
	}
}

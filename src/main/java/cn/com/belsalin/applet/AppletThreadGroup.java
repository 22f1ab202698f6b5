/*
 * A named ThreadGroup subtype; the tests check that a loader's thread group is one of these.
 */
package cn.com.belsalin.applet;

/**
 * 一个Applet所有线程所在的线程组!
 */
public class AppletThreadGroup extends ThreadGroup {

	public AppletThreadGroup(String name) {
		super(name);
	}
}

package cn.com.belsalin.applet;

import java.util.EventListener;

/**
 * Applet的处理事件!
 */

public interface AppletListener extends EventListener {
	/**
	 * 状态发生改变
	 */
	public void appletStateChanged(AppletEvent e);
}

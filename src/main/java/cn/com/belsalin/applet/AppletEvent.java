/*
 * A plain EventObject subclass that carries only its source.
 */
package cn.com.belsalin.applet;

import java.util.EventObject;

/**
 * Applet的事件对象!
 */
public class AppletEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public AppletEvent(Object source) {
		super(source);
	}
}

/*
 * Carries the page HTML, real URL and applet parameter table returned by WLTAppletUtil.doLogin to
 * the WLTAppletMainFrame constructor.
 */
package cn.com.belsalin.applet;

import java.util.Hashtable;

/**
 * 客户端登录后的返回值对象
 */
public class WLTAppletLoginVO {

	private String htmlText; //html文本值

	private String realUrl; //真实Url

	/**
	 * A raw Hashtable, passed unchanged as the third argument of the main frame constructor.
	 */
	private Hashtable parameterMap; //Applet参数

	public String getHtmlText() {
		return htmlText;
	}

	public void setHtmlText(String htmlText) {
		this.htmlText = htmlText;
	}

	public String getRealUrl() {
		return realUrl;
	}

	public void setRealUrl(String realUrl) {
		this.realUrl = realUrl;
	}

	public Hashtable getParameterMap() {
		return parameterMap;
	}

	public void setParameterMap(Hashtable parameterMap) {
		this.parameterMap = parameterMap;
	}

}

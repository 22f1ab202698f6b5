/*
 * A serializable bean that only stores what describes one request, with plain getters and setters
 * and no checks. Its string fields start as null and the connection time starts as 0.
 */
package cn.com.jalredor.wlappletloader.to;

import java.io.Serializable;

/**
 * 请求对象
 *
 */
public class RequestVO implements Serializable {

	private static final long serialVersionUID = 5239874211602954467L;

	private String requestType = null; //业务类型,如download_package

	private String clientIP = null; //客户端IP

	private String classname = null; //当前类名

	private String packagename = null; //当前包名

	/**
	 * A plain int whose unit this class does not fix, so whoever sets it and whoever reads it must
	 * agree on the unit.
	 */
	private int connTime = 0; //建连接用了多少时间

	public RequestVO() {

	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public int getConnTime() {
		return connTime;
	}

	public void setConnTime(int connTime) {
		this.connTime = connTime;
	}

}

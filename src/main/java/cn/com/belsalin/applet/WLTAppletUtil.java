/*
 * Logs a desktop client into a web server. It strips the login URL to its base, records http or
 * https in the "transpro" system property, merges query and caller parameters, then asks the
 * server for a cluster node (IP, port and versions) and requests that node's login page. The
 * Applet block of the returned HTML is parsed as XML, and every NAME/VALUE pair becomes both a map
 * entry and a JVM system property. System properties are the shared state: setTransPro must run
 * before parseInitUrl and every connection helper, and parseInitUrl must run before getAVersion.
 * When the server reports a newer client version, the jar in the JRE's lib/ext folder is replaced
 * and the JVM exits.
 */
package cn.com.belsalin.applet;

import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WLTAppletUtil {

	/**
	 * Compared as a plain string with the version the server reports in dealAsCluster. A server
	 * string that sorts after this one triggers the jar download and exit, so the format must sort
	 * in release order.
	 */
	public static String APPLETVIEWER_VERSION = "2013-05-01"; //本小程序版本号
	
	/**
	 * Applied to the dialog labels built by getLabel and dealAsCluster so the Chinese message text
	 * renders.
	 */
	private Font font = new Font("宋体", Font.PLAIN, 12);
	
	/**
	 * timeFormat and currDate are reused by getCurrTime on every call instead of being allocated
	 * per log line.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.SIMPLIFIED_CHINESE);
	private Date currDate = new Date();
	
	/**
	 * 得到URL
	 * @param _url
	 * @return
	 */
	public String getUrl(String _url) {
		// Only a '?' after position 0 counts; a URL that starts with '?' or has none comes back
		// unchanged.
		if (_url.indexOf("?") > 0) {
			return _url.substring(0, _url.indexOf("?"));
		} else {
			return _url;
		}
	}
	
	/**
	 * 根据Url判断传输协议是否是https
	 * @param _url
	 */
	public void setTransPro(String _url) {
		// The prefix test is case-sensitive. The value lives in a JVM-wide property read by
		// getTransPortProtocol, parseInitUrl and every connection helper, so it must be set before
		// any of them run.
		if (_url.startsWith("https")) {
			System.setProperty("transpro", "https");
		} else {
			System.setProperty("transpro", "http");
		}
	}
	
	/**
	 * HTTPS连接时的的证书授权！！！
	 * @throws Exception 
	 */
	public void setSSLContext(URLConnection conn) throws Exception {
		// Called only when getTransPortProtocol returns https. The casts below need an
		// HttpsURLConnection, which the URLs built here yield because they take their scheme from
		// that same value.
		SSLContext sc = SSLContext.getInstance("SSL");
		
		//使用平台默认的证书校验...
		sc.init(null, null, new SecureRandom());

		((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
		((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
	}
	
	
	
	/**
	 * 从URL中得到参数Map，请用LinkedHashMap,否则参数顺序在HashMap中会紊乱！！！
	 * @param _url
	 * @return
	 */
	public HashMap getUrlParMap(String _url) {
		LinkedHashMap returnMap = new LinkedHashMap(); //必须用LinkedHashMap，否则参数还是无序的！！！
		// Example: "base?a=1&b=&=2&&c" yields {a=1, b=} in that order. "=2" is dropped because its
		// '=' sits at position 0, "c" has no '=', and split skips the empty piece between "&&".
		// Values are not URL-decoded, and a repeated key overwrites the value but keeps its first
		// position.
		if (_url.indexOf("?") > 0) {
			String str_pars = _url.substring(_url.indexOf("?") + 1, _url.length()); //得到参数字符串...
			String[] str_par_items = split(str_pars, "&"); //所有分解出来的参数条目...
			for (int i = 0; i < str_par_items.length; i++) {
				int li_pos = str_par_items[i].indexOf("="); //得到等号！
				if (li_pos > 0) {
					String str_itemKey = str_par_items[i].substring(0, li_pos);
					String str_itemValue = str_par_items[i].substring(li_pos + 1, str_par_items[i].length());
					returnMap.put(str_itemKey, str_itemValue);
				}
			}
			return returnMap;
		} else {
			return returnMap;
		}
	}
	
	/**
	 * 登录时调用...
	 * @param _url
	 * @param _appendParMap
	 * @param _parentFrame
	 * @return
	 */
	public WLTAppletLoginVO doLogin(String _url, HashMap _appendParMap, JFrame _parentFrame) {
		// Only when the AutoLogin property is Y does the bracketed URL appear in the error dialogs
		// below.
		String str_addr = "";
		if ("Y".equalsIgnoreCase(System.getProperty("AutoLogin"))) {
			str_addr = "[" + _url + "]";
		}
		
		try {
			// Runs first so any proxy settings from the file are already system properties when
			// the first connection opens.
			loadClientHttpProxy(); //从文件中读取代理服务器信息!!!
			
			//先验证并处理基本Url地址...
			String str_trimUrl = getUrl(_url); //截掉问号后面的参数..
			// Must come before dealAsCluster, because parseInitUrl picks its default port from
			// this property and every URL built later takes its scheme from it.
			setTransPro(str_trimUrl); //判断Url地址是https协议还是http协议
			System.out.println("[" + getCurrTime() + "]解析后的不带参数的Url=[" + str_trimUrl + "]");
			
			HashMap urlParMap = getUrlParMap(_url); //从传入的Url中解析出参数字典...
			
			//非常关键...允许追加参数(如logintype=bsform/desktop)
			urlParMap.putAll(_appendParMap); //将URL解析出来的参数与调用者补充进来的参数...
			// Caller-supplied entries replace URL entries with the same key, and this put
			// overrides both, so the server always sees the protocol actually in use.
			urlParMap.put("transpro", getTransPortProtocol()); //将协议是http还是https拼进去！！
			
			System.out.println("[" + getCurrTime() + "]解析Url及补充后的所有参数清单:"); //取出所有的参数..
			String[] str_keys = (String[]) urlParMap.keySet().toArray(new String[0]); //取出所有的参数..
			for (int i = 0; i < str_keys.length; i++) {
				System.out.println("[" + str_keys[i] + "]=[" + urlParMap.get(str_keys[i]) + "]");
			}
			
			//将Url地址拆散再拼装后进行集群重定向
			String[] str_clusterUrl = dealAsCluster(str_trimUrl, urlParMap, _parentFrame);
			String str_realCallIPPort = str_clusterUrl[0];
			String str_realUrl = str_clusterUrl[1];
			
			//正式请求...开始登录
			String str_text = getDeskTopTypeURLHtml(str_realCallIPPort, str_realUrl, urlParMap); //返回html
			
			//解析Applet上的所有参数,并返回成Hashtable,因为系统变量System.setProperty已处理了,所以这里客户端无须再处理了...
			Hashtable ht_pars = parseHtmlContent(str_text);
			
			//由返回的参数决定是否客户端继续处理....
			if ("desktop".equals(_appendParMap.get("logintype")) && "Y".equalsIgnoreCase((String) ht_pars.get("isCloseDefaultLogin"))) {
				//如果是Desktop登录体，而且传回的参数中有isCloseDefaultLogin=Y,则用默认浏览器打开正常路径...
				Runtime.getRuntime().exec("explorer.exe " + str_trimUrl);
				// Null tells the caller that no login window follows, since the base URL was
				// handed to an external program.
				return null;
			} else {
				// The VO carries the raw HTML, the final node URL and the parsed parameters, which
				// parseHtmlContent has also already stored as system properties.
				WLTAppletLoginVO returnVO = new WLTAppletLoginVO();
				returnVO.setHtmlText(str_text); //html
				returnVO.setRealUrl(str_realUrl); //最终重定到的真实地址
				returnVO.setParameterMap(ht_pars);
				return returnVO;
			}
			
		} catch (ConnectException ex) {
			// ConnectException and SocketTimeoutException are subclasses of IOException, so they
			// must stay ahead of its catch to get the network-down message. Any other IOException
			// means the network works but this address failed. Every failure shows a dialog and
			// returns null.
			ex.printStackTrace();
			JOptionPane.showMessageDialog(_parentFrame, getLabel("网络不通" + str_addr + ",请与系统管理员联系！"), "提示", JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (SocketTimeoutException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(_parentFrame, getLabel("网络不通" + str_addr + ",请与系统管理员联系！"), "提示", JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (IOException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(_parentFrame, getLabel("网络正常,但该网址" + str_addr + "连接不上,请确认网址是否正确！"), "提示", JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(_parentFrame, getLabel("发生异常:" + ex.getMessage() + ",请确认地址" + str_addr + "是否输入正确！"), "提示", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	/**
	 * Wraps the message in a label so JOptionPane shows it in the instance font.
	 */
	private JLabel getLabel(String _text) {
		JLabel label = new JLabel(_text);
		label.setFont(font);
		return label;
	}
	
	/**
	 * 解析初始化URL,如http://10.0.10.10:8080/pms/login
	 * @param _urlstr
	 * @return 如http://10.0.10.10:8080/pms/login可以解析成{'ip':'10.0.10.10','port':8080,'context':'pms','prefix':'http://10.0.10.10','subfix':'pms/login'}
	 */
	public HashMap parseInitUrl(String _urlstr) {
		// "://" and "@||" have the same length, so indexes found in the converted string also hold
		// in the original. The swap only hides the scheme's colon from the port search below.
		String str_convertstr = _urlstr.replaceAll("://", "@||"); //把冒号变成别的一个，防止后面对冒号的处理产生冲突
		
		String str_ip = null; //IP地址...
		// The default becomes 443 only if setTransPro has already stored https.
		int li_port = 80;  //端口,默认是80...
		if ("https".equals(System.getProperty("transpro"))) { //如果是HTTPS...
			li_port = 443; //如果是https协议可能是另一个端口...
		}
		String str_context = null;
		
		int li_pos = str_convertstr.indexOf(":");
		
		String str_prefix = null;
		String str_subfix = null;
		if (li_pos > 0) { //说明指定了端口
			str_ip = str_convertstr.substring(str_convertstr.indexOf("@||") + 3, li_pos); //IP地址
			str_prefix = _urlstr.substring(0, li_pos); //截取前面的协议及主机部分
			
			String str_remain = _urlstr.substring(li_pos + 1, _urlstr.length()); //剩下的
			String str_port = str_remain.substring(0, str_remain.indexOf("/")); //端口
			li_port = Integer.parseInt(str_port);
			
			str_subfix = str_remain.substring(str_remain.indexOf("/") + 1, str_remain.length()); //得到/后面的内容...
			str_context = str_subfix.substring(0, str_subfix.indexOf("/"));
		} else {
			str_ip = str_convertstr.substring(str_convertstr.indexOf("@||") + 3, str_convertstr.indexOf("/"));
			
			int li_pos_2 = str_convertstr.indexOf("/");
			str_prefix = _urlstr.substring(0, li_pos_2); //截取前面的协议及主机部分
			str_subfix = _urlstr.substring(li_pos_2 + 1, _urlstr.length()); //得到/后面的内容...
			str_context = str_subfix.substring(0, str_subfix.indexOf("/"));
		}
		
		HashMap returnMap = new HashMap();
		returnMap.put("ip", str_ip);
		returnMap.put("port", new Integer(li_port));
		returnMap.put("context", str_context);
		returnMap.put("prefix", str_prefix);
		returnMap.put("subfix", str_subfix); //主要看这个 如127.0.0.1:8080/pms/login与127.0.0.1:8080/portal/login一定要分开!!!
		
		// These properties feed getAVersion and the jar download URL, so parseInitUrl must run
		// before either.
		System.setProperty("InitInputIP", str_ip); //把客户输入的作为初始化进去...
		System.setProperty("InitInputPort", "" + li_port); //把客户输入的作为初始化进去...
		System.setProperty("InitInputContext", str_context); //把客户输入的作为初始化进去...
		
		return returnMap;
	}	
	
	/**
	 * 按照集群处理！！！
	 * @param _url
	 * @param _allParMap
	 * @param _frame 上级窗口
	 * @return
	 */
	public String[] dealAsCluster(String _url, HashMap _allParMap, JFrame _frame) throws Exception{
		String str_realIP = null; //最终的IP
		String str_realPort = null; //最终的Port
		String str_realUrl = null; //最终的URL
		
		HashMap initUrlMap = parseInitUrl(_url); //将Url字符串解析将参数!!里面有IP,端口,context等,如果是集群则IP会变成新的IP!!!后面端口也可能会变!!!
		String str_inputIP = (String) initUrlMap.get("ip"); //客户在浏览器中输入的IP地址
		String str_inputPort = "" + initUrlMap.get("port"); //客户在浏览器中输入的Port端口...
		
		String str_aversion = null;
		
		// isdir=Y skips the cluster probe and uses the typed address directly.
		if (_allParMap.containsKey("isdir") && "Y".equals(_allParMap.get("isdir"))) {
			str_realUrl = _url; //url不变...还用传递的URL
			str_realIP = str_inputIP; //地址等于传入的..
			str_realPort = str_inputPort; //端口等于传入的..
			
			str_aversion = getAVersion();   //不做集群计算,直接向输入的地址查询小程序版本号
			
			System.out.println("[" + getCurrTime() + "]因为指定了isdir=Y,故不进行集群判断,而直接访问URL=[" + str_realUrl + "]");
		} else {
			String[] str_firstGetClusterInfo = getClusterInfo(initUrlMap); //取出集群后的新的IP及Port
			str_realUrl = str_firstGetClusterInfo[0]; //集群后新的URL
			str_realIP = str_firstGetClusterInfo[1]; //集群计算后新的IP地址
			str_realPort = str_firstGetClusterInfo[2]; //集群计算后新的Port端口
			str_aversion = str_firstGetClusterInfo[3]; //服务器端的小程序版本号...
			
			System.out.println("[" + getCurrTime() + "]第一次请求集群计算成功,得到重定向的URL=[" + str_realUrl + "]");
		}
		
		// Lexicographic String comparison: a negative result means the server's string sorts after
		// the local one. A null from getAVersion or from the reply fields skips the upgrade.
		int li_compare = str_aversion == null ? 0 : APPLETVIEWER_VERSION.compareTo(str_aversion); //比较...客户端的版本和服务器端版本...取不到服务器端版本时不升级
		if (li_compare < 0) {
			//下载最新的Jar文件,并退出系统!!!
			downLoadExtAppletViewJar(getTransPortProtocol() + "://" + str_realIP + ":" + str_realPort + "/" + System.getProperty("InitInputContext") + "/DownLoadFileServlet?filename=/WEB-INF/lib/wltappletviewer.jar&iscachefile=Y");
			JLabel label = new JLabel("发现新版本[" + str_aversion + "],系统已自动完成升级,请重新登录!");
			label.setFont(font);
			JOptionPane.showMessageDialog(_frame, label);
			System.exit(0);
		}

		// Element 0 becomes the clrequestip parameter; element 1 is the URL that is actually
		// requested.
		return new String[] {
				str_realIP + ":" + str_realPort, //真正要请求的IP+端口...
				str_realUrl
		};
	}

	/**
	 * 取得集群信息,接收的参数如127.0.0.1,8080,simms
	 * @param _initInputParseMap
	 * @return 返回的是重定向后的新URL,新IP及新Port,以及服务器端的小程序版本号...
	 */
	private String[] getClusterInfo(HashMap _initInputParseMap) throws Exception{
		String str_inputIP = (String) _initInputParseMap.get("ip"); //客户输入的IP
		// Unboxing is safe here because parseInitUrl always stores an Integer under "port".
		int li_inputPort = (Integer) _initInputParseMap.get("port"); //客户输入的Port
		String str_context = (String) _initInputParseMap.get("context"); //客户输入的context，即上下文
		String str_subfix = (String) _initInputParseMap.get("subfix"); //客户输入的端口后面的路径

		// The reply fields after split are: [0] port, [1] server version, [2] client applet
		// version, and optionally [3] the IP to use. split drops blank pieces, so every field must
		// be non-blank to keep its position.
		String[] str_clusterInfo = getClusterPort(str_inputIP, li_inputPort, str_context); //取得集群服务中**最终的**的具体IP及Port
		if (str_clusterInfo == null) { //如果都无法获得,说明服务器连不上...
			throw new Exception("地址连接不上");
		}

		String str_newIP = str_inputIP; //取得集群后新的IP...
		// A reply with fewer than four fields keeps the typed host.
		if (str_clusterInfo.length >= 4) {
			str_newIP = str_clusterInfo[3]; //服务器返回了IP地址时,使用返回的IP地址
		}

		String str_newPort = str_clusterInfo[0]; //取得集群后新的Port
		String str_serverVersion = str_clusterInfo[1]; //服务器版本号
		String str_serverClientVersion = str_clusterInfo[2]; //服务器端的小程序版本号

		System.setProperty("EnterServerVersion", str_serverVersion); //在客户端设置版本号...
		
		// subfix holds everything after the original port, e.g. "app/login", so only the host and
		// port change.
		String str_newurl = getTransPortProtocol() + "://" + str_newIP + ":" + str_newPort + "/" + str_subfix; //拼装新的服务器地址
		return new String[] { str_newurl, str_newIP, str_newPort, str_serverClientVersion};
	}
	
	/**
	 * 得到用访问Desktop型URL的Html.
	 * @param _newIPPort
	 * @param _newURL
	 * @param _allParMap
	 * @return
	 */
	public String getDeskTopTypeURLHtml(String _newIPPort, String _newURL, HashMap _allParMap) throws Exception {
		// This put changes the caller's map, so clrequestip stays in urlParMap after the call.
		if (_newIPPort != null) {
			_allParMap.put("clrequestip", _newIPPort); //请求的IP+端口...
		}

		StringBuilder sb_pars = new StringBuilder("");
		// Keys and values must all be Strings, since the array cast and the value cast assume it;
		// URLEncoder.encode also fails on a null value. Only values are encoded, and keys are
		// appended as they are, in the map's iteration order.
		if (_allParMap != null && _allParMap.size() > 0) {
			sb_pars.append("?"); //加个问号...
			String[] str_keys = (String[]) _allParMap.keySet().toArray(new String[0]);
			for (int i = 0; i < str_keys.length; i++) {
				String str_value = (String) _allParMap.get(str_keys[i]);
				str_value = URLEncoder.encode(str_value, "UTF-8"); //这个就是进行UTF-8转码!!!
				sb_pars.append(str_keys[i] + "=" + str_value);
				if (i != str_keys.length - 1) {
					sb_pars.append("&"); //最后一个参数不加...
				}
			}
		}
		// Example: {a=1 2, clrequestip=srv:8080} appends "?a=1+2&clrequestip=srv%3A8080".
		return getUrlHtml(_newURL + sb_pars.toString());
	}
	
	/**
	 * 解析返回的Html文本
	 * @param _htmlContent
	 * @return
	 */
	public Hashtable parseHtmlContent(String _htmlContent) throws Exception { //解析HTML...
		System.out.println("[" + getCurrTime() + "]实际返回的HTML(系统将对其进行解析):\r\n"  + _htmlContent.trim());

		long ll_1 = System.currentTimeMillis();
		String str_text = _htmlContent;
		String str_xmlelement_begin = "<Applet";
		String str_xmlelement_end = "</Applet>";

		// 找到头尾...
		int li_pos_begin = str_text.indexOf(str_xmlelement_begin);
		// Takes the first "<Applet" and the first "</Applet>". Matching is case-sensitive, and
		// text outside the block is ignored.
		int li_pos_end = str_text.indexOf(str_xmlelement_end);
		if (li_pos_begin < 0 || li_pos_end < 0) { //如果没有相关的定义
			throw new Exception("返回的html中没有定义标签\"" + str_xmlelement_begin + ">..." + str_xmlelement_end + "\"");
		}

		// 得到APPLET的文本...
		String str_applettext = str_text.substring(li_pos_begin, li_pos_end + str_xmlelement_end.length());

		// 解析并赋值...
		String str_xml = "<?xml version=\"1.0\" encoding=\"GBK\"?>\r\n" + str_applettext;

		// With the prefix added, the block must be well-formed XML; a parse failure propagates to
		// doLogin's generic error dialog.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// setFeature throws if the parser lacks this feature, which also ends the login.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //不允许DTD,防止外部实体

		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(str_xml)));

		// "*" returns every descendant element of the Applet root in document order, at any depth.
		// The root element itself is not included.
		NodeList list = doc.getDocumentElement().getElementsByTagName("*");

		Hashtable ht_pars = new Hashtable();
		for (int i = 0; i < list.getLength(); i++) {
			Element childNode = (Element) list.item(i);
			// DOM getAttribute returns an empty string when the attribute is absent, so an element
			// without NAME is stored under the key "". A repeated NAME overwrites the earlier
			// value, and attribute names match case-sensitively.
			String str_name = childNode.getAttribute("NAME");
			String str_value = childNode.getAttribute("VALUE");

			// The literal text "null" is normalised to an empty value as well.
			if (str_value == null || str_value.equals("null")) {
				str_value = ""; //设置空
			}
			
			ht_pars.put(str_name, str_value);
			
			if (str_name != null && str_value != null) {
				if (str_value != null) {
					// Each pair also becomes a JVM-wide system property, overwriting any existing
					// property of that name, including ones loaded from prop.ini.
					System.setProperty(str_name, str_value); //把属性全部赋值给客户端系统变量System<Property>中...
				} else {
					System.setProperty(str_name, ""); //设置为空!
				}
			}
		}

		long ll_2 = System.currentTimeMillis();
		System.out.println("[" + getCurrTime() + "]解析html结束,耗时[" + (ll_2 - ll_1) + "],并自动将所有参数赋值给了客户端的System.Property!!");
		return ht_pars;
	}
	
	/**
	 * 得到客户端小程序版本号,该值应从服务器端得到! !
	 * @return
	 */
	public String getAVersion() {
		// Relies on InitInputIP, InitInputPort and InitInputContext from parseInitUrl. Returns the
		// whole response text, or null when the request fails.
		String str_url = getTransPortProtocol() + "://" + System.getProperty("InitInputIP") + ":" + System.getProperty("InitInputPort") + "/" + System.getProperty("InitInputContext") + "/login?logintype=getAVersion";
		return getUrlReturnText(str_url); //得到版本号!!!
	}

	
	/**
	 * 下载Viewer的Jar包!
	 * @param _url
	 */
	private void downLoadExtAppletViewJar(String _url) throws Exception {
		FileOutputStream fout = null;
		try {
			long ll_down_begintime = System.currentTimeMillis();
			URLConnection conn = new URL(_url).openConnection();
			if ("https".equals(getTransPortProtocol())) {
				setSSLContext(conn); //设置SSL
			}

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// A zero timeout means waiting indefinitely for both the connect and the read.
			conn.setConnectTimeout(0);
			conn.setReadTimeout(0);

			InputStream ins = conn.getInputStream();
			byte[] bytes = getByteFromInputStream(ins);
			// The whole body is buffered before the file is opened, so a failed read leaves the
			// existing jar in place.
			if (bytes == null) { //读取中断时不去覆盖原有的Jar
				throw new IOException("下载文件[" + _url + "]时读取中断");
			}

			//写到目的目录里...
			String str_dir = System.getProperty("java.home").replace('\\', '/') + "/lib/ext";
			File file_dir = new File(str_dir);
			if (!file_dir.exists()) {
				file_dir.mkdirs();
			}
			
			String str_fileName = str_dir + "/wltappletviewer.jar";
			// Opening with append=false truncates and overwrites any earlier jar of this name.
			fout = new FileOutputStream(new File(str_fileName), false);
			fout.write(bytes); //写入本地..
			
			long ll_down_endtime = System.currentTimeMillis();
			System.out.println("[" + getCurrTime() + "]下载文件[" + str_fileName + "]并写入本地Jre的\\lib\\ext目录下成功,共耗时[" + (ll_down_endtime - ll_down_begintime) + "]");
		} catch (Exception ex) {
			// The exception is rethrown unchanged; the finally block only closes the output.
			throw ex;
		} finally {
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (Exception exx) {
				exx.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 直接在Java中维护用户系统默认变量值,写在这里不用写在启动的cmd文件中了！！！
	 */
	public static void infuseClientSysProp() {
		// Static, so it can run before any instance exists. "on-the-spot" makes AWT input methods
		// compose text inside the focused component.
		System.setProperty("java.awt.im.style", "on-the-spot"); //支持输入法的直接光标上输入...会自动定位,很方便的...
		
		System.setProperty("JVMSITE", "CLIENT"); //标识运行在客户端
		System.setProperty("WORKMODEL", "RUN");
	}
	
	
	/**
	 * 从一个输入流中读取二进制字节...
	 * @param _inputstream
	 * @return
	 */
	private byte[] getByteFromInputStream(InputStream _inputstream) {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			// Reads in 2 KB chunks until read returns -1, so the result holds the whole stream.
			byte[] buf = new byte[2048]; // 2K的缓存...
			int len = -1; //一次读的长度..
			while ((len = _inputstream.read(buf)) != -1) {
				baos.write(buf, 0, len); //每读一段数据就写至缓存
			}
			byte[] byteCodes = baos.toByteArray(); // 读写完毕后,将写至ByteArrayOutputStream中的字节全部转出成字节数组
			return byteCodes;
		} catch (Exception ex) {
			// Any read failure returns null, which downLoadExtAppletViewJar treats as an
			// interrupted download.
			ex.printStackTrace();
			return null;
		} finally {
			try {
				// The input stream is always closed here, so callers must not read it afterwards.
				_inputstream.close();
				baos.close();
			} catch (Exception exx) {
				exx.printStackTrace();
			}
		}
	}

	
	/**
	 * 拿两个IP地址及两个端口号来测试，看能否连通!
	 * @param _ip
	 * @param _port
	 * @param _context
	 * @return
	 */
	private String[] getClusterPort(String _ip, int _port, String _context) { //判断IP或者端口能连通
		// For an IP ending in ".65" the tail is "65". For a host name the tail is its last label,
		// which is not numeric, so the else branch runs.
		String str_ip_tail = _ip.substring(_ip.lastIndexOf(".") + 1, _ip.length()); //尾号.后面的IP地址
		boolean isNumber = isNumber(str_ip_tail); //是否是个有效的尾号！
		if (isNumber) { //如果是有效的尾号..
			String str_ip_head = _ip.substring(0, _ip.lastIndexOf(".")); //前部分..
			int li_ip_tail = Integer.parseInt(str_ip_tail); //尾号变成了整型！！
			// 先匹配IP地址再匹配端口号...
			for (int i = 0; i < 2; i++) { //最多两个IP地址！，尾号靠前的排前，如192.168.0.65+i后，i=0,1
				String str_newIP = str_ip_head + "." + (li_ip_tail + i); //得到新的IP地址！
				for (int j = 0; j < 2; j++) { //依次尝试原端口及原端口+1
					int li_newPort = _port + j; //得到新的端口号！
					// inputip always reports the typed address and port, not the pair being
					// probed.
					String str_newUrl = getTransPortProtocol() + "://" + str_newIP + ":" + li_newPort + "/" + _context + "/login?logintype=getClusterPort&inputip=" + _ip + ":" + _port;
					System.out.println("[" + getCurrTime() + "]第一次请求集群计算URL=[" + str_newUrl + "]"); //测试时用!!!
					// Null means this probe failed and the loop moves on. Any non-null reply, even
					// an empty one, stops the search.
					String str_returnPort = getUrlReturnText(str_newUrl);
					if (str_returnPort != null) {
						return split(str_returnPort, ","); //返回数组！！！
					}
				}
			}
			// Null after all four probes fail; getClusterInfo turns it into an exception.
			return null; //本地址连不通！！！
		} else { //如果根本不是数字!!!即纯域名
			// A host name gets only the two port probes.
			for (int j = 0; j < 2; j++) { //依次尝试原端口及原端口+1
				int li_newPort = _port + j; //得到新的端口号！
				String str_newUrl = getTransPortProtocol() + "://" + _ip + ":" + li_newPort + "/" + _context + "/login?logintype=getClusterPort&inputip=" + _ip + ":" + _port;
				System.out.println("[" + getCurrTime() + "]第一次请求集群计算URL=[" + str_newUrl + "]"); //测试时用!!!				
				String str_returnPort = getUrlReturnText(str_newUrl);
				if (str_returnPort != null) {
					return split(str_returnPort, ","); //返回数组！！！
				}
			}
			return null; //本地址连不通！！！
		}
	}

	
	/**
	 * Only ASCII digits count, and the empty string returns false.
	 */
	private boolean isNumber(String _str) {
		for (int i = 0; i < _str.length(); i++) {
			char itemChar = _str.charAt(i);
			if (!(itemChar == '0' || itemChar == '1' || itemChar == '2' || itemChar == '3' || itemChar == '4' || itemChar == '5' || itemChar == '6' || itemChar == '7' || itemChar == '8' || itemChar == '9')) {
				return false; //有一个不是数字就不是尾号
			}
		}
		return _str.length() > 0;
	}

	/**
	 * Failures are printed and return null instead of throwing, which lets getClusterPort try its
	 * next address.
	 */
	private String getUrlReturnText(String _url) { //拼装URL通讯得到返回的String
		try {
			URLConnection conn = new URL(_url).openConnection();
			if ("https".equals(getTransPortProtocol())) {
				setSSLContext(conn); //设置SSL
			}
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(0);
			conn.setReadTimeout(0);
			conn.setRequestProperty("Content-type", "text/plain");

			InputStream inStream = conn.getInputStream();
			
			StringBuffer sb_html = new StringBuffer();
			// Lines are joined with no separator, so a multi-line reply becomes one string. The
			// reader uses the platform default charset.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(inStream))) {
				String str = null;
				while ((str = in.readLine()) != null) {
					sb_html.append(str);
				}
			}
			return sb_html.toString();
		} catch (Exception ex) {
			System.err.println("连接[" + _url + "]时发生异常如下:");
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 再次请求获得返回的Html文本!!!
	 * @param _url
	 * @return
	 */
	private String getUrlHtml(String _url) throws Exception { //回服务器请求(GET),并返回Html文本
		// Unlike getUrlReturnText, errors propagate so doLogin can choose its dialog. Line breaks
		// are kept as CRLF for parseHtmlContent.
		System.out.println("[" + getCurrTime() + "]第二次请求应用的实际URL=[" + _url + "],可以将该地址拷贝到浏览器中进行访问测试!");
		URLConnection conn = new URL(_url).openConnection();
		if ("https".equals(getTransPortProtocol())) {
			setSSLContext(conn); //设置SSL
		}

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setConnectTimeout(0);
		conn.setReadTimeout(0);
		conn.setRequestProperty("Content-type", "text/html");

		InputStream inStream = conn.getInputStream(); // 只要下面接收（读流）一执行,以前的属性就锁死了
		
		StringBuffer sb_html = new StringBuffer();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(inStream))) {
			String str = null;
			while ((str = in.readLine()) != null) {
				sb_html.append(str + "\r\n"); //附加换行...因为要去解析Applet模块...
			}
		}
		return sb_html.toString();
	}
	
	/**
	 * 拆分字符串...
	 * @param _par
	 * @param _separator
	 * @return
	 */
	public String[] split(String _par, String _separator) { //拆分字符串
		// Examples: null gives null, "  " gives an empty array, and "a" gives ["a"]. "a,,b, "
		// split by "," gives ["a","b"] because blank pieces are skipped; kept pieces are not
		// trimmed.
		if (_par == null) {
			return null;
		}
		if (_par.trim().equals("")) {
			return new String[0];
		}
		if (_par.indexOf(_separator) < 0) { //如果没有该分隔符...
			return new String[] { _par }; //直接返回本身..
		}
		ArrayList al_temp = new ArrayList(); //临时列表...
		
		String str_1 = null;
		String str_remain = _par;
		
		int li_pos = str_remain.indexOf(_separator);
		while (li_pos >= 0) {
			str_1 = str_remain.substring(0, li_pos);
			if (str_1 != null && !str_1.trim().equals("")) {
				al_temp.add(str_1); //加入!
			}
			// Skips the whole separator length, so multi-character separators work.
			str_remain = str_remain.substring(li_pos + _separator.length(), str_remain.length());

			li_pos = str_remain.indexOf(_separator);
		}

		if (str_remain != null && !str_remain.trim().equals("")) {
			al_temp.add(str_remain); //加入!
		}
		return (String[]) al_temp.toArray(new String[0]);
	}

	/**
	 * 重新设置jre\bin路径下的WebPushClient.Cmd文件最后的URL地址,下次启动客户端变成了直接启动访问最新的URL了!
	 * @param _newurl
	 */
	public void writeBackToCmdFile(String _newurl) {
		PrintWriter pfw = null;
		try {
			long ll_1 = System.currentTimeMillis();
			// The file is rewritten only if it exists and contains the login frame class name
			// after position 0.
			String str_filepath = System.getProperty("java.home").replace('\\', '/') + "/bin/WebPushClient.cmd";
			File file = new File(str_filepath);
			if (file.exists()) {  //如果存在该BAT文件
				byte[] bytes = new byte[(int) file.length()]; //先读内容！！！
				try (BufferedInputStream bfin = new BufferedInputStream(new FileInputStream(file))) {
					bfin.read(bytes); //一次读完...
				}
				String str_oldurl = new String(bytes, "GBK"); //中文极易乱码,要用如GBK

				String str_className = "cn.com.belsalin.applet.WLTAppletLoginFrame"; //类名

				int li_pos = str_oldurl.indexOf(str_className);
				if (li_pos > 0) {
					String str_prefix = str_oldurl.substring(0, li_pos); //得到类名前的字符串
					String str_subfix = str_oldurl.substring(li_pos + str_className.length(), str_oldurl.length()); //类名后的部分不要了，因为可能是旧的URL地址
					if (str_subfix != null && !str_subfix.trim().equals(_newurl)) { //如果与新URL地址不同,则回写新地址
						// append=false truncates the file, so any old text after the class name is
						// dropped.
						pfw = new PrintWriter(new FileOutputStream(file, false));
						String str_newCmd = str_prefix + str_className + " " + _newurl;
						pfw.println(str_newCmd);
						long ll_2 = System.currentTimeMillis();
						System.out.println("[" + getCurrTime() + "]回写批WebPushClient.cmd成功,新地址是[" + _newurl + "],耗时[" + (ll_2 - ll_1) + "]");
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (pfw != null) {
				pfw.close();
			}
		}
	}

	/**
	 * 从文本文件中加载系统属性...
	 */
	private void loadClientHttpProxy() {
		// A missing file is only logged, and other failures are printed, so login continues
		// without these settings.
		String str_fileName = System.getProperty("java.home") + "\\bin\\prop.ini";
		try {
			File file = new File(str_fileName);
			if (file.exists()) {
				Properties prop = new Properties();
				try (FileInputStream fins = new FileInputStream(file)) {
					prop.load(fins);
				}

				String[] str_keys = prop.keySet().toArray(new String[0]);
				StringBuilder sb_text = new StringBuilder();
				for (int i = 0; i < str_keys.length; i++) {
					String str_value = prop.getProperty(str_keys[i]);
					// Blank values are skipped so they cannot clear a property; non-blank values
					// overwrite any existing one.
					if (str_value != null && !str_value.trim().equals("")) { //如果不是空值！！！
						System.setProperty(str_keys[i], str_value);
						sb_text.append("[" + str_keys[i] + "=" + str_value + "]");
					}
				}

				System.out.println("[" + getCurrTime() + "]从文件[" + str_fileName + "]加载系统属性成功!具体内容是:" + sb_text.toString());
			} else {
				System.out.println("[" + getCurrTime() + "]从文件[" + str_fileName + "]加载系统属性时,发现没有该文件!");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getCurrTime() {
		// Reuses this instance's Date and formatter on every call rather than creating new ones.
		currDate.setTime(System.currentTimeMillis());
		return timeFormat.format(currDate);
	}
	
	/**
	 * 得到通讯协议
	 * @return
	 */
	public String getTransPortProtocol() {
		// Falls back to http when setTransPro has not run yet.
		return System.getProperty("transpro", "http");
	}
	
	
	public static void main(String[] _args) {
		System.out.println("本文件的版本号是:[" + APPLETVIEWER_VERSION + "]");
	}
	
}

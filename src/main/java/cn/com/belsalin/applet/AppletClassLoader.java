/*
 * Loads applet classes and resources in two tiers. Names that match the fixed prefix list, the
 * FILTERPACKAGE property or the ext3 set go through normal URLClassLoader delegation. All other
 * names are served from a static byte cache, then from a per-package jar in the client code cache,
 * then from a download of the whole package from the server. Each jar read or download stores
 * every entry of that package in the shared map, so later lookups by any loader hit memory first.
 * It also keeps a thread group and AppContext that are created lazily and torn down through
 * counted grab and release calls.
 */
package cn.com.belsalin.applet;

import cn.com.jalredor.wlappletloader.to.ClassFileVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import sun.awt.AppContext;
import sun.misc.Resource;
import sun.misc.SharedSecrets;
import sun.misc.URLClassPath;

/**
 * 专用插件类加载器,核心是重写其loadClass方法,非过滤类从本地Jar包或服务端加载!!
 * 
 */
public class AppletClassLoader extends URLClassLoader {

	/**
	 * The URL the loader was created with; getURLs appends it last, addJar resolves names against
	 * it, and the thread group is named after it.
	 */
	private URL base;
	private CodeSource codesource;
	/**
	 * Returned by getACC().
	 */
	private AccessControlContext acc;

	/**
	 * Only setExceptionStatus writes this and nothing here clears it, so once true it stays true
	 * for the life of the loader.
	 */
	private boolean exceptionStatus = false; // 异常状态，默认为false，当一个applet抛出Exception时，设置成true，防止applet重启
	/**
	 * Guards threadGroup and appContext while they are created in getThreadGroup and cleared in
	 * resetAppContext.
	 */
	private final Object threadGroupSynchronizer = new Object(); // threadGroup同步对象
	/**
	 * Guards usageCount in grab and release.
	 */
	private final Object grabReleaseSynchronizer = new Object();// grabRelease同步对象

	private Object syncResourceAsStream = new Object();
	private Object syncResourceAsStreamFromJar = new Object();
	private boolean resourceAsStreamInCall = false;
	private boolean resourceAsStreamFromJarInCall = false;
	/**
	 * When false, getResourceAsResource does not fall back to a class path built from base.
	 */
	private boolean codebaseLookup = true;

	// Cause recursive file search to be disabled when running on tomcat.
	// This flag basically prevents this classloader to search directories for
	// classes
	private volatile boolean allowRecursiveDirectoryRead = true;

	/**
	 * The key is the package name plus "." plus the file name, for example "a.b.C.class", and the
	 * value is the raw bytes; the map is static and synchronized, so entries cached by any
	 * instance or thread are visible to all.
	 */
	private static Map m_hmLoadedClass = Collections.synchronizedMap(new HashMap()); // 已加载的类资源,各加载器与线程共用
	/**
	 * A package is added before its download results are scanned, so a later miss in that package
	 * never triggers a second download.
	 */
	private static Set ht_downedPackage = Collections.synchronizedSet(new HashSet()); // 已下载的包

	private static HashSet ht_localfile = new HashSet();

	/**
	 * Nothing in this class adds to this set; getAllExt3ClsSet hands out the live set, and
	 * isFilter checks each name against it with and without ".class".
	 */
	private static HashSet hst_allext3cls = new HashSet(); // 所有在ext3目录下的类
	/**
	 * Matched with startsWith; the trailing dot means "sun." matches "sun.misc.X" but not
	 * "sunrise.X".
	 */
	private String[] str_filterpackages = { "cn.com.belsalin.applet.", "java.", "javax.", "sun.", "com.sun.java.", "com.sun.j3d.", "netscape.javascript.", "org.enhydra.", "org.jfree.", "org.jgraph.", "com.l2fprod.", "com.keypoint.", "org.apache.log4j.", "org.jdesktop.", "org.xml.", "org.w3c." }; // 过滤类

	/**
	 * 构造方法
	 * 
	 * @param base
	 */
	protected AppletClassLoader(URL base) {
		// Starts with no URLs; jars arrive only through addJar, and base is added by getURLs
		// rather than handed to the superclass.
		super(new URL[0]);

		this.base = base;
		this.codesource = new CodeSource(base, (Certificate[]) null);
		// Captures the access context of the code that constructs the loader.
		acc = AccessController.getContext();
	}

	/**
	 * Preventing recursive file search to avoid Tomcat to cause
	 * StackOverflowError to occur. Called only from Tomcat. Must be called
	 * before the new classloader is opened to the public.
	 */
	public void disableRecursiveDirectoryRead() {
		allowRecursiveDirectoryRead = false;
	}

	AccessControlContext getACC() {

		return acc;
	}

	void setCodebaseLookup(boolean codebaseLookup) {

		this.codebaseLookup = codebaseLookup;
	}

	URL getBaseURL() {
		return base;
	}

	/**
	 * Provide with jar files relative to the base this CL.
	 */
	public URL[] getURLs() {

		URL[] urls1 = super.getURLs();

		// Copies the added jars and puts base in the last slot; for example, two jars give a
		// three-element array with base at index 2.
		URL[] urls2 = new URL[urls1.length + 1];
		System.arraycopy(urls1, 0, urls2, 0, urls1.length);
		urls2[urls2.length - 1] = base;

		return urls2;
	}

	/**
	 * Add necessary jar files. Simply call addURL
	 */
	protected void addJar(String name) throws IOException {

		URL url;
		try {
			// Resolves name relative to base, so "lib/x.jar" against a base ending in "app/" gives
			// "app/lib/x.jar" under the same host.
			url = new URL(base, name);
		} catch (MalformedURLException e) {
			// A malformed URL becomes an unchecked IllegalArgumentException whose message is the
			// literal text "name".
			throw new IllegalArgumentException("name");
		}
		addURL(url);
	}

	/**
	 * 静态将所有的Ext3 jar加入CP 类似一种过滤机制 此种方式投机取巧,破坏了JAVA机制,因为这些类被我们过滤掉了!
	 */
	public void addExt3Jars() {
		try {
			System.out.println("加载Ext3文件进入ClassPath...");
			String str_dir = System.getProperty("java.home").replace('\\', '/') + "/lib/ext3";
			File fileDir = new File(str_dir);
			if (fileDir.exists()) { // 若存在
				// Every entry in the folder is passed on, directories included; nothing happens
				// when the folder is missing, and any exception is printed instead of thrown.
				File[] allExt3Files = fileDir.listFiles(); // 所有文件
				for (int i = 0; i < allExt3Files.length; i++) {
					ClassLoaderUtil.addClassPath(allExt3Files[i]); // 动态加入CP中
																   // 只能用系统反射机制!
				}

				ClassLoaderUtil.listBootstrapClassPath();
				ClassLoaderUtil.listSystemClassPath();
				ClassLoaderUtil.listExtClassPath();

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static HashSet getAllExt3ClsSet() {
		// Returns the live static set, not a copy, so changes made by a caller immediately affect
		// isFilter.
		return hst_allext3cls;
	}

	/**
	 * 完全改写的类加载方法!!
	 */
	public synchronized Class loadClass(String _className, boolean _isResolve) throws ClassNotFoundException {
		// 先查看是否已经加载过这个类
		Class cls = findLoadedClass(_className); // 查看该类是否已经被本类加载器加载过了?!
		// The method is synchronized on the loader, so two threads cannot both define the same
		// class; a class already defined here returns at once.
		if (cls != null) {
			if (_isResolve) {
				resolveClass(cls);
			}
			return cls;
		}

		// 判断该类是否为过滤类,如swing,java基础类等等,主程序加载器肯定可以加载这些类,所以直接交给父类加载
		boolean isFiltered = isFilter(_className);
		// Filtered names use normal parent-first delegation and never touch the cache, the local
		// jars or the server.
		if (isFiltered) { // 如果是过滤类,则采用原有的机制加载
			return super.loadClass(_className, _isResolve);
		}

		// 从当前的静态MAP中加载
		byte[] clsBytes = (byte[]) m_hmLoadedClass.get(_className + ".class"); // 从已下载的内存中加载字节码
		// The class name plus ".class" matches the key form used for jar entries and downloads:
		// "a.b.C" looks up "a.b.C.class". Bytes cached by another loader, or by this one reading a
		// whole jar, are defined here with no file or network access.
		if (clsBytes != null) { // 如果确实查询到.....
			Class cacheCls = defineClass(_className, clsBytes, 0, clsBytes.length); // 定义类
			if (_isResolve) {
				resolveClass(cacheCls);
			}
			return cacheCls;
		}

		// 平台加载类
		Class findedCls = wltFindClass(_className); // 包括本地Jar包与远程的下载方式
		// wltFindClass returns null when the package jar or download lacks the class; only then
		// does control fall through to the parent below.
		if (findedCls != null) {
			if (_isResolve) {
				resolveClass(findedCls);
			}
			return findedCls;
		}

		// 以下其实貌似可以注释掉了,但怕出什么意外,所以还是留着,一旦主程序空指针抛出错误,就知道原因
		return super.loadClass(_className, _isResolve); // 继续沿用父类进行类加载
	}

	/**
	 * 寻找类!!
	 * 
	 * @param _className
	 * @return
	 * @throws ClassNotFoundException
	 */
	private Class wltFindClass(String _className) throws ClassNotFoundException {
		try {
			// 组织全资源文件名称，就是这次请求的名称
			String str_classFileName = _className.substring(_className.lastIndexOf(".") + 1, _className.length()) + ".class"; // 资源名称
			String packageName = getPackageName(_className, false); // 获得包名,即包的全路径名称
			// Package "a.b" maps to "a_b.jar" under the code cache directory; the default package
			// maps to ".jar".
			String str_jarFileName = this.getFileBase() + packageName.replace('.', '_') + ".jar"; // jar文件名称

			// 如果在本地有该jar文件，则从本地Jar包中加载文件!!这样不必从远程中加载了.
			File localJarFile = new File(str_jarFileName); // 本地的Jar文件名称	
			if (localJarFile.exists()) { // 如果在本地机存在该JAR文件,则直接从本地JAR文件中加载某个文件       
				// Reading the jar also caches all of its entries, so other classes in this package
				// are later found in m_hmLoadedClass by loadClass before this method is reached.
				byte[] bytes = loadFileFromLocalJar(str_jarFileName, packageName, str_classFileName); // 从Jar包中加载
				if (bytes != null && bytes.length > 0) { // 如果真能加载到,则直接定义出来
					return defineClass(_className, bytes, 0, bytes.length); // 直接返回即可
				} else { // 若从Jar包中竟然返回为空,说明极可能是重复了,因为在/lib中有,在/WEB-INF/classes中也有.
					System.err.println("从本地jar文件[" + str_jarFileName + "]加载类[" + _className + "]竟然为空,这是不应该的,请注意是否WEB-INF/classes目录与/lib目录下有重复包,但里面的类不一样!");
					return null;
				}
			} else { // 若本地Jar包并不存在,说明资源都是从远程直接加载过来的
				// A package already downloaded is not fetched again; a class missing from it gives
				// null, and loadClass then asks the parent.
				if (ht_downedPackage.contains(packageName)) { // 若以前已经加载过这个包了
					System.err.println("包[" + packageName + "]已经下载过了,但其中没有类[" + _className + "]");
					return null;
				} else { // 若没有加载过,则从远程的服务端利用包名,文件名先下载这个包
					byte[] bytes = this.downfromServerAndReturnBytes(packageName, str_classFileName); // 从服务端下载,并收回指定的Byte数组	
					if (bytes != null && bytes.length > 0) { // 如果能够搞到指定的Bytes数组
						return defineClass(_className, bytes, 0, bytes.length); // 定义类
					} else {
						System.err.println("从远程加载类[" + _className + "],竟然为空,这是不应该的!请注意是否WEB-INF/classes目录与/lib目录下有重复包,但里面的类不一样!!");
						return null;
					}
				}
			}

		} catch (ClassNotFoundException ex) {
			// A ClassNotFoundException from the download passes through unchanged; any other
			// exception is printed and rewrapped with the class name.
			throw ex; // 直接拋出类未找到的异常
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ClassNotFoundException("采用重构的加载机制加载类【" + _className + "】失败，原因：" + ex.getMessage()); // 其它异常
		}
	}

	/**
	 * 获取资源文件,非过滤资源直接从当前平台来获取,而不用ClassPath去找!!
	 */
	public InputStream getResourceAsStream(String _resName) {
		if (_resName == null) {
			throw new NullPointerException("name");
		}

		// 判断该文件是否为过滤资源文件
		String str_convertResName = _resName.replaceAll("/", ".");
		if (str_convertResName.startsWith(".")) {
			str_convertResName = str_convertResName.substring(1, str_convertResName.length());
		}
		boolean isFilter = isFilter(str_convertResName);
		if (isFilter) {
			System.out.println("开始使用默认机制加载资源文件[" + str_convertResName + "]...");
			return super.getResourceAsStream(_resName); // 采用原有的机制加载
		} else {

			System.out.println("开始使用平台机制加载资源文件[" + str_convertResName + "]...");
			return wltFindResourceAsStream(_resName);
		}
	}

	/**
	 * 加载资源!!
	 * 
	 * @param _resName
	 * @return
	 */
	private InputStream wltFindResourceAsStream(String _resName) {
		try {
			// 直接取名称即可
			String str_resFileName = _resName.substring(_resName.lastIndexOf("/") + 1, _resName.length()); // 这个资源名称
			String packageName = getPackageName(_resName, true); // 获得包名,即包的全路径名称

			// 先从内存资源中加载
			String str_fullFileName = packageName + "." + str_resFileName; // 全名称
			// Hits entries stored by earlier jar reads or downloads of the same package, class
			// files included.
			if (m_hmLoadedClass.containsKey(str_fullFileName)) { // 如果内存中有则直接从内存中查询
				byte[] bytes = (byte[]) m_hmLoadedClass.get(str_fullFileName);
				ByteArrayInputStream bin = new ByteArrayInputStream(bytes); // 直接找到!!
				return bin;
			}

			// 看本地的Jar文件是否存在
			String str_jarFileName = this.getFileBase() + packageName.replace('.', '_') + ".jar"; // jar文件名称
			File localJarFile = new File(str_jarFileName); // 本地的Jar文件名称
			if (localJarFile.exists()) { // 如果在本地机存在该JAR文件,则直接从本地JAR文件中加载某个文件          
				byte[] bytes = loadFileFromLocalJar(str_jarFileName, packageName, str_resFileName); // 从Jar包中加载
				ByteArrayInputStream bin = new ByteArrayInputStream(bytes); // 直接转
				return bin;
			} else { //从远程加载

				// Same rule as for classes: once a package has been downloaded, a resource missing
				// from it returns null without contacting the server.
				if (ht_downedPackage.contains(packageName)) { // 若以前已经下载过这个包了
					System.err.println("包[" + packageName + "]已经下载过了,但其中没有资源[" + _resName + "]");
					return null;
				} else { // 若没有加载过,则从远程的服务端利用包名,文件名先下载这个包
					byte[] bytes = this.downfromServerAndReturnBytes(packageName, str_resFileName); // 从服务端下载,并收回指定的Byte数组
					if (bytes != null && bytes.length > 0) { // 如果能够搞到指定的Bytes数组
						ByteArrayInputStream bin = new ByteArrayInputStream(bytes); // 直接转
						return bin;
					} else {
						System.err.println("从远程加载资源文件[" + _resName + "],竟然为空,这是不应该的!请注意是否WEB-INF/classes目录与/lib目录下有重复的包,但里面的类不一样!!");
						return null;
					}
				}
			}
		} catch (Exception ex) {
			// Every failure, including a ClassNotFoundException from the download, is printed and
			// turned into a null result.
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 从本地的JAR加载某个文件,同时将Jar中所有条目存入内存!!
	 * 
	 * @param _jarFileName
	 * @param _packageName
	 * @param _fileName
	 */
	private byte[] loadFileFromLocalJar(String _jarFileName, String _packageName, String _fileName) throws Exception {
		JarEntry jarEntry = null; // 一个条目
		byte[] returnBytes = null;

		// Reads the whole jar, not just the requested entry, and stores every entry under package
		// + "." + entry name. Entry names keep any folder path, so only entries at the jar root
		// can equal _fileName. If no entry matches, null is returned, and if several match, the
		// last one wins.
		try (JarInputStream jin = new JarInputStream(new FileInputStream(_jarFileName))) { // 读取Jar流
			while ((jarEntry = jin.getNextJarEntry()) != null) { // 遍历Jar流中的所有条目
				String str_itemFileName = jarEntry.getName(); // 条目的名称,其实就是其相对路径
				String str_itemFullFileName = _packageName + "." + str_itemFileName; // 得到条目的全名称

				// 取条目中的文件字节码
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] buf = new byte[5 * 1024];
				int li_pos = -1;
				// JarInputStream.read returns -1 at the end of the current entry, so this loop
				// collects exactly one entry's bytes.
				while ((li_pos = jin.read(buf)) > 0) {
					bout.write(buf, 0, li_pos);
				}
				byte[] classCode = bout.toByteArray(); // 字节码
				bout.close();
				m_hmLoadedClass.put(str_itemFullFileName, classCode);
				if (str_itemFileName.equals(_fileName)) { // 如果名字一致
					returnBytes = classCode;
				}
			}
		}
		return returnBytes;
	}

	/**
	 * 从服务器端下载指定包的资源文件,并将其字节码存入MAP当中,同时并返回指定的文件对应的Bytes数组!
	 * 
	 * @param packageName
	 * @param _fileName
	 * @throws ClassNotFoundException
	 */
	private byte[] downfromServerAndReturnBytes(String packageName, String _fileName) throws ClassNotFoundException {
		byte[] bytes = null;
		try {
			String localFileBase = this.getFileBase(); // 本地文件路径
			// The server address is the "URL" system property followed by "/SynchronizerServlet".
			String servletURL = this.getServerURL() + "/SynchronizerServlet"; // 服务端地址
			// SYSPROPWAITINFO holds a waiting message while the download runs; the finally block
			// resets it to an empty string on every exit, including failures.
			System.setProperty("SYSPROPWAITINFO", " 发现系统有更新,正在同步..."); // 提示框
			ClassFileVO[] cfvos = AppletClsLoaderSync.getDefaultSynchronizer().synchronizerPackageCodeAndReturn(packageName, _fileName, servletURL, localFileBase, this.getWebAppContext()); // 核心
			// The package is marked before the loop, so it counts as downloaded even when the
			// requested file is not among the results.
			ht_downedPackage.add(packageName); // 永远记住已经下载的包
			for (int i = 0; i < cfvos.length; i++) {
				// Each returned file is cached under package + "." + its file name, the same key
				// form used for local jars.
				String str_key = packageName + "." + cfvos[i].getClassFileName();
				m_hmLoadedClass.put(str_key, cfvos[i].getByteCodes());
				if (str_key.equals(packageName + "." + _fileName)) { // 如果包名和文件名都相等,则获得字节数组,并最终返回
					bytes = cfvos[i].getByteCodes();
				}
			}
			return bytes;
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ClassNotFoundException("从服务器端下载包[" + packageName + "](" + _fileName + ")失败,原因:" + e.getMessage()); // 抛出异常
		} finally {
			System.setProperty("SYSPROPWAITINFO", ""); // 关闭提示框,下载失败时也要关
		}
	}

	/**
	 * 判断是否是过滤类
	 * 
	 * @param _classname
	 * @return
	 */
	private boolean isFilter(String _classname) {

		// Checks run in three tiers: ext3 names first, then the fixed prefixes, then prefixes from
		// FILTERPACKAGE. The property is reread on every call, so a change takes effect at once.
		if (hst_allext3cls.contains(_classname + ".class") || hst_allext3cls.contains(_classname)) {
			return true;
		} else {
			for (int i = 0; i < str_filterpackages.length; i++) { // 先判断第一级
				if (_classname.startsWith(str_filterpackages[i])) {
					return true;
				}
			}

			String[] str_filter2Packs = getFilterNames2();
			for (int i = 0; i < str_filter2Packs.length; i++) { // 再判断第二级
				if (str_filter2Packs[i] != null && _classname.startsWith(str_filter2Packs[i])) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 获取系统参数FILTERPACKAGE中定义的第二级过滤包
	 * 
	 * @return
	 */
	private String[] getFilterNames2() {
		String str_define = System.getProperty("FILTERPACKAGE");
		// An unset, blank or literal "null" value (in any case) adds no prefixes; "com.x.;org.y."
		// adds two.
		if (str_define != null && !str_define.trim().equals("") && !str_define.trim().equalsIgnoreCase("null")) {
			return split(str_define, ";");
		} else {
			return new String[0];
		}
	}

	/**
	 * 分割
	 */
	private String[] split(String _par, String _separator) { // 分割
		// Null input gives null, blank input gives an empty array, and a string without the
		// separator is returned whole and untrimmed.
		if (_par == null)
			return null;
		if (_par.trim().equals(""))
			return new String[0];
		if (_par.indexOf(_separator) < 0) {
			return new String[] { _par };
		}
		ArrayList al_return = new ArrayList();
		// StringTokenizer drops empty pieces, so "a;;b;" yields ["a", "b"]; each character of
		// _separator acts as a separate delimiter.
		StringTokenizer st = new StringTokenizer(_par, _separator);
		while (st.hasMoreTokens()) {
			al_return.add(st.nextToken()); // 返回值
		}
		return (String[]) al_return.toArray(new String[0]); // 返回值
	}

	/**
	 * 替换
	 * 
	 * @param str_par
	 * @param old_item
	 * @param new_item
	 * @return
	 */
	public String replaceAll(String str_par, String old_item, String new_item) { // 替换字符串
		// Does plain-text replacement with no regex: replaceAll("a.b.c", ".", "/") gives "a/b/c".
		// old_item must be non-empty, because an empty match never moves str_remain forward.
		String str_return = "";

		String str_remain = str_par; // 剩余的字符串为原值
		boolean bo_1 = true; // 是否循环
		while (bo_1) {
			int li_pos = str_remain.indexOf(old_item); // 先找到第一个旧的位置
			if (li_pos < 0) { // 如果小于0,则直接跳出,表示已经找不到了
				break;
			}
			String str_prefix = str_remain.substring(0, li_pos); // 前缀
			str_return = str_return + str_prefix + new_item; // 加上前缀,再加上新的值

			// Skips past the matched text so inserted text is never searched again; replacing "a"
			// with "aa" in "a" ends after one pass with "aa".
			str_remain = str_remain.substring(li_pos + old_item.length(), str_remain.length()); // 剩余的字符串往后移一点,再重新比较
		}
		str_return = str_return + str_remain; // 进行最后的连接

		return str_return;
	}

	/**
	 * 获取包名
	 * 
	 * @param _name
	 * @param _isResourceFile
	 * @return
	 */
	private String getPackageName(String _name, boolean _isResourceFile) { // 例子:java.awt.applet.Applet,则包名是java.awt.applet
		if (_isResourceFile) {
			// A name with no slash, such as "a.form", gives max(-1, 0) = 0 and therefore the empty
			// package.
			String str_packageName = _name.substring(0, Math.max(_name.lastIndexOf("/"), 0)); // 如:/test/test/a.form应该为test.test,根下的a.form为空包
			str_packageName = str_packageName.replace('/', '.'); // 所有'/'转换成'.'
			if (str_packageName.startsWith(".")) {
				str_packageName = str_packageName.substring(1, str_packageName.length());
			}
			return str_packageName;
		} else {
			// "a.b.C" gives "a.b", and "C" with no dot gives the empty string.
			String str_packageName = _name.substring(0, Math.max(_name.lastIndexOf("."), 0)); // 默认包为空包
			return str_packageName;
		}
	}

	/**
	 * 得到缓存文件的路径,即系统在本地存放资源文件的位置!!
	 * 
	 * @return
	 */
	private String getFileBase() {
		// The path is built once and stored in ClientCodeCache, and later calls return it
		// directly; setting that property beforehand overrides the whole path.
		String str_clientCodeCache = System.getProperty("ClientCodeCache"); // 若已经设置过则直接返回
		if (str_clientCodeCache != null) { // 如果是NULL,则构建全路径
			return str_clientCodeCache;
		}

		String str_initInputIp = System.getProperty("InitInputIP");
		String str_initInputPort = System.getProperty("InitInputPort");
		String str_initInputContext = System.getProperty("InitInputContext"); // 入口上下文环境
		String str_version = System.getProperty("EnterServerVersion");

		StringBuffer sb = new StringBuffer();
		// ForceClientCodeCache replaces the user.home folder when it is set to anything other than
		// empty or "null".
		if (System.getProperty("ForceClientCodeCache") != null && !System.getProperty("ForceClientCodeCache").equals("") && !System.getProperty("ForceClientCodeCache").equals("null")) {
			sb.append(System.getProperty("ForceClientCodeCache") + "\\"); 			 //强制设置用户的缓存目录!!
		} else {
			sb.append(System.getProperty("user.home") + "\\WEBLIGHT_CODECACHE\\"); 	//缓存目录,放在用户目录下

		}

		// For example, host "srv", port 8080, context "app" and version 3, without the force
		// property, give user.home + "\WEBLIGHT_CODECACHE\srv_8080_app\V3\". Unset properties
		// appear as the text "null". The trailing backslash lets jar names be appended directly.
		sb.append(str_initInputIp + "_"); // 服务端IP
		sb.append(str_initInputPort + "_"); // 如8080
		sb.append(str_initInputContext); // 入口上下文
		sb.append("\\V" + str_version + "\\"); // 版本参数
		str_clientCodeCache = sb.toString();

		System.setProperty("ClientCodeCache", str_clientCodeCache); // 将目录放到System参数当中,这样每次就不需要判断了
		return str_clientCodeCache;
	}

	/**
	 * 得到APPLET上下文
	 * 
	 * @return
	 */
	private String getWebAppContext() {
		return System.getProperty("APP_CONTEXT");
	}

	/**
	 * 获得服务端地址
	 * 
	 * @return
	 */
	private String getServerURL() {
		return System.getProperty("URL");
	}

	Resource getResourceAsResource(String name) throws MalformedURLException, FileNotFoundException {
		// Looks first in this loader's own URL class path through SharedSecrets, then, if
		// codebaseLookup is on, in a class path made only of base; a miss in both throws
		// FileNotFoundException.
		URLClassPath ucp1 = SharedSecrets.getJavaNetAccess().getURLClassPath(this);
		Resource res1 = ucp1.getResource(name, false);
		if (res1 != null) {
			return res1;
		}
		if (codebaseLookup) {
			URLClassPath ucp = new URLClassPath(new URL[] { getBaseURL() });
			Resource res = ucp.getResource(name, false);
			if (res != null) {
				return res;
			}
		}
		throw new FileNotFoundException("Resource " + name + " not found");
	}

	AccessControlContext getACC(Resource res) {
		// The returned context has one protection domain, built from the resource's code source
		// URL and signers, with permissions from getPermissions and this loader as its class
		// loader.
		CodeSource codeSource = new CodeSource(res.getCodeSourceURL(), res.getCodeSigners());

		ProtectionDomain protectionDomain = new ProtectionDomain(codeSource, getPermissions(codeSource), this, null);

		return new AccessControlContext(new ProtectionDomain[] { protectionDomain });
	}

	Class loadCode(String name) throws ClassNotFoundException {
		// For example, "a/b/C.class" becomes "a.b.C.class"; loadClass("a.b.C") is tried first, and
		// if it fails, loadClass("a.b.C.class"). Any ";..." suffix is cut off before the extension
		// is stripped and then appended back, semicolon included, to both attempts.
		name = name.replace('/', '.');
		name = name.replace(File.separatorChar, '.');
		String cookie = null;

		int index = name.indexOf(";");
		if (index != -1) {
			cookie = name.substring(index, name.length());
			name = name.substring(0, index);
		}

		String fullName = name;
		if ((name.endsWith(".class")) || (name.endsWith(".java"))) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		try {
			if (cookie != null) {
				name = name + cookie;
			}
			return loadClass(name);
		} catch (ClassNotFoundException e) {
			if (cookie != null) {
				fullName = fullName + cookie;
			}
			return loadClass(fullName);
		}
	}

	/**
	 * Both fields are set together by getThreadGroup and cleared together by resetAppContext.
	 */
	private AppletThreadGroup threadGroup;
	private AppContext appContext;

	/**
	 * Returns the thread group that all applet threads associated with this
	 * loader shall run within.
	 * 
	 * @return the thread group associated with this loader.
	 */
	public ThreadGroup getThreadGroup() {
		synchronized (threadGroupSynchronizer) {

			// Create appcontext if we have no threadgroup
			// or the threadgroup has been destroyed
			// (but users have not released it properly)
			if (threadGroup == null || threadGroup.isDestroyed()) {
				// Creation runs under this class's own permissions through doPrivileged rather
				// than the caller's.
				AccessController.doPrivileged(new PrivilegedAction() {

					public Object run() {
						threadGroup = new AppletThreadGroup(base + "-threadGroup");

						// The creator thread runs inside the new group with this loader as its
						// context class loader.
						AppContextCreator creatorThread = new AppContextCreator(threadGroup);
						creatorThread.setContextClassLoader(AppletClassLoader.this);
						// Holding syncObject across start and wait means the creator cannot enter
						// that monitor to notify until this thread is already waiting, so the
						// signal is not lost. An interrupt ends the wait early, and whatever
						// appContext the creator has set by then, possibly null, is taken.
						synchronized (creatorThread.syncObject) {
							creatorThread.start();
							try {
								// Wait for the AppContext to be created
								creatorThread.syncObject.wait();
							} catch (InterruptedException e) {
							}
							appContext = creatorThread.appContext;
						}
						return null;
					}
				});
			}
			return threadGroup;
		}
	}

	/**
	 * Returns the appcontext associated with this classloader. May be null if
	 * not yet initialized.
	 */
	public AppContext getAppContext() {
		return appContext;
	}

	/**
	 * Counts grab calls not yet matched by a release; resetAppContext sets it back to zero.
	 */
	int usageCount = 0;

	/**
	 * Accounting for a new user of this classloader. Calls getThreadGroup()
	 * which ensures that the appcontext is created. This function must be
	 * combined with a try-finally and call to release().
	 * 
	 * Only a single call to grab is permitted per release().
	 */
	public void grab() {

		synchronized (grabReleaseSynchronizer) {
			// For example, two grabs make it 2; the first release lowers it to 1, and the second
			// resets the context and disposes it.
			usageCount++;
		}

		// Ensure the context is created within the sensitive
		// grab block
		getThreadGroup();

	}

	/**
	 * 设置异常状态为true，防止applet重启
	 */
	protected void setExceptionStatus() {
		exceptionStatus = true;
	}

	/**
	 * 获取异常状态，当applet发生Exception，设置成true，防止applet重启
	 * 
	 * @return 异常状态
	 */
	public boolean getExceptionStatus() {
		return exceptionStatus;
	}

	/**
	 * Release the tracking of a user of this classloader. Only call after a
	 * call() to grab() preceeding it. If no other grab() has been done between
	 * this grab(). This method will remove and destroy the associated
	 * appcontext.
	 * 
	 */
	protected void release() {

		AppContext tempAppContext = null;

		synchronized (grabReleaseSynchronizer) {
			// A count of 1 or less, including a release with no earlier grab, resets the context
			// instead of decrementing.
			if (usageCount > 1) {
				usageCount--;
			} else {
				tempAppContext = resetAppContext();
			}
		}

		// dispose runs outside grabReleaseSynchronizer, and an IllegalThreadStateException from it
		// is ignored.
		if (tempAppContext != null) {
			try {
				tempAppContext.dispose();
			} catch (IllegalThreadStateException ie) {
			}
		}
	}

	/**
	 * Remove and return the appcontext associated with this classloader. May be
	 * null.
	 */
	protected AppContext resetAppContext() {
		AppContext tempAppContext = null;
		// release holds grabReleaseSynchronizer while this method takes threadGroupSynchronizer,
		// and grab drops the first lock before calling getThreadGroup, so the two are never taken
		// in opposite order; the next getThreadGroup call builds a fresh group and context.
		synchronized (threadGroupSynchronizer) {
			tempAppContext = appContext;
			usageCount = 0;
			appContext = null;
			threadGroup = null;
		}
		return tempAppContext;
	}

	/**
	 * Stuff for keeping track of loading status.
	 */
	private HashMap jdk11AppletInfo = new HashMap();
	/**
	 * Keys are clazz.toString(), such as "class a.b.C"; the getters return null for a class never
	 * set, so callers see three states.
	 */
	private HashMap jdk12AppletInfo = new HashMap();

	void setJDK11Target(Class clazz, boolean bool) {
		jdk11AppletInfo.put(clazz.toString(), bool ? Boolean.TRUE : Boolean.FALSE);
	}

	void setJDK12Target(Class clazz, boolean bool) {
		jdk12AppletInfo.put(clazz.toString(), bool ? Boolean.TRUE : Boolean.FALSE);
	}

	Boolean isJDK11Target(Class clazz) {
		return (Boolean) jdk11AppletInfo.get(clazz.toString());
	}

	Boolean isJDK12Target(Class clazz) {
		return (Boolean) jdk12AppletInfo.get(clazz.toString());
	}
}

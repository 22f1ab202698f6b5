/*
 * Appends a jar to the system class loader's search path at runtime through a reflective call. It
 * then records every entry name of that jar, with slashes turned into dots, in AppletClassLoader's
 * shared Ext3 set. The other methods only print the boot, system and extension class path
 * properties.
 */
package cn.com.belsalin.applet;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 运行时动态往系统ClassPath中加入Jar包,只能用系统反射机制!
 */
public class ClassLoaderUtil {

	/**
	 * 将一个Jar加入系统ClassPath,并将其中所有条目记为Ext3类
	 * @param _file
	 */
	public static void addClassPath(File _file) throws Exception {
		ClassLoader sysLoader = ClassLoader.getSystemClassLoader();
		// The method is looked up on the loader's runtime class, so this throws
		// NoSuchMethodException wherever that class declares no such method.
		Method method = sysLoader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class); //系统加载器的追加方法
		method.setAccessible(true);
		method.invoke(sysLoader, _file.getAbsolutePath());

		JarFile jarFile = new JarFile(_file);
		Enumeration entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			String str_name = ((JarEntry) entries.nextElement()).getName();
			// An entry a/b/C.class becomes a.b.C.class with its suffix kept, and directory entries
			// are added as well.
			AppletClassLoader.getAllExt3ClsSet().add(str_name.replace('/', '.')); //如a.b.C.class
		}
		jarFile.close();
	}

	public static void listBootstrapClassPath() {
		System.out.println("BootstrapClassPath=[" + System.getProperty("sun.boot.class.path") + "]");
	}

	public static void listSystemClassPath() {
		System.out.println("SystemClassPath=[" + System.getProperty("java.class.path") + "]");
	}

	public static void listExtClassPath() {
		System.out.println("ExtClassPath=[" + System.getProperty("java.ext.dirs") + "]");
	}
}

/*
 * Stand-in for Java 8's sun.misc.SharedSecrets, which Java 17 no longer has.
 * Only what AppletClassLoader calls: getJavaNetAccess().getURLClassPath(loader), a URLClassPath
 * over that loader's own URLs.
 */
package sun.misc;

import java.net.URLClassLoader;

public class SharedSecrets {

	public static class JavaNetAccess {
		public URLClassPath getURLClassPath(URLClassLoader loader) {
			return new URLClassPath(loader.getURLs());
		}
	}

	private static final JavaNetAccess javaNetAccess = new JavaNetAccess();

	public static JavaNetAccess getJavaNetAccess() {
		return javaNetAccess;
	}
}

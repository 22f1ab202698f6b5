/*
 * Stand-in for Java 8's sun.misc.URLClassPath, which Java 17 no longer has.
 * Only what AppletClassLoader calls: getResource answers a Resource for the first URL under
 * which the name exists, else null; the look-up itself is left to the JDK's URLClassLoader.
 */
package sun.misc;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

public class URLClassPath {

	private final URL[] urls;

	public URLClassPath(URL[] urls) {
		this.urls = urls.clone();
	}

	public Resource getResource(String name, boolean check) {
		for (URL url : urls) {
			try (URLClassLoader one = new URLClassLoader(new URL[] { url }, null)) {
				if (one.findResource(name) != null) {
					return new Resource(url);
				}
			} catch (IOException e) {
				// closing failed: the answer stands
			}
		}
		return null;
	}
}

/*
 * Stand-in for Java 8's sun.misc.Resource, which Java 17 no longer has.
 * Only what AppletClassLoader calls: the URL the resource was found under, and its signers (none).
 */
package sun.misc;

import java.net.URL;
import java.security.CodeSigner;

public class Resource {

	private final URL codeSourceURL;

	Resource(URL codeSourceURL) {
		this.codeSourceURL = codeSourceURL;
	}

	public URL getCodeSourceURL() {
		return codeSourceURL;
	}

	public CodeSigner[] getCodeSigners() {
		return null;
	}
}

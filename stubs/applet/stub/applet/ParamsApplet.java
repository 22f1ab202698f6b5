/*
 * The applet that the middle-tier stand-in (stubs/server) serves through SynchronizerServlet.
 * A small Swing applet whose label shows the PARAMs it was handed, so a run shows that they came
 * through. Built into target/webapp/WEB-INF/classes, never onto the client's class path.
 */
package stub.applet;

import javax.swing.JApplet;
import javax.swing.JLabel;

public class ParamsApplet extends JApplet {

	private static final long serialVersionUID = 1L;

	public void init() {
		String[] names = { "logintype", "isCall2", "clrequestip", "transpro", "APP_CONTEXT" };
		StringBuilder text = new StringBuilder();
		for (String name : names) {
			text.append(name).append('=').append(getParameter(name)).append(' ');
		}
		getContentPane().add(new JLabel(text.toString().trim()));
	}
}

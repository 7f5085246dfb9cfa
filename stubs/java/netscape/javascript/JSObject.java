/*
 * Stand-in for the browser's Java plug-in (LiveConnect), which hosts the applet on its web page and
 * cannot be had here. It is not the plug-in: the page's window only prints each script it is given.
 */
package netscape.javascript;

import java.applet.Applet;

/**
 * The page's window as the applet sees it.
 */
public class JSObject {

	protected JSObject() {
	}

	/**
	 * @return the window of the page that holds the applet
	 */
	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject();
	}

	/**
	 * Prints the script on standard output as one line beginning "page: ".
	 * 
	 * @return null, the page's scripts answer nothing here
	 */
	public Object eval(String script) throws JSException {
		System.out.println("page: " + script);
		return null;
	}
}

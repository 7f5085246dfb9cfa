/*
 * Stand-in for the web page and the browser that host the applet, which cannot be had here. It does
 * the host's part and no more: it passes the applet's parameters, shows the applet in a window and
 * calls the applet's public methods as the page's buttons and scripts do. The scripts the applet
 * sends to the page are printed by the netscape.javascript stand-in.
 */
package page;

import ca.ubc.gpec.fieldselector.FieldSelectorApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Usage: FieldSelectorPage parameters.properties, then one method name a line on standard input,
 * e.g. setKi67SelectionStateToHigh or getfieldSelectionParamString.
 */
public class FieldSelectorPage {

	/**
	 * Puts a new applet with the given parameters in a window of the given width and height, then
	 * calls init() and start().
	 * 
	 * @param base
	 *            document and code base of the page
	 */
	public static FieldSelectorApplet open(final Properties parameters, final URL base) throws Exception {
		final FieldSelectorApplet applet = new FieldSelectorApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return base;
			}

			public URL getCodeBase() {
				return base;
			}

			public String getParameter(String name) {
				return parameters.getProperty(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("Field selector page");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				applet.setPreferredSize(new Dimension(Integer.parseInt(parameters.getProperty("width")),
						Integer.parseInt(parameters.getProperty("height"))));
				frame.setContentPane(applet);
				applet.init();
				applet.start();
				frame.pack();
				frame.setVisible(true);
			}
		});
		return applet;
	}

	public static void main(String[] args) throws Exception {
		File parametersFile = new File(args[0]).getAbsoluteFile();
		Properties parameters = new Properties();
		FileInputStream in = new FileInputStream(parametersFile);
		try {
			parameters.load(in);
		} finally {
			in.close();
		}
		final FieldSelectorApplet applet = open(parameters, parametersFile.getParentFile().toURI().toURL());

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			final String name = line.trim();
			if (name.length() == 0) {
				continue;
			}
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						Method method = applet.getClass().getMethod(name);
						Object result = method.invoke(applet);
						System.out.println(name + (method.getReturnType() == void.class ? " done" : " returned " + result));
					} catch (InvocationTargetException e) {
						System.out.println(name + " threw " + e.getCause());
					} catch (Exception e) {
						System.out.println(name + ": " + e);
					}
				}
			});
		}
	}
}

/*
 * Starts the applet through FieldSelectorPage with parameters from stubs/page.properties, captures
 * what it prints to standard output, and checks the scripts it sends the page and the mouse
 * listeners on its content pane. start swaps System.out for a buffer before opening and restores
 * it after the wait; closePage restores it again and disposes the window after each test, so a
 * start that throws leaves neither the stream redirected nor the window open.
 */
package ca.ubc.gpec.fieldselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.ubc.gpec.fieldselector.listener.AddFieldSelectionMouseListener;
import ca.ubc.gpec.fieldselector.listener.SelectFieldSelectionMouseListener;
import ca.ubc.gpec.fieldselector.listener.ViewMouseListener;

import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import page.FieldSelectorPage;

import org.junit.After;
import org.junit.Test;

/**
 * The applet started on the page stand-in, as the browser starts it.
 */
public class FieldSelectorAppletTest {
	/**
	 * Held so the redirected output can be put back.
	 */
	private final PrintStream standardOutput = System.out;
	private FieldSelectorApplet applet;

	/** starts the applet with stubs/page.properties, the given parameter changed, and returns what it sent the page */
	private String start(String name, String value) throws Exception {
		Properties parameters = new Properties();
		FileInputStream in = new FileInputStream("stubs/page.properties");
		parameters.load(in);
		in.close();
		// Only the named parameter differs from the stub file.
		parameters.setProperty(name, value);

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(output, true));
		applet = FieldSelectorPage.open(parameters, new File("stubs").toURI().toURL());
		FieldSelectorPanel panel = (FieldSelectorPanel) applet.getContentPane();
		// Polls up to 100 times at 100 ms, about ten seconds; running out of time does not fail
		// here, the assertions do.
		for (int i = 0; i < 100 && panel.isLoadInProgress(); i++) {
			Thread.sleep(100);
		}
		System.setOut(standardOutput);
		return output.toString();
	}

	private List<Class<?>> mouseListeners() {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (MouseListener l : applet.getContentPane().getMouseListeners()) {
			classes.add(l.getClass());
		}
		return classes;
	}

	@After
	public void closePage() {
		// start skips its own restore when opening throws, so it is restored here too.
		System.setOut(standardOutput);
		// applet stays null when opening threw.
		if (applet != null) {
			SwingUtilities.getWindowAncestor(applet).dispose();
		}
	}

	@Test
	public void startsOnThePageAndSendsItTheOriginalString() throws Exception {
		String sent = start("fieldSelectionParamString", FieldSelectorPanelTest.DEMO);
		assertEquals("page: dojo.ready(function() {updateButtonDescsWithInputFieldSelectionParamString(\""
				+ FieldSelectorPanelTest.DEMO + "\");});" + System.lineSeparator(), sent);
		// Three listeners while fields may be added; two are checked by class below.
		assertEquals(3, mouseListeners().size());
		assertTrue(mouseListeners().contains(AddFieldSelectionMouseListener.class));
		assertTrue(mouseListeners().contains(SelectFieldSelectionMouseListener.class));
		// The getter returns the hot spot moved to the end of the string.
		assertEquals(FieldSelectorPanelTest.DEMO_HOTSPOT_LAST, applet.getfieldSelectionParamString());
	}

	@Test
	public void malformedStringFailsTheStartNamingThePart() throws Exception {
		try {
			start("fieldSelectionParamString", "3822x4856y2000pp0no_bad");
			fail("started with a malformed string");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
			assertTrue(e.getCause().getMessage().contains("\"bad\""));
		}
	}

	@Test
	public void readOnlyPageAttachesNoFieldListener() throws Exception {
		String sent = start("state", FieldSelectorConstants.FIELD_SELECTOR_STATE_READ_ONLY);
		// In read-only state only ViewMouseListener remains, as the next lines check.
		assertEquals("page: nucleiCounter.isActive()" + System.lineSeparator(), sent);
		List<Class<?>> expected = new ArrayList<Class<?>>();
		expected.add(ViewMouseListener.class);
		assertEquals(expected, mouseListeners());
	}
}

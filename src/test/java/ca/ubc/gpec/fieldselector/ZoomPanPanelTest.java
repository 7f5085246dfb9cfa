/*
 * Drives ZoomPanPanel on the 1000 x 1400 stub slide in a 500 x 500 panel through buttons, panel
 * methods and synthetic mouse and wheel events, reading results from the shared ViewWindow. Tests
 * check zoom steps of ratio 1.1 kept centred and clamped at the fit magnification, drag panning
 * that follows the pointer and adds up sub-pixel moves, the thumbnail toggle, and the demo window
 * opened by main.
 */
package ca.ubc.gpec.fieldselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.ubc.gpec.fieldselector.model.ViewWindow;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JFrame;

import org.junit.Test;

public class ZoomPanPanelTest {
	static final String SLIDE = "file:stubs/slide.png"; // 1000 x 1400 px

	/**
	 * JUnit makes a new instance per test, so each test starts from a fresh panel at fit.
	 */
	private final ZoomPanPanel panel = new ZoomPanPanel(SLIDE, 500, 500, 4, false);
	private final ViewWindow view = panel.getViewWindow();

	private void mouse(int id, int x, int y) {
		panel.dispatchEvent(new MouseEvent(panel, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private void wheel(int rotation) {
		// The rotation becomes the zoom step count; negative zooms in.
		panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 250, 250, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
	}

	private void assertInsideImage() {
		assertTrue(view.getX() >= 0 && view.getY() >= 0);
		assertTrue(view.getX2() <= 1000 && view.getY2() <= 1400);
	}

	@Test
	public void zoomKeepsTheCentreAndNeverGoesBelowFit() {
		float fit = view.getMagnification();
		// Fit is min(500/1000, 500/1400) = 500/1400, about 0.357, set by the taller side.
		assertEquals(500 / 1400f, fit, 1e-6);
		float centreX = (view.getX() + view.getX2()) / 2f;
		float centreY = (view.getY() + view.getY2()) / 2f;

		panel.zoomInButton.doClick();
		// One button click is four steps of 1.1.
		assertEquals(fit * Math.pow(1.1, 4), view.getMagnification(), 1e-4);
		wheel(-2); // wheel up zooms in
		assertEquals(fit * Math.pow(1.1, 6), view.getMagnification(), 1e-4);
		// Both zooms keep the view's centre to within a pixel.
		assertEquals(centreX, (view.getX() + view.getX2()) / 2f, 1);
		assertEquals(centreY, (view.getY() + view.getY2()) / 2f, 1);
		assertInsideImage();

		wheel(1); // wheel down zooms out
		assertEquals(fit * Math.pow(1.1, 5), view.getMagnification(), 1e-4);
		panel.zoomOutButton.doClick();
		// Zooming out by more steps than remain stops at fit rather than going below it.
		panel.zoomOut();
		panel.zoomOut();
		assertEquals(fit, view.getMagnification(), 1e-6);
		// At fit the whole height shows, so y is 0.
		assertEquals(0, view.getY());

		panel.zoomOne();
		assertEquals(1f, view.getMagnification(), 0);
		// At magnification 1 the 500-pixel panel shows 500 loaded pixels.
		assertEquals(500, view.getX2() - view.getX());
		panel.zoomFit();
		assertEquals(fit, view.getMagnification(), 0);
		assertEquals(0, view.getX());
		assertEquals(1400, view.getY2());
	}

	@Test
	public void dragPansWithThePointerInsideTheImage() {
		panel.zoomOne(); // one panel pixel per image pixel, centred on (500, 700)
		assertEquals(250, view.getX());
		mouse(MouseEvent.MOUSE_PRESSED, 250, 250);
		// Dragging 50 left and 20 up moves the view 50 right and 20 down: x 250 to 300, y 450 to
		// 470.
		mouse(MouseEvent.MOUSE_DRAGGED, 200, 230);
		assertEquals(300, view.getX());
		assertEquals(470, view.getY());
		// A far drag asks for negative corners, which clamp to 0.
		mouse(MouseEvent.MOUSE_DRAGGED, 2000, 2000);
		assertEquals(0, view.getX());
		assertEquals(0, view.getY());

		// at high magnification drags shorter than an image pixel add up
		panel.zoomOne();
		panel.zoomIn();
		panel.zoomIn();
		panel.zoomIn();
		int x = view.getX();
		mouse(MouseEvent.MOUSE_PRESSED, 250, 250);
		// At magnification m above 1 each one-pixel drag is 1/m loaded pixel; the listener keeps
		// the remainder, so ten drags move about 10/m.
		for (int i = 1; i <= 10; i++) {
			mouse(MouseEvent.MOUSE_DRAGGED, 250 - i, 250);
		}
		assertEquals(x + 10 / view.getMagnification(), view.getX(), 1);

		// Moves far past the edges clamp to the right edge and the top.
		panel.moveX(100000);
		panel.moveY(-100000);
		assertEquals(1000, view.getX2());
		assertEquals(0, view.getY());
		assertInsideImage();
	}

	@Test
	public void thumbnailButtonTogglesTheThumbnail() {
		panel.showHideThumbnailButton.doClick();
		assertFalse(panel.showThumbnail);
		assertEquals("show thumbnail", panel.showHideThumbnailButton.getText());
		panel.showHideThumbnailButton.doClick();
		assertTrue(panel.showThumbnail);
		assertEquals("hide thumbnail", panel.showHideThumbnailButton.getText());
	}

	/** the visible demo window whose content is of the given panel class */
	static JFrame demoWindow(Class<?> panelClass) {
		// Returns the first visible JFrame whose content pane is of the class.
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && frame instanceof JFrame
					&& panelClass.isInstance(((JFrame) frame).getContentPane())) {
				return (JFrame) frame;
			}
		}
		throw new AssertionError("no " + panelClass.getSimpleName() + " window");
	}

	@Test
	public void demoWindowShowsTheImageGiven() throws Exception {
		ZoomPanPanel.main(new String[] { SLIDE });
		JFrame frame = demoWindow(ZoomPanPanel.class);
		ZoomPanPanel shown = (ZoomPanPanel) frame.getContentPane();
		assertEquals(1000, shown.getImageWidth());
		assertEquals(1400, shown.getImageHeight());
		frame.dispose();

		// main also takes a plain file name.
		ZoomPanPanel.main(new String[] { "stubs/slide.png" }); // a file name, not a URL
		frame = demoWindow(ZoomPanPanel.class);
		assertEquals(1000, ((ZoomPanPanel) frame.getContentPane()).getImageWidth());
		frame.dispose();
	}
}

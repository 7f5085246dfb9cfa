/*
 * Exercises FieldSelectorPanel on the 1000 x 1400 stub slide in a 600 x 600 panel, recording
 * scripts sent to the page in a RecordingPage. Helpers paint into an off-screen image, map
 * original-image points to panel pixels through the view window and the panel's border widths, and
 * dispatch synthetic press, release and click events. Tests cover the selection string round trip
 * and its errors, the colours drawn per level and view, adding fields by shift double-click within
 * limits, picking fields by click, and the scripts sent in each state.
 */
package ca.ubc.gpec.fieldselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.ubc.gpec.fieldselector.exception.FieldSelectionParamStringParseException;
import ca.ubc.gpec.fieldselector.model.FieldOfView;
import ca.ubc.gpec.fieldselector.model.ViewWindow;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JFrame;

import org.junit.Test;

public class FieldSelectorPanelTest {
	/**
	 * Five fields, one per level, hot spot first; the low field ("3cs") is current and scored, the
	 * medium one scored.
	 */
	static final String DEMO = "3822x4856y2000pp0no_13474x4347y2000pp1no_3563x16981y2000pp2ns_6164x20418y2000pp4no_13299x16828y2000pp3cs";
	/**
	 * The same fields with the hot spot moved last, as the panel returns them.
	 */
	static final String DEMO_HOTSPOT_LAST = "13474x4347y2000pp1no_3563x16981y2000pp2ns_6164x20418y2000pp4no_13299x16828y2000pp3cs_3822x4856y2000pp0no";
	static final String SELECTING = FieldSelectorConstants.FIELD_SELECTOR_STATE_SELECTING;
	static final String SCORING = FieldSelectorConstants.FIELD_SELECTOR_STATE_SCORING;

	private final RecordingPage page = new RecordingPage();

	private FieldSelectorPanel panel(String fields, String state, boolean showOtherFields) throws Exception {
		// The 16 here is the divisor panelPoint uses to turn original-image pixels into
		// loaded-image pixels.
		FieldSelectorPanel panel = new FieldSelectorPanel(ZoomPanPanelTest.SLIDE, 600, 600, 16, fields, 2000,
				state, 20, 2, 2, 2, true, showOtherFields);
		panel.addListeners(page);
		return panel;
	}

	private static BufferedImage paint(FieldSelectorPanel panel) {
		BufferedImage image = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
		panel.paint(image.getGraphics());
		return image;
	}

	/** where the panel draws an original-image point (the panel must have painted once) */
	private static int[] panelPoint(FieldSelectorPanel panel, int originalX, int originalY) {
		ViewWindow view = panel.getViewWindow();
		// Original to loaded by dividing by 16 and rounding (3822 gives 239), then projectViewX
		// scales the offset from the view's corner by the magnification, then the border width set
		// by painting is added.
		return new int[] {
				panel.leftRightBorderRectangleWidth + view.projectViewX(Math.round(originalX / 16f)),
				panel.topBottomBorderRectangleHeight + view.projectViewY(Math.round(originalY / 16f)) };
	}

	private static void click(FieldSelectorPanel panel, int[] at, int modifiers, int clickCount) {
		// Press, release, click in the order AWT delivers them, each with the same modifiers and
		// click count.
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
			panel.dispatchEvent(new MouseEvent(panel, id, 0, modifiers, at[0], at[1], clickCount, false,
					MouseEvent.BUTTON1));
		}
	}

	private static void shiftDoubleClick(FieldSelectorPanel panel, int[] at) {
		// Click count 1 then 2, as a real double click arrives.
		click(panel, at, InputEvent.SHIFT_DOWN_MASK, 1);
		click(panel, at, InputEvent.SHIFT_DOWN_MASK, 2);
	}

	private static int countRed(BufferedImage image) {
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// Only exact Color.RED pixels count, so blended edge pixels are left out.
				count += image.getRGB(x, y) == Color.RED.getRGB() ? 1 : 0;
			}
		}
		return count;
	}

	private static FieldOfView current(FieldSelectorPanel panel) {
		for (FieldOfView f : panel.getSelectedFields()) {
			if (f.isCurrentViewing()) {
				return f;
			}
		}
		// null when no field is current.
		return null;
	}

	@Test
	public void selectionStringComesBackWithTheHotspotLastAndResets() throws Exception {
		FieldSelectorPanel panel = panel(DEMO, SELECTING, true);
		assertEquals(DEMO_HOTSPOT_LAST, panel.getfieldSelectionParamString());
		assertFalse(panel.isAllFieldsSelected()); // 1 high of 20

		panel.removeCurrentViewingField(); // the low field
		assertEquals(4, panel.getSelectedFields().size());
		// Reset brings back the removed field, so the string equals the one first read.
		panel.resetSelections();
		assertEquals(DEMO_HOTSPOT_LAST, panel.getfieldSelectionParamString());

		// A whitespace-only string gives no fields rather than a parse error.
		FieldSelectorPanel empty = panel("  ", SELECTING, true);
		assertEquals("", empty.getfieldSelectionParamString());
		// A hot spot and two high fields count as all selected, where DEMO's one high field did
		// not.
		assertTrue(panel("5000x5000y2000pp0no_5000x9000y2000pp1no_5000x13000y2000pp1no", SELECTING, false)
				.isAllFieldsSelected());
	}

	@Test
	public void malformedSelectionStringsAreRefusedNamingThePart() throws Exception {
		// Pairs of input and the part the error must quote: a cut-off field, level 5, viewing
		// letter "x", the empty part after a trailing "_", and a non-digit x.
		String[][] cases = { { "3822x48y", "3822x48y" }, { "3822x4856y2000pp5no", "3822x4856y2000pp5no" },
				{ "1x1y2000pp1no_3822x4856y2000pp0xo", "3822x4856y2000pp0xo" }, { "1x1y2000pp1no_", "" },
				{ "ax4856y2000pp0no", "ax4856y2000pp0no" } };
		for (String[] c : cases) {
			try {
				panel(c[0], SELECTING, true);
				fail(c[0]);
			} catch (FieldSelectionParamStringParseException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("\"" + c[1] + "\""));
			}
		}
	}

	@Test
	public void fieldsAreDrawnByLevelCategoryAndView() throws Exception {
		// The low field stays current but becomes not scored.
		FieldSelectorPanel panel = panel(DEMO.replace("3cs", "3co"), SELECTING, true);
		// the thumbnail (180 x 252 px, top right) shows the hot spot's circle too
		assertTrue(countRed(paint(panel).getSubimage(420, 0, 180, 252)) > 0);
		panel.hideHotspot();
		assertEquals(0, countRed(paint(panel).getSubimage(420, 0, 180, 252)));
		panel.showHotspot();
		// With the thumbnail off it cannot cover the probed points.
		panel.showThumbnail = false;
		// This first paint sets the border widths that panelPoint reads.
		paint(panel);
		// The top of each circle: centre y minus the radius, half of the 2000 diameter.
		int[] hotspotTop = panelPoint(panel, 3822, 4856 - 1000);
		int[] highTop = panelPoint(panel, 13474, 4347 - 1000);
		int[] lowTop = panelPoint(panel, 13299, 16828 - 1000);
		BufferedImage image = paint(panel);
		assertEquals(Color.RED.getRGB(), image.getRGB(hotspotTop[0], hotspotTop[1]));
		assertEquals(Color.ORANGE.getRGB(), image.getRGB(highTop[0], highTop[1]));
		// the current field has a second ring
		assertEquals(Color.GREEN.getRGB(), image.getRGB(lowTop[0], lowTop[1] - FieldSelectorPanel.DOUBLE_CIRCLE_DELTA));

		panel.hideHotspot();
		image = paint(panel);
		// Hiding the hot spot removes its red while the high field's orange stays.
		assertNotEquals(Color.RED.getRGB(), image.getRGB(hotspotTop[0], hotspotTop[1]));
		assertEquals(Color.ORANGE.getRGB(), image.getRGB(highTop[0], highTop[1]));
		panel.showHotspot();
		panel.hideOtherFields();
		image = paint(panel);
		assertEquals(Color.RED.getRGB(), image.getRGB(hotspotTop[0], hotspotTop[1]));
		assertNotEquals(Color.ORANGE.getRGB(), image.getRGB(highTop[0], highTop[1]));

		// a field whose centre is out of view is drawn while some of its circle is in view
		panel.zoomOne();
		// The huge move pins the view to the top, so the next move starts from loaded y 0.
		panel.moveY(-100000);
		panel.moveY(330); // hot spot circle spans y 241..366 in the loaded image
		panel.moveX(-100000);
		image = paint(panel);
		int[] hotspotBottom = panelPoint(panel, 3822, 4856 + 1000);
		// Probes one pixel above the circle's bottom point, at centre y plus the radius.
		assertEquals(Color.RED.getRGB(), image.getRGB(hotspotBottom[0], hotspotBottom[1] - 1));
	}

	@Test
	public void shiftDoubleClickAddsTheFieldUnderThePointerWithinTheLimits() throws Exception {
		FieldSelectorPanel panel = panel(DEMO, SELECTING, true);
		panel.setKi67SelectionStateToHigh();
		// The loop never resets the view, so zoom accumulates: the second view is two steps in,
		// the third four steps in and also panned by 150 and -80.
		int[][] views = { {}, { 1 }, { 1, 150, -80 } }; // fit; zoomed in; zoomed in and panned
		for (int[] v : views) {
			if (v.length > 0) {
				panel.zoomIn();
				panel.zoomIn();
			}
			if (v.length > 1) {
				panel.moveX(v[1]);
				panel.moveY(v[2]);
			}
			paint(panel);
			// The same pointer each time; the added centre must be drawn within one pixel of it,
			// so converting the click to original pixels undoes the drawing at every view.
			int[] pointer = { 300, 290 };
			shiftDoubleClick(panel, pointer);
			FieldOfView added = panel.getSelectedFields().get(panel.getSelectedFields().size() - 1);
			assertSame(added, current(panel));
			assertEquals(FieldOfView.Ki67State.HIGH, added.getKi67State());
			int[] drawn = panelPoint(panel, added.getX(), added.getY());
			assertEquals(pointer[0], drawn[0], 1);
			assertEquals(pointer[1], drawn[1], 1);
		}
		// DEMO's five fields plus the three added.
		assertEquals(8, panel.getSelectedFields().size());
		// One updateButtonDescs per added field.
		assertEquals(Collections.nCopies(3, "updateButtonDescs()"), page.scripts);

		// a field not wholly inside the slide shows an error and adds nothing
		panel.zoomFit();
		paint(panel);
		// x 900 with radius 1000 reaches x -100, outside the slide.
		int[] nearEdge = panelPoint(panel, 900, 8000);
		int red = countRed(paint(panel));
		// A single shift press, not a click, shows the preview.
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK,
				nearEdge[0], nearEdge[1], 1, false, MouseEvent.BUTTON1));
		assertTrue(panel.getPreviewField().isPreviewing());
		assertTrue(countRed(paint(panel)) > red + 100); // the error text
		shiftDoubleClick(panel, nearEdge);
		// The double click clears the preview and adds nothing.
		assertNull(panel.getPreviewField());
		assertEquals(8, panel.getSelectedFields().size());

		// over the level's maximum nothing is added
		panel.setKi67SelectionStateToMedium();
		shiftDoubleClick(panel, panelPoint(panel, 8000, 8000));
		shiftDoubleClick(panel, panelPoint(panel, 8000, 12000));
		// DEMO already has one medium field; of the two attempts one is added, one refused.
		assertEquals(9, panel.getSelectedFields().size());

		// While the listener is disabled the add is ignored; re-enabling lets the same double
		// click add the tenth field.
		panel.disableFieldSelectionMouseListener();
		panel.setKi67SelectionStateToLow();
		shiftDoubleClick(panel, panelPoint(panel, 8000, 12000));
		assertEquals(9, panel.getSelectedFields().size());
		panel.enableFieldSelectionMouseListener();
		shiftDoubleClick(panel, panelPoint(panel, 8000, 12000));
		assertEquals(10, panel.getSelectedFields().size());
	}

	@Test
	public void withNoLevelSetThePageIsAskedForOne() throws Exception {
		// An array holder lets the anonymous page reach the panel created after it.
		final FieldSelectorPanel[] panel = new FieldSelectorPanel[1];
		RecordingPage answeringPage = new RecordingPage() {
			@Override
			public Object eval(String script) {
				// Answers the panel's request by setting the level before recording the script.
				if (script.equals("initializeFieldSelectorSelectionState()")) {
					panel[0].setKi67SelectionStateToNegligible();
				}
				return super.eval(script);
			}
		};
		panel[0] = new FieldSelectorPanel(ZoomPanPanelTest.SLIDE, 600, 600, 16, "", 2000, SELECTING, 20, 2, 2, 2,
				true, true);
		panel[0].addListeners(answeringPage);
		paint(panel[0]);
		shiftDoubleClick(panel[0], panelPoint(panel[0], 8000, 8000));
		// The added field is written as level 4, current, not scored.
		assertTrue(panel[0].getfieldSelectionParamString().matches("\\d+x\\d+y2000pp4co"));
		assertEquals("initializeFieldSelectorSelectionState()", answeringPage.scripts.get(0));
	}

	@Test
	public void clickPicksTheFieldUnderThePointerCyclingThroughOverlaps() throws Exception {
		// Two fields 400 apart with radius 1000 overlap at x 5200; the third lies far off.
		FieldSelectorPanel panel = panel("5000x5000y2000pp1no_5400x5000y2000pp2no_12000x12000y2000pp3no", SCORING,
				true);
		paint(panel);
		int[] overlap = panelPoint(panel, 5200, 5000);
		click(panel, overlap, 0, 1);
		assertEquals(5400, current(panel).getX());
		// In the scoring state a pick sends the counter call with the field's x, y and diameter.
		assertEquals(Arrays.asList(FieldSelectorConstants.JS_FUNCTION_NAME_DISPLAY_NUCLEI_COUNTER
				+ "(5400, 5000, 2000)"), page.scripts);
		click(panel, overlap, 0, 1);
		assertEquals(5000, current(panel).getX());
		click(panel, overlap, 0, 1);
		assertEquals(5400, current(panel).getX());
		click(panel, panelPoint(panel, 12000, 12000), 0, 1);
		assertEquals(12000, current(panel).getX());
		// (9000, 5000) is 3600 from the nearest centre, beyond the radius, so the current field
		// stays.
		click(panel, panelPoint(panel, 9000, 5000), 0, 1); // nothing there
		assertEquals(12000, current(panel).getX());
		// Three overlap picks and the pick at 12000; the empty click sent nothing.
		assertEquals(4, page.scripts.size());

		// picking follows the shown categories
		FieldSelectorPanel selecting = panel("5000x5000y2000pp0no_12000x12000y2000pp3no", SELECTING, true);
		// Only the hot spot stays shown, so clicking the low field picks nothing.
		selecting.hideOtherFields();
		paint(selecting);
		click(selecting, panelPoint(selecting, 12000, 12000), 0, 1);
		assertNull(current(selecting));
		click(selecting, panelPoint(selecting, 5000, 5000), 0, 1);
		assertTrue(current(selecting).isHotspot());
		assertEquals(4, page.scripts.size()); // nothing sent in the selecting state
	}

	@Test
	public void showingTheHotspotAloneWhileSelectingMakesItCurrent() throws Exception {
		// The low field is made not current, with other fields hidden.
		FieldSelectorPanel panel = panel(DEMO.replace("3cs", "3ns"), SELECTING, false);
		assertTrue(panel.isShowingHotspotOnly());
		assertTrue(current(panel).isHotspot());
	}

	@Test
	public void scoringMarksRemovesAndTriggersTheHotspotCounter() throws Exception {
		// The high field becomes current and the low one not.
		FieldSelectorPanel panel = panel(DEMO.replace("3cs", "3ns").replace("1no", "1co"), SCORING, true);
		panel.setCurrentFieldOfViewToScoringStateScored();
		// The high field comes first and is now written with "cs".
		assertTrue(panel.getfieldSelectionParamString().startsWith("13474x4347y2000pp1cs_"));
		panel.removeCurrentViewingField();
		assertFalse(panel.getfieldSelectionParamString().contains("13474"));

		// The counter is sent for the hot spot's centre and diameter.
		panel.triggerHotspotNucleiCounterWhenShowingHotspotOnly();
		assertEquals(Arrays.asList(FieldSelectorConstants.JS_FUNCTION_NAME_DISPLAY_NUCLEI_COUNTER
				+ "(3822, 4856, 2000)"), page.scripts);
		// A new panel shares the page; in the selecting state it sends nothing, so the count stays
		// 1.
		panel(DEMO, SELECTING, false).triggerHotspotNucleiCounterWhenShowingHotspotOnly();
		assertEquals(1, page.scripts.size());
	}

	@Test
	public void demoWindowShowsTheFields() throws Exception {
		// main opens a visible window, found by demoWindow.
		FieldSelectorPanel.main(new String[] { ZoomPanPanelTest.SLIDE });
		JFrame frame = ZoomPanPanelTest.demoWindow(FieldSelectorPanel.class);
		FieldSelectorPanel shown = (FieldSelectorPanel) frame.getContentPane();
		// The loaded width of the stub slide.
		assertEquals(1000, shown.getImageWidth());
		assertEquals(DEMO_HOTSPOT_LAST, shown.getfieldSelectionParamString());
		frame.dispose();
	}
}

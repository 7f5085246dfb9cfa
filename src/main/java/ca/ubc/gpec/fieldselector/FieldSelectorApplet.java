/*
 * Builds the field-selection view from applet parameters supplied by the page, installs it as the
 * content pane, and then links it to the page's JavaScript. Once init has set fieldSelector, a
 * background SwingWorker retries until the page window can be reached. If the panel's state is
 * selecting, the worker sends the page the original selection string; otherwise it probes
 * nucleiCounter. In either case it then hands the window to the panel's listeners and removes the
 * loading image. Every later public method, and paint, simply forwards to that one panel, so calls
 * made before a successful init reach a null field.
 */
package ca.ubc.gpec.fieldselector;

import ca.ubc.gpec.fieldselector.exception.FieldSelectionParamStringParseException;
import ca.ubc.gpec.fieldselector.model.FieldOfView;

import java.awt.Graphics;

import javax.swing.JApplet;
import javax.swing.SwingWorker;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Applet loads field info with field string passed in via applet parameter
 * 
 */

public class FieldSelectorApplet extends JApplet {

	public static final String IMAGE_SERVER_ROOT_URL = "http://www.slide-images.example/";

	private FieldSelectorPanel fieldSelector;

	/**
	 * escape a value so it can be placed inside a double quoted JS string literal
	 */
	private static String escapeForJsString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public void init() {
		try {
			String fieldSelectionParamString = getParameter("fieldSelectionParamString");

			String state = getParameter("state");
			String imageURL = getParameter("imageURL");
			// A missing or non-numeric parameter makes parseInt throw NumberFormatException, which
			// this try does not catch; a malformed fieldSelectionParamString fails init too.
			int scaleToOriginal = Integer.parseInt(getParameter("scaleToOriginal"));
			int fieldDiameterInPixel = Integer.parseInt(getParameter("fieldDiameterInPixel"));
			int width = Integer.parseInt(getParameter("width"));
			int height = Integer.parseInt(getParameter("height"));
			// The same width and height are also passed to the panel constructor, so the applet
			// and its content pane start at one size.
			setSize(width, height);

			int maxNumFieldHigh = Integer.parseInt(getParameter("maxNumFieldHigh"));
			int maxNumFieldMedium = Integer.parseInt(getParameter("maxNumFieldMedium"));
			int maxNumFieldLow = Integer.parseInt(getParameter("maxNumFieldLow"));
			int maxNumFieldNegligible = Integer.parseInt(getParameter("maxNumFieldNegligible"));
			// Boolean.parseBoolean returns false for a missing value or any text other than "true"
			// (ignoring case), so unlike the int parameters these never fail init.
			boolean showHotspot = Boolean.parseBoolean(getParameter("showHotspot"));
			boolean showOtherFields = Boolean.parseBoolean(getParameter("showOtherFields"));

			fieldSelector = new FieldSelectorPanel(imageURL, width, height, scaleToOriginal, fieldSelectionParamString,
					fieldDiameterInPixel, state, maxNumFieldHigh, maxNumFieldMedium, maxNumFieldLow,
					maxNumFieldNegligible, showHotspot, showOtherFields);

			fieldSelector.setOpaque(true);
			fieldSelector.setFocusable(true);

			// paint the full selectable view
			this.setContentPane(fieldSelector);

			// request focus for the field selector panel
			fieldSelector.requestFocusInWindow();

			// The applet gives up focus so that keyboard focus, just requested for the panel,
			// stays with the panel.
			setFocusable(false);
			// The wait image stays up until the loader below finishes successfully.
			fieldSelector.startLoadingWaitImage();

			// The SwingWorker runs its retry loop and sleeps off the event dispatch thread, so
			// init returns and the page keeps painting while JavaScript loads.
			class FieldSelectorAppletLoader extends SwingWorker<Void, Void> {

				private FieldSelectorApplet fieldSelectorApplet;

				FieldSelectorAppletLoader(FieldSelectorApplet fieldSelectorApplet) {
					this.fieldSelectorApplet = fieldSelectorApplet;
				}

				@Override
				public Void doInBackground() {
					boolean ok = false;
					while (!ok) {
						try {
							JSObject jso = JSObject.getWindow(fieldSelectorApplet);
							// If getWindow returns null, neither eval runs, but addListeners still
							// receives null and the loop ends.
							if (jso != null
									&& fieldSelector.getState().equals(
											FieldSelectorConstants.FIELD_SELECTOR_STATE_SELECTING)) {
								// dojo.ready defers the callback until dojo has loaded. For
								// example, a"b\c is escaped to a\"b\\c, so the string fits inside
								// the double-quoted literal.
								jso.eval("dojo.ready(function() {updateButtonDescsWithInputFieldSelectionParamString(\""
										+ escapeForJsString(fieldSelector.getOriginalFieldSelectionParamString())
										+ "\");});");
							}

							if (jso != null
									&& !fieldSelector.getState().equals(
											FieldSelectorConstants.FIELD_SELECTOR_STATE_SELECTING)) {
								// The result is discarded; a failing eval throws JSException, so
								// the loop retries until nucleiCounter can be evaluated.
								jso.eval("nucleiCounter.isActive()");
							}

							fieldSelector.addListeners(jso);
							// ok is set only after all three calls succeed, so a JSException from
							// any of them repeats the whole sequence, including the dojo.ready
							// eval.
							ok = true;

						} catch (JSException jse) {
							// the page's JS is not ready yet; wait and retry

							try {
								// Retries every 500 ms; an interrupt is ignored and the loop
								// continues.
								Thread.sleep(500);
							} catch (InterruptedException ex) {
							}
						}
					}

					fieldSelector.endLoadingWaitImage();
					return null;
				}

			}

			FieldSelectorAppletLoader fieldSelectorAppletLoader = new FieldSelectorAppletLoader(this);
			// execute returns at once, so init completes before the JavaScript link exists.
			fieldSelectorAppletLoader.execute();
		} catch (FieldSelectionParamStringParseException e) {
			// init cannot declare checked exceptions, so the parse failure is rethrown unchecked.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public void paint(Graphics g) {
		fieldSelector.paint(g);
	}

	public void showHotspot() {
		fieldSelector.showHotspot();
	}

	public void hideHotspot() {
		fieldSelector.hideHotspot();
	}

	public void showOtherFields() {
		fieldSelector.showOtherFields();
	}

	public void hideOtherFields() {
		fieldSelector.hideOtherFields();
	}

	public void disableFieldSelectionMouseListener() {
		fieldSelector.disableFieldSelectionMouseListener();
	}

	public void enableFieldSelectionMouseListener() {
		fieldSelector.enableFieldSelectionMouseListener();
	}

	public void setKi67SelectionStateToHighest() {
		// "Highest" maps to the HOT_SPOT state.
		fieldSelector.setKi67SelectionState(FieldOfView.Ki67State.HOT_SPOT);
	}

	public void setKi67SelectionStateToHigh() {
		fieldSelector.setKi67SelectionState(FieldOfView.Ki67State.HIGH);
	}

	public void setKi67SelectionStateToMedium() {
		fieldSelector.setKi67SelectionState(FieldOfView.Ki67State.MEDIUM);
	}

	public void setKi67SelectionStateToLow() {
		fieldSelector.setKi67SelectionState(FieldOfView.Ki67State.LOW);
	}

	public void setKi67SelectionStateToNegligible() {
		fieldSelector.setKi67SelectionState(FieldOfView.Ki67State.NEGLIGIBLE);
	}

	public void triggerHotspotNucleiCounterWhenShowingHotspotOnly() {
		fieldSelector.triggerHotspotNucleiCounterWhenShowingHotspotOnly();
	}

	public void setCurrentFieldOfViewToScoringStateScored() {
		fieldSelector.setCurrentFieldOfViewToScoringStateScored();
	}

	public void removeCurrentViewingField() {
		fieldSelector.removeCurrentViewingField();
	}

	public boolean isAllFieldsSelected() {
		return fieldSelector.isAllFieldsSelected();
	}

	public boolean isShowingHotspotOnly() {
		return fieldSelector.isShowingHotspotOnly();
	}

	public void resetSelections() throws FieldSelectionParamStringParseException {
		fieldSelector.resetSelections();
	}

	/**
	 * Returns the panel's current selection string, not the original one sent to the page at load.
	 */
	public String getfieldSelectionParamString() {
		return fieldSelector.getfieldSelectionParamString();
	}
}

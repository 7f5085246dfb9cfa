package ca.ubc.gpec.fieldselector.listener;

import ca.ubc.gpec.fieldselector.FieldSelectorPanel;
import ca.ubc.gpec.fieldselector.model.FieldOfView;
import ca.ubc.gpec.fieldselector.model.FieldOfView.Ki67State;
import ca.ubc.gpec.fieldselector.model.FieldOfView.ScoringState;
import ca.ubc.gpec.fieldselector.model.FieldOfView.ViewingState;
import ca.ubc.gpec.fieldselector.model.TextMessage;
import ca.ubc.gpec.fieldselector.model.ViewWindow;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Random;

import netscape.javascript.JSObject;

/**
 * Shift-press shows a preview field, with an error message if it is invalid. A shift double-click
 * adds the field. Release clears the preview.
 */
public class AddFieldSelectionMouseListener extends ZoomPanSafeMouseListener {
	private FieldSelectorPanel parentPanel;
	private ArrayList<FieldOfView> selectedFields;
	private final int fieldDiameter;
	private ViewWindow viewWindow; // for zoom/pan.
	private JSObject jso; // execute the java scrip code for button to work.
	private Ki67State ki67SelectionState;
	private TextMessage textMessage;

	private boolean disabled; // disable this listener.

	public AddFieldSelectionMouseListener(
			ArrayList<FieldOfView> selectedFields, int fieldDiameter,
			Ki67State ki67SelectionState, final ViewWindow viewWindow,
			FieldSelectorPanel parentPanel, JSObject jso) {
		super(viewWindow);
		this.selectedFields = selectedFields;
		this.parentPanel = parentPanel;
		this.fieldDiameter = fieldDiameter;
		this.viewWindow = viewWindow;
		this.jso = jso;
		this.ki67SelectionState = ki67SelectionState;
		this.disabled = false;
	}

	public void setSelectedFields(ArrayList<FieldOfView> selectedFields) {
		this.selectedFields = selectedFields;
	}

	public void disable() {
		this.disabled = true;
	}

	public void enable() {
		this.disabled = false;
	}

	/**
	 * do nothing for this.
	 */
	public void mouseMoved(MouseEvent e) {
		// do nothing for this.
	}

	public void setKi67SelectionState(Ki67State state) {
		this.ki67SelectionState = state;
	}

	/**
	 * check before add field selection to see if max. allowed field has been
	 * selected.
	 * 
	 * @param ki67State the state to be checked against
	 * @return false to add, true otherwise (user should be prompted for error)
	 */
	private boolean maxFieldReached(Ki67State ki67State) {
		// ki67State must not be null here, because switching on a null enum throws
		// NullPointerException.
		int currNumSelected = 0;
		for (FieldOfView f : selectedFields) {
			if (f.getKi67State() == ki67State) {
				currNumSelected++;
			}
		}
		
		switch (ki67State) {
			case HOT_SPOT:
				return currNumSelected >= parentPanel.getMaxNumFieldHighest();
			case HIGH:
				return currNumSelected >= parentPanel.getMaxNumFieldHigh();
			case MEDIUM:
				return currNumSelected >= parentPanel.getMaxNumFieldMedium();
			case LOW:
				return currNumSelected >= parentPanel.getMaxNumFieldLow();
			case NEGLIGIBLE:
				return currNumSelected >= parentPanel.getMaxNumFieldNegligible();
			default:
				return false; // undefined so don't prompt user
		}
	}
	
	/**
	 * if a field already exists at the clicked location, shift the X by a
	 * randomly chosen +1 or -1 until no selected field has the same location.
	 */
	private int getRandomXDelta(int x, int y) {
		int dX = 0; // start from the actual clicked X location
		// Seeded from the clock, so the shift direction is fixed for one call but may differ
		// between calls.
		boolean randomPositive = (new Random(System
				.currentTimeMillis())).nextBoolean();
		int randomIncrement = randomPositive ? 1 : -1;

		// Starts the list over after each shift, so the result lands on no field. Example: fields
		// at x 101 then 100 on the same y, a click projecting to 100 and increment +1 give dX = 2.
		for (int i = 0; i < selectedFields.size(); i++) {
			FieldOfView field = selectedFields.get(i);
			if (field.getX() == viewWindow.projectOriginalX(x) + dX
					&& field.getY() == viewWindow.projectOriginalY(y)) {
				dX += randomIncrement;
				i = -1;
			}
		}

		return dX;
	}

	private void initializeFieldSelectorSelectionState() {
		// Asks the page for a selection state only when none is set and a page object is
		// available.
		if (ki67SelectionState == null && jso != null) {
			jso.eval("initializeFieldSelectorSelectionState()");
		}
	}

	/**
	 * if shift pressed, add a field selection on the image
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (disabled) {
			return;
		}

		// the whole field (half the diameter around the click) must be inside the image
        boolean inView = !isOutSideImage(e, Math.round(fieldDiameter / 2.0f));
		
        if (inView && e.isShiftDown()) {
			initializeFieldSelectorSelectionState();

			// When the limit is reached nothing is added, but the panel is still repainted.
			if (!maxFieldReached(ki67SelectionState)) {
				FieldOfView fieldSelection = new FieldOfView(
						viewWindow.projectOriginalX(e.getX()) 
							+ getRandomXDelta(e.getX(), e.getY()), 
						viewWindow.projectOriginalY(e.getY()), 
						fieldDiameter,
						ViewingState.CURRENT, ScoringState.NOT_SCORED,
						ki67SelectionState);

				// add the field selection to the list of field selections
				if (e.getClickCount() > 1) { // double or more
					for (FieldOfView f : selectedFields) {
						if (f.isCurrentViewing()) {
							f.setViewingState(ViewingState.NOT_CURRENT);
						}
					}

					selectedFields.add(fieldSelection);
					// to be able to show the newly added field selection on the
					// button
					if (jso != null) {
						jso.eval("updateButtonDescs()");
					}
				}
			}
			parentPanel.repaint();
		}
	}

	/**
	 * do nothing for this.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		// do nothing for this.
	}

	/**
	 * do nothing for this.
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		// do nothing for this.
	}

	/**
	 * remember the pressed and pass to the parent to paint the pressed field
	 * selection to give user preview.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if (disabled) {
			return;
		}

		if (e.isShiftDown()) {
			initializeFieldSelectorSelectionState();

			int originalX = viewWindow.projectOriginalX(e.getX());
			int originalY = viewWindow.projectOriginalY(e.getY());

			boolean badPreview = false;

			// give warning to the user of invalid field selection.
			if (isOutSideImage(e, Math.round(fieldDiameter / 2.0f))) {
				// Kept in a field so mouseReleased can remove the same message.
				textMessage = new TextMessage("ERROR: entire "
						+ " \nfield must be" + "\ninside slide area",
						parentPanel.getCircleColor(ki67SelectionState),
						originalX, originalY);
				parentPanel.addTextMessage(textMessage);

				badPreview = true;
			} else if (maxFieldReached(ki67SelectionState)) {
				textMessage = new TextMessage("ERROR: max. number"
						+ "\nof field with Ki67" + "\nlevel = "
						+ ki67SelectionState + "\nis selected already.",
						parentPanel.getCircleColor(ki67SelectionState),
						originalX, originalY);
				parentPanel.addTextMessage(textMessage);

				badPreview = true;
			}

			// The preview uses the unshifted point, and it is shown even when invalid; badPreview
			// tells the panel which kind to draw.
			FieldOfView fieldSelection = new FieldOfView(
					originalX, originalY,
					fieldDiameter,
					ViewingState.PREVIEW, ScoringState.NOT_SCORED,
					ki67SelectionState);

			parentPanel.setPreviewField(fieldSelection, badPreview);
			parentPanel.repaint();
		}
	}

	/**
	 * repaint to remove the preview choice
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		if (disabled) {
			return;
		}

		// set the preview field selection to null.
		parentPanel.setPreviewField(null, false);
		// Removing a message that is absent, or null, leaves the list unchanged, so a release
		// without an error message has no effect here.
		parentPanel.removeTextMessage(textMessage);
		parentPanel.repaint();
	}
}

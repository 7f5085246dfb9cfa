package ca.ubc.gpec.fieldselector.listener;

import ca.ubc.gpec.fieldselector.FieldSelectorConstants;
import ca.ubc.gpec.fieldselector.FieldSelectorPanel;
import ca.ubc.gpec.fieldselector.model.FieldOfView;
import ca.ubc.gpec.fieldselector.model.FieldOfView.ViewingState;
import ca.ubc.gpec.fieldselector.model.ViewWindow;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

import netscape.javascript.JSObject;

/**
 * Listener for the click on a field selection to select the field selection
 * (field).
 * 
 */
public class SelectFieldSelectionMouseListener extends
		ZoomPanSafeMouseListener {
	private FieldSelectorPanel parentPanel;
	private ArrayList<FieldOfView> selectedFields;
	private ViewWindow viewWindow; // for zoom/pan.
	private JSObject jso; // execute the java scrip code for button to work.

	public SelectFieldSelectionMouseListener(
			ArrayList<FieldOfView> selectedFields, final ViewWindow viewWindow,
			FieldSelectorPanel parentPanel, JSObject jso) {
		super(viewWindow);
		this.selectedFields = selectedFields;
		this.viewWindow = viewWindow;
		this.parentPanel = parentPanel;
		this.jso = jso;
	}

	public void setSelectedFields(ArrayList<FieldOfView> selectedFields) {
		this.selectedFields = selectedFields;
	}

	/**
	 * Builds a new list, so filtering never changes selectedFields or its order.
	 */
	private ArrayList<FieldOfView> getViewableFields() {
		ArrayList<FieldOfView> viewableFields = new ArrayList<FieldOfView>();
		if (parentPanel.isShowingHotspotOnly()) {
			for (FieldOfView field : selectedFields) {
				if (field.isHotspot()) {
					viewableFields.add(field);
				}
			}
		} else if (parentPanel.isShowingOtherFieldsOnly()) {
			for (FieldOfView field : selectedFields) {
				if (!field.isHotspot()) {
					viewableFields.add(field);
				}
			}
		} else {
			for (FieldOfView field : selectedFields) {
				viewableFields.add(field);
			}
		}
		return viewableFields;
	}

	/**
	 * determine if the user has click on one of the field selections based on
	 * the current zoom/pan window view. if the currently selected field
	 * selection is right under the mouse, cycle to the next field under the
	 * mouse.
	 * 
	 */
	private FieldOfView getMouseClickedFieldSelection(MouseEvent e) {
		// Among fields under the cursor: if one is current, return the next hit after it, wrapping
		// to the start. Otherwise return the last hit in list order. Example: A, B and C all hit
		// with B current gives C; with C current it gives A.
		ArrayList<FieldOfView> viewableFields = getViewableFields();

		int numSelectedFields = viewableFields.size();
		int counter = 0;
		FieldOfView possibleSelectedField = null;
		for (FieldOfView field : viewableFields) {
			counter++;
			if (field.inView(viewWindow.projectOriginalX(e.getX()),
					viewWindow.projectOriginalY(e.getY()))) {
				if (field.isCurrentViewing()) {
					// get the next field
					if (counter == numSelectedFields) { // last element
						// search from first to current
						for (FieldOfView nextField : viewableFields.subList(0,
								counter)) {
							if (nextField.inView(
									viewWindow.projectOriginalX(e.getX()),
									viewWindow.projectOriginalY(e.getY()))) {
								return nextField;
							}
						}
					} else { // non-last element
						// search from next to last
						for (FieldOfView nextField : viewableFields.subList(
								counter, numSelectedFields)) {
							if (nextField.inView(
									viewWindow.projectOriginalX(e.getX()),
									viewWindow.projectOriginalY(e.getY()))) {
								return nextField;
							}
						}
						// search from first to current
						for (FieldOfView nextField : viewableFields.subList(0,
								counter)) {
							if (nextField.inView(
									viewWindow.projectOriginalX(e.getX()),
									viewWindow.projectOriginalY(e.getY()))) {
								return nextField;
							}
						}
					}
					return field;
				} else { // not current
					possibleSelectedField = field; // assign the possible selected field
				}
			}
		}

		return possibleSelectedField;
	}

	/**
	 * do nothing for this.
	 */
	public void mouseMoved(MouseEvent e) {
		// do nothing for this.
	}

	/**
	 * determine the user if click on an existing field selections. if yes
	 * select that and unselect any other selected field selections.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// Shift-clicks belong to the add listener and are ignored here.
		if (!e.isShiftDown()) {
			FieldOfView field = this.getMouseClickedFieldSelection(e);

			if (field != null) {
				// Clicking the field that is already current changes nothing and sends nothing to
				// the page.
				boolean needRefresh = !field.isCurrentViewing();
				if (needRefresh) {
					// deselect all others.
					for (FieldOfView f : selectedFields) {
						f.setViewingState(ViewingState.NOT_CURRENT);
					}
					field.setViewingState(ViewingState.CURRENT);
					parentPanel.repaint();

					// pass the selected field coordinates to the page
					if (jso != null && !parentPanel.getState().equals(FieldSelectorConstants.FIELD_SELECTOR_STATE_SELECTING)) {
						jso.eval(FieldSelectorConstants.JS_FUNCTION_NAME_DISPLAY_NUCLEI_COUNTER + "("
										+ field.getX()
										+ ", "
										+ field.getY()
										+ ", "
										+ field.getDiameter() + ")");
					}
				}
			}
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
	 * do nothing for this.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		// do nothing for this.
	}

	/**
	 * do nothing for this.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		// do nothing for this.
	}
}

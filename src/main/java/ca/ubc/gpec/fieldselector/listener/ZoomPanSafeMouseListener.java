/*
 * Base for mouse listeners that test whether a click, projected through the shared ViewWindow into
 * original-image coordinates, lies inside the image with a margin, so the check follows the
 * current zoom and pan.
 */
package ca.ubc.gpec.fieldselector.listener;

import ca.ubc.gpec.fieldselector.model.ViewWindow;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public abstract class ZoomPanSafeMouseListener implements MouseListener {
	private ViewWindow viewWindow;

	public ZoomPanSafeMouseListener(ViewWindow viewWindow) {
		this.viewWindow = viewWindow;
	}

	/**
	 * @see AddFieldSelectionMouseListener#mouseClicked
	 */
	protected boolean isOutSideImage(MouseEvent e, int offsetRWTOriginalImage) {
		int originalX = viewWindow.projectOriginalX(e.getX());
		int originalY = viewWindow.projectOriginalY(e.getY());

		// All four bounds are strict, so a point exactly offset pixels from an edge counts as
		// outside; with offset 50 on a 1000-wide image, only x from 51 to 949 passes.
		return !((originalX > offsetRWTOriginalImage)
				& (originalY > offsetRWTOriginalImage)
				& (originalX < (viewWindow.getOriginalImageWidth() - offsetRWTOriginalImage))
				& (originalY < viewWindow.getOriginalImageHeight() - offsetRWTOriginalImage));
	}
}

package ca.ubc.gpec.fieldselector.listener;

import ca.ubc.gpec.fieldselector.ZoomPanPanel;
import ca.ubc.gpec.fieldselector.model.ViewWindow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Mouse drag pans so that the image follows the pointer; the wheel zooms, up in and down out.
 */
public class ViewMouseListener extends MouseAdapter {
	private ViewWindow viewWindow;
	private ZoomPanPanel parentPanel;
	// panel point that the image last followed; float, so that drags shorter than one loaded-image
	// pixel add up at high magnification
	private float lastX;
	private float lastY;

	public ViewMouseListener(ViewWindow viewWindow, ZoomPanPanel parentPanel) {
		this.viewWindow = viewWindow;
		this.parentPanel = parentPanel;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		lastX = e.getX();
		lastY = e.getY();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		float magnification = viewWindow.getMagnification();
		int dx = Math.round((lastX - e.getX()) / magnification);
		int dy = Math.round((lastY - e.getY()) / magnification);
		viewWindow.move(dx, dy);
		lastX -= dx * magnification;
		lastY -= dy * magnification;
		parentPanel.repaint();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		viewWindow.changeMagnification(e.getWheelRotation());
		parentPanel.repaint();
	}
}

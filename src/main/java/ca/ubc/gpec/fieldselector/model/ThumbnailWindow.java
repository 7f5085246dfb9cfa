package ca.ubc.gpec.fieldselector.model;

/**
 * The thumbnail of the whole loaded image in the panel's top-right corner.
 */
public class ThumbnailWindow {
	private ViewWindow viewWindow;
	private int width;
	private int height;

	public ThumbnailWindow(ViewWindow viewWindow, int width, int height) {
		this.viewWindow = viewWindow;
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * @return thumbnail pixels per loaded-image pixel
	 */
	public float getScale() {
		return (float) width / viewWindow.getImageWidth();
	}

	/**
	 * loaded-image x to the panel x inside the thumbnail
	 */
	public int projectRealX(int loadedX) {
		return viewWindow.getPanelWidth() - width + Math.round(loadedX * getScale());
	}

	public int projectRealY(int loadedY) {
		return Math.round(loadedY * getScale());
	}
}

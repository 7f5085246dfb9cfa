package ca.ubc.gpec.fieldselector.model;

/**
 * Which part of the loaded image the panel shows, and how large.
 * 
 * Three kinds of pixel meet here: panel pixels (mouse events, drawing), loaded-image pixels (the
 * low-resolution image that the panel shows) and original-image pixels (the full slide; loaded
 * pixels times scaleToOriginal).
 */
public class ViewWindow {
	/**
	 * one zoom step changes the magnification by this ratio.
	 */
	private static final float ZOOM_STEP_RATIO = 1.1f;

	private int x; // shown region's top-left corner, loaded-image pixels
	private int y;
	private int panelWidth;
	private int panelHeight;
	private int imageWidth;
	private int imageHeight;
	private float magnification; // panel pixels per loaded-image pixel
	private float scaleToOriginal;

	public ViewWindow(int x, int y, int panelWidth, int panelHeight,
			int imageWidth, int imageHeight, float magnification,
			float scaleToOriginal) {
		this.x = x;
		this.y = y;
		this.panelWidth = panelWidth;
		this.panelHeight = panelHeight;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.magnification = magnification;
		this.scaleToOriginal = scaleToOriginal;
		move(0, 0);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getX2() {
		return Math.min(imageWidth, x + shownLength(panelWidth));
	}

	public int getY2() {
		return Math.min(imageHeight, y + shownLength(panelHeight));
	}

	public float getMagnification() {
		return magnification;
	}

	public float getScaleToOriginal() {
		return scaleToOriginal;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	int getPanelWidth() {
		return panelWidth;
	}

	public int getOriginalImageWidth() {
		return Math.round(imageWidth * scaleToOriginal);
	}

	public int getOriginalImageHeight() {
		return Math.round(imageHeight * scaleToOriginal);
	}

	/**
	 * @return loaded-image pixels that fit in the given panel length (the small allowance keeps
	 *         float error from losing the last pixel at fit-window magnification)
	 */
	private int shownLength(int panelLength) {
		return (int) (panelLength / magnification + 0.01f);
	}

	/**
	 * @return the white border that ZoomPanPanel.drawImage leaves around a view narrower than the
	 *         panel, in panel pixels
	 */
	private int border(int panelLength, int shownLength) {
		return (panelLength - Math.round(magnification * shownLength)) / 2;
	}

	/**
	 * loaded-image x to pixels from the corner of the drawn view area
	 */
	public int projectViewX(int loadedX) {
		return Math.round((loadedX - x) * magnification);
	}

	public int projectViewY(int loadedY) {
		return Math.round((loadedY - y) * magnification);
	}

	/**
	 * loaded-image length to panel pixels
	 */
	public int projectViewLength(int loadedLength) {
		return Math.round(loadedLength * magnification);
	}

	/**
	 * panel x (e.g. a mouse event's) to original-image x: the inverse of what the panel draws
	 */
	public int projectOriginalX(int panelX) {
		return Math.round(((panelX - border(panelWidth, getX2() - x)) / magnification + x) * scaleToOriginal);
	}

	public int projectOriginalY(int panelY) {
		return Math.round(((panelY - border(panelHeight, getY2() - y)) / magnification + y) * scaleToOriginal);
	}

	/**
	 * @return the magnification at which the whole image fits the panel
	 */
	private float fitMagnification() {
		return Math.min((float) panelWidth / imageWidth, (float) panelHeight / imageHeight);
	}

	/**
	 * change the magnification, keeping the centre of the view in place.
	 */
	private void setMagnification(float newMagnification) {
		float centreX = (x + getX2()) / 2f;
		float centreY = (y + getY2()) / 2f;
		magnification = newMagnification;
		x = Math.round(centreX - panelWidth / magnification / 2);
		y = Math.round(centreY - panelHeight / magnification / 2);
		move(0, 0);
	}

	/**
	 * @param steps
	 *            negative zooms in, positive zooms out, each step by the same ratio; never below
	 *            the fit-window magnification
	 */
	public void changeMagnification(float steps) {
		setMagnification(Math.max(fitMagnification(),
				magnification * (float) Math.pow(ZOOM_STEP_RATIO, -steps)));
	}

	public void changeMagnificationToOne() {
		setMagnification(1f);
	}

	public void changeMagnificationToFitWindow() {
		setMagnification(fitMagnification());
	}

	/**
	 * shift the shown region by loaded-image pixels, keeping it inside the image.
	 */
	public void move(int dx, int dy) {
		x = Math.max(0, Math.min(x + dx, imageWidth - shownLength(panelWidth)));
		y = Math.max(0, Math.min(y + dy, imageHeight - shownLength(panelHeight)));
	}
}

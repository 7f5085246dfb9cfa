package ca.ubc.gpec.fieldselector.model;

/**
 * One circular field of view on the slide. Centre and diameter are in original-image pixels (the
 * slide's full resolution; the loaded image is that divided by scaleToOriginal).
 */
public class FieldOfView {

	/**
	 * Ki67 level; the index is the level's digit in the field selection string.
	 */
	public enum Ki67State {
		HOT_SPOT, HIGH, MEDIUM, LOW, NEGLIGIBLE
	}

	public enum ViewingState {
		CURRENT, NOT_CURRENT, PREVIEW
	}

	public enum ScoringState {
		SCORED, NOT_SCORED
	}

	private int x;
	private int y;
	private int diameter;
	private ViewingState viewingState;
	private ScoringState scoringState;
	private Ki67State ki67State;

	public FieldOfView(int x, int y, int diameter, ViewingState viewingState,
			ScoringState scoringState, Ki67State ki67State) {
		this.x = x;
		this.y = y;
		this.diameter = diameter;
		this.viewingState = viewingState;
		this.scoringState = scoringState;
		this.ki67State = ki67State;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getDiameter() {
		return diameter;
	}

	public Ki67State getKi67State() {
		return ki67State;
	}

	public boolean isHotspot() {
		return ki67State == Ki67State.HOT_SPOT;
	}

	public boolean isCurrentViewing() {
		return viewingState == ViewingState.CURRENT;
	}

	public boolean isPreviewing() {
		return viewingState == ViewingState.PREVIEW;
	}

	public boolean isScored() {
		return scoringState == ScoringState.SCORED;
	}

	public void setViewingState(ViewingState viewingState) {
		this.viewingState = viewingState;
	}

	public void setScoringState(ScoringState scoringState) {
		this.scoringState = scoringState;
	}

	/**
	 * @return true if the point (original-image pixels) lies inside the circle
	 */
	public boolean inView(int originalX, int originalY) {
		long dx = originalX - x;
		long dy = originalY - y;
		return 4 * (dx * dx + dy * dy) <= (long) diameter * diameter;
	}

	/**
	 * @return true if some of the circle lies in the part of the slide that the view window shows
	 */
	public boolean inView(ViewWindow viewWindow) {
		float scale = viewWindow.getScaleToOriginal();
		// the point of the shown region nearest to the centre
		int nearestX = Math.round(Math.max(viewWindow.getX() * scale, Math.min(x, viewWindow.getX2() * scale)));
		int nearestY = Math.round(Math.max(viewWindow.getY() * scale, Math.min(y, viewWindow.getY2() * scale)));
		return inView(nearestX, nearestY);
	}
}

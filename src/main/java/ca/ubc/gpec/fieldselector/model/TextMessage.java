package ca.ubc.gpec.fieldselector.model;

import java.awt.Color;

/**
 * A message drawn on the slide; lines are split by "\n". x and y are in original-image pixels.
 */
public class TextMessage {
	private String message;
	private Color color;
	private int x;
	private int y;

	public TextMessage(String message, Color color, int x, int y) {
		this.message = message;
		this.color = color;
		this.x = x;
		this.y = y;
	}

	public String getMessage() {
		return message;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}

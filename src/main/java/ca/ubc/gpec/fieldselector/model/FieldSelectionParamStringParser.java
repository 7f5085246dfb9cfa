/*
 * Parses the "_"-joined field selection string into FieldOfView objects and writes such a list
 * back in the same format. The string constructor splits the input, matches each part whole
 * against FIELD_PATTERN and builds one FieldOfView per part in order, throwing on the first part
 * that fails; the list constructor takes fields as given. generateFieldSelectionParamString walks
 * the list in order and rebuilds each part from the field's getters, so a field in PREVIEW is
 * written as "n".
 */
package ca.ubc.gpec.fieldselector.model;

import ca.ubc.gpec.fieldselector.exception.FieldSelectionParamStringParseException;
import ca.ubc.gpec.fieldselector.model.FieldOfView.Ki67State;
import ca.ubc.gpec.fieldselector.model.FieldOfView.ScoringState;
import ca.ubc.gpec.fieldselector.model.FieldOfView.ViewingState;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the field selection string that the page passes in and reads back: fields joined
 * by "_", each "&lt;x&gt;x&lt;y&gt;y&lt;diameter&gt;pp&lt;level&gt;&lt;viewing&gt;&lt;scoring&gt;",
 * where level is the Ki67State's index (0 hot spot ... 4 negligible), viewing "c" current or "n" not
 * current, scoring "s" scored or "o" not scored. Example: 3822x4856y2000pp0no
 */
public class FieldSelectionParamStringParser {
	private static final String FIELD_SEPARATOR = "_";
	/**
	 * \d{1,9} keeps each number below 10^9, so Integer.parseInt cannot overflow, and [0-4] keeps
	 * the level inside the five Ki67State values, so values()[digit] cannot go out of range.
	 */
	private static final Pattern FIELD_PATTERN = Pattern
			.compile("(\\d{1,9})x(\\d{1,9})y(\\d{1,9})pp([0-4])([cn])([so])");

	private ArrayList<FieldOfView> selections;

	public FieldSelectionParamStringParser(String fieldSelectionParamString)
			throws FieldSelectionParamStringParseException {
		selections = new ArrayList<FieldOfView>();
		// Limit -1 keeps trailing empty parts, so "1x1y2000pp1no_" yields an empty last part that
		// fails the match and is named in the error; an empty input likewise becomes one empty
		// part and throws.
		for (String field : fieldSelectionParamString.split(FIELD_SEPARATOR, -1)) {
			Matcher m = FIELD_PATTERN.matcher(field);
			// matches() needs the whole part, so extra text before or after a valid field is
			// refused rather than ignored.
			if (!m.matches()) {
				throw new FieldSelectionParamStringParseException("malformed field \"" + field
						+ "\" in field selection string \"" + fieldSelectionParamString + "\"");
			}
			// Groups are 1 x, 2 y, 3 diameter, 4 level digit, 5 viewing, 6 scoring;
			// "3822x4856y2000pp0no" gives (3822, 4856, 2000, NOT_CURRENT, NOT_SCORED, HOT_SPOT).
			selections.add(new FieldOfView(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3)),
					m.group(5).equals("c") ? ViewingState.CURRENT : ViewingState.NOT_CURRENT,
					m.group(6).equals("s") ? ScoringState.SCORED : ScoringState.NOT_SCORED,
					Ki67State.values()[Integer.parseInt(m.group(4))]));
		}
	}

	/**
	 * Keeps the given list itself, so later changes to it show up in generated strings.
	 */
	public FieldSelectionParamStringParser(ArrayList<FieldOfView> selections) {
		this.selections = selections;
	}

	public ArrayList<FieldOfView> getAllSelections() {
		// A shallow copy: callers cannot add to or reorder the held list, but the FieldOfView
		// objects are shared.
		return new ArrayList<FieldOfView>(selections);
	}

	public String generateFieldSelectionParamString() {
		StringBuilder result = new StringBuilder();
		for (FieldOfView f : selections) {
			// The separator goes only between fields, so an empty list gives "".
			if (result.length() > 0) {
				result.append(FIELD_SEPARATOR);
			}
			// The level is written as the ordinal, the inverse of values()[digit] when parsing.
			result.append(f.getX()).append("x").append(f.getY()).append("y").append(f.getDiameter())
					.append("pp").append(f.getKi67State().ordinal())
					.append(f.isCurrentViewing() ? "c" : "n").append(f.isScored() ? "s" : "o");
		}
		return result.toString();
	}
}

/*
 * Holds shared string constants: three selector state names and a page JavaScript function name.
 * The applet compares the panel's getState() with the selecting state.
 */
package ca.ubc.gpec.fieldselector;

public class FieldSelectorConstants {
	public static final String FIELD_SELECTOR_STATE_SELECTING = "field_selector_state_selecting";
	public static final String FIELD_SELECTOR_STATE_SCORING = "field_selector_state_scoring";
	public static final String FIELD_SELECTOR_STATE_READ_ONLY = "field_selector_state_read_only";
	public static final String JS_FUNCTION_NAME_DISPLAY_NUCLEI_COUNTER = "displayNucleiCounterAppletBasedOnWhole_section_region_scoringCoordinates";
}

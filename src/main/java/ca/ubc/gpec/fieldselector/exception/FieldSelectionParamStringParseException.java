package ca.ubc.gpec.fieldselector.exception;

/**
 * Show exception happens during parsing the field selection string parameters.
 */
public class FieldSelectionParamStringParseException extends Exception {
	/**
	 * Carries only a message, with no cause attached.
	 */
	public FieldSelectionParamStringParseException(String msg) {
		super(msg); // call base class
	}
}

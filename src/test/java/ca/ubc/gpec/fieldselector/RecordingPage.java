package ca.ubc.gpec.fieldselector;

import java.util.ArrayList;
import java.util.List;

import netscape.javascript.JSObject;

/**
 * The page's window as a test sees it: records each script that the applet sends.
 */
class RecordingPage extends JSObject {
	final List<String> scripts = new ArrayList<String>();

	@Override
	public Object eval(String script) {
		scripts.add(script);
		return null;
	}
}

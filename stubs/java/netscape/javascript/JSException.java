/*
 * Stand-in for the browser's Java plug-in (LiveConnect), which cannot be had here.
 */
package netscape.javascript;

/**
 * Thrown when the page's script cannot be run, e.g. while the page is still loading.
 */
public class JSException extends RuntimeException {
}

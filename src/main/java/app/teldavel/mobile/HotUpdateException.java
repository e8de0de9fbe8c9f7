/*
 * Checked exception that adds no fields, message or behavior.
 */
package app.teldavel.mobile;

public final class HotUpdateException extends Exception {}

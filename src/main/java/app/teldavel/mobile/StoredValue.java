/*
 * Immutable name and long timestamp pair; the constructor takes the name first.
 */
package app.teldavel.mobile;

public final class StoredValue {
    public final long timestamp;
    public final String name;

    public StoredValue(String token, long value) {
        timestamp = value;
        name = token;
    }
}

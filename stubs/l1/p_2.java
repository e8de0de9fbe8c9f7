/*
 * Stand-in for Cordova's CordovaPreferences: the <preference> values of config.xml, by lower-case
 * name.
 */
package l1;

import java.util.HashMap;
import java.util.Map;

public class p_2 {
    public final Map<String, String> b = new HashMap<>();

    public boolean a(String name, boolean defaultValue) {
        String value = b.get(name.toLowerCase());
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}

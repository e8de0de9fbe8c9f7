/*
 * Stand-in for Cordova's PluginManager: the Cordova plugin classes named in config.xml. This app
 * declares none, and no Cordova plugin code is on the class path.
 */
package l1;

import java.util.List;

public class i0_2 {
    public final List<String> pluginClasses;

    public i0_2(List<String> pluginClasses) {
        this.pluginClasses = pluginClasses;
    }
}

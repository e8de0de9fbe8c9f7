/*
 * Stand-in for Capacitor's plugin loader: x() reads capacitor.plugins.json from the assets and
 * loads each listed plugin class.
 */
package u0;

import android.content.res.AssetManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.h0_2;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;

public final class i_2 {
    private final AssetManager assets;

    public i_2(int kind, AssetManager assets) {
        this.assets = assets;
    }

    public ArrayList<Class<? extends Plugin>> x() throws h0_2 {
        ArrayList<Class<? extends Plugin>> plugins = new ArrayList<>();
        try (InputStream input = assets.open("capacitor.plugins.json")) {
            JSONArray entries = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                String className = entries.getJSONObject(i).getString("classpath");
                plugins.add(Class.forName(className).asSubclass(Plugin.class));
            }
        } catch (Exception e) {
            throw new h0_2("Could not load the plugins listed in capacitor.plugins.json", e);
        }
        return plugins;
    }
}

/*
 * Stand-in for AndroidX's SavedStateRegistry: providers registered under a key add their state to
 * the activity's saved state.
 */
package j;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class t_2 {
    public interface Provider {
        Bundle saveState();
    }

    private final Map<String, Provider> providers = new LinkedHashMap<>();

    public void e(String key, Provider provider) {
        providers.put(key, provider);
    }

    public void save(Bundle outState) {
        for (Map.Entry<String, Provider> entry : providers.entrySet()) {
            outState.putBundle(entry.getKey(), entry.getValue().saveState());
        }
    }
}

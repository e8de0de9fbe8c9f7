/*
 * Stand-in for AndroidX's AppCompatActivity as far as the app uses it: an Activity with a saved
 * state registry (d.c) and listeners told when the context is available, before onCreate's work.
 */
package f;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class j_2 extends Activity {
    public interface ContextListener {
        void onContextAvailable(Context context);
    }

    public static final class SavedStateController {
        public final j.t_2 c = new j.t_2();
    }

    public final SavedStateController d = new SavedStateController();
    private final List<ContextListener> contextListeners = new ArrayList<>();

    public final void f(ContextListener listener) {
        contextListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        for (ContextListener listener : contextListeners) {
            listener.onContextAvailable(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        d.c.save(outState);
    }
}

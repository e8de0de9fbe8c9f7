/*
 * Stand-in for AppCompat's context listener, which installs AppCompat's view factory and delegate.
 * The app uses no AppCompat views, action bar or night mode, so there is nothing to install.
 */
package f;

import android.content.Context;

public final class i_2 implements j_2.ContextListener {
    public i_2(j_2 activity) {}

    @Override
    public void onContextAvailable(Context context) {}
}

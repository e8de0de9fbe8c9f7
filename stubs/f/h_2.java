/*
 * Stand-in for AppCompat's saved state provider. AppCompat keeps only a per-activity night mode
 * there, which this app never sets, so the state is empty.
 */
package f;

import android.os.Bundle;

public final class h_2 implements j.t_2.Provider {
    public h_2(j_2 activity) {}

    @Override
    public Bundle saveState() {
        return new Bundle();
    }
}

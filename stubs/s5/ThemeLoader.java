// Stand-in for the theme app's theme loader (package s5 of the theme library, not served by any
// registry). The theme app (com.teltario.themeapp) is not on this machine, so no theme is applied
// and there are no theme colours to load.
package s5;

import android.content.Context;

public class ThemeLoader {
    public ThemeLoader(Context context) {
    }

    public boolean isThemeApplied() {
        return false;
    }

    public ThemeColors loadThemeColors() {
        return null;
    }
}

package script;

import android.content.Context;

/**
 * One layer of the preview script: the clip itself, with or without a logo.
 */
public class ScriptElement {
    public final Context context;
    public final boolean withLogo;

    public ScriptElement(Context context, boolean withLogo) {
        this.context = context;
        this.withLogo = withLogo;
    }
}

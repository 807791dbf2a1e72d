package composer;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import script.ScriptElement;
import trim.VideoTrimParams;

/**
 * Puts together the video editor's preview script from its elements.
 */
public class ScriptBuilder {
    private final Activity mActivity;
    private final List<ScriptElement> mElements = new ArrayList<>();

    public ScriptBuilder(Activity activity) {
        mActivity = activity;
    }

    public ScriptBuilder addElement(ScriptElement element) {
        mElements.add(element);
        return this;
    }

    public VideoTrimParams build() {
        return new VideoTrimParams(mElements);
    }
}

package base;

import android.graphics.Point;
import android.os.Bundle;
import android.view.ActionMode;

/**
 * The base of the single-video editor: the gallery's activity base with the player callbacks and
 * the advanced (text) editor's state.
 */
public abstract class BaseActivity extends com.teltario.gallery.app.BaseActivity {

    protected final AdvancedEditor advancedEditor = new AdvancedEditor();

    /** Called once the storage permission the editor asked for is given. */
    protected void onCtaStoragePermissionGranted() {
    }

    public abstract void refreshPlayer();

    public abstract void resetCounter();

    public abstract void showExitDialog(ActionMode mode);

    public abstract void onPlayerReady(Object tag);

    public abstract void setSurfaceReady(boolean isReady);

    public abstract Point getSurfaceSize();

    public abstract void onPlayerState(Object tag, boolean ready, int flags);

    protected void saveAdvancedState(Bundle outState) {
        outState.putBoolean("INST_STATE_ADV_CHANGED", advancedEditor.changed);
    }

    protected void restoreAdvancedState(Bundle savedInstanceState) {
        advancedEditor.advancedMode = true;
        advancedEditor.changed = savedInstanceState.getBoolean("INST_STATE_ADV_CHANGED", false);
    }

    /**
     * The advanced editing mode (text over the video): whether it is on and has changes.
     */
    public static class AdvancedEditor {
        boolean advancedMode;
        boolean changed;

        public boolean isAdvancedMode() {
            return advancedMode;
        }

        public void exitAdvancedMode() {
            advancedMode = false;
            changed = false;
        }

        public boolean canGoBack() {
            return false;
        }

        public void goBack() {
            exitAdvancedMode();
        }

        public boolean hasChanges() {
            return changed;
        }
    }
}

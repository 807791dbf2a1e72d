// Stand-in for the theme library's colour set of an applied theme (package s5, not served by any
// registry); see ThemeLoader.
package s5;

public class ThemeColors {
    private final int mBackgroundColor;
    private final int mHighlightColor;
    private final int mMainColor;
    private final int mTextColor;

    public ThemeColors(int backgroundColor, int highlightColor, int mainColor, int textColor) {
        mBackgroundColor = backgroundColor;
        mHighlightColor = highlightColor;
        mMainColor = mainColor;
        mTextColor = textColor;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getHighlightColor() {
        return mHighlightColor;
    }

    public int getMainColor() {
        return mMainColor;
    }

    public int getTextColor() {
        return mTextColor;
    }
}

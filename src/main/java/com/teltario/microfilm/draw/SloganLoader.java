package com.teltario.microfilm.draw;

/**
 * The slogans' animation kinds, as the scripts' mTextAnimation and mLineAnimation hold them.
 */
public class SloganLoader {
    public static final int TextStay = 0;
    public static final int LineStay = 0;
}

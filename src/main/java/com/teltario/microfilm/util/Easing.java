/*
 * Easing curves that share one signature: elapsed time t, start value b, total change c and
 * duration d. Each curve gives b at t = 0 and b + c at t = d, with a different shape in between.
 * Easing picks the curve by an integer code.
 */
package com.teltario.microfilm.util;

public class Easing {
    /**
     * Codes for Easing's dispatch, with values 0 to 11; each code selects the function of the same
     * name.
     */
    public static int easeNone = 0, easeInExpo = 1, easeOutExpo = 2, easeInOutExpo = 3,
            easeInOutElastic = 4, easeOutCubic = 5, easeInOutQuint = 6, easeInBack = 7, easeOutBack = 8,
            easeInOutBack = 9, easeInOutCubic = 10, easeOutBounce = 11;

    public static float Easing(int type, float pos_time, float start_position,
                               float total_change, float total_time) {
        if (type == Easing.easeNone)
            return Easing.easeNone(pos_time, start_position, total_change, total_time);
        else if (type == Easing.easeInExpo)
            return Easing.easeInExpo(pos_time, start_position, total_change, total_time);
        else if (type == Easing.easeOutExpo)
            return Easing.easeOutExpo(pos_time, start_position, total_change, total_time);
        else if (type == Easing.easeInOutExpo)
            return Easing.easeInOutExpo(pos_time, start_position, total_change, total_time);
        else if (type == Easing.easeInOutElastic)
            return Easing.easeInOutElastic(pos_time, start_position, total_change, total_time);
        else if (type == Easing.easeOutCubic)
            return Easing.easeOutCubic(pos_time, start_position, total_change, total_time);
        else if (type == Easing.easeInOutQuint)
            return Easing.easeInOutQuint(pos_time, start_position, total_change, total_time);
        else if (type == Easing.easeInBack)
            return Easing.easeInBack(pos_time, start_position, total_change, total_time);
        else if (type == Easing.easeOutBack)
            return Easing.easeOutBack(pos_time, start_position, total_change, total_time);
        else if (type == Easing.easeInOutBack)
            return Easing.easeInOutBack(pos_time, start_position, total_change, total_time);
        else if (type == Easing.easeInOutCubic)
            return Easing.easeInOutCubic(pos_time, start_position, total_change, total_time);
        else if (type == Easing.easeOutBounce)
            return Easing.easeOutBounce(pos_time, start_position, total_change, total_time);
        // An unrecognised code returns 0 rather than start_position.
        return 0;
    }

    /**
     * At time 0 this returns start_position. Otherwise it returns start + change * t / d,
     * which agrees with the start at time 0.
     */
    public static float easeNone(float pos_time, float start_position,
                                  float total_change, float total_time) {
        if (pos_time == 0) {
            return start_position;
        } else {
            // A zero total_time with a nonzero pos_time yields infinity or NaN under float
            // division.
            pos_time /= total_time;
            return total_change * pos_time + start_position;
        }
    }

    public static float easeInExpo(float pos_time, float start_position,
                                    float total_change, float total_time) {

        // The zero test gives exactly b at the start, where the formula would give 2^-10·c, about
        // 0.00098c; at t = d the formula gives 2^0, so b + c.
        return (pos_time == 0) ? start_position : total_change * (float) Math.pow(2, 10
                * (pos_time / total_time - 1)) + start_position;
    }

    public static float easeOutExpo(float pos_time, float start_position,
                                     float total_change, float total_time) {
        // Forces exactly b + c at t = d, where the formula alone reaches only (1 − 2^−10)·c above
        // b.
        return (pos_time == total_time) ? start_position + total_change : total_change
                * (float) (-Math.pow(2, -10 * pos_time / total_time) + 1) + start_position;
    }

    public static float easeInOutExpo(float pos_time, float start_position,
                                       float total_change, float total_time) {
        if (pos_time == 0) {
            return start_position;
        } else {
            if (pos_time == total_time) {
                return start_position + total_change;
            } else {
                // t is rescaled to 0..2. The first half rises to c/2 at the midpoint, and the
                // second half starts at c/2 there, since -2^0 + 2 = 1.
                pos_time /= total_time / 2;
                if (pos_time < 1) {
                    return total_change / 2 * (float) Math.pow(2, 10 * (pos_time - 1))
                            + start_position;
                } else {
                    return total_change / 2 * (float) (-Math.pow(2, -10 * (pos_time - 1)) + 2)
                            + start_position;
                }
            }
        }
    }

    public static float easeInOutElastic(float pos_time, float start_position,
                                          float total_change, float total_time) {
        float s;
        float a = total_change;
        float t = pos_time;
        float b = start_position;
        float c = total_change;
        float d = total_time;
        if (t == 0) {
            return b;
        } else {
            // Rescales t to 0..2 and returns b + c exactly at the end. p = 0.45·d is the
            // oscillation period and s = p/4 its phase shift, with amplitude c; the first half
            // grows and the second decays by powers of 2.
            if ((t /= d / 2) == 2) {
                return b + c;
            } else {
                float p = d * (0.3f * 1.5f);
                s = p / 4;
                if (t < 1) {
                    t -= 1;
                    return -0.5f
                            * (a * (float) Math.pow(2, 10 * t) * (float) Math
                            .sin((t * d - s) * (2 * (float) Math.PI) / p))
                            + b;
                } else {
                    t -= 1;
                    a = total_change;
                    return a * (float) Math.pow(2, -10 * t)
                            * (float) Math.sin((t * d - s) * (2 * (float) Math.PI) / p) * 0.5f
                            + c + b;
                }
            }
        }
    }

    public static float easeOutCubic(float pos_time, float start_position,
                                      float total_change, float total_time) {
        // t' = t/d − 1 runs from -1 to 0, giving c·(t'^3 + 1): at t/d = 0.5 that is 1 − 0.125, so
        // b + 0.875c.
        return total_change
                * ((pos_time = pos_time / total_time - 1) * pos_time * pos_time + 1)
                + start_position;
    }

    public static float easeInOutQuint(float pos_time, float start_position,
                                        float total_change, float total_time) {
        // t is rescaled to 0..2. The first half is c/2·t^5 and the second c/2·((t−2)^5 + 2); both
        // give c/2 at t = 1.
        if ((pos_time /= total_time / 2) < 1) {
            return total_change / 2 * pos_time * pos_time * pos_time * pos_time
                    * pos_time + start_position;
        } else {
            return total_change / 2
                    * ((pos_time -= 2) * pos_time * pos_time * pos_time * pos_time + 2)
                    + start_position;
        }
    }

    public static float easeInBack(float pos_time, float start_position,
                                    float total_change, float total_time) {

        // s = 1.70158 sets the dip below b before the rise: at t/d = 0.5 the result is
        // c·0.25·(1.3508 − 1.7016), about b − 0.088c. postFix also equals t/d, so the product is
        // t²·((s+1)t − s).
        float s = 1.70158f;
        float postFix = pos_time /= total_time;
        return total_change * (postFix) * pos_time * ((s + 1) * pos_time - s) + start_position;
    }

    public static float easeOutBack(float pos_time, float start_position,
                                     float total_change, float total_time) {
        float s = 1.70158f;
        // Overshoots above b + c before settling: at t/d = 0.8, t' = −0.2 gives 0.04·1.1613 + 1,
        // about b + 1.046c.
        return total_change
                * ((pos_time = pos_time / total_time - 1) * pos_time * ((s + 1)
                * pos_time + s) + 1) + start_position;
    }

    public static float easeInOutBack(float pos_time, float start_position,
                                       float total_change, float total_time) {
        float s = 1.70158f;
        // s is scaled by 1.525 to about 2.595 in whichever branch runs; it is local, so each call
        // starts again from 1.70158.
        if ((pos_time /= total_time / 2) < 1) {
            return total_change / 2 * (pos_time * pos_time * (((s *= (1.525f)) + 1) * pos_time - s))
                    + start_position;
        } else {
            float postFix = pos_time -= 2;
            return total_change / 2
                    * ((postFix) * pos_time * (((s *= (1.525f)) + 1) * pos_time + s) + 2)
                    + start_position;
        }
    }

    public static float easeInOutCubic(float pos_time, float start_position,
                                        float total_change, float total_time) {
        // A cubic on each half of the rescaled 0..2 range, with the halves meeting at c/2.
        if ((pos_time /= total_time / 2) < 1) {
            return total_change / 2 * pos_time * pos_time * pos_time + start_position;
        }
        return total_change / 2
                * ((pos_time -= 2) * pos_time * pos_time + 2) + start_position;
    }

    public static float easeOutBounce(float pos_time, float start_position,
                                       float total_change, float total_time) {
        // Four parabolic arcs split at 1/2.75, 2/2.75 and 2.5/2.75 of d. Each arc shifts t to its
        // centre and adds 0.75, 0.9375 or 0.984375, so the bounces shrink. The last arc ends at
        // 7.5625·(0.125/2.75)² + 0.984375 = 1.
        if ((pos_time /= total_time) < (1 / 2.75f)) {
            return total_change * (7.5625f * pos_time * pos_time) + start_position;
        } else if (pos_time < (2 / 2.75f)) {
            return total_change * (7.5625f * (pos_time -= (1.5f / 2.75f)) * pos_time
                    + .75f) + start_position;
        } else if (pos_time < (2.5 / 2.75)) {
            return total_change * (7.5625f * (pos_time -= (2.25f / 2.75f)) * pos_time
                    + .9375f) + start_position;
        } else {
            return total_change * (7.5625f * (pos_time -= (2.625f / 2.75f)) * pos_time
                    + .984375f) + start_position;
        }
    }
}

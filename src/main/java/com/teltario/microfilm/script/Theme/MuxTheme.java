/*
 * Builds one playable effect sequence out of several theme scripts joined end to end, and keeps
 * enough per-segment data to rebuild it after boundary edits. setScript must run first. It stores
 * the scripts and picks the blend settings: it copies them from the first script when all scripts
 * share one theme id, and falls back to white defaults otherwise. InitialMuxScript walks the
 * scripts in order and emits, for each one, a grounding effect, the script's own effects, and
 * either its closing slogan or a boundary effect. It splices a filter transition between segments
 * and records each segment's music id, path and duration. UpdateMixThemeBoundary rebuilds the
 * sequence from saved per-segment data, and the next InitialTheme uses that result once before
 * returning to fresh builds.
 */
package com.teltario.microfilm.script.Theme;

import com.teltario.microfilm.R;
import android.app.Activity;
import android.util.Log;

import com.teltario.microfilm.script.BasicScript;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.script.effects.EffectLib;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.MusicManager;

import java.util.ArrayList;

public class MuxTheme extends BasicScript {
    private static String TAG = "MuxTheme";

    /**
     * Fixed id returned by getThemeId for the mixed theme, whichever scripts are combined.
     */
    private long mThemeId = 9999999999999L;
    /**
     * Default background channels on a 0–255 scale, the same scale as script BGColor values, which
     * InitialMuxScript divides by 255.
     */
    private float mRed = 255f;
    private float mGreen = 255f;
    private float mBlue = 255f;

    /**
     * Default blend colors, assigned by reference to mBlendColorA and mBlendColorB, so the same
     * array instances are shared whenever the defaults are active.
     */
    private int[] mLeft = {168, 129, 91};
    private int[] mRight = {168, 129, 91};

    // new added parameter for edit mode of mix theme
    private ArrayList<ThemeListData> mSaveThemeListData = new ArrayList<ThemeListData>();
    /**
     * Sequence built by UpdateMixThemeBoundary and consumed by the next InitialTheme while
     * IsUseSaveData is set.
     */
    private ArrayList<Effect> mSaveEffect = new ArrayList<Effect>();

    /**
     * Segments in play order, as set by setScript.
     */
    private ArrayList<Script> mthemeScriptList = new ArrayList<Script>();

    /**
     * Parallel per-segment lists filled by InitialMuxScript: index i holds segment i's summed
     * sleep time, music id and music file path.
     */
    private ArrayList<Integer> mMusicTotalTimeList = new ArrayList<Integer>();
    private ArrayList<Integer> mMusicIDList = new ArrayList<Integer>();
    private ArrayList<String> mMusicPathList = new ArrayList<String>();

    /**
     * Threshold for getBoundaryType. At its default of -1 every non-negative sleep counts as long,
     * so only types 2 and 3 come out until setAverageSleepTime is called.
     */
    private int mAverageSleepTime = -1;

    /**
     * Set only by UpdateMixThemeBoundary and cleared by the next InitialTheme, so saved data
     * drives exactly one build.
     */
    private boolean IsUseSaveData = false;
    /**
     * True only when setScript saw two or more scripts that all share one theme id; it selects the
     * grounding variant in InitialMuxScript.
     */
    private boolean IsSameThemes = false;

    /**
     * Starts with the settings used for mixed themes of differing ids: white background, the
     * default blend colors, blend types 2/1/1, mixing disabled and a bundled thumbnail.
     */
    public MuxTheme(Activity mA) {
        super(mA);

        mBGColor = new float[]{
                mRed, mGreen, mBlue
        };

        mBlendColorA = mLeft;
        mBlendColorB = mRight;

        mBlendModeType = (2);
        mBlendColorType = (1);
        mBlendDrawType = (1);
        mCanMix = (false);

        mThemeIcon.IsResources = (true);
        mThemeIcon.ThumbNailResources = (R.drawable.mix_theme_thumbnail);
    }

    public void setAverageSleepTime(int nSleepTime) {
        mAverageSleepTime = nSleepTime;
    }

    /**
     * Replaces the segment list and reapplies the blend settings. A null or empty list only logs
     * and leaves the list empty without touching the blend settings, so the earlier blend state
     * stays. One script, or several sharing one theme id, copy the first script's blend state; any
     * id mismatch resets to defaults. Example: ids [5, 5, 5] set IsSameThemes and copy script 0,
     * while [5, 7] go to defaults.
     */
    public void setScript(final ArrayList<Script> ScriptList) {

        mthemeScriptList.clear();
        // Reset before inspecting, so a rejected or mixed list never keeps an earlier same-theme
        // flag.
        IsSameThemes = (false);

        if (ScriptList == null) {
            Log.e(TAG, "ScriptList = null");
        } else if (ScriptList.size() == 0) {
            Log.e(TAG, "ScriptList Size = 0");
        } else if (ScriptList.size() > 0) {

            mthemeScriptList.addAll(ScriptList);

            if (mthemeScriptList.size() == 1) {

                setBlendMode(mthemeScriptList.get(0));

            } else {

                boolean IsById = (true);

                long id = mthemeScriptList.get(0).getThemeId();

                for (int i = 0; i < mthemeScriptList.size(); i++) {
                    if (id != mthemeScriptList.get(i).getThemeId()) {
                        IsById = false;
                        break;
                    }
                }

                if (IsById) {
                    setBlendMode(mthemeScriptList.get(0));

                    IsSameThemes = (IsById);
                } else {
                    setBlendMode(null);
                }

            }

        }

    }

    /**
     * Copies background, blend resource, path, the first two blend colors and the three blend
     * types from s, or restores the constructor defaults when s is null. Either way setBlendBitmap
     * runs last, so the bitmap matches the settings just written.
     */
    private void setBlendMode(Script s) {
        if (s != null) {
            mBGColor = s.BGColor();
            mBlendResID = s.getBlendResID();
            mBlendPath = s.getBlendPath();
            mBlendColorA = s.getBlendColor().get(0);
            mBlendColorB = s.getBlendColor().get(1);
            mBlendModeType = s.getBlendModeType();
            mBlendColorType = s.getBlendColorType();
            mBlendDrawType = s.getBlendDrawType();
        } else {
            mBGColor = new float[]{
                    mRed, mGreen, mBlue
            };

            // -1 and null drop any resource or path copied from an earlier single-theme list.
            mBlendResID = (-1);
            mBlendPath = (null);

            mBlendColorA = mLeft;
            mBlendColorB = mRight;

            mBlendModeType = (2);
            mBlendColorType = (1);
            mBlendDrawType = (1);

        }
        setBlendBitmap();
    }

    /**
     * Returns a new list. For each segment it appends a grounding effect lasting the segment's
     * total sleep, then the segment's effects; for segments after the first, a filter transition
     * comes just before that grounding. Saved effects in listData are used only when IsUseSaveData
     * is set, listData matches the segment count and the entry's oldNum is nonzero; otherwise each
     * script regenerates its effects. Example with two segments: G0, E0…, Filter, G1, E1…,
     * Slogan1.
     */
    public ArrayList<Effect> InitialMuxScript(final ArrayList<ThemeListData> listData) {
        mMusicTotalTimeList.clear();
        mMusicIDList.clear();
        mMusicPathList.clear();

        // Cleared before the loop, which is why UpdateMixThemeBoundary passes a clone: the entries
        // it edited survive in listData while this list is refilled.
        mSaveThemeListData.clear();

        ArrayList<Effect> Final = new ArrayList<Effect>();
        // Collects only the current segment's effects and is cleared at the end of each pass, so
        // iMcTime covers one segment.
        ArrayList<Effect> effects = new ArrayList<Effect>();

        for (int i = 0; i < mthemeScriptList.size(); i++) {
            ArrayList<Effect> eff_slogan = null;
            ArrayList<Effect> eff_non_slogan = new ArrayList<Effect>();

            //effects union
            if (!IsUseSaveData || listData == null || listData.size() != mthemeScriptList.size() ||
                    listData.get(i).oldNum == 0) {
                eff_non_slogan = mthemeScriptList.get(i).getNonSloganTheme();
            } else {
                // Shallow clone: a new list holding the same Effect objects saved from the
                // previous build.
                eff_non_slogan = (ArrayList<Effect>) listData.get(i).effects.clone();
            }

            if (i > 0) {

                float[] bgColor;
                // The first effect of the incoming segment decides the transition's color, so
                // every segment after the first needs at least one non-slogan effect.
                TransControl tc = eff_non_slogan.get(0).getTrans(0);

                // Effect types 3 and 7, or type 1 with mask type 123, carry a background color on
                // their first transition, which is used as is. Other effects fall back to the
                // script color scaled from 0–255 to 0–1, e.g. {255, 128, 0} becomes {1.0, about
                // 0.502, 0.0}.
                if (eff_non_slogan.get(0).getEffectType() == 3
                        || eff_non_slogan.get(0).getEffectType() == 7
                        || (eff_non_slogan.get(0).getEffectType() == 1
                        && tc.getMaskType() == 123)) {

                    bgColor = tc.getBackGroundColor();

                } else {
                    float[] BG = mthemeScriptList.get(i).BGColor();

                    bgColor = new float[]{
                            BG[0] / 255f, BG[1] / 255f, BG[2] / 255f
                    };

                }

                // Pulls the previous segment's final effect back so the 1100-long filter overlaps
                // it; e.g. a sleep of 5000 becomes 5000 - 1100 + 100 = 4000.
                int oSleep = Final.get(Final.size() - 1).getSleep();

                Final.get(Final.size() - 1).setSleep(oSleep - 1100 + 100);

                // Transition effect between segments, added to Final before this segment's
                // grounding.
                Final.add(EffectLib.Filter(
                        new int[]{
                                1100
                        }, 1000,
                        new int[]{
                                2060
                        },
                        new int[]{
                                0
                        },
                        new float[]{
                                0f
                        },
                        new float[]{
                                0f
                        },
                        new float[]{
                                0f
                        },
                        new float[]{
                                0f
                        },
                        new float[]{
                                0f
                        },
                        new float[]{
                                0f
                        },
                        new float[]{
                                1f
                        },
                        new float[]{
                                1f
                        },
                        new float[]{
                                0f
                        },
                        new float[]{
                                1f
                        }
                        , new int[]{
                                0
                        }
                        , new int[]{
                                0
                        }
                        , null
                        , null,
                        new float[][]{
                                bgColor
                        }, true));


            }

            effects.addAll(eff_non_slogan);

            // Stays -1 for the last segment and for segments whose script supplies its own
            // boundary; only generated boundaries store a real type.
            int iBoundaryType = -1;

            // Only the last segment ends with a slogan, and it supplies the logo set and color for
            // the whole mixed theme.
            if (i == mthemeScriptList.size() - 1) {
                //effects union
                if (!IsUseSaveData || listData == null || listData.size() != mthemeScriptList.size() ||
                        !listData.get(i).mIsSlogan || listData.get(i).oldNum == 0) {
                    eff_slogan = mthemeScriptList.get(i).InitialSlogan();
                } else {
                    eff_slogan = (ArrayList<Effect>) listData.get(i).slogan_effects.clone();
                }

                effects.addAll(eff_slogan);

                mLogoSet = mthemeScriptList.get(i).getLogoSet();
                mLogoColor = mthemeScriptList.get(i).getLogoColor();
            } else {

                // A script with its own boundary effects uses them; otherwise a generated effect
                // is built from the timing of the script's slogan.
                if (mthemeScriptList.get(i).InitialBoundary().size() > 0) {
                    effects.addAll(mthemeScriptList.get(i).InitialBoundary());

                    iBoundaryType = -1;
                } else {
                    // Length of the first transition of the slogan's first effect, used as the
                    // generated effect's first stage; the slogan list must be non-empty here.
                    int iIn =
                            mthemeScriptList.get(i).InitialSlogan().get(0).getTrans(0).getDuration();

                    int iSleep = getScriptSleepTime(mthemeScriptList.get(i).InitialSlogan());

                    //effects union
                    if (!IsUseSaveData || listData == null || listData.size() != mthemeScriptList.size() ||
                            listData.get(i).mBoundaryType == -1 || listData.get(i).oldNum == 0) {
                        iBoundaryType = getBoundaryType(iSleep);
                    } else {
                        iBoundaryType = listData.get(i).mBoundaryType;
                    }

                    effects.add(GenCommonEffect(iBoundaryType, iIn, iSleep));
                }
            }

            // 1-based occurrence count of this theme id among segments 0..i; e.g. ids [5, 7, 5]
            // give 1, 1, 2. It is always at least 1, so a freshly saved entry never has oldNum 0.
            int iCount = 0;
            long id = mthemeScriptList.get(i).getThemeId();
            for (int j = 0; j <= i; j++) {
                if (id == mthemeScriptList.get(j).getThemeId()) {
                    iCount += 1;
                }
            }

            // Records what this pass used so a later rebuild can reproduce it. mIsEditSubtitle is
            // always 0 here, and eff_slogan is null except for the last segment.
            ThemeListData tData = new ThemeListData(id, iCount, 0,
                    iBoundaryType,
                    eff_non_slogan,
                    (i == mthemeScriptList.size() - 1), eff_slogan);

            mSaveThemeListData.add(tData);

            // Summed over this segment's effects; the same value sets the grounding length and the
            // recorded music duration.
            int iMcTime = getScriptSleepTime(effects);

            mMusicTotalTimeList.add(Integer.valueOf(iMcTime));

            mMusicIDList.add(Integer.valueOf(mthemeScriptList.get(i).getMusicId()));

            // A music id of -1 means the script carries its own music path. That branch casts to
            // Theme, so such scripts must be Theme instances.
            if (mthemeScriptList.get(i).getMusicId() == -1) {
                mMusicPathList.add(((Theme) mthemeScriptList.get(i)).getMusicPath());
            } else {
                mMusicPathList.add(MusicManager.getFilePath(
                        mthemeScriptList.get(i).getMusicId()));
            }

            float[] bgColor1 = mthemeScriptList.get(i).BGColor();

            float[] bgColor = new float[]{
                    bgColor1[0] / 255f, bgColor1[1] / 255f, bgColor1[2] / 255f
            };

            // Both groundings share timing and color and differ only in four float arrays, which
            // are 1 for differing themes and 0 when all segments share one theme id.
            if (!IsSameThemes) {
                Final.add(EffectLib.Grounding(new int[]{
                        iMcTime
                }, 0, false, new int[]{
                        0
                }, new float[]{
                        0f
                }, new float[]{
                        0f
                }, new float[]{
                        0f
                }, new float[]{
                        0f
                },

                        new float[]{
                                1
                        }, new float[]{
                                1
                        }, new float[]{
                                1
                        },
                        new float[]{
                                1
                        },


                        new float[]{
                                0
                        }, new float[]{
                                0
                        },

                        1f, 1f,
                        new int[]{
                                0
                        },
                        null, null, new float[][]{
                                bgColor
                        }));
            } else {
                Final.add(EffectLib.Grounding(new int[]{
                        iMcTime
                }, 0, false, new int[]{
                        0
                }, new float[]{
                        0f
                }, new float[]{
                        0f
                }, new float[]{
                        0f
                }, new float[]{
                        0f
                },

                        new float[]{
                                0
                        }, new float[]{
                                0
                        }, new float[]{
                                0
                        },
                        new float[]{
                                0
                        },


                        new float[]{
                                0
                        }, new float[]{
                                0
                        },

                        1f, 1f,
                        new int[]{
                                0
                        },
                        null, null, new float[][]{
                                bgColor
                        }));
            }

            Final.addAll(effects);

            effects.clear();
        }

        return Final;

    }

    /**
     * Picks a random boundary type. Sleeps at or above mAverageSleepTime get 2 or 3 with equal
     * odds, and shorter ones get 1, 2 or 3, since (int)(2 * Math.random()) is 0 or 1 and (int)(3 *
     * Math.random()) is 0, 1 or 2. Example with an average of 3000: a sleep of 3000 gives 2 or 3,
     * while 2500 gives 1 to 3.
     */
    public int getBoundaryType(int iSleepDur) {
        if (iSleepDur >= mAverageSleepTime) {
            return 2 + (int)(2 * Math.random());
        } else {
            return 1 + (int)(3 * Math.random());
        }

    }

    /**
     * Builds a two-stage Basic effect whose stages last iInDur and iSleep - iInDur, with iSleep as
     * its sleep; e.g. iInDur 800 and iSleep 3000 give stages of 800 and 2200. The branches differ
     * only in the two float pairs after the six zero pairs. Type 2 ends the second pair at 1.15,
     * and type 3 uses 1.15 throughout except a final 1. Type 1 and any other value keep all four
     * at 1.
     */
    public Effect GenCommonEffect(int iBoundaryType, int iInDur, int iSleep) {

        if (iBoundaryType == 1) {

            return EffectLib.Basic(new int[]{
                    iInDur, iSleep - iInDur
            }, iSleep, new int[]{
                    2001, 2001
            },

                    new boolean[]{
                            false, false
                    }, new int[]{
                    0, 0
            },

                    0, 0, true,

                    new float[]{
                            0f, 0f
                    }, new float[]{
                    0f, 0f
            },

                    new float[]{
                            0f, 0f
                    }, new float[]{
                    0f, 0f
            },

                    new float[]{
                            0f, 0f
                    }, new float[]{
                    0f, 0f
            },

                    new float[]{
                            1f, 1f
                    }, new float[]{
                            1f, 1f
                    },

                    new float[]{
                            0f, 1f
                    }, new float[]{
                            1f, 1f
                    },


                    1f, 1f,

                    null, new int[]{
                    0, 0
            },

                    new int[]{
                            0, 0
                    },

                    new int[]{
                            0, 0
                    },

                    null, null, null,

                    null);

        } else if (iBoundaryType == 2) {

            return EffectLib.Basic(new int[]{
                    iInDur, iSleep - iInDur
            }, iSleep, new int[]{
                    2001, 2001
            },

                    new boolean[]{
                            false, false
                    }, new int[]{
                    0, 0
            },

                    0, 0, true,

                    new float[]{
                            0f, 0f
                    }, new float[]{
                    0f, 0f
            },

                    new float[]{
                            0f, 0f
                    }, new float[]{
                    0f, 0f
            },

                    new float[]{
                            0f, 0f
                    }, new float[]{
                    0f, 0f
            },

                    new float[]{
                            1f, 1f
                    }, new float[]{
                            1f, 1.15f
                    },

                    new float[]{
                            0f, 1f
                    }, new float[]{
                            1f, 1f
                    },


                    1f, 1f,

                    null, new int[]{
                    0, 0
            },

                    new int[]{
                            0, 0
                    },

                    new int[]{
                            0, 0
                    },

                    null, null, null,

                    null);

        } else if (iBoundaryType == 3) {

            return EffectLib.Basic(new int[]{
                    iInDur, iSleep - iInDur
            }, iSleep, new int[]{
                    2001, 2001
            },

                    new boolean[]{
                            false, false
                    }, new int[]{
                    0, 0
            },

                    0, 0, true,

                    new float[]{
                            0f, 0f
                    }, new float[]{
                    0f, 0f
            },

                    new float[]{
                            0f, 0f
                    }, new float[]{
                    0f, 0f
            },

                    new float[]{
                            0f, 0f
                    }, new float[]{
                    0f, 0f
            },

                    new float[]{
                            1.15f, 1.15f
                    }, new float[]{
                            1.15f, 1f
                    },

                    new float[]{
                            0f, 1f
                    }, new float[]{
                            1f, 1f
                    },


                    1f, 1f,

                    null, new int[]{
                    0, 0
            },

                    new int[]{
                            0, 0
                    },

                    new int[]{
                            0, 0
                    },

                    null, null, null,

                    null);

        } else {

            return EffectLib.Basic(new int[]{
                    iInDur, iSleep - iInDur
            }, iSleep, new int[]{
                    2001, 2001
            },

                    new boolean[]{
                            false, false
                    }, new int[]{
                    0, 0
            },

                    0, 0, true,

                    new float[]{
                            0f, 0f
                    }, new float[]{
                    0f, 0f
            },

                    new float[]{
                            0f, 0f
                    }, new float[]{
                    0f, 0f
            },

                    new float[]{
                            0f, 0f
                    }, new float[]{
                    0f, 0f
            },

                    new float[]{
                            1f, 1f
                    }, new float[]{
                            1f, 1f
                    },

                    new float[]{
                            0f, 1f
                    }, new float[]{
                            1f, 1f
                    },


                    1f, 1f,

                    null, new int[]{
                    0, 0
            },

                    new int[]{
                            0, 0
                    },

                    new int[]{
                            0, 0
                    },

                    null, null, null,

                    null);

        }

    }

    /**
     * Applies one boundary type per segment and rebuilds the sequence into mSaveEffect for the
     * next InitialTheme. It does nothing if no build has run yet or if the list length differs
     * from the segment count.
     */
    public void UpdateMixThemeBoundary(ArrayList<Integer> mBoundaryType) {
        if (mSaveThemeListData.size() == 0) {
            return;
        }

        if (mBoundaryType.size() == mSaveThemeListData.size()) {
            Log.i(TAG, "UpdateMixThemeBoundary: mSaveThemeListData size:" + mSaveThemeListData.size());

            for (int i = 0; i < mSaveThemeListData.size(); i++) {
                mSaveThemeListData.get(i).mBoundaryType = mBoundaryType.get(i).intValue();
            }

            // Set before the rebuild so InitialMuxScript takes the saved effects instead of
            // regenerating them.
            IsUseSaveData = true;
            // Shallow copy taken because InitialMuxScript clears mSaveThemeListData before reading
            // listData; clearing the copy afterwards leaves the rebuilt entries untouched.
            ArrayList<ThemeListData> listData = (ArrayList<ThemeListData>) mSaveThemeListData.clone();
            mSaveEffect = InitialMuxScript(listData);
            listData.clear();
        }
    }

    /**
     * Empties every saved entry's effect lists before dropping the entries, then clears the
     * segment, music and saved-effect lists.
     */
    public void destroy() {
        for (int i = 0; i < mSaveThemeListData.size(); i++) {
            mSaveThemeListData.get(i).ResetData();
        }

        mSaveThemeListData.clear();
        mSaveEffect.clear();
        mthemeScriptList.clear();

        mMusicTotalTimeList.clear();
        mMusicIDList.clear();
        mMusicPathList.clear();
    }

    /**
     * One id per segment of the last build, in play order; the list is empty before any build.
     */
    public ArrayList<Long> getThemeIDList() {
        ArrayList<Long> listThemeID = new ArrayList<Long>();
        for (int i = 0; i < mSaveThemeListData.size(); i++) {
            listThemeID.add(Long.valueOf(mSaveThemeListData.get(i).theme_id));
        }
        return listThemeID;
    }

    /**
     * Per-segment record of a build. oldNum is the occurrence count of theme_id up to that
     * segment, and a value of 0 makes the builder ignore the saved effects; an mBoundaryType of -1
     * likewise asks for a fresh random type.
     */
    public class ThemeListData {
        public long theme_id;
        public int oldNum;
        public int mIsEditSubtitle;
        public int mBoundaryType;
        public ArrayList<Effect> effects;
        public ArrayList<Effect> slogan_effects;
        public boolean mIsSlogan;

        public ThemeListData(long theme_id, int oldNum, int mIsEditSubtitle, int mBoundaryType, ArrayList<Effect> effects, boolean bIsSlogan, ArrayList<Effect> slogan_effects) {
            this.theme_id = theme_id;
            this.oldNum = oldNum;
            this.mIsEditSubtitle = mIsEditSubtitle;
            this.mBoundaryType = mBoundaryType;
            this.effects = effects;
            this.slogan_effects = slogan_effects;
            this.mIsSlogan = bIsSlogan;
        }

        /**
         * Marks the entry empty with -1 fields and clears its effect lists in place, so any other
         * holder of those list objects sees them emptied.
         */
        public void ResetData() {
            this.theme_id = -1;
            this.oldNum = -1;
            this.mIsEditSubtitle = -1;
            this.mBoundaryType = -1;
            if (this.effects != null) {
                this.effects.clear();
            }
            if (this.slogan_effects != null) {
                this.slogan_effects.clear();
            }
            this.mIsSlogan = false;
        }
    }

    /**
     * Resets the base playback counters and fills mEffects from a fresh build or, once after
     * UpdateMixThemeBoundary, from mSaveEffect. It then registers any date literals before init().
     */
    @Override
    public void InitialTheme() {
        mEffects.clear();
        totalDuration = 0;
        totalSleep = 0;
        mNoItem = 0;
        mNoCount = 0;
        mIsInitial = true;

        if (!IsUseSaveData) {
            mEffects.addAll(InitialMuxScript(null));
        } else {
            mEffects.addAll(mSaveEffect);
            // Clearing the flag makes the following call build from the scripts again.
            if (IsUseSaveData) {
                IsUseSaveData = false;
            }
        }
// parsing date literal here
        for (int i = 0; i < mEffects.size(); i++) {

            if (mEffects.get(i).getLiteral() != null) {
                setDateLiteral(mEffects.get(i).getLiteral());
            }
        }

        init();
    }

    @Override
    public long getThemeId() {
        return mThemeId;
    }

    /**
     * The English name comes from getENString; otherwise the activity resolves the string for its
     * current locale.
     */
    @Override
    public String getThemeName(boolean isEng) {
        if (isEng) {
            return getENString(R.string.mix_theme_str);
        } else {
            return mActivity.getString(R.string.mix_theme_str);
        }
    }

    /**
     * Follows the first segment's frame value; with no segments it returns 100 * 60 * 1000 =
     * 6,000,000.
     */
    @Override
    public int getThemeFrame() {
        if (mthemeScriptList.size() > 0 && mthemeScriptList.get(0) != null) {
            return mthemeScriptList.get(0).getThemeFrame();
        } else {
            return 100 * 60 * 1000;
        }
    }

    /**
     * Returns the live list, which the next InitialMuxScript or destroy clears and refills.
     */
    public ArrayList<Integer> GetMusicIDList() {
        return mMusicIDList;
    }

    /**
     * Live list, so its contents change with each build; entries line up by index with the music
     * id list.
     */
    public ArrayList<String> GetMusicPathList() {
        return mMusicPathList;
    }

    /**
     * Live list of per-segment durations, indexed like the music id and path lists.
     */
    public ArrayList<Integer> GetMusicTotalTimeList() {
        return mMusicTotalTimeList;
    }

    /**
     * Live segment list set by setScript; changing it changes what the next build combines.
     */
    public ArrayList<Script> GetThemeScriptListList() {
        return mthemeScriptList;
    }

}

/*
 * Chooses which mixable themes to combine so that their total photo count covers a requested item
 * count, and hands back the chosen scripts. The constructor clears state, stores the ScriptManager
 * and the count, then builds the candidate table. initialItemCountOptimizeTable gathers the
 * mixable themes, sorts them by count and runs OptimizeCountOfTheme, a dynamic-programming search
 * that fills mMixThemeIDListTable with lists of theme ids. getItemCountOptimizeMixThemeList then
 * turns one of those id lists back into Script objects through the same ScriptManager, without
 * rebuilding the table.
 */
package com.teltario.microfilm.mixtheme;

import android.util.Log;

import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.util.ScriptManager;

import java.util.ArrayList;

public class MixThemeOrder {
    private static String TAG = "MixThemeOrder";
    private ScriptManager mScriptManager;

    /**
     * Pairs a theme's id with its item count; the instances held in mThemeDataList are shared by
     * reference into the lattice lists built by the search.
     */
    private class ThemeData {
        long id;
        int count;

        public ThemeData() {
            id = 0;
            count = 0;
        }
    }

    /**
     * Mixable themes, sorted by count in descending order once initialItemCountOptimizeTable has
     * run; the search depends on that order.
     */
    private ArrayList<ThemeData> mThemeDataList = new ArrayList<ThemeData>();
    /**
     * Candidate lists of theme ids produced by OptimizeCountOfTheme; each inner list is one mix,
     * and ids repeat when themes must be reused to reach the size.
     */
    private ArrayList<ArrayList<Long>> mMixThemeIDListTable = new ArrayList<ArrayList<Long>>();
    /**
     * Sum of the counts of every theme in mThemeDataList.
     */
    private int mAllThemePhotoNum = 0;
    /**
     * Requested item count; it is -1 after Reset, and the table is only built when it is positive.
     */
    private int mItemCount = -1;

    /**
     * Reset must run before setItemCount because Reset sets the count back to -1; the table is
     * built last, once both the manager and the count are set.
     */
    public MixThemeOrder(ScriptManager scriptManager, int itemcount) {
        Reset();
        setScriptManager(scriptManager);
        setItemCount(itemcount);
        initialItemCountOptimizeTable();
    }

    /**
     * Leaves the table empty, so getItemCountOptimizeMixThemeList returns an empty list until the
     * table is rebuilt.
     */
    public void Reset() {
        mThemeDataList.clear();
        for (int i = 0; i < mMixThemeIDListTable.size(); i++) {
            mMixThemeIDListTable.get(i).clear();
        }
        mMixThemeIDListTable.clear();
        mItemCount = -1;
        mAllThemePhotoNum = 0;
    }

    public void setItemCount(int pCount) {
        mItemCount = pCount;
    }

    public void setScriptManager(ScriptManager pScriptManager) {
        mScriptManager = pScriptManager;
    }

    /**
     * Appends to mThemeDataList without clearing it, since only Reset empties that list; scripts
     * that are null or whose IsCanMix is false are left out.
     */
    public void initialItemCountOptimizeTable() {

        Log.i(TAG, "initial Optimization Table(number of themes=" + mScriptManager.getScriptSize() + ")");

        mAllThemePhotoNum = 0;
        for (int i = 0; i < mScriptManager.getScriptSize(); i++) {
            Script script = mScriptManager.getScript(i, 0);
            if (script != null) {
                // skip themes that cannot be mixed
                if (!script.IsCanMix())
                    continue;

                ThemeData themeData = new ThemeData();
                themeData.id = script.getThemeId();
                themeData.count = script.getItemCount();
                mThemeDataList.add(themeData);
                mAllThemePhotoNum += themeData.count;
            }
        }

        // sort themes by photo count, descending
        boolean swapped = true;
        // Bubble sort with early exit that stops after a pass with no swap; the strict comparison
        // keeps equal counts in their original order. Example: counts [2,5,3] become [5,3,2] in
        // the first pass, and the second pass makes no swap and ends the sort.
        for (int m = 0; m < mThemeDataList.size() - 1 && swapped == true; m++) {
            swapped = false;
            for (int n = 0; n < mThemeDataList.size() - m - 1; n++) {
                if (mThemeDataList.get(n + 1).count > mThemeDataList.get(n).count) {
                    ThemeData tempdata = new ThemeData();
                    tempdata.id = mThemeDataList.get(n + 1).id;
                    tempdata.count = mThemeDataList.get(n + 1).count;
                    mThemeDataList.set(n + 1, mThemeDataList.get(n));
                    mThemeDataList.set(n, tempdata);
                    swapped = true;
                }
            }
        }

        // With no themes, a zero total or a non-positive count, the table keeps what it held,
        // which is empty after Reset.
        if (mItemCount > 0 && mThemeDataList.size() > 0 && mAllThemePhotoNum > 0) {
            mMixThemeIDListTable = OptimizeCountOfTheme(mItemCount);
        }

    }

    /**
     * Returns an empty list when no candidate exists; each stored theme id is passed to getScript
     * to get its Script back.
     */
    public ArrayList<Script> getItemCountOptimizeMixThemeList(boolean isRandomlySelect) {
        ArrayList<Script> mixThemeScriptList = new ArrayList<Script>();

        if (mMixThemeIDListTable == null || mMixThemeIDListTable.size() == 0) {
            return mixThemeScriptList;
        }

        if (isRandomlySelect == true) {
            // randomly select one candidate list and shuffle its themes
            int ptr = (int) (Math.random() * (mMixThemeIDListTable.size()));
            ArrayList<Boolean> check_index = new ArrayList<Boolean>();
            for (int i = 0; i < mMixThemeIDListTable.get(ptr).size(); i++) {
                check_index.add(false);
            }
            for (int j = 0; j < mMixThemeIDListTable.get(ptr).size(); j++) {
                int random = (int) (Math.random() * (mMixThemeIDListTable.get(ptr).size()));

                // Linear probing moves forward to the next unused index, wrapping at the end, so
                // each theme in the candidate is taken once; for example, with size 3, indices 0
                // and 1 used and random 1, the probe stops at 2.
                while (check_index.get(random) == true) {
                    random++;
                    random = random % (mMixThemeIDListTable.get(ptr).size());
                }

                mixThemeScriptList
                        .add(mScriptManager.getScript(mMixThemeIDListTable.get(ptr).get(random), 0));
                check_index.set(random, true);
            }
        } else {
            // Without randomness, the first candidate is returned in its stored order.
            for (int i = 0; i < mMixThemeIDListTable.get(0).size(); i++) {
                mixThemeScriptList.add(mScriptManager.getScript(mMixThemeIDListTable.get(0).get(i),
                        0));
            }
        }
        return mixThemeScriptList;
    }

    /**
     * Builds two tables indexed by theme i (in sorted order) and target size j + 1: maxCountTable
     * holds the smallest total count of at least j + 1 reachable with themes 0..i, each used at
     * most once, with 9999 meaning unreachable, and maxLatticeTable holds the themes giving that
     * total. It then gathers the cover lists whose totals lie near the best one and removes
     * duplicates.
     */
    private ArrayList<ArrayList<Long>> OptimizeCountOfTheme(int requestPhotoSize) {
        Log.i(TAG, "Optimizae Algorithm by photo size:" + requestPhotoSize);
        // Sizes 1 to requestPhotoSize + 10 are tabulated, so candidates may cover more than the
        // request.
        int maxLatticeSize = requestPhotoSize + 10;

        ArrayList<ArrayList<ArrayList<ThemeData>>> maxLatticeTable = new ArrayList<ArrayList<ArrayList<ThemeData>>>();
        ArrayList<ArrayList<Integer>> maxCountTable = new ArrayList<ArrayList<Integer>>();

        // T_i: number of themes
        for (int i = 0; i < mThemeDataList.size(); i++) {

            ArrayList<ArrayList<ThemeData>> IthLatticeTable = new ArrayList<ArrayList<ThemeData>>();
            ArrayList<Integer> IthCountTable = new ArrayList<Integer>();
            // N_j: maximum size j
            for (int j = 0; j < maxLatticeSize; j++) {

                ArrayList<ThemeData> currentMaxLattice = new ArrayList<ThemeData>();
                // case 1: current theme alone covers size j + 1
                if (j + 1 <= mThemeDataList.get(i).count) {
                    currentMaxLattice.clear();
                    currentMaxLattice.add(mThemeDataList.get(i));
                    IthCountTable.add(mThemeDataList.get(i).count);
                }
                // case 2: select table[i-1][k] to fill in the empty table
                else if (i - 1 >= 0) {
                    // choose current theme [i], add lattice size and
                    // compare with previous lattice size
                    int addCurrentSize = mThemeDataList.get(i).count
                            + maxCountTable.get(i - 1).get(
                                    j + 1 - mThemeDataList.get(i).count - 1);

                    // addCurrentSize takes this theme plus the best earlier cover of the remaining
                    // j + 1 - count items, at index j - count, which is never negative here
                    // because count <= j. Example with sorted counts [5,3,2] and size 7 (j = 6):
                    // row 0 gives 9999, row 1 gives 3 + 5 = 8 as {5,3}, and row 2 compares 2 + 5 =
                    // 7 (size 5 from row 1 is {5}) against 8 and keeps {5,2} with 7.
                    int PreviousSize = maxCountTable.get(i - 1).get(j);

                    currentMaxLattice.clear();

                    // previous lattice plus current theme is not larger than
                    // previous choice and below 9999
                    if (addCurrentSize <= PreviousSize && addCurrentSize < 9999) {
                        // On a tie the current theme is included; a sum built on a 9999 entry is
                        // at least 9999 and fails the < 9999 test, so unreachable covers are never
                        // extended.
                        currentMaxLattice.addAll(maxLatticeTable.get(i - 1).get(
                                j + 1 - mThemeDataList.get(i).count - 1));
                        currentMaxLattice.add(mThemeDataList.get(i));
                        IthCountTable.add(addCurrentSize);
                    }
                    // choose previous theme lattice but does not choose
                    // current theme
                    else if (addCurrentSize > PreviousSize && PreviousSize < 9999) {
                        currentMaxLattice.addAll(maxLatticeTable.get(i - 1).get(j));
                        IthCountTable.add(PreviousSize);
                    } else {
                        // Neither option is reachable, so the sentinel 9999 is stored with an
                        // empty lattice.
                        IthCountTable.add(9999);
                    }
                }
                // case 3: no previous theme to fill in
                else {
                    IthCountTable.add(9999); // empty set
                }

                // Every j adds exactly one entry to both row tables, which keeps their indices
                // aligned.
                IthLatticeTable.add(currentMaxLattice);
            }

            maxLatticeTable.add(IthLatticeTable);
            maxCountTable.add(IthCountTable);
        }

        // to confirm size and candidates
        ArrayList<Long> oneOfCandidate = new ArrayList<Long>();
        ArrayList<ArrayList<Long>> candidates = new ArrayList<ArrayList<Long>>();

        if (mThemeDataList.size() == 0 || mAllThemePhotoNum == 0) {
            Log.e(TAG, "no themes to optimize");
        }
        // if orignal size is less than maxLatticeSize, it will
        // fill repeat theme to fill redundant size
        else if (mAllThemePhotoNum < maxLatticeSize) {
            Log.i(TAG, "Need to Select repeat theme");
            // Every theme is taken once and the shortfall RemainSize is covered by reusing themes;
            // for example, a request of 5 gives a maxLatticeSize of 15, and a total of 12 leaves a
            // RemainSize of 3.
            int RemainSize = maxLatticeSize - mAllThemePhotoNum; // remain size
                                                                 // after
                                                                 // choosing
                                                                 // all
                                                                 // themes
            if (maxCountTable.get(mThemeDataList.size() - 1).get(mAllThemePhotoNum - 1) > 0) {
                // T_i: number of themes
                for (int i = 0; i < mThemeDataList.size(); i++) {
                    // Each candidate gets a fresh list that starts with the stored best cover of
                    // size mAllThemePhotoNum over all themes.
                    oneOfCandidate = new ArrayList<Long>();

                    // current choose themes
                    for (int j = 0; j < maxLatticeTable.get(mThemeDataList.size() - 1)
                            .get(mAllThemePhotoNum - 1).size(); j++) {
                        oneOfCandidate.add(maxLatticeTable.get(mThemeDataList.size() - 1)
                                .get(mAllThemePhotoNum - 1).get(j).id);
                    }

                    // The best cover of RemainSize from themes 0..i is appended only if its total
                    // is positive and overshoots RemainSize by fewer than ten; the 9999 sentinel
                    // fails this bound.
                    if (maxCountTable.get(i).get(RemainSize - 1) > 0
                            && maxCountTable.get(i).get(RemainSize - 1) < RemainSize + 10) {
                        for (int j = 0; j < maxLatticeTable.get(i).get(RemainSize - 1).size(); j++) {
                            oneOfCandidate.add(maxLatticeTable.get(i).get(RemainSize - 1).get(j).id);
                        }
                        candidates.add(oneOfCandidate);
                    }

                }
            }
        }
        // normal step: original size >= maxLatticeSize
        else {
            // ShrinkMaxSize is the smallest total covering the request with all themes. Every
            // table entry from the request size upward whose total is below ShrinkMaxSize + 10
            // becomes a candidate, so one theme set can appear several times before deduplication.
            int ShrinkMaxSize = maxCountTable.get(mThemeDataList.size() - 1).get(
                    requestPhotoSize - 1);
            for (int i = 0; i < mThemeDataList.size(); i++) {
                for (int j = requestPhotoSize - 1; j < maxLatticeSize; j++) {
                    if (maxCountTable.get(i).get(j) > 0
                            && maxCountTable.get(i).get(j) < ShrinkMaxSize + 10) {
                        oneOfCandidate = new ArrayList<Long>();
                        for (int k = 0; k < maxLatticeTable.get(i).get(j).size(); k++) {
                            oneOfCandidate.add(maxLatticeTable.get(i).get(j).get(k).id);
                        }
                        candidates.add(oneOfCandidate);
                    }
                }
            }
        }
        // drop duplicate candidates
        ArrayList<ArrayList<Long>> filterCandidates = new ArrayList<ArrayList<Long>>();
        // Keeps the first of each group of identical lists, compared element by element in order,
        // and clears later copies so they are skipped as empty; lists holding the same ids in a
        // different order both survive.
        for (int i = 0; i < candidates.size(); i++) {
            boolean Same;
            if (candidates.get(i).size() == 0)
                continue;
            for (int j = i + 1; j < candidates.size(); j++) {
                if (candidates.get(i).size() == candidates.get(j).size()) {
                    Same = true;
                    for (int k = 0; k < candidates.get(i).size(); k++) {
                        if (candidates.get(i).get(k).longValue() != candidates.get(j).get(k).longValue()) {
                            Same = false;
                            break;
                        }
                    }
                    if (Same == true) {
                        candidates.get(j).clear();
                    }
                }
            }
            filterCandidates.add(candidates.get(i));
        }

        maxLatticeTable.clear();
        maxCountTable.clear();

        return filterCandidates;

    }
}

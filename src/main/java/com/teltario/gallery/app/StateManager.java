/*
 * Keeps the pages (ActivityState objects) of one host activity on a stack, where the top page is
 * the one that gets menus, item clicks, back presses and activity results. startState,
 * startStateForResult and switchState create a page by reflection, initialize it, push it and run
 * onCreate, while finishState pops the top and resumes the page below. mIsResumed follows the
 * activity's resume() and pause() calls, and every transition uses it so that at most the top page
 * is resumed and only while the activity is. Finishing the last page finishes the activity itself,
 * with any result that startStateForResult stored when the stack was empty.
 */
package com.teltario.gallery.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Stack;

/** The stack of pages of the launcher. */
public class StateManager {
    private static final String TAG = "StateManager";
    /**
     * True between resume() and pause(); transitions call a page's resume or onPause only while it
     * is set, and resume() later resumes whatever page is then on top.
     */
    private boolean mIsResumed = false;


    private AbstractEPhotoActivity mActivity;
    /**
     * The bottom entry is the first page opened; peek() is the visible page.
     */
    private Stack<StateEntry> mStack = new Stack<StateEntry>();
    /**
     * Set only when startStateForResult runs on an empty stack; finishState passes it to
     * Activity.setResult when the last page closes.
     */
    private ActivityState.ResultEntry mResult;

    public StateManager(AbstractEPhotoActivity activity) {
        mActivity = activity;
    }

    /**
     * The class needs a public no-argument constructor, and a failed newInstance becomes an
     * AssertionError. The old top is paused before the new page is created, so two pages are never
     * resumed together.
     */
    public void startState(Class<? extends ActivityState> klass,
            Bundle data) {
        Log.v(TAG, "startState " + klass);
        ActivityState state = null;
        try {
            state = klass.newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (!mStack.isEmpty()) {
            ActivityState top = getTopState();
            if (mIsResumed) top.onPause();
        }

        state.initialize(mActivity, data);

        // Pushed before onCreate, so getTopState() called during onCreate already returns the new
        // page.
        mStack.push(new StateEntry(data, state));
        state.onCreate(data, null);
        if (mIsResumed) state.resume();
    }

    /**
     * The new page and the page beneath it share one ResultEntry holding requestCode: the new page
     * fills in the result, and the lower page reads it from mReceivedResults once it is on top
     * again.
     */
    public void startStateForResult(Class<? extends ActivityState> klass,
            int requestCode, Bundle data) {
        Log.v(TAG, "startStateForResult " + klass + ", " + requestCode);
        ActivityState state = null;
        try {
            state = klass.newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        state.initialize(mActivity, data);
        state.mResult = new ActivityState.ResultEntry();
        state.mResult.requestCode = requestCode;

        if (!mStack.isEmpty()) {
            ActivityState as = getTopState();
            as.mReceivedResults = state.mResult;
            if (mIsResumed) as.onPause();
        } else {
            mResult = state.mResult;
        }

        mStack.push(new StateEntry(data, state));
        state.onCreate(data, null);
        if (mIsResumed) state.resume();
    }

    /**
     * With no pages the caller gets false, otherwise the top page's answer.
     */
    public boolean createOptionsMenu(Menu menu) {
        if (mStack.isEmpty()) {
            return false;
        } else {
            return getTopState().onCreateActionBar(menu);
        }
    }

    /**
     * Every page on the stack gets the change, not only the top, because lower pages are shown
     * again after the top finishes.
     */
    public void onConfigurationChange(Configuration config) {
        for (StateEntry entry : mStack) {
            entry.activityState.onConfigurationChanged(config);
        }
    }

    /**
     * A second call while already resumed returns at once, so the top page is never resumed twice.
     */
    public void resume() {
        if (mIsResumed) return;
        mIsResumed = true;
        if (!mStack.isEmpty()) getTopState().resume();
    }

    public void pause() {
        if (!mIsResumed) return;
        mIsResumed = false;
        if (!mStack.isEmpty()) getTopState().onPause();
    }

    /**
     * Goes straight to the top page; on an empty stack Stack.peek throws EmptyStackException.
     */
    public void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        getTopState().onStateResult(requestCode, resultCode, data);
    }

    public int getStateCount() {
        return mStack.size();
    }

    /**
     * The top page sees the item first. The Home item is always consumed, but it acts as back only
     * when a page lies below, so Home on the only page does nothing.
     */
    public boolean itemSelected(MenuItem item) {
        if (!mStack.isEmpty()) {
            if (getTopState().onItemSelected(item)) return true;
            if (item.getItemId() == android.R.id.home) {
                if (mStack.size() > 1) {
                    getTopState().onBackPressed();
                }
                return true;
            }
        }
        return false;
    }

    public void onBackPressed() {
        if (!mStack.isEmpty()) {
            getTopState().onBackPressed();
        }
    }

    /**
     * Same as finishState(state, true): the page is paused first if the activity is resumed.
     */
    void finishState(ActivityState state) {
        finishState(state, true);
    }

    /**
     * Only the top page may be finished. A page that is not on top but already destroyed is
     * ignored, which makes a repeated finish harmless; any other page throws
     * IllegalArgumentException.
     */
    void finishState(ActivityState state, boolean fireOnPause) {
        // The finish() request could be rejected (only happens under Monkey),
        // If it is rejected, we won't close the last page.
        if (mStack.size() == 1) {
            Activity activity = (Activity) mActivity.getAndroidContext();
            if (mResult != null) {
                activity.setResult(mResult.resultCode, mResult.resultData);
            }
            activity.finish();
            if (!activity.isFinishing()) {
                Log.w(TAG, "finish is rejected, keep the last state");
                return;
            }
            Log.v(TAG, "no more state, finish activity");
        }

        Log.v(TAG, "finishState " + state);
        if (state != mStack.peek().activityState) {
            if (state.isDestroyed()) {
                Log.d(TAG, "The state is already destroyed");
                return;
            } else {
                throw new IllegalArgumentException("The stateview to be finished"
                        + " is not at the top of the stack: " + state + ", "
                        + mStack.peek().activityState);
            }
        }

        // Remove the top state.
        mStack.pop();
        // Set before onPause and onDestroy run, so both see the page as finishing.
        state.mIsFinishing = true;
        if (mIsResumed && fireOnPause) state.onPause();
        mActivity.getGLRoot().setContentPane(null);
        state.onDestroy();

        if (!mStack.isEmpty()) {
            // Restore the immediately previous state
            ActivityState top = mStack.peek().activityState;
            // When the activity is paused, the page below stays paused until resume() is called.
            if (mIsResumed) top.resume();
        }
    }

    /**
     * Replaces the top page in place: unlike finishState, the page below is never resumed in
     * between, and the activity is not finished even when the stack holds a single page.
     */
    public void switchState(ActivityState oldState,
            Class<? extends ActivityState> klass, Bundle data) {
        Log.v(TAG, "switchState " + oldState + ", " + klass);
        if (oldState != mStack.peek().activityState) {
            throw new IllegalArgumentException("The stateview to be finished"
                    + " is not at the top of the stack: " + oldState + ", "
                    + mStack.peek().activityState);
        }
        // Remove the top state.
        mStack.pop();
        if (mIsResumed) oldState.onPause();
        oldState.onDestroy();

        // Create new state.
        ActivityState state = null;
        try {
            state = klass.newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        state.initialize(mActivity, data);
        mStack.push(new StateEntry(data, state));
        state.onCreate(data, null);
        if (mIsResumed) state.resume();
    }

    /**
     * Pops from the top, so pages are destroyed newest first; no onPause is called.
     */
    public void destroy() {
        Log.v(TAG, "destroy");
        while (!mStack.isEmpty()) {
            mStack.pop().activityState.onDestroy();
        }
        mStack.clear();
    }

    /**
     * Throws EmptyStackException when no page is open.
     */
    public ActivityState getTopState() {
        return mStack.peek().activityState;
    }

    /**
     * Pairs a page with the Bundle it was started with.
     */
    private static class StateEntry {
        public Bundle data;
        public ActivityState activityState;

        public StateEntry(Bundle data, ActivityState state) {
            this.data = data;
            this.activityState = state;
        }
    }
}

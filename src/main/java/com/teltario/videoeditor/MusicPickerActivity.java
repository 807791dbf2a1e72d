/*
 * Lets the user choose a music track, either from a list that MusicViewModel loads and
 * RadioAdapter displays, or by adding one through the system content picker. The activity advances
 * its own LifecycleRegistry from each lifecycle callback, so it can serve as the owner for
 * LiveData observation. Leaving through back or home always returns RESULT_OK with the adapter's
 * selected Uri as the data.
 */
package com.teltario.videoeditor;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.NonFullScreenActivity;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.videoeditor.ui.MusicInfo;
import com.teltario.videoeditor.ui.MusicViewModel;
import com.teltario.videoeditor.ui.RadioAdapter;

import java.util.ArrayList;

public class MusicPickerActivity extends NonFullScreenActivity implements LifecycleOwner {
    private MusicViewModel mViewModel;
    private RecyclerView mMusicRecyclerView;
    private RadioAdapter mAdapter;
    /**
     * getLifecycle returns this registry, so observers receive only the events that the callbacks
     * below push into it.
     */
    private LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public int themeSupport() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);

        setContentView(R.layout.musicpicker);

        // Calling create on the factory directly builds a new MusicViewModel on every onCreate
        // instead of taking one kept in a ViewModelStore.
        mViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(MusicViewModel.class);

        mMusicRecyclerView = (RecyclerView) findViewById(R.id.music_recyclerview);

        mAdapter = new RadioAdapter(this);
        // Marks the track passed in EXTRA_CURRENT_FILENAME as the current one before any data
        // arrives.
        if (getIntent().getExtras() != null) {
            mAdapter.setCurrentPath(getIntent().getExtras().getString("EXTRA_CURRENT_FILENAME"));
        }
        // With this activity as owner, updates are delivered once the registry has reached
        // STARTED, which happens in onStart.
        mViewModel.getData().observe(this, new Observer<ArrayList<MusicInfo>>() {
            @Override
            public void onChanged(ArrayList<MusicInfo> musicInfos) {
                mAdapter.setData(musicInfos);
            }
        });
        mMusicRecyclerView.setAdapter(mAdapter);
        setTitle(getString(R.string.select_music));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Loading starts after the observer is registered, so the list that results reaches the
        // adapter.
        mViewModel.loadData(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_add_music) {
            pickAudio();
        }

        // Returns true for every item, consuming it without calling the superclass.
        return true;
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, whether or not the
        // selection changed.
        setResult(RESULT_OK, new Intent().setData(mAdapter.getSelectedUri()));
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The adapter is released before super.onDestroy, and the registry records ON_DESTROY
        // afterwards.
        mAdapter.onDestroy();
        super.onDestroy();
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.music_add_menu, menu);

        MenuItem item = menu.findItem(R.id.action_add_music);
        DrawableCompat.setTint(item.getIcon(),
                AsusThemeUtility.getColorAttrInStyleHierarchy(this, R.attr.themeMainForegroundColor));

        return true;
    }

    private void pickAudio() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");

        Intent chooserIntent = Intent.createChooser(intent, "Select Audio");
        // Request code 1 is the one onActivityResult matches for the picked audio.
        startActivityForResult(chooserIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // A returned Uri selects adapter position 1 and passes the Uri to the view model to
            // cache. Results without data are ignored.
            mAdapter.setSelectedItem(1, false);
            mViewModel.cacheSelectedMusic(data.getData());
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    @Override
    public void onStart() {
        super.onStart();
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        super.onPause();
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onStop() {
        super.onStop();
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }
}

/*
 * Base class for list screens that load their items in the background and offer shuffle, play-next
 * and add-to-queue actions on a long-pressed item. onViewCreated sets up the toolbar, lets the
 * subclass build its views, then starts LoadTask. LoadTask calls showLoading on the main thread,
 * loadItems on a worker thread, and showResults back on the main thread. Each PlaylistActionDialog
 * callback starts an ActionTask, which shows a progress dialog and has the subclass fill songs in
 * the background. After that, runAction shuffles, queues or plays those songs next. The songs list
 * is written by the subclass on the worker thread and read by runAction afterwards.
 */
package com.dallavan.musicplayer.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.note9music.player.musicnote9.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment extends Fragment implements
        PlaylistActionDialog.PlaylistActionListener {

    protected Toolbar toolbar;
    /**
     * Created in onViewCreated. loadSelectedSongs fills it on a worker thread, and runAction reads
     * it on the main thread once that work is done.
     */
    protected List<Song> songs;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar must exist before subclasses call setTitle from their own onViewCreated
        // after super returns. initViews must run before LoadTask, because showLoading and
        // loadItems use the views and lists it creates.
        setupToolbar(view);
        initViews(view);
        afterViewsCreated(view);
        songs = new ArrayList<>();
        // The thread-pool executor lets this load run alongside other AsyncTasks rather than
        // waiting in the default serial queue.
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void afterViewsCreated(View view) {

    }

    public void setupToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The back arrow pops the fragment back stack, undoing the back-stack entry each list adds
        // when it opens a song screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_search) {
                    // SearchFragment is added over the current screen rather than replacing it.
                    // The back-stack entry lets back remove it again.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_layout, SearchFragment.newInstance())
                            .addToBackStack(null)
                            .commit();
                }
                // False is returned for every item, including search after it has opened.
                return false;
            }
        });
    }

    public void setTitle(int resId) {
        toolbar.setTitle(resId);
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    protected abstract void initViews(View view);

    protected abstract void shuffleSelected();

    protected abstract void loadSelectedSongs();

    protected abstract void showLoading();

    protected abstract void loadItems();

    protected abstract void showResults();

    private void goBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The codes match the ones passed by onShuffle, onAddToQueue and onPlayNext. Any other value
     * does nothing.
     */
    private void runAction(int requestType) {
        switch (requestType) {
            case 4105: // shuffle
                shuffleSelected();
                break;
            case 4098: // add to queue
                AlbumArtUtils.addToQueue(getActivity(), songs);
                break;
            case 4097: // play next
                AlbumArtUtils.playNext(getActivity(), songs);
                break;
        }
    }

    @Override
    public void onShuffle() {
        // Each action reloads the selected item's songs through ActionTask before it acts, so the
        // songs list always comes from the latest long press.
        new ActionTask(this, 4105)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPlayNext() {
        new ActionTask(this, 4097)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddToQueue() {
        new ActionTask(this, 4098)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Calls showLoading, then loadItems in the background, then showResults. The weak reference
     * avoids holding the fragment, so each step first checks that it is still there.
     */
    private static class LoadTask extends AsyncTask<Void, Void, Void> {

        WeakReference<BaseListFragment> owner;

        LoadTask(BaseListFragment fragment) {
            this.owner = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (owner.get() != null) {
                owner.get().showLoading();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (owner.get() != null) {
                // Runs off the main thread, so subclasses must only fill data here and update
                // views in showResults.
                owner.get().loadItems();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (owner.get() != null) {
                owner.get().showResults();
            }
        }
    }

    private static class ActionTask extends AsyncTask<Void, Void, Void> {

        int action;
        WeakReference<BaseListFragment> owner;
        /**
         * Set only when the fragment is still reachable in onPreExecute. A cleared weak reference
         * never comes back, so onPostExecute's check also fails in that case.
         */
        ProgressDialog progressDialog;

        ActionTask(BaseListFragment fragment, int action) {
            this.action = action;
            this.owner = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (owner.get() != null) {
                // The activity is used as the dialog's context, and getString needs the fragment
                // to be attached.
                progressDialog = new ProgressDialog(owner.get().getActivity());
                progressDialog.setMessage(owner.get().getString(R.string.dialog_waiting));
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (owner.get() != null) {
                // Worker thread: the subclass replaces songs with the tracks of the item at its
                // stored selected position.
                owner.get().loadSelectedSongs();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // progressDialog is created only in onPreExecute, and the dismiss must come before
            // runAction, which may start playback. Once the user has left the screen, its
            // activity and window may be gone, and the action is dropped.
            if (owner.get() != null && owner.get().isAdded()) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                owner.get().runAction(action);
            }
        }
    }

}

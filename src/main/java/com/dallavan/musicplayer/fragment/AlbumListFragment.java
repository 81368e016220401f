/*
 * Shows every album on the device as a list and turns taps into navigation and long presses into
 * actions. Tapping a row replaces the content area with that album's songs and adds a back-stack
 * entry. Long-pressing a row records its index and opens PlaylistActionDialog, whose buttons come
 * back through BaseListFragment. That base class loads the album's songs on a worker thread with
 * loadSelectedSongs, then calls shuffleSelected or plays or queues those songs. The albums list is
 * shared by the adapter, loadItems and showResults, and selectedPosition links the long press to
 * the later action.
 */
package com.dallavan.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.musicplayer.adapter.AlbumAdapter;
import com.dallavan.musicplayer.listener.RecyclerItemClickListener;
import com.dallavan.musicplayer.model.Album;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.note9music.player.musicnote9.pro.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumListFragment extends BaseListFragment implements
        PlaylistActionDialog.PlaylistActionListener {
    /**
     * Passed to both SongListFragment.newInstance and AlbumArtUtils.playShuffled.
     * ArtistListFragment passes its own value, 4, in the same two places.
     */
    private static final int TAG_MY_ALBUM = 5;

    private List<Album> albums;
    private TextView emptyView;
    private View loadingLayout;
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;

    /**
     * Index into albums of the last long-pressed row, read later by loadSelectedSongs and
     * shuffleSelected. It stays 0 until the first long press.
     */
    private int selectedPosition;

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    public AlbumListFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.title_all_albums);
    }

    @Override
    protected void initViews(View rootView) {
        // A fresh list is made on each view creation. The adapter, loadItems and showResults then
        // all work on this one list object, and loadItems appends to it without clearing.
        albums = new ArrayList<>();
        adapter = new AlbumAdapter(getActivity(), albums, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
                recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openSongs(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                selectedPosition = position;
                PlaylistActionDialog dialog = new PlaylistActionDialog();
                // The target fragment lets PlaylistActionDialog.onClick cast getTargetFragment()
                // to PlaylistActionListener and call onShuffle, onPlayNext or onAddToQueue on this
                // fragment.
                dialog.setTargetFragment(AlbumListFragment.this, 256);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        }));
        emptyView = (TextView) rootView.findViewById(R.id.text_no_item);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
    }

    @Override
    protected void shuffleSelected() {
        // Runs on the main thread in ActionTask.onPostExecute, after loadSelectedSongs has filled
        // songs for the same selectedPosition.
        AlbumArtUtils.playShuffled(getActivity(), songs,
                albums.get(selectedPosition).getId(), TAG_MY_ALBUM);
    }

    @Override
    protected void loadSelectedSongs() {
        // Runs on a worker thread from ActionTask.doInBackground. Clearing first keeps songs from
        // an earlier action out of this one. For an album id of 42, the selection is "album_id =
        // 42".
        songs.clear();
        songs.addAll(AlbumArtUtils.querySongs(getActivity(),
                android.provider.MediaStore.Audio.Media.ALBUM_ID +
                        " = " + albums.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
        emptyView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadItems() {
        // Runs in LoadTask.doInBackground, off the main thread, so it only fills the list and
        // leaves the views alone.
        albums.addAll(AlbumArtUtils.getAlbums(getActivity()));
    }

    @Override
    protected void showResults() {
        // showLoading hid the list, so in the empty case it stays hidden and only the message
        // shows. Otherwise the adapter is told about the rows that loadItems added.
        loadingLayout.setVisibility(View.GONE);
        if (albums.isEmpty()) {
            emptyView.setText(R.string.no_have_album);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the song screen from the tapped album's id and title. Because the transaction is
     * added to the back stack, the toolbar's back button, which pops that stack, returns to this
     * list.
     */
    private void openSongs(int position) {
        long id = albums.get(position).getId();
        String name = albums.get(position).getTitle();
        FragmentTransaction transaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, SongListFragment.newInstance(TAG_MY_ALBUM,
                name,
                id));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * This fragment shows the dialog through its no-argument constructor, so isPlaylist is false
     * and the rename and delete buttons are hidden. This method and onDelete therefore stay empty.
     */
    @Override
    public void onRename() {
    }

    @Override
    public void onDelete() {
    }
}

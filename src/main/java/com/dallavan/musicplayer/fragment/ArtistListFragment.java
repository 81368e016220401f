/*
 * Shows every artist on the device as a list and routes taps and long presses like the album list.
 * A tap replaces the content area with the artist's songs and adds a back-stack entry. A long
 * press stores the row index and opens PlaylistActionDialog. BaseListFragment then loads that
 * artist's songs in the background and runs the chosen action. The artists list and
 * selectedPosition are the state shared between the click handlers and the loading and action
 * hooks.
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

import com.dallavan.musicplayer.adapter.ArtistAdapter;
import com.dallavan.musicplayer.listener.RecyclerItemClickListener;
import com.dallavan.musicplayer.model.Artist;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.note9music.player.musicnote9.pro.R;

import java.util.ArrayList;
import java.util.List;

public class ArtistListFragment extends BaseListFragment {
    /**
     * Passed to SongListFragment.newInstance and AlbumArtUtils.playShuffled to select by artist.
     * AlbumListFragment uses 5 in the same places.
     */
    public static final int TAG_MY_ARTIST = 4;
    private List<Artist> artists = new ArrayList<>();
    private View loadingLayout;
    private RecyclerView recyclerView;
    private ArtistAdapter adapter;
    private TextView emptyView;

    /**
     * Index into artists of the last long-pressed row, used by loadSelectedSongs and
     * shuffleSelected. It is 0 until the first long press.
     */
    private int selectedPosition;

    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }

    public ArtistListFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.title_all_artists);
    }

    @Override
    protected void initViews(View rootView) {
        // The field initializer's list is replaced here, so the adapter and loadItems share this
        // new list.
        artists = new ArrayList<>();
        adapter = new ArtistAdapter(getActivity(), artists, null);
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
                // Makes this fragment the dialog's target, so its button clicks reach the
                // PlaylistActionListener methods inherited from BaseListFragment.
                dialog.setTargetFragment(ArtistListFragment.this, 256);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        }));
        emptyView = (TextView) rootView.findViewById(R.id.text_no_item);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
    }

    @Override
    protected void shuffleSelected() {
        // Called on the main thread after loadSelectedSongs has filled songs for the artist at
        // selectedPosition.
        AlbumArtUtils.playShuffled(getActivity(), songs,
                artists.get(selectedPosition).getId(), TAG_MY_ARTIST);
    }

    @Override
    protected void loadSelectedSongs() {
        // Runs on a worker thread. It clears songs so results from a previous action don't mix in,
        // then queries with a selection such as "artist_id = 7".
        songs.clear();
        songs.addAll(AlbumArtUtils.querySongs(getActivity(),
                android.provider.MediaStore.Audio.Media.ARTIST_ID +
                        " = " + artists.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
        emptyView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadItems() {
        // Runs in LoadTask.doInBackground and appends to the list that initViews created. It never
        // touches a view.
        artists.addAll(AlbumArtUtils.getArtists(getActivity()));
    }

    @Override
    protected void showResults() {
        // If the list is empty, the recycler view stays hidden from showLoading and only the
        // message is shown. Otherwise the list is shown and the adapter refreshes.
        loadingLayout.setVisibility(View.GONE);
        if (artists.isEmpty()) {
            emptyView.setText(R.string.no_have_album);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the artist's songs in place of this screen. The back-stack entry lets the toolbar back
     * button return here.
     */
    private void openSongs(int position) {
        long id = artists.get(position).getId();
        String name = artists.get(position).getTitle();
        FragmentTransaction transaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, SongListFragment.newInstance(TAG_MY_ARTIST,
                name,
                id));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * PlaylistActionDialog is created without arguments here, so rename and delete are hidden and
     * these callbacks have nothing to do.
     */
    @Override
    public void onRename() {
    }

    @Override
    public void onDelete() {
    }
}

/*
 * Lets the user pick a background, either one of four bundled drawables shown in a two-column grid
 * or an image chosen through the system content picker. A bundled pick saves its drawable id and
 * grid index straight away. A picked image is decoded and saved on a background thread, and then
 * both preference keys are set to 0. Both paths show a toast and pop this fragment off the back
 * stack.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dallavan.musicplayer.adapter.WallpaperAdapter;
import com.dallavan.musicplayer.listener.OnItemClickListener;
import com.dallavan.musicplayer.util.FileUtils;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.dallavan.musicplayer.util.ToastUtils;
import com.note9music.player.musicnote9.pro.R;

import java.util.ArrayList;
import java.util.List;

public class WallpaperFragment extends Fragment {
    /**
     * Drawable resource ids, in grid order; a grid position is used directly as an index into this
     * list.
     */
    private List<Integer> wallpapers;
    

    public static WallpaperFragment newInstance() {
        return new WallpaperFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled in onCreate, so the list exists before initViews hands it to the adapter.
        wallpapers = new ArrayList<>();
        wallpapers.add(R.drawable.wallpaper_1);
        wallpapers.add(R.drawable.wallpaper_2);
        wallpapers.add(R.drawable.wallpaper_3);
        wallpapers.add(R.drawable.wallpaper_4);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallpaper, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        initViews(view);
    }

    private void initToolbar(View view){
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_change_background);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void initViews(View view){
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_wallpaper);
        assert recyclerView != null;
        // Two columns of wallpaper thumbnails.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(new WallpaperAdapter(getActivity(), wallpapers, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                SharedPreferences.Editor editor = PreferenceUtils.getPreferences(getActivity()).edit();
                // Saves the resource id together with its grid index, so both keys describe the
                // same choice.
                editor.putInt("pref_wallpaper", wallpapers.get(position));
                editor.putInt("pref_wallpaper_pos", position);
                editor.apply();
                ToastUtils.show(getActivity(), R.string.msg_change_background_success, Toast.LENGTH_SHORT);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }));
        view.findViewById(R.id.btn_create_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pictureIntent = new Intent();
                pictureIntent.setType("image/*");
                pictureIntent.setAction(Intent.ACTION_GET_CONTENT);
                // 258 is the request code that onActivityResult checks for.
                startActivityForResult(Intent.createChooser(pictureIntent, getString(R.string.select_picture)),
                        258);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Ignores a cancelled pick and any result with another request code; getData carries the
        // chosen image's URI.
        if (requestCode == 258 && resultCode == Activity.RESULT_OK) {
            Uri imageUri = intent.getData();
            new SetWallpaperTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUri);
        }
    }

    /**
     * An inner class, not a static one, so it can call the fragment's getString, isAdded and
     * getActivity. Its progress dialog is shown in the constructor, on the main thread, before the
     * task runs.
     */
    private class SetWallpaperTask extends AsyncTask<Uri, Void, Boolean> {
        private ProgressDialog progressDialog;
        private Context context;

        public SetWallpaperTask(Context context){
            this.context = context;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.dialog_waiting));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            // Resolves the URI to a file path, then decodes the image and saves it; any exception
            // during this makes the task report failure instead of throwing.
            String picturePath = FileUtils.getPath(context, params[0]);
            try {
                PreferenceUtils.saveWallpaper(context, PreferenceUtils.decodeImage(context, picturePath));
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            progressDialog.dismiss();
            if (isSuccess) {
                // On success, both keys hold 0 in place of a bundled drawable id and grid index;
                // each key is written with its own edit and apply.
                PreferenceUtils.getPreferences(context).edit().putInt("pref_wallpaper", 0).apply();
                PreferenceUtils.getPreferences(context).edit().putInt("pref_wallpaper_pos", 0).apply();
                ToastUtils.show(context, R.string.msg_change_background_success, Toast.LENGTH_SHORT);
            } else {
                ToastUtils.show(context, R.string.msg_set_background_fail, Toast.LENGTH_SHORT);
            }
            // Leaves the picker whether or not saving succeeded, unless the user has left it
            // already.
            if (isAdded()) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }
}

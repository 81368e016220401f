/*
 * Shows a full-screen visualizer: once the view is inflated, it registers its VisualizerView with
 * the VisualizerManager singleton and redraws it.
 */
package com.dallavan.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.musicplayer.visualizer.VisualizerManager;
import com.dallavan.musicplayer.visualizer.VisualizerView;
import com.note9music.player.musicnote9.pro.R;

public class VisualizerFragment extends Fragment {
    private VisualizerView visualizerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visuslizer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        visualizerView = (VisualizerView) view.findViewById(R.id.visualizer_full_view);
        updateVisualizer();
        initView(view);
    }

    /**
     * Public so it can be called again later; it passes the current field to the manager even
     * while it is still null before onViewCreated, and refresh runs only on a real view.
     */
    public void updateVisualizer(){
        VisualizerManager.getInstance().setVisualizerView(visualizerView);
        if (visualizerView != null)
            visualizerView.refresh();
    }

    private void initView(View view){

    }
}

/*
 * Edits the Equalizer held by the playback controller. The enable switch and the preset choice are
 * written to both the effect and the preferences, while band changes go only to the effect. Each
 * band's seek bar turns its progress into a level by adding minLevel, and showBandLevels does the
 * reverse after a preset is applied. A static handler set while the view exists passes byte arrays
 * from message 12 to the visualizer.
 */
package com.dallavan.musicplayer.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.dallavan.musicplayer.visualizer.VisualizerView;
import com.note9music.player.musicnote9.pro.R;

/**
 * The in-app equalizer for devices without a system one: on/off, a preset, a seek bar per band of
 * the player's Equalizer, and the waveform the controller sends as message 12.
 */
public class EqualizerFragment extends Fragment {

    /**
     * Non-null only between onViewCreated and onDestroyView.
     */
    public static Handler handler;

    /**
     * The controller's equalizer, fetched once each time the view is created.
     */
    private Equalizer equalizer;
    private SharedPreferences prefs;
    private SeekBar[] bandBars;
    /**
     * Lowest band level in millibels; progress 0 on every bar stands for it.
     */
    private short minLevel;
    private TextView presetSummary;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_equalizer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = PreferenceUtils.getPreferences(getActivity());
        equalizer = PlaybackService.getController().getEqualizer();

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.equalizer);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        final VisualizerView visualizerView = (VisualizerView) view.findViewById(R.id.visualizer_view);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages with any other code are ignored.
                if (msg.what == 12) {
                    visualizerView.updateVisualizer((byte[]) msg.obj);
                }
            }
        };

        CompoundButton enableSwitch = (CompoundButton) view.findViewById(R.id.switch_enable_equalizer);
        // Off when never saved; a toggle writes the effect first and then the preference.
        enableSwitch.setChecked(prefs.getBoolean("pref_enable_equalizer", false));
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                equalizer.setEnabled(isChecked);
                prefs.edit().putBoolean("pref_enable_equalizer", isChecked).apply();
            }
        });

        presetSummary = (TextView) view.findViewById(R.id.preset_summary);
        // -1 means no preset has been chosen yet, so the summary keeps its layout text.
        int stylePosition = prefs.getInt("pref_style_position", -1);
        if (stylePosition >= 0) {
            presetSummary.setText(equalizer.getPresetName((short) stylePosition));
        }
        view.findViewById(R.id.preset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetDialog();
            }
        });

        // Each bar runs from the lowest to the highest band level, in millibels.
        LinearLayout bandLayout = (LinearLayout) view.findViewById(R.id.band_layout);
        // range holds the minimum and maximum; for -1500 to 1500 each bar gets a max of 3000, and
        // level 0 sits at progress 1500.
        short[] range = equalizer.getBandLevelRange();
        minLevel = range[0];
        bandBars = new SeekBar[equalizer.getNumberOfBands()];
        for (short band = 0; band < bandBars.length; band++) {
            TextView label = new TextView(getActivity());
            // getCenterFreq returns milliHertz, so 60000 becomes "60 Hz" by integer division.
            label.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
            bandLayout.addView(label);
            // Each listener needs its own fixed band index, so the loop variable is copied to a
            // final local.
            final short bandIndex = band;
            SeekBar seekBar = new SeekBar(getActivity());
            seekBar.setMax(range[1] - range[0]);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the user's drags are sent, because the setProgress calls in
                    // showBandLevels also land here and must not write the levels back.
                    if (fromUser) {
                        equalizer.setBandLevel(bandIndex, (short) (progress + minLevel));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bandLayout.addView(seekBar);
            bandBars[band] = seekBar;
        }
        // The bars start at the effect's current levels, not at zero.
        showBandLevels();
    }

    private void showBandLevels() {
        for (short band = 0; band < bandBars.length; band++) {
            // The listener's mapping in reverse: level -300 with minLevel -1500 shows as progress
            // 1200.
            bandBars[band].setProgress(equalizer.getBandLevel(band) - minLevel);
        }
    }

    private void showPresetDialog() {
        final String[] names = new String[equalizer.getNumberOfPresets()];
        for (short i = 0; i < names.length; i++) {
            names[i] = equalizer.getPresetName(i);
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setSingleChoiceItems(names, prefs.getInt("pref_style_position", -1),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // A preset changes the band levels, so the bars are read again
                                // after it. The index is saved for the summary and for the checked
                                // item the next time this dialog opens.
                                equalizer.usePreset((short) item);
                                prefs.edit().putInt("pref_style_position", item).apply();
                                presetSummary.setText(names[item]);
                                showBandLevels();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        handler = null;
        super.onDestroyView();
    }
}

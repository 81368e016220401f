/*
 * Settings screen that reads and writes shared preferences: the app language code, the song
 * history count, and whether the lock screen is on. It also opens the wallpaper picker, a feedback
 * mail, and an about dialog. onCreate loads the preferences and the history entries before the
 * view exists, and onViewCreated then fills the summaries from them. A single onClick handles
 * every row, switching on the view id.
 */
package com.dallavan.musicplayer.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.musicplayer.service.LockService;
import com.dallavan.musicplayer.util.DialogUtils;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.dallavan.musicplayer.util.ToastUtils;
import com.note9music.player.musicnote9.pro.R;

import java.util.Locale;

public class SettingFragment extends Fragment implements View.OnClickListener{
    private SharedPreferences preferences;
    private TextView languageSummary;
    private TextView historyCountView;
    private SwitchCompat lockScreenSwitch;
    
    /**
     * Each entry is parsed with Integer.parseInt when chosen, so every entry in this array must be
     * an integer string.
     */
    private String[] numOfSongEntries;

    public static SettingFragment newInstance(){
        return new SettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate because every helper called from onViewCreated reads these
        // preferences.
        preferences = PreferenceUtils.getPreferences(getActivity());
        numOfSongEntries = getResources().getStringArray(R.array.entries_num_of_songs);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        initViews(view);
        // These run after initViews, because they write into the text views found there.
        showLanguage();
        showHistoryCount();
        initLockSwitch(view);
    }

    private void initToolbar(View view){
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void initViews(View view){
        languageSummary = (TextView) view.findViewById(R.id.language_summary);
        historyCountView = (TextView) view.findViewById(R.id.num_of_song);

        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.change_background).setOnClickListener(this);
        view.findViewById(R.id.num_of_song_history).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.enable_lock_screen).setOnClickListener(this);
    }

    private void showLanguage(){
        try {
            // Falls back to the device's language code when no language has been saved. For
            // example, new Locale("fr").getDisplayLanguage() gives "French" under an English
            // default locale.
            String defaultLang = preferences.getString("pref_language", null);
            if (defaultLang == null)
                defaultLang = Locale.getDefault().getLanguage();
            Locale locale = new Locale(defaultLang);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showHistoryCount(){
        // 50 is shown when no history count has been saved.
        int historyCount = preferences.getInt("pref_num_of_song_history", 50);
        historyCountView.setText(String.valueOf(historyCount));
    }

    private void initLockSwitch(View view){
        lockScreenSwitch = (SwitchCompat) view.findViewById(R.id.switch_enable_lock_screen);
        lockScreenSwitch.setChecked(preferences.getBoolean("pref_enable_lock_screen", false));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.enable_lock_screen:
                // The whole row acts as the toggle. The switch is flipped by hand, the new state
                // is saved, and then LockService is started or stopped to match it.
                boolean enable = !lockScreenSwitch.isChecked();
                lockScreenSwitch.setChecked(enable);
                preferences.edit().putBoolean("pref_enable_lock_screen", enable).apply();
                if (enable) {
                    getActivity().startService(new Intent(getActivity(), LockService.class));
                } else
                    getActivity().stopService(new Intent(getActivity(), LockService.class));
                break;
            case R.id.change_background:
                // Added rather than replaced, with a back stack entry, so popping the wallpaper
                // screen returns to this one.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_layout, WallpaperFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.num_of_song_history:
                showHistoryDialog();
                break;
            case R.id.feedback:
                PreferenceUtils.sendFeedback(getActivity(), getString(R.string.app_name), "support@player.example");
                break;
            case R.id.about:
                try {
                    // Appends this app's own versionName to the about text; if the package lookup
                    // fails, no dialog is shown.
                    String aboutContent = getString(R.string.msg_about) + ": " + getActivity().getPackageManager()
                            .getPackageInfo(getActivity().getPackageName(), 0).versionName;
                    DialogUtils.showMessageDialog(getActivity(), getString(R.string.menu_about), aboutContent,
                            null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    private void showHistoryDialog() {
        // Preselects by matching the shown count against the entries. If the text equals the entry
        // at index 2, item 2 starts checked; if nothing matches, item 0 is checked.
        String currentNumOfSong = historyCountView.getText().toString();
        int selectedPosition = 0;
        for (int i = 0; i < numOfSongEntries.length; i++){
            if (numOfSongEntries[i].equalsIgnoreCase(currentNumOfSong)){
                selectedPosition = i;
                break;
            }
        }
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setSingleChoiceItems(R.array.entries_num_of_songs, selectedPosition, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // A choice updates the label and saves the parsed integer in one step,
                        // then closes the dialog without needing a confirm button.
                        historyCountView.setText(numOfSongEntries[item]);
                        preferences.edit()
                                .putInt("pref_num_of_song_history",
                                        Integer.parseInt(numOfSongEntries[item]))
                                .apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // The window can be null, so the animation is set only when one exists.
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        alertDialog.show();
    }

    private void showLanguageDialog(){
        try {
            String defaultLang = preferences.getString("pref_language", null);
            if (defaultLang == null)
                defaultLang = Locale.getDefault().getLanguage();
            final String[] languages = getResources().getStringArray(R.array.entries_list_language);
            final String[] languageNames = new String[languages.length];
            int selectedPosition = 0;
            // Builds display names in the same order as the codes, so an index chosen in the
            // dialog maps back to languages[item]. There is no break, so if several codes match,
            // the last one is selected.
            for (int i = 0; i < languages.length; i++){
                languageNames[i] = new Locale(languages[i]).getDisplayLanguage();
                if (defaultLang.equalsIgnoreCase(languages[i])){
                    selectedPosition = i;
                }
            }
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(languageNames, selectedPosition, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Stores the language code, not the display name; the toast says a
                            // restart is needed before it takes effect.
                            preferences.edit().putString("pref_language", languages[item]).apply();
                            languageSummary.setText(languageNames[item]);
                            ToastUtils.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .create();
            if (alertDialog.getWindow() != null)
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            alertDialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}

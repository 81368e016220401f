package com.dallavan.musicplayer;

import android.support.v4.app.FragmentManager;

import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.fragment.PlaybackFragment;
import com.dallavan.musicplayer.fragment.PlayerFragment;
import com.dallavan.musicplayer.fragment.VisualizerFragment;
import com.dallavan.musicplayer.host.MediaLibrary;
import com.note9music.player.musicnote9.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdTest {

    /** PlayerFragment finds its pages by the tags "android:switcher:2131689681:N". */
    @Test
    public void playerPagesCarryThePinnedPagerId() throws Exception {
        assertEquals(2131689681, R.id.view_pager);
        MediaLibrary.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.player_layout);
        FragmentManager pages = player.getChildFragmentManager();
        assertTrue(pages.findFragmentByTag("android:switcher:2131689681:0") instanceof VisualizerFragment);
        assertTrue(pages.findFragmentByTag("android:switcher:2131689681:1") instanceof PlaybackFragment);
    }
}

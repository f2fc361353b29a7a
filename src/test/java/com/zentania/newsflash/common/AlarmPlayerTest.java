package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import com.zentania.celebs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AlarmPlayerTest {

    @Test
    public void theChosenSoundPlaysAndTheStopActionStopsIt() {
        // the sounds last a second for the media player stand-in
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(mediaPlayer));
        Application app = RuntimeEnvironment.getApplication();
        Api api = Api.getInstance(ApplicationContext.get(app));
        api.setSoundCode(3);
        api.setShouldOverrideRingerMode(true);

        api.startAlarmSound();
        ServiceController<AlarmPlayer> service = AppTestUtil.runStartedService(AlarmPlayer.class);
        assertEquals(R.raw.alert_sound3, shadowOf(player.get()).getSourceResId());
        assertTrue(player.get().isPlaying());

        service.withIntent(new Intent(app, AlarmPlayer.class).setAction("-1")).startCommand(0, 2);
        assertFalse(player.get().isPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}

package com.lorsara.afile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsara.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTest {

    @Test
    public void firstStartShowsSplashThenIntro() throws Exception {
        final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idleUntil(() -> start.isFinishing());
        launchNext(IntroActivity.class);
    }
}

package com.obvelor.mangaz;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import com.obvelor.mangaz.Utils.Constants;
import com.obvelor.mangaz.control.activity.main.MainHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainScreenTest.LocalApp.class)
public class StartTest {

    @Test
    public void launcherReachesMainScreenWithItsTabs() throws Exception {
        Activity screen;
        // A server on this machine that answers nothing, so the start reaches no outside host
        try (LocalServer server = new LocalServer()) {
            Constants.appConfigJsonUrl = server.url("/manga_config.json");
            Constants.mangaDataJsonUrl = server.url("/data_official.json");
            Constants.mangaAdsJsonUrl = server.url("/MangaAds.json");
            screen = AppStart.startApp();
        }

        assertTrue(screen instanceof MainHomeActivity);
        TabLayout tabs = findTabs(screen.getWindow().getDecorView());
        assertEquals(6, tabs.getTabCount());
        assertEquals("Library", tabs.getTabAt(0).getText().toString());
        assertTrue(AppStart.screenTexts(screen.getWindow().getDecorView()).contains("Library"));
    }

    private static TabLayout findTabs(android.view.View view) {
        if (view instanceof TabLayout) {
            return (TabLayout) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TabLayout found = findTabs(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Starts the app through its launcher and checks that the main screen is MainHomeActivity with six
 * tabs, the first titled Library, finding the TabLayout by a depth-first search of the window's
 * views.
 */
package com.obvelor.mangaz;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import com.obvelor.mangaz.control.activity.main.MainHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesMainScreenWithItsTabs() {
        Activity screen = AppStart.startApp();

        assertTrue(screen instanceof MainHomeActivity);
        TabLayout tabs = findTabs(screen.getWindow().getDecorView());
        assertEquals(6, tabs.getTabCount());
        assertEquals("Library", tabs.getTabAt(0).getText().toString());
        assertTrue(AppStart.screenTexts(screen.getWindow().getDecorView()).contains("Library"));
    }

    /**
     * Children are searched in order and the first TabLayout met wins; a tree without one gives
     * null, and the count assertion then fails with a NullPointerException.
     */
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

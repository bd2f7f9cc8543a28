/*
 * Checks how the navigation drawer and the page stack work together. The drawer opens from the
 * toolbar's home button, and a chosen entry replaces the page only after the drawer has closed. A
 * page pushed on top of GPS info locks the drawer shut and turns the toggle into a back arrow
 * until back or home pops it. slide and tapHome step the simulated time that those changes wait
 * on. On large screens the layout uses two frames, with GPS info kept in the second.
 */
package de.mireno.gpsdude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * R.id.content_frame holds the main page; R.id.content_frame2 is used by the two-pane layout
     * of large screens.
     */
    private static Fragment page(MainActivity activity, int frame) {
        return activity.getSupportFragmentManager().findFragmentById(frame);
    }

    /** Robolectric draws no frames, so the drawer's slide is run here, frame by frame. */
    private static void slide(MainActivity activity) {
        AppStart.frames(activity.findViewById(R.id.drawer_layout));
        // The extra idle runs callbacks posted once the drawer settles, such as the page swap.
        ShadowLooper.idleMainLooper();
    }

    private static void tapHome(MainActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The home/toggle button is the toolbar's ImageButton child; every ImageButton child gets
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void entryOpensItsPageOnceTheDrawerHasClosed() {
        MainActivity activity = AppStart.main();
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        MainDrawerView drawer = (MainDrawerView) activity.findViewById(R.id.left_drawer);

        tapHome(activity);
        slide(activity);
        assertTrue(layout.isDrawerOpen(drawer));

        // The click lands while the drawer is still open, so the old page stays until the slide
        // below finishes.
        shadowOf(drawer).performItemClick(5);
        ShadowLooper.idleMainLooper();
        assertTrue(page(activity, R.id.content_frame) instanceof GpsInfoFragment);
        slide(activity);
        assertFalse(layout.isDrawerOpen(drawer));
        // Entry 5 leads to the speedometer page, but only after the close.
        assertTrue(page(activity, R.id.content_frame) instanceof SpeedoFragment);
    }

    @Test
    public void pushedPageTurnsToggleIntoBackUntilBackOrHome() {
        MainActivity activity = AppStart.main();
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        MainDrawerView drawer = (MainDrawerView) activity.findViewById(R.id.left_drawer);

        // Pass 0 leaves the pushed page with the back key and pass 1 with the home button. Each
        // pass pushes again first, so both ways start from the same state.
        for (int way = 0; way < 2; way++) {
            AppStart.tapSatellitesRow(activity.findViewById(R.id.content_frame));
            assertTrue(page(activity, R.id.content_frame) instanceof GpsSatellite1Fragment);
            assertFalse(drawer.isDrawerIndicatorEnabled());
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(drawer));

            if (way == 0)
                activity.onBackPressed();
            else
                tapHome(activity);
            ShadowLooper.idleMainLooper();
            assertTrue(page(activity, R.id.content_frame) instanceof GpsInfoFragment);
            assertTrue(drawer.isDrawerIndicatorEnabled());
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(drawer));
            // Back must pop the pushed page and not end the activity.
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsGpsInfoBesideTheGpxList() {
        ActivityController<MainActivity> controller = AppStart.start();
        MainActivity activity = controller.get();
        MainDrawerView drawer = (MainDrawerView) activity.findViewById(R.id.left_drawer);

        assertTrue(activity.twoPane);
        // With GPS info always in the second frame, the drawer offers five entries and none titled
        // gpsTitle.
        assertEquals(5, drawer.getAdapter().getCount());
        for (int i = 0; i < 5; i++)
            assertTrue(drawer.getDrawerItem(i).titleResId != R.string.gpsTitle);
        assertTrue(page(activity, R.id.content_frame) instanceof GpxListFragment);
        assertTrue(page(activity, R.id.content_frame2) instanceof GpsInfoFragment);
        // The right edge of the second frame lies at or before the left edge of the main frame,
        // which puts GPS info on the left.
        assertTrue(activity.findViewById(R.id.content_frame2).getRight() <= activity.findViewById(R.id.content_frame).getLeft());

        // Turning the screen keeps one GPS info beside the page
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // Counts GPS info pages among all fragments after recreation. A count of 1 shows the
        // restored page is reused and not joined by a new one.
        int gpsInfos = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments())
            if (f instanceof GpsInfoFragment) gpsInfos++;
        assertEquals(1, gpsInfos);
    }
}

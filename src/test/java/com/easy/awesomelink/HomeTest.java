/*
 * Checks the home screen's frame: the toolbar title, the two tabs and the pager, and a floating
 * button that toggles between Download and History and swaps its icon. It also covers the drawer
 * and options-menu entries and back handling with the drawer open or closed. Under an Arabic
 * locale the tabs are reversed with History first. The screen still starts on Download, and the
 * History actions select index 0.
 */
package com.easy.awesomelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.brinelor.facebookvideodownloader.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private home activity;
    private ViewPager pager;

    /**
     * Each test builds a fresh home and idles the looper so start-up work has run.
     */
    @Before
    public void openHome() {
        activity = Robolectric.buildActivity(home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        pager = activity.findViewById(R.id.app);
    }

    /**
     * Taps the button once, then checks the page it led to and the icon it now shows.
     */
    private void tapFabAndExpect(int page, int icon) {
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        fab.performClick();
        assertEquals(page, pager.getCurrentItem());
        // The icon is identified by the resource id the drawable was created from, which
        // Robolectric's shadow records.
        assertEquals(icon, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void showsTitleAndTabsAndSwitchesPages() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_short_name), toolbar.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Download", tabs.getTabAt(0).getText().toString());
        assertEquals("History", tabs.getTabAt(1).getText().toString());
        assertEquals(0, pager.getCurrentItem());

        // From Download the button goes to History and shows the home icon; the next tap comes
        // back and shows the slideshow icon.
        tapFabAndExpect(1, R.drawable.ic_home);
        tapFabAndExpect(0, R.drawable.ic_slideshow_light);

        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    @Config(qualifiers = "ar")
    public void arabicPutsHistoryFirstAndStillStartsOnDownload() {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("History", tabs.getTabAt(0).getText().toString());
        assertEquals("Download", tabs.getTabAt(1).getText().toString());
        // Download sits at index 1 in this order, so starting on Download means current item 1.
        assertEquals(1, pager.getCurrentItem());

        // The same two taps now land on reversed indices.
        tapFabAndExpect(0, R.drawable.ic_home);
        tapFabAndExpect(1, R.drawable.ic_slideshow_light);

        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.history));
        assertEquals(0, pager.getCurrentItem());
        // Moving to Download first makes openHistory's switch back to index 0 observable.
        pager.setCurrentItem(1);
        activity.openHistory();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void drawerAndMenuOpenTheirScreens() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // History turns the pager without starting a screen, since the next started intent read
        // below is the one for How.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.history));
        assertEquals(1, pager.getCurrentItem());

        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.how));
        assertEquals(How.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.settings));
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // buy_app opens Settings as well, the screen that holds the upgrade button.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.buy_app));
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // ad_1 opens a market details link for the package named in ad_package_name.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.ad_1));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getString(R.string.ad_package_name), store.getDataString());

        // The false argument skips the animation so the drawer's state changes at once. With the
        // drawer open, back only closes it; once it is closed, back finishes home.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

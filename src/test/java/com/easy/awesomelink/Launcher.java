/*
 * Finds the launcher activity by asking the package manager for MAIN with LAUNCHER in this
 * package, then builds it with that launch intent. It follows each intent the current screen
 * starts, building that screen in turn, until a home instance is reached. The reached screen's
 * title, its tab labels and the adapter's title for the current page are printed.
 */
package com.easy.awesomelink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as the Android launcher would, under Robolectric as the host: the manifest's
 * launcher activity first, then each screen it opens, and prints the home screen.
 * Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // If nothing matches, get(0) throws and the run fails.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo;
        Activity screen = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
        while (!(screen instanceof home)) {
            // Five seconds of looper time per hop lets timed hand-offs, such as the splash's
            // delayed start of home, fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // If a screen has started nothing, next is null and the following line throws.
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = screen.findViewById(R.id.tabs);
        ViewPager pages = screen.findViewById(R.id.app);
        StringBuilder shown = new StringBuilder("Title: " + screen.<Toolbar>findViewById(R.id.toolbar).getTitle() + "\nTabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.append(" [").append(tabs.getTabAt(i).getText()).append("]");
        }
        // The title is taken from the adapter at the current index, so it names the page on show
        // rather than a fixed tab.
        shown.append("\nPage shown: ").append(pages.getAdapter().getPageTitle(pages.getCurrentItem()));
        System.out.println(shown);
    }
}

/*
 * Checks the History screen with storage readable. With nothing saved it shows the empty-list
 * message. Once one video file sits in the download folder beside a subfolder, it lists exactly
 * that one file. Tapping its row opens a player through a content link that carries a read grant,
 * and its share button starts a chooser.
 */
package com.brinelor.facebookvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.easy.link.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private History open() {
        History history = Robolectric.buildActivity(History.class).setup().get();
        // A second of main-looper time lets work that home posted with a delay run before the test
        // reads the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return history;
    }

    @Test
    public void listsTheDownloadedFilesOrSaysThereAreNone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        History history = open();
        assertEquals(history.getString(R.string.no_gallery_items), history.<TextView>findViewById(R.id.info).getText().toString());

        File folder = new File(Environment.getExternalStorageDirectory(), "FbVideoDownloader");
        new File(folder, "sub").mkdirs();
        new File(folder, "1700000000.mp4").createNewFile();
        // The screen is built again after the files exist, so the listing it reads when it starts
        // includes them.
        history = open();
        RecyclerView list = history.findViewById(R.id.data);
        assertEquals(1, list.getAdapter().getItemCount());

        // Measuring and laying out the list makes the RecyclerView bind its rows; without a layout
        // pass, findViewHolderForAdapterPosition returns null.
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.performClick();
        Intent play = shadowOf(history).getNextStartedActivity();
        // A content link, not a file path, is handed to the player, and the read grant flag lets
        // that app open it.
        assertEquals("content", play.getData().getScheme());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        row.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }
}

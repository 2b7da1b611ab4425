/*
 * Drives MainActivity through Robolectric by finding views by their text or hint and clicking
 * them. It covers startup resources, the selector's All, None and count rules, input checks, a
 * full export and cancellation. Exports run on a real background thread, so awaitExport polls
 * exportToken while idling the main looper, which is what delivers the thread's result.
 * startExport, awaitExport, find and click are package-visible so OggMetadataWriterTest can reuse
 * them.
 */
package vip.thatiam.technomatic2105;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusTags;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Hints of the metadata inputs in screen order; startExport puts tags[i] into the field with
     * hint LABELS[i], so passing fewer tags leaves the later fields empty.
     */
    private static final String[] LABELS = {"Title", "Artist", "Album", "Track", "Year"};
    private MainActivity activity;
    private NotificationManager notifications;

    @Before
    public void start() {
        // setup() takes the activity through onCreate until it is shown, so the channel selector
        // already exists.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        notifications = activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void startsWithNameThemeNotificationChannelAndChannelSelector() {
        assertEquals("Technomatic 2105", activity.getTitle().toString());
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        NotificationChannel channel = notifications.getNotificationChannel(MainActivity.NOTIFICATION_CHANNEL_ID);
        assertEquals("Exports", channel.getName().toString());
        assertEquals("Shows while an export is running", channel.getDescription());
        assertNotNull(find(activity, "0 of 8 channels"));
        assertTrue(((CheckBox) find(activity, "None")).isChecked());
        assertNotNull(find(activity, "Channel 8"));
    }

    @Test
    public void channelAllAndNoneBoxesKeepEachOtherAndTheCount() {
        // Each click goes through the shared listener, so the All and None boxes and the count
        // text are checked after every step.
        click(activity, "Channel 2");
        click(activity, "Channel 5");
        assertSelector(false, false, "2 of 8 channels");
        assertArrayEquals(new boolean[] {false, true, false, false, true, false, false, false}, activity.checked);
        click(activity, "All");
        assertSelector(true, false, "8 of 8 channels");
        assertTrue(((CheckBox) find(activity, "Channel 7")).isChecked());
        click(activity, "Channel 3");
        assertSelector(false, false, "7 of 8 channels");
        assertFalse(activity.checked[2]);
        click(activity, "Channel 3");
        assertSelector(true, false, "8 of 8 channels");
        // Checking None clears every channel box and array entry, not only the count.
        click(activity, "None");
        assertSelector(false, true, "0 of 8 channels");
        assertFalse(((CheckBox) find(activity, "Channel 2")).isChecked());
        assertArrayEquals(new boolean[8], activity.checked);
    }

    @Test
    public void nextRefusesAnEmptySelection() {
        click(activity, "Next");
        assertEquals("Select at least one channel", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(activity, "Channel 1"));
        assertNull(find(activity, "Title"));
    }

    @Test
    public void exportsTheChosenChannelsWithTheEnteredTags() throws Exception {
        startExport(activity, "Night Drive", "The Operators", "Signals", "3", "2105");
        // The notification is posted on the click itself, before the thread finishes, so it is
        // already visible here.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        awaitExport(activity);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        File output = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Night Drive.opus");
        assertEquals("Exported to " + output.getPath(), ShadowToast.getTextOfLatestToast());
        File again = new File(activity.getCacheDir(), "again.opus");
        // Feeding the export back into OggMetadataWriter with a null token checks that the output
        // is also valid input for it.
        OggMetadataWriter.write(output, again, new ExportMetadata("", "", "", "", ""), null);
        assertTrue(again.exists());
        try (OpusFile opus = new OpusFile(output)) {
            OpusTags tags = opus.getTags();
            // Render always encodes mono, whatever the number of selected channels.
            assertEquals(1, opus.getInfo().getNumChannels());
            assertEquals("Night Drive", tags.getTitle());
            assertEquals("The Operators", tags.getArtist());
            assertEquals("Signals", tags.getAlbum());
            assertEquals("3", tags.getTrackNumber());
            assertEquals("2105", tags.getDate());
        }
    }

    @Test
    public void exportRefusesAnEmptyTitle() {
        // " " trims to empty, so Export is refused before any token or notification is created.
        startExport(activity, " ", "The Operators", "", "", "");
        assertEquals("Enter a title", ShadowToast.getTextOfLatestToast());
        assertNull(activity.exportToken);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void cancelStopsTheExportAndLeavesNoFileThenGoesBack() throws Exception {
        startExport(activity, "Cancelled", "", "", "", "");
        // Clicked right after Export, while the token is set, so this only signals cancellation.
        click(activity, "Cancel");
        awaitExport(activity);
        assertEquals("Export cancelled.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Cancelled.opus").exists());
        assertFalse(new File(activity.getCacheDir(), "rendered.opus").exists());
        // With exportToken cleared, the same Cancel button now returns to the selector.
        click(activity, "Cancel");
        assertNotNull(find(activity, "Channel 1"));
    }

    /** Chooses channels 1 and 3 in the selector, enters the tags and clicks Export. */
    static void startExport(MainActivity activity, String... tags) {
        // Two selected channels, so render mixes two tones.
        click(activity, "Channel 1");
        click(activity, "Channel 3");
        click(activity, "Next");
        for (int i = 0; i < tags.length; i++) {
            find(activity, LABELS[i]).setText(tags[i]);
        }
        click(activity, "Export");
    }

    static void awaitExport(MainActivity activity) throws InterruptedException {
        // Up to 6000 polls of 10 ms, about a minute; each idle runs any posted runOnUiThread
        // block, which is what clears exportToken.
        for (int i = 0; i < 6000 && activity.exportToken != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the export did not finish within the polling limit.
        assertNull(activity.exportToken);
    }

    /** Finds the view whose text or hint is label on the current screen. */
    static TextView find(MainActivity activity, String label) {
        return find(activity.findViewById(android.R.id.content), label);
    }

    /**
     * Depth-first search in child order returns the first match. The hint goes through
     * String.valueOf, so a null hint becomes "null" instead of throwing. Example: "Title" matches
     * the EditText hint on the metadata screen but returns null on the selector.
     */
    private static TextView find(View view, String label) {
        if (view instanceof TextView && (label.equals(((TextView) view).getText().toString())
                || label.equals(String.valueOf(((TextView) view).getHint())))) {
            return (TextView) view;
        }
        // The loop condition also tests for ViewGroup, so for a plain view it ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void click(MainActivity activity, String label) {
        // A missing label makes find return null, and this call then throws.
        find(activity, label).performClick();
    }

    private void assertSelector(boolean all, boolean none, String count) {
        assertEquals(all, ((CheckBox) find(activity, "All")).isChecked());
        assertEquals(none, ((CheckBox) find(activity, "None")).isChecked());
        // The count is checked by finding a view whose text is exactly that string; the assertion
        // message names the string that was missing.
        assertNotNull(count, find(activity, count));
    }
}

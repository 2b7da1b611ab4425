/*
 * Shows two screens built in code: a selector for eight channels whose All, None and channel boxes
 * are kept consistent, and a tag form that starts an export on a background thread. The export
 * renders the selected channels into a cached Ogg Opus file, then hands it to OggMetadataWriter
 * with the entered tags to write into the app's external music folder, deleting the cached file in
 * every outcome. The checked array carries the selection from one screen to the next. exportToken
 * both marks a running export and carries the Cancel request across threads; it is set on the
 * Export click and cleared only by the result posted back to the UI thread.
 */
package vip.thatiam.technomatic2105;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.ogg.OggPacket;
import org.gagravarr.ogg.OggPacketWriter;
import org.gagravarr.opus.OpusInfo;
import org.gagravarr.opus.OpusTags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher activity. Both screens are built in code: the channel selector, and the metadata
 * screen that exports the selected channels to an Ogg Opus file.
 */
public class MainActivity extends Activity {
    /**
     * Package-visible so the tests can look the channel up by this id.
     */
    static final String NOTIFICATION_CHANNEL_ID = "export";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Sets the number of channel boxes and the length of the selection array, so the count text
     * reads "n of 8 channels".
     */
    private static final int CHANNEL_COUNT = 8;
    private static final int SAMPLE_RATE = 48000;
    /** 20 ms frames, three seconds of them. */
    private static final int FRAME_SIZE = 960;
    /**
     * Render flushes once every 50 of these frames, which is one second of audio.
     */
    private static final int FRAME_COUNT = 150;

    /** The channel selector's selection, shared by reference with its ChannelCheckedListener. */
    boolean[] checked;
    /** Set while an export runs. */
    ExportCancellationToken exportToken;
    /**
     * Kept so the shared click listener can tell Export apart; any other click it receives is
     * treated as Cancel.
     */
    private Button exportButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The channel has to exist before the export notification is posted with its id;
        // IMPORTANCE_LOW keeps that notification silent.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notification_channel_description));
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        showChannelSelector();
    }

    /**
     * Each call builds a fresh screen and a new all-false selection, so coming back from the
     * metadata screen starts with no channels and with None checked.
     */
    private void showChannelSelector() {
        LinearLayout screen = showScreen();
        TextView countText = new TextView(this);
        screen.addView(countText);
        CheckBox allCheckbox = checkBox(screen, "All");
        CheckBox noneCheckbox = checkBox(screen, "None");
        // This runs before any listener is attached, so it triggers no handler and simply matches
        // the empty selection.
        noneCheckbox.setChecked(true);
        ArrayList<CheckBox> channels = new ArrayList<>();
        for (int i = 1; i <= CHANNEL_COUNT; i++) {
            channels.add(checkBox(screen, "Channel " + i));
        }
        boolean[] selection = new boolean[CHANNEL_COUNT];
        // The field and the listener share this one array, so the handler's writes are what the
        // export later reads.
        checked = selection;
        Runnable refreshCountText = () -> countText.setText(
                countSelected(selection) + " of " + CHANNEL_COUNT + " channels");
        refreshCountText.run();
        ChannelCheckedListener listener = new ChannelCheckedListener(this, selection, channels, allCheckbox,
                noneCheckbox, refreshCountText);
        allCheckbox.setOnCheckedChangeListener(listener);
        noneCheckbox.setOnCheckedChangeListener(listener);
        for (CheckBox box : channels) {
            box.setOnCheckedChangeListener(listener);
        }
        button(screen, "Next", view -> {
            // Refusing an empty selection also keeps render's divisor, the selected count, above
            // zero.
            if (countSelected(selection) == 0) {
                toast("Select at least one channel");
            } else {
                showMetadataScreen();
            }
        });
    }

    /**
     * Applies one box change to checked, then pushes checked out to every channel box and derives
     * All and None from the count.
     */
    void handleChannelSelectorCheckedChange(boolean[] checked, ArrayList<CheckBox> channels, CheckBox allCheckbox,
                                            CheckBox noneCheckbox, Runnable refreshCountText,
                                            CompoundButton button, boolean isChecked) {
        // setChecked below calls this again only for a box whose state it changes, with the state
        // that checked already holds, so the nested calls agree with this one and end.
        if (button == allCheckbox || button == noneCheckbox) {
            // Unchecking All or None by hand changes no channel; below it is checked again if it still holds.
            if (isChecked) {
                // Checking All fills true; checking None fills false.
                Arrays.fill(checked, button == allCheckbox);
            }
        } else {
            // indexOf depends on channels holding the boxes in selector order, with index i for
            // Channel i+1.
            checked[channels.indexOf(button)] = isChecked;
        }
        // This runs for every change, so a fill made by All or None reaches every channel box.
        for (int i = 0; i < checked.length; i++) {
            channels.get(i).setChecked(checked[i]);
        }
        int count = countSelected(checked);
        // Example: with all eight on, unchecking Channel 3 gives a count of 7, so All is unchecked
        // and its nested call, with isChecked false, changes nothing, while None stays unchecked;
        // checking Channel 3 again gives 8 and All checks itself.
        allCheckbox.setChecked(count == checked.length);
        noneCheckbox.setChecked(count == 0);
        refreshCountText.run();
    }

    private void showMetadataScreen() {
        LinearLayout screen = showScreen();
        EditText titleInput = input(screen, "Title", InputType.TYPE_CLASS_TEXT);
        EditText artistInput = input(screen, "Artist", InputType.TYPE_CLASS_TEXT);
        EditText albumInput = input(screen, "Album", InputType.TYPE_CLASS_TEXT);
        EditText trackInput = input(screen, "Track", InputType.TYPE_CLASS_NUMBER);
        EditText yearInput = input(screen, "Year", InputType.TYPE_CLASS_NUMBER);
        // Export and Cancel share one listener, and handleMetadataScreenClick tells them apart by
        // comparing the clicked view with exportButton.
        MetadataClickListener listener = new MetadataClickListener(this, titleInput, artistInput, albumInput,
                trackInput, yearInput);
        exportButton = button(screen, "Export", listener);
        button(screen, "Cancel", listener);
    }

    void handleMetadataScreenClick(EditText titleInput, EditText artistInput, EditText albumInput,
                                   EditText trackInput, EditText yearInput, View view) {
        // During an export Cancel only signals the token and stays on this screen; otherwise it
        // returns to the selector with a new, empty selection.
        if (view != exportButton) {
            if (exportToken != null) {
                exportToken.cancel();
            } else {
                showChannelSelector();
            }
            return;
        }
        // A second Export while one is running is ignored, so only one thread writes rendered.opus
        // at a time.
        if (exportToken != null) {
            return;
        }
        String title = titleInput.getText().toString();
        // A whitespace-only title counts as blank, but the title is kept untrimmed for both the
        // tag and the file name.
        if (title.trim().isEmpty()) {
            toast("Enter a title");
            return;
        }
        ExportMetadata metadata = new ExportMetadata(title, artistInput.getText().toString(),
                albumInput.getText().toString(), trackInput.getText().toString(), yearInput.getText().toString());
        ExportCancellationToken token = new ExportCancellationToken();
        // Set before the thread starts, so a Cancel clicked at once already finds the token.
        exportToken = token;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.notify(NOTIFICATION_ID, new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_technomatic_2105)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_text))
                .setOngoing(true)
                .build());
        boolean[] selection = checked;
        File rendered = new File(getCacheDir(), "rendered.opus");
        // Each of \ / : * ? " < > | and every control character becomes an underscore, so the
        // title "A/B: C" is written as "A_B_ C.opus".
        File output = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_") + ".opus");
        // Rendering and rewriting run off the UI thread; views, the notification and exportToken
        // are touched afterwards only through runOnUiThread.
        new Thread(() -> {
            String result;
            try {
                render(selection, rendered, token);
                OggMetadataWriter.write(rendered, output, metadata, token);
                result = "Exported to " + output.getPath();
            } catch (IOException | OpusException e) {
                // The exception message becomes the toast; the cancel test expects "Export
                // cancelled." here.
                result = e.getMessage();
            } finally {
                // Runs on success, failure and cancel alike, so the intermediate file never
                // outlives the export.
                rendered.delete();
            }
            String message = result;
            // Clearing exportToken on the UI thread enables Export again and makes Cancel go back
            // to the selector.
            runOnUiThread(() -> {
                notifications.cancel(NOTIFICATION_ID);
                exportToken = null;
                toast(message);
            });
        }).start();
    }

    /**
     * Renders the selected channels' placeholder tones (channel n is a sine at 110·n Hz), mixed
     * equally, into a mono 48 kHz Ogg Opus file. OpusHead and OpusTags are flushed so that each
     * ends its own page, as OggMetadataWriter demands; the last audio page stays buffered so that
     * close() marks it as the end of the stream.
     */
    private static void render(boolean[] selection, File target, ExportCancellationToken token)
            throws IOException, OpusException {
        OpusEncoder encoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        OpusInfo info = new OpusInfo();
        info.setNumChannels(1);
        info.setSampleRate(SAMPLE_RATE);
        // The pre-skip is the encoder's lookahead, and every granule position below adds it.
        info.setPreSkip(encoder.getLookahead());
        int selected = countSelected(selection);
        short[] pcm = new short[FRAME_SIZE];
        // 1275 bytes is the largest packet one Opus frame can need.
        byte[] packet = new byte[1275];
        try (OggFile ogg = new OggFile(new FileOutputStream(target))) {
            OggPacketWriter writer = ogg.getPacketWriter();
            writer.bufferPacket(info.write(), true);
            writer.bufferPacket(new OpusTags().write(), true);
            for (int frame = 0; frame < FRAME_COUNT; frame++) {
                OggMetadataWriter.checkCancelled(token);
                for (int i = 0; i < FRAME_SIZE; i++) {
                    // Time counts from the start of the stream, so each tone carries on across
                    // frame boundaries without a jump in phase.
                    double seconds = (frame * FRAME_SIZE + i) / (double) SAMPLE_RATE;
                    double sum = 0;
                    for (int channel = 0; channel < selection.length; channel++) {
                        sum += selection[channel] ? Math.sin(2 * Math.PI * 110 * (channel + 1) * seconds) : 0;
                    }
                    // Dividing by the number of selected channels keeps the mix within -1..1, so
                    // samples stay within ±16000. Example: two channels summing to 1.5 give 0.75 ×
                    // 16000 = 12000.
                    pcm[i] = (short) (sum / selected * 16000);
                }
                int length = encoder.encode(pcm, 0, FRAME_SIZE, packet, 0, packet.length);
                // Writes out the buffered frames as a page before frames 50 and 100; frames 100 to
                // 149 stay buffered until close.
                if (frame > 0 && frame % 50 == 0) {
                    writer.flush();
                }
                // The granule position counts the samples through the end of this packet plus the
                // pre-skip, so the last packet sits at preSkip + 150 × 960 = preSkip + 144000.
                writer.bufferPacket(new OggPacket(Arrays.copyOf(packet, length)),
                        info.getPreSkip() + (frame + 1L) * FRAME_SIZE);
            }
            writer.close();
        }
    }

    /**
     * Feeds the count text, the Next check and render's mixing divisor.
     */
    private static int countSelected(boolean[] selection) {
        int count = 0;
        for (boolean value : selection) {
            count += value ? 1 : 0;
        }
        return count;
    }

    /**
     * Replaces the whole content view with an empty vertical list inside a ScrollView; the helpers
     * below append their views in the order they are called.
     */
    private LinearLayout showScreen() {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
        return screen;
    }

    private CheckBox checkBox(LinearLayout screen, String label) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        screen.addView(box);
        return box;
    }

    private Button button(LinearLayout screen, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        screen.addView(button);
        return button;
    }

    private EditText input(LinearLayout screen, String hint, int inputType) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setInputType(inputType);
        screen.addView(input);
        return input;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}

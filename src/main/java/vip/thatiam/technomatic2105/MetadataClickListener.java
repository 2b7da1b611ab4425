/*
 * Routes clicks on the metadata screen to MainActivity.handleMetadataScreenClick, handing it the
 * five text fields captured at construction plus the clicked view, so the activity decides what
 * each click does.
 */
package vip.thatiam.technomatic2105;

import android.view.View;
import android.widget.EditText;

public final class MetadataClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText titleInput;
    public final EditText artistInput;
    public final EditText albumInput;
    public final EditText trackInput;
    public final EditText yearInput;

    public MetadataClickListener(MainActivity activity, EditText titleInput, EditText artistInput,
                          EditText albumInput, EditText trackInput, EditText yearInput) {
        this.activity = activity;
        this.titleInput = titleInput;
        this.artistInput = artistInput;
        this.albumInput = albumInput;
        this.trackInput = trackInput;
        this.yearInput = yearInput;
    }

    @Override
    public final void onClick(View view) {
        // Passes the EditText objects themselves rather than their text, so the handler gets
        // whatever they hold at click time.
        activity.handleMetadataScreenClick(titleInput, artistInput, albumInput, trackInput, yearInput, view);
    }
}

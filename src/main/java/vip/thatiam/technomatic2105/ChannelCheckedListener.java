/*
 * Relays each checked-state change from a channel selector checkbox to
 * MainActivity.handleChannelSelectorCheckedChange, together with the selection state and widgets
 * fixed at construction, so the activity holds the selection logic and this class only binds that
 * context to one listener.
 */
package vip.thatiam.technomatic2105;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

public final class ChannelCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    /**
     * Stored by reference, not copied, so changes the activity writes into this array are shared
     * with anyone else holding it.
     */
    public final boolean[] checked;
    public final ArrayList<CheckBox> channels;
    public final CheckBox allCheckbox;
    public final CheckBox noneCheckbox;
    public final Runnable refreshCountText;

    public ChannelCheckedListener(MainActivity activity, boolean[] checked, ArrayList<CheckBox> channels,
                           CheckBox allCheckbox, CheckBox noneCheckbox, Runnable refreshCountText) {
        this.activity = activity;
        this.checked = checked;
        this.channels = channels;
        this.allCheckbox = allCheckbox;
        this.noneCheckbox = noneCheckbox;
        this.refreshCountText = refreshCountText;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        activity.handleChannelSelectorCheckedChange(checked, channels, allCheckbox, noneCheckbox, refreshCountText,
                compoundButton, isChecked);
    }
}

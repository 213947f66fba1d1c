// A stand-in for the MaterialShowcaseView overlay library, which no registry serves, written from
// the app's calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its overlays one after another, the next when the current one is dismissed. The position
 * reached is recorded under the sequence id, so a later start resumes there, and a finished
 * sequence never shows again (until {@link MaterialShowcaseView#resetAll}).
 */
public class MaterialShowcaseSequence {

    private static final int DONE = -1;

    private final Activity activity;
    private final String key;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private int position;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.key = "sequence:" + sequenceId;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        item.ownerKey = key;
        item.onDismissed = new Runnable() {
            @Override
            public void run() {
                position++;
                showNext();
            }
        };
        items.add(item);
        return this;
    }

    /** Does nothing when the sequence was finished before or is already on screen. */
    public void start() {
        position = MaterialShowcaseView.prefs(activity).getInt(key, 0);
        // A sequence already on screen under this id keeps the screen; this one stays quiet.
        if (position == DONE || MaterialShowcaseView.ownerShowing(activity, key)) return;
        showNext();
    }

    /** Shows the item at the current position, skipping items that decline to show. */
    private void showNext() {
        if (activity.isFinishing()) return;
        while (position < items.size()) {
            MaterialShowcaseView.prefs(activity).edit().putInt(key, position).apply();
            if (items.get(position).show(activity)) return;
            position++;
        }
        MaterialShowcaseView.prefs(activity).edit().putInt(key, DONE).apply();
    }
}

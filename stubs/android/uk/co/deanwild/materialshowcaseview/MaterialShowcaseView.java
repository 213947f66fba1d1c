// A stand-in for the MaterialShowcaseView overlay library, which no registry serves, written from
// the app's calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A help overlay laid over the whole window: a translucent mask with a hole (circle or rectangle)
 * around the target view, and a text placed below the target when the target is in the upper half
 * of the window, above it otherwise. Without a target the text is centred and the mask has no hole.
 * The overlay takes every touch; with dismiss-on-touch a tap (a click) removes it.
 */
public class MaterialShowcaseView extends FrameLayout {

    static final String PREFS = "material_showcaseview_prefs";
    private static final int MASK_COLOUR = 0xDD000000;

    private final TextView text;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int padding;
    private View target;
    private boolean circle = true;
    private boolean dismissOnTouch;
    private boolean showing;
    /** Preference key recording this overlay as seen when dismissed; null when not single-use. */
    String seenKey;
    /** Key shared by overlays that must not be shown twice at once; null for none. */
    String ownerKey;
    /** Run after a dismissal (a sequence uses it to show its next item). */
    Runnable onDismissed;

    MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        maskPaint.setColor(MASK_COLOUR);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(padding / 4f);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        text.setPadding(padding * 2, padding, padding * 2, padding);
        addView(text, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissOnTouch) dismiss();
            }
        });
    }

    /** Clears every record of single-use overlays and sequences seen, so they show again. */
    public static void resetAll(Context context) {
        prefs(context).edit().clear().apply();
    }

    /** The overlay on top of this activity's window, or null when none is showing. */
    public static MaterialShowcaseView getShowing(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether an overlay with this owner key is on the activity's window. */
    static boolean ownerShowing(Activity activity, String key) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; key != null && i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof MaterialShowcaseView && key.equals(((MaterialShowcaseView) child).ownerKey)) {
                return true;
            }
        }
        return false;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public CharSequence getContentText() {
        return text.getText();
    }

    /**
     * Adds this overlay over the activity's window. Returns false, showing nothing, when it is
     * single-use and was already seen, when an overlay with the same id is on screen, or when the
     * activity is finishing.
     */
    boolean show(Activity activity) {
        if (showing || activity.isFinishing()) return false;
        if (seenKey != null && prefs(activity).getBoolean(seenKey, false)) return false;
        if (ownerShowing(activity, ownerKey)) return false;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showing = true;
        return true;
    }

    private void dismiss() {
        if (!showing) return;
        showing = false;
        if (seenKey != null) prefs(getContext()).edit().putBoolean(seenKey, true).apply();
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        if (onDismissed != null) onDismissed.run();
    }

    /** The highlight around the target in this view's coordinates, or null without a laid-out target. */
    private RectF highlight() {
        if (target == null || target.getWidth() == 0 || !target.isAttachedToWindow()) return null;
        int[] own = new int[2];
        int[] at = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(at);
        RectF r = new RectF(at[0] - own[0], at[1] - own[1],
                at[0] - own[0] + target.getWidth(), at[1] - own[1] + target.getHeight());
        if (circle) {
            float radius = Math.max(r.width(), r.height()) / 2 + padding;
            r.set(r.centerX() - radius, r.centerY() - radius, r.centerX() + radius, r.centerY() + radius);
        } else {
            r.inset(-padding, -padding);
        }
        return r;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        RectF r = highlight();
        if (r == null) return;
        int textTop = r.centerY() < getHeight() / 2f ? (int) r.bottom : (int) r.top - text.getHeight();
        textTop = Math.max(0, Math.min(textTop, getHeight() - text.getHeight()));
        text.offsetTopAndBottom(textTop - text.getTop());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path mask = new Path();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        RectF r = highlight();
        if (r != null) {
            if (circle) {
                mask.addOval(r, Path.Direction.CW);
                canvas.drawOval(r, outlinePaint);
            } else {
                mask.addRect(r, Path.Direction.CW);
                canvas.drawRect(r, outlinePaint);
            }
        }
        canvas.drawPath(mask, maskPaint);
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        /** The view to highlight; null shows the text alone. */
        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.text.setText(text);
            return this;
        }

        /** Shows this overlay once: dismissing it records the id, and later shows do nothing. */
        public Builder singleUse(String id) {
            view.seenKey = "view:" + id;
            view.ownerKey = view.seenKey;
            return this;
        }

        /** The default shape: a circle around the target. */
        public Builder withCircleShape() {
            view.circle = true;
            return this;
        }

        public Builder withRectangleShape() {
            view.circle = false;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            view.show(activity);
            return view;
        }
    }
}

/*
 * Shows text cut to a configurable length with a clickable " ...More" tail, and expands to the
 * full text when that tail is tapped. The public setText stores the original and trimmed versions,
 * and the private setText picks between them using the trim flag.
 */
package com.veltedor.MyAppUI.Extensions;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import com.veltedor.MyAppUI.R;

public class ExpandableTextView extends AppCompatTextView {

    private static final int DEFAULT_TRIM_LENGTH = 150;
    private static final String ELLIPSIS = " ...More";

    private CharSequence originalText;
    private CharSequence trimmedText;
    private BufferType bufferType;
    /**
     * Only the "More" click changes this, setting it to false. After expansion, later setText
     * calls show the full text.
     */
    private boolean trim = true;
    private int trimLength;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        // When the attribute is absent, the length is 150.
        this.trimLength = typedArray.getInt(R.styleable.ExpandableTextView_trimLength, DEFAULT_TRIM_LENGTH);
        typedArray.recycle();
        // The super constructor sets the layout's text before trim and trimLength are ready, so it
        // is set again.
        setText(originalText, bufferType);
    }

    private void setText() {
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        return trim ? trimmedText : originalText;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        trimmedText = getTrimmedText(text);
        bufferType = type;
        setText();
    }

    private CharSequence getTrimmedText(CharSequence text) {
        // The length is compared to trimLength, but trimLength + 1 characters are kept. With
        // trimLength 150 and 200 characters of text, 151 characters plus the 8-character ellipsis
        // are shown, and the span covers indices 151 to 159. Text of exactly 150 characters is
        // left whole.
        if (originalText != null && originalText.length() > trimLength) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(originalText, 0, trimLength + 1)
                    .append(ELLIPSIS);
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    trim = false;
                    setText();
                }
            };
            ssb.setSpan(cs, trimLength + 1, trimLength + ELLIPSIS.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(Color.GRAY), trimLength + 1, trimLength + ELLIPSIS.length() + 1, 0);
            // Without LinkMovementMethod, the ClickableSpan would not receive taps.
            setMovementMethod(LinkMovementMethod.getInstance());
            return ssb;
        }
        else
            return originalText;
    }
}

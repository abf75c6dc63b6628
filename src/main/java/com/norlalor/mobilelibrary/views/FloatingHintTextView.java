/*
 * A read-only text view that, once it has text, draws its hint as a bold label above the text and
 * grows its top padding to make room. When the text is empty, the label disappears and all four
 * paddings are equal. onTextChanged switches showLabel and the padding together, and draw paints
 * the label on top of the normal drawing. Only the attribute constructor loads the padding, label
 * size, colors and bottom-border background.
 */
package com.norlalor.mobilelibrary.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.norlalor.mobilelibrary.R;

/**
 * Text view that will float the hint above the text if applicable.
 * 
 * The floating hint does not change colors.
 *
 */
public class FloatingHintTextView extends TextView{
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Defaults to false, so the label is hidden until onTextChanged sees text.
     */
    private boolean showLabel;
    private int padding;
    private float textSize;

    public FloatingHintTextView(Context context){
        super(context, null);
    }

    public FloatingHintTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        padding = getResources().getDimensionPixelSize(R.dimen.padding_l);
        textSize = getResources().getDimension(R.dimen.body);
        textPaint.setColor(getResources().getColor(R.color.norlalorBlue));
        // The label is drawn at the body dimension, while the shown text is set to 14sp below.
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        setTextColor(getResources().getColor(R.color.textColor));
        setHintTextColor(getResources().getColor(R.color.hintTextColor));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Deferred until after construction, so the padding reflects showLabel as it stands once
        // the view is built.
        post(new Runnable(){
            @Override
            public void run() {
                if(showLabel){
                    setPadding(padding, (int) (padding + textSize), padding, padding);
                } else{
                    setPadding(padding, padding, padding, padding);
                }
            }
        });
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // A bottom border rather than the edit background used by the editable variant.
        setBackgroundResource(R.drawable.bottom_border);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        String hint = null;
        if(getHint() != null){
            hint = getHint().toString();
        }
        if(showLabel && hint != null && hint.length() > 0){
            // The label's baseline sits at textSize * 4/3 from the top while showing. With
            // textSize 30 and padding 24: (24 + 30) + 10 - 24 = 40.
            canvas.drawText(hint, getScrollX() + padding, getPaddingTop() + (textSize / 3) - padding, textPaint);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Growing the padding only when the label first appears avoids a relayout per character,
        // while emptying the text always resets it.
        if(s.length() > 0){
            if(!showLabel){
                showLabel = true;
                setPadding(padding, (int) (padding  + textSize), padding, padding);
            }
        } else{
            showLabel = false;
            setPadding(padding, padding, padding, padding);
        }
    }
}

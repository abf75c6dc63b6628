/*
 * An edit field that, once it holds text, draws its hint in bold above the text and grows its top
 * padding by the hint's text size to make room. When the text is emptied, the label disappears and
 * the padding is even again. onTextChanged keeps showLabel and the padding in step, and draw
 * paints the label after the normal drawing whenever showLabel is set. All setup happens in the
 * attribute constructor; the context-only constructor leaves padding and textSize at zero.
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
import android.widget.EditText;

import com.norlalor.mobilelibrary.R;

/**
 * Text with an editable area that will float the hint above the text if applicable.
 * 
 * The floating hint does not change colors.
 *
 */
public class FloatingHintEditView extends EditText{
    /**
     * Paint for the floating label only. Its size, color and bold face are set once and do not
     * follow the field's state.
     */
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True exactly while the text is non-empty. It decides both the larger top padding and whether
     * draw paints the label.
     */
    private boolean showLabel = false;
    private int padding;
    private float textSize;
	
	public FloatingHintEditView(Context context){
        super(context, null);
    }

    public FloatingHintEditView(Context context, AttributeSet attrs){
        super(context, attrs);
        
        padding = getResources().getDimensionPixelSize(R.dimen.padding_l);
        
        textSize = getResources().getDimension(R.dimen.body);

        textPaint.setTextSize(textSize);
        textPaint.setColor(getResources().getColor(R.color.norlalorBlue));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        setTextColor(getResources().getColor(R.color.textColor));
        setHintTextColor(getResources().getColor(R.color.hintTextColor));
        // The entered text is fixed at 14sp, while the label uses the body dimension, so the two
        // sizes are independent.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Posted so it runs after construction and picks the padding from whatever showLabel holds
        // at that point.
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
        setBackgroundResource(R.drawable.edit_bg);
    }
    
    @Override
    public void draw(Canvas canvas) {
    	super.draw(canvas);
    	String hint = null; 
        if(getHint() != null){
        	hint = getHint().toString();
        }
        if(showLabel && hint != null && hint.length() > 0){
            // The baseline does not depend on padding while the label shows. With padding 24 and
            // textSize 30, the top padding is 54, so y = 54 + 10 - 24 = 40. Adding getScrollX
            // keeps the label at the left edge when the text scrolls.
            canvas.drawText(hint, getScrollX() + padding, getPaddingTop() + (textSize / 3) - padding, textPaint);
        }
	}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Padding is set only on the empty-to-non-empty transition, so further typing does not
        // relayout. The cast truncates: 24 + 30.5 gives 54.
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

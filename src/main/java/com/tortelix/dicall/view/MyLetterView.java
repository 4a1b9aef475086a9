/*
 * Side index bar that draws 27 labels evenly down its height. A touch maps its y position to one
 * label, reports it to the listener and shows it in the attached text view, but only when it
 * differs from the last label reported. Lifting or cancelling clears that choice and hides the
 * text view. Both the listener and the text view are optional.
 */
package com.tortelix.dicall.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The "#", A-Z side bar: touching a letter reports it and shows it in the overlay text view
 * until the finger lifts.
 */
public class MyLetterView extends View {
    private static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private LetterChangedListener listener;
    private TextView textView;
    private int chosen = -1;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size is 12 scaled pixels, so it follows the font-size setting.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(LetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            // Each label sits at the bottom of its slot, raised by the descent, so letters with
            // descenders stay inside the slot.
            canvas.drawText(LETTERS[i], getWidth() / 2f, height * (i + 1) - paint.descent(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a height of 540 each slot is 20 pixels, and y 45 gives 2.25, cut to 2, which is B.
        // The cast truncates toward zero, so a touch just above the top still gives 0, while y
        // past the bottom gives 27 or more and is ignored. Comparing with chosen keeps a drag
        // within one slot from repeating the same letter.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
        } else if (index != chosen && index >= 0 && index < LETTERS.length) {
            chosen = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (textView != null) {
                textView.setText(LETTERS[index]);
                textView.setVisibility(View.VISIBLE);
            }
        }
        // Consuming every event keeps the move and up events coming to this view.
        return true;
    }

    public interface LetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}

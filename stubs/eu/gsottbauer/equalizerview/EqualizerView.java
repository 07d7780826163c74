// Stand-in for the EqualizerView widget (eu.gsottbauer, not served here): a small view of bars
// that move while animateBars() has started them and stand still after stopBars().
package eu.gsottbauer.equalizerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class EqualizerView extends View {

    private static final int BARS = 3;

    private final Paint paint = new Paint();
    private final Random random = new Random();
    private boolean animating;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    /** Starts animating the bars. */
    public void animateBars() {
        animating = true;
        invalidate();
    }

    /** Stops the bars. */
    public void stopBars() {
        animating = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() / (2f * BARS - 1);
        for (int i = 0; i < BARS; i++) {
            float height = getHeight() * (animating ? 0.2f + 0.8f * random.nextFloat() : 0.2f);
            canvas.drawRect(2 * i * width, getHeight() - height, (2 * i + 1) * width, getHeight(), paint);
        }
        if (animating) {
            postInvalidateDelayed(150);
        }
    }
}

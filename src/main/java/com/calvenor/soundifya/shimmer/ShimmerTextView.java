/*
 * Draws a moving highlight band over a TextView's text. onSizeChanged builds a horizontal gradient
 * one view width long, and onDraw shifts it by the gradientX that ShimmerAnimator sets every
 * frame. The gradient is installed as the text paint's shader only while shimmering; otherwise the
 * shader is cleared and the text draws normally.
 */
package com.calvenor.soundifya.shimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text is painted in its text colour with a white highlight band. The band sits
 * just left of the text at gradientX 0 and has crossed it at gradientX equal to the width;
 * ShimmerAnimator moves it.
 */
public class ShimmerTextView extends TextView {

    private final Matrix gradientMatrix = new Matrix();
    private LinearGradient gradient;
    private float gradientX;
    private boolean shimmering;

    public ShimmerTextView(Context context) {
        super(context);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShimmerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShimmering(boolean shimmering) {
        this.shimmering = shimmering;
        // Invalidating makes onDraw install or clear the shader on the next frame.
        invalidate();
    }

    public float getGradientX() {
        return gradientX;
    }

    public void setGradientX(float gradientX) {
        this.gradientX = gradientX;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The text colour is captured at each size change and kept in the gradient until the next
        // one.
        int baseColor = getCurrentTextColor();
        // One view width long, from -width to 0, with the highlight in its middle; outside it the
        // text keeps its own colour.
        gradient = new LinearGradient(-w, 0, 0, 0,
                new int[]{baseColor, Color.WHITE, baseColor},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // gradient is null until the first size change, so a shimmer started before layout draws
        // plain text.
        if (shimmering && gradient != null) {
            // Shifting by twice gradientX carries the whole band across. With w = 200, gradientX 0
            // puts the band at -200..0 with white at -100; gradientX 100 puts white at 100, the
            // middle; gradientX 200 leaves the band at 200..400.
            gradientMatrix.setTranslate(2 * gradientX, 0);
            gradient.setLocalMatrix(gradientMatrix);
            getPaint().setShader(gradient);
        } else {
            // The paint is the one TextView draws with, so the shader must be cleared for the text
            // to draw in its plain colour again.
            getPaint().setShader(null);
        }
        super.onDraw(canvas);
    }
}

/*
 * Animates a Text node's font size linearly from start to end over the cycle duration, rebuilding
 * the font with a fixed family, weight and posture on each frame.
 */
package com.jalderel.animation;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

public final class FontSizeTransition extends Transition {

    private Text text;

    private int start;

    private int span;

    private String family;
    
    private FontWeight weight;
    
    private FontPosture posture;

    public FontSizeTransition(String family, FontWeight weight, FontPosture posture, Text text, int start, int end, Duration duration) {
        this.family = family;
        this.weight = weight;
        this.posture = posture;
        this.text = text;
        this.start = start;
        this.span = end - start;
        setCycleDuration(duration);
        setInterpolator(Interpolator.LINEAR);
    }

    @Override
    protected final void interpolate(double fraction) {
        // The size is truncated to an int. With start 10, end 20 and fraction 0.55 the result is
        // 15.5, applied as 15; a shrinking span works the same way.
        int size = (int) (span * fraction + start);
        if (Math.abs(size - start) <= Math.abs(span)) {
            text.setFont(Font.font(family, weight, posture, size));
        }
    }
}

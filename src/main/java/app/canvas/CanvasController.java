/*
 * Declares the operations a canvas offers to the items and controls that work with it: change
 * reports by item id and action type, anchor connections between shapes, slide management,
 * playback, voice recording, undo and redo, and background audio.
 */
package app.canvas;

import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.slide.SlideView;

import java.io.File;
import java.util.Set;

import model.ActionType;
import anchor.AnchorType;

public interface CanvasController {
    /**
     * DraggableText calls this with its own random id and ActionType.TEXT each time a text edit is
     * committed.
     */
    void onItemChanged(final String id, final ActionType actionType);

    /**
     * The source and target are each given as a shape id plus the anchor type on that shape.
     */
    void connect(final String sourceShapeId, final AnchorType st, final String targetShapeId, final AnchorType tt);

    Set<AnchorBindDto> getAnchorBindings();

    SlideView addSlide();

    void deleteCurrentSlide();

    void deleteSlide(SlideView slide);

    void setDuration(Integer duration);

    void setViewportPosition(final double vvalue, final double hvalue);

    Integer getDuration();

    void selectSlide(SlideView slide, boolean reload);

    /**
     * Each of the three flags is a separate boolean switch.
     */
    void play(final boolean first, final boolean capture, final boolean screenCapture);

    void stop();

    void onTransitionFinished(final boolean first);

    void startVoiceRecording();

    void stopVoiceRecording();

    void undo();

    void redo();

    void resetItem(final String id);

    SlideView getPreviousSlide(SlideView slide);

    void setAudio(File file);

}

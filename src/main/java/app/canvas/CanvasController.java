package app.canvas;

import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.slide.SlideView;

import java.io.File;
import java.util.Set;

import model.ActionType;
import anchor.AnchorType;

public interface CanvasController {
    void onItemChanged(final String id, final ActionType actionType);

    void connect(final String sourceShapeId, final AnchorType st, final String targetShapeId, final AnchorType tt);

    Set<AnchorBindDto> getAnchorBindings();

    SlideView getCurrentSlide();

    void save();

    void selectSlide(SlideView slide);

    void setPageIndex(Integer index);

    void moveView(final double newX, final double newY);

    Integer getPageIndex();

    void insertSlide(SlideView view, boolean after);

    void updateToolbar(final boolean canUndo, final boolean canSave, final boolean canDelete);

    void redo();

    void setModified(final boolean modified);

    void clearCanvas();

    void deleteSelected();

    void copySelection();

    void pasteSelection();

    void resetItem(final String id);

    SlideView duplicateSlide(SlideView originalSlide);

    void loadFile(File selectedFile);

}

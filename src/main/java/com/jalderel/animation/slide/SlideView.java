/*
 * Shows one slide of an animation as a thumbnail tile and keeps that slide's data in a SlideDto,
 * sending clicks on the tile to the CanvasController. Each enabled refresh snapshots the visible
 * part of the shared canvas and records its Drawable children as DTOs, pushing the prior list onto
 * an undo stack. Undo and redo swap whole lists between two stacks and reload them onto the canvas
 * through setSelected. Transitions switch updates off so canvas changes made while animating are
 * not recorded. Voice files and thumbnails travel between local directories and AnimationApi, and
 * failures are shown as toasts.
 */
package com.jalderel.animation.slide;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.MP4Service;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Toast;

import app.paint.draggable.DraggableShape;

import app.canvas.CanvasController;

import app.canvas.Drawable;

import response.ResponseStatus;

import i18n.BundleLoader;

import api.AnimationApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

public final class SlideView extends AnchorPane {

    /**
     * Receives delete, select, play and transition-finished calls from this tile, and supplies the
     * previous slide for resetItem.
     */
    private final CanvasController handler;
    private final ScrollPane scrollPane;

    /**
     * The editing canvas shared with the controller: snapshots and DTOs are read from its
     * children, and loadSlide writes into it.
     */
    private final AnchorPane canvas;

    /**
     * Replaced on every enabled refresh, which is why showThumbnail attaches the click handler
     * again each time.
     */
    private ImageView thumbnail;
    /**
     * Holds the children list, scroll position, duration and voice file name; its children list is
     * the state that undo and redo swap.
     */
    private final SlideDto slide = new SlideDto();

    /**
     * While false, refreshSlide does nothing, so a canvas that is being loaded or animated yields
     * no snapshot and no undo entry.
     */
    private boolean updatesEnabled = true;

    /**
     * These two flags are set only around setSelected in undo and redo, so the refresh triggered
     * by the reload neither pushes an undo entry nor clears the redo stack.
     */
    private boolean undoing = false;
    private boolean redoing = false;

    private final ResourceBundle bundle = BundleLoader.getBundle();

    /**
     * Each entry is a whole children list from an earlier refresh; the top entry is the state just
     * before the current one.
     */
    private final Stack<List<DraggableObjectDto>> undoStack = new Stack<>();

    private final Stack<List<DraggableObjectDto>> redoStack = new Stack<>();

    public SlideView(CanvasController handler, AnchorPane canvas, ScrollPane scroll) {
        super();

        this.handler = handler;
        this.canvas = canvas;
        this.scrollPane = scroll;

        // Clears the recorded moves of the Drawable children already on the canvas when the tile
        // is created.
        for (Node n : canvas.getChildren()) {
            if (n instanceof Drawable) {
                ((Drawable) n).resetRecordedMoves();
            }
        }

        // Placeholder image, shown until the first enabled refresh takes a real snapshot.
        Image img = new Image(getClass().getResourceAsStream("/img/slide.png"));

        thumbnail = new ImageView(img);

        showThumbnail();
    }

    public final void refresh() {
        refreshSlide();
    }

    // Updates the slide, and updates the thumbnail.
    private void refreshSlide() {
        if (this.updatesEnabled) {
            this.thumbnail = takeSnapshot();
            showThumbnail();
            // Runs after the snapshot, and is skipped together with it whenever updates are off.
            pushUndoState();
        }
    }

    /**
     * Reads a fresh DTO list from the canvas and makes it the slide's children. Example: starting
     * from a never-refreshed slide, three edits A, B and C leave the undo stack as [empty, A, B]
     * with C as the current children.
     */
    private void pushUndoState() {
        List<DraggableObjectDto> slideChildren = new ArrayList<>();

        for (final Node n : canvas.getChildren()) {
            if (n instanceof Drawable) {
                slideChildren.add(((Drawable) n).toDto());
            }
        }

        // During undo or redo only the current children are replaced by the list just read back
        // from the canvas; both stacks stay as undo or redo left them.
        if (!undoing && !redoing) {
            // If we are doing normal modifications to the slide, the current state is put onto the undo stack.
            if (slide.getChildren() != null) {
                undoStack.push(slide.getChildren());
            } else {
                undoStack.push(new ArrayList<>());
            }

            // A new edit invalidates the redo history, so it is dropped.
            redoStack.clear();
        }

        slide.setChildren(slideChildren);
    }

    /**
     * Moves the current children to the redo stack, restores the last pushed list and reloads it
     * onto the canvas; with an empty undo stack nothing happens.
     */
    public final void undo() {
        if (undoStack.size() > 0) {
            undoing = true;

            redoStack.push(slide.getChildren());

            List<DraggableObjectDto> children = undoStack.pop();
            slide.setChildren(children);

            // Must run before undoing is reset; otherwise the refresh it triggers would push an
            // undo entry and clear the redo stack.
            setSelected(true, true);

            undoing = false;
        }
    }

    /**
     * Mirrors undo: the current children go back onto the undo stack and the top redo list is
     * reloaded.
     */
    public final void redo() {
        if (redoStack.size() > 0) {
            redoing = true;

            undoStack.push(slide.getChildren());

            List<DraggableObjectDto> children = redoStack.pop();
            slide.setChildren(children);

            setSelected(true, true);

            redoing = false;
        }
    }

    // Shows the thumbnail in this pane and handles clicks on it.
    private void showThumbnail() {
        // Clearing first leaves the latest thumbnail as the only child of this pane.
        getChildren().clear();
        getChildren().add(thumbnail);

        thumbnail.setOnMouseClicked(event -> {
            // Only a double right-click deletes the slide; a single right-click is left
            // unconsumed.
            if (event.getButton().equals(MouseButton.SECONDARY)) {

                if (event.getClickCount() == 2) {
                    handler.deleteSlide(this);
                    event.consume();
                }
            } else if (event.getButton().equals(MouseButton.PRIMARY)) {
                // Any primary click selects the slide with a reload, and a double primary click
                // also starts playback.
                handler.selectSlide(SlideView.this, true);

                if (event.getClickCount() == 2) {
                    handler.play(true, false, false);
                }
                event.consume();
            }
        });
    }

    // Make a thumbnail of the current page.
    private ImageView takeSnapshot() {
        Bounds bounds = canvas.getLayoutBounds();

        // A canvas with zero width or height gets the placeholder image instead of a snapshot.
        if (bounds.getWidth() == 0 || bounds.getHeight() == 0) {
            Image img = new Image(getClass().getResourceAsStream("/img/slide.png"));
            return new ImageView(img);
        }

        SnapshotParameters spa = new SnapshotParameters();
        BoundingBox vp = computeViewport();
        spa.setViewport(new Rectangle2D(vp.getMinX(), vp.getMinY(), vp.getWidth(), vp.getHeight()));

        Image snapshot = canvas.snapshot(spa, null);

        ImageView ret = new ImageView(snapshot);
        // Shown at one tenth of the viewport size, so an 800 by 600 viewport gives an 80 by 60
        // thumbnail.
        ret.setFitWidth(vp.getWidth() * 0.1);
        ret.setFitHeight(vp.getHeight() * 0.1);

        return ret;
    }

    // When selected, the scroll pane moves to the slide's position and a green border is shown; optionally the slide is reloaded onto the canvas.
    public final void setSelected(boolean selected, boolean reload) {
        if (selected) {
            scrollPane.setVvalue(slide.getVvalue());
            scrollPane.setHvalue(slide.getHvalue());

            setStyle("-fx-border-color: green; -fx-border-width: 1px 1px 1px 0px");

            if (reload && slide.getChildren() != null) {
                this.updatesEnabled = false;
                DraggableShape.loadSlide(handler, canvas, slide);
                this.updatesEnabled = true;
                refreshSlide();
            }
        } else {
            setStyle("");
        }
    }

    // Moves to the given slide, animating the scroll position when it differs.
    public final void transitionTo(SlideView destSlide, ScrollPane sp) {
        // Updates are turned back on only by activate, deactivate or a reloading setSelected.
        this.updatesEnabled = false;

        // When the scroll pane already sits exactly at the destination, no timeline is passed;
        // otherwise a half-second timeline moving both scroll values goes to animateIn.
        if (sp.getVvalue() == destSlide.slide.getVvalue() && sp.getHvalue() == destSlide.slide.getHvalue()) {
            DraggableShape.animateIn(this, canvas, destSlide.slide, null);
        } else {
            KeyValue kv1 = new KeyValue(sp.vvalueProperty(), destSlide.slide.getVvalue());
            KeyValue kv2 = new KeyValue(sp.hvalueProperty(), destSlide.slide.getHvalue());
            Timeline animation = new Timeline(new KeyFrame(Duration.seconds(0.5), kv1, kv2));
            // Runs once forward, without reversing.
            animation.setCycleCount(1);
            animation.setAutoReverse(false);

            DraggableShape.animateIn(this, canvas, destSlide.slide, animation);
        }
    }

    // Restores this slide's scroll position and hands the slide to DraggableShape.
    public final void applyScroll(ScrollPane sp) {
        // Jumps to the saved position without animation, with updates switched off first.
        this.updatesEnabled = false;
        sp.setHvalue(slide.getHvalue());
        sp.setVvalue(slide.getVvalue());

        DraggableShape.animateOut(this, canvas, slide);
    }

    // Re-enables slide updates once the first slide has faded in, and lets the handler play on.
    public final void activate() {
        this.updatesEnabled = true;
        handler.onTransitionFinished(true);
    }

    // Re-enables slide updates once the transition to the next slide has ended, and lets the handler play on.
    public final void deactivate() {
        this.updatesEnabled = true;
        handler.onTransitionFinished(false);
    }

    // Resets the item with the given id to its state on the previous slide, or else to the start of its path.
    public final void resetItem(String uuid) {
        // Uses the first child with the same id on the previous slide, if there is a previous
        // slide.
        SlideView previousSlide = handler.getPreviousSlide(this);

        DraggableObjectDto previousItem = null;

        if (previousSlide != null) {
            for (DraggableObjectDto c : previousSlide.slide.getChildren()) {
                if (uuid.equals(c.getId())) {
                    previousItem = c;
                    break;
                }
            }
        }

        for (DraggableObjectDto item : slide.getChildren()) {
            if (uuid.equals(item.getId())) {
                // A match on the previous slide restores the item through recovery; otherwise the
                // pivot moves to the first path point. An item without paths and without a
                // previous match keeps its position.
                if (previousItem != null) {
                    item.recovery(previousItem);
                } else if (item.getPaths() != null && item.getPaths().size() > 0) {
                    item.setPivotX(item.getPaths().get(0).getX());
                    item.setPivotY(item.getPaths().get(0).getY());
                    item.reCalculateByPivot();
                }
                // Cleared only after the first path point has been used for the pivot, so this
                // order matters.
                if (item.getPaths() != null) {
                    item.getPaths().clear();
                }
                item.setRotate(0);
                // Reloads the canvas so the reset item is drawn, and the follow-up refresh records
                // the change.
                setSelected(true, true);
                break;
            }
        }
    }

    public final CanvasController getHandler() {
        return handler;
    }

    public final SlideDto getSlide() {
        return slide;
    }

    public final void setChildren(List<DraggableObjectDto> children) {
        slide.setChildren(children);
    }

    // True when the slide holds at least one child.
    public final boolean hasChildren() {
        List<DraggableObjectDto> list = slide.getChildren();
        return list != null && list.size() != 0;
    }

    public final Integer getDuration() {
        return slide.getDuration();
    }

    public final void setDuration(Integer duration) {
        slide.setDuration(duration);
    }

    /**
     * With fetch false, returns the stored name. With fetch true and no local file, it starts an
     * asynchronous download and returns null at once; the name comes back only from a later call
     * made after the file has been written.
     */
    public final String getVoiceFile(boolean fetch) {
        if (!fetch) {
            return slide.getVoiceFileName();
        }

        File localFile = new File(AnimationApplication.getRootDir(), slide.getVoiceFileName());
        if (!localFile.exists()) {

            AnimationApi.getInstance().download(localFile.getName(), response -> {
                if (response == null) {
                    Toast toast = new Toast(bundle.getString("response.fail.null"));
                    toast.show();
                    return;
                } else if (response.getStatus() == ResponseStatus.FAIL) {
                    Toast toast = new Toast(response.getMessage());
                    toast.show();
                    return;
                } else if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                    MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
                    Toast toast = new Toast(bundle.getString("response.fail.notlogin"));
                    toast.show();
                    return;
                }

                // The downloaded bytes are written under the slide's voice file name in the root
                // directory.
                try (FileOutputStream fos = new FileOutputStream(localFile)) {
                    fos.write(response.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast toast = new Toast(e.getMessage());
                    toast.show();
                }

            });

            return null;
        }

        return slide.getVoiceFileName();
    }

    /**
     * The name is always stored, but only a new file that exists locally is uploaded, read whole
     * into memory first.
     */
    public final void setVoiceFile(String file, boolean isNew) {
        this.slide.setVoiceFileName(file);

        if (!isNew) {
            return;
        }

        try {
            File localFile = new File(AnimationApplication.getRootDir(), file);

            if (!localFile.exists()) {
                return;
            }

            AnimationApi.getInstance().upload(file, readStream(new FileInputStream(localFile)), response -> {
                if (response == null) {
                    Toast toast = new Toast(bundle.getString("response.fail.null"));
                    toast.show();
                    return;
                } else if (response.getStatus() == ResponseStatus.FAIL) {
                    Toast toast = new Toast(response.getMessage());
                    toast.show();
                    return;
                } else if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                    MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
                    Toast toast = new Toast(bundle.getString("response.fail.notlogin"));
                    toast.show();
                    return;
                }

                // On success the response data is shown as the toast text.
                Toast toast = new Toast(response.getData());
                toast.show();
            });

        } catch (Exception e) {
            Toast toast = new Toast(e.getMessage());
            toast.show();
        }
    }

    /**
     * Takes vvalue first, and saves the position in the slide as well, so later selection returns
     * to it.
     */
    public final void setScrollPosition(double vvalue, double hvalue) {
        this.slide.setHvalue(hvalue);
        this.slide.setVvalue(vvalue);
        this.scrollPane.setHvalue(hvalue);
        this.scrollPane.setVvalue(vvalue);
    }

    /**
     * Snapshots the visible viewport, saves it as a PNG under a timestamp name in the private
     * directory through MP4Service, reads the bytes back and deletes the file. A null snapshot
     * yields the placeholder bytes; a missing service, no file or an exception yields an empty
     * array.
     */
    public final byte[] getThumbnailBytes() {
        SnapshotParameters spa = new SnapshotParameters();
        BoundingBox vp = computeViewport();
        spa.setViewport(new Rectangle2D(vp.getMinX(), vp.getMinY(), vp.getWidth(), vp.getHeight()));

        WritableImage img = canvas.snapshot(spa, null);

        if (img == null) {
            return readStream(getClass().getResourceAsStream("/img/slide.png"));
        }

        try {
            File latestFile = new File(AnimationApplication.getPrivateDir(), System.currentTimeMillis() + ".png");

            // If the service is absent no file is written, and the method falls through to the
            // empty array.
            Services.get(MP4Service.class).ifPresent(service -> service.saveImage(latestFile, img));

            if (latestFile.exists()) {
                try {
                    return readStream(new FileInputStream(latestFile));
                } finally {
                    // The temporary file is deleted after reading, even if reading fails.
                    latestFile.delete();
                }
            }
        } catch (Exception e) {
        }

        return new byte[0];
    }

    // Reads the stream to its end and closes it.
    public static byte[] readStream(InputStream in) {
        try (in) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }

            return outStream.toByteArray();
        } catch (Exception e) {
        }
        return new byte[0];
    }

    /**
     * Maps each scroll value linearly to a pixel offset: offset = max(0, content − viewport) ×
     * (value − min) / (max − min). Example: a canvas 2000 wide, a viewport 800 wide and hvalue 0.5
     * on 0..1 give minX = 1200 × 0.5 = 600. Width and height are the viewport size.
     */
    private BoundingBox computeViewport() {
        // Compute the start position and size of the viewport
        double hmin = scrollPane.getHmin();
        double hmax = scrollPane.getHmax();
        double hvalue = scrollPane.getHvalue();
        double scrollableWidth = canvas.getLayoutBounds().getWidth() - scrollPane.getViewportBounds().getWidth();
        // The clamp gives offset 0 when the canvas is narrower than the viewport.
        double minX = Math.max(0, scrollableWidth) * (hvalue - hmin) / (hmax - hmin);

        double vmin = scrollPane.getVmin();
        double vmax = scrollPane.getVmax();
        double vvalue = scrollPane.getVvalue();
        double scrollableHeight = canvas.getLayoutBounds().getHeight() - scrollPane.getViewportBounds().getHeight();
        double minY = Math.max(0, scrollableHeight) * (vvalue - vmin) / (vmax - vmin);

        double width = scrollPane.getViewportBounds().getWidth();
        double height = scrollPane.getViewportBounds().getHeight();

        return new BoundingBox(minX, minY, width, height);
    }

}

/*
 * Drives the main editing view: mouse presses and drags on an overlay canvas draw live previews,
 * and on release they become draggable shape, text, image or free-hand nodes on the content pane.
 * Press, drag and release share the start, last and trail coordinates, the selected tool flags and
 * the free-hand point list, so they depend on that event order. Both `initialize` and the user's
 * choice of tool must come first, because the colour picker, fill radio and size slider used by
 * every drawing method are only fetched there. The class also handles image import and tracing,
 * zoom, selection, move modes and alignment guides.
 */
package com.jalderel.animation.views;

import i18n.BundleLoader;
import util.ImageDownloader;

import app.canvas.CanvasController;
import app.canvas.Drawable;
import app.paint.draggable.DraggableComposition;
import app.paint.draggable.DraggableText;
import app.paint.draggable.EllipseNode;
import app.paint.draggable.FreeDrawNode;
import app.paint.draggable.ImageNode;
import app.paint.draggable.LineNode;
import app.paint.draggable.RectShape;

import model.ActionType;
import model.MoveMode;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.slide.SlideContainer;
import com.jalderel.animation.slide.SlideView;
import com.jalderel.animation.views.primary.EditButton;
import com.jalderel.animation.views.primary.SlideSettingPopup;
import com.jalderel.animation.views.primary.ToolButton;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.MP4Service;
import com.gluonhq.charm.down.plugins.PicturesService;
import com.gluonhq.charm.down.plugins.WebFileType;
import com.gluonhq.charm.down.plugins.WebviewService;
import com.gluonhq.charm.glisten.afterburner.GluonPresenter;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.ProgressBar;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.connect.GluonObservableList;

import api.AnimationApi;
import api.PathCoordinate;

import response.ResponseStatus;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

/**
 * FXML presenter for the primary view; the mouse and button handlers below are wired by name from
 * the view's markup.
 */
public class PrimaryPresenter extends GluonPresenter<AnimationApplication> {

    /**
     * Set to the FXML slide container near the end of `initialize`, so it stays null until that
     * method has run.
     */
    public static SlideContainer SLIDE_CONTAINER;

    /**
     * Set to the content pane in `initialize`, which lets other classes reach the drawing surface
     * without holding this presenter.
     */
    public static AnchorPane THE_CANVAS;

    /**
     * Set to this instance in `initialize`; it stays null until the primary view has been
     * initialized.
     */
    public static PrimaryPresenter PRIMARY_PRESENTER;

    // 画画设置
    private boolean drawText = false, drawline = false, drawoval = false, drawrectangle = false, freedesign = false;
    /**
     * Graphics context of `canvasGo`, taken in `initialize`; every preview is drawn here and is
     * wiped once the real node has been created.
     */
    private GraphicsContext gcF;

    /**
     * `startX`/`startY` come from the press, `lastX`/`lastY` from the latest drag, and
     * `oldX`/`oldY` hold the previous free-hand point; all are in the overlay's coordinates,
     * without the scroll offset.
     */
    double startX, startY, lastX, lastY, oldX, oldY;

    /**
     * Free-hand trail: the press adds the start point and each drag adds one more. Only
     * `setFreeDesign` clears it.
     */
    private final List<Point2D> points = new ArrayList<>();

    /**
     * Localized move-mode labels read in `initialize`. They fill the combo box, and
     * `onMoveModelChanged` maps the chosen string back to a `MoveMode` by comparing against them,
     * so the two must stay identical.
     */
    private String moveText, rotateClockwiseText, rotateAntiClockwiseText, sheerText;

    //界面元素
    @FXML
    private View primary;

    /**
     * Overlay canvas for previews; `switchToDraw` changes its order against the content pane while
     * a tool is active.
     */
    @FXML
    private Canvas canvasGo;

    /**
     * Content pane that holds every `Drawable`, plus the two alignment lines. Zoom applies its
     * scale and translation to this pane.
     */
    @FXML
    private AnchorPane TheCanvas;

    /**
     * Tool buttons; `initialize` gives each one a 32×32 icon and a localized tooltip.
     */
    @FXML
    private Button textButton, rectButton, lineButton, ovlButton, pencButton, deletButton, picButton;

    /**
     * Slide container that is passed to every new node and told about size changes and deletions
     * through `onItemChanged`.
     */
    @FXML
    private SlideContainer animationFrame;

    /**
     * Strip of slide cells handed to the slide container through `setSlideBox`.
     */
    @FXML
    private HBox slideContainer; // 底部格子

    /**
     * Top tool area; `changeSize` re-places it at the top when the layout is rebuilt.
     */
    @FXML
    private VBox toolVbox;

    /**
     * Move-mode selector whose items are the four localized labels.
     */
    @FXML
    private ComboBox<String> moveModel; // 移动模式

    /**
     * Outer pane of the drawing area. Its size listeners call `changeSize`, `changeSize` can
     * replace it with a new pane, and `zoom` sets its clip.
     */
    @FXML
    private AnchorPane parentPane; // 同样是画板

    /**
     * Supplies the colour picker, the stroke/fill radios and the size slider, and carries out copy
     * and paste.
     */
    @FXML
    private EditButton editButton;

    /**
     * Supplies the multi-select, stick, path-recording and rotate-recording options.
     */
    @FXML
    private ToolButton toolButton;


    /**
     * Its viewport bounds give the scroll offset that turns overlay coordinates into content-pane
     * coordinates.
     */
    @FXML
    private ScrollPane scrollPane; // 画布

    // 关联部件
    private ColorPicker colorPick;

    /**
     * Only written by `echoBackSelected`; the drawing methods decide between fill and stroke by
     * `fillRB` alone.
     */
    private RadioButton strokeRB;
    private RadioButton fillRB;

    /**
     * Its value is used both as the stroke width and as the size passed to
     * `applyFill`/`applyStroke`.
     */
    private Slider sizeSlider;

    // 对齐元素

    private Line alignH;

    /**
     * Together with `alignH`, a dashed guide line added to the content pane in `initialize`;
     * `alignDraw` shows it when two coordinates are less than one unit apart.
     */
    private Line alignV;

    /**
     * 设置资源
     */
    ResourceBundle resources = BundleLoader.getBundle();

    /**
     * Scene bounds of the content pane captured on the first zoom and never reset afterwards;
     * `zoom` uses their width and height to clip the outer pane.
     */
    Bounds canvasBounds = null;

    /**
     * Selection history with the most recently chosen object at index 0; `selectDraggableObject`
     * uses it to cycle through objects that overlap.
     */
    List<Drawable> latestSelected = new ArrayList<>();

    /**
     * Currently highlighted object, returned by `getLastOneSelected`. A repeated click on the same
     * `ImageNode` clears it.
     */
    Drawable lastOneSelected = null;

    /**
     * Records the press point as the shape's start and as the first point of the free-hand trail.
     */
    @FXML
    private void onMousePressedListener(MouseEvent e) {
        startX = e.getX();
        startY = e.getY();
        oldX = e.getX();
        oldY = e.getY();
        if (freedesign) {
            points.add(new Point2D(startX,startY));
        }
    }

    /**
     * Stores the drag point and redraws the preview for the active tool. The set-tool handlers
     * leave exactly one flag true. Text has no preview.
     */
    @FXML
    private void onMouseDraggedListener(MouseEvent e) {
        lastX = e.getX();
        lastY = e.getY();

        if (drawrectangle == true) {
            drawRectEffect();
        }
        if (drawoval == true) {
            drawOvalEffect();
        }
        if (drawline == true) {
            drawLineEffect();
        }
        if (freedesign == true) {
            freeDrawingEffect();
        }
    }

    /**
     * Builds the real node for the active tool, then restores the normal order with
     * `switchToDraw(false)`. The tool flags stay set.
     */
    @FXML
    private void onMouseReleaseListener(MouseEvent e) {
        if (drawrectangle == true) {
            drawRect();
        }
        if (drawoval == true) {
            drawOval();
        }
        if (drawline == true) {
            drawLine();
        }
        if (freedesign == true) {
            freeDrawing();
        }
        if (drawText == true) {
            drawText();
        }
        switchToDraw(false);
    }

    @FXML
    private void onMouseExitedListener(MouseEvent event) { }

    /**
     * Places a text node at the press point. It has no drag size.
     */
    private void drawText() {

        // 获取偏移量
        DoubleProperty startX1 = new SimpleDoubleProperty(startX);
        DoubleProperty startY1 = new SimpleDoubleProperty(startY);

        // A scroll pane's viewport min corner is the negative scroll position, so negating it
        // gives the shift into content coordinates. For example, if the view is scrolled 120 px
        // right, minX is -120, offsetX is 120, and a press at x=30 lands at 150. The int cast
        // drops fractions.
        Bounds bounds = scrollPane.getViewportBounds();
        int offsetX =-1 * (int) bounds.getMinX();
        int offsetY = -1 * (int) bounds.getMinY();

        startX1.set(startX1.doubleValue() + offsetX);
        startY1.set(startY1.doubleValue() + offsetY);

        // The node receives properties rather than plain doubles, so it can bind to or update its
        // anchor later.
        DraggableText text = new DraggableText(animationFrame, startX1, startY1);
        TheCanvas.getChildren().add(text);

        // Wipes the preview left on the overlay.
        gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight()); // 清除预览效果

        // The fill radio decides fill or stroke; both use the current colour and the slider value.
        if (fillRB.isSelected()) {
            text.applyFill(colorPick.getValue(), sizeSlider.getValue());
        } else {
            text.applyStroke(colorPick.getValue(), sizeSlider.getValue());
        }
        // Selects the new node through the id path of `selectDraggableObject`, which compares the
        // id with each `Drawable`'s `getName`.
        selectDraggableObject(null, null, text.getId(), false);
    }

    /**
     * Converts the drag box into an ellipse centre and radii. For example, start (10,20) and last
     * (50,40) give radii 20 and 10 and centre (30,30) before the scroll offset is added. Radii are
     * signed, so dragging up or left gives negative values, which are passed on unchanged.
     */
    private void drawOval() {

        double dragWidth = lastX - startX;
        double dragHeight = lastY - startY;
        double radiusX = dragWidth / 2;
        double radiusY = dragHeight / 2;

        Bounds bounds = scrollPane.getViewportBounds();
        int offsetX = -1 * (int) bounds.getMinX();
        int offsetY = -1 * (int) bounds.getMinY();

        EllipseNode ellipse = new EllipseNode(animationFrame, offsetX + startX + radiusX,
                offsetY + startY + radiusY, radiusX, radiusY);
        TheCanvas.getChildren().add(ellipse);

        gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight()); // 清除预览效果

        if (fillRB.isSelected()) {
            ellipse.applyFill(colorPick.getValue(), sizeSlider.getValue());
        } else {
            ellipse.applyStroke(colorPick.getValue(), sizeSlider.getValue());
        }
        selectDraggableObject(null, null, ellipse.getId(), false);
    }

    /**
     * Both corners of the drag box are shifted by the same scroll offset, so the rectangle keeps
     * the dragged size.
     */
    private void drawRect() {

        // 获取偏移量
        DoubleProperty startX1 = new SimpleDoubleProperty(startX);
        DoubleProperty startY1 = new SimpleDoubleProperty(startY);
        DoubleProperty endX1 = new SimpleDoubleProperty(lastX);
        DoubleProperty endY1 = new SimpleDoubleProperty(lastY);

        Bounds bounds = scrollPane.getViewportBounds();
        int offsetX = -1 * (int) bounds.getMinX();
        int offsetY = -1 * (int) bounds.getMinY();

        startX1.set(startX1.doubleValue() + offsetX);
        startY1.set(startY1.doubleValue() + offsetY);
        endX1.set(endX1.doubleValue() + offsetX);
        endY1.set(endY1.doubleValue() + offsetY);

        RectShape rect = new RectShape(animationFrame, startX1, startY1, endX1, endY1);
        TheCanvas.getChildren().add(rect);

        gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight()); // 清除预览效果

        if (fillRB.isSelected()) {
            rect.applyFill(colorPick.getValue(), sizeSlider.getValue());
        } else {
            rect.applyStroke(colorPick.getValue(), sizeSlider.getValue());
        }
        selectDraggableObject(null, null, rect.getId(), false);
    }

    /**
     * Lines are always stroked and ignore the fill radio.
     */
    private void drawLine() {

        // 获取偏移量
        DoubleProperty startX1 = new SimpleDoubleProperty(startX);
        DoubleProperty startY1 = new SimpleDoubleProperty(startY);
        DoubleProperty endX1 = new SimpleDoubleProperty(lastX);
        DoubleProperty endY1 = new SimpleDoubleProperty(lastY);

        Bounds bounds = scrollPane.getViewportBounds();
        int offsetX = -1 * (int) bounds.getMinX();
        int offsetY = -1 * (int) bounds.getMinY();

        startX1.set(startX1.doubleValue() + offsetX);
        startY1.set(startY1.doubleValue() + offsetY);
        endX1.set(endX1.doubleValue() + offsetX);
        endY1.set(endY1.doubleValue() + offsetY);

        LineNode line = new LineNode(animationFrame, startX1, startY1, endX1, endY1);
        TheCanvas.getChildren().add(line);

        gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight()); // 清除预览效果

        line.applyStroke(colorPick.getValue(), sizeSlider.getValue());

        selectDraggableObject(null, null, line.getId(), false);
    }

    /**
     * Copies the recorded trail into content coordinates and turns it into one free-hand node. Any
     * exception is printed and no node is selected.
     */
    private void freeDrawing() {
        try {

            Bounds bounds = scrollPane.getViewportBounds();
            int offsetX = -1 * (int) bounds.getMinX();
            int offsetY = -1 * (int) bounds.getMinY();

            List<Point2D> pointList = new ArrayList<>();
            for (Point2D point : points) {
                // `Point2D.add` returns a new point, so `points` itself keeps overlay coordinates.
                pointList.add(point.add(offsetX, offsetY));
            }

            // The `false` flag separates user strokes from traced ones, which `manMadePic` creates
            // with `true`.
            FreeDrawNode freeDraw = new FreeDrawNode(animationFrame, pointList, false);
            TheCanvas.getChildren().add(freeDraw);

            gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());

            freeDraw.applyStroke(colorPick.getValue(), sizeSlider.getValue());
            selectDraggableObject(null, null, freeDraw.getId(), false);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Draws only the newest segment, from the previous trail point to the drag point, without
     * clearing first, so the preview builds up into the whole stroke.
     */
    private void freeDrawingEffect() {
        gcF.setLineWidth(sizeSlider.getValue()); // 线宽
        gcF.setStroke(colorPick.getValue()); // 线条颜色
        gcF.strokeLine(oldX, oldY, lastX, lastY); // 画线
        // Moves the trail forward so the next segment starts where this one ended.
        oldX = lastX;
        oldY = lastY;

        points.add(new Point2D(lastX,lastY));

    }

    /**
     * The oval preview is drawn inside the box that runs from the press point to the current
     * point. The overlay is cleared first so only one preview shows at a time.
     */
    private void drawOvalEffect() {

        double dragWidth = lastX - startX;
        double dragHeight = lastY - startY;

        gcF.setLineWidth(sizeSlider.getValue());
        if (fillRB.isSelected()) {
            gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
            gcF.setFill(colorPick.getValue());
            gcF.fillOval(startX, startY, dragWidth, dragHeight);
        } else {
            gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
            gcF.setStroke(colorPick.getValue());
            gcF.strokeOval(startX, startY, dragWidth, dragHeight);
        }
    }

    /**
     * Same as the oval preview but with a rectangle. The overlay is cleared before each redraw so
     * earlier drag positions vanish.
     */
    private void drawRectEffect() {

        double dragWidth = lastX - startX;
        double dragHeight = lastY - startY;

        gcF.setLineWidth(sizeSlider.getValue()); // 边框宽度

        if (fillRB.isSelected()) {
            gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight()); // 清除预览效果
            gcF.setFill(colorPick.getValue());
            gcF.fillRect(startX, startY, dragWidth, dragHeight);

        } else {
            gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight()); // 清除预览效果
            gcF.setStroke(colorPick.getValue());
            gcF.strokeRect(startX, startY, dragWidth, dragHeight);
        }
    }

    /**
     * Straight-line preview from the press point to the current point, cleared and redrawn on
     * every drag.
     */
    private void drawLineEffect() {

        gcF.setLineWidth(sizeSlider.getValue());
        gcF.setStroke(colorPick.getValue()); // 线条颜色
        gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight()); // 清除预览效果
        gcF.strokeLine(startX, startY, lastX, lastY);
    }

    /**
     * Each set-tool handler turns on its own flag, turns off the other four, and then switches
     * into drawing mode.
     */
    @FXML
    private void setTextAsCurrentShape(ActionEvent e) {

        drawText = true;
        drawline = false;
        drawoval = false;
        drawrectangle = false;
        freedesign = false;

        switchToDraw(true);
    }

    @FXML
    private void setOvalAsCurrentShape(ActionEvent e) {

        drawText = false;
        drawline = false;
        drawoval = true;
        drawrectangle = false;
        freedesign = false;

        switchToDraw(true);
    }

    @FXML
    private void setLineAsCurrentShape(ActionEvent e) {

        drawText = false;
        drawline = true;
        drawoval = false;
        drawrectangle = false;
        freedesign = false;

        switchToDraw(true);
    }

    @FXML
    private void setRectangleAsCurrentShape(ActionEvent e) {

        drawText = false;
        drawline = false;
        drawoval = false;
        freedesign = false;
        drawrectangle = true;

        switchToDraw(true);
    }

    /**
     * Also drops any earlier trail, so the next stroke starts from an empty point list.
     */
    @FXML
    private void setFreeDesign(ActionEvent e) {

        drawText = false;
        drawline = false;
        drawoval = false;
        drawrectangle = false;
        freedesign = true;

        switchToDraw(true);
        points.clear();

    }

    /**
     * Lets the user pick an image from a web page or from local files and passes it to `drawPic`.
     * The desktop builds its own web view; Android uses platform services. Other platforms do
     * nothing.
     */
    @FXML
    private void setSelectPic(ActionEvent evnt) {
        if (Platform.isDesktop()) { // 桌面环境
            Dialog dialog = new Dialog(true);
            StackPane root = new StackPane();
            ProgressBar progress = new ProgressBar();
            WebView webView = new WebView();
            webView.getEngine().load("https://image.baidu.com/");
            root.getChildren().addAll(
                    webView, progress
            );
            dialog.setContent(root);
            // Binding shows load progress until the listener below hides the bar when loading
            // succeeds.
            progress.progressProperty().bind(webView.getEngine().getLoadWorker().progressProperty());
            // When the page is loaded, hide the progress bar.
            webView.getEngine().getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
                if (newState == Worker.State.SUCCEEDED) {
                    progress.setVisible(false);
                }
            });
            Button webChoose = new Button(resources.getString("dialog.imageselect.fromweb"));
            webChoose.setOnAction(event -> {
                // The script returns the `src` of the first element with the current-image class,
                // or an empty string when there is none.
                Object imgsrc = webView.getEngine().executeScript("(function () {"
                        + "	if(document.getElementsByClassName('currentImg').length > 0) {"
                        + "		var audiosrc = document.getElementsByClassName('currentImg')[0].src;"
                        + "		return audiosrc; "
                        + "	} else {"
                        + "		return '';"
                        + "	}"
                        + "})();"
                );
                // A null or blank result means no image is open on the page, so the dialog stays
                // open and a toast is shown.
                if (imgsrc == null || imgsrc.toString().trim().equals("")) {
                    new Toast(resources.getString("dialog.imageselect.notfound")).show();
                } else {
                    webView.getEngine().loadContent("<b>hello</b>");
                    // `download` returns the saved file, or null if it fails; in that case nothing
                    // is drawn but the dialog still closes.
                    File webfile = ImageDownloader.download(imgsrc.toString());
                    if(webfile != null) {
                        drawPic(webfile);
                    }
                    dialog.hide();
                }
            });
            Button close = new Button(resources.getString("dialog.close"));
            close.setOnAction(event -> dialog.hide());
            Button fileChoose = new Button(resources.getString("dialog.imageselect.fromlocal"));
            fileChoose.setOnAction(event -> {
                FileChooser chooser = new FileChooser();
                chooser.setTitle(resources.getString("dialog.imageselect.title"));
                File defaultDirectory = new File(AnimationApplication.getRootDir().getAbsolutePath());
                chooser.setInitialDirectory(defaultDirectory);
                chooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif"));
                // `showOpenDialog` returns null on cancel, and `drawPic` then returns straight
                // away.
                File chosenFile = chooser.showOpenDialog(null);
                drawPic(chosenFile);
                dialog.hide();
            });
            dialog.getButtons().addAll(webChoose, fileChoose, close);
            dialog.showAndWait();
        } else if (Platform.isAndroid()) { // 移动环境
            Dialog dialog = new Dialog();
            dialog.setContent(new Label(resources.getString("dialog.imageselect.title")));
            Button webChoose = new Button(resources.getString("dialog.imageselect.fromweb.short"));
            webChoose.setOnAction(event -> {
                WebviewService service = Services.get(WebviewService.class).isPresent() ? Services.get(WebviewService.class).get() : null;
                // The platform web view runs the script on the page and hands the returned `src`
                // to the callback below.
                service.open("https://image.baidu.com/",
                        "(function () {"
                                + "	if(document.getElementsByClassName('c-image-viewer-item-current').length > 0) {"
                                + "		var images = document.getElementsByClassName('c-image-viewer-item-current')[0];"
                                + "		if(images.getElementsByTagName('img').length > 0) {"
                                + "			var audiosrc = images.getElementsByTagName('img')[0].src;"
                                + "			return audiosrc; "
                                + "		} else { "
                                + "			return '';"
                                + "		}"
                                + "	} else {"
                                + "		return '';"
                                + "	}"
                                + "})();",
                        WebFileType.IMAGE,
                        imgsrc -> {
                            if (imgsrc == null || imgsrc.trim().equals("")) {
                                new Toast(resources.getString("dialog.imageselect.notfound")).show();
                            } else {
                                // Downloads in the background. `runLater` puts `drawPic` on the
                                // JavaFX thread, which is needed for changes to the scene.
                                ImageDownloader.downloadAsync(imgsrc, file -> javafx.application.Platform.runLater(() -> drawPic(file)));
                            }
                        });
                dialog.hide();
            });
            Button close = new Button(resources.getString("dialog.ok"));
            close.setOnAction(event -> dialog.hide());
            Button fileChoose = new Button(resources.getString("dialog.imageselect.fromlocal.short"));
            fileChoose.setOnAction(event -> {
                // The nested optionals do nothing if the service is missing or the user cancels
                // the gallery.
                Services.get(PicturesService.class).ifPresent(service -> {
                    service.loadImageFromGallery().ifPresent((image) -> {
                        service.getImageFile().ifPresent(file -> {
                                    drawPic(file);
                                }
                        );
                    });
                });
                dialog.hide();
            });
            dialog.getButtons().addAll(webChoose, fileChoose, close);
            dialog.showAndWait();
        }
    }

    /**
     * Shows the chosen image in a preview dialog with buttons to flip it, insert it as it is, or
     * trace it into strokes. A null file returns at once, and load errors are printed.
     */
    private void drawPic(File image) {
        if (image == null) {
            return;
        }
        try {
            Dialog dialog = new Dialog();
            ImageView imageview = new ImageView(image.toURI().toURL().toString());
            // Fixed at 300 px wide with the aspect ratio kept; the snapshot in `canvasImg` is
            // taken at this display size.
            imageview.setFitWidth(300);
            imageview.setPreserveRatio(true);
            dialog.setContent(imageview);
            Button flipButton = new Button(resources.getString("dialog.imageselect.flipButton"));
            flipButton.setOnAction(event -> {
                flipPic(imageview);
            });
            Button originButton = new Button(resources.getString("dialog.imageselect.orginButton"));
            originButton.setOnAction(event -> {
                originPic(dialog, imageview);
            });
            Button drawButton = new Button(resources.getString("dialog.imageselect.drawButton"));
            drawButton.setOnAction(event -> {
                manMadePic(dialog, imageview);
            });
            Button cancelButton = new Button(resources.getString("dialog.register.cancelbutton"));
            cancelButton.setOnAction(event -> {
                dialog.hide();
            });
            dialog.getButtons().addAll(flipButton, originButton, drawButton, cancelButton);
            dialog.showAndWait();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the image view with a transparent background, so the current flip scale and fit size
     * show in the saved picture.
     */
    private WritableImage canvasImg(ImageView imageview) {
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        return imageview.snapshot(params, null);
    }

    /**
     * Cycles the flip state: (1,1) to (-1,1) for a horizontal mirror, then to (1,-1) for a
     * vertical mirror, then back to (1,1). Any other scale pair is left unchanged.
     */
    private void flipPic(ImageView imageview) {
        if (imageview.getScaleX() == 1.0 && imageview.getScaleY() == 1.0) {
            imageview.setScaleX(-1);
            imageview.setScaleY(1);
        } else if (imageview.getScaleX() == -1.0 && imageview.getScaleY() == 1.0) {
            imageview.setScaleX(1);
            imageview.setScaleY(-1);
        } else if (imageview.getScaleX() == 1.0 && imageview.getScaleY() == -1.0) {
            imageview.setScaleX(1);
            imageview.setScaleY(1);
        }
    }

    private void originPic(Dialog dialog, ImageView imageview) {
        try {
            WritableImage flipped = canvasImg(imageview);
            // File name built from the current time in ms plus `.png`, in the app's root
            // directory. If the save service is missing no file is written, the stream opened
            // below throws, and the catch shows a toast.
            File file = new File(AnimationApplication.getRootDir(), System.currentTimeMillis() + ".png");
            Services.get(MP4Service.class).ifPresent(service -> service.saveImage(file, flipped));
            // 获取偏移量
            DoubleProperty startX1 = new SimpleDoubleProperty(startX);
            DoubleProperty startY1 = new SimpleDoubleProperty(startY);
            // The node starts as a 50×50 box whose top-left corner is the last press point.
            DoubleProperty endX1 = new SimpleDoubleProperty(startX + 50);
            DoubleProperty endY1 = new SimpleDoubleProperty(startY + 50);
            Bounds bounds = scrollPane.getViewportBounds();
            int offsetX =-1 * (int) bounds.getMinX();
            int offsetY = -1 * (int) bounds.getMinY();
            startX1.set(startX1.doubleValue() + offsetX);
            startY1.set(startY1.doubleValue() + offsetY);
            endX1.set(endX1.doubleValue() + offsetX);
            endY1.set(endY1.doubleValue() + offsetY);
            ImageNode imageNode = new ImageNode(animationFrame, startX1, startY1, endX1, endY1, file.getName());
            TheCanvas.getChildren().add(imageNode);
            gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight()); // 清除预览效果
            selectDraggableObject(null, null, imageNode.getId(), false);
            // Reports a size change so the slide container records the new image.
            animationFrame.onItemChanged(imageNode.getId(), ActionType.SIZE);

            // Uploads the saved file under the same name. The callback shows a toast for a null
            // reply, a failure or success, and switches to the login view when the user is not
            // logged in.
            AnimationApi.init();
            AnimationApi.uploadImage(file.getName(), SlideView.readStream(new FileInputStream(file)),
                    response -> {
                        if (response == null) {
                            new Toast(resources.getString("response.fail.null")).show();
                        } else if (response.getStatus() == ResponseStatus.FAIL) {
                            new Toast(response.getMessage()).show();
                        } else if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                            MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
                            new Toast(resources.getString("response.fail.notlogin")).show();
                        } else {
                            new Toast(response.getData()).show();
                        }
                    });
        } catch (Exception e) {
            new Toast(e.getMessage()).show();
        } finally {
            dialog.hide();
        }
    }

    /**
     * Sends the snapshot for tracing and turns the returned coordinates into free-hand strokes
     * grouped into one composition. The scroll offset is read when the reply arrives, not when the
     * button is pressed.
     */
    private void manMadePic(Dialog dialog, ImageView imageview) {
        try {
            WritableImage flipped = canvasImg(imageview);
            File file = new File(AnimationApplication.getRootDir(), System.currentTimeMillis() + ".png");
            Services.get(MP4Service.class).ifPresent(service -> service.saveImage(file, flipped));
            AnimationApi.init();
            AnimationApi.traceImage(SlideView.readStream(new FileInputStream(file)),
                    response -> {
                        if (response == null) {
                            new Toast(resources.getString("response.fail.null")).show();
                        } else if (response.getStatus() == ResponseStatus.FAIL) {
                            new Toast(response.getMessage()).show();
                        } else if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                            MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
                            new Toast(resources.getString("response.fail.notlogin")).show();
                        }  else {
                            Bounds bounds = scrollPane.getViewportBounds();
                            int offsetX = -1 * (int)bounds.getMinX();
                            int offsetY = -1 * (int)bounds.getMinY();
                            List<List<Point2D>> pathLists = new ArrayList<>();
                            List<Point2D> pathList = null;
                            GluonObservableList<PathCoordinate> allLines = response.getData();
                            // A coordinate of type 0, or the first one, starts a new path, and the
                            // others extend the current one. For example, types [0,1,1,0,1] give
                            // two paths, of three and two points.
                            for(int i = 0; i < allLines.size(); i++) {
                                PathCoordinate coord = allLines.get(i);
                                // 类型为 0 表示新路径的起点
                                if(i == 0 || coord.getType() == 0) {
                                    pathList = new ArrayList<>();
                                    pathLists.add(pathList);
                                    pathList.add(new Point2D(offsetX + coord.getX(), offsetY + coord.getY()));
                                }else {
                                    if(pathList != null)
                                        pathList.add(new Point2D(offsetX + coord.getX(), offsetY + coord.getY()));
                                }
                            }
                            List<Node> nodeList = new ArrayList<Node>();
                            for(List<Point2D> paths : pathLists) {
                                // Paths with fewer than two points are dropped, since a single
                                // point cannot form a stroke.
                                if(paths.size() >= 2) {
                                    FreeDrawNode freeDraw = new FreeDrawNode(animationFrame, paths, true);
                                    TheCanvas.getChildren().add(freeDraw);
                                    freeDraw.applyStroke(colorPick.getValue(), sizeSlider.getValue());
                                    nodeList.add(freeDraw);
                                }
                            }
                            try{
                                // Groups the new strokes into one draggable composition, which is
                                // also added to the content pane. Errors here are printed, and the
                                // strokes added above remain.
                                DraggableComposition compose =  new DraggableComposition(
                                        animationFrame, nodeList
                                );
                                TheCanvas.getChildren().add(compose);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            } catch (Exception e) {
                new Toast(e.getMessage()).show();
            } finally {
                dialog.hide();
            }
    }

    /**
     * Deletes every active `Drawable`. A composition only removes its own selected members instead
     * of being removed as a whole.
     */
    @FXML
    private void setDelete(ActionEvent event) {
        // Matches are collected first and removed afterwards, since removing children while
        // iterating over the same list would throw.
        List<Node> nodeList = new ArrayList<>();
        for (Node node : TheCanvas.getChildren()) {
            if (node instanceof Drawable && ((Drawable) (node)).isActive()) {
                nodeList.add(node);
            }
        }
        for (Node node : nodeList) {
            if (node instanceof DraggableComposition) {
                ((DraggableComposition) node).removeSelected();
            } else {
                TheCanvas.getChildren().remove(node);
            }
        }
        // A null id tells the slide container that a deletion happened, without naming an item.
        animationFrame.onItemChanged(null, ActionType.DELETE);
    }

    /**
     * `toFront`/`toBack` reorder each node inside its own parent, which decides which of the two
     * is painted on top and gets the mouse.
     */
    private void switchToDraw(boolean isDraw) {
        if (isDraw) {
            canvasGo.toFront();
            TheCanvas.toBack();
        } else {
            canvasGo.toBack();
            TheCanvas.toFront();
        }
    }

    /**
     * Fits the overlay and the scroll pane to the view, leaving 170 px for the bars. For example,
     * an 800×770 view gives an 800×600 drawing area. It returns before layout, while either size
     * is zero or negative.
     */
    private void changeSize() {
        int width = (int) primary.getWidth();
        int height = (int) primary.getHeight() - 170;
        if (width <= 0 || height <= 0) {
            return;
        }
        // If the outer pane has grown larger than the space available, the layout is rebuilt
        // around a new pane that holds only the scroll pane and the overlay.
        if (parentPane != null && (parentPane.getWidth() > width || parentPane.getHeight() > height)) {
            primary.getChildren().remove(parentPane);
            primary.getChildren().remove(toolVbox);
            primary.getChildren().remove(animationFrame);
            parentPane = new AnchorPane();
            parentPane.getChildren().addAll(scrollPane, canvasGo);
            primary.setCenter(parentPane);
            primary.setTop(toolVbox);
            primary.setBottom(animationFrame);
        }
        canvasGo.setWidth(width);
        canvasGo.setHeight(height);
        scrollPane.setPrefWidth(width);
        scrollPane.setPrefHeight(height);
    }

    // 初始化方法
    public void initialize() {

        // Every time the view is shown, the app bar gets a menu button that opens the drawer, the
        // title and a button that opens the slide-setting layer.
        primary.showingProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue) {
                AppBar appBar = MobileApplication.getInstance().getAppBar();
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e ->
                        MobileApplication.getInstance().getDrawer().open()));
                appBar.setTitleText(resources.getString("appbar.text"));
                appBar.getActionItems().add(MaterialDesignIcon.VIDEO_LIBRARY.button(e ->
                        getApp().showLayer("SlideSetting")));
            }
        });
        // Centres the content and hides the scrollbars and panning, so moving around the canvas
        // comes only from zoom translation.
        scrollPane.setVvalue(0.5);
        scrollPane.setHvalue(0.5);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setPannable(false);
        // Consumes scrolls and drags on the content pane. The scroll handler is replaced later in
        // this method.
        TheCanvas.setOnScroll(event -> event.consume());
        TheCanvas.setOnMouseDragged(event -> event.consume());
        // Shift+scroll zooms in by 5% (factor 1.05), or out by 5% (factor 0.95) when either delta
        // is negative. All scroll events are consumed at the filter stage, so the scroll pane
        // never scrolls by wheel.
        scrollPane.addEventFilter(ScrollEvent.ANY, (event) -> {
            if (event.isShiftDown()) {
                double zoomFactor = 1.05;
                double deltaY = event.getDeltaY();
                double deltaX = event.getDeltaX();
                if (deltaY < 0 || deltaX < 0) {
                    zoomFactor = 0.95;
                }
                zoom(zoomFactor, event.getSceneX(), event.getSceneY());
            }
            event.consume();
        });
        // Resizing either the outer pane or the view re-fits the drawing area.
        parentPane.widthProperty().addListener((obs, oldValue, newValue) -> changeSize());
        parentPane.heightProperty().addListener((obs, oldValue, newValue) -> changeSize());
        primary.widthProperty().addListener((obs, oldValue, newValue) -> changeSize());
        primary.heightProperty().addListener((obs, oldValue, newValue) -> changeSize());
        // Must be set before any drawing handler runs, since every preview and release clears or
        // draws through it.
        this.gcF = canvasGo.getGraphicsContext2D();

        changeSize();

        // Tool Bar part
        toolButton.setPresenter(this);

        // Edit Bar part
        editButton.setPresenter(this);
        // The drawing methods read these on every call, so they rely on `initialize` having run.
        colorPick = editButton.getColorPicker();
        strokeRB = editButton.getStrokeRadio();
        fillRB = editButton.getFillRadio();
        sizeSlider = editButton.getSizeSlider();

        // Set image to button
        Image rectImage = new Image(getClass().getResourceAsStream("/img/Restangle.png"));
        ImageView rectIcon = new ImageView(rectImage);
        rectIcon.setFitWidth(32);
        rectIcon.setFitHeight(32);
        rectButton.setGraphic(rectIcon);
        rectButton.setTooltip(new Tooltip(resources.getString("button.rectButton.tooltip")));

        Image lineImage = new Image(getClass().getResourceAsStream("/img/Line.png"));
        ImageView lineIcon = new ImageView(lineImage);
        lineIcon.setFitWidth(32);
        lineIcon.setFitHeight(32);
        lineButton.setGraphic(lineIcon);
        lineButton.setTooltip(new Tooltip(resources.getString("button.lineButton.tooltip")));

        Image ovalImage = new Image(getClass().getResourceAsStream("/img/Circle.png"));
        ImageView ovalIcon = new ImageView(ovalImage);
        ovalIcon.setFitWidth(32);
        ovalIcon.setFitHeight(32);
        ovlButton.setGraphic(ovalIcon);
        ovlButton.setTooltip(new Tooltip(resources.getString("button.ovlButton.tooltip")));

        Image pencilImage = new Image(getClass().getResourceAsStream("/img/Pencil-32.png"));
        ImageView pencilIcon = new ImageView(pencilImage);
        pencilIcon.setFitWidth(32);
        pencilIcon.setFitHeight(32);
        pencButton.setGraphic(pencilIcon);
        pencButton.setTooltip(new Tooltip(resources.getString("button.pencButton.tooltip")));

        Image textImage = new Image(getClass().getResourceAsStream("/img/Edit_text.png"));
        ImageView textIcon = new ImageView(textImage);
        textIcon.setFitWidth(32);
        textIcon.setFitHeight(32);
        textButton.setGraphic(textIcon);
        textButton.setTooltip(new Tooltip(resources.getString("button.textButton.tooltip")));

        Image deleteImage = new Image(getClass().getResourceAsStream("/img/Erase.png"));
        ImageView deleteIcon = new ImageView(deleteImage);
        deleteIcon.setFitWidth(32);
        deleteIcon.setFitHeight(32);
        deletButton.setGraphic(deleteIcon);
        deletButton.setTooltip(new Tooltip(resources.getString("button.deleteButton.tooltip")));

        Image picImage = new Image(getClass().getResourceAsStream("/img/Picture.png"));
        ImageView picIcon = new ImageView(picImage);
        picIcon.setFitWidth(32);
        picIcon.setFitHeight(32);
        picButton.setGraphic(picIcon);
        picButton.setTooltip(new Tooltip(resources.getString("button.picButton.tooltip")));

        // 设置默认颜色
        colorPick.setValue(Color.BLUE); // 默认颜色

        // 右键双击重置缩放，其他按键选中对象
        TheCanvas.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                if (event.getClickCount() == 2) {
                    resetZoom();
                    event.consume();
                }
            } else {
                // 选中对象处理
                boolean isSelectMultiple = false;
                if (event.isShiftDown()) {
                    isSelectMultiple = true;
                }
                if (toolButton.isMultiSelect()) {
                    isSelectMultiple = true;
                }
                Point2D p = new Point2D(event.getX(), event.getY());
                // The click point is converted to screen coordinates, and each `Drawable`
                // hit-tests with `handleClick`.
                Point2D localCoords = TheCanvas.localToScreen(p);
                selectDraggableObject(event, localCoords, null, isSelectMultiple);
                event.consume();
            }
        });
        // 容器操作可以在这里设置
        TheCanvas.setOnZoom(event -> {
            zoom(event.getZoomFactor(), event.getSceneX(), event.getSceneY());
        });
        TheCanvas.setOnScroll(event -> {
            if (event.isShiftDown()) {
                double zoomFactor = 1.05;
                double deltaY = event.getDeltaY();
                double deltaX = event.getDeltaX();
                if (deltaY < 0 || deltaX < 0) {
                    zoomFactor = 0.95;
                }
                zoom(zoomFactor, event.getSceneX(), event.getSceneY());
            }
        });
        // Links the slide container to the canvas and the slide strip before creating the first
        // slide, and then publishes the static references.
        animationFrame.setCanvas(TheCanvas, scrollPane);
        animationFrame.setSlideBox(slideContainer);
        animationFrame.addNewSlide();
        SLIDE_CONTAINER = animationFrame;
        THE_CANVAS = TheCanvas;
        PRIMARY_PRESENTER = this;
        // 设置Move Model
        moveText = resources.getString("button.moveModel.text");
        rotateClockwiseText = resources.getString("button.rotateModel.clockwise");
        rotateAntiClockwiseText = resources.getString("button.rotateModel.anticlockwise");
        sheerText = resources.getString("button.sheerModel.text");
        // The combo box starts on the move label, matching the default mode used by
        // `onMoveModelChanged`.
        moveModel.setItems(FXCollections.observableList(Arrays.asList(moveText, rotateClockwiseText, rotateAntiClockwiseText, sheerText)));
        moveModel.setValue(moveText);
        // 对齐框设置
        alignH = new Line();
        alignH.setStroke(Color.rgb(233, 200, 191));
        alignH.setStrokeWidth(2);
        alignH.getStrokeDashArray().addAll(4d, 3d);
        alignV = new Line();
        alignV.setStroke(Color.rgb(233, 200, 191));
        alignV.setStrokeWidth(2);
        alignV.getStrokeDashArray().addAll(4d, 3d);
        TheCanvas.getChildren().addAll(alignH, alignV);
        // 设置侧弹窗口
        getApp().addLayerFactory("SlideSetting", () -> {
            SlideSettingPopup pv = new SlideSettingPopup();
            pv.setPresenter(this);
            return pv.getSidePopup();
        });
    }

    /**
     * Clears translation and scale and sets each drawable's own scale back to 1, undoing what
     * `zoom` applied.
     */
    private void resetZoom() {
        TheCanvas.setTranslateX(0);
        TheCanvas.setTranslateY(0);
        TheCanvas.setScaleX(1);
        TheCanvas.setScaleY(1);
        // 每个元素的大小比例为1
        for (Node node : TheCanvas.getChildren()) {
            if (node instanceof Drawable) {
                ((Drawable) node).setScale(1);
            }
        }
    }

    /**
     * Scales the content pane about the pointer. JavaFX scales around the node's centre, so
     * shifting the translation by f times the pointer's distance from that centre keeps the point
     * under the pointer still. For example, going from scale 1 to 1.05 gives f = 0.05, and a
     * pointer 100 px right of centre moves the pane 5 px left.
     */
    private void zoom(double zoomFactor, double sceneX, double sceneY) {
        double oldScale = TheCanvas.getScaleX();
        double scale = TheCanvas.getScaleX() * zoomFactor;
        double f = (scale / oldScale) - 1;
        Bounds bounds = TheCanvas.localToScene(TheCanvas.getBoundsInLocal());
        if(canvasBounds == null) {
            canvasBounds = new BoundingBox(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
        }
        double dx = (sceneX - (bounds.getWidth() / 2 + bounds.getMinX()));
        double dy = (sceneY - (bounds.getHeight() / 2 + bounds.getMinY()));

        TheCanvas.setTranslateX(TheCanvas.getTranslateX() - f * dx);
        TheCanvas.setTranslateY(TheCanvas.getTranslateY() - f * dy);

        TheCanvas.setScaleX(TheCanvas.getScaleX() * zoomFactor);
        TheCanvas.setScaleY(TheCanvas.getScaleY() * zoomFactor);
        // Each drawable gets the inverse of the new total scale; for example, at a pane scale of 2
        // each receives 0.5.
        for (Node node : TheCanvas.getChildren()) {
            if (node instanceof Drawable) {
                ((Drawable) node).setScale(1. / scale);
            }
        }
        // Clips the outer pane to the size captured on the first zoom so the enlarged content does
        // not paint past it.
        if(canvasBounds != null)
            parentPane.setClip(new Rectangle(0,0, canvasBounds.getWidth(), canvasBounds.getHeight()));
    }

    /**
     * Finds hit objects (a click hit on a visible node, or a name equal to `id`) and highlights
     * one of them. Among hits, one not yet in the history wins, or otherwise the hit latest in the
     * history. With A and B overlapping and history [A], a click picks B and makes the history
     * [B,A], and the next click picks A, so repeated clicks cycle.
     */
    private void selectDraggableObject(MouseEvent event, Point2D localCoords, String id, boolean isSelectMultiple) {
        List<Drawable> selectedList = new ArrayList<>();
        List<Drawable> unSelectedList = new ArrayList<>();
        for (Node node : TheCanvas.getChildren()) {

            if (node instanceof Drawable) {
                Drawable dragObj = (Drawable) node;
                // `&&` binds tighter than `||`, so a node is chosen either by a visible click hit
                // or by its name matching the id.
                if (localCoords != null && dragObj.handleClick(event, localCoords) && node.isVisible()
                        || id != null && dragObj.getName().equals(id)) {
                    selectedList.add(dragObj);
                } else {
                    unSelectedList.add(dragObj);
                }
            }
        }
        Drawable lastOneSelectedTemp = null;
        for (Drawable latest : latestSelected) {
            for (Drawable selected : selectedList) {
                if (latest.equals(selected)) {
                    lastOneSelectedTemp = selected;
                }
            }
        }
        for (Drawable selected : selectedList) {
            if (!latestSelected.contains(selected)) {
                lastOneSelectedTemp = selected;
            }
        }
        if (lastOneSelectedTemp != null) {
            // A second click on the highlighted image clears its highlight and `lastOneSelected`
            // but leaves the history and the edit controls as they are.
            if (lastOneSelected != null && lastOneSelected == lastOneSelectedTemp && lastOneSelectedTemp instanceof ImageNode) {
                lastOneSelected = null;
                lastOneSelectedTemp.setHighlighted(false);
            } else {
                lastOneSelected = lastOneSelectedTemp;
                lastOneSelectedTemp.setHighlighted(true);
                // Moves the chosen object to the front of the history, which drives the cycling
                // order.
                latestSelected.remove(lastOneSelectedTemp);
                latestSelected.add(0, lastOneSelectedTemp);
                echoBackSelected(lastOneSelectedTemp);
            }
        }
        // Without multi-selection, every other object loses its highlight. When nothing is hit,
        // the highlights are left unchanged.
        if (!isSelectMultiple && selectedList.size() > 0) {
            for (Drawable drawable : unSelectedList) {
                drawable.setHighlighted(false);
            }
            for (Drawable selected : selectedList) {
                if (selected != lastOneSelectedTemp) {
                    selected.setHighlighted(false);
                }
            }
        }
    }

    public Drawable getLastOneSelected() {
        return lastOneSelected;
    }

    /**
     * Copies the selected object's colour, stroke/fill mode, width and move mode into the edit
     * controls, so the next edit starts from its settings.
     */
    private void echoBackSelected(Drawable lastOne) {
        colorPick.setValue(lastOne.getColor());
        if (lastOne.isStrokeMode()) {
            strokeRB.setSelected(true);
            fillRB.setSelected(false);
        } else {
            strokeRB.setSelected(false);
            fillRB.setSelected(true);
        }
        sizeSlider.setValue(lastOne.getStrokeWidth());
        MoveMode mode = lastOne.getMoveMode();
        switch (mode) {
            case MOVE:
                moveModel.setValue(moveText);
                break;
            case ROTATE_COCKWISE:
                moveModel.setValue(rotateClockwiseText);
                break;
            case ROTATE_UNCOCKWISE:
                moveModel.setValue(rotateAntiClockwiseText);
                break;
            case SHEER:
                moveModel.setValue(sheerText);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the chosen label to a `MoveMode` and shows a matching hint. The mode is applied to
     * every `Drawable` on the canvas, not only the selected one, and an unknown label falls back
     * to MOVE.
     */
    public void onMoveModelChanged(ActionEvent actionEvent) {
        MoveMode move = MoveMode.MOVE;
        if (moveModel.getValue().equals(moveText)) {
            move = MoveMode.MOVE;
            new Toast(resources.getString("button.moveModel.tip")).show();
        } else if (moveModel.getValue().equals(rotateClockwiseText)) {
            move = MoveMode.ROTATE_COCKWISE;
            new Toast(resources.getString("button.rotateModel.tip")).show();
        } else if (moveModel.getValue().equals(rotateAntiClockwiseText)) {
            move = MoveMode.ROTATE_UNCOCKWISE;
            new Toast(resources.getString("button.rotateModel.tip")).show();
        } else if (moveModel.getValue().equals(sheerText)) {
            move = MoveMode.SHEER;
            new Toast(resources.getString("button.sheerModel.tip")).show();
        }
        for (Node node : TheCanvas.getChildren()) {
            if (node instanceof Drawable) {
                ((Drawable) node).setMoveMode(move);
            }
        }
    }

    /**
     * Shows guides while something is being dragged. When the x values are less than one unit
     * apart, `alignH` runs down the canvas from 20 to `prefHeight`-20 at that x. When the y values
     * match, `alignV` runs across the canvas in the same way. The x or y is converted from scene
     * into pane coordinates.
     */
    public void alignDraw(double startX, double startY, double endX, double endY) {
        if (aligned(startX, endX)) {
            double tStartY, tEndY;
            // The guide's direction follows the two points; its length is always the pane's
            // preferred size minus a 20 px margin at each end.
            if (startY < endY) {
                tStartY = 20;
                tEndY = TheCanvas.getPrefHeight() - 20;
            } else {
                tStartY = TheCanvas.getPrefHeight() - 20;
                tEndY = 20;
            }

            Point2D startL = alignH.sceneToLocal(startX, tStartY);
            Point2D start = alignH.localToParent(startL);
            alignH.setStartX(start.getX());
            alignH.setStartY(tStartY);

            Point2D endL = alignH.sceneToLocal(endX, tEndY);
            Point2D end = alignH.localToParent(endL);

            alignH.setEndX(end.getX());
            alignH.setEndY(tEndY);

            alignH.setVisible(true);
            alignH.toFront();
        } else {
            alignH.setVisible(false);
        }

        if (aligned(startY, endY)) {
            double tStartX, tEndX;
            if (startX < endX) {
                tStartX = 20;
                tEndX = TheCanvas.getPrefWidth() - 20;
            } else {
                tStartX = TheCanvas.getPrefWidth() - 20;
                tEndX = 20;
            }

            Point2D startL = alignV.sceneToLocal(tStartX, startY);
            Point2D start = alignV.localToParent(startL);

            alignV.setStartX(tStartX);
            alignV.setStartY(start.getY());

            Point2D endL = alignV.sceneToLocal(tEndX, endY);
            Point2D end = alignV.localToParent(endL);

            alignV.setEndX(tEndX);
            alignV.setEndY(end.getY());

            alignV.setVisible(true);
            alignV.toFront();
        } else {
            alignV.setVisible(false);
        }
    }

    /**
     * Hides both guides, for example after a drag ends.
     */
    public void hideAlign() {
        alignH.setVisible(false);
        alignV.setVisible(false);
    }

    /**
     * True only when the gap is strictly under one unit; for example, 10.4 and 11.3 (gap 0.9)
     * align, but 10 and 11 do not.
     */
    protected boolean aligned(double source, double target) {
        if (Math.abs(source - target) < 1d) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reflects the toolbar's snap toggle at the moment of the call.
     */
    public boolean getStickOption() {
        return toolButton.getStickToggle().isSelected();
    }

    public AnchorPane getTheCanvas() {
        return TheCanvas;
    }

    public CanvasController getSlideHandler() {
        return animationFrame;
    }

    public ScrollPane getScrollPane() {
        return scrollPane;
    }

    public MobileApplication getApplication() {
        return getApp();
    }

    public boolean isRecordPath() {
        return toolButton.isRecordPath();
    }

    public boolean isRecordRotate() {
        return toolButton.isRecordRotate();
    }

    /**
     * Builds a `#rrggbb` string from the colour and drops its opacity. For example, (1.0, 0.5,
     * 0.0) gives 255, 127, 0 and so `#ff7f00`, because the int cast truncates 127.5.
     */
    public void changeBackground(Color c1) {
        String webFormat = String.format("#%02x%02x%02x",
                (int)(255 * c1.getRed()),
                (int)(255 * c1.getGreen()),
                (int)(255 * c1.getBlue()));
        TheCanvas.setStyle(new StringBuilder("-fx-background-color: ").append(webFormat).append(";").toString());
    }

    /**
     * Copy and paste are handled by the edit bar.
     */
    public void copy() {
        editButton.copy();
    }

    public void paste() {
        editButton.paste();
    }

}

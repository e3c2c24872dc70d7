/*
 * Builds a popup menu that slides in from the right, holding slide controls (play, stop, add,
 * delete, hold-to-record voice, pick a sound) and a duration slider. Each control forwards to the
 * slide handler, and all but the slider then hide the "SlideSetting" layer. setPresenter supplies
 * the presenter, slide handler, scroll pane and canvas that every handler reads, so it must run
 * before the popup is used. Adding a slide opens a dialog whose arrows nudge the scroll pane and
 * push the new position to the slide handler, refreshing a half-size preview from captureViewport
 * and computeViewportBounds. Picking a sound uses an embedded browser or a file chooser on
 * desktop, and the native webview service on Android.
 */
package com.jalderel.animation.views.primary;

import i18n.BundleLoader;
import util.ImageDownloader;

import app.canvas.CanvasController;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.WebFileType;
import com.gluonhq.charm.down.plugins.WebviewService;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.ProgressBar;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.io.File;
import java.util.ResourceBundle;

import javafx.concurrent.Worker;
import javafx.geometry.BoundingBox;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

/**
 * Slide setting pop up menu.
 */
public final class SlideSettingPopup {

    /**
     * All button labels, dialog texts and toast messages come from this bundle; a missing key
     * makes getString throw, either during construction or when the handler that needs it runs.
     */
    private ResourceBundle resourceBundle = BundleLoader.getBundle();

    /** The popup window. */
    private final SidePopupView sidePopup;
    /** PrimaryPresenter reference. */
    private PrimaryPresenter presenter;
    /** CanvasController reference. */
    private CanvasController slideHandler;

    /** The main scroller panel. */
    private ScrollPane scrollPane;
    /** The main canvas, located in a pane. */
    private AnchorPane canvas;

    /**
     * Constructor, all popup components included in here.
     */
    public SlideSettingPopup() {
        /*
         * Play Slide button
         */
        final ImageView playSlideButtonIV = new ImageView(
                new Image(getClass().getResourceAsStream("/img/HSV.png")));
        // Each icon is scaled to 32x32 whatever its source size, so all menu buttons line up.
        playSlideButtonIV.setFitWidth(32);
        playSlideButtonIV.setFitHeight(32);
        final Button playSlideButton = new Button(
                resourceBundle.getString("button.playSlide.text"));
        // Mnemonic parsing is off so an underscore in a localized label is shown as text instead
        // of marking a shortcut key.
        playSlideButton.setMnemonicParsing(false);
        playSlideButton.setGraphic(playSlideButtonIV);
        playSlideButton.setOnAction(e -> {
            // Starts playback with three true flags, whose meaning is defined by play, then closes
            // the popup.
            slideHandler.play(true, true, true);
            presenter.getApplication().hideLayer("SlideSetting");
        });

        /*
         * Stop Play button
         */
        final ImageView stopPlayButtonIV = new ImageView(
                new Image(getClass().getResourceAsStream("/img/Stop.png")));
        stopPlayButtonIV.setFitWidth(32);
        stopPlayButtonIV.setFitHeight(32);
        final Button stopPlayButton = new Button(
                resourceBundle.getString("button.stopPlay.text"));
        stopPlayButton.setMnemonicParsing(false);
        stopPlayButton.setGraphic(stopPlayButtonIV);
        stopPlayButton.setOnAction(e -> {
            // Stops playback and closes the popup.
            slideHandler.stop();
            presenter.getApplication().hideLayer("SlideSetting");
        });

        /*
         * Add Slide button
         */
        final ImageView addSlideButtonIV = new ImageView(
                new Image(getClass().getResourceAsStream("/img/Add.png")));
        addSlideButtonIV.setFitWidth(32);
        addSlideButtonIV.setFitHeight(32);
        final Button addSlideButton = new Button(
                resourceBundle.getString("button.adddSlideButton.text"));
        addSlideButton.setMnemonicParsing(false);
        addSlideButton.setGraphic(addSlideButtonIV);
        addSlideButton.setOnAction(e -> {
            // Hides the popup first, adds the slide, then opens a dialog for placing the visible
            // region; showAndWait at the end blocks this handler until OK is pressed.
            presenter.getApplication().hideLayer("SlideSetting");
            slideHandler.addSlide();
            Dialog dialog = new Dialog();
            Label dlabel = new Label(resourceBundle.getString("dialog.canvas.move"));
            dlabel.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
            dialog.setTitle(dlabel);

            // Preview of the canvas region now visible; hb holds exactly one preview at a time and
            // is refilled after each arrow move.
            ImageView iv = captureViewport();
            HBox hb = new HBox();
            hb.getChildren().add(iv);

            // A 3x3 grid of 30-pixel cells (minimum 10) on a dark gray background, used as a
            // direction pad.
            GridPane dp = new GridPane();
            dp.setBackground(new Background(new BackgroundFill(Color.DARKGRAY, CornerRadii.EMPTY, Insets.EMPTY)));
            dp.setPrefSize(100.0, 100.0);
            ColumnConstraints col1 = new ColumnConstraints(10.0, 30, 30);
            ColumnConstraints col2 = new ColumnConstraints(10.0, 30, 30);
            ColumnConstraints col3 = new ColumnConstraints(10.0, 30, 30);

            col1.setHgrow(Priority.SOMETIMES);
            col2.setHgrow(Priority.SOMETIMES);
            col3.setHgrow(Priority.SOMETIMES);
        
            RowConstraints row1 = new RowConstraints(10.0, 30.0, 30);  
            RowConstraints row2 = new RowConstraints(10.0, 30.0, 30); 
        
            RowConstraints row3 = new RowConstraints(10.0, 30.0, 30);       
          
            // Set Vertical Grow Priority
            row1.setVgrow(Priority.SOMETIMES);
            row2.setVgrow(Priority.SOMETIMES);
            row3.setVgrow(Priority.SOMETIMES);

            dp.getColumnConstraints().addAll(col1, col2, col3);
            dp.getRowConstraints().addAll(row1, row2, row3);
            
            // Each arrow steps the scroll value by 0.01 only if the result stays within the fixed
            // bounds 0.0 and 1.0, not getHmin/getHmax; e.g. at Hvalue 0.995 a step would give
            // 1.005, so nothing happens. The left arrow raises Hvalue and the right arrow lowers
            // it.
            Button leftArrow = MaterialDesignIcon.KEYBOARD_ARROW_LEFT.button(left -> {
                if(scrollPane.getHvalue() + 0.01 <= 1.0) {
                    scrollPane.setHvalue(scrollPane.getHvalue() + 0.01);
                    // Passes the vertical value first, then the horizontal one, so the slide
                    // handler stores the position the scroll pane now shows.
                    slideHandler.setViewportPosition(scrollPane.getVvalue(), scrollPane.getHvalue());
                    // The old preview is removed before the new capture is added, so the box never
                    // shows two images.
                    hb.getChildren().clear();
                    hb.getChildren().add(captureViewport());
                }
            });
            Button rightArrow = MaterialDesignIcon.KEYBOARD_ARROW_RIGHT.button(right -> {
                if(scrollPane.getHvalue() - 0.01 >= 0.0) {
                    scrollPane.setHvalue(scrollPane.getHvalue() - 0.01);
                    slideHandler.setViewportPosition(scrollPane.getVvalue(), scrollPane.getHvalue());
                    hb.getChildren().clear();
                    hb.getChildren().add(captureViewport());
                }
            });
            
            rightArrow.setMnemonicParsing(false);
            Button upArrow = MaterialDesignIcon.KEYBOARD_ARROW_UP.button(up -> {
                // The up arrow raises Vvalue and the down arrow lowers it, with the same 0.01 step
                // and bound check as the horizontal pair.
                if(scrollPane.getVvalue() + 0.01 <= 1.0) {
                    scrollPane.setVvalue(scrollPane.getVvalue() + 0.01);
                    slideHandler.setViewportPosition(scrollPane.getVvalue(), scrollPane.getHvalue());
                    hb.getChildren().clear();
                    hb.getChildren().add(captureViewport());
                }
                
            });
            Button downArrow = MaterialDesignIcon.KEYBOARD_ARROW_DOWN.button(down -> {
                if(scrollPane.getVvalue() - 0.01 >= 0.0) {
                    scrollPane.setVvalue(scrollPane.getVvalue() - 0.01);
                    slideHandler.setViewportPosition(scrollPane.getVvalue(), scrollPane.getHvalue());
                    hb.getChildren().clear();
                    hb.getChildren().add(captureViewport());
                }
            });
            
            // Unset indexes default to 0, which gives a cross: up at row 0 column 1, left at row 1
            // column 0, right at row 1 column 2, down at row 2 column 1.
            GridPane.setRowIndex(leftArrow, 1);
            GridPane.setColumnIndex(upArrow, 1);
            GridPane.setRowIndex(rightArrow, 1);
            GridPane.setColumnIndex(rightArrow, 2);
            GridPane.setRowIndex(downArrow, 2);
            GridPane.setColumnIndex(downArrow, 1);
            
            dp.getChildren().addAll(leftArrow, rightArrow, upArrow, downArrow);
            VBox vb = new VBox();
            // Direction pad above, preview below.
            vb.getChildren().addAll(dp, hb);
            
            dialog.setContent(vb);
            Button okButton = new Button(resourceBundle.getString("dialog.ok"));
            okButton.setOnAction(ae -> {
                dialog.hide();
            });
            dialog.getButtons().addAll(okButton);
            // Returns once OK hides the dialog; moves made with the arrows stay applied, since
            // each was already passed to the slide handler.
            dialog.showAndWait();
            
        });

        /*
         * Delete Slide button
         */
        final ImageView deleteSlideButtonIV = new ImageView(
                new Image(getClass().getResourceAsStream("/img/Delete32.png")));
        deleteSlideButtonIV.setFitWidth(32);
        deleteSlideButtonIV.setFitHeight(32);
        final Button deleteSlideButton = new Button(
                resourceBundle.getString("button.deleteSlideButton.text"));
        deleteSlideButton.setMnemonicParsing(false);
        deleteSlideButton.setGraphic(deleteSlideButtonIV);
        deleteSlideButton.setOnAction(e -> {
            // Deletes whichever slide the handler treats as current, then closes the popup.
            slideHandler.deleteCurrentSlide();
            presenter.getApplication().hideLayer("SlideSetting");
            
        });

        /*
         * Record Voice button
         */
        final ImageView recordVoiceButtonIV = new ImageView(
                new Image(getClass().getResourceAsStream("/img/Recoder.png")));
        recordVoiceButtonIV.setFitWidth(32);
        recordVoiceButtonIV.setFitHeight(32);
        final Button recordVoiceButton = new Button(
                resourceBundle.getString("button.recordVoiceButton.text"));
        recordVoiceButton.setMnemonicParsing(false);
        recordVoiceButton.setGraphic(recordVoiceButtonIV);
        // Driven by the pressed state instead of onAction: pressing starts recording and releasing
        // stops it and closes the popup, so a recording lasts as long as the button is held.
        recordVoiceButton.pressedProperty().addListener((o, oldValue, newValue) -> {
            if (newValue) {
                slideHandler.startVoiceRecording();
            } else {
                slideHandler.stopVoiceRecording();
                presenter.getApplication().hideLayer("SlideSetting");
            }
                
        });
        

        /*
         * Sound button
         */
        final ImageView soundButtonIV = new ImageView(
                new Image(getClass().getResourceAsStream("/img/Sound.png")));
        soundButtonIV.setFitWidth(32);
        soundButtonIV.setFitHeight(32);
        final Button soundButton = new Button(
                resourceBundle.getString("button.soundButton.text"));
        soundButton.setMnemonicParsing(false);
        soundButton.setGraphic(soundButtonIV);
        soundButton.setOnAction(e -> {
            // The popup is hidden on every platform; on one that is neither desktop nor Android,
            // nothing further happens.
            presenter.getApplication().hideLayer("SlideSetting");
            if (Platform.isDesktop()) {
                Dialog dialog = new Dialog(true);
                
                StackPane root = new StackPane();
                 
                // Stacked over the browser in the StackPane and bound below to the page's load
                // progress.
                ProgressBar progress=new ProgressBar();
                
                
                WebView browser = new WebView();
                // Loads a fixed start page in which the user browses for audio.
                browser.getEngine().load("http://www.yisell.com");
                root.getChildren().addAll(browser, progress);
                
                dialog.setContent(root);
                
                progress.progressProperty().bind(browser.getEngine().getLoadWorker().progressProperty());
                
                browser.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
                    // The bar is hidden only on SUCCEEDED; a failed or cancelled load leaves it
                    // showing.
                    if((newValue == Worker.State.SUCCEEDED)) {
                        progress.setVisible(false);
                    }
                });
                
                Button webChoose = new Button(resourceBundle.getString("dialog.audioselect.fromweb"));
                
                webChoose.setOnAction(ae -> {
                    Object audiosrc;
                    // The script returns the src of the first audio element on the current page,
                    // or an empty string when there is none; a null or blank result shows the
                    // not-found toast instead.
                    if((audiosrc = browser.getEngine().executeScript(
                                "function jcef_getaudio() {"
                              + 	"\tif(document.getElementsByTagName('audio').length > 0) {"
                              + 	"\t\tvar audiosrc = document.getElementsByTagName('audio')[0].src;"
                              + 	"\t\treturn audiosrc; "
                              + 	"\t} else {"
                              + 	"\t\treturn '';"
                              + 	"\t}}"
                              + "jcef_getaudio();"
                            )) != null && !audiosrc.toString().trim().equals("")) {
                        // Replacing the page with small static content unloads it before the
                        // dialog closes; the close button does the same.
                        browser.getEngine().loadContent("<b>hello</b>");
                        // The callback is wrapped in runLater so setAudio runs on the FX
                        // application thread whatever thread the download reports on; a null file
                        // is ignored. The dialog hides at once, without waiting for the download.
                        ImageDownloader.downloadAsync(audiosrc.toString(), webfile -> javafx.application.Platform.runLater(() -> {
                            if (webfile != null) {
                                slideHandler.setAudio(webfile);
                            }
                        }));
                        dialog.hide();
                    } else {
                        Toast toast = new Toast(resourceBundle.getString("dialog.audioselect.notfound"));
                        toast.show( );
                    }
                });
                Button close = new Button(resourceBundle.getString("dialog.close"));
                close.setOnAction(ae -> {
                    browser.getEngine().loadContent("<b>hello</b>");
                    dialog.hide();
                });

                Button fileChoose = new Button(resourceBundle.getString("dialog.audioselect.fromlocal"));
                fileChoose.setOnAction(ae -> {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle(resourceBundle.getString("dialog.audioselect.title"));
                    // The chooser opens in the application root directory and lists only .wav and
                    // .mp3 files.
                    File defaultDirectory = new File(AnimationApplication.getRootDir().getAbsolutePath());
                    fileChooser.setInitialDirectory(defaultDirectory);
                    FileChooser.ExtensionFilter filter = 
                        new FileChooser.ExtensionFilter("Sound Files", "*.wav", "*.mp3");
                    fileChooser.getExtensionFilters().addAll(filter);
                    
                    // A null owner leaves the chooser unattached to any window; the result is null
                    // when the user cancels.
                    File chosenFile = fileChooser.showOpenDialog(null);
                    
                    File localfile;
                    // Audio is set only when a file was chosen and importFile returns non-null;
                    // the dialog closes in every case, including cancel.
                    if((chosenFile != null) &&
                        (localfile = ImageDownloader.importFile(chosenFile)) != null) {
                        slideHandler.setAudio(localfile);
                    }
                    dialog.hide();
                });
                dialog.getButtons().addAll(webChoose, fileChoose, close);
                dialog.showAndWait();
            } else if(Platform.isAndroid()) {
                WebviewService service = Services.get(WebviewService.class).isPresent() ? 
                        Services.get(WebviewService.class).get() : null;
                // Opens the same start page in the native webview with an equivalent script,
                // written as a function that calls itself; its result reaches the callback as
                // data.
                service.open( "http://www.yisell.com", "(function () {"
                            + 	"\tif(document.getElementsByTagName('audio').length > 0) {"
                            + 	"\t\tvar audiosrc = document.getElementsByTagName('audio')[0].src;"
                            + 	"\t\treturn audiosrc; "
                            + 	"\t} else {"
                            + 	"\t\treturn '';"
                            + 	"\t}})();"
                        ,  WebFileType.AUDIO, data -> { 
                            // A null or blank result shows the not-found toast; otherwise the URL
                            // is downloaded and a non-null file becomes the slide audio. Unlike
                            // the desktop path, this callback calls setAudio without runLater.
                            if( !(data == null || data.toString().trim().equals("")) ) {
                                ImageDownloader.downloadAsync(data.toString(), file -> {
                                    if (file != null) {
                                        slideHandler.setAudio(file);
                                    }
                                });
                            } else {
                                Toast toast = new Toast(resourceBundle.getString("dialog.audioselect.notfound"));
                                toast.show();
                            }
                        });
                
            }
        });

        /*
         * Canvas duration setting label
         */
        final Label durationLabel = new Label(resourceBundle.getString("button.changeDuration.text"));
        durationLabel.setPadding(new Insets(0, 20, 0, 20));
        /*
         * Canvas duration setting Slider
         */
        final Slider slideDurationSlider = new Slider();
        // The range is 1 to 10 with a default of 2; keyboard steps move by 1, but dragging gives
        // fractional values.
        slideDurationSlider.setBlockIncrement(1.0f);
        slideDurationSlider.setMax(10);
        slideDurationSlider.setMin(1);
        slideDurationSlider.setValue(2);
        slideDurationSlider.valueProperty().addListener(
                (observable, oldValue, newValue)
                -> {
                    // intValue truncates, so 3.7 sets a duration of 3; each change while dragging
                    // calls setDuration again.
                    slideHandler.setDuration(newValue.intValue());
                });

        VBox slideSettingVBox = new VBox(playSlideButton, stopPlayButton, addSlideButton,
                deleteSlideButton, recordVoiceButton, soundButton, durationLabel, slideDurationSlider);
        slideSettingVBox.setStyle("-fx-background-color: #6A5ACD");
        slideSettingVBox.setPadding(new Insets(10, 10, 10, 10));
        slideSettingVBox.setSpacing(10);
        slideSettingVBox.setPrefWidth(128);
        slideSettingVBox.setPrefHeight(100);

        // The menu column is the popup's content, placed on the right side.
        this.sidePopup = new SidePopupView(slideSettingVBox, Side.RIGHT, Boolean.TRUE);
        this.sidePopup.setOnShowing(e -> {
            // Syncs the slider to the handler's duration each time the popup opens; if that
            // changes the value, the listener fires and writes the same duration back.
            slideDurationSlider.setValue(slideHandler.getDuration().intValue());
        });
    }

    /**
     * Associate PrimaryPresenter with me.
     *
     * @param primaryPresenter PrimaryPresenter
     */
    public final void setPresenter(final PrimaryPresenter primaryPresenter) {
        // Must be called before the popup is shown or any control is used, since every handler and
        // captureViewport read the fields set here.
        presenter = primaryPresenter;
        slideHandler = primaryPresenter.getSlideHandler();
        // computeViewportBounds combines this scroll pane's values with the canvas size, so the
        // canvas should be the pane's content for the computed region to match what is shown.
        scrollPane = primaryPresenter.getScrollPane();
        canvas = primaryPresenter.getTheCanvas();
    }

    /**
     * Get my popup view.
     *
     * @return SidePopupView
     */
    public final SidePopupView getSidePopup() {
        return this.sidePopup;
    }
    
    /**
     * Called once when the add-slide dialog opens and after each arrow move; each call renders a
     * new snapshot.
     */
    private ImageView captureViewport() {
        // Snapshot of the part of the canvas visible in the scroll pane, shown at half size.
        SnapshotParameters spa = new SnapshotParameters();
        BoundingBox bounds = computeViewportBounds();
        // The snapshot is clipped to the visible region in canvas coordinates; e.g. a 400x300
        // viewport gives a 400x300 image, displayed at 200x150.
        spa.setViewport(new Rectangle2D(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight()));
        ImageView iv = new ImageView(canvas.snapshot(spa, null));
        iv.setFitWidth(bounds.getWidth() * 0.5);
        iv.setFitHeight(bounds.getHeight() * 0.5);
        return iv;
    }
    
    private BoundingBox computeViewportBounds() {
        // Map the scroll values onto the canvas size to find the visible region.
        double hmin = scrollPane.getHmin();
        double hmax = scrollPane.getHmax();
        double hvalue = scrollPane.getHvalue();

        double contentWidth = canvas.getLayoutBounds().getWidth();
        double viewportWidth = scrollPane.getViewportBounds().getWidth();

        // The offset is the scroll fraction times the overflow: with content 1000 wide, a 400-wide
        // viewport, range 0 to 1 and Hvalue 0.5, it is 600 * 0.5 = 300. Content no wider than the
        // viewport gives 0.
        double hoffset = Math.max(0, contentWidth - viewportWidth) * (hvalue - hmin) / (hmax - hmin);

        double vmin = scrollPane.getVmin();
        double vmax = scrollPane.getVmax();
        double vvalue = scrollPane.getVvalue();

        double contentHeight = canvas.getLayoutBounds().getHeight();
        double viewportHeight = scrollPane.getViewportBounds().getHeight();

        // The same mapping, applied vertically.
        double voffset = Math.max(0, contentHeight - viewportHeight) * (vvalue - vmin) / (vmax - vmin);

        // Width and height are the viewport's own, not clipped to the content size.
        return new BoundingBox(hoffset, voffset, viewportWidth, viewportHeight);
    }

}

/*
 * Builds the home gallery of animations. Each time the view is shown, it fetches the animation
 * list from AnimationApi, starts loading a screenshot for each item and fills a tile pane with one
 * card per animation. Each card's overflow menu leads to play, open, help and, for some items,
 * delete. Play and open both download the animation's ffxml text into the app root directory,
 * after a canonical-path check. Play shows the file in a dialog-hosted SlideContainer, while open
 * hands it to the shared editor container. Help downloads a video once into a private assets
 * folder and plays it with JavaFX media on desktop or with the platform VideoService elsewhere.
 */
package com.jalderel.animation.views;

import i18n.BundleLoader;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.slide.SlideContainer;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.VideoService;
import com.gluonhq.charm.glisten.afterburner.GluonPresenter;
import com.gluonhq.charm.glisten.animation.BounceInRightTransition;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.connect.GluonObservableList;

import api.AnimationApi;
import api.AnimationItem;

import response.ResponseStatus;
import response.ServerUrls;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

/**
 * The FXML loader injects galleryView and galleryPane before initialize runs.
 */
public class GalleryPresenter extends GluonPresenter<AnimationApplication> {
	
	/**
	 * Holds the bundle for all user-facing strings; doPlayAnimation reloads it into this field
	 * before building its buttons.
	 */
	ResourceBundle resources = BundleLoader.getBundle();

    @FXML
    private View galleryView;
    
    @FXML
    private TilePane galleryPane;
    
    /**
     * Requested height in pixels for each screenshot; the width follows the image's aspect ratio.
     */
    private static final double IMAGE_HEIGHT = 180;
    
    /**
     * Only registers behaviour; the app bar and the data are set up each time the view becomes
     * visible.
     */
    public void initialize() {
	galleryView.setShowTransitionFactory(BounceInRightTransition::new);
        
        // The app bar is shared across views, so its icon, title and actions are rebuilt on every
        // show, and the list is fetched again so it reflects changes made elsewhere.
        galleryView.showingProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue) {
                AppBar appBar = MobileApplication.getInstance().getAppBar();
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e ->
                        MobileApplication.getInstance().getDrawer().open()));
                appBar.setTitleText(resources.getString("drawer.homeItem.title"));
                // Switches to the create view first, then resets the shared editor container to a
                // new animation.
                appBar.getActionItems().add(MaterialDesignIcon.ADD.button(e -> {
                MobileApplication.getInstance().switchView(AnimationApplication.CREATE_VIEW);
                PrimaryPresenter.SLIDE_CONTAINER.newAnimation();
                }));
                appBar.getActionItems().add(MaterialDesignIcon.SEARCH.button(e->{}));
                reloadData();
            }
        });
    }
    
    /**
     * Requests the full list and rebuilds the pane from scratch inside the callback; the three
     * early returns leave the current cards untouched.
     */
    private void reloadData() {
	AnimationApi.getInstance().listAnimations(response -> {
		// A null response, a FAIL status and a NOTLOGIN status each end the callback with a toast,
		// and NOTLOGIN also switches to the login view; openAnimation, playAnimation and
		// deleteAnimation repeat this pattern.
		if(null==response) {
		    Toast toast = new Toast(resources.getString("response.fail.null"));
		    toast.show();
		    return;
		}else if(response.getStatus() ==ResponseStatus.FAIL) {
		    Toast toast = new Toast(response.getMessage());
		    toast.show();
		    return;
		} else if(response.getStatus() == ResponseStatus.NOTLOGIN) {
		    MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
		    Toast toast = new Toast(resources.getString("response.fail.notlogin"));
		    toast.show();
		    return;
		}
		GluonObservableList<AnimationItem> data = response.getData();
		// Images are keyed by screenshot name, so items sharing a screenshot end up sharing the
		// Image from the later put.
		Map<String, Image> imageCollection = new HashMap<>();
		for(AnimationItem animation: data) {
		    String url = ServerUrls.getScreenshotBaseUrl() + URLEncoder.encode(animation.getScreenshot());
		    // A width of 0 with preserveRatio set lets the width follow the 180 pixel height; the
		    // last true loads in the background, so cards can appear before their pictures.
		    Image image = new Image(url, 0d, IMAGE_HEIGHT,true,true,true);
		    imageCollection.put(animation.getScreenshot(), image);
		}
		// Cleared only after a good response, so a failed reload keeps the old cards.
		galleryPane.getChildren().clear();
		for(AnimationItem item: data) {        
		    VBox vLeft = new VBox();
		    vLeft.getChildren().addAll(MaterialDesignIcon.ACCOUNT_CIRCLE.graphic(), new Label(item.getUsername()));
		    Label name = new Label(item.getName());
		    name.setStyle("-fx-font-family: \"Microsoft YaHei\";-fx-font-size: 14pt ;");
		    // The description joins the view count, a localized label and the first ten characters
		    // of the creation time string.
		    Label desc = new Label(item.getViewNum()+
					resources.getString("animation.listview.title") +
					item.getCreatetime().substring(0, 10));
		    VBox vRight = new VBox();
		    vRight.getChildren().addAll(name, desc);
		    vRight.setPadding(new Insets(10, 30, 10, 30));
		    ContextMenu contextMenu = new ContextMenu();
		    MenuItem play = new MenuItem(resources.getString("animation.listview.play"));
		    MenuItem open = new MenuItem(resources.getString("animation.listview.open"));
		    MenuItem delete = new MenuItem(resources.getString("animation.listview.delete"));
		    play.setOnAction((event) -> {
		        contextMenu.hide();
		        playAnimation(item.getId(),item.getFfxml());
		    });
		    open.setOnAction((event) -> {
		        contextMenu.hide();
		        openAnimation(item.getId(),item.getFfxml(), item.getName());
		    });
		    delete.setOnAction((event) -> {
		        contextMenu.hide();
		        deleteAnimation(item);
		    });
		    // The help entry is offered only for non-blank help text; helpAnimation checks this
		    // again.
		    if(item.getHelp() !=null && !item.getHelp().trim().equals("")) {
		        MenuItem help = new MenuItem(resources.getString("animation.listview.teach"));
		        help.setOnAction((event) -> {
		            contextMenu.hide();
		            helpAnimation(item.getId(), item.getName(), item.getHelp()); 
		        });
		        contextMenu.getItems().addAll(play,open, help);
		    }else {
		        contextMenu.getItems().addAll(play,open);
		    }
		    // Only items whose type is 1 get the delete entry, placed last in the menu.
		    if(item.getType()==1) {
		        contextMenu.getItems().add(delete);
		    }
		    Node more = MaterialDesignIcon.MORE_VERT.graphic();
		    more.setOnMouseClicked(
		        event -> {
		            // The menu is anchored to the icon and opens at the click's screen
		            // coordinates.
		            contextMenu.show(more, event.getScreenX(), event.getScreenY());
		    	}
		    );
		    HBox hLower = new HBox();
		    hLower.getChildren().addAll(vLeft, vRight, more);
        
		    ImageView imageView = new ImageView();
		    imageView.setImage(imageCollection.get(item.getScreenshot()));
		    VBox vBox = new VBox();
		    // deleteAnimation later uses this id to find the card to remove.
		    vBox.setId("animation_imageview_"+item.getId());
		    vBox.getChildren().addAll(imageView, hLower);
		    galleryPane.getChildren().add(vBox);
		}
	    });
    }
    
    /**
     * Shows a modal dialog with a spinner, ensures the help video is in local storage on a worker
     * thread, then swaps the spinner for playback on the FX thread.
     */
    private void helpAnimation(Long id, String name, String help) {
	if(null==help || help.trim().equals("")) {
	    return;
	}
	Dialog dialog = new Dialog(true);
	dialog.setTitleText(resources.getString("dialog.help.title"));
	ProgressIndicator progress = new ProgressIndicator();
	VBox v = new VBox(progress);
	v.setAlignment(Pos.CENTER );
	dialog.setContent(v);
	Button close = new Button(resources.getString("dialog.close"));
	close.setOnAction(event->dialog.hide());
	dialog.getButtons().addAll(close);
	// The download starts only once the dialog is shown, so the spinner is visible while it runs;
	// showAndWait below blocks until the dialog closes.
	dialog.setOnShown(event-> {
	    new Thread(() -> {
		// If the assets folder is missing and cannot be created, or is not writable, the thread
		// ends and the spinner stays until the dialog is closed.
		File assets = new File(AnimationApplication.getPrivateDir().getAbsolutePath() + "/assets");
		boolean assetsExists = assets.exists();
		if(!assets.exists()) {
			assetsExists=assets.mkdir();
		}
		
		if(assetsExists&&assets.canWrite()) {
		    // the help video is cached under a file name built from the character codes of the animation name
		    File helpFile = new File(assets, toAscii(name)+".mp4");
		    // An existing file is reused as is, so the video for a given name is downloaded only
		    // the first time.
		    if(!helpFile.exists()) {
		        try (BufferedInputStream in = new BufferedInputStream(new URL(ServerUrls.getHelpBaseUrl()+ URLEncoder.encode(help)).openStream());
		         FileOutputStream fileOutputStream = new FileOutputStream(helpFile)) {
		            byte dataBuffer[] = new byte[1024];
		             int bytesRead;
		             // Copies in 1024 byte chunks until read returns -1 at end of stream.
		             while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
		                 fileOutputStream.write(dataBuffer, 0, bytesRead);
		             }
		        } catch (IOException e) {
		            // no partial file is kept as the cached video
		            helpFile.delete();
		            // The UI work after a failure goes through runLater because this code runs on
		            // the worker thread.
		            javafx.application.Platform.runLater(() -> {
		                dialog.hide();
		                Toast toast = new Toast(e.getMessage());
		                toast.show();
		            });
		            return;
		        }
		    }
		    javafx.application.Platform.runLater(()->{
		        v.getChildren().clear();
		        // Desktop plays the local file inline, in place of the spinner.
		        if(Platform.isDesktop()) {
		            Media video = new Media(helpFile.toURI().toString());
		            MediaPlayer mediaPlayer = new MediaPlayer(video);
		            MediaView viewer = new MediaView(mediaPlayer);
		            viewer.setPreserveRatio(true);
		            v.getChildren().add(viewer);
		            mediaPlayer.play();
		            // Stopping and disposing the player when the dialog hides ends playback and
		            // releases the media.
		            dialog.setOnHidden(hiddenEvent->{
		                if(mediaPlayer!=null) {
		                    mediaPlayer.stop();
		                    mediaPlayer.dispose();
		                }
		            });
		        }else {
		            // Elsewhere, playback goes to VideoService if one exists; if none does, the
		            // dialog is left empty.
		            Optional<VideoService> videoService = Services.get(VideoService.class);
		            videoService.ifPresent(service -> {
		            service.setControlsVisible(true);
		            service.setFullScreen(true);
		            service.getPlaylist().clear();
		            // Only the file name goes into the playlist, not the full path.
		            service.getPlaylist().add(helpFile.getName());
		            service.setCurrentIndex(0);
		            service.show();
		            service.play();
		        });
		        // The service is looked up again on hide, so closing the dialog also stops and
		        // hides the external player.
		        dialog.setOnHidden(hiddenEvent->{
		       	 Optional<VideoService> hiddenVideoService = Services.get(VideoService.class);
		            hiddenVideoService.ifPresent(service -> {
		                service.stop();
		                service.hide();
		            });
		        });
		        }
		    });
		}
            }).start();
        });
	dialog.showAndWait();
    }
    
    /**
     * Writes the ffxml text to a file named after the animation in the root directory and loads it
     * into the shared editor; a null ffxml does nothing.
     */
    private void openAnimation(Long id, String ffxml, String name) {
	if(null==ffxml) {
	    return;
	}
	// The callback is empty, so the outcome of the opened mark is ignored; it is sent even if the
	// path check below fails.
	AnimationApi.getInstance().markOpened(id, response -> {});
	File file = new File(AnimationApplication.getRootDir(), name + ".ffxml");
	// The name comes from server data, so the built path must stay inside the root directory
	// before anything is written.
	if(!isInRootDir(file)) {
	    return;
	}
	AnimationApi.getInstance().downloadFfxml(ffxml, response -> {
        	if(null==response) {
        	    Toast toast = new Toast(resources.getString("response.fail.null"));
        	    toast.show();
        	    return;
        	}else if(response.getStatus() ==ResponseStatus.FAIL) {
        	    Toast toast = new Toast(response.getMessage());
        	    toast.show();
        	    return;
        	} else if(response.getStatus() == ResponseStatus.NOTLOGIN) {
        	    MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
        	    Toast toast = new Toast(resources.getString("response.fail.notlogin"));
        	    toast.show();
        	    return;
        	}
        		// Passing false overwrites the file rather than appending to it.
        		try (FileWriter writer = new FileWriter(file, false)) {
        		    writer.write(response.getData());
        		} catch (Exception e) {
                            e.printStackTrace();
                            Toast toast = new Toast(e.getMessage());
                            toast.show();
                            return;
        		}
            	// The view switch comes before loading, and the success toast appears only when
            	// loadAnimation returns true.
            	MobileApplication.getInstance().switchView(AnimationApplication.CREATE_VIEW);
            	if (PrimaryPresenter.SLIDE_CONTAINER.loadAnimation(file)) {
            	    Toast toast = new Toast(resources.getString("response.success.saveanimation"));
            	    toast.show();
            	}
	});
    }
    
    /**
     * Like openAnimation, but names the local file after the last segment of the ffxml path and
     * plays it in a dialog instead of opening it for editing.
     */
    private void playAnimation(Long id, String ffxml) {
	if(null==ffxml) {
	    return;
	}
	AnimationApi.getInstance().markPlayed(id, response -> {
            	});
	// For example, "files/user/demo.ffxml" gives "demo.ffxml"; a path with no slash is used whole.
	String[] paths = ffxml.split("/");
	String ffxmlFilename = paths[paths.length-1];
	File file = new File(AnimationApplication.getRootDir(), ffxmlFilename);
	if(!isInRootDir(file)) {
	    return;
	}
	// Removes any earlier copy before the download, so only fresh content is played.
	if(file.exists()) {
	    file.delete();
	}
	AnimationApi.getInstance().downloadFfxml(ffxml, response -> {
        	if(null==response) {
        	    Toast toast = new Toast(resources.getString("response.fail.null"));
        	    toast.show();
        	    return;
        	}else if(response.getStatus() ==ResponseStatus.FAIL) {
        	    Toast toast = new Toast(response.getMessage());
        	    toast.show();
        	    return;
        	} else if(response.getStatus() == ResponseStatus.NOTLOGIN) {
        	    MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
        	    Toast toast = new Toast(resources.getString("response.fail.notlogin"));
        	    toast.show();
        	    return;
        	}
        		try (FileWriter writer = new FileWriter(file, false)) {
        		    writer.write(response.getData());
        		} catch (Exception e) {
                            e.printStackTrace();
                            Toast toast = new Toast(e.getMessage());
                            toast.show();
                            return;
        		}
            doPlayAnimation(file);
	});
    }
    
    /**
     * Builds a modal player: a large canvas inside a non-scrolling pane, plus a hidden
     * SlideContainer that drives it.
     */
    private void doPlayAnimation(File file) {
	resources = BundleLoader.getBundle();
	Dialog dialog = new Dialog(true);
        final AnchorPane canvas = new AnchorPane();
        // The canvas is 3500 by 3800 and the pane starts scrolled to the middle, with bars hidden
        // and panning off, so only the centre region is seen.
        canvas.setPrefSize(3500, 3800);
        final ScrollPane scrollPane = new ScrollPane(canvas);
        scrollPane.setVvalue(0.5);
        scrollPane.setHvalue(0.5);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setPannable(false);
        final SlideContainer animationFrame = new SlideContainer();
        // Sized from the gallery's scene, so the gallery must already be attached to a scene.
        animationFrame.setPrefWidth(galleryPane.getScene().getWidth());
        animationFrame.setPrefHeight(60);
        final HBox slideContainer = new HBox();
        animationFrame.setCenter(slideContainer);
        animationFrame.setCanvas(canvas, scrollPane);
        animationFrame.setSlideBox(slideContainer);
        // Kept hidden; it only manages the slides and the playback on the canvas.
        animationFrame.setVisible(false);
	VBox v = new VBox(scrollPane, animationFrame);
	dialog.setContent(v);
	Button larger = new Button(resources.getString("dialog.play.scale.plus"));
	larger.setOnAction((event)->{
	    // Scaling multiplies: two presses give 1.05 × 1.05 = 1.1025, and a smaller press after a
	    // larger one gives 1.05 × 0.95 = 0.9975, not exactly 1.
	    canvas.setScaleX(canvas.getScaleX()*1.05);
	    canvas.setScaleY(canvas.getScaleY()*1.05);
	});
	Button smaller = new Button(resources.getString("dialog.play.scale.minus"));
	smaller.setOnAction((event)->{
	    canvas.setScaleX(canvas.getScaleX()*0.95);
	    canvas.setScaleY(canvas.getScaleY()*0.95);
	});
	Button close = new Button(resources.getString("dialog.help.close"));
	// Playback stops before the dialog hides.
	close.setOnAction(event->{
	    animationFrame.stop();
	    dialog.hide();
	});
	dialog.getButtons().addAll(larger, smaller,close);
	// runLater lets the slide be added and the animation loaded after this method has reached
	// showAndWait.
	javafx.application.Platform.runLater(()-> {
	    animationFrame.addNewSlide();
	    animationFrame.loadAnimation(file);
	    animationFrame.play(true, true, false);
	});
	dialog.showAndWait();
    }
    
    /**
     * Returns true only when the file's canonical path lies below the app root; an IOException
     * while resolving counts as outside.
     */
    private boolean isInRootDir(File file) {
	try {
	    String root = new File(AnimationApplication.getRootDir(), "").getCanonicalPath();
	    // The trailing separator keeps a sibling like /data/app2/x from matching root /data/app,
	    // and a name like ../x that resolves to /data/x fails as well.
	    String prefix = root.endsWith(File.separator) ? root : root + File.separator;
	    return file.getCanonicalPath().startsWith(prefix);
	} catch (IOException e) {
	    return false;
	}
    }
    
    /**
     * Joins the decimal char codes of s with hyphens, so "ab" becomes "97-98"; the result holds
     * only digits and hyphens whatever the input characters.
     */
    private String toAscii(String s){
	char[] chars = s.toCharArray();
	StringBuffer sb = new StringBuffer("");
	for(int i = 0; i < chars.length; i++){
	    if(i == 0){
		sb.append((int)chars[i]);
	    }else {
		sb.append("-").append((int)chars[i]);
	    }
	}
	return sb.toString();
    }

    /**
     * Asks the server to delete the animation by name and, once it reports success, removes the
     * matching card.
     */
    private void deleteAnimation(AnimationItem item) {
	AnimationApi.getInstance().deleteAnimation(item.getName(), response -> {
		if(null==response) {
        	    Toast toast = new Toast(resources.getString("response.fail.null"));
        	    toast.show();
        	    return;
        	}else if(response.getStatus() ==ResponseStatus.FAIL) {
        	    Toast toast = new Toast(response.getMessage());
        	    toast.show();
        	    return;
        	} else if(response.getStatus() == ResponseStatus.NOTLOGIN) {
        	    MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
        	    Toast toast = new Toast(resources.getString("response.fail.notlogin"));
        	    toast.show();
        	    return;
        	}
		// the tile goes once the server has deleted the animation
		for(Node node: galleryPane.getChildren()) {
		    // The break ends the loop right after removal, so the child list is not iterated again
		    // after it changes.
		    if(node.getId().equals("animation_imageview_"+item.getId())) {
			galleryPane.getChildren().remove(node);
			break;
		    }
		}
		Toast toast = new Toast(resources.getString("response.fail.deleteanimation"));
		toast.show();
	});
    }

}

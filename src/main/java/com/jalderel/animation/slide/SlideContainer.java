/*
 * Keeps an ordered list of slide views shown in a horizontal strip and tracks the selected one,
 * sending editing calls (undo, duration, scroll, anchor links) to that slide. Playback moves
 * through the list in two steps: play starts a slide's voice audio and its transition, and
 * onTransitionFinished advances or loops. Both share the flags playing, stopRequested, captureMode
 * and retryCount. A capture playback feeds a SlideSnapshotter, and exportVideo later turns its
 * frames into a video. Animations are saved and loaded as JSON through Jackson, and setCanvas and
 * setSlideBox must be called before any slide is created.
 */
package com.jalderel.animation.slide;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.AudioRecordingService;
import com.gluonhq.charm.down.plugins.AudioService;
import com.gluonhq.charm.down.plugins.MP4Service;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Alert;
import com.gluonhq.charm.glisten.control.Toast;

import app.canvas.CanvasController;

import response.ResponseStatus;

import i18n.BundleLoader;

import model.ActionType;

import anchor.AnchorType;

import api.AnimationApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.jcodec.common.io.IOUtils;

public class SlideContainer extends BorderPane implements CanvasController {
	
	private AnchorPane canvas;
	private ScrollPane scrollPane;
	private final List<SlideView> slides = new ArrayList<SlideView>();
	private SlideView currentSlide;
	private HBox slideBox;
	
	/**
	 * Frames from the most recent finished capture playback; exportVideo refuses to run while this
	 * list is empty.
	 */
	private ArrayList<Image> capturedFrames = new ArrayList<Image>();
	/**
	 * Non-null only while a capture playback is recording; finishCapture sets it back to null.
	 */
	private SlideSnapshotter snapshotter = null;

	private final ResourceBundle resources = BundleLoader.getBundle();
	private boolean playing = false;
	private boolean stopRequested = false;
	private boolean captureMode = false;
	/**
	 * Counts the continuations granted by tryContinuePlayback; once it passes 30, playback is
	 * forced to stop and the count returns to 0.
	 */
	private int retryCount = 0;

	private Set<AnchorBindDto> anchorBindings = new HashSet<AnchorBindDto>();
	private String fileName = null;
	// the voice listener of the latest recording, taken off when the next one starts
	private ListChangeListener<String> chunkListener = change -> { };
	
	public final void setCanvas(final AnchorPane theCanvas, final ScrollPane pane) {
		this.canvas = theCanvas;
		this.scrollPane = pane;
	}

	public final void setSlideBox(final HBox hbox) {
		this.slideBox = hbox;
	}
	
	@Override
	public final void onItemChanged(final String changeId, final ActionType type) {
		// Assumes a slide is selected; unlike setDuration there is no null check here.
		currentSlide.refresh();
	}

	@Override
	public final void connect(
			final String sourceId, 
			final AnchorType sourceType, 
			final String targetId,
			final AnchorType targetType) {
		// Anchor types are stored by name, and saveAnimation writes this set into the JSON
		// unchanged.
		anchorBindings.add(new AnchorBindDto(
				sourceId, sourceType.name(), 
				targetId, targetType.name()
			));
	}
	
	@Override
	public final Set<AnchorBindDto> getAnchorBindings() {
		return anchorBindings;
	}

	@Override
	public final SlideView addSlide() {
		SlideView slide = new SlideView(this, this.canvas, this.scrollPane);
		// A new slide takes the scroll pane's current viewport position as its own.
		slide.setScrollPosition(this.scrollPane.getVvalue(), this.scrollPane.getHvalue());
		slideBox.getChildren().add(slide);
		slides.add(slide);
		selectSlide(slide, false);
		return slide;
	}
	
	@Override
	public final void deleteCurrentSlide() {
		if(this.currentSlide != null) {
			deleteSlide(currentSlide);
		}
	}
	
	@Override
	public final void deleteSlide(final SlideView slide) {
		// At least one slide is always kept, so deleting the only remaining slide is ignored.
		if(slides.size() <= 1) {
			return;
		}
		int pos = -1;
		SlideView nextSlide = null;
		// Example: with [A, B, C], deleting A or B selects the slide after it, while deleting C
		// (pos 2, the last index) selects B.
		if((pos = slides.indexOf(slide)) != -1 && pos < slides.size() - 1) {
			nextSlide = slides.get(pos + 1);
		} else if(pos == slides.size() - 1) {
			nextSlide = slides.get(pos - 1);
		}
		slides.remove(slide);
		slideBox.getChildren().remove(slide);
		// If the slide was not in the list, nothing is removed and nextSlide is null, so every
		// slide is deselected and currentSlide becomes null.
		selectSlide(nextSlide, true);
	}
	
	public final void addNewSlide() {
		this.addSlide();
	}
	
	@Override
	public final void selectSlide(final SlideView slide, final boolean reload) {
		// Every slide is told whether it is the chosen one; passing null deselects all of them.
		currentSlide = slide;
		for(SlideView s : slides) {
			s.setSelected(s == slide, reload);
		}
	}

	/**
	 * With first=true, playback starts: the call marks playback as running, optionally starts
	 * frame capture, plays the selected slide's voice, applies its scroll and returns. Later calls
	 * pass first=false and start the transition from the selected slide to the one after it.
	 */
	@Override
	public final void play(boolean first, boolean capture, final boolean screenCapture) {
		// Once the last slide is reached, playback restarts from the first slide while it may continue
		while(true) {
			AudioService audioService = null;
			if(Services.get(AudioService.class).isPresent()) {
				audioService = Services.get(AudioService.class).get();
			}
			// In capture mode, playback starts from the first slide, which is reloaded.
			if(capture && slides.size() > 0) {
				selectSlide(slides.get(0), true);
			}
			if(first) {
				// Starting again while already playing is ignored.
				if(playing) {
					return;
				}
				captureMode = capture;
				playing = true;
				stopRequested = false;
				
				if (capture && screenCapture) {
					snapshotter = new SlideSnapshotter();
					snapshotter.startCapture(canvas, this.scrollPane);
				}
			}
			// Any voice still playing from the previous slide is stopped before the next one
			// starts.
			if(audioService != null) {
				audioService.stopPlay();
			}
			
			int pos = -1;
			SlideView nextSlide = null;
			// On the first call the target is the selected slide itself; after that it is the
			// slide following it, or null at the end of the list.
			if(first) {
				nextSlide = this.currentSlide;
			} else if((pos = slides.indexOf(currentSlide)) != -1 && pos < slides.size() - 1) {
				nextSlide = slides.get(pos + 1);
			}
			
			String voiceFileName = null;
			// Audio plays only when the service exists and both forms of getVoiceFile return a
			// name; the file is resolved against the application's root directory.
			if(nextSlide != null 
					&& audioService != null
					&& nextSlide.getVoiceFile(false) != null
					&& (voiceFileName = nextSlide.getVoiceFile(true)) != null) {
				File dest = new File(AnimationApplication.getRootDir(), voiceFileName);
				audioService.startPlay(dest);
			}
			
			if(first) {
				currentSlide.applyScroll(this.scrollPane);
				return;
			} else if(nextSlide != null) {
				currentSlide.transitionTo(nextSlide, this.scrollPane);
				return;
			} else {
				finishCapture();
				
				if(!tryContinuePlayback(first)) {
					return;
				}
				playing = false;
				selectSlide(slides.get(0), true);
				first = false;
				capture = false;
			}
		}
	}
	
	@Override
	public final void onTransitionFinished(final boolean first) {
		int pos = -1;
		if((pos = slides.indexOf(currentSlide)) != -1 && pos < slides.size() - 1) {
			if(!first) {
				selectSlide(slides.get(pos + 1), true);
			}
			// With first false outside capture mode, tryContinuePlayback returns false and resets
			// playback, so only capture playback keeps advancing from here.
			if(tryContinuePlayback(first)) {
				play(false, false, false);
			}
		} else {
			finishCapture();
			if(tryContinuePlayback(first)) {
				playing = false;
				selectSlide(slides.get(0), true);
				play(false, false, false);
			}
		}
	}
	
	/**
	 * Stops and resets all playback state, ending capture, when a stop was requested, when a
	 * non-first step runs outside capture mode, or when retryCount passes 30; otherwise it counts
	 * one more step. Starting from 0, calls succeed while retryCount is 0 to 30, so the 32nd call
	 * stops.
	 */
	private boolean tryContinuePlayback(final boolean first) {
		if(stopRequested || (!first && !captureMode) || retryCount > 30) {
			playing = false;
			stopRequested = false;
			captureMode = false;
			retryCount = 0;
			finishCapture();
			return false;
		}
		retryCount++;
		return true;
	}
	
	/**
	 * Moves the snapshotter's frames into capturedFrames and drops the snapshotter, so calls after
	 * the first do nothing.
	 */
	private void finishCapture() {
		if(snapshotter != null) {
			snapshotter.stopCapture();
			capturedFrames = snapshotter.getFrames();
			snapshotter = null;
		}
	}

	/**
	 * Writes every slide that has children, plus the anchor bindings, as JSON to dest, then
	 * uploads the file with the selected slide's thumbnail if that thumbnail is non-empty. The
	 * return value reflects only the local write; the upload result appears only as a toast.
	 */
	public final boolean saveAnimation(final String name, final File dest) {
		try {
			// fileName and the window title change before the write, so they keep the new name
			// even if the write then fails.
			fileName = dest.getName();
			final Stage stage = (Stage)getScene().getWindow();
			stage.setTitle(dest.getName() + " - " + resources.getString("drawer.head.title"));
			List<SlideDto> slideDtos = new ArrayList<SlideDto>();
			SlideDto slideDto = null;
			for(SlideView slide : slides) {
				// Empty slides are left out, so a reloaded file can hold fewer slides than were on
				// screen.
				if(!slide.hasChildren()) {
					continue;
				}
				slideDto = slide.getSlide();
				slideDtos.add(slideDto);
			}
			MicroPaintDto microPaintDto = new MicroPaintDto(slideDtos);
			microPaintDto.setBindings(this.anchorBindings);
			ObjectMapper jsonMapper = new ObjectMapper();
			// The JSON passes through a byte buffer and is written as text in the platform default
			// charset, overwriting any existing file.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			jsonMapper.writeValue(byteArrayOutputStream, microPaintDto);
			try (FileWriter writer = new FileWriter(dest, false)) {
				writer.write(byteArrayOutputStream.toString());
			}
			byte[] screenShot = currentSlide.getThumbnailBytes();
			if(screenShot != null 
					&& screenShot.length > 0) {
				// The file just written is read back, so the upload sends exactly the saved bytes.
				byte[] ffxml = IOUtils.readFileToByteArray(dest);
				AnimationApi.init();
				// A null response, FAIL and NOTLOGIN each show a failure toast, and NOTLOGIN also
				// switches to the login view; any other status counts as success.
				AnimationApi.saveAnimation(name, ffxml, screenShot, response -> {
					if(response == null) {
						Toast toast = new Toast(resources.getString("response.fail.null"));     
						toast.show();
					} else if(response.getStatus() == ResponseStatus.FAIL) {
						Toast toast = new Toast(response.getMessage());     
						toast.show();
					} else if(response.getStatus() == ResponseStatus.NOTLOGIN) {
						MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
						Toast toast = new Toast(resources.getString("response.fail.notlogin"));     
						toast.show();
					} else {
						Toast toast = new Toast(resources.getString("response.success.saveanimation"));     
						toast.show();
					}
				});
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public final boolean loadAnimation(final File dest) {
		try {
			final Stage stage = (Stage)getScene().getWindow();
			try (FileReader fr = new FileReader(dest)) {
				char[] chars = new char[8 * 1024];
				StringBuilder builder = new StringBuilder();
				int len;
				// read returns -1 at end of file, so the loop appends chunks of up to 8 KB until
				// then.
				while ((len = fr.read(chars)) >= 0) {
					builder.append(chars, 0, len);
				}
				byte[] bytes = builder.toString().getBytes();
				ObjectMapper mapper = new ObjectMapper();
				// Parsing happens before anything is cleared, so a file that fails to parse
				// (Jackson's exceptions are IOExceptions) leaves the current animation untouched
				// and shows the error as a toast.
				MicroPaintDto microPaintDto = mapper.readValue(bytes, MicroPaintDto.class);
				fileName = dest.getName();
				stage.setTitle(dest.getName() + " - " + resources.getString("drawer.head.title"));
				slideBox.getChildren().clear();
				slides.clear();
				// The loaded set replaces the old one, so later connect calls add to it.
				this.anchorBindings = microPaintDto.getBindings();
				for(SlideDto slideDto : microPaintDto.getSlides()) {
					SlideView slide = new SlideView(this, this.canvas, this.scrollPane);
					slide.setChildren(slideDto.getChildren());
					slide.setDuration(slideDto.getDuration());
					slide.setVoiceFile(slideDto.getVoiceFileName(), false);
					slide.setScrollPosition(slideDto.getVvalue(), slideDto.getHvalue());
					slideBox.getChildren().add(slide);
					slides.add(slide);
					// Each slide is selected as it is added, so the last one ends up selected; if
					// the file has no slides, the list stays empty and currentSlide keeps its
					// former value.
					selectSlide(slide, true);
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Toast toast = new Toast(e.getMessage());
			toast.show();
			return false;
		}
	}

	/**
	 * Resets to a single empty slide at the current scroll position, which satisfies deleteSlide's
	 * one-slide minimum.
	 */
	public final void newAnimation() {
		fileName = null;
		final Stage stage = (Stage)getScene().getWindow();
		stage.setTitle(resources.getString("drawer.head.title"));
		slideBox.getChildren().clear();
		slides.clear();
		this.anchorBindings.clear();
		SlideView slide = new SlideView(this, this.canvas, this.scrollPane);
		slide.setScrollPosition(this.scrollPane.getVvalue(), this.scrollPane.getHvalue());
		slideBox.getChildren().add(slide);
		slides.add(slide);
		selectSlide(slide, true);
	}
	
	/**
	 * Needs frames from an earlier capture playback. Voice file names are gathered in slide order,
	 * skipping slides without one, and passed with the frames to MP4Service; if that service is
	 * unavailable, the export returns false.
	 */
	public final boolean exportVideo(final File dest) {
		if(capturedFrames.size() == 0) {
			Alert alert = new Alert(javafx.scene.control.Alert.AlertType.ERROR,
					resources.getString("dialog.export.noimages")
			);
			alert.showAndWait();
			return false;
		}
		final ArrayList<String> audios = new ArrayList<String>();
		String voiceFileName = null;
		for(SlideView slide : slides) {
			if(slide.getVoiceFile(false) != null
					&& (voiceFileName = slide.getVoiceFile(true)) != null) {
				audios.add(voiceFileName);
			}
		}
		
		return Services.get(MP4Service.class).map(ser -> ser.export(dest, capturedFrames, audios.toArray(new String[0]))).orElse(false);
	}

	@Override
	public final void setDuration(final Integer duration) {
		if(currentSlide != null) {
			currentSlide.setDuration(duration);
		}
	}

	@Override
    public final Integer getDuration() {
        if(currentSlide != null 
                && currentSlide.getDuration() != null) {
            return currentSlide.getDuration();
        } else {
            // Falls back to 2 when no slide is selected or the slide has no duration.
            return Integer.valueOf(2);
        }
    }
	
	@Override
	public final void setViewportPosition(final double vvalue, final double hvalue) {
		if(currentSlide != null) {
			currentSlide.setScrollPosition(vvalue, hvalue);
		}
	}

	@Override
    public final void startVoiceRecording() {
        System.out.println("start to record voice");
        if(currentSlide != null) {
        	if(Platform.isAndroid() || Platform.isDesktop()) {
        		final AudioService audioService = Services.get(AudioService.class).isPresent()
        				? Services.get(AudioService.class).get() : null;
        		if(audioService == null) {
        			return;
        		}
        		final String fileName = System.currentTimeMillis() + ".wav";
        		currentSlide.setVoiceFile(fileName, false);
	        	File dest = new File(AnimationApplication.getRootDir(), fileName);
	        	audioService.startRecord(dest);
	        	if(Platform.isDesktop()) {
	            	// The previous chunk listener is removed before the new one is added, so only
	            	// one listener handles chunks at a time.
	            	audioService.getAudioChunkFiles().removeListener(chunkListener);
	            	audioService.getAudioChunkFiles().addListener(chunkListener = (ListChangeListener.Change<? extends String> change) -> {
		                while (change.next()) {
		                    if (change.wasAdded()) {
		                    	final List<? extends String> addedFilesList = change.getAddedSubList();
		                    	for(final String file : addedFilesList) {
		                			final File audioFile = new File(AnimationApplication.getRootDir(), file);
		                			// The listener reads currentSlide when a chunk arrives, so a
		                			// chunk goes to whichever slide is selected then, which may
		                			// not be the slide recording began on.
		                			currentSlide.setVoiceFile(file, true);
		                			audioService.getDuration(audioFile.getAbsolutePath(), 
		                					duration -> {	
		                        		currentSlide.setDuration(Integer.valueOf(duration));
		                        	});
		                			// The toast shows whatever duration the slide holds when it
		                			// runs on the JavaFX thread.
		                			javafx.application.Platform.runLater(() -> {
		                				Toast toast = new Toast(resources.getString("dialog.recordDuration.text") 
			            		   				+ currentSlide.getDuration() 
			            		   				+ resources.getString("dialog.recordDuration.second"));    
		                				toast.show();
		                			});
		                		}
		                    }
	            		}
		        	});
	        	}
        	} else {
	        	Services.get(AudioRecordingService.class).ifPresent(audio -> {
	        		// Old chunks are cleared first, so only chunks of this recording are reported.
	        		audio.clearAudioFolder();
		        	audio.getAudioChunkFiles().removeListener(chunkListener);
		        	audio.getAudioChunkFiles().addListener(chunkListener =
		        		(javafx.collections.ListChangeListener.Change<? extends String> change) -> {
		                    while (change.next()) {
		                        if (change.wasAdded()) {
		                        	final List<? extends String> addedFilesList = change.getAddedSubList();
		                        	for(final String chunkName : addedFilesList) {
			                        	final File audioFile = new File(audio.getAudioFolder(), chunkName);
			                        	final File dest = new File(AnimationApplication.getRootDir(), chunkName);
			                        	// A chunk that cannot be moved is skipped and not attached
			                        	// to the slide.
			                        	if(audioFile.renameTo(dest)) {
			                        		currentSlide.setVoiceFile(chunkName, true);
			                        		Services.get(AudioService.class).ifPresent(service -> {
			                        			service.getDuration(dest.getAbsolutePath(), 
			                        					duration -> {	
			                        		    	currentSlide.setDuration(Integer.valueOf(duration));
			                        		    });
			                        		});
			                        		javafx.application.Platform.runLater(() -> {
			                        			Toast toast = new Toast(resources.getString("dialog.recordDuration.text") 
			                        		   				+ currentSlide.getDuration() 
			                        		   				+ resources.getString("dialog.recordDuration.second"));    
			                    		    	toast.show();
			                        		});
			                        	}
		        	            	}
		                        }
                        		// Once any chunk exists, recording is stopped from a background
                        		// thread after a 2-second pause, so it ends about 2 seconds after
                        		// the first chunk is reported.
                        		if(audio.getAudioChunkFiles().size() > 0) {
    	        		        	new Thread(() -> {
    	        		            	try {
    	        							Thread.sleep(2000 );
    	        						} catch (InterruptedException e) {
    	        							e.printStackTrace();
    	        						}
    	        		        		audio.stopRecording();
    	        		        	}).start();
        		            	}
		                    }
		                }
		            );
		        	// The arguments are a sample rate of 8000 Hz, 8-bit samples, one channel and
		        	// 60-second chunks.
		        	audio.startRecording(8000, 8, 1, 60);
	        	});
        	}
        }
    }

	@Override
    public final void stopVoiceRecording() {
        System.out.println("end to record voice");
    	if(!Platform.isAndroid() && !Platform.isDesktop()) {
        	Services.get(AudioRecordingService.class).ifPresent(audio -> {new Thread(() -> {
            	try {
					Thread.sleep(2000 );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		audio.stopRecording();
        	}).start();});
    	} else {
    		AudioService audioService = null;
        	if(Services.get(AudioService.class).isPresent()) {
        		audioService = Services.get(AudioService.class).get();
        	}
        	if(audioService != null) {
        		audioService.endRecord();
	    		if(Platform.isAndroid()) {
		    		// On Android a slide must be selected and hold a voice file name, because new
		    		// File with a null child name throws NullPointerException.
		    		final File dest = new File(AnimationApplication.getRootDir(), currentSlide.getVoiceFile(false));
		    		if(dest.exists()) {
		    			audioService.getDuration(dest.getAbsolutePath(), 
	                		duration -> {
	                    	currentSlide.setDuration(Integer.valueOf(duration));
		    			});
						javafx.application.Platform.runLater(() -> {
							final Toast toast = new Toast(resources.getString("dialog.recordDuration.text") 
			            			+ currentSlide.getDuration() 
			   				+ resources.getString("dialog.recordDuration.second"));    
		    		       	toast.show();
						});
		    		}
	    		}
        	}
    	}
    }
	
	@Override
    public final void undo() {
		if(currentSlide != null) {
			currentSlide.undo();
		}
    }
    
    @Override
    public final void redo() {
    	if(currentSlide != null) {
    		currentSlide.redo();
		}
    }

    @Override
    public final void resetItem(final String id) {
        if(currentSlide != null) {
            currentSlide.resetItem(id);
        }
    }

    @Override
    public final SlideView getPreviousSlide(final SlideView slide) {
        // Returns null for the first slide and for a slide not in the list.
        int pos = slides.indexOf(slide);
        if(pos > 0) {
            return slides.get(pos - 1);
        }
        return null;
    }

	@Override
	public final void stop() {
		// Only raises a flag; playback ends the next time tryContinuePlayback runs.
		stopRequested = true;
	}

	@Override
	public final void setAudio(final File file) {
		// Requires a selected slide; the duration is read from the file only when AudioService is
		// available.
		currentSlide.setVoiceFile(file.getName(), true);
		AudioService audioService = null;
		if(Services.get(AudioService.class).isPresent()) {
			audioService = Services.get(AudioService.class).get();
		}
		if(audioService != null) {
			audioService.getDuration(file.getAbsolutePath(), duration -> {
				currentSlide.setDuration(Integer.valueOf(duration));
			});
		}
	}
	
	public final String getFileName() {
		return fileName;
	}
	
}

/*
 * Records periodic snapshots of the visible part of a canvas while a capture runs. startCapture
 * sets the capturing flag and hands this object, the canvas and its scroll pane to a
 * FrameCaptureTask on a daemon thread. stopCapture clears the flag, and getFrames returns the
 * shared frame list.
 */
package com.jalderel.animation.slide;

import java.util.ArrayList;

import javafx.concurrent.Task;
import javafx.geometry.BoundingBox;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;

public final class SlideSnapshotter {
	
	private float framesPerSecond = 3;
	/**
	 * 1000 / 3 gives 333.33, which is truncated to 333 ms between frames.
	 */
	long frameDelayMillis = (long) (1000.0f / framesPerSecond);
	
	ArrayList<Image> frames = new ArrayList<Image>();
	boolean capturing = false;

    public SlideSnapshotter() {}
	
    public final void startCapture(final AnchorPane node, final ScrollPane scrollPane) 
	{
		capturing = true;
		
		Task<Void> task = new FrameCaptureTask(this, node, scrollPane);
		
		Thread th = new Thread(task);
		// As a daemon thread, it does not keep the JVM alive on exit.
		th.setDaemon(true);
		th.start();
	}
	
	public final void stopCapture() 
	{
		capturing = false;
	}
	
	public final ArrayList<Image> getFrames() 
	{
		return frames;
	}
	
	final synchronized Image captureSnapshot(final AnchorPane node, final ScrollPane scrollPane) 
	{
		final double hmin = scrollPane.getHmin();
		final double hmax = scrollPane.getHmax();
		final double hvalue = scrollPane.getHvalue();
		// The viewport's offset within the node is the scrollable excess scaled by the scroll
		// fraction; for example, node width 2000, viewport 800 and hvalue 0.5 in 0..1 give 1200 *
		// 0.5 = 600.
		double xOffset = Math.max(0, node.getLayoutBounds().getWidth() 
				- scrollPane.getViewportBounds().getWidth()) 
				* (hvalue - hmin) / (hmax - hmin);		
		final double vmin = scrollPane.getVmin();
		final double vmax = scrollPane.getVmax();
		final double vvalue = scrollPane.getVvalue();
		double yOffset = Math.max(0, node.getLayoutBounds().getHeight() 
				- scrollPane.getViewportBounds().getHeight()) 
				* (vvalue - vmin) / (vmax - vmin);
		final BoundingBox viewBounds = new BoundingBox(
				xOffset, 
				yOffset, 
				scrollPane.getViewportBounds().getWidth(), 
				scrollPane.getViewportBounds().getHeight()
		);
		
        final SnapshotParameters params = new SnapshotParameters();
        final int width1 = (int) viewBounds.getWidth();
        final int height1 = (int) viewBounds.getHeight();
        // The size is rounded down to a multiple of 10, so 805 x 447 becomes 800 x 440.
        final int newWidth = width1 - width1 % 10;
        final int newHeight = height1 - height1 % 10;
        params.setViewport(new Rectangle2D(
        		viewBounds.getMinX(), viewBounds.getMinY(), 
        		newWidth, newHeight)
        );
        final WritableImage image = new WritableImage(newWidth, newHeight);
        // Node.snapshot must run on the JavaFX application thread.
        node.snapshot(params, image);
        return image;
    }
}

package com.jalderel.animation.slide;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;

// Takes a frame of the viewport every frameDelayMillis while the snapshotter is capturing.
final class FrameCaptureTask extends Task<Void> {

	private final SlideSnapshotter owner;
	private final AnchorPane node;
	private final ScrollPane scrollPane;

	FrameCaptureTask(final SlideSnapshotter owner, final AnchorPane node, final ScrollPane scrollPane) {
		this.owner = owner;
		this.node = node;
		this.scrollPane = scrollPane;
	}

	@Override
	protected Void call() throws InterruptedException {
		// An interrupt during get or sleep throws out of the loop and ends the task.
		while (owner.capturing) {
			final long start = System.currentTimeMillis();
			// Snapshots only work on the JavaFX thread; the frame is added there too, unless capturing stopped meanwhile
			final FutureTask<Void> frame = new FutureTask<Void>(() -> {
				if (owner.capturing) {
					owner.frames.add(owner.captureSnapshot(node, scrollPane));
				}
			}, null);
			Platform.runLater(frame);
			try {
				// Blocks until the snapshot has run, so capture requests never pile up on the
				// JavaFX thread. A failing snapshot is printed and capturing goes on.
				frame.get();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			// Subtracts the time this frame took. With a 333 ms delay and a 120 ms capture it
			// sleeps 213 ms, and a capture slower than the delay sleeps 0.
			Thread.sleep(Math.max(0, owner.frameDelayMillis - (System.currentTimeMillis() - start)));
		}
		return null;
	}
}

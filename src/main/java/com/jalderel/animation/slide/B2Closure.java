package com.jalderel.animation.slide;

import com.jalderel.animation.paint.dto.DraggableObjectDto;

import java.util.List;
import java.util.Stack;

// SlideView's undo stack: the slide's earlier children.
final class B2Closure extends Stack<List<DraggableObjectDto>> {

	private static final long serialVersionUID = 1L;

	private final SlideView owner;

	B2Closure(final SlideView owner) {
		this.owner = owner;
	}
}

package com.jalderel.animation.slide;

import com.jalderel.animation.paint.dto.DraggableObjectDto;

import java.util.List;
import java.util.Stack;

// SlideView's redo stack: the children that undo took back.
final class B2Closure2 extends Stack<List<DraggableObjectDto>> {

	private static final long serialVersionUID = 1L;

	private final SlideView owner;

	B2Closure2(final SlideView owner) {
		this.owner = owner;
	}
}

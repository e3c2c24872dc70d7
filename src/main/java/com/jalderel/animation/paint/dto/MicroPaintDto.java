/*
 * Top-level container for a list of slides and a set of anchor bindings.
 */
package com.jalderel.animation.paint.dto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MicroPaintDto {

    private List<SlideDto> slides;
    private Set<AnchorBindDto> bindings;

    public MicroPaintDto() {
    }

    public MicroPaintDto(List<SlideDto> slides) {
        this.slides = slides;
    }

    public List<SlideDto> getSlides() {
        return slides;
    }

    public Set<AnchorBindDto> getBindings() {
        // When no set is stored, each call returns a fresh empty set, so additions to it are lost
        // unless they are passed to setBindings.
        return bindings == null ? new HashSet<>() : bindings;
    }

    public void setBindings(Set<AnchorBindDto> bindings) {
        this.bindings = bindings;
    }
}

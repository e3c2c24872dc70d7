/*
 * Holds a text element anchored at a single start point, which also serves as its centre.
 * reCalculateByPivot moves that point onto the inherited pivot, and recovery restores position and
 * text from another text object.
 */
package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class DraggableTextDto extends DraggableObjectDto {

    private double startX;
    private double startY;
    private String txt;

    public DraggableTextDto() {
    }

    public DraggableTextDto(double startX, double startY, String txt) {
        this.startX = startX;
        this.startY = startY;
        this.txt = txt;
    }

    public double getStartX() {
        return startX;
    }

    public double getStartY() {
        return startY;
    }

    public String getTxt() {
        return txt;
    }

    @JsonIgnore
    public DoubleProperty getStartXProperty() {
        return new SimpleDoubleProperty(startX);
    }

    @JsonIgnore
    public DoubleProperty getStartYProperty() {
        return new SimpleDoubleProperty(startY);
    }

    @Override
    public void reCalculateByPivot() {
        // 文本起点直接对齐中心点.
        startX = getPivotX();
        startY = getPivotY();
    }

    @Override
    public XYDto findCenterXYDto() {
        return new XYDto(startX, startY);
    }

    @Override
    public void recovery(DraggableObjectDto target) {
        super.recovery(target);
        // For any other object type, only the base-class state is restored.
        if (target instanceof DraggableTextDto) {
            DraggableTextDto targetClone = ((DraggableTextDto) target);
            this.startX = targetClone.getStartX();
            this.startY = targetClone.getStartY();
            this.txt = targetClone.getTxt();
        }
    }
}

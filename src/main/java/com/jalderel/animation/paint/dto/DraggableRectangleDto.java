/*
 * Keeps a rectangle as a start and an end corner on top of the shared draggable state. Its center
 * is the corners' midpoint. A pivot change moves both corners while keeping width and height, and
 * recovery copies another rectangle's corners after the base state.
 */
package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class DraggableRectangleDto extends DraggableObjectDto {

    private double startX;
    private double startY;
    private double endX;
    private double endY;

    public DraggableRectangleDto() {
    }

    public DraggableRectangleDto(double startX, double startY, double endX, double endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public double getStartX() {
        return startX;
    }

    public double getStartY() {
        return startY;
    }

    public double getEndX() {
        return endX;
    }

    public double getEndY() {
        return endY;
    }

    /**
     * Each call wraps the current value in a new property that is not bound to the field, so
     * setting it leaves the rectangle unchanged and later field changes don't reach it. JsonIgnore
     * keeps these getters out of Jackson's JSON.
     */
    @JsonIgnore
    public DoubleProperty getStartXProperty() {
        return new SimpleDoubleProperty(startX);
    }

    @JsonIgnore
    public DoubleProperty getStartYProperty() {
        return new SimpleDoubleProperty(startY);
    }

    @JsonIgnore
    public DoubleProperty getEndXProperty() {
        return new SimpleDoubleProperty(endX);
    }

    @JsonIgnore
    public DoubleProperty getEndYProperty() {
        return new SimpleDoubleProperty(endY);
    }

    @Override
    public void reCalculateByPivot() {
        // 对于一个对称分布的向量, 利用差值的一半, 就能获得他的半径, 再对中心点进行偏移, 就能获得对称的向量在中心点修改之后的新数组.
        double rx = (endX - startX) / 2,
                ry = (endY - startY) / 2;
        // Example: start (0,0) and end (10,4) give rx 5 and ry 2; with pivot (20,20) the corners
        // become (15,18) and (25,22). Reversed corners give negative halves, so they stay
        // reversed.
        startX = getPivotX() - rx;
        endX = getPivotX() + rx;
        startY = getPivotY() - ry;
        endY = getPivotY() + ry;
    }

    @Override
    public XYDto findCenterXYDto() {
        // Written as the start plus half the span; for (0,0) to (10,4) the result is (5,2).
        return new XYDto(startX + (endX - startX) / 2, startY + (endY - startY) / 2);
    }

    @Override
    public void recovery(DraggableObjectDto target) {
        super.recovery(target);
        // A target of another shape type gets only the base state from super; these corners are
        // kept.
        if (target instanceof DraggableRectangleDto) {
            DraggableRectangleDto targetClone = ((DraggableRectangleDto) target);
            this.startX = targetClone.getStartX();
            this.startY = targetClone.getStartY();
            this.endX = targetClone.getEndX();
            this.endY = targetClone.getEndY();
        }
    }
}

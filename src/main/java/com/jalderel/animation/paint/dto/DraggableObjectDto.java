/*
 * Base type for every persisted element. It carries the shared style, rotation, placement and path
 * fields and declares the pivot and center operations each subclass must supply. It restores those
 * shared fields in recovery, which the subclasses shown call first before copying their own.
 * Jackson writes each instance wrapped in an object keyed by the type name listed below, and it
 * reads that key back to pick the subclass.
 */
package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 定义基础参数, 所有需要持久化的元素继承此类.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
        // A subclass left off this list cannot be read back, and renaming a key here breaks
        // reading JSON written under the old name.
        @JsonSubTypes.Type(value = DraggableEllipseDto.class, name = "DraggableEllipseDto"),
        @JsonSubTypes.Type(value = DraggableFreeDrawDto.class, name = "DraggableFreeDrawDto"),
        @JsonSubTypes.Type(value = DraggableLineDto.class, name = "DraggableLineDto"),
        @JsonSubTypes.Type(value = DraggableRectangleDto.class, name = "DraggableRectangleDto"),
        @JsonSubTypes.Type(value = DraggableTextDto.class, name = "DraggableTextDto"),
        @JsonSubTypes.Type(value = DraggableCompositionDto.class, name = "DraggableCompositionDto"),
        @JsonSubTypes.Type(value = DraggableImageDto.class, name = "DraggableImageDto")
})
public abstract class DraggableObjectDto {


    /**
     * 元素的唯一标示.
     */
    private String id;
    /**
     * 粗细.
     */
    private int stroke;
    /**
     * 颜色.
     */
    private String paint;
    /**
     * 宽度.
     */
    private double width;
    /**
     * 旋转中心点.
     */
    private double pivotX;
    // The subclasses' reCalculateByPivot reads this as the point to recenter on.
    private double pivotY;
    /**
     * 旋转角度.
     */
    private double rotate;
    /**
     * 面板上的定位.
     */
    private double panelX;
    private double panelY;
    /**
     * 记录自身中心点位置.
     */
    private double centerMeX;
    private double centerMeY;
    /**
     * 元素自带的 path.
     */
    private List<XYDto> paths = new ArrayList<>();

    // DraggableCompositionDto.recovery compares this id to pair children; a null id on a target
    // child makes that comparison throw.
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStroke() {
        return stroke;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }

    public String getPaint() {
        return paint;
    }

    public void setPaint(String paint) {
        this.paint = paint;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getPivotX() {
        return pivotX;
    }

    public void setPivotX(double pivotX) {
        this.pivotX = pivotX;
    }

    public double getPivotY() {
        return pivotY;
    }

    public void setPivotY(double pivotY) {
        this.pivotY = pivotY;
    }

    public double getRotate() {
        return rotate;
    }

    public void setRotate(double rotate) {
        this.rotate = rotate;
    }

    public double getPanelX() {
        return panelX;
    }

    public void setPanelX(double panelX) {
        this.panelX = panelX;
    }

    public double getPanelY() {
        return panelY;
    }

    public void setPanelY(double panelY) {
        this.panelY = panelY;
    }

    public double getCenterMeY() {
        return centerMeY;
    }

    public void setCenterMeY(double centerMeY) {
        this.centerMeY = centerMeY;
    }

    public double getCenterMeX() {
        return centerMeX;
    }

    public void setCenterMeX(double centerMeX) {
        this.centerMeX = centerMeX;
    }

    // Returns the live list, not a copy; it starts empty, but setPaths or recovery can make it
    // null.
    public List<XYDto> getPaths() {
        return paths;
    }

    public void setPaths(List<XYDto> paths) {
        this.paths = paths;
    }

    // The implementations shown recenter their geometry on the pivot fields, or, for a
    // composition, forward the call to each child.
    public abstract void reCalculateByPivot();

    public abstract XYDto findCenterXYDto();

    /**
     * 从 target 复制基础属性 (id 除外).
     */
    public void recovery(DraggableObjectDto target) {

        this.stroke = target.getStroke();
        this.paint = target.getPaint();
        this.width = target.getWidth();
        this.pivotX = target.getPivotX();
        this.pivotY = target.getPivotY();
        this.rotate = target.getRotate();
        this.panelX = target.getPanelX();
        this.panelY = target.getPanelY();
        this.centerMeX = target.getCenterMeX();
        this.centerMeY = target.getCenterMeY();
        // Copies the list into a new one so that later adds or removes on either side stay
        // separate, though the XYDto elements are shared; a null list stays null.
        this.paths = target.getPaths() == null ? null : new ArrayList<>(target.getPaths());

    }
}

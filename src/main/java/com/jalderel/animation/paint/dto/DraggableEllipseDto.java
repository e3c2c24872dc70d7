/*
 * Keeps an ellipse as a center and two radii on top of the shared draggable state. Moving the
 * pivot recenters the ellipse with its radii kept, the center is read straight from the fields,
 * and recovery copies another ellipse's geometry after the base state.
 */
package com.jalderel.animation.paint.dto;

public class DraggableEllipseDto extends DraggableObjectDto {

    private double centerX;
    private double centerY;
    private double radiusX;
    private double radiusY;

    public DraggableEllipseDto() {
    }

    public DraggableEllipseDto(double centerX, double centerY, double radiusX, double radiusY) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterY() {
        return centerY;
    }

    public double getRadiusX() {
        return radiusX;
    }

    public double getRadiusY() {
        return radiusY;
    }

    @Override
    public void reCalculateByPivot() {
        // 椭圆的中心点直接对齐旋转中心点, 半径不变.
        centerX = getPivotX();
        centerY = getPivotY();
    }

    @Override
    public XYDto findCenterXYDto() {
        // A new XYDto on each call, holding copies of the two doubles, so changing it doesn't move
        // the ellipse.
        return new XYDto(centerX, centerY);
    }

    @Override
    public void recovery(DraggableObjectDto target) {
        super.recovery(target);
        // A target of another shape type still gets the base state copied by super, but this
        // ellipse's center and radii stay as they were.
        if (target instanceof DraggableEllipseDto) {
            DraggableEllipseDto targetClone = ((DraggableEllipseDto) target);
            this.centerX = targetClone.getCenterX();
            this.centerY = targetClone.getCenterY();
            this.radiusX = targetClone.getRadiusX();
            this.radiusY = targetClone.getRadiusY();
        }
    }
}

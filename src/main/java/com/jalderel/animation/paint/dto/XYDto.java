/*
 * Holds a point as two mutable doubles. The no-argument constructor leaves both at 0, and the
 * setters fill them one at a time.
 */
package com.jalderel.animation.paint.dto;

/**
 * 一个点的坐标.
 */
public class XYDto {

    private double x;
    private double y;

    public XYDto() {
    }

    public XYDto(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}

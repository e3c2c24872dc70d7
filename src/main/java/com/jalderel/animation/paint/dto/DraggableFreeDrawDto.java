/*
 * Holds a freehand stroke as a list of points and keeps it aligned with the pivot inherited from
 * DraggableObjectDto. reCalculateByPivot shifts every point by the gap between the pivot and the
 * bounding-box centre that findCenterXYDto computes. recovery copies point coordinates back from
 * another free-draw object, updating them in place.
 */
package com.jalderel.animation.paint.dto;

import java.util.List;

public class DraggableFreeDrawDto extends DraggableObjectDto {

    List<XYDto> dots;

    public DraggableFreeDrawDto() {
    }

    public DraggableFreeDrawDto(List<XYDto> dots) {
        this.dots = dots;
    }

    public List<XYDto> getDots() {
        return dots;
    }

    @Override
    public void reCalculateByPivot() {
        if (dots == null || dots.size() == 0) {
            return;
        }

        // 以包围盒的中心点为基准 (元素的中心点, 路径记录的点), 计算与中心点的偏移量.
        XYDto lastNode = findCenterXYDto();
        // Example: points (0,0) and (10,4) give centre (5,2); with pivot (8,2) the gap is (3,0),
        // so the points become (3,0) and (13,4).
        double xGap = getPivotX() - lastNode.getX();
        double yGap = getPivotY() - lastNode.getY();
        // 精度控制很关键.
        if (Math.abs(xGap) < 0.0001 && Math.abs(yGap) < 0.0001) {
            return;
        }

        for (XYDto dto : dots) {
            dto.setX(dto.getX() + xGap);
            dto.setY(dto.getY() + yGap);
        }
    }

    @Override
    public XYDto findCenterXYDto() {
        if (dots == null) {
            return new XYDto(0, 0);
        }

        double iMinX = Double.MAX_VALUE, iMaxX = 0;
        double iMinY = Double.MAX_VALUE, iMaxY = 0;

        for (XYDto dto : dots) {
            if (dto.getX() > iMaxX)
                iMaxX = dto.getX();
            if (dto.getY() > iMaxY)
                iMaxY = dto.getY();
            if (dto.getX() < iMinX)
                iMinX = dto.getX();
            if (dto.getY() < iMinY)
                iMinY = dto.getY();
        }

        // 差值 / 2 后裁切就能获得包围盒的中心点.
        return new XYDto(iMinX + (iMaxX - iMinX) / 2, iMinY + (iMaxY - iMinY) / 2);
    }

    @Override
    public void recovery(DraggableObjectDto target) {
        super.recovery(target);
        if (target instanceof DraggableFreeDrawDto) {
            List<XYDto> undoDots = ((DraggableFreeDrawDto) target).getDots();
            // Copies by index, so the target's list must hold at least as many points as this one;
            // the existing point objects are updated rather than replaced.
            for (int i = 0; i < dots.size(); i++) {
                dots.get(i).setX(undoDots.get(i).getX());
                dots.get(i).setY(undoDots.get(i).getY());
            }
        }

    }
}

/*
 * Groups draggable elements as children and forwards pivot recalculation and recovery to them,
 * pairing recovery children by id; its center comes from the smallest and largest of the
 * children's centers.
 */
package com.jalderel.animation.paint.dto;

import java.util.List;

public class DraggableCompositionDto extends DraggableObjectDto {

    private List<DraggableObjectDto> children;

    public DraggableCompositionDto() {
    }

    /**
     * 填充 dto 的 children. 每个节点可以是 DraggableObjectDto 的任意子类.
     */
    public DraggableCompositionDto(List<DraggableObjectDto> children) {
        // Keeps the given list itself rather than a copy.
        this.children = children;
    }

    public List<DraggableObjectDto> getChildren() {
        return children;
    }

    @Override
    public void reCalculateByPivot() {
        if (children == null || children.size() == 0) {
            return;
        }
        // 对每个节点进行相应的处理.
        for (DraggableObjectDto dto : children) {
            dto.reCalculateByPivot();
        }
    }

    /**
     * 取所有子元素中心点的包围盒, 返回该包围盒的中心点.
     */
    @Override
    public XYDto findCenterXYDto() {
        if (children == null || children.isEmpty()) {
            return new XYDto(0, 0);
        }

        // Example: child centers (2,4) and (10,8) give an x range of 2 to 10 and a y range of 4 to
        // 8, so the result is (6,6).
        double iMinX = Double.MAX_VALUE, iMaxX = 0;
        double iMinY = Double.MAX_VALUE, iMaxY = 0;

        for (DraggableObjectDto box : children) {
            XYDto xyDto = box.findCenterXYDto();
            if (xyDto.getX() > iMaxX)
                iMaxX = xyDto.getX();
            if (xyDto.getX() < iMinX)
                iMinX = xyDto.getX();
            if (xyDto.getY() > iMaxY)
                iMaxY = xyDto.getY();
            if (xyDto.getY() < iMinY)
                iMinY = xyDto.getY();
        }

        // 差值 / 2 后裁切就能获得包围盒的中心点.
        return new XYDto(iMinX + (iMaxX - iMinX) / 2, iMinY + (iMaxY - iMinY) / 2);
    }

    /**
     * 回溯行为, 按 id 匹配子元素逐一回溯.
     */
    @Override
    public void recovery(DraggableObjectDto target) {
        super.recovery(target);
        // The target must be a composition with non-null children, or the cast or the loop throws;
        // unmatched children on either side are left as they are, and no child is added or
        // removed.
        for (DraggableObjectDto undoChild : this.children) {
            for (DraggableObjectDto targetChild : ((DraggableCompositionDto) target).getChildren()) {
                if (targetChild.getId().equals(undoChild.getId())) {
                    undoChild.recovery(targetChild);
                }
            }
        }
    }
}

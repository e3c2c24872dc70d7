/*
 * Records one anchor binding as four strings, with value equality so that a Set holds each binding
 * once. isContainedId scans such a set to find whether an element takes part in any binding, from
 * either side.
 */
package com.jalderel.animation.paint.dto;

import java.util.Objects;
import java.util.Set;

/**
 * 锚点绑定: source 元素的 sourceType 锚点跟随 target 元素的 targetType 锚点.
 */
public class AnchorBindDto {

    private String sourceId;
    private String sourceType;
    private String targetId;
    private String targetType;

    public AnchorBindDto() {
    }

    public AnchorBindDto(String sourceId, String sourceType, String targetId, String targetType) {
        this.sourceId = sourceId;
        this.sourceType = sourceType;
        this.targetId = targetId;
        this.targetType = targetType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTargetType() {
        return targetType;
    }

    /**
     * id 是否是某个绑定的 source 或 target.
     */
    public static boolean isContainedId(Set<AnchorBindDto> set, String id) {
        // A linear scan that returns on the first match; an empty set gives false. Objects.equals
        // makes a null id match a binding whose source or target id is null.
        for (AnchorBindDto dto : set) {
            if (Objects.equals(id, dto.getSourceId()) || Objects.equals(id, dto.getTargetId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AnchorBindDto)) {
            return false;
        }
        AnchorBindDto other = (AnchorBindDto) obj;
        // All four fields must match, so swapping source and target gives a different binding.
        return Objects.equals(sourceId, other.sourceId) && Objects.equals(sourceType, other.sourceType)
                && Objects.equals(targetId, other.targetId) && Objects.equals(targetType, other.targetType);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal bindings hash alike in a
        // HashSet.
        return Objects.hash(sourceId, sourceType, targetId, targetType);
    }
}

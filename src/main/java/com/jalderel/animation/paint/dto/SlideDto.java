/*
 * Describes one slide: its elements, how long it stays, an optional voice file name and a stored
 * x/y position pair.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

public class SlideDto {

    /**
     * DraggableObjectDto 的元素数组.
     */
    private List<DraggableObjectDto> children;
    /**
     * 页面停留时间.
     */
    private Integer duration = 2;
    /**
     * 语音文件名.
     */
    private String voiceFileName;
    /**
     * y轴位置.
     */
    private double vvalue;
    /**
     * x轴位置.
     */
    private double hvalue;

    public List<DraggableObjectDto> getChildren() {
        // When no list is set, each call returns a new empty list, so elements added to it are not
        // kept; use setChildren to store them.
        return children == null ? new ArrayList<>() : children;
    }

    public void setChildren(List<DraggableObjectDto> children) {
        this.children = children;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getVoiceFileName() {
        return voiceFileName;
    }

    public void setVoiceFileName(String voiceFileName) {
        this.voiceFileName = voiceFileName;
    }

    public double getVvalue() {
        return vvalue;
    }

    public void setVvalue(double vvalue) {
        this.vvalue = vvalue;
    }

    public double getHvalue() {
        return hvalue;
    }

    public void setHvalue(double hvalue) {
        this.hvalue = hvalue;
    }
}

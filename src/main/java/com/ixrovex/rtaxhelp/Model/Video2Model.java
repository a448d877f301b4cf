/*
 * Holds one page of Video4Model items in elements; the list is null until it is set.
 */
package com.ixrovex.rtaxhelp.Model;

import java.util.List;

/**
 * 视频分组的分页列表
 */
public class Video2Model {
    private List<Video4Model> elements;

    public List<Video4Model> getElements() {
        return elements;
    }

    public void setElements(List<Video4Model> elements) {
        this.elements = elements;
    }
}

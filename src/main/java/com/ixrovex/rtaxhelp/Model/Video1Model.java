/*
 * Holds three String values, an int stop_time and a nested Video2Model under pageList, with plain
 * accessors and a toString for debugging.
 */
package com.ixrovex.rtaxhelp.Model;

public class Video1Model {
    private String video_group_cover;
    private String video_group_name;
    /**
     * stop_time is the only primitive field, so when unset it reads 0 rather than null, and that
     * cannot be told apart from an explicit 0.
     */
    private int stop_time;
    private String buySign;
    private Video2Model pageList;

    public String getVideo_group_cover() {
        return video_group_cover;
    }

    public void setVideo_group_cover(String video_group_cover) {
        this.video_group_cover = video_group_cover;
    }

    public String getVideo_group_name() {
        return video_group_name;
    }

    public void setVideo_group_name(String video_group_name) {
        this.video_group_name = video_group_name;
    }

    public String getBuySign() {
        return buySign;
    }

    public void setBuySign(String buySign) {
        this.buySign = buySign;
    }

    public Video2Model getPageList() {
        return pageList;
    }

    public void setPageList(Video2Model pageList) {
        this.pageList = pageList;
    }

    public int getStop_time() {
        return stop_time;
    }

    public void setStop_time(int stop_time) {
        this.stop_time = stop_time;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes while stop_time and pageList are not;
        // pageList is rendered by its own toString, or as null when unset.
        return "Video1Model{" +
                "video_group_cover='" + video_group_cover + '\'' +
                ", video_group_name='" + video_group_name + '\'' +
                ", stop_time=" + stop_time +
                ", buySign='" + buySign + '\'' +
                ", pageList=" + pageList +
                '}';
    }
}

/*
 * One playable video. VideoLayout.setDatas reads play_time as the trial length in seconds,
 * video_cover as the image shown until the player is prepared, and cloud_url as the address to
 * play; video_id is only stored here.
 */
package com.ixrovex.rtaxhelp.Model;

/**
 * 单个视频：id、播放地址、封面、试看时长(秒)
 */
public class Video4Model {
    private String video_id;
    private String cloud_url;
    private String video_cover;
    /**
     * Trial length in seconds; 0 turns the trial limit off in VideoLayout.
     */
    private int play_time;

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public String getCloud_url() {
        return cloud_url;
    }

    public void setCloud_url(String cloud_url) {
        this.cloud_url = cloud_url;
    }

    public String getVideo_cover() {
        return video_cover;
    }

    public void setVideo_cover(String video_cover) {
        this.video_cover = video_cover;
    }

    public int getPlay_time() {
        return play_time;
    }

    public void setPlay_time(int play_time) {
        this.play_time = play_time;
    }
}

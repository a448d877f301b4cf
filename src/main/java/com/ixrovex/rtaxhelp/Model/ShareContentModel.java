/*
 * Bean with the link URL, title and body text of a share coming from a web page, each read and
 * written through its own getter and setter; fields that were never set are null.
 */
package com.ixrovex.rtaxhelp.Model;

/**
 * 网页分享内容
 */
public class ShareContentModel {
    private String link_url;
    private String title;
    private String content;

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

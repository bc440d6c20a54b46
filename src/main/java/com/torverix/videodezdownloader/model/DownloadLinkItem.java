/*
 * Holds one download option. DownloadLinksAdaptor shows its title and size, both kept as display
 * strings.
 */
package com.torverix.videodezdownloader.model;

public class DownloadLinkItem {

    private String title;
    private String url;
    private String size;
    private String sizeLong;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setSizeLong(String sizeLong) {
        this.sizeLong = sizeLong;
    }
}

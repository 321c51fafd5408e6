/*
 * Stand-in for the PlayerBase library (not served by any registry): what the video player plays.
 */
package com.kk.taurus.playerbase.entity;

public class DataSource {

    private final String data;
    private String title;

    public DataSource(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

/*
 * Mutable record of an id, a text, a duration, a URL and a numeric oem id, each with a getter and
 * a setter.
 */
package qnext.client.internal;

public class TextAd {
    private int id = 0;
    private String text;
    /**
     * The default of 600 stays when the no-arg constructor is used, until setDuration changes it.
     */
    private long duration = 600;
    private String url;
    /**
     * Neither constructor sets oemId, so it stays 1000 until setOemId is called.
     */
    private int oemId = 1000;

    /**
     * Leaves id at 0, duration at 600 and oemId at 1000, with text and url null.
     */
    public TextAd() {
    }

    public TextAd(int id, String text, long duration, String url) {
        this.id = id;
        this.text = text;
        this.duration = duration;
        this.url = url;
    }

    public int getOemId() {
        return oemId;
    }

    public void setOemId(int oemId) {
        this.oemId = oemId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "TextAd{" +
                "id=" + id +
                ", text='" + text + '\'' +
                ", duration=" + duration +
                ", url='" + url + '\'' +
                ", oemId=" + oemId +
                '}';
    }
}

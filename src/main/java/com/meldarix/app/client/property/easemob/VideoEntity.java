/*
 * Public fields for a video's id, title, duration, size and file path.
 */
package com.meldarix.app.client.property.easemob;

public class VideoEntity {
    public int ID;
    public String title;
    public int duration;
    public int size;
    public String filePath;

}

/*
 * Bundles a file's description, size, title, real path and the act string into a serializable
 * record; the constructor sets all five public fields, which callers may later change.
 */
package com.alterel.model;

import java.io.Serializable;

public class ViewFileEntry implements Serializable{

    public String description;

    public long size;

    public String title;

    //import from file or folder
    public String realPath;

    public String fromActivity;

    public ViewFileEntry(String description, long size, String title, String realPath,String act){
        this.description = description;
        this.size = size;
        this.title = title;
        this.realPath = realPath;
        fromActivity = act;
    }

}

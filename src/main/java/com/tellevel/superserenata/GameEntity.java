/*
 * Plain holder pairing an id and title with an image resource id, set by the constructor.
 */
package com.tellevel.superserenata;

public class GameEntity {
    public String title, id;
    public int imageResId;

    public GameEntity(String key,  int imageResId, String categoryname){
        this.id = key;
        this.imageResId = imageResId;
        this.title = categoryname;

    }
}

/*
 * Holds a category's id, name and number; only id and name have getters, and the no-argument
 * constructor leaves them 0 and null.
 */
package com.obbevik.free;

public class CategoryItem {

    private int id;
    private String name;
    private int number;

    public CategoryItem() {

    }

    public CategoryItem(int id, String name, int number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

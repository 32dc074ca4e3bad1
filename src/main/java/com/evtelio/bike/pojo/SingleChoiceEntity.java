/*
 * Holds one row of a single-choice list: an id and name fixed at construction, plus a select flag
 * that is the only field that can change later.
 */
package com.evtelio.bike.pojo;

import java.io.Serializable;

/**
 * One row of a single-choice dialog.
 */
public class SingleChoiceEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private boolean select;

    /**
     * Rows built this way start unselected.
     */
    public SingleChoiceEntity(int id, String name) {
        this(id, name, false);
    }

    public SingleChoiceEntity(int id, String name, boolean select) {
        this.id = id;
        this.name = name;
        this.select = select;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}

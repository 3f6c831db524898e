/*
 * Entity identified by a label and a numeric index; both constructors pass null as the name, and
 * the one-argument form leaves the index at 0.
 */
package com.zentario.desktop.model;

public class LabeledEntity extends BaseEntity {

    private int index;

    private String label;

    public LabeledEntity(String label) {
        super(null);
        this.label = label;
    }

    public LabeledEntity(int index, String label) {
        super(null);
        this.index = index;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}

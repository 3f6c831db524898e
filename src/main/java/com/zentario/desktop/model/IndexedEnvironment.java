/*
 * Entity holding a TransEnvironment with a numeric index; its name is null.
 */
package com.zentario.desktop.model;

import com.zentario.desktop.api.vo.TransEnvironment;

public class IndexedEnvironment extends BaseEntity {

    private int index;

    private TransEnvironment environment;

    /**
     * Index starts at 0 and environment at null; both are filled only through their setters.
     */
    public IndexedEnvironment(String label) {
        super(null);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public TransEnvironment getEnvironment() {
        return this.environment;
    }

    public void setEnvironment(TransEnvironment environment) {
        this.environment = environment;
    }
}

/*
 * Named entity paired with a list of ExtraEntry values; the list reference is stored and returned
 * as is, so changes through either side are shared.
 */
package com.zentario.desktop.model;

import com.zentario.desktop.api.sshd.auth.ExtraEntry;

import java.util.List;

public class EntityWithExtras extends BaseEntity {

    private List<ExtraEntry> extras;

    public EntityWithExtras(String name, List<ExtraEntry> extras) {
        super(name);

        this.extras = extras;
    }

    public List<ExtraEntry> getExtras() {
        return this.extras;
    }

    public void setExtras(List<ExtraEntry> extras) {
        this.extras = extras;
    }
}

/*
 * Describes a zone by id and local name, tied to its region.
 */
package com.zentario.provider;

public interface CloudZone {
    String getId();

    String getLocalName();

    CloudRegion getRegion();
}

/*
 * Identifies a codec by type, name and supported file versions.
 */
package com.zentario.desktop.api.record.codec;

public interface RecordCodecProvider {

    String getType();

    String getName();

    String[] getSupportedVersions();

}

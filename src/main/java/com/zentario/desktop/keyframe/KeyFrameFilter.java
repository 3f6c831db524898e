/*
 * Predicate over key frames that returns true for frames it accepts.
 */
package com.zentario.desktop.keyframe;

import com.zentario.desktop.api.record.KeyFrameGenerator;

public interface KeyFrameFilter {
	public boolean accept(KeyFrameGenerator.KeyFrame keyFrame);
}

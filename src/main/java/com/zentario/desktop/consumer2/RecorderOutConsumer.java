/*
 * Decides recording only from the recordPlayer.recorder.out.enabled property, ignoring the
 * recording argument; without the property, recording is off.
 */
package com.zentario.desktop.consumer2;

import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.api.websocket.Connection;

public class RecorderOutConsumer extends AbstractConsumer
{
	public RecorderOutConsumer(TransEnvironment env, Connection conn) throws ZentarioException {
		super(env, conn);
	}
	
	@Override
	protected boolean isRecordEnabled(boolean recording)
	{
		// requireBoolean is reached only after hasProperty confirms the key exists.
		if(propertyService.hasProperty("recordPlayer.recorder.out.enabled")) {
			return propertyService.requireBoolean("recordPlayer.recorder.out.enabled");
		}
		return false;
	}
}

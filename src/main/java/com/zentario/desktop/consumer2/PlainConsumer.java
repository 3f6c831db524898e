/*
 * Adds nothing to AbstractConsumer: it only forwards the environment and connection, so its
 * behaviour comes from the base class.
 */
package com.zentario.desktop.consumer2;

import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.api.websocket.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlainConsumer extends AbstractConsumer
{
	private static final Logger logger = LoggerFactory.getLogger(PlainConsumer.class);

	public PlainConsumer(TransEnvironment env, Connection conn)
			throws ZentarioException {
		super(env, conn);
	}

}

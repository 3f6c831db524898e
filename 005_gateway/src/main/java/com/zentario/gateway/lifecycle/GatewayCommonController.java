package com.zentario.gateway.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the STunnel request controllers of a gateway. The gateway startup hands every bean
 * annotated with @Request to its RequestManager.
 */
public abstract class GatewayCommonController {
	protected final Logger log = LoggerFactory.getLogger(getClass());
}

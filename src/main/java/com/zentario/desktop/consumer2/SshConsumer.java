/*
 * Applies terminal options for an SSH session, only when this consumer is the controller, by
 * casting the shared cache to SSHCache.
 */
package com.zentario.desktop.consumer2;

import com.zentario.desktop.api.cache.SSHCache;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.api.websocket.Connection;
import com.zentario.desktop.util.StringUtils2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshConsumer extends CombiningConsumer
{
	private static Logger logger = LoggerFactory.getLogger(SshConsumer.class);

	public SshConsumer(TransEnvironment env, Connection connection)
			throws ZentarioException {
		super(env, connection);
	}

	@Override
	public void setOptions(String key, Object value)
	{
		if (isController()) {
			if("g".equals(key)) {
				String v = value.toString();
				if (!StringUtils2.isEmpty(v)) {
					// The value is rows x cols, e.g. "24x80" gives rows 24, cols 80 and
					// setSize(80, 24); other shapes are ignored, and bad numbers are logged.
					String[] pair = v.split("x");
					if (pair.length == 2) {
						try {
							int rows = Integer.parseInt(pair[0]);
							int cols = Integer.parseInt(pair[1]);
							((SSHCache) cache).setSize(cols, rows);
						} catch (Throwable t) {
							logger.error("设置SSH终端大小失败", t);
						}
					}
				}
			} else if("charset".equals(key)) {
				// Only utf8 and gbk are accepted; other values are dropped silently.
				if ("utf8".equals(value) || "gbk".equals(value)) {
					try {
						((SSHCache) cache).setCharset((String)value);
					} catch (Throwable t) {
						logger.error("设置SSH终端字符集失败", t);
					}
				}
			} else if("audit".equals(key) && cache.getCreator() == this.getUserId()) { 
				boolean audit = "true".equalsIgnoreCase((String) value) ? true : false;
				// Turning audit off also needs the BAN_CMD_AUDIT permission, or the request is
				// ignored.
				if(!audit && !DesktopHandlerFactory.getHandler().canUserRun(env.getOrgId(), getUserId(), "BAN_CMD_AUDIT")) {
					return;
				}
				((SSHCache)cache).toggleAudit(audit);
			}
		}
	}
}

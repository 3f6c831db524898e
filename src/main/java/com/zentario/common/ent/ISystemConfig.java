/*
 * Name-value pair with an update time, describing a system setting that implementations expose
 * through plain accessors.
 */
package com.zentario.common.ent;

import java.util.Date;

public interface ISystemConfig {
	public String getName();

	public void setName(String name);

	public String getValue();

	public void setValue(String value);

	public Date getUpdateTime();

	public void setUpdateTime(Date updateTime);
}

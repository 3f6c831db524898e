/*
 * Bundles an enabled flag with public lists of SNSAccount entries, one list for each kind of
 * contact channel.
 */
package com.zentario.common.ent.custom;

import java.util.List;

public class CustomerServiceContact {

	/**
	 * The only field behind accessors; the lists are read and written directly.
	 */
	private Boolean enabled;

	public List<SNSAccount> qqAccountList;

	public List<SNSAccount> wangwangAccountList;

	public List<SNSAccount> officialQqGroupList;

	public List<SNSAccount> hotLineList;
	
	public List<SNSAccount> payCustomServiceList;

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
}

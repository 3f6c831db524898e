/*
 * Carries a base DN, a remote IP and a list of BindLdapUserMapping entries for one bind request.
 */
package com.zentario.common.enterprise;

import java.util.Collections;
import java.util.List;

public class BindLdapUserRequest {

	private String baseDn;
	/**
	 * Defaults to the shared immutable empty list, so reading mappings gives no null unless the
	 * setter is passed null; adding to it before setMappings throws UnsupportedOperationException.
	 */
	private List<BindLdapUserMapping> mappings = Collections.emptyList();
	private String remoteIp;

	public List<BindLdapUserMapping> getMappings() {
		return mappings;
	}

	public void setMappings(List<BindLdapUserMapping> mappings) {
		this.mappings = mappings;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	public String getBaseDn() {
		return baseDn;
	}

	public void setBaseDn(String baseDn) {
		this.baseDn = baseDn;
	}

}

/*
 * Carries an LDAP import request: a base DN, the remote IP, the LDAP attribute name for accounts,
 * and two lists of mappings, one per person and one per OU. The teamId field is marked deprecated
 * but keeps working accessors.
 */
package com.zentario.common.enterprise;

import java.util.Collections;
import java.util.List;

public class ImportLdapUserRequest {

	private String baseDn;
	@Deprecated
	private Integer teamId;
	/**
	 * Both mapping lists start as the shared immutable empty list, so a request built without
	 * setters reads as empty rather than null, but cannot be added to in place.
	 */
	private List<ImportLdapUserMapping> mappings = Collections.emptyList();
	private List<ImportLdapOuUsersMapping> ouMappings = Collections.emptyList();
	private String remoteIp;
	private String ldapAccountAttr;

	public String getLdapAccountAttr() {
		return ldapAccountAttr;
	}

	public void setLdapAccountAttr(String ldapAccountAttr) {
		this.ldapAccountAttr = ldapAccountAttr;
	}

	public Integer getTeamId() {
		return teamId;
	}

	public void setTeamId(Integer teamId) {
		this.teamId = teamId;
	}

	public List<ImportLdapUserMapping> getMappings() {
		return mappings;
	}

	public void setMappings(List<ImportLdapUserMapping> mappings) {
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

	public List<ImportLdapOuUsersMapping> getOuMappings() {
		return ouMappings;
	}

	public void setOuMappings(List<ImportLdapOuUsersMapping> ouMappings) {
		this.ouMappings = ouMappings;
	}

}

/*
 * Describes one LDAP Person with a role id and a source OU string; instances fill the mappings
 * list of ImportLdapUserRequest.
 */
package com.zentario.common.enterprise;

import com.zentario.common.ldap.Person;

public class ImportLdapUserMapping {

	private Person ldapPerson;
	private Integer roleId;
	/**
	 * Plain string with no checks on its form.
	 */
	private String sourceOu;

	public Person getLdapPerson() {
		return ldapPerson;
	}

	public void setLdapPerson(Person ldapPerson) {
		this.ldapPerson = ldapPerson;
	}

	public Integer getRoleId() {
		return roleId;
	}

	public void setRoleId(Integer roleId) {
		this.roleId = roleId;
	}

	public String getSourceOu() {
		return sourceOu;
	}

	public void setSourceOu(String sourceOu) {
		this.sourceOu = sourceOu;
	}

}

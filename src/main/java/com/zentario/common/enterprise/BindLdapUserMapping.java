/*
 * Pairs an LDAP Person with a user id and a forUpdate flag, forming one entry in a
 * BindLdapUserRequest mapping list.
 */
package com.zentario.common.enterprise;

import com.zentario.common.ldap.Person;

public class BindLdapUserMapping {
	
	private Person ldapPerson;
	private Integer userId;
	/**
	 * Starts false, so a mapping built without calling the setter is not marked for update.
	 */
	private boolean forUpdate = false;
	


	public Person getLdapPerson() {
		return ldapPerson;
	}

	public void setLdapPerson(Person ldapPerson) {
		this.ldapPerson = ldapPerson;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public boolean isForUpdate() {
		return forUpdate;
	}

	public void setForUpdate(boolean forUpdate) {
		this.forUpdate = forUpdate;
	}

}

package com.zentario.common.enterprise;

/**
 * Maps the users of an LDAP organisational unit on import.
 */
public class ImportLdapOuUsersMapping {
}

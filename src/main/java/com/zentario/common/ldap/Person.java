package com.zentario.common.ldap;

/**
 * A person entry read from an LDAP directory.
 */
public class Person {
}

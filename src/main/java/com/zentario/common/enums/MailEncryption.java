/*
 * Three choices for mail transport security: plaintext, SSL or STARTTLS.
 */
package com.zentario.common.enums;

public enum MailEncryption {

	PLAINTEXT, SSL, STARTTLS
}

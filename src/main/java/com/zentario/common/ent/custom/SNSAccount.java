/*
 * Plain data holder of public string fields describing one account entry.
 */
package com.zentario.common.ent.custom;

public class SNSAccount {

	public String account;
	public String name;
	public String link;

	public String domId;
	public String scriptId;
	public String scriptSrc;
}

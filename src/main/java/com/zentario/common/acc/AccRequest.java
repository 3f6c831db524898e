/*
 * Request body for the account service, serialized to JSON by AccUtil.requestAcc. Two factories
 * fill it for either a password check or an SMS-code check, and the other fields keep their
 * defaults.
 */
package com.zentario.common.acc;

public class AccRequest {
	private String staffId;
	/**
	 * These four start as empty strings rather than null, so they stay non-null unless a setter
	 * passes null; AccUtil.requestLogin fills ipAddr and netIp.
	 */
	private String subStaffId = "";
	private String ipAddr = "";
	private String netIp = "";
	private String macId = "";
	private String smsCode;
	private String theUuid;

	private String staffPwd;
	/**
	 * Defaults every request carries unless a setter replaces them; neither factory changes
	 * actCode, adSyn, qryType or isAcc.
	 */
	private String actCode = "LOGIN";
	private String adSyn = "1";
	private String moduleType = "VERIFY_PWD";

	private String qryType = "3";

	private String isAcc = "1";

	/**
	 * Builds a password check; setting moduleType only repeats its default, and smsCode and
	 * theUuid stay null.
	 */
	public static AccRequest createLoginRequest(String account, String password) {
		AccRequest request = new AccRequest();
		request.setStaffId(account);
		request.setStaffPwd(password);
		request.setModuleType("VERIFY_PWD");
		return request;
	}

	/**
	 * Builds an SMS-code check: moduleType becomes VERIFY_SMS, the uuid goes into theUuid, and
	 * staffPwd stays null.
	 */
	public static AccRequest createSmsRequest(String account, String smsCode, String uuid) {
		AccRequest request = new AccRequest();
		request.setStaffId(account);
		request.setModuleType("VERIFY_SMS");
		request.setTheUuid(uuid);
		request.setSmsCode(smsCode);
		return request;
	}

	public String getStaffId() {
		return staffId;
	}

	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}

	public String getSubStaffId() {
		return subStaffId;
	}

	public void setSubStaffId(String subStaffId) {
		this.subStaffId = subStaffId;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public String getNetIp() {
		return netIp;
	}

	public void setNetIp(String netIp) {
		this.netIp = netIp;
	}

	public String getMacId() {
		return macId;
	}

	public void setMacId(String macId) {
		this.macId = macId;
	}

	public String getSmsCode() {
		return smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}

	public String getStaffPwd() {
		return staffPwd;
	}

	public void setStaffPwd(String staffPwd) {
		this.staffPwd = staffPwd;
	}

	public String getActCode() {
		return actCode;
	}

	public void setActCode(String actCode) {
		this.actCode = actCode;
	}

	public String getAdSyn() {
		return adSyn;
	}

	public void setAdSyn(String adSyn) {
		this.adSyn = adSyn;
	}

	public String getModuleType() {
		return moduleType;
	}

	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}

	public String getQryType() {
		return qryType;
	}

	public void setQryType(String qryType) {
		this.qryType = qryType;
	}

	public String getIsAcc() {
		return isAcc;
	}

	public void setIsAcc(String isAcc) {
		this.isAcc = isAcc;
	}

	public String getTheUuid() {
		return theUuid;
	}

	public void setTheUuid(String theUuid) {
		this.theUuid = theUuid;
	}
}

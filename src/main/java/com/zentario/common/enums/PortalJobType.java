/*
 * Enumerates portal job types; each constant carries a storeDurably flag read through
 * isStoreDurably, and deprecated constants stay listed.
 */
package com.zentario.common.enums;

public enum PortalJobType {
	ChangeCredentialPassword,

	TaskSchedule,

	@Deprecated
	OppolicyAudit,

	CollectTimeout,

	ScriptRunTimeout,

	DistributeFileTimeout,

	DbAccessAuthInvalidTimeOut,

	/**
	 * The only constant that passes false, so isStoreDurably returns false for it alone.
	 */
	UpdateHostStatus(false),

	SyncLdap,

	SyncLdapV2,

	FireHealthCheck,

	FirstHealthCheck,

	PortalDbSessionsTimeout,

	UpdateSTunnelClientStatus,

	@Deprecated
	StartCheckGatewayHB,

	CheckGatewayHB,

	@Deprecated
	CheckExpiredGatewaysHB,

	WorkflowTimeoutChecker,

	WorkflowReleaseTimeoutJob,

	WorkflowAutoTaskChecker,

	StartInstanceAfterTemplateCreateHost,

	AllocateHost,

	AutoResetPwdReInit,

	AutoResetPwd;

	private final boolean storeDurably;

	private PortalJobType(boolean storeDurably) {
		this.storeDurably = storeDurably;
	}

	/**
	 * Delegates with true, so every constant declared without arguments stores durably.
	 */
	private PortalJobType() {
		this(true);
	}

	public boolean isStoreDurably() {
		return storeDurably;
	}
}

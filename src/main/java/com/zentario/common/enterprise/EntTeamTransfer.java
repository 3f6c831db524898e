/*
 * Holds a team id and a target member id as two Integer values with accessors.
 */
package com.zentario.common.enterprise;

public class EntTeamTransfer {
	
	/**
	 * Package-private, so classes in this package can also reach the fields directly.
	 */
	Integer teamId;
	
	Integer toMember;

	public Integer getTeamId() {
		return teamId;
	}

	public void setTeamId(Integer teamId) {
		this.teamId = teamId;
	}

	public Integer getToMember() {
		return toMember;
	}

	public void setToMember(Integer toMember) {
		this.toMember = toMember;
	}

}

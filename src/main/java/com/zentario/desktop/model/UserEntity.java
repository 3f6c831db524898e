/*
 * Named entity holding a TUser, its teams, a token and optional two-factor data, exposed through
 * PostActionHolder. With the holder's default flags all false, hasPostAction is true only when
 * two-factor data is set.
 */
package com.zentario.desktop.model;

import com.zentario.desktop.api.sshd.md.TTeam;
import com.zentario.desktop.api.sshd.md.TUser;

import java.util.List;
import java.util.Map;

public class UserEntity extends BaseEntity implements PostActionHolder {

    private TUser user;

    private List<TTeam> teams;

    /**
     * Not set by the constructor; null until setToken is called.
     */
    private String token;

    private List<Map<String, Object>> tfaData = null;

    public UserEntity(String name, TUser user, List<TTeam> teams) {
        super(name);
        this.user = user;
        this.teams = teams;
    }

    public TUser getUser() {
        return user;
    }

    public void setUser(TUser user) {
        this.user = user;
    }

    public List<TTeam> getTeams() {
        return teams;
    }

    public void setTeams(List<TTeam> teams) {
        this.teams = teams;
    }

    @Override
    public List<Map<String, Object>> getTfaData() {
        return tfaData;
    }

    /**
     * Reads the id from user, so user must be non-null when this is called.
     */
    @Override public int getUserId() {
        return this.user.getId();
    }

    public void setTfaData(List<Map<String, Object>> tfaData) {
        this.tfaData = tfaData;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

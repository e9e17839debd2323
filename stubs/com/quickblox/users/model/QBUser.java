// Stands in for the QuickBlox SDK's chat user (id, login, password).
package com.quickblox.users.model;

public class QBUser {
    private Integer id;
    private String login, password;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}

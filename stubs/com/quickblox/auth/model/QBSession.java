// Stands in for the QuickBlox SDK's session: the id of the user it was made for.
package com.quickblox.auth.model;

public class QBSession {
    private final Integer userId;

    public QBSession(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }
}

/*
 * Holds the one stored user, filled by UserDataSource and written back by save. Strings start
 * empty and ints start at 0, so a blank instance has an empty access token, which
 * ChatStartActivity reads as signed out.
 */
package com.jaltalia.jaltalia.database;

import android.content.Context;

/**
 * The stored user: one row of the users table. A blank one (no row stored) holds empty strings.
 */
public class UserInformation {
    /**
     * Row id. save does not pass it to createUser, so changing it here does not change the stored
     * row.
     */
    private int id;
    private int userId;
    private int quickbloxId;
    private String accessToken = "";
    private String quickbloxSecret = "";
    private String metric = "";
    private String distance = "";
    private String minAge = "";
    private String maxAge = "";
    private String gender = "";
    private String birthdate = "";
    /**
     * Count of received push messages. GcmBroadcastReceiver raises it by one per broadcast and
     * saves it.
     */
    private int notification;

    /**
     * Writes this user back as the only stored row, so the next getInfo() returns it.
     */
    public void save(Context context){
        // A new UserDataSource is made for each save. It deletes first and then inserts, so the
        // new row does not sit beside the old one. Every field except id is written back as it
        // stands in this object.
        UserDataSource source = new UserDataSource(context);
        source.delete();
        source.createUser(userId,quickbloxId,accessToken,quickbloxSecret,metric,distance,minAge,maxAge,gender,birthdate,notification);
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public int getQuickbloxId() { return quickbloxId; }
    public void setQuickbloxId(int quickbloxId) { this.quickbloxId = quickbloxId; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getQuickbloxSecret() { return quickbloxSecret; }
    public void setQuickbloxSecret(String quickbloxSecret) { this.quickbloxSecret = quickbloxSecret; }
    public String getMetric() { return metric; }
    public void setMetric(String metric) { this.metric = metric; }
    public String getDistance() { return distance; }
    public void setDistance(String distance) { this.distance = distance; }
    public String getMinAge() { return minAge; }
    public void setMinAge(String minAge) { this.minAge = minAge; }
    public String getMaxAge() { return maxAge; }
    public void setMaxAge(String maxAge) { this.maxAge = maxAge; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getBirthdate() { return birthdate; }
    public void setBirthdate(String birthdate) { this.birthdate = birthdate; }
    public int getNotification() { return notification; }
    public void setNotification(int notification) { this.notification = notification; }
}

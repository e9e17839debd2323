// Stands in for the QuickBlox SDK's push subscription of a device (GCM only, so channel and
// environment are not kept).
package com.quickblox.messages.model;

public class QBSubscription {
    private String deviceUdid, registrationID;

    public QBSubscription(QBNotificationChannel channel) {
    }

    public void setEnvironment(QBEnvironment environment) { }
    public String getDeviceUdid() { return deviceUdid; }
    public void setDeviceUdid(String deviceUdid) { this.deviceUdid = deviceUdid; }
    public String getRegistrationID() { return registrationID; }
    public void setRegistrationID(String registrationID) { this.registrationID = registrationID; }
}

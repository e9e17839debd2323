// Stands in for the QuickBlox SDK's push channel.
package com.quickblox.messages.model;

public enum QBNotificationChannel { GCM }

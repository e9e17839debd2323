// Stands in for the QuickBlox SDK's push environment.
package com.quickblox.messages.model;

public enum QBEnvironment { DEVELOPMENT }

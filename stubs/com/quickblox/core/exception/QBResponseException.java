// Stands in for the QuickBlox SDK's error of a failed service call.
package com.quickblox.core.exception;

public class QBResponseException extends Exception {
    public QBResponseException(String message) {
        super(message);
    }
}

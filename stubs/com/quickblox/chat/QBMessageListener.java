// Stands in for the QuickBlox SDK's listener of the messages that arrive in a dialog.
package com.quickblox.chat;

public interface QBMessageListener {
    void processMessage(QBChatMessage message);
}

// Stands in for the QuickBlox SDK's chat message: text or an attachment's url, sender and
// recipient ids, the date sent (seconds) and the ids of the users who read it.
package com.quickblox.chat;

import java.util.HashSet;
import java.util.Set;

public class QBChatMessage {
    Integer senderId;
    long dateSent;
    private String body, attachment;
    private Integer recipientId;
    private final Set<Integer> readIds = new HashSet<>();

    public Integer getSenderId() { return senderId; }
    public long getDateSent() { return dateSent; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getAttachment() { return attachment; }
    public void setAttachment(String url) { this.attachment = url; }
    public Integer getRecipientId() { return recipientId; }
    public void setRecipientId(Integer recipientId) { this.recipientId = recipientId; }
    public Set<Integer> getReadIds() { return readIds; }
}

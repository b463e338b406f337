/**
 * Holds one sent message's id, date, recipient and body, fixed when it is constructed; the outbox
 * screen reads these to list, open, show details of and delete messages.
 */
public class SentMessage {
    
    private int messageId;
    private String date;
    private String recipient;
    private String body;
    
    public SentMessage(int messageId, String date, String recipient, String body) {
        this.messageId = messageId;
        this.date = date;
        this.recipient = recipient;
        this.body = body;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getDate() {
        return date;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getBody() {
        return body;
    }
}

/**
 * Immutable holder for one stored message, with no setters.
 */
public class SmsRecord {

    private int id;
    private String sender;
    private String body;
    private String timestamp;
    private int segments;

    public SmsRecord(int id, String sender, String body, String timestamp, int segments) {
        this.id = id;
        this.sender = sender;
        this.body = body;
        this.timestamp = timestamp;
        this.segments = segments;
    }

    public int getId() {
        return this.id;
    }

    public String getSender() {
        return this.sender;
    }

    public String getBody() {
        return this.body;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public int getSegments() {
        return this.segments;
    }
}

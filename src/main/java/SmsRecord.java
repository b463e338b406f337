/**
 * Holds one stored SMS: an integer id, a date string, the sender, the message text and an integer
 * read flag. Each is set once by the constructor and only read back through getters, since the
 * class has no setters.
 */
public class SmsRecord {

    private int id;
    private String date;
    private String sender;
    private String text;
    private int readFlag;

    public SmsRecord(int id, String date, String sender, String text, int readFlag) {
        this.id = id;
        this.date = date;
        this.sender = sender;
        this.text = text;
        this.readFlag = readFlag;
    }

    public int getId() {
        return this.id;
    }

    public String getDate() {
        return this.date;
    }

    public String getSender() {
        return this.sender;
    }

    public String getText() {
        return this.text;
    }

    public int getReadFlag() {
        return this.readFlag;
    }
}

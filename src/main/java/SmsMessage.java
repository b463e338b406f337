/**
 * Holds one stored message. The fields are set only in the constructor and exposed read-only.
 */
public class SmsMessage {
    private int id;
    private String date;
    private String address;
    private String text;

    public SmsMessage(int mId, String mDate, String mAddress, String mText) {
        id = mId;
        date = mDate;
        address = mAddress;
        text = mText;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }

    public String getText() {
        return text;
    }
  
}

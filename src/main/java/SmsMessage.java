/**
 * Holds one draft's id, save date, title and text, as DraftBox reads them from the store, and
 * exposes each through a getter.
 */
public class SmsMessage {
    private int id;
    private String date;
    private String title;
    private String text;

    public SmsMessage(int mId, String mDate, String mTitle, String mText) {
        id = mId;
        date = mDate;
        title = mTitle;
        text = mText;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
  
}

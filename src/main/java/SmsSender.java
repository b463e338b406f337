/*
 * Sends one text message on its own thread and reports the result through the owner's shared send
 * state, which the owner's progress timer polls. run calls sendSms, which builds the address and
 * cuts the body to at most 159 characters. It then sends over the owner's open connection and
 * records the segment count as text.
 */
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender extends Thread {

    private String phone;
    private String text;
    private String port;
    private boolean sent;
    private final Thaana owner;

    public SmsSender(Thaana owner, String port, String phone, String text) {
        this.owner = owner;
        this.sent = false;
        this.phone = phone;
        this.text = text;
        this.port = port;
    }

    public void run() {
        sendSms();
    }

    public void sendSms() {
        String address = "", body = "";
        TextMessage smsMessage;

        System.out.println(this.text);
        if (Thaana.isIntroduceMode(owner)) {
            address = "sms://" + this.phone;
        } else {
            address = "sms://" + this.phone + ":" + this.port;
        }
        try {
            smsMessage = (TextMessage) Thaana.getSmsConnection(owner).
                    newMessage(MessageConnection.TEXT_MESSAGE);
            smsMessage.setAddress(address);

            body = this.text;
            System.out.println(body.length());
            // A 200-character text keeps indexes 0 to 158, so 159 characters are sent.
            if (body.length() > 159) {
                body = body.substring(0, 159);
            }
            System.out.println(body.length());
            smsMessage.setPayloadText(body);
            Thaana.getSmsConnection(owner).send(smsMessage);

            int segments = Thaana.getSmsConnection(owner).numberOfSegments(
                    smsMessage);
            Thaana.setSegmentInfo(owner, String.valueOf(segments));

        } catch (Throwable t) {
            Thaana.setSendState(owner, 2);
        }
        // Skipping this when state is 2 keeps the failure from the catch; otherwise the send is
        // marked 1.
        if (Thaana.getSendState(owner) != 2) {
            Thaana.setSendState(owner, 1);
        }
    }
}

/*
 * Stand-in for the phone's SMS network: one "sms://" connection. A server connection
 * "sms://:PORT" takes the messages that the network holds for this phone's number and PORT.
 */
package smsnetwork;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsConnection implements MessageConnection {

    private static final int POLL_MILLIS = 200;

    final String port;
    private final File inbox;
    private volatile boolean closed;
    private volatile MessageListener listener;

    SmsConnection(String name) {
        String target = name.substring("sms://".length());
        if (target.startsWith(":")) {
            port = target.substring(1);
            inbox = SmsNetwork.folder(SmsNetwork.ownNumber(), port);
            SmsNetwork.servers.addElement(this);
            // Taken before the open returns: what waits then is the PushRegistry's to list, and
            // the listener hears of all that comes after.
            Set<String> known = new HashSet<>();
            for (File file : waiting()) {
                known.add(file.getName());
            }
            Thread watcher = new Thread(() -> watch(known));
            watcher.setDaemon(true);
            watcher.start();
        } else {
            port = null;
            inbox = null;
        }
    }

    /** The waiting messages' files, oldest first. */
    File[] waiting() {
        File[] files = inbox.listFiles((dir, file) -> !file.startsWith("."));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** Tells the listener once of each message that arrives while this connection is open. */
    private void watch(Set<String> known) {
        while (!closed) {
            for (File file : waiting()) {
                if (known.add(file.getName()) && listener != null) {
                    listener.notifyIncomingMessage(this);
                }
            }
            pause();
        }
    }

    private void pause() {
        try {
            Thread.sleep(POLL_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Message newMessage(String type) {
        return new Text(null, "");
    }

    public Message newMessage(String type, String address) {
        return new Text(address, "");
    }

    /** Up to 160 characters go in one segment; a longer text takes 153 characters a segment. */
    public int numberOfSegments(Message message) {
        int length = ((TextMessage) message).getPayloadText().length();
        return length <= 160 ? 1 : (length + 152) / 153;
    }

    /** Blocks until a message is waiting, then takes it out of the network. */
    public Message receive() throws IOException {
        if (inbox == null) {
            throw new IOException("Not a server connection");
        }
        while (!closed) {
            for (File file : waiting()) {
                String content;
                try {
                    content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                } catch (IOException taken) {
                    continue;
                }
                if (file.delete()) {
                    int lineEnd = content.indexOf('\n');
                    return new Text("sms://" + content.substring(SmsNetwork.HEADER.length(), lineEnd),
                            content.substring(lineEnd + 1));
                }
            }
            pause();
        }
        throw new InterruptedIOException("Connection closed");
    }

    /** Delivers the text to the number and port of its address, from this phone's number. */
    public void send(Message message) throws IOException {
        SmsNetwork.deliver(SmsNetwork.ownNumber(), message.getAddress(),
                ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    public void close() {
        closed = true;
        SmsNetwork.servers.removeElement(this);
    }

    static class Text implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp = new Date();

        Text(String address, String text) {
            this.address = address;
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}

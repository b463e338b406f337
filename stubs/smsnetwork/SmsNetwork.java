/*
 * Stand-in for the phone's SMS network, which can't be had here. It serves MicroEmulator's "sms"
 * connections (registered with --impl smsnetwork.SmsNetwork) and its PushRegistry. The network is
 * a folder (system property sms.network): a message for NUMBER:PORT is one plain-text file in
 * NUMBER/PORT (in NUMBER alone when no port is named), whose first line is "From: SENDER" and the
 * rest the text. This phone's own number is the system property sms.number.
 */
package smsnetwork;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.PushRegistryDelegate;

public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization,
        PushRegistryDelegate {

    static final String HEADER = "From: ";

    static final Vector servers = new Vector();

    static File root() {
        return new File(System.getProperty("sms.network",
                new File(System.getProperty("java.io.tmpdir"), "sms-network").getPath()));
    }

    static String ownNumber() {
        return System.getProperty("sms.number", "7770000");
    }

    /** The folder that holds the messages for number and port; port null or "" for none. */
    static File folder(String number, String port) {
        File folder = new File(root(), number);
        return port == null || port.length() == 0 ? folder : new File(folder, port);
    }

    /** Puts text from sender into the network for an address "sms://NUMBER[:PORT]". */
    public static void deliver(String sender, String address, String text) throws IOException {
        String target = address.startsWith("sms://") ? address.substring(6) : address;
        int colon = target.indexOf(':');
        String number = colon < 0 ? target : target.substring(0, colon);
        if (number.length() == 0) {
            throw new IOException("No number in " + address);
        }
        File folder = folder(number, colon < 0 ? null : target.substring(colon + 1));
        folder.mkdirs();
        // Written under a hidden name first, so that no receiver reads a half-written message.
        File part = File.createTempFile("." + System.currentTimeMillis() + "-", ".txt", folder);
        Files.write(part.toPath(), (HEADER + sender + "\n" + text).getBytes(StandardCharsets.UTF_8));
        if (!part.renameTo(new File(folder, part.getName().substring(1)))) {
            throw new IOException("Can't deliver to " + folder);
        }
    }

    /** Sends an SMS into the network: SmsNetwork SENDER sms://NUMBER[:PORT] TEXT */
    public static void main(String[] args) throws IOException {
        deliver(args[0], args[1], args[2]);
    }

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
        ImplFactory.register(PushRegistryDelegate.class, this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new SmsConnection(name);
    }

    /** Lists "sms://:PORT" for each open server connection, or only those with a message waiting. */
    public String[] listConnections(boolean available) {
        Vector found = new Vector();
        synchronized (servers) {
            for (int i = 0; i < servers.size(); i++) {
                SmsConnection server = (SmsConnection) servers.elementAt(i);
                if (!available || server.waiting().length > 0) {
                    found.addElement("sms://:" + server.port);
                }
            }
        }
        String[] list = new String[found.size()];
        found.copyInto(list);
        return list;
    }

    public void registerConnection(String connection, String midlet, String filter) {
    }

    public boolean unregisterConnection(String connection) {
        return false;
    }

    public String getMIDlet(String connection) {
        return null;
    }

    public String getFilter(String connection) {
        return null;
    }

    public long registerAlarm(String midlet, long time) {
        return 0;
    }
}

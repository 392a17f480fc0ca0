/*
 * Sends text messages through the Wireless Messaging API on a background thread that the
 * constructors start. send stores one request under the object's monitor and wakes the thread. run
 * holds the monitor while it builds the address, opens the connection, sends and closes, so a send
 * call waits until the current message is done. A request that the thread has not yet taken is
 * overwritten by the next send. Each attempt reports success or failure to GameData when one was
 * supplied.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import main.GameData;

/**
 * Sends one text message at a time on its own thread and reports each outcome to GameData.
 */
public final class SmsSender implements Runnable {

    private GameData game = null;

    private String port;

    /**
     * Must be set before a request; the address is this prefix, then the number, then optionally
     * ":" and the port.
     */
    public String urlPrefix;

    private String phoneNumber;

    private String messageText;

    private boolean sending = false;

    private Thread thread = null;

    /**
     * Class.forName throws ClassNotFoundException when the messaging API is absent, before any
     * thread starts; this constructor has no GameData to notify.
     */
    public SmsSender() throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.Message");
        this.game = null;
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public SmsSender(GameData game) throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.Message");
        this.game = game;
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Stores one request and wakes the sending thread; port may be null.
     */
    public final synchronized void send(String number, String text, String port) {
        // Fields are replaced, not queued, so a request the thread has not yet picked up is lost.
        this.phoneNumber = number;
        this.messageText = text;
        this.port = port;
        this.sending = true;
        notify();
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                // wait releases the monitor so that send can store a request.
                if (!this.sending) {
                    try {
                        wait();
                    } catch (Exception e) {
                    }
                }
                String url = null;
                String number = null;
                // Strips a leading "+86", or else a single "+": "+123" becomes "123".
                int length = this.phoneNumber.length();
                if (length >= 3 && this.phoneNumber.substring(0, 3).equals("+86")) {
                    number = this.phoneNumber.substring(3);
                } else if (length >= 1 && this.phoneNumber.substring(0, 1).equals("+")) {
                    number = this.phoneNumber.substring(1);
                } else {
                    number = this.phoneNumber;
                }
                boolean sent = false;
                MessageConnection messageConnection = null;
                try {
                    if (this.port != null) {
                        // With number "123" and port "5000", the address is urlPrefix followed by
                        // "123:5000".
                        url = new StringBuffer().append(this.urlPrefix).append(number).append(":").append(this.port).toString();
                    } else {
                        url = new StringBuffer().append(this.urlPrefix).append(number).toString();
                    }
                    try {
                        messageConnection = (MessageConnection) Connector.open(url);
                        TextMessage textMessage;
                        textMessage = (TextMessage) messageConnection.newMessage("text");
                        // The connection URL is also used as the message address.
                        textMessage.setAddress(url);
                        textMessage.setPayloadText(this.messageText);
                        messageConnection.send(textMessage);
                        sent = true;
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    } finally {
                        if (messageConnection != null) {
                            messageConnection.close();
                        }
                        // Called from finally, so GameData also hears about failed sends, with
                        // sent false.
                        if (this.game != null) {
                            this.game.handleMenuAction(sent);
                        }
                    }
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                } finally {
                    // Cleared whether or not the send worked, so the next pass waits for a new
                    // request.
                    this.sending = false;
                }
            }
        }
    }
}

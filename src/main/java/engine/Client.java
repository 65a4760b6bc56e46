/*
 * Opens one stream connection from a URL and exchanges whole text messages with it as writeUTF
 * frames. send is synchronized so frames from two threads never interleave, flushes each frame at
 * once, and only prints a failure. receive blocks until a whole frame arrives and throws when the
 * stream ends.
 */
package engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the game's server: one message a writeUTF frame.
 */
public class Client {
    private final StreamConnection connection;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Client(String url) throws IOException {
        connection = (StreamConnection) Connector.open(url);
        in = connection.openDataInputStream();
        out = connection.openDataOutputStream();
    }

    public synchronized void send(String msg) {
        try {
            out.writeUTF(msg);
            out.flush();
        } catch (IOException ex) {
            System.out.println("Send Error" + ex.getMessage());
        }
    }

    String receive() throws IOException {
        return in.readUTF();
    }

    void close() {
        try {
            in.close();
            out.close();
            connection.close();
        } catch (IOException ex) {
        }
    }
}

/*
 * Stand-in for the game's server, which can't be had: a plain table server for one table on this
 * machine. Run it with `java stubs/TableServer.java PORT [SEATS [MAP]]`.
 *
 * Each connection takes a free seat and every client is told the table ("20&turn=SEAT&names=..."
 * with an empty name for a free seat). A client says ready with "22"; when every seat is taken and
 * ready, all get the start "21", then "25&map=MAP" when a map was given. 367, 368 and 366 scores go
 * to the other players as they came; "366&over=1" ends the round: result 2 to its sender, result
 * 1 to the others. A client that leaves frees its seat. Messages are writeUTF frames.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TableServer {
    static DataOutputStream[] seats;
    static boolean[] ready;
    static String[] names;
    static String map;
    static boolean playing;
    static int nextId = 1;

    public static void main(String[] args) throws IOException {
        seats = new DataOutputStream[args.length > 1 ? Integer.parseInt(args[1]) : 2];
        ready = new boolean[seats.length];
        names = new String[seats.length];
        map = args.length > 2 ? args[2] : null;
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("table of " + seats.length + " on port " + args[0]);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        int seat = -1;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            synchronized (TableServer.class) {
                for (int i = 0; i < seats.length && seat < 0; i++) if (seats[i] == null) seat = i;
                if (seat < 0) { socket.close(); return; }
                seats[seat] = out;
                names[seat] = "玩家" + nextId++;
                sendTable();
            }
            while (true) handle(seat, in.readUTF());
        } catch (IOException ex) {
            if (seat >= 0) synchronized (TableServer.class) {
                seats[seat] = null;
                ready[seat] = false;
                System.out.println("seat " + seat + " left");
                sendTable();
            }
        }
    }

    static synchronized void handle(int seat, String msg) {
        System.out.println(seat + ": " + msg);
        String command = msg.indexOf('&') < 0 ? msg : msg.substring(0, msg.indexOf('&'));
        if (command.equals("22")) {
            ready[seat] = true;
            for (int i = 0; i < seats.length; i++) if (seats[i] == null || !ready[i]) return;
            playing = true;
            for (int i = 0; i < seats.length; i++) {
                ready[i] = false;
                send(i, "21");
                if (map != null) send(i, "25&map=" + map);
            }
        } else if (msg.startsWith("366&over=1")) {
            if (!playing) return;
            playing = false;
            for (int i = 0; i < seats.length; i++) send(i, i == seat ? "366&result=2" : "366&result=1");
        } else {
            for (int i = 0; i < seats.length; i++) if (i != seat) send(i, msg);
        }
    }

    static void sendTable() {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < seats.length; i++) list.append(seats[i] == null ? "" : names[i]).append(',');
        for (int i = 0; i < seats.length; i++) send(i, "20&turn=" + i + "&names=" + list);
    }

    static void send(int seat, String msg) {
        if (seats[seat] == null) return;
        try {
            seats[seat].writeUTF(msg);
            seats[seat].flush();
        } catch (IOException ex) {
            System.out.println("seat " + seat + ": " + ex.getMessage());
        }
    }
}

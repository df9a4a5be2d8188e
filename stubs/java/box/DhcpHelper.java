/*
 * Stand-in for the box's DHCP helper on 127.0.0.1:12596. Each 4-byte request [n,0,0,0] is answered
 * [n, type, a, b, c, d]: type 1 with a.b.c.d the directly connected peer, or type 2 ("no direct
 * peer") when none is set.
 */
package box;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DhcpHelper extends Thread {
    private final ServerSocket server;
    private final byte[] peer;

    public DhcpHelper(int port, String peer) throws IOException {
        this.peer = peer == null ? null : InetAddress.getByName(peer).getAddress();
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                byte[] request = new byte[4];
                while (true) {
                    in.readFully(request);
                    byte[] reply = new byte[6];
                    reply[0] = request[0];
                    reply[1] = (byte) (peer == null ? 2 : 1);
                    if (peer != null)
                        System.arraycopy(peer, 0, reply, 2, 4);
                    out.write(reply);
                }
            } catch (IOException e) {
                // the client closed its connection
            }
        }
    }
}

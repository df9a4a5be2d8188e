/*
 * Stand-in for the box's sending-card bridge on local port 11520. It keeps the card's six 128-byte
 * blocks live and in flash: a block read answers [number, block, checksum]; the 133-byte frame
 * d8 d8 21 49 + block + checksum becomes live block 1; the 25-byte commands d8 68 90 55 switch
 * flash writing on (a9) or off (00), erase the flash (20) and write a block into it 16 bytes at a
 * time (02). Each accepted write is answered c5 c3, a refused one c5 00.
 */
package box;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class CardBridge extends Thread {
    public final byte[][] blocks = new byte[6][128];
    public final byte[][] flash = new byte[6][128];
    private final ServerSocket server;
    private boolean writeEnabled = false;
    private int flashBlock = -1;
    private int flashOffset = 0;

    public CardBridge(int port) throws IOException {
        for (int i = 0; i < 6; i++) {
            for (int k = 0; k < 128; k++) {
                blocks[i][k] = (byte) (i * 16 + k);
            }
            blocks[i][3] &= 0x7f;
            flash[i] = blocks[i].clone();
        }
        server = new ServerSocket(port);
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
                byte[] head = new byte[4];
                while (true) {
                    in.readFully(head);
                    out.write(answer(head, in));
                }
            } catch (IOException e) {
                // the client closed its connection
            }
        }
    }

    private synchronized byte[] answer(byte[] head, DataInputStream in) throws IOException {
        if (head[1] == 0x68) {
            byte[] cmd = Arrays.copyOf(head, 25);
            in.readFully(cmd, 4, 21);
            return command(cmd) ? ok() : refused();
        }
        if (head[2] == 0x21) {
            byte[] frame = Arrays.copyOf(head, 133);
            in.readFully(frame, 4, 129);
            if ((byte) sum(frame, 4, 132) != frame[132])
                return refused();
            blocks[1] = Arrays.copyOfRange(frame, 4, 132);
            return ok();
        }
        in.readFully(new byte[130]);
        int num = head[2];
        byte[] reply = new byte[130];
        reply[0] = (byte) num;
        System.arraycopy(blocks[num], 0, reply, 1, 128);
        reply[129] = (byte) sum(blocks[num], 0, 128);
        return reply;
    }

    private boolean command(byte[] cmd) {
        if ((byte) sum(cmd, 3, 24) != cmd[24])
            return false;
        switch (cmd[4] & 0xff) {
            case 0xa9:
                writeEnabled = true;
                return true;
            case 0x00:
                writeEnabled = false;
                return true;
            case 0x20:
                if (!writeEnabled)
                    return false;
                for (byte[] block : flash) {
                    Arrays.fill(block, (byte) 0xff);
                }
                return true;
            case 0x02:
                if (!writeEnabled)
                    return false;
                // blocks 1..6 are addressed in pairs: a0 00, a0 80, a1 00 ... a2 80
                int block = ((cmd[6] & 0xff) - 0xa0) * 2 + ((cmd[7] & 0xff) == 0x80 ? 1 : 0);
                if (block != flashBlock) {
                    flashBlock = block;
                    flashOffset = 0;
                }
                System.arraycopy(cmd, 8, flash[block], flashOffset, 16);
                flashOffset = (flashOffset + 16) % 128;
                return true;
            default:
                return false;
        }
    }

    private static int sum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += data[i];
        }
        return sum;
    }

    private static byte[] ok() {
        return new byte[]{(byte) 0xc5, (byte) 0xc3};
    }

    private static byte[] refused() {
        return new byte[]{(byte) 0xc5, 0x00};
    }
}

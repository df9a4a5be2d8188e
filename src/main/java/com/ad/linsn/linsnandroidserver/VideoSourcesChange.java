/*
 * Reads and switches the card's video source, A or B, through a TCP service on port 11520 of the
 * local host. Each public call creates a single-task executor. The task connects and stores the
 * socket and both streams in fields that every protocol helper reads. The caller waits with a
 * timeout and then closes those fields in finally. Every exchange follows the same pattern: write
 * a fixed-size frame, sleep, collect the reply in a few reads, then check for the two-byte
 * acknowledgement 0xc5 0xc3 or for a full 130-byte block.
 */
package com.ad.linsn.linsnandroidserver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 设置和获取视频源选项
 */

public class VideoSourcesChange {
    final String TAG = "vsChangeMode" ;
    private final int PORT = 11520  ;
    /**
     * Assigned on the executor thread for every call and closed by the calling thread in finally.
     * The method lock and the object lock keep the public calls from running at the same time.
     */
    private Socket socket = null ;
    private final Object object = new Object() ;
    private OutputStream outputStream ;
    private InputStream inputStream ;


    /**
     * Returns 1 when the source-B bit is set, 0 when clear, and -1 on connect failure, a short
     * read, any exception, or no answer within 10 s.
     */
    public synchronized int getCardVideoMode() {
        int ret = -1;
        synchronized (object) {
            ExecutorService executorService = Executors.newCachedThreadPool();
            Future<Integer> res = executorService.submit(new GetCardMode());
            // shutdown stops the pool from taking new tasks while the one already submitted still
            // runs.
            executorService.shutdown();
            try {
                ret = res.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                    if (socket != null)
                        socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    //获取信号源
    private class GetCardMode implements Callable<Integer> {
        /**
         * Connect and read timeouts are both 2000 ms. A read that times out throws, and the
         * exception reaches getCardVideoMode as an ExecutionException.
         */
        @Override
        public  Integer call() throws Exception {
            socket = new Socket();
            socket.setSoTimeout(2000);
            socket.connect(new InetSocketAddress(InetAddress.getLocalHost(), PORT), 2000);
            if (socket.isConnected()) {
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
            } else {
                Log.e(TAG, "connect to server failed");
                return  -1;
            }
            return readSourceMode() ;
        }
    }


    /**
     * Either switches the source only, or switches it and also rewrites six card blocks. true maps
     * to 1; false or an IOException maps to -1. Reads time out after 3000 ms.
     */
    private class SetVideoMode implements Callable<Integer> {
        private int type;
        private boolean isSave;

        public SetVideoMode(int type, boolean isSave) {
            this.type = type;
            this.isSave = isSave;
        }

        @Override
        public Integer call() throws Exception {
            socket = new Socket();
            socket.setSoTimeout(3000);
            socket.connect(new InetSocketAddress(InetAddress.getLocalHost(), PORT), 2000);
            if (socket.isConnected()) {
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
            } else {
                Log.e(TAG, "connect to server failed");
                return -1;
            }
            boolean res = false;
            try {
                if (isSave) {
                    res = SetAndSaveMode(type);
                } else {
                    res = SetVideoSource(type);
                }
            } catch (IOException e) {
                e.printStackTrace();
                res = false;
            }
            return  res ? 1 : -1;
        }
    }

    /**
     * Returns 0 without connecting when the HDMI connect file does not read 1 or when type is
     * neither 0 nor 1. Otherwise it returns 1 on success and -1 on failure or after 20 s. type 1
     * means source B (bit 0x80 of block byte 3 set), type 0 means source A.
     */
    public synchronized int setCardVideoMode(int type, boolean isSave) {
        if (!haveTwoSource())
            return 0 ;
        if (type != 0 && type != 1)
            return 0;
        int ret = -1 ;
        synchronized (object) {
            ExecutorService executorService = Executors.newCachedThreadPool();
            Future<Integer> res = executorService.submit(new SetVideoMode(type, isSave));
            executorService.shutdown();
            try {
                ret = res.get(20, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                    if (socket != null)
                        socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
    /**
     * Only the first 128 of the 134 bytes are filled by readOneBlock. A frame is sent only when
     * the requested source differs from the current one; for example, bit set with type 1 returns
     * true without writing.
     */
    private boolean SetVideoSource(int type) throws IOException {
        byte[] src = new byte[134];
        if (!readOneBlock(src, 1)) {
            Log.e(TAG, "read one block error");
            return false;
        }
        if ((src[3] & 0x80) > 0) {
            //当前为信号源B
            if (type > 0) {
                return true;
            } else {
                return setSource(type, src);
            }
        } else {
            //当前为信号源A
            if (type > 0) {
                return setSource(type, src);
            } else {
                return true;
            }
        }

    }

    /**
     * Sends two frames: first the block with bit 0x08 of byte 45 set, then the same block with bit
     * 7 of byte 3 changed. src is changed in place, so SetAndSaveMode later saves the updated
     * buffer[1].
     */
    private boolean setSource(int type, byte[] src) throws IOException {
        if (!enableSourceChange(true, src)) {
            Log.e(TAG, "SetSourceMode :: enable video source change error");
            return false;
        }
        if (type > 0) {
            src[3] |= 0x80;
        } else {
            src[3] &= 0x7f;
        }
        return sendDataToCard(src);
    }

    /**
     * The frame holds 4 fixed bytes, the 128 block bytes and a checksum: the low 8 bits of the sum
     * of the signed data bytes. For example, 128 bytes of 0x01 sum to 128, so the checksum is
     * 0x80. Success needs exactly two reply bytes equal to the acknowledgement.
     */
    private boolean sendDataToCard(byte[] src) throws IOException {
        byte[] answer = {(byte) 0xc5, (byte) 0xc3} ;
        byte[] dest = new byte[133];
        int temp = 0;
        dest[0] = (byte) 0xd8;
        dest[1] = (byte) 0xd8;
        dest[2] = (byte) 0x21;
        dest[3] = (byte) 0x49;
        for (int i = 0; i < 128; i++) {
            dest[i + 4] = src[i];
            temp += src[i];
        }
        dest[132] = (byte) temp;
        outputStream.write(dest, 0, dest.length);
        Utils.msDelay(100);
        temp = 0;
        for (int n = 0; n < 3; n++) {
            // dest is reused as the reply buffer. temp offsets each read, so two one-byte reads
            // together fill bytes 0 and 1.
            int len = inputStream.read(dest, temp, 2 - temp);
            if (len <= 0)
                break;
            temp += len;
            if (temp == 2) {
                break;
            }
            Utils.msDelay(50);
        }
        if (temp != 2) {
            return false;
        }
        if (dest[0] != answer[0] || dest[1] != answer[1]) {
            return false;
        }
        return true;
    }


    /**
     * Steps: read blocks 0 to 5, switch the source if needed, enable writing, erase, write the six
     * buffers as blocks 1 to 6, then disable writing. The first step that fails ends the method
     * with false.
     */
    private boolean SetAndSaveMode(int type) throws IOException {
        byte[][] buffer = new byte[6][128];
        for (int i = 0; i < 6; i++) {
            if (!readOneBlock(buffer[i], i)) {
                Log.e(TAG, "read block error, num = " + i);
                return false;
            }
        }
        // src & 0x80 gives 0 or 128, and type << 7 gives 0 for type 0 and 128 for type 1, so the
        // two are equal exactly when the card already has the requested source.
        if ((buffer[1][3] & 0x80) != (type << 7)) {
            if (!setSource(type, buffer[1]))
                return false;
        }

        if (!cardWriteEnable(true)) {
            Log.e(TAG, "card write enable error");
            return false;
        }

        if (!EraseCardInfo()) {
            Log.e(TAG, "erease card info error");
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (!saveDataToCard(buffer[i], i + 1)) {
                Log.e(TAG, "sava data failed, block = " + i);
                return false;
            }
        }
        if (!cardWriteEnable(false))
            return false;
        return true;
    }

    /**
     * True only when the first line of the sysfs file parses to 1. A missing file, a directory or
     * an empty file gives false. A non-numeric line throws NumberFormatException, which reaches
     * the caller.
     */
    public boolean haveTwoSource() {
        File file = new File("/sys/class/display/HDMI/connect");
        if (!file.exists() || file.isDirectory()) {
            return  false ;
        }
        String isTwo = null ;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            isTwo = in.readLine() ;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (isTwo == null)
            return  false ;

        return Integer.parseInt(isTwo) == 1 ;
    }

    /**
     * The request is 134 bytes of 0xd8 with byte 2 = num and byte 3 = num + 40; for num 1 these
     * are 0x01 and 0x29. Exactly 130 reply bytes must arrive within three reads. Reply bytes 1 to
     * 128 go into dest, dropping the first and last, so dest needs room for 128 bytes.
     */
    private boolean readOneBlock(byte[] dest, int num) throws IOException {
        byte[] command = new byte[134];
        for (int n = 0; n < 134; n++) {
            command[n] = (byte) 0xd8;
        }
        command[2] = (byte) num;
        command[3] = (byte) (num + 40);
        outputStream.write(command, 0, command.length);
        Utils.msDelay(100);

        int temp = 0;
        for (int i = 0; i < 3; i++) {
            int len = inputStream.read(command, temp, 130 - temp);
            // A -1 at end of stream is added before the break, so temp falls below 130 and the
            // method returns false.
            temp += len;
            if (len <= 0) {
                break;
            }
            if (temp == 130) {
                break;
            }
            Utils.msDelay(50);
        }
        if (temp != 130)
            return false;
        int k = 0;
        for (int i = 1; i < 129; i++) {
            dest[k++] = command[i];
        }
        return true;
    }

    /**
     * Catches its own IOException. Any failure leaves fewer than two reply bytes counted, so the
     * method returns false.
     */
    private boolean EraseCardInfo() {
        byte[] command = new byte[25];
        for (int i = 0; i < 25; i++) {
            command[i] = (byte) 0xd8;
        }
        command[1] = 0x68;
        command[2] = (byte) 0x90;
        command[3] = (byte) 0x55;
        command[4] = 0x20;
        command[5] = 0x19;
        command[6] = (byte) (0xa0);
        command[7] = 0x00;
        int temp = 0;
        // The checksum covers bytes 3 to 23. Here that is 85+32+25-96+0 plus sixteen fill bytes of
        // -40 each, a total of -594, whose low byte is 0xAE.
        for (int i = 3; i < 24; i++) {
            temp = temp + command[i];
        }
        command[24] = (byte) temp;
        temp = 0;
        try {
            outputStream.write(command, 0, command.length);
            Utils.msDelay(50);
            for (int i = 0; i < 3; i++) {
                int len = inputStream.read(command, temp, 2 - temp);
                if (len <= 0)
                    break;
                temp += len;
                if (temp == 2)
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (temp != 2)
            return false;
        byte[] t = {(byte) 0xc5, (byte) 0xc3};
        if (command[0] == t[0] && command[1] == t[1]) {
            return true;
        }
        return false;
    }

    /**
     * Same 25-byte frame as the erase command, with byte 4 set to 0xa9 to enable writing and 0x00
     * to disable it. Bytes 5 to 23 keep the 0xd8 fill.
     */
    private boolean cardWriteEnable(boolean state) throws IOException {
        byte[] command = new byte[25];
        for (int i = 0; i < 25; i++) {
            command[i] = (byte) 0xd8;
        }
        command[1] = 0x68;
        command[2] = (byte) 0x90;
        command[3] = (byte) 0x55;
        if (state)
            command[4] = (byte) 0xa9;
        else
            command[4] = 0x00;

        int temp = 0;
        for (int i = 3; i < 24; i++) {
            temp = temp + command[i];
        }
        command[24] = (byte) temp;
        outputStream.write(command, 0, command.length);
        Utils.msDelay(100);

        temp = 0;
        for (int i = 0; i < 3; i++) {
            int len = inputStream.read(command, temp, 2 - temp);
            if (len <= 0)
                break;
            temp += len;
            if (temp == 2)
                break;
            Utils.msDelay(50);
        }
        if (temp != 2)
            return false;

        byte[] t = {(byte) 0xc5, (byte) 0xc3};
        if (((command[0] == t[0]) && (command[1] == t[1]))) {
            return true;
        }
        return false;
    }


    /**
     * Writes one 128-byte block as eight frames, each carrying 16 data bytes in positions 8 to 23
     * with a checksum over bytes 3 to 23. Each frame must be acknowledged before the next is sent.
     * Bytes 6 and 7 stay the same for all eight frames.
     */
    private boolean saveDataToCard(byte[] data, int block) throws IOException {
        byte[] cmd = new byte[25] ;
        byte[] an = new byte[2] ;
        byte[] ans = {(byte)0xc5,(byte) 0xc3};
        for (int i = 0; i < 25; i++) {
            cmd[i] = (byte) 0xd8;
        }
        cmd[1] = 0x68;
        cmd[2] = (byte) 0x90;
        cmd[3] = (byte) 0x55;
        cmd[4] = 0x02;
        cmd[5] = 0x19;

        int flag = 0;
        int p = 8;

        cmd[6] = (byte) ((block - 1) / 2 + 0xa0);
        // Two blocks share each byte-6 value. Block 1 gives 0xa0/0x00, block 2 gives 0xa0/0x80,
        // block 3 gives 0xa1/0x00.
        cmd[7] = (byte) (((block + 1) % 2) * 128);
        for (int k = 0; k < 8; k++) {
            for (int i = 0; i < 16; i++) {
                cmd[i + p] = data[flag++];
            }
            int  t = 0 ;
            for (int i = 0; i < 21; i++) {
                 t += cmd[i + 3] ;
            }
            cmd[24] = (byte) t;
            outputStream.write(cmd, 0, cmd.length);
            Utils.msDelay(100);

            int temp = 0;
            for (int i = 0; i < 3; i++) {
                int len = inputStream.read(an, temp, 2 - temp);
                if (len <= 0)
                    break ;
                temp += len;
                if (temp == 2)
                    break;
                Utils.msDelay(50);
            }

            if (temp != 2 || an[0] != ans[0] || an[1] != ans[1]) {
                Log.e(TAG, "save data to card error");
                return false;
            }
        }
        Log.e(TAG, "save data to card success");
        return true;
    }

    /**
     * Sets or clears bit 0x08 of block byte 45 and sends the block; setSource passes only true.
     */
    private boolean enableSourceChange(boolean enable, byte[] src) throws IOException {
        if (enable) {
            src[45] |= 0x08;
        } else {
            src[45] &= 0xf7;
        }
        return sendDataToCard(src);
    }


    /**
     * Sends the same block-1 request as readOneBlock(…, 1) (bytes 0x01 and 0x29) and returns bit
     * 0x80 of reply byte 4. Since readOneBlock drops reply byte 0, that is the bit SetVideoSource
     * reads from block byte 3. After 130 bytes have arrived, the next read asks for zero bytes,
     * returns 0 and ends the loop.
     */
    private int readSourceMode() throws IOException {
        if (socket == null)
            return -1;
        byte[] command = new byte[134];
        for (int i = 0; i < 134; i++) {
            command[i] = (byte) 0xd8;
        }
        command[2] = 0x01;
        command[3] = (byte) (0x01 + 0x28);
        outputStream.write(command, 0, command.length);
        for (int i = 0; i < 134; i++) {
            command[i] = 0;
        }
        Utils.msDelay(100);
        int temp = 0;
        for (int i = 0; i < 5; i++) {
            int len = inputStream.read(command, temp, 130 - temp);
            temp += len;
            if (len <= 0)
                break;
            Utils.msDelay(100);
        }
        if (temp != 130)
            return -1;
        if ((command[4] & 0x80) > 0)
            return 1;
        return 0;
    }

    /**
     * Logs the first len bytes as hex without zero padding, so 0x0a appears as "a".
     */
    private void test(byte[] src, int len) {
        StringBuilder sb = new StringBuilder();
        for (int m = 0; m < len; m++) {
            int temp = 0xff & src[m];
            sb.append(Integer.toHexString(temp));
            sb.append(" ");
        }
        Log.e(TAG, "message is: " + sb.toString());
    }
}

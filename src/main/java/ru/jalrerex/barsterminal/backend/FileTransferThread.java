/*
 * Sends a file over the Bluetooth link on a background thread, in numbered 1029-byte frames, and
 * keeps the terminal paused while it runs. run() repeats a one-byte start request until the
 * receiver answers 'C'. It then builds each frame from the next 1024 file bytes, appends a 16-bit
 * CRC computed with the lookup table, and resends the frame until ACK comes back. Start, progress
 * and finish are reported as local broadcasts to the given Context. cancel() and ack() may be
 * called from other threads. cancel() is checked before each start request and frame write, and
 * ack() changes the shared reply byte.
 */
package ru.jalrerex.barsterminal.backend;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

import ru.jalrerex.barsterminal.MainActivity;
import ru.jalrerex.barsterminal.backend.bluetooth.Bluetooth;

public class FileTransferThread extends Thread {
    /**
     * Action strings for the three local broadcasts; receivers must register on
     * LocalBroadcastManager with these exact names.
     */
    public static final String intentActionProgress = "ru.jalrerex.barsterminal.backend.FileTransferThread.PROGRESS";
    public static final String intentActionStart = "ru.jalrerex.barsterminal.backend.FileTransferThread.START";
    public static final String intentActionFinish = "ru.jalrerex.barsterminal.backend.FileTransferThread.FINISH";
    private FileInputStream in = null;
    /**
     * ACK and NACK are the ASCII control codes 6 and 21 that the receiver sends after each frame.
     * ack starts at NACK, so nothing counts as acknowledged before the handshake.
     */
    private final byte ACK = 6;
    private final byte NACK = 21;
    private byte ack = NACK;
    private final int PACKET_DATA = 1024;
    private final int PACKET_CHECK_SUM = 2;
    private final int PACKET_HEADER = 3;
    /**
     * PACKET_LEN is the sum of the parts: 3 header bytes + 1024 data bytes + 2 CRC bytes = 1029.
     */
    private final int PACKET_LEN = 1029;
    private Context mContext = null;
    private volatile boolean exit = false; // cancel() comes from the UI thread
    /**
     * Byte count from in.available() at the start of the transfer; it sets the total carried by
     * every progress broadcast.
     */
    int availableBytes = 0;

    public FileTransferThread(Context context, FileInputStream in) {
        super();
        this.in = in;
        mContext = context;
    }

    /**
     * Broadcasts progress. M is availableBytes / 1024 rounded down, and C is the index of the
     * frame just acknowledged. A 5000-byte file gives M = 4 while five frames go out, with C
     * running from 0 to 4.
     */
    private void sendProgress(int packetNum) {
        Intent intent = new Intent(intentActionProgress);
        intent.putExtra("M", availableBytes / PACKET_DATA);
        intent.putExtra("C", packetNum);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void run() {
        Calendar calendar = Calendar.getInstance();
        long msecsFromMidnight = calendar.getTimeInMillis();
        Log.d(MainActivity.TAG, msecsFromMidnight + " milliseconds since midnight");

        int packetNum = 0;
        // The terminal stays paused for the whole transfer, and every way out of run() below calls
        // updatePause(false).
        MainActivity.terminal.updatePause(true);
        Intent intent = new Intent(intentActionStart);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        byte[] startRequest = new byte[1];
        startRequest[0] = 'Y'; //start request; the receiver answers 'C' to begin the CRC16 transfer
        int readBytes = 0;
        boolean failed = false;
        // Handshake: the request is rewritten after each reply that isn't 'C', with no retry
        // limit. This loop ends only on 'C' or on cancel().
        while (true) {
            if (exit)
                break;
            Bluetooth.write(startRequest);
                ack = Bluetooth.readTimeout();
                Log.d(MainActivity.TAG, "FileTransferThread.run read " + (char)ack + " " + ack);
                if (ack == 'C')
                    break;
        }
        // ack differs from 'C' here only after cancel(). In that case no frame, EOT or FINISH
        // broadcast is sent; only the pause is lifted.
        if (ack != 'C') {
            MainActivity.terminal.updatePause(false);
        }
        else {
            try {
                // If available() fails, availableBytes stays 0 and every progress broadcast
                // carries M = 0.
                availableBytes = in.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Frame numbers start at 1 and wrap as a byte, so 0xFF is followed by 0x00. The
            // complement byte is 255 minus the number; for example, 1 gives 0xFE.
            byte packetIndex = 1;
            byte[] packet = new byte[PACKET_LEN];
            while (readBytes != -1) {
                try {
                    // A new frame is built only after an ACK, or on the first pass, where ack
                    // still holds the handshake's 'C'. With any other value the previous frame is
                    // sent again.
                    if ((ack == ACK)||(ack == 'C')) {
                        packet[0] = 0x02;//head
                        packet[1] = packetIndex;//frame number
                        packet[2] = (byte) (255 - packetIndex);//complement to frame number
                        // Data goes to offsets 3..1026. A short final read is padded with zeros up
                        // to the CRC; for example, 300 bytes leave offsets 303..1026 at 0.
                        readBytes = in.read(packet, PACKET_HEADER, PACKET_DATA);//frame text
                        if (readBytes == -1)
                            break; // end of file: no more frames, EOT follows
                        for (int i = readBytes + PACKET_HEADER; i < PACKET_LEN - PACKET_CHECK_SUM; i++) {
                            packet[i] = 0x00;//zero rest
                        }
                        // The CRC covers only the data area. Its high byte goes to offset 1027 and
                        // its low byte to 1028.
                        int crc = computeCrc(packet);
                        packet[packet.length - 1] = (byte) (crc & 0xFF);
                        packet[packet.length - 2] = (byte) ((crc >> 8) & 0xFF);
                    }

                    ack = 0;//reinitialize
                    // Each attempt checks for cancel first, which sends CAN and returns without a
                    // FINISH broadcast. Any reply other than ACK repeats the same frame, with no
                    // retry limit.
                    do {
                        if (exit) {
                            abortTransaction();
                            return;
                        }
                        Log.d(MainActivity.TAG, "FileTransferThread.run packetIndex " + packetIndex);
                        Bluetooth.write(packet);
                        ack = Bluetooth.readTimeoutThrow();
                        Log.d(MainActivity.TAG, "FileTransferThread.run read " + (char)ack + " " + ack);

                    } while (ack != ACK);
                    // packetNum counts acknowledged frames from 0 and never wraps, unlike
                    // packetIndex.
                    sendProgress(packetNum);
                    packetNum ++;
                    packetIndex++;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(MainActivity.TAG, "FileTransferThread.run exception while reading file or bt");
                    failed = true;
                    break;
                }
            }
            // EOT is sent once, and no reply is read. A run broken by a link or file error is
            // cancelled with CAN instead, and FINISH tells that it failed.
            if (failed)
                abortTransaction();
            else
                finishTransaction();
            Intent finishIntent = new Intent(intentActionFinish);
            finishIntent.putExtra("failed", failed);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(finishIntent);
        }
    }

    /**
     * Reached only after the file read returned -1, so every frame has been acknowledged before
     * EOT goes out.
     */
    private void finishTransaction() {
        byte[] eot = new byte[1];
        eot[0] = 0x04;
        Bluetooth.write(eot);
        MainActivity.terminal.updatePause(false);
    }

    /**
     * Writes CAN (0x18) once. It is called when cancel() arrives during frame sending and after an
     * IOException.
     */
    private void abortTransaction() {
        byte[] cancel = new byte[1];
        cancel[0] = 0x18;
        Bluetooth.write(cancel);
        MainActivity.terminal.updatePause(false);
    }

    /**
     * Table-driven CRC over offsets 3..1026, starting from 0. Each byte is XORed with bits 8..15
     * of the running value to pick a table entry, and that entry is XORed into the value shifted
     * left by 8. Bits above 15 build up in the int but never reach the index, and the result is
     * masked to 16 bits.
     */
    private int computeCrc(byte[] buf) {
        int crc = 0;
        for (int j = PACKET_HEADER; j < buf.length - PACKET_CHECK_SUM; ++j) {
            byte b = buf[j];
            int i = ((crc >> 8) ^ b) & 0xff;
            crc = (crc << 8) ^ ctc16tab[i];
        }
        return (crc & 0xFFFF);
    }

    /**
     * Overwrites the shared reply byte from another thread. If set between frames, it decides at
     * the next loop start whether a new frame is built (ACK or 'C') or the last one is resent.
     */
    public void ack(byte ack) {
        this.ack = ack;
        if(ack == 'C')
            Log.d(MainActivity.TAG, "FileTransferThread.ack C");
    }

    /**
     * Only raises the flag. run() notices it before the next start request or frame write, so a
     * write or read already in progress completes first.
     */
    public void cancel() {
        exit = true;
    }

    /**
     * 256-entry lookup table for computeCrc, indexed by one byte, with 16-bit entries.
     */
    int [] ctc16tab = { 0, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7, 0x8108, 0x9129,
            0xa14a, 0xb16b, 0xc18c,	0xd1ad, 0xe1ce, 0xf1ef,0x1231, 0x210,	0x3273, 0x2252,0x52b5, 0x4294,
            0x72f7, 0x62d6, 0x9339, 0x8318, 0xb37b,	0xa35a, 0xd3bd,	0xc39c, 0xf3ff,	0xe3de,0x2462,
            0x3443,	0x420,0x1401, 0x64e6,	0x74c7,	0x44a4,	0x5485,	0xa56a,	0xb54b,
            0x8528,	0x9509,	0xe5ee,	0xf5cf,	0xc5ac,	0xd58d,	0x3653,	0x2672,0x1611,0x630,
            0x76d7,	0x66f6,	0x5695,	0x46b4,	0xb75b,	0xa77a,	0x9719,	0x8738,	0xf7df,	0xe7fe,
            0xd79d,	0xc7bc,	0x48c4,	0x58e5,	0x6886,	0x78a7,	0x840,0x1861,	0x2802,	0x3823,
            0xc9cc,	0xd9ed,	0xe98e,	0xf9af,	0x8948,	0x9969,	0xa90a,	0xb92b,	0x5af5,	0x4ad4,
            0x7ab7,	0x6a96,	0x1a71,	0xa50,0x3a33,0x2a12,0xdbfd,	0xcbdc,	0xfbbf,	0xeb9e,0x9b79,
            0x8b58,0xbb3b,0xab1a,0x6ca6,0x7c87,0x4ce4,0x5cc5,0x2c22,0x3c03,0xc60,0x1c41,0xedae,0xfd8f,
            0xcdec,0xddcd,0xad2a,0xbd0b,0x8d68,0x9d49,0x7e97,0x6eb6,0x5ed5,0x4ef4,0x3e13,0x2e32,0x1e51,
            0xe70,0xff9f,0xefbe,0xdfdd,0xcffc,0xbf1b,0xaf3a,0x9f59,0x8f78,0x9188,0x81a9,0xb1ca,
            0xa1eb,0xd10c,0xc12d,0xf14e,0xe16f,0x1080,0xa1,0x30c2,0x20e3,0x5004,0x4025,0x7046,0x6067,
            0x83b9,0x9398,0xa3fb,0xb3da,0xc33d,0xd31c,0xe37f,0xf35e,0x2b1,0x1290,0x22f3,0x32d2,0x4235,
            0x5214,0x6277,0x7256,0xb5ea,0xa5cb,0x95a8,0x8589,0xf56e,0xe54f,0xd52c,0xc50d,0x34e2,0x24c3,
            0x14a0,0x481,0x7466,0x6447,0x5424,0x4405,0xa7db,0xb7fa,0x8799,0x97b8,0xe75f,0xf77e,0xc71d,
            0xd73c,0x26d3,0x36f2,0x691,0x16b0,0x6657,0x7676,0x4615,0x5634,0xd94c,0xc96d,0xf90e,0xe92f,
            0x99c8,0x89e9,0xb98a,0xa9ab,0x5844,0x4865,0x7806,0x6827,0x18c0,0x8e1,0x3882,0x28a3,0xcb7d,
            0xdb5c,0xeb3f,0xfb1e,0x8bf9,0x9bd8,0xabbb,0xbb9a,0x4a75,0x5a54,0x6a37,0x7a16,0xaf1,0x1ad0,
            0x2ab3,0x3a92,0xfd2e,0xed0f,0xdd6c,0xcd4d,0xbdaa,0xad8b,0x9de8,0x8dc9,0x7c26,0x6c07,0x5c64,
            0x4c45,0x3ca2,0x2c83,0x1ce0,0xcc1,0xef1f,0xff3e,0xcf5d,0xdf7c,0xaf9b,0xbfba,0x8fd9,0x9ff8,
            0x6e17,0x7e36,0x4e55,0x5e74,0x2e93,0x3eb2,0xed1,0x1ef0
    };
}

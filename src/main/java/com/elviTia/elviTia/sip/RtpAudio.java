/*
 * Carries one call's audio over a single UDP socket, whose port the SIP side puts in its SDP.
 * start runs a sender thread (microphone to u-law to RTP) and a receiver thread (RTP to u-law
 * decode to speaker). stop clears the flag and closes the socket, which ends the blocking socket
 * calls and lets both threads release their audio objects.
 */
package com.elviTia.elviTia.sip;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Random;

/**
 * The audio of one call: G.711 u-law RTP (payload type 0, 8000 Hz, 20 ms packets) from the
 * microphone (AudioRecord) to the other side, and from the other side to the speaker (AudioTrack).
 */
class RtpAudio {
    private static final int RATE = 8000;
    private static final int SAMPLES = 160;
    private static final int HEADER = 12;
    /**
     * Shared by both threads: it sends to the far side and receives from it on the same local
     * port.
     */
    private final DatagramSocket mSocket;
    private volatile boolean mRunning = true;

    RtpAudio() throws SocketException {
        mSocket = new DatagramSocket();
    }

    int port() {
        return mSocket.getLocalPort();
    }

    void start(final InetSocketAddress remote) {
        new Thread(new Runnable() {
            public void run() {
                send(remote);
            }
        }, "rtp-out").start();
        new Thread(new Runnable() {
            public void run() {
                receive();
            }
        }, "rtp-in").start();
    }

    void stop() {
        mRunning = false;
        mSocket.close();
    }

    private void send(InetSocketAddress remote) {
        // The record buffer holds at least 640 bytes, 40 ms of 16-bit mono at 8000 Hz.
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLES * 4);
        AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        short[] pcm = new short[SAMPLES];
        byte[] packet = new byte[HEADER + SAMPLES];
        int ssrc = new Random().nextInt();
        // 0x80 is RTP version 2 with no padding, extension or CSRCs; byte 1 stays 0, which gives
        // marker 0 and payload type 0 (PCMU).
        packet[0] = (byte) 0x80;
        putInt(packet, 8, ssrc);
        try {
            mic.startRecording();
            // With no remote address nothing is sent. The 16-bit sequence field keeps the low bits
            // of seq, and the timestamp grows 160 per packet, e.g. packet 3 has timestamp 480.
            for (int seq = 0; mRunning && remote != null; seq++) {
                // The read blocks until the microphone has 20 ms of sound.
                mic.read(pcm, 0, SAMPLES);
                for (int i = 0; i < SAMPLES; i++) {
                    packet[HEADER + i] = encode(pcm[i]);
                }
                packet[2] = (byte) (seq >> 8);
                packet[3] = (byte) seq;
                putInt(packet, 4, seq * SAMPLES);
                mSocket.send(new DatagramPacket(packet, packet.length, remote));
            }
        } catch (IOException | IllegalStateException e) {
            // the socket closes when the call ends
        } finally {
            mic.release();
        }
    }

    private void receive() {
        int size = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLES * 4);
        AudioTrack speaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        byte[] buffer = new byte[1500];
        // Two output bytes per decoded sample.
        byte[] pcm = new byte[2 * buffer.length];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            speaker.play();
            while (mRunning) {
                mSocket.receive(packet);
                // Skips the fixed header plus the CSRC list, whose count is the low 4 bits of byte
                // 0, at 4 bytes each; e.g. 0x80 gives offset 12, so a 172-byte packet yields 160
                // samples.
                int offset = HEADER + 4 * (buffer[0] & 0x0F);
                int n = packet.getLength() - offset;
                // 16-bit samples, little-endian
                for (int i = 0; i < n; i++) {
                    short sample = decode(buffer[offset + i]);
                    pcm[2 * i] = (byte) sample;
                    pcm[2 * i + 1] = (byte) (sample >> 8);
                }
                if (n > 0) {
                    speaker.write(pcm, 0, 2 * n);
                }
            }
        } catch (IOException | IllegalStateException e) {
            // the socket closes when the call ends
        } finally {
            speaker.release();
        }
    }

    private static void putInt(byte[] packet, int at, int value) {
        // Big-endian, e.g. 480 is stored as 00 00 01 E0.
        for (int i = 0; i < 4; i++) {
            packet[at + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    /** G.711 u-law: 16-bit linear sample to 8 bits (sign, 3-bit segment, 4-bit step), inverted. */
    static byte encode(short sample) {
        // Example: 0 becomes 0x84 after the bias, with segment 0 and step 0, and inverts to 0xFF.
        int s = sample;
        int sign = s < 0 ? 0x80 : 0;
        // The 132 bias and the 32635 limit keep the value within 15 bits (at most 32767), so the
        // mask scan starts at 0x4000.
        s = Math.min(Math.abs(s), 32635) + 0x84;
        int segment = 7;
        for (int mask = 0x4000; (s & mask) == 0 && segment > 0; mask >>= 1) {
            segment--;
        }
        return (byte) ~(sign | (segment << 4) | ((s >> (segment + 3)) & 0x0F));
    }

    static short decode(byte ulaw) {
        // Reverses encode: 0xFF gives b 0 and magnitude (0x84 << 0) - 0x84 = 0.
        int b = ~ulaw & 0xFF;
        int magnitude = ((((b & 0x0F) << 3) + 0x84) << ((b >> 4) & 0x07)) - 0x84;
        return (short) ((b & 0x80) != 0 ? -magnitude : magnitude);
    }
}

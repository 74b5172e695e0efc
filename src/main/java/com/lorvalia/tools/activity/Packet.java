/*
 * Turns a text message into a byte packet with a 12-byte header, and reverses that framing. pack
 * converts the message to bytes, XORs them with the eventId bytes when encryptFlag is 1, and gzips
 * them when gzipFlag is 1. It then writes the header and a CRC32 over everything from byte 8 on.
 * unpack checks that CRC first and then undoes the steps in the opposite order, gunzip before XOR,
 * using the flags stored in bytes 8 and 9 of the packet itself. Header layout: bytes 0-1 prefix,
 * 2-3 payload length low byte first, 4-7 checksum low byte first, 8 gzip flag, 9 encrypt flag, 10
 * reserved2, 11 reserved1.
 */
package com.lorvalia.tools.activity;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Packet {
    private final String name = "Packet";
    /**
     * Public and mutable. Each instance copies it into headerLength when constructed, while unpack
     * reads it at call time.
     */
    public static int HEADER_SIZE = 12;
    private byte reserved1;
    private byte reserved2;
    private byte encryptFlag;
    private byte gzipFlag;
    private String label;

    /**
     * Scratch space that every pack call on this instance overwrites.
     */
    private byte[] lengthBytes;
    private byte[] prefixBytes;
    private int headerLength;

    /**
     * 构造函数
     */
    public Packet(byte reserved1, byte reserved2, byte encryptFlag, byte gzipFlag, byte prefix1, byte prefix2,
                  String label) {
        this.reserved1 = reserved1;
        this.reserved2 = reserved2;
        this.encryptFlag = encryptFlag;
        this.gzipFlag = gzipFlag;
        this.label = label;

        lengthBytes = new byte[2];
        prefixBytes = new byte[2];
        headerLength = Packet.HEADER_SIZE;

        prefixBytes[0] = prefix1;
        prefixBytes[1] = prefix2;
    }

    private void gzipCompress(InputStream in, OutputStream out) {
        try {
            GZIPOutputStream gzipOut = new GZIPOutputStream(out);
            byte[] buffer = new byte[1024];
            int offset = -1;
            while ((offset = in.read(buffer)) != -1) {
                gzipOut.write(buffer, 0, offset);
            }
            gzipOut.finish();
            gzipOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void gzipDecompress(InputStream is, OutputStream os) {
        try {
            GZIPInputStream gzipIn = new GZIPInputStream(is);
            byte[] buffer = new byte[1024];
            int offset = -1;
            while ((offset = gzipIn.read(buffer)) != -1) {
                os.write(buffer, 0, offset);
            }
            gzipIn.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an 8-byte array whose bytes 4-7 hold a little-endian value. Swapping 4 with 7 and 5
     * with 6 makes them big-endian, so getLong can read the value directly. Example: bytes 4-7 of
     * 78 56 34 12 (hex) become 12 34 56 78, and with bytes 0-3 zero the result is 0x12345678. The
     * input array is changed in place.
     */
    public static long parseChecksum(byte[] bytes) {
        byte temp;
        temp = bytes[4];
        bytes[4] = bytes[7];
        bytes[7] = temp;

        temp = bytes[5];
        bytes[5] = bytes[6];
        bytes[6] = temp;

        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.put(bytes, 0, bytes.length);
        ((Buffer) byteBuffer).flip();

        return byteBuffer.getLong();
    }

    /**
     * Big-endian, with the most significant byte first: 0x0102 gives six zero bytes followed by 01
     * 02.
     */
    public static byte[] longToBytes(long x) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) ((x >> (64 - ((i + 1) * 8))) & 0xFF);
        }
        return result;
    }

    /**
     * Byte i is XORed with key byte i modulo the key length, so running it twice with the same
     * eventId gives back the data; unpack uses it to decrypt. The key bytes come from the platform
     * default charset.
     */
    public static byte[] xorEncrypt(String eventId, byte[] data) {
        byte[] eventIdBytes = eventId.getBytes();
        int eventIdLen = eventIdBytes.length;
        int dataSize = data.length;
        byte[] resultData = new byte[dataSize];
        for (int i = 0, j = 0; i < dataSize; i++, j++) {
            if (j > eventIdLen - 1) {
                j = 0;
            }
            resultData[i] = (byte) (data[i] ^ eventIdBytes[j]);
        }
        return resultData;
    }

    public static byte[] unpack(byte[] b, String eventId, int resourceFlags, int gzipFlag, Context context) {
        try {
            // Bytes 0-3 stay zero and bytes 4-7 take the stored checksum, so parseChecksum returns
            // it as an unsigned 32-bit value that can be compared with the CRC.
            byte[] checksumByte = new byte[8];
            for (int i = 0; i < 8; i++) {
                if (i < 4) {
                    checksumByte[i] = 0;
                } else {
                    checksumByte[i] = b[i];
                }
            }
            long checksum = parseChecksum(checksumByte);
            CRC32 crc32 = new CRC32();
            // The CRC covers the flag and reserved bytes as well as the payload, so a change to
            // any of them makes unpack return null.
            crc32.update(b, 8, b.length - 8);
            long newCksum = crc32.getValue();
            long ncks = newCksum & 0xffffffffL;
            if (ncks != checksum) {
                return null;
            }
            // The flags are read from the packet, not from the gzipFlag argument.
            int gzip = b[8] & 0xFF;
            int encrypt = b[9] & 0xFF;

            // A packet shorter than 12 bytes throws here or earlier and ends in the catch, which
            // returns null.
            byte[] c = new byte[b.length - Packet.HEADER_SIZE];
            for (int i = 0; i < c.length; i++) {
                c[i] = b[i + Packet.HEADER_SIZE];
            }
            if (gzip == 1) {
                ByteArrayInputStream bin = new ByteArrayInputStream(c);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Packet.gzipDecompress(bin, out);
                c = out.toByteArray();
                out.flush();
                out.close();
                bin.close();
            }
            if (encrypt == 1) {
                return xorEncrypt(eventId, c);
            }
            return c;
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }

    }

    public byte[] pack(String eventId, String message) {

        byte[] buffers = null;
        byte[] realBuffer = null;
        byte[] b = null;
        b = message.getBytes();
        // An empty message yields null rather than a packet with a header only.
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        // Encryption happens before compression, which matches unpack: it decompresses first and
        // decrypts last.
        if (this.encryptFlag == 1) {
            b = xorEncrypt(eventId, b);
            xorEncrypt(eventId, b);
        }
        if (this.gzipFlag == 1) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(b);
            this.gzipCompress(in, out);
            buffers = out.toByteArray();
            realBuffer = buffers;
            try {
                out.flush();
                out.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            b = buffers;
        } else {
            realBuffer = b;
        }
        // Only the low 16 bits are stored, so a length above 65535 is recorded modulo 65536.
        // unpack takes the payload length from the array size, not from these bytes.
        int length = b.length;
        lengthBytes[0] = (byte) (length & 0xFF);
        lengthBytes[1] = (byte) ((length >> 8) & 0xFF);
        byte[] message_content = new byte[length + headerLength];
        // Bytes 4-7 are skipped here and stay zero until the checksum is written below.
        for (int idx = 0; idx < message_content.length; idx++) {
            if (idx < 2) {
                message_content[idx] = prefixBytes[idx];
            } else if (idx < 4) {
                message_content[idx] = lengthBytes[idx - 2];
            } else if (idx >= 8) {
                if (idx == 8) {
                    message_content[idx] = this.gzipFlag;
                } else if (idx == 9) {
                    message_content[idx] = this.encryptFlag;
                } else if (idx == 10) {
                    message_content[idx] = this.reserved2;
                } else if (idx == 11) {
                    message_content[idx] = this.reserved1;
                } else {
                    message_content[idx] = realBuffer[idx - headerLength];
                }

            }
        }
        // bytes 4..7 hold the CRC32 of everything after byte 8, little-endian
        CRC32 crc32 = new CRC32();
        crc32.update(message_content, 8, message_content.length - 8);
        long cksum = crc32.getValue();
        long cksumUnsigned = cksum & 0xffffffffL;
        // Written low byte first, the order parseChecksum reverses when unpacking.
        message_content[4] = (byte) (cksumUnsigned & 0xFF);
        message_content[5] = (byte) ((cksumUnsigned >> 8) & 0xFF);
        message_content[6] = (byte) ((cksumUnsigned >> 16) & 0xFF);
        message_content[7] = (byte) ((cksumUnsigned >> 24) & 0xFF);
        return message_content;
    }

}

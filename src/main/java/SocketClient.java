/*
 * Talks to a server over a MIDP socket connection using two framings. sendPacket and readPacket
 * use an 8-byte big-endian header: the total length including the header, a 0xFFFF marker, and a
 * 16-bit type. The optional handshake after open uses the second framing, which sendHandshake
 * builds and validatePacket checks. It has a leading byte, a little-endian payload length in bytes
 * 2 and 3, the payload from byte 4, and a trailing additive checksum. setServer must run before
 * open. I/O errors are printed and turned into false or zero results rather than thrown.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class SocketClient extends Thread {
    public String url;

    public InputStream input;

    public OutputStream output;

    public StreamConnection connection;

    public boolean connected = false;

    public int packetLength;

    public int packetType;
    public byte[] payload;

    public boolean active;

    public boolean handshakeEnabled;

    public int clientVersion;

    public int terminalId;

    public int sequence;

    public byte[] phoneBytes;

    public byte[] deviceInfo;

    public final void setServer(String host, int port) {
        // Caches the phone number bytes, which each sendHandshake call copies into the packet.
        this.url = "socket://" + host + ":" + port;
        this.phoneBytes = getPhoneNumber().getBytes();
    }

    public final void disconnect() {
        closeConnection();
        this.active = false;
    }

    public void run() {
    }

    public final boolean open() {
        try {
            System.out.println((new StringBuffer()).append("url = ").append(this.url).toString());
            this.connection = (StreamConnection) Connector.open(this.url);
            this.input = this.connection.openInputStream();
            this.output = this.connection.openOutputStream();
            // Without the handshake, open streams alone count as success; with it, the send and a
            // valid reply are both required.
            if (!this.handshakeEnabled) {
                return true;
            }
            if (!sendHandshake()) {
                return false;
            }
            return checkHandshakeReply();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Closes the streams and clears active before returning false.
            disconnect();
        }
        return false;
    }

    public final void closeConnection() {
        try {
            // Each stream is nulled after closing, so a repeated call skips it.
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final int read(byte[] buf) {
        // A packet may arrive in several segments, so this waits until buf is full.
        try {
            // readFully blocks until buf is full. At end of stream or on any error, 0 is returned
            // and buf may be only partly filled.
            new DataInputStream(this.input).readFully(buf);
            return buf.length;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public final int readBytes(byte[] buf, int length) {
        int got = 0;
        try {
            // A single read may return fewer than length bytes; end of stream (-1) and errors both
            // come back as 0.
            got = this.input.read(buf, 0, length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (got == -1) {
            got = 0;
        }
        return got;
    }

    public final void writeBytes(byte[] buf, int length) {
        try {
            this.output.write(buf, 0, length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final int readInt(byte[] buf, int offset) {
        // Big-endian: bytes 00 00 01 02 give 258. Masking each byte with 0xFF stops sign
        // extension.
        return (buf[offset] & 0xFF) << 24 | (buf[offset + 1] & 0xFF) << 16 |
                (buf[offset + 2] & 0xFF) << 8 | buf[offset + 3] & 0xFF;
    }

    public static final String readString(byte[] buf, int offset, int maxLen) {
        int len;
        // Stops at the first zero byte or after maxLen bytes; the bytes are decoded with the
        // platform default charset.
        for (len = 0; len < maxLen && buf[offset + len] != 0; len++) ;
        return new String(buf, offset, len);
    }

    public final void writeInt(byte[] buf, int offset, int val) {
        buf[offset] = (byte) (val >> 24 & 0xFF);
        buf[offset + 1] = (byte) (val >> 16 & 0xFF);
        buf[offset + 2] = (byte) (val >> 8 & 0xFF);
        buf[offset + 3] = (byte) (val & 0xFF);
    }

    public static final String getPhoneNumber() {
        // Builds the number from device system properties. For one vendor and model, the raw MIN
        // property has its prefix cut: three characters when it starts with '0', otherwise two.
        String carrier = System.getProperty("m.CARRIER").toUpperCase();
        String min = "";
        if (System.getProperty("m.VENDER").toUpperCase().equals("LG") && System.getProperty("m.MODEL").equals("56")) {
            min = System.getProperty("MIN");
            min = (min.charAt(0) == '0') ? min.substring(3) : min.substring(2);
        } else {
            min = System.getProperty("m.MIN");
        }
        // Carrier codes in this list get a fixed three-digit prefix; any other carrier string is
        // prepended as it is.
        return carrier.equals("SKT") ? ("011" + min) :
                (carrier.equals("STI") ? ("017" + min) :
                        (carrier.equals("KTF") ? ("016" + min) :
                                (carrier.equals("HSP") ? ("018" + min) :
                                        (carrier.equals("LGT") ? ("019" + min) : (carrier + min)))));
    }

    public final boolean readHeader() {
        byte[] buf = new byte[8];
        read(buf);
        // The length field counts the 8 header bytes, so subtracting them leaves the payload size.
        // If read fails the buffer stays all zero, giving -8 and a failed marker check.
        this.packetLength = readInt(buf, 0) - 8;
        this.packetType = (buf[6] & 0xFF) << 8 | buf[7] & 0xFF;
        // The header is valid only with 0xFFFF in bytes 4 and 5 and a type other than 999.
        return ((buf[4] & 0xFF) == 255 && (buf[5] & 0xFF) == 255 && this.packetType != 999);
    }

    public final void sendPacket(int type, byte[] buf, int length) {
        ByteArrayOutputStream baos;
        DataOutputStream das = new DataOutputStream(baos = new ByteArrayOutputStream());

        try {
            // This header mirrors readHeader. The body is zero-padded up to length, or cut to
            // length when buf is longer. A 3-byte buf with length 5 sends 8 header bytes, 3 data
            // bytes and 2 zeros.
            das.writeInt(length + 8);
            das.writeShort(65535);
            das.writeShort(type);
            das.write(buf, 0, Math.min(buf.length, length));

            for (int i = buf.length; i < length; i++) {
                das.writeByte(0);
            }
            // The whole packet goes out in one write.
            writeBytes(baos.toByteArray(), baos.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean readPacket() {
        if (!readHeader()) {
            return false;
        }
        // A negative length means the header claimed fewer than 8 bytes.
        if (this.packetLength < 0) {
            return false;
        }
        this.payload = new byte[this.packetLength];
        if (read(this.payload) != this.packetLength) {
            return false;
        }
        return true;
    }

    public final boolean validatePacket(byte[] buf, int length) {
        if (length < 5) {
            return false;
        }
        if ("ICMRANO".indexOf(buf[0]) == -1) {
            return false;
        }
        // Bytes 2 and 3 give the payload length, low byte first. The total adds the 4 header bytes
        // and the 1 checksum byte.
        if (length != (buf[2] | buf[3] << 8) + 5) {
            return false;
        }
        byte checksum = 0;
        // The checksum is the byte sum, modulo 256, of everything between the 4-byte header and
        // the last byte. For length 7, bytes 4 and 5 are summed and compared with byte 6.
        for (int j = 4; j < length - 1; j++) {
            checksum = (byte) (checksum + buf[j]);
        }
        if (buf[length - 1] != checksum) {
            return false;
        }
        return true;
    }

    public final boolean sendHandshake() {
        byte[] buf = new byte[83];
        buf[0] = 73;
        buf[1] = 74;
        buf[2] = 78;
        // Read as validatePacket's framing, bytes 2 and 3 give payload length 78, and 78 + 5
        // matches the 83-byte buffer.
        buf[3] = 0;
        // Unlike writeInt, terminalId and sequence are stored least significant byte first.
        buf[4] = (byte) (this.terminalId & 0xFF);
        buf[5] = (byte) (this.terminalId >> 8 & 0xFF);
        buf[6] = (byte) (this.terminalId >> 16 & 0xFF);
        buf[7] = (byte) (this.terminalId >> 24 & 0xFF);
        buf[8] = (byte) (this.sequence & 0xFF);
        buf[9] = (byte) (this.sequence >> 8 & 0xFF);
        buf[10] = (byte) (this.sequence >> 16 & 0xFF);
        buf[11] = (byte) (this.sequence >> 24 & 0xFF);
        // The phone field has room for 11 bytes before deviceInfo starts at 23, and deviceInfo has
        // 15 bytes before the version at 38. A longer value runs into the next field.
        System.arraycopy(this.phoneBytes, 0, buf, 12, this.phoneBytes.length);
        System.arraycopy(this.deviceInfo, 0, buf, 23, this.deviceInfo.length);
        buf[38] = (byte) (this.clientVersion & 0xFF);
        buf[39] = (byte) (this.clientVersion >> 8 & 0xFF);
        buf[40] = 48;
        buf[41] = 48;
        byte chk = 0;
        // The checksum covers bytes 4 to 81, the same rule validatePacket applies.
        for (int j = 4; j < 82; j++) {
            chk = (byte) (chk + buf[j]);
        }
        buf[82] = chk;
        writeBytes(buf, buf.length);
        // This always reports success, because writeBytes swallows write errors.
        return true;
    }

    public final boolean checkHandshakeReply() {
        byte[] buf = new byte[64];
        // One read of up to 43 bytes; a reply that arrives split across segments comes in short
        // and fails validation.
        int recv = readBytes(buf, 43);
        if (!validatePacket(buf, recv)) {
            return false;
        }
        // The reply is accepted only when its first payload byte is 48.
        if (buf[4] == 48) {
            return true;
        }
        return false;
    }
}

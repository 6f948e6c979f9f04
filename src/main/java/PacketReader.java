/**
 * Reads a record from a byte buffer into its fields.
 */
public final class PacketReader
{
    public byte[] name;
    public byte[] label;
    public byte kind;
    public int amount;
    public byte[] tag;
    public byte[] stamp;
    /** Zero when the record has no partner block. */
    public byte partnerFlag;
    public byte[] partnerName;
    public byte[] partnerLabel;
    public int partnerValue;
    public byte status;
    public int extraLength;
    public byte[] extra;
    public int primary;
    public int secondary;
    public int tertiary;
    public int quaternary;
    /** One bit per slot present in the record. */
    public byte slotMask;
    /** Slot values; index 0 holds the sum of slots 1..6, index 7 holds {@link #amount}. */
    public int[] slotValues;
    public int[] slotExtras;

    public PacketReader() {
        this.reset();
    }

    /**
     * Reads the fixed header and the optional partner block starting at
     * {@code offset}.
     *
     * @return the offset just past what was read
     */
    public final int readHeader(byte[] data, int offset) {
        // Name and label are fixed 12-byte fields at +0 and +12; only as many raw bytes as the
        // decoded string's byte length are kept.
        this.name = new byte[SocketClient.readString(data, offset, 12).getBytes().length];
        System.arraycopy(data, offset, this.name, 0, this.name.length);
        this.label = new byte[SocketClient.readString(data, offset + 12, 12).getBytes().length];
        System.arraycopy(data, offset + 12, this.label, 0, this.label.length);
        // Layout from offset: kind at +24, amount at +25, tag at +31 (8 bytes), stamp at +39 (8
        // bytes), partner block at +47.
        this.kind = data[offset + 24];
        this.amount = SocketClient.readInt(data, offset + 25);
        this.tag = new byte[8];
        System.arraycopy(data, offset + 31, this.tag, 0, 8);
        this.stamp = new byte[8];
        System.arraycopy(data, offset + 39, this.stamp, 0, 8);
        return this.readPartner(data, offset + 47);
    }

    /**
     * Reads the partner block; a leading zero byte means there is none.
     *
     * @return the offset just past what was read
     */
    public final int readPartner(byte[] data, int offset) {
        // The block is 1 byte when the flag is 0, and 29 bytes otherwise: flag, name (12), label
        // (12), value at +25.
        this.partnerFlag = data[offset];
        if (this.partnerFlag == 0) {
            return offset + 1;
        }
        this.partnerName = new byte[SocketClient.readString(data, offset + 1, 12).getBytes().length];
        System.arraycopy(data, offset + 1, this.partnerName, 0, this.partnerName.length);
        this.partnerLabel = new byte[SocketClient.readString(data, offset + 13, 12).getBytes().length];
        System.arraycopy(data, offset + 13, this.partnerLabel, 0, this.partnerLabel.length);
        this.partnerValue = SocketClient.readInt(data, offset + 25);
        return offset + 29;
    }

    /**
     * Reads a full record: header, status, extra bytes, four values and the
     * slot list.
     *
     * @return the offset just past what was read
     */
    public final int read(byte[] data, int offset) {
        int pos = this.readHeader(data, offset);
        this.status = data[pos];
        // Masked to 0-255 so a high byte is not read as a negative length.
        this.extraLength = data[pos + 1] & 0xff;
        if (this.extraLength != 0) {
            this.extra = new byte[this.extraLength];
            System.arraycopy(data, pos + 2, this.extra, 0, this.extraLength);
        }
        // Skips the status byte, the length byte and the extra bytes; with extraLength 3, cursor =
        // pos + 5.
        int cursor = pos + (this.extraLength + 2);
        this.primary = SocketClient.readInt(data, cursor);
        this.secondary = SocketClient.readInt(data, cursor + 4);
        this.tertiary = SocketClient.readInt(data, cursor + 8);
        this.quaternary = SocketClient.readInt(data, cursor + 12);
        cursor += 16;
        // This is a signed byte, so a count of 128 or more reads as negative and no entries are
        // read.
        byte slotCount = data[cursor];
        this.slotValues = new int[8];
        this.slotExtras = new int[7];
        // Starts from 0 here, whereas reset leaves -1.
        this.slotMask = 0;
        this.slotValues[7] = this.amount;
        this.slotExtras[6] = 0;
        cursor++;
        // Each slot entry is 10 bytes: slot id, then two ints at +2 and +6.
        int entry = 0;
        // Stops early if a full 10-byte entry no longer fits in data; the returned offset then
        // points at the first unread entry.
        while (entry < slotCount && cursor + 10 <= data.length) {
            int slot = GameCanvas3.app.slotOf(data[cursor]);
            // Only slots 0-5 are kept, stored at indices 1-6; other ids are skipped, but their 10
            // bytes are still consumed.
            if (slot >= 0 && slot + 1 < this.slotExtras.length) {
                this.slotMask |= 1 << slot;
                this.slotValues[slot + 1] = SocketClient.readInt(data, cursor + 2);
                this.slotExtras[slot + 1] = SocketClient.readInt(data, cursor + 6);
            }
            entry++;
            cursor += 10;
        }
        // Example: slots 1-6 holding 5, 0, 3, 0, 0, 2 give slotValues[0] = 10; slots that were not
        // sent count as 0.
        this.slotValues[0] = 0;
        for (int i = 0; i < 6; i++) {
            this.slotValues[0] += this.slotValues[i + 1];
        }
        return cursor;
    }

    /**
     * Clears the arrays and sets the single-value fields to {@code -1}.
     */
    public final void reset() {
        this.extra = null;
        this.partnerLabel = null;
        this.partnerName = null;
        this.stamp = null;
        this.tag = null;
        this.label = null;
        this.name = null;
        // -1 in these fields marks them as not read yet.
        this.slotMask = -1;
        this.status = -1;
        this.partnerFlag = -1;
        this.kind = -1;
        this.extraLength = -1;
        this.partnerValue = -1;
        this.amount = -1;
        this.slotExtras = null;
        this.slotValues = null;
    }
}

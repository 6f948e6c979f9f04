/**
 * Reads a record from a byte buffer into its fields.
 */
public final class PacketReader
{
    public byte[] name;
    public byte[] text;
    public byte level;
    public int charm;
    public byte[] code;
    public byte[] extra;
    /** Zero when the record has no partner block. */
    public byte partnerFlag;
    public byte[] partnerName;
    public byte[] subText;
    public int partnerDays;
    public byte status;
    public int extraLength;
    public byte[] oneLiner;
    public int visitCount;
    public int visitsToday;
    public int noteCount;
    public int notesToday;
    /** One bit per slot present in the record. */
    public byte slotMask;
    /** Slot values; index 0 holds the sum of slots 1..6, index 7 holds {@link #charm}. */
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
    public final int parseHeader(byte[] data, int offset) {
        // Name and text are fixed 12-byte fields at +0 and +12; only as many raw bytes as the
        // decoded string's byte length are kept.
        this.name = new byte[SocketClient.readString(data, offset, 12).getBytes().length];
        System.arraycopy(data, offset, this.name, 0, this.name.length);
        this.text = new byte[SocketClient.readString(data, offset + 12, 12).getBytes().length];
        System.arraycopy(data, offset + 12, this.text, 0, this.text.length);
        // Layout from offset: level at +24, charm at +25, code at +31 (8 bytes), extra at +39 (8
        // bytes), partner block at +47.
        this.level = data[offset + 24];
        this.charm = SocketClient.readInt(data, offset + 25);
        this.code = new byte[8];
        System.arraycopy(data, offset + 31, this.code, 0, 8);
        this.extra = new byte[8];
        System.arraycopy(data, offset + 39, this.extra, 0, 8);
        return this.readPartner(data, offset + 47);
    }

    /**
     * Reads the partner block; a leading zero byte means there is none.
     *
     * @return the offset just past what was read
     */
    public final int readPartner(byte[] data, int offset) {
        // The block is 1 byte when partnerFlag is 0, and 29 bytes otherwise: partnerFlag,
        // partnerName (12), subText (12), partnerDays at +25.
        this.partnerFlag = data[offset];
        if (this.partnerFlag == 0) {
            return offset + 1;
        }
        this.partnerName = new byte[SocketClient.readString(data, offset + 1, 12).getBytes().length];
        System.arraycopy(data, offset + 1, this.partnerName, 0, this.partnerName.length);
        this.subText = new byte[SocketClient.readString(data, offset + 13, 12).getBytes().length];
        System.arraycopy(data, offset + 13, this.subText, 0, this.subText.length);
        this.partnerDays = SocketClient.readInt(data, offset + 25);
        return offset + 29;
    }

    /**
     * Reads a full record: header, status, extra bytes, four values and the
     * slot list.
     *
     * @return the offset just past what was read
     */
    public final int parseBody(byte[] data, int offset) {
        int pos = this.parseHeader(data, offset);
        this.status = data[pos];
        // Masked to 0-255 so a high byte is not read as a negative length.
        this.extraLength = data[pos + 1] & 0xff;
        if (this.extraLength != 0) {
            this.oneLiner = new byte[this.extraLength];
            System.arraycopy(data, pos + 2, this.oneLiner, 0, this.extraLength);
        }
        // Skips status, the length byte and the oneLiner bytes; with extraLength 3, cursor =
        // pos + 5.
        int cursor = pos + (this.extraLength + 2);
        this.visitCount = SocketClient.readInt(data, cursor);
        this.visitsToday = SocketClient.readInt(data, cursor + 4);
        this.noteCount = SocketClient.readInt(data, cursor + 8);
        this.notesToday = SocketClient.readInt(data, cursor + 12);
        cursor += 16;
        // This is a signed byte, so a count of 128 or more reads as negative and no entries are
        // read.
        byte slotCount = data[cursor];
        this.slotValues = new int[8];
        this.slotExtras = new int[7];
        // Starts from 0 here, whereas reset leaves -1.
        this.slotMask = 0;
        this.slotValues[7] = this.charm;
        this.slotExtras[6] = 0;
        cursor++;
        // Each slot entry is 10 bytes: slot id, then two ints at +2 and +6.
        int entry = 0;
        // Stops early if a full 10-byte entry no longer fits in data; the returned offset then
        // points at the first unread entry.
        while (entry < slotCount && cursor + 10 <= data.length) {
            int slot = GameCanvas3.resources.mapKeyToIndex(data[cursor]);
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
        this.oneLiner = null;
        this.subText = null;
        this.partnerName = null;
        this.extra = null;
        this.code = null;
        this.text = null;
        this.name = null;
        // -1 in these fields marks them as not read yet.
        this.slotMask = -1;
        this.status = -1;
        this.partnerFlag = -1;
        this.level = -1;
        this.extraLength = -1;
        this.partnerDays = -1;
        this.charm = -1;
        this.slotExtras = null;
        this.slotValues = null;
    }
}

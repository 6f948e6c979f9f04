/**
 * Reads a record from a byte buffer into its fields.
 */
public final class PacketReader
{
    public byte[] name;
    public byte[] text;
    public byte flag;
    public int size;
    public byte[] code;
    public byte[] extra;
    /** Zero when the record has no partner block. */
    public byte kind;
    public byte[] subName;
    public byte[] subText;
    public int subSize;
    public byte subKind;
    public int extraLength;
    public byte[] payload;
    public int offsetA;
    public int offsetB;
    public int offsetC;
    public int offsetD;
    /** One bit per slot present in the record. */
    public byte slotMask;
    /** Slot values; index 0 holds the sum of slots 1..6, index 7 holds {@link #size}. */
    public int[] steps;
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
        // Layout from offset: flag at +24, size at +25, code at +31 (8 bytes), extra at +39 (8
        // bytes), partner block at +47.
        this.flag = data[offset + 24];
        this.size = SocketClient.readInt(data, offset + 25);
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
        // The block is 1 byte when kind is 0, and 29 bytes otherwise: kind, subName (12), subText
        // (12), subSize at +25.
        this.kind = data[offset];
        if (this.kind == 0) {
            return offset + 1;
        }
        this.subName = new byte[SocketClient.readString(data, offset + 1, 12).getBytes().length];
        System.arraycopy(data, offset + 1, this.subName, 0, this.subName.length);
        this.subText = new byte[SocketClient.readString(data, offset + 13, 12).getBytes().length];
        System.arraycopy(data, offset + 13, this.subText, 0, this.subText.length);
        this.subSize = SocketClient.readInt(data, offset + 25);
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
        this.subKind = data[pos];
        // Masked to 0-255 so a high byte is not read as a negative length.
        this.extraLength = data[pos + 1] & 0xff;
        if (this.extraLength != 0) {
            this.payload = new byte[this.extraLength];
            System.arraycopy(data, pos + 2, this.payload, 0, this.extraLength);
        }
        // Skips subKind, the length byte and the payload bytes; with extraLength 3, cursor =
        // pos + 5.
        int cursor = pos + (this.extraLength + 2);
        this.offsetA = SocketClient.readInt(data, cursor);
        this.offsetB = SocketClient.readInt(data, cursor + 4);
        this.offsetC = SocketClient.readInt(data, cursor + 8);
        this.offsetD = SocketClient.readInt(data, cursor + 12);
        cursor += 16;
        // This is a signed byte, so a count of 128 or more reads as negative and no entries are
        // read.
        byte slotCount = data[cursor];
        this.steps = new int[8];
        this.slotExtras = new int[7];
        // Starts from 0 here, whereas reset leaves -1.
        this.slotMask = 0;
        this.steps[7] = this.size;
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
                this.steps[slot + 1] = SocketClient.readInt(data, cursor + 2);
                this.slotExtras[slot + 1] = SocketClient.readInt(data, cursor + 6);
            }
            entry++;
            cursor += 10;
        }
        // Example: slots 1-6 holding 5, 0, 3, 0, 0, 2 give steps[0] = 10; slots that were not
        // sent count as 0.
        this.steps[0] = 0;
        for (int i = 0; i < 6; i++) {
            this.steps[0] += this.steps[i + 1];
        }
        return cursor;
    }

    /**
     * Clears the arrays and sets the single-value fields to {@code -1}.
     */
    public final void reset() {
        this.payload = null;
        this.subText = null;
        this.subName = null;
        this.extra = null;
        this.code = null;
        this.text = null;
        this.name = null;
        // -1 in these fields marks them as not read yet.
        this.slotMask = -1;
        this.subKind = -1;
        this.kind = -1;
        this.flag = -1;
        this.extraLength = -1;
        this.subSize = -1;
        this.size = -1;
        this.slotExtras = null;
        this.steps = null;
    }
}

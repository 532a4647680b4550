package jp.co.weltalin.pv.util;

class Base64Encoder
{
    /**
     * Index i of this string is the output character for 6-bit value i, so its length must stay
     * 64.
     */
    static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static byte[] ENCODE_TABLE = new byte[64];

    static
    {
        int i = 0;
        while (i < ENCODE_TABLE.length)
        {
            ENCODE_TABLE[i] = (byte) ALPHABET.charAt(i);
            ++i;
        }
    }

    public static String encode(byte[] data, int flags)
    {
        return encode(data, 0, data.length, flags);
    }

    public static String encode(byte[] data, int dataOffset, int dataLen, int flags)
    {
        // Example: dataLen 5 gives (5+2)/3*4 = 8 characters, the last one a '=' pad. Empty input
        // gives an empty string.
        int len = (dataLen + 2)/3 * 4;    // base64 has a 4-byte block that holds 3 bytes of input data
        if (0 == (flags & 0x2)) // a newline character('\n') follows every 72 input bytes, unless bit 0x2 of flags is set
        {
            // 72 is a multiple of 3, so each newline falls after a whole 4-character group. 144
            // bytes add 2 newlines, including one at the very end.
            len += dataLen / 72;
        }
        byte[] out = new byte[len];
        final int endPos = dataOffset + dataLen;

        int i = dataOffset;
        int outPos = 0;
        int blockLen = 0;
        byte lastCh = 0;
        int charPerLine = 0;

        for (; i < endPos; ++i)
        {
            byte ch = data[i];
            switch (++blockLen)
            {
                case 1:   // first byte of a 3-byte block
                    // Bytes are signed, so each shift is masked to drop the sign-extended bits.
                    out[outPos++] = ENCODE_TABLE[(ch >> 2) & 0x3f];
                    break;
                case 2:   // second byte of a 3-byte block
                    out[outPos++] = ENCODE_TABLE[((lastCh << 4) & 0x30) | ((ch >> 4) & 0xf)];
                    break;
                case 3:   // third byte of a 3-byte block
                    out[outPos++] = ENCODE_TABLE[((lastCh << 2 ) & 0x3c) | ((ch >> 6) & 0x3)];
                    out[outPos++] = ENCODE_TABLE[ch & 0x3f];
                    blockLen = 0;
                    break;
            }

            // count input bytes per line.
            // output lines are divided with newline character('\n'), unless bit 0x2 of flags is set
            ++charPerLine;
            if (charPerLine >= 72)
            {
                if (0 == (flags & 0x2))
                {
                out[outPos++] = (byte) '\n';
                }
                charPerLine = 0;
            }
            lastCh = ch;
        }

        switch (blockLen)
        {
            case 1:     // one byte left over: its last 2 bits, then two '=' pads
                // Here lastCh is the single leftover byte.
                out[outPos++] = ENCODE_TABLE[((lastCh << 4) & 0x30)];
                out[outPos++] = (byte) '=';
                out[outPos++] = (byte) '=';
                break;
            case 2:     // two bytes left over: the last 4 bits, then one '=' pad
                // Here lastCh is the second of the two leftover bytes.
                out[outPos++] = ENCODE_TABLE[((lastCh << 2) & 0x3c)];
                out[outPos++] = (byte) '=';
                break;
            default:
                break;
        }

        return new String(out);
    }
}

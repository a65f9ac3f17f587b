/*
 * Decodes a whole GIF byte array at once into ARGB frames. read() walks the blocks through the
 * shared pos cursor and keeps each graphic control extension's disposal, transparency and delay in
 * fields until the next image uses and resets them. Every image is drawn onto one persistent
 * canvas that is copied into frames, so each stored frame is the full composed picture, not just
 * the image's rectangle. advance() cycles an index through the frames, and getNextFrame() and
 * getNextDelay() read the frame at that index.
 */
package pl.prinodex.cpgo.Common.LoaderAdvert;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes an animated GIF (the loader advert) into full frames with their delays. read() decodes
 * all frames; advance() moves to the next frame, getNextFrame() returns it and getNextDelay() its
 * delay in milliseconds.
 */
public class GifDecoder {
    /**
     * LZW codes in GIF are at most 12 bits wide, so the string table never needs more than 4096
     * entries.
     */
    private static final int MAX_STACK = 4096;

    private byte[] data;
    private int pos;
    private int width;
    private int height;
    private int[] globalTable;
    private int background;
    private int[] canvas;
    private final List<int[]> frames = new ArrayList<int[]>();
    private final List<Integer> delays = new ArrayList<Integer>();
    /**
     * Stays -1 until advance() runs; the getters read frame 0 meanwhile, and the first advance()
     * gives (-1 + 1) % n = 0.
     */
    private int current = -1;

    // graphic control of the next image
    private int dispose;
    private boolean transparency;
    private int transIndex;
    private int delay;

    public void read(byte[] bytes) {
        data = bytes;
        pos = 0;
        frames.clear();
        delays.clear();
        current = -1;
        // The 13 bytes are the 6-byte signature and version plus the 7-byte logical screen
        // descriptor; shorter or non-GIF input leaves zero frames.
        if (bytes == null || bytes.length < 13 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F') {
            return;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        int bgIndex = readByte();
        readByte();
        if ((packed & 0x80) != 0) {
            // Table size is 2 << (packed & 7): low bits 0 give 2 colours, and 7 give 256.
            globalTable = readTable(2 << (packed & 7));
            background = globalTable[bgIndex & 0xff];
        }
        canvas = new int[width * height];
        try {
            while (pos < data.length) {
                int code = readByte();
                // 0x2C starts an image descriptor and 0x21 an extension; any other byte, such as
                // the 0x3B trailer, ends decoding.
                if (code == 0x2C) {
                    readImage();
                } else if (code == 0x21) {
                    int label = readByte();
                    if (label == 0xF9) {
                        readByte();
                        int gce = readByte();
                        dispose = (gce & 0x1C) >> 2;
                        transparency = (gce & 1) != 0;
                        // The delay is stored in hundredths of a second; for example, 5 becomes 50
                        // ms.
                        delay = readShort() * 10;
                        transIndex = readByte();
                        readByte();
                    } else {
                        skipBlocks();
                    }
                } else {
                    break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // truncated file: keep the frames read so far
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    public void advance() {
        if (frames.isEmpty()) return;
        current = (current + 1) % frames.size();
    }

    public Bitmap getNextFrame() {
        if (frames.isEmpty()) return null;
        int index = current < 0 ? 0 : current;
        return Bitmap.createBitmap(frames.get(index), width, height, Bitmap.Config.ARGB_8888);
    }

    public long getNextDelay() {
        if (delays.isEmpty()) return 0;
        int d = delays.get(current < 0 ? 0 : current);
        // A frame with zero delay reports 100 ms rather than 0.
        return d > 0 ? d : 100;
    }

    private void readImage() {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        int[] table = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : globalTable;
        byte[] pixels = decodeLzw(iw * ih);
        // Disposal method 3 restores the canvas to its state before this image, so a copy is taken
        // before drawing.
        int[] before = dispose == 3 ? canvas.clone() : null;
        // With interlacing, rows come in four passes: every 8th row from 0, every 8th from 4,
        // every 4th from 2, then every 2nd from 1. For ih = 5 the order is 0, 4, 2, 1, 3.
        int pass = 0, inc = interlace ? 8 : 1, line = 0;
        for (int i = 0; i < ih; i++) {
            int row = i;
            if (interlace) {
                if (line >= ih) {
                    pass++;
                    switch (pass) {
                        case 1: line = 4; break;
                        case 2: line = 2; inc = 4; break;
                        default: line = 1; inc = 2; break;
                    }
                }
                row = line;
                line += inc;
            }
            int y = iy + row;
            if (y >= height) continue;
            for (int x = 0; x < iw && ix + x < width; x++) {
                int index = pixels[i * iw + x] & 0xff;
                // A transparent pixel leaves whatever earlier frames drew there.
                if (transparency && index == transIndex) continue;
                if (table != null && index < table.length) {
                    canvas[y * width + ix + x] = table[index];
                }
            }
        }
        // Copied so that later images drawn on the canvas do not alter the stored frame.
        frames.add(canvas.clone());
        delays.add(delay);
        // Disposal runs after storing, so it changes only what later frames start from; method 2
        // clears this image's rectangle.
        if (dispose == 2) {
            for (int y = iy; y < iy + ih && y < height; y++) {
                for (int x = ix; x < ix + iw && x < width; x++) {
                    canvas[y * width + x] = transparency ? 0 : background;
                }
            }
        } else if (dispose == 3 && before != null) {
            canvas = before;
        }
        dispose = 0;
        transparency = false;
        delay = 0;
    }

    private byte[] decodeLzw(int npix) {
        int dataSize = readByte();
        byte[] out = new byte[npix];
        // For example, with minimum code size 8 the clear code is 256, the end code 257 and the
        // first free entry 258, and codes start 9 bits wide.
        int clear = 1 << dataSize;
        int end = clear + 1;
        int available = clear + 2;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int old = -1;
        short[] prefix = new short[MAX_STACK];
        byte[] suffix = new byte[MAX_STACK];
        byte[] stack = new byte[MAX_STACK + 1];
        for (int c = 0; c < clear; c++) {
            suffix[c] = (byte) c;
        }
        int bits = 0, datum = 0, top = 0, first = 0, pi = 0, blockLeft = 0;
        while (pi < npix) {
            if (top == 0) {
                // Sub-block bytes are added above the bits already held, low bits first. A
                // zero-length block ends the data, and blockLeft -1 records that its terminator
                // was read.
                if (bits < codeSize) {
                    if (blockLeft == 0) {
                        blockLeft = readByte();
                        if (blockLeft == 0) {
                            blockLeft = -1;
                            break;
                        }
                    }
                    datum += readByte() << bits;
                    bits += 8;
                    blockLeft--;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A code past the next free entry, or the end code, stops decoding and leaves the
                // remaining pixels 0.
                if (code > available || code == end) break;
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    old = -1;
                    continue;
                }
                if (old == -1) {
                    stack[top++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }
                int in = code;
                // A code not yet in the table stands for the previous string plus that string's
                // first byte.
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = old;
                }
                // Suffixes are pushed from the end of the string back to its start, so popping the
                // stack yields them in order.
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                if (available >= MAX_STACK) break;
                stack[top++] = (byte) first;
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                // Code width grows when the next free code reaches a power of two; for example,
                // 9-bit codes become 10-bit when available hits 512.
                if ((available & codeMask) == 0 && available < MAX_STACK) {
                    codeSize++;
                    codeMask += available;
                }
                old = in;
            }
            top--;
            out[pi++] = stack[top];
        }
        // skip the rest of the image data up to its terminator
        if (blockLeft >= 0) {
            pos += blockLeft;
            skipBlocks();
        }
        return out;
    }

    private int[] readTable(int n) {
        int[] table = new int[n];
        for (int i = 0; i < n; i++) {
            int r = readByte(), g = readByte(), b = readByte();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private void skipBlocks() {
        int size;
        while ((size = readByte()) > 0) {
            pos += size;
        }
    }

    private int readByte() {
        // Reading past the end throws ArrayIndexOutOfBoundsException, which read() catches to keep
        // the frames decoded so far.
        return data[pos++] & 0xff;
    }

    private int readShort() {
        return readByte() | (readByte() << 8);
    }
}

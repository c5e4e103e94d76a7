import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame-based animation resource. Each frame holds a list of parts and a
 * list of draw ops (image blits, filled rectangles and lines).
 */
public final class Animation {
    /**
     * anchorX and anchorY are subtracted from the draw position, so the (x, y) passed to draw
     * lands on the anchor point.
     */
    int anchorX;
    int anchorY;
    int width;
    int height;
    /**
     * Each frame is an Object[3]: slot 0 holds the parts as {x, y, w, h, type}, slot 2 holds the
     * draw ops.
     */
    Object[][] frames;
    int[] partCounts;
    int[] partOffsets;
    int[] colors;
    /**
     * 255 means this frame's data follows in the resource; any other value is the index of a frame
     * whose object is shared.
     */
    byte[] frameRefs;
    boolean looping;

    /**
     * Layout: byte 0 flags, byte 1 frame count (0..255), byte 2 looping when 1, then anchor and
     * size, per-frame refs, part counts, colors and frame data.
     */
    public Animation(int resID, boolean useCache) {
        // Sentinel index -1: single empty placeholder frame
        if (resID == -1) {
            this.frames = new Object[1][];
            Object[] placeholder = new Object[3];
            initFrame(placeholder, true);
            this.frames[0] = placeholder;
            this.frameRefs = new byte[]{0};
            // A single frame with 65535 parts at offset 0, so every non-negative partIndex
            // resolves to this placeholder.
            this.partCounts = new int[]{65535};
            this.partOffsets = new int[1];
            this.colors = new int[]{-8355712};
            return;
        }

        if (!useCache) {
            Sprite.resetCursor();
        }
        byte[] data = GameView.readResource(resID);
        // Bit 0 clear selects one-byte coordinates and an 8-byte header; set selects big-endian
        // 16-bit values and a 12-byte header.
        boolean smallCoords = (data[0] & 1) == 0;
        // Bit 1 clear means one byte per part count, set means two bytes.
        boolean smallCount = (data[0] & 2) == 0;
        int i4 = data[1] & 255;
        this.partCounts = new int[i4];
        this.partOffsets = new int[i4];
        this.frames = new Object[i4][];
        this.frameRefs = new byte[i4];
        this.looping = data[2] == 1;
        int i5 = 8;
        if (smallCoords) {
            // Anchors are signed bytes (-128..127); width and height are unsigned (0..255).
            this.anchorX = data[4];
            this.anchorY = data[5];
            this.width = (short) (data[6] & 255);
            this.height = (short) (data[7] & 255);
        } else {
            this.anchorX = (short) (data[4] << 8 | data[5] & 255);
            this.anchorY = (short) (data[6] << 8 | data[7] & 255);
            this.width = (short) (data[8] << 8 | data[9] & 255);
            this.height = (short) (data[10] << 8 | data[11] & 255);
            i5 = 12;
        }
        // Owned frames are allocated before any are read, so a ref to a later owned frame still
        // aliases the object readFrame fills.
        for (int i16 = 0; i16 < i4; i16++) {
            this.frameRefs[i16] = data[i5++];
            int i18 = this.frameRefs[i16] & 255;
            if (i18 == 255) {
                Object[] frame = new Object[3];
                initFrame(frame, false);
                this.frames[i16] = frame;
            }
        }
        // partOffsets is a running sum of partCounts, for example counts 3, 0, 5 give offsets 0,
        // 3, 3.
        int i19 = 0;
        for (int i20 = 0; i20 < i4; i20++) {
            if (smallCount) {
                this.partCounts[i20] = data[i5++] & 255;
            } else {
                // Java evaluates operands left to right, so the first byte read is the high byte.
                this.partCounts[i20] = (data[i5++] & 255) << 8 | data[i5++] & 255;
            }
            this.partOffsets[i20] = i19;
            i19 += this.partCounts[i20];
        }
        this.colors = new int[i4];
        for (int i24 = 0; i24 < i4; i24++) {
            // Four bytes per frame, big-endian.
            this.colors[i24] = (data[i5++] & 255) << 24 | (data[i5++] & 255) << 16 | (data[i5++] & 255) << 8 | data[i5++] & 255;
        }
        // one byte before the frame data is skipped
        i5++;
        for (int i34 = 0; i34 < i4; i34++) {
            int i35 = this.frameRefs[i34] & 255;
            if (i35 == 255) {
                i5 = readFrame(this.frames[i34], data, i5, smallCoords, useCache);
            } else {
                // The referenced array is shared rather than copied, so both indices see the same
                // parts and ops.
                this.frames[i34] = this.frames[i35];
            }
        }
    }

    /**
     * Picks the last frame whose offset is at most partIndex; with offsets 0, 3, 3, index 3
     * selects frame 2 and index 2 selects frame 0. A negative partIndex gives -1 and the array
     * access throws.
     */
    public final void draw(Graphics g, int x, int y, int partIndex) {
        int frameIdx;
        int i = this.partCounts.length;
        while (true) {
            i--;
            if (i < 0) {
                frameIdx = -1;
                break;
            }
            if (partIndex >= this.partOffsets[i]) {
                frameIdx = i;
                break;
            }
        }
        Object[] frame = this.frames[frameIdx];
        int drawX = x - this.anchorX;
        int drawY = y - this.anchorY;
        int opCount = ((int[][]) frame[2]).length;
        for (int k = 0; k < opCount; k++) {
            int[] op = ((int[][]) frame[2])[k];
            // Op 1 blits an image, op 4 draws a line, op 2 fills a rectangle; any other type only
            // sets the color.
            if (op[0] == 1) {
                int blitX = op[1] + drawX;
                int blitY = op[2] + drawY;
                int imageIndex = op[3];
                int flags = op[4];
                Image img = Sprite.getCachedImage(imageIndex);
                // Bit 0 maps to Sprite.TRANS_MIRROR (2) and bit 1 to TRANS_MIRROR_ROT180 (1); both
                // together give 3, TRANS_ROT180, a flip on both axes.
                if (flags != 0) {
                    int mirroredFlags = 0;
                    if ((flags & 1) != 0) {
                        mirroredFlags = 2;
                    }
                    if ((flags & 2) != 0) {
                        mirroredFlags |= 1;
                    }
                    // 20 is Graphics.TOP | Graphics.LEFT, so op[1], op[2] is the image's top-left
                    // corner.
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), mirroredFlags, blitX, blitY, 20);
                } else {
                    g.drawImage(img, blitX, blitY, 20);
                }
            } else {
                g.setColor(op[1]);
                if (op[0] == 4) {
                    g.drawLine(drawX + op[2], drawY + op[3], drawX + op[4], drawY + op[5]);
                } else if (op[0] == 2) {
                    g.fillRect(drawX + op[2], drawY + op[3], op[4], op[5]);
                }
            }
        }
    }

    /**
     * Only empty frames get arrays here; owned frames keep null slots until readFrame fills them,
     * and slot 1 is never set.
     */
    private static void initFrame(Object[] frame, boolean empty) {
        if (empty) {
            frame[0] = new int[0][];
            frame[2] = new int[0][];
        }
    }

    /**
     * Returns the offset just past this frame's data, which the caller uses for the next frame.
     */
    private static int readFrame(Object[] frame, byte[] data, int i, boolean smallCoords, boolean useCache) {
        // skip the frame's leading header
        if (smallCoords) {
            i++;
            i++;
        } else {
            i++;
            i++;
            i++;
            i++;
        }
        // Each part is a type byte, then x and y as signed values, then w and h; w and h are
        // unsigned in one-byte mode and signed 16-bit otherwise.
        int partCount = data[i++] & 255;
        frame[0] = new int[partCount][];
        for (int i3 = 0; i3 < partCount; i3++) {
            int i4 = data[i++] & 255;
            short s1;
            short s2;
            int i5;
            int i6;
            if (smallCoords) {
                s1 = data[i++];
                s2 = data[i++];
                i5 = data[i++] & 255;
                i6 = data[i++] & 255;
            } else {
                s1 = (short) (data[i++] << 8 | data[i++] & 255);
                s2 = (short) (data[i++] << 8 | data[i++] & 255);
                i5 = (short) (data[i++] << 8 | data[i++] & 255);
                i6 = (short) (data[i++] << 8 | data[i++] & 255);
            }
            ((int[][]) frame[0])[i3] = new int[]{s1, s2, i5, i6, i4};
        }
        int opCount = data[i++] & 255;
        frame[2] = new int[opCount][];
        // One out-buffer is shared by all blit ops; its two values are copied into the op before
        // the next resolveImage call.
        int[] spriteDesc = new int[2];
        for (int i18 = 0; i18 < opCount; i18++) {
            byte opType = data[i++];
            int[] op;
            if (opType == 1) {
                op = new int[5];
                if (smallCoords) {
                    op[1] = data[i++];
                    op[2] = data[i++];
                } else {
                    op[1] = (short) (data[i++] << 8 | data[i++] & 255);
                    op[2] = (short) (data[i++] << 8 | data[i++] & 255);
                }
                int i24 = data[i++] & 255;
                // The high nibble plus one gives cols (1..16) and the low nibble gives rows
                // (0..15); 0x52 gives 6 cols and 2 rows.
                int cols = (i24 >> 4) + 1;
                int rows = i24 & 15;
                int colorMask = data[i++] << 24 | (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255;
                Sprite.cacheImage(colorMask, data[i++] & 255, rows, cols, useCache, spriteDesc);
                op[3] = spriteDesc[0];
                op[4] = spriteDesc[1];
            } else {
                // Three RGB bytes with alpha forced to 0xFF; they come before the coordinates, so
                // this read has to happen first.
                int i36 = 0xff000000 | (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255;
                op = new int[6];
                if (smallCoords) {
                    op[2] = data[i++];
                    op[3] = data[i++];
                    // line end points are signed, rectangle sizes unsigned
                    if (opType == 4) {
                        op[4] = data[i++];
                        op[5] = data[i++];
                    } else {
                        op[4] = data[i++] & 255;
                        op[5] = data[i++] & 255;
                    }
                } else {
                    // In 16-bit mode lines and rectangles alike take four signed values.
                    for (int i39 = 0; i39 < 4; i39++) {
                        op[i39 + 2] = (short) (data[i++] << 8 | data[i++] & 255);
                    }
                }
                op[1] = i36;
            }
            // The type is stored as the signed byte read, so only 1, 2 and 4 select a drawing
            // branch in draw.
            op[0] = opType;
            ((int[][]) frame[2])[i18] = op;
        }
        return i;
    }
}

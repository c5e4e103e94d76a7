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
     * Each frame is an Object[3]: slot 0 holds the parts as {x, y, w, h, tag}, slot 2 holds the
     * draw ops.
     */
    Object[][] frames;
    int[] durations;
    int[] startTimes;
    int[] colors;
    /**
     * 255 means this frame's data follows in the resource; any other value is the index of a frame
     * whose object is shared.
     */
    byte[] frameRefs;
    boolean looping;

    /**
     * Layout: byte 0 flags, byte 1 frame count (0..255), byte 2 looping when 1, then anchor and
     * size, per-frame refs, durations, colors and frame data.
     */
    public Animation(int resID, boolean useCache) {
        // Sentinel index -1: single empty placeholder frame
        if (resID == -1) {
            this.frames = new Object[1][];
            Object[] placeholder = new Object[3];
            initFrame(placeholder, true);
            this.frames[0] = placeholder;
            this.frameRefs = new byte[]{0};
            // A single frame starting at 0 and lasting 65535, so every non-negative time resolves
            // to this placeholder.
            this.durations = new int[]{65535};
            this.startTimes = new int[1];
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
        // Bit 1 clear means one byte per duration, set means two bytes.
        boolean smallDurations = (data[0] & 2) == 0;
        int frameCount = data[1] & 255;
        this.durations = new int[frameCount];
        this.startTimes = new int[frameCount];
        this.frames = new Object[frameCount][];
        this.frameRefs = new byte[frameCount];
        this.looping = data[2] == 1;
        int pos = 8;
        if (smallCoords) {
            // Anchors are signed bytes (-128..127); width and height are unsigned (0..255).
            this.anchorX = data[4];
            this.anchorY = data[5];
            this.width = data[6] & 255;
            this.height = data[7] & 255;
        } else {
            this.anchorX = (short) (data[4] << 8 | data[5] & 255);
            this.anchorY = (short) (data[6] << 8 | data[7] & 255);
            this.width = (short) (data[8] << 8 | data[9] & 255);
            this.height = (short) (data[10] << 8 | data[11] & 255);
            pos = 12;
        }
        // Owned frames are allocated before any are read, so a ref to a later owned frame still
        // aliases the object readFrame fills.
        for (int f = 0; f < frameCount; f++) {
            this.frameRefs[f] = data[pos++];
            int ref = this.frameRefs[f] & 255;
            if (ref == 255) {
                Object[] frame = new Object[3];
                initFrame(frame, false);
                this.frames[f] = frame;
            }
        }
        // startTimes is a running sum of durations, for example durations 3, 0, 5 give start times
        // 0, 3, 3.
        int start = 0;
        for (int f = 0; f < frameCount; f++) {
            if (smallDurations) {
                this.durations[f] = data[pos++] & 255;
            } else {
                // Java evaluates operands left to right, so the first byte read is the high byte.
                this.durations[f] = (data[pos++] & 255) << 8 | data[pos++] & 255;
            }
            this.startTimes[f] = start;
            start += this.durations[f];
        }
        this.colors = new int[frameCount];
        for (int f = 0; f < frameCount; f++) {
            // Four bytes per frame, big-endian.
            this.colors[f] = (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
        }
        // one byte before the frame data is skipped
        pos++;
        for (int f = 0; f < frameCount; f++) {
            int ref = this.frameRefs[f] & 255;
            if (ref == 255) {
                pos = readFrame(this.frames[f], data, pos, smallCoords, useCache);
            } else {
                // The referenced array is shared rather than copied, so both indices see the same
                // parts and ops.
                this.frames[f] = this.frames[ref];
            }
        }
    }

    /**
     * Picks the last frame whose start time is at most time; with start times 0, 3, 3, time 3
     * selects frame 2 and time 2 selects frame 0. A negative time gives -1 and the array access
     * throws.
     */
    public final void draw(Graphics g, int x, int y, int time) {
        int frameIdx;
        int i = this.durations.length;
        while (true) {
            i--;
            if (i < 0) {
                frameIdx = -1;
                break;
            }
            if (time >= this.startTimes[i]) {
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
                int flip = op[4];
                Image img = Sprite.getCachedImage(imageIndex);
                // Bit 0 maps to Sprite.TRANS_MIRROR (2) and bit 1 to TRANS_MIRROR_ROT180 (1); both
                // together give 3, TRANS_ROT180, a flip on both axes.
                if (flip != 0) {
                    int transform = 0;
                    if ((flip & 1) != 0) {
                        transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                    }
                    if ((flip & 2) != 0) {
                        transform |= javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                    }
                    // op[1], op[2] is the image's top-left corner.
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, blitX, blitY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(img, blitX, blitY, Graphics.TOP | Graphics.LEFT);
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
    private static int readFrame(Object[] frame, byte[] data, int pos, boolean smallCoords, boolean useCache) {
        // skip the frame's leading header
        if (smallCoords) {
            pos++;
            pos++;
        } else {
            pos++;
            pos++;
            pos++;
            pos++;
        }
        // Each part is a tag byte, then x and y as signed values, then w and h; w and h are
        // unsigned in one-byte mode and signed 16-bit otherwise.
        int partCount = data[pos++] & 255;
        frame[0] = new int[partCount][];
        for (int p = 0; p < partCount; p++) {
            int tag = data[pos++] & 255;
            short x;
            short y;
            int w;
            int h;
            if (smallCoords) {
                x = data[pos++];
                y = data[pos++];
                w = data[pos++] & 255;
                h = data[pos++] & 255;
            } else {
                x = (short) (data[pos++] << 8 | data[pos++] & 255);
                y = (short) (data[pos++] << 8 | data[pos++] & 255);
                w = (short) (data[pos++] << 8 | data[pos++] & 255);
                h = (short) (data[pos++] << 8 | data[pos++] & 255);
            }
            ((int[][]) frame[0])[p] = new int[]{x, y, w, h, tag};
        }
        int opCount = data[pos++] & 255;
        frame[2] = new int[opCount][];
        // One out-buffer is shared by all blit ops; its two values are copied into the op before
        // the next cacheImage call.
        int[] imageRef = new int[2];
        for (int k = 0; k < opCount; k++) {
            byte opType = data[pos++];
            int[] op;
            if (opType == 1) {
                op = new int[5];
                if (smallCoords) {
                    op[1] = data[pos++];
                    op[2] = data[pos++];
                } else {
                    op[1] = (short) (data[pos++] << 8 | data[pos++] & 255);
                    op[2] = (short) (data[pos++] << 8 | data[pos++] & 255);
                }
                int scaleAndFlip = data[pos++] & 255;
                // The high nibble plus one gives the scale (1..16) and the low nibble the flip bits
                // (0..15); 0x52 gives scale 6 and flip 2.
                int scale = (scaleAndFlip >> 4) + 1;
                int flip = scaleAndFlip & 15;
                int imageId = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
                Sprite.cacheImage(imageId, data[pos++] & 255, flip, scale, useCache, imageRef);
                op[3] = imageRef[0];
                op[4] = imageRef[1];
            } else {
                // Three RGB bytes with alpha forced to 0xFF; they come before the coordinates, so
                // this read has to happen first.
                int color = 0xff000000 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
                op = new int[6];
                if (smallCoords) {
                    op[2] = data[pos++];
                    op[3] = data[pos++];
                    // line end points are signed, rectangle sizes unsigned
                    if (opType == 4) {
                        op[4] = data[pos++];
                        op[5] = data[pos++];
                    } else {
                        op[4] = data[pos++] & 255;
                        op[5] = data[pos++] & 255;
                    }
                } else {
                    // In 16-bit mode lines and rectangles alike take four signed values.
                    for (int j = 0; j < 4; j++) {
                        op[j + 2] = (short) (data[pos++] << 8 | data[pos++] & 255);
                    }
                }
                op[1] = color;
            }
            // The type is stored as the signed byte read, so only 1, 2 and 4 select a drawing
            // branch in draw.
            op[0] = opType;
            ((int[][]) frame[2])[k] = op;
        }
        return pos;
    }
}

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Container for the animation data, stores a collection of frames loaded
 * from a resource.
 */
public final class SpriteSheet {

     /** X point used as origin. */
    int originX;
     /** Y point used as origin. */
    int originY;
    int width;
    int height;
    
    /** Frame data: points at index 0 and paint commands at index 2. */
    Object[][] frames;
    /** Size of each frame. */
    int[] frameSizes;

    /** Start offset of each frame. */
    int[] frameStart;
    /** Color of each frame. */
    int[] frameColors;
    /** Index of the frame whose data is used, 255 when the frame has its own data. */
    byte[] frameKinds;
    /**
     * Set when the third byte of the resource is 1.
     */
    boolean packed;
    /** Cache of the DirectGraphics of each Graphics. */
    private static Hashtable directCache;

    /**
     * Initialize from a package resource.
     * 
     * @param id The resource id, -1 for an empty sprite.
     */
    public SpriteSheet(final int id, final boolean share) {
        if (id == -1) {
            frames = new Object[1][];
            allocFrame(frames[0] = new Object[3], true);
            frameKinds = new byte[] {0};
            frameSizes = new int[] {65535};
            frameStart = new int[1];
            frameColors = new int[] {-8355712};
            return;
        }
        
        if (!share) {
            AnimatedSprite.resetCursor();
        }

        final byte[] buf = GameCanvas.loadResource(id);

        final boolean compact = (buf[0] & (1 << 0)) == 0;
        final boolean singleByte = (buf[0] & (1 << 1)) == 0;
        final int nf = 0xff & buf[1];

        frameSizes = new int[nf];
        frameStart = new int[nf];
        frames = new Object[nf][];
        frameKinds = new byte[nf];

        packed = (buf[2] == 1 ? true : false);

        int p = 8;
        // Reads constants: origin and bounds
        if (compact) {
            originX = buf[4];
            originY = buf[5];
            height = (short) (buf[6] & 0xff);
            width = (short) (buf[7] & 0xff);
        } else {
            originX = (short) ((buf[4] << 8) | (buf[5] & 0xff));
            originY = (short) ((buf[6] << 8) | (buf[7] & 0xff));
            height = (short) ((buf[8] << 8) | (buf[9] & 0xff));
            width = (short) ((buf[10] << 8) | (buf[11] & 0xff));
            p += 4;
        }

        for (int i = 0; i < nf; i++) {
            frameKinds[i] = buf[p++];

            // Frames of kind 255 have their own data
            if ((frameKinds[i] & 0xff) == 255) {
                allocFrame(this.frames[i] = new Object[3], false);
            }
        }

        int _pos = 0;          // Pointer position in the frames
        int k;
        for (int i = 0; i < nf; i++) {
            // Reads the frame size: 1 or two bytes
            if (singleByte) {
                frameSizes[i] = buf[p++] & 0xff;
            } else {
                frameSizes[i] = ((buf[p++] & 0xff) << 8) | (buf[p++] & 0xff);
            }
            frameStart[i] = _pos;
            _pos += frameSizes[i];
        }

        // Read frame color
        frameColors = new int[nf];
        for (int i = 0; i < nf; i++) {
            frameColors[i] = ((buf[p++] & 0xff) << 24) | ((buf[p++] & 0xff) << 16) |
                             ((buf[p++] & 0xff) << 8) | (buf[p++] & 0xff);
        }
        p++;  // Skip one byte

        // Read the frames with their own data, the others share a frame
        for (int i = 0; i < nf; i++) {
            if ((k = (frameKinds[i] & 0xff)) == 255) {
                p = SpriteSheet.readFrame(frames[i], buf, p, compact, share);
            } else {
                frames[i] = frames[k];
            }
        }

    }

    /**
     * Paints a frame.
     *
     * @param g Graphics object provided by the canvas.
     * @param x Screen x offset for the frame.
     * @param y Screen y offset.
     * @param frm Position used to find the frame.
     */
    public final void paintFrame(final Graphics g, final int x, final int y, final int frm) {
        int[][] cmds;				// Paint commands
        Object[] fd;
        int i;
        int dx;
        int dy;
        int[] cmd;

        // Find the last frame starting at or before the position, -1 if none
        i = frameSizes.length;
        while (--i >= 0) {
            if (frm >= frameStart[i]) {
                break;
            }
        }

        fd = frames[i];

        dx = x - originX;
        dy = y - originY;
        cmds = (int[][]) fd[2];

        Graphics realG = g;
        
        DirectGraphics local = null;
        
        for (int k = 0, len = cmds.length; k < len; k++) {
            cmd = cmds[k];
            if (cmd[0] == 1) {
                // Image command: offset, image key and flip flags
                final Image value = AnimatedSprite.getCachedImage(cmd[3]);
                if (cmd[4] != 0) {
                    int t = 0;
                    if ((cmd[4] & 1) != 0) {
                        t = DirectGraphics.FLIP_HORIZONTAL;
                    }
                    if ((cmd[4] & 2) != 0) {
                        t |= DirectGraphics.FLIP_VERTICAL;
                    }

                    if (local == null) {  // Get a cached directGraphics
                        if ((local = (DirectGraphics) SpriteSheet.directCache.get(realG)) == null) {
                            local = DirectUtils.getDirectGraphics(realG);
                            SpriteSheet.directCache.put(realG, local);
                        }
                    }

                    local.drawImage(value, dx + cmd[1], dy + cmd[2],
                            Graphics.TOP | Graphics.LEFT, t);
                } else {
                    realG.drawImage(value, dx + cmd[1], dy + cmd[2],
                            Graphics.TOP | Graphics.LEFT);
                }
            } else {
                realG.setColor(cmd[1]);

                // Only command 2 fills a rectangle
                if (cmd[0] == 2) {
                    realG.fillRect(dx + cmd[2], dy + cmd[3], cmd[4], cmd[5]);
                }
            }
        }
    }

    /**
     * Sets empty point and command lists when <code>abs</code> is set.
     */
    private static void allocFrame(final Object[] frame, final boolean abs) {
        if (abs) {
            frame[0] = new int[0][];
            frame[2] = new int[0][];
        }
    }

    /**
     * Reads a frame from the buffer.
     *
     * @return The position after the frame.
     */
    private static int readFrame(final Object[] frame, final byte[] buffer, final int frameOffs, final boolean compact, final boolean share) {

        int i;                 // Counter inside frames
        int p = frameOffs;     // Current position in the reading buffer
        int r;

        if (SpriteSheet.directCache == null) {
            SpriteSheet.directCache = new Hashtable();
        }

        // Skip the frame header
        if (compact) {
            p++;
            p++;
        } else {
            p++;
            p++;
            p++;
            p++;
        }

        // Reads the points: each one holds a value and its leading byte
        int n = buffer[p++] & 0xff;
        frame[0] = new int[n][];
        for (i = 0; i < n; i++) {
            final int kind = buffer[p++] & 0xff;
            final int value;
            if (compact) {
                p += 3;
                value = buffer[p++] & 0xff;
            } else {
                p += 6;
                value = (short) ((buffer[p++] << 8) | (buffer[p++] & 0xff));
            }
            ((int[][]) frame[0])[i] = new int[] {value, kind};
        }

        // Reads all the paint operations for the frame
        n = buffer[p++] & 0xff;
        frame[2] = new int[n][];
        final int[] result = new int[2];

        for (i = 0; i < n; i++) {
            final byte c = buffer[p++]; // Operation
            final int[] cmd;
            if (c == 1) {  // Image
                cmd = new int[5];

                if (compact) {
                    cmd[1] = buffer[p++];
                    cmd[2] = buffer[p++];
                } else {
                    cmd[1] = (short) ((buffer[p++] << 8) | (buffer[p++] & 0xff));
                    cmd[2] = (short) ((buffer[p++] << 8) | (buffer[p++] & 0xff));
                }

                r = buffer[p++] & 0xff;
                int w = (r >> 4) + 1;
                int h = r & 0xf;

                final int key = (buffer[p++] << 24) | ((buffer[p++] & 0xff) << 16) |
                                ((buffer[p++] & 0xff) << 8) | (buffer[p++] & 0xff);

                // Gives the image key and flip flags in result
                AnimatedSprite.cacheImage(key,
                                          buffer[p++] & 0xff, h, w,
                                          share, result);
                cmd[3] = result[0];
                cmd[4] = result[1];
            } else {
                // Opaque color followed by a rectangle
                final int color = 0xff000000 | ((buffer[p++] & 0xff) << 16) |
                                  ((buffer[p++] & 0xff) << 8) | (buffer[p++] & 0xff);
                cmd = new int[6];
                if (compact) {
                    cmd[2] = buffer[p++];
                    cmd[3] = buffer[p++];
                    cmd[4] = buffer[p++] & 0xff;
                    cmd[5] = buffer[p++] & 0xff;
                } else {
                    for (int k = 0; k < 4; k++) {
                        cmd[k + 2] = (short) ((buffer[p++] << 8) |
                                               (buffer[p++] & 0xff));
                    }
                }
                cmd[1] = color;
            }
            cmd[0] = c;
            ((int[][]) frame[2])[i] = cmd;
        }

        // Return the current position
        return p;
    }
}

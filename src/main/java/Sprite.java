/*
 * Plays frame animations from Animation sets and draws the current frame, either straight through
 * Animation.draw or, when a tint, angle, scale or overlay is in effect, through a software
 * pipeline cached on each frame that tints, rotates or scales and blends ARGB pixels before
 * drawing them. The static tint, angle, scale and overlay settings are shared by every sprite, so
 * each draw path sets them, draws, and puts the old values back. Images used by frames live in a
 * static slot cache whose reference counts setFrameSets and release keep; slots are filled at once
 * or by pending records that replayCache builds one per call. The same class holds static helpers
 * that keep their state in Object[] records: bitmap or system-font text, tweens timed by
 * currentTick, a small smoke emitter, and a tile-swap puzzle board whose per-step calls run
 * applyMove, updateSwap, checkMatches and isMoving in that order.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * The sets whose image slots this sprite counts references on; set by setFrameSets and nulled
     * by release, which is how release knows there is nothing left to drop.
     */
    private Animation[] frameSets; 
    /**
     * One element of frameSets, picked by setAnimation; getAnimation finds its index by identity.
     */
    private Animation currentSet; 
    private int frameIndex;
    /**
     * Milliseconds spent in the current frame; getFrameTime adds the frame's start time to give
     * the position in the whole set.
     */
    private int frameTime; 
    /**
     * When true, time left over after a frame ends is dropped, so with positive durations one
     * update advances at most one frame however large dt is. Every constructor path sets it
     * through setAnimation(0, loops, true).
     */
    private boolean freezeTiming; 
    /**
     * Play count handed to loopsLeft by setFrame: -1 loops endlessly, a positive value plays that
     * many times, and -2 takes the choice from the set's own looping flag.
     */
    private int mode;
    /**
     * Plays still to run; update decrements it only while positive, so a value of -1 does not
     * reach 0 and such a sprite does not report isFinished.
     */
    private int loopsLeft;
    /**
     * Static ARGB tint shared by all sprites. Its default, 0xFF808080, is the neutral value: each
     * channel minus 128 gives a zero delta in drawFrame, and selectPixels then reads the untinted
     * buffer.
     */
    private static int tintColor = -8355712; 
    /**
     * Used by drawFrame as the rotation angle, in units where 65536 is a full turn (see sine);
     * drawTinted loads it from its transformFlags argument.
     */
    private static int tintOffset = 0; 
    /**
     * Horizontal zoom in 10-bit fixed point, so 1024 is unit size and 512 halves the width.
     */
    private static int scaleX = 1024; 
    private static int scaleY = 1024; 
    /**
     * Blend mode against overlayImage: 0 draws the pixels as an image, 1 adds them to the
     * overlay's pixels and any other value subtracts them; drawFrame treats it as 0 while
     * overlayImage is null.
     */
    private static int overlayAlpha = 0; 
    private static Image overlayImage; 
    /**
     * Pending cache entries, five ints each {slot, resource id, format, flip, scale}, kept sorted
     * by id and consumed by replayCache.
     */
    private static int[] cacheRecords; 
    /**
     * Number of records stored in cacheRecords, not the number still waiting to be built.
     */
    private static int cacheCount; 
    /**
     * Index of the next record replayCache builds; set back to 0 once all are built, by
     * resetCursor, and by createSet without preload.
     */
    private static int replayCursor; 
    /**
     * Image per cache slot, null while the slot is pending or freed. cacheRefs, cacheKeys,
     * cacheFlags and cacheSizes are parallel arrays indexed by the same slot and are grown
     * together by cacheImage.
     */
    private static Vector imageCache = new Vector(291, 291); 
    /**
     * How many image commands in the frames of held sets point at each slot; release frees an
     * image only when its count is 0.
     */
    private static short[] cacheRefs = new short[291]; 
    /**
     * Resource id per slot; -1 marks a freed slot that findCacheSlot(-1, ...) hands back for
     * reuse.
     */
    private static int[] cacheKeys = new int[291]; 
    /**
     * Data format per slot, stored as a byte and compared unsigned, so formats 253 to 255 still
     * match.
     */
    private static byte[] cacheFlags = new byte[291]; 
    /**
     * Scale packed as (scale - 1) << 8, so a scale of 1 is stored as 0 and 2 as 256.
     */
    private static short[] cacheSizes = new short[291]; 
    /**
     * Colour tables indexed by data formats below 254, built by loadPalettes; entry 0 of each is
     * fully transparent.
     */
    private static int[][] palettes; 
    /**
     * 256 sine samples over one turn in 1.15 fixed point (32768 is 1.0), built on first use by
     * sine.
     */
    private static int[] sineTable; 
    public static final int[][][] THRESHOLD_TABLE = {{{4, 3, 2}, {3, 2, 1}, {3, 2, 1}, {11, 9, 7}, {3, 2, 1}, {4, 3, 2}, {7, 6, 5},
            {6, 4, 2}, {9, 7, 5}, {8, 6, 4}},
            {{8, 6, 4}, {15, 10, 5}, {13, 10, 7}, {11, 10, 9}, {7, 4, 2}, {10, 7, 4}, {14, 12, 10}, {17, 14, 11},
            {7, 5, 3}, {10, 7, 4}},
            {{7, 5, 3}, {17, 14, 11}, {7, 5, 3}, {5, 3, 2}, {8, 6, 4}, {17, 15, 13}, {6, 4, 2}, {14, 12, 10},
            {32, 16, 8}, {11, 8, 5}},
            {{5, 4, 3}, {9, 7, 5}, {11, 9, 7}, {8, 6, 4}, {9, 7, 6}, {5, 4, 3}, {3, 2, 1}, {6, 5, 3}, {5, 4, 3},
            {5, 4, 3}},
            {{5, 3, 1}, {14, 10, 6}, {4, 3, 1}, {11, 8, 5}, {12, 9, 7}, {6, 4, 2}, {15, 12, 8}, {15, 13, 11},
            {17, 12, 8}, {22, 16, 10}},
            {{3, 2, 1}, {11, 9, 7}, {3, 2, 1}, {11, 8, 5}, {11, 8, 5}, {16, 11, 8}, {7, 5, 3}, {12, 9, 7}, {19, 17, 15},
            {10, 8, 6}},
            {{7, 6, 5}, {5, 4, 3}, {11, 10, 9}, {15, 14, 13}, {6, 5, 4}, {7, 6, 5}, {8, 7, 6}, {8, 7, 6}, {8, 7, 6},
            {14, 13, 12}},
            {{4, 3, 2}, {5, 4, 3}, {5, 4, 3}, {10, 9, 8}, {5, 4, 3}, {11, 10, 9}, {7, 6, 5}, {10, 9, 8}, {7, 6, 5},
            {9, 8, 7}},
            {{15, 14, 13}, {16, 15, 14}, {24, 22, 20}, {15, 14, 13}, {14, 13, 12}, {10, 9, 8}, {8, 7, 6}, {16, 15, 14},
            {12, 11, 10}, {17, 15, 13}, {8, 7, 6}}, {{8, 7, 6}}};
    public static int elapsedMs;
    /**
     * Tick count the tween helpers read; each tween measures its progress by differences between
     * this value and the tick it last saw.
     */
    public static int currentTick;
    /**
     * One-element array holding the key colour as the device stored it; filled on the first
     * offscreen frame render and then reused by every frame.
     */
    private static int[] keyColor;
    public static int tickRemainder;
    /**
     * Mode -2 lets each set's looping flag decide; copy uses this constructor to reproduce such a
     * sprite.
     */
    private Sprite(Animation[] sets) {
        setFrameSets(sets, -2);
    } 
    /**
     * loop true plays endlessly (-1), false plays once (1).
     */
    public Sprite(Animation[] sets, boolean loop) {
        setFrameSets(sets, loop ? -1 : 1);
    } 
    public Sprite(Animation set, boolean loop) {
        this(new Animation[] {set}, loop);
    } 
    public Sprite() {} 
    /**
     * The copy shares the same Animation arrays, adding a second set of references on their image
     * slots, and starts at frame 0 of set 0 rather than at this sprite's position. A finite play
     * count other than -2 comes back as a single play, since only mode -1 maps to looping.
     */
    public final Sprite copy() {
        if (mode == -2) {
            return new Sprite(frameSets);
        } 

        return new Sprite(frameSets, mode == -1);
    } 
    /**
     * The previous sets are released, which may free their images, before each new set adds one
     * reference to every image slot its frames use.
     */
    private void setFrameSets(Animation[] sets, int loops) {
        if (frameSets != null) {
            release();
        } 

        frameSets = sets;

        for (int idx = sets.length; --idx >= 0; ) {
            adjustRefs(sets[idx], 1);
        } 

        setAnimation(0, loops, true);
    } 
    /**
     * Position in the whole set, which Animation.draw takes: a frame starting at 300 ms with 40 ms
     * spent in it gives 340.
     */
    private int getFrameTime() {
        return currentSet.startTimes[frameIndex] + frameTime;
    } 
    /**
     * Returns the part array itself, so changes made by the caller alter the frame data; null when
     * no part has the tag.
     */
    public final int[] getFrameData(int tag) {
        Object[] frameList = currentSet.frames[frameIndex];

        // parts are {x, y, w, h, tag}; the last part carrying the tag wins
        for (int part = ((int[][]) frameList[0]).length; --part >= 0; ) {
            if (((int[][]) frameList[0])[part][4] == tag) {
                return ((int[][]) frameList[0])[part];
            } 
        } 

        return null;
    } 
    /**
     * Advances by dt milliseconds, stepping as many frames as the time covers unless freezeTiming
     * cuts it to one. Example with durations {100, 100}, one play left, frame 1 at 90 ms and dt
     * 30: the time becomes 120, passes 100, the index reaches 2 and wraps, loopsLeft drops to 0,
     * and the sprite is held on frame 1 at 99 ms with isFinished true.
     */
    public final void update(int dt) {
        int currentFrameLen = currentSet.durations[frameIndex];
        frameTime += dt;

        // Zero-length frames are passed over within the same call.
        while (frameTime >= currentFrameLen) {
            frameTime -= currentFrameLen;

            if (freezeTiming) {
                frameTime = 0;
            } 

            int totalFrames = currentSet.frames.length;
            ++frameIndex;

            if (frameIndex >= totalFrames) {
                if (loopsLeft > 0) {
                    --loopsLeft;
                } 

                // The wrap to frame 0 is undone just below when this was the last play.
                frameIndex = 0;

                if (loopsLeft == 0) {
                    // Parking one millisecond before the end keeps the last frame showing and
                    // keeps frameTime inside the duration that blendColor divides by.
                    frameIndex = totalFrames - 1;
                    frameTime = currentFrameLen - 1;

                    break;
                } 
            } 

            currentFrameLen = currentSet.durations[frameIndex];
        } 
    } 
    /**
     * Goes through drawFrame even when nothing would change, with the frame's blended colour as
     * tint, transformFlags as the angle, unit scale and no overlay; the shared static settings are
     * put back afterwards.
     */
    public final void drawTinted(Graphics g, int x, int y, int transformFlags) {
        int tint = blendColor();
        int[] savedParams = new int[5];
        savedParams[0] = tintColor;
        savedParams[1] = tintOffset;
        savedParams[2] = scaleX;
        savedParams[3] = scaleY;
        savedParams[4] = overlayAlpha;
        Image savedOverlay = overlayImage;
        tintColor = tint;
        tintOffset = transformFlags;
        setScale(1024, 1024);
        setOverlay(0, null);
        drawFrame(g, x, y);
        tintColor = savedParams[0];
        tintOffset = savedParams[1];
        setScale(savedParams[3], savedParams[2]);
        setOverlay(savedParams[4], savedOverlay);
    } 
    /**
     * Draws the current frame through a cache stored on the frame itself, so every sprite sharing
     * this Animation shares it too. Each stage reruns only when its inputs changed: source pixels
     * are captured once, re-tinted when the tint changes, and rotated or scaled again when any of
     * the six values in current differs from the copy saved after the previous draw.
     */
    private void drawFrame(Graphics g, int posX, int posY) {
        // Checked before any cache is created, so a fully transparent tint costs nothing.
        if ((tintColor & 0xFF000000) == 0) {
            return ;
        } 

        Animation sheet = currentSet;
        Object[] frameData = sheet.frames[frameIndex];

        if (frameData[1] == null) {
            // per-frame render cache: [0] current params, [1] previous params, [2]/[3] rotated corners,
            // [4] image-source flag, [5] geometry, [6]/[7] offscreen graphics and image, [8] overlay, [9] pixel buffers
            Object[] cache = new Object[10];
            cache[4] = new boolean[1];
            cache[5] = new int[9];
            cache[9] = new int[9][];
            cache[0] = new int[6];
            frameData[1] = cache;
        } 

        // current holds {tint, smooth flag, angle, scale x, scale y, version}; the version rises
        // whenever source or tinted pixels are rewritten, which forces the later stages to
        // rebuild. geometry holds {anchor x, anchor y, width, height, rotated width, rotated
        // height, blur x, blur y, blend mode}; buffers[8] is the source, [0] the tinted copy and
        // [1] the rotated or scaled output.
        Object[] attrs = (Object[]) frameData[1];
        int[] geometry = (int[]) attrs[5];
        int[] current = (int[]) attrs[0];
        int[][] buffers = (int[][]) attrs[9];
        // False on the first draw of this frame and again after release drops the cache.
        boolean prepared = attrs[1] != null;

        if (!prepared) {
            int width = sheet.width;
            int height = sheet.height;
            int originX = sheet.anchorX;
            int originY = sheet.anchorY;
            Image image = null;
            int[][] commands = (int[][]) frameData[2];
            int[] command;

            // Image command fields used here: [1]/[2] offset from the anchor, [3] cache slot, [4]
            // flip code.
            if (commands.length == 1 && (command = commands[0])[0] == 1) {
                // a frame made of a single image is sampled straight from the cached image
                originX -= command[1];
                originY -= command[2];
                image = getCachedImage(command[3]);
                int flip = command[4];
                ((boolean[]) attrs[4])[0] = true;
                geometry[0] = originX;
                geometry[1] = originY;
                geometry[2] = image.getWidth();
                geometry[3] = image.getHeight();
                // Pixels are read once, at the image's own size, and flipped in place so later
                // stages need no flip handling.
                allocBuffer(attrs, 8, geometry[2] * geometry[3], false);
                image.getRGB(buffers[8], 0, geometry[2], 0, 0, geometry[2], geometry[3]);
                flipPixels(buffers[8], geometry[2], geometry[3], flip);
                current[5]++;
            } 

            // Any other frame is rendered by Animation.draw into an offscreen image filled with
            // the key colour, so pixels the frame left untouched can be found and cleared
            // afterwards.
            if (image == null) {
                ((boolean[]) attrs[4])[0] = false;
                geometry[0] = originX;
                geometry[1] = originY;
                geometry[2] = width;
                geometry[3] = height;
                int bufferWidth = 0;
                int bufferHeight = 0;

                // The offscreen image is reused while large enough and replaced only when the
                // frame needs more room in either direction.
                if (attrs[7] != null) {
                    bufferWidth = ((Image) attrs[7]).getWidth();
                    bufferHeight = ((Image) attrs[7]).getHeight();
                } 

                if (width > bufferWidth || height > bufferHeight) {
                    attrs[7] = Image.createImage(width, height);
                    attrs[6] = ((Image) attrs[7]).getGraphics();
                } 

                allocBuffer(attrs, 8, width * height, false);

                if (keyColor == null) {
                    // read back how the device stores the transparent key colour
                    Image probe = Image.createRGBImage(keyColor = new int[] {-65281}, 1, 1, false);
                    probe.getRGB(keyColor, 0, 1, 0, 0, 1, 1);
                } 

                ((Graphics) attrs[6]).setColor(keyColor[0]);
                ((Graphics) attrs[6]).fillRect(0, 0, width, height);
                // The version bump makes the capture below re-read the offscreen image.
                current[5]++;
                currentSet.draw((Graphics) attrs[6], originX, originY, getFrameTime());
            } 
        } 

        // Tinting reruns on first preparation and whenever the static tint differs from the one
        // this cache last used.
        if (!prepared || current[0] != tintColor) {
            int tint = tintColor;
            current[0] = tint;
            int[] source = buffers[8];

            if (!((boolean[]) attrs[4])[0]) {
                // An offscreen frame is read back only on the first draw or when the version moved
                // since the last draw.
                boolean changed = attrs[1] == null || current[5] != ((int[]) attrs[1])[5];

                if (changed) {
                    ((Image) attrs[7]).getRGB(source, 0, geometry[2], 0, 0, geometry[2], geometry[3]);
                    int key = keyColor[0];

                    // Key-coloured pixels become 0, fully transparent, so whatever lies underneath
                    // shows through.
                    for (int p = geometry[2] * geometry[3]; --p >= 0; ) {
                        if (source[p] == key) {
                            source[p] = 0;
                        } 
                    } 
                } 
            } 

            // With the neutral tint all deltas would be zero, so the tinted buffer is skipped and
            // selectPixels returns the source buffer.
            if (tint != -8355712) {
                allocBuffer(attrs, 0, geometry[2] * geometry[3], false);
                int[] tinted = buffers[0];
                int alpha = tint & ~0xffffff;
                // Each delta is twice the channel's distance from 128, kept at the channel's bit
                // position: a red byte of 0xC0 gives (0xC00000 - 0x800000) << 1 = 0x800000, adding
                // 128 to every pixel's red.
                int deltaR = (tint & 0xff0000) - 8388608 << 1;

                // A full 0xFF channel would give 0xFE0000, one short of 255; raising it to
                // 0xFF0000 lets a full tint channel push every pixel to the maximum.
                if (deltaR == 16646144) {
                    deltaR = 16711680;
                } 

                int deltaG = (tint & 0xff00) - 32768 << 1;

                if (deltaG == 65024) {
                    deltaG = 65280;
                } 

                int deltaB = (tint & 0xff) - 128 << 1;

                if (deltaB == 254) {
                    deltaB = 255;
                } 

                // Offscreen frames: pixels with alpha 0 stay transparent, and every other pixel
                // takes the tint's alpha in place of its own.
                if (!((boolean[]) attrs[4])[0]) {
                    for (int p = geometry[2] * geometry[3]; --p >= 0; ) {
                        int pixel = source[p];

                        if ((pixel & ~0xffffff) == 0) {
                            tinted[p] = 0;
                            continue;
                        } 

                        int red = (pixel & 0xff0000) + deltaR;

                        if (red > 16711680) {
                            red = 16711680;
                        } else if (red < 0) {
                            red = 0;
                        } 

                        int green = (pixel & 0xff00) + deltaG;

                        if (green > 65280) {
                            green = 65280;
                        } else if (green < 0) {
                            green = 0;
                        } 

                        int blue = (pixel & 0xff) + deltaB;

                        if (blue > 255) {
                            blue = 255;
                        } else if (blue < 0) {
                            blue = 0;
                        } 

                        tinted[p] = alpha | red | green | blue;
                    } 
                } else {
                    // Image frames keep their own alpha scaled by the tint alpha: a tint alpha of
                    // 128 turns a pixel alpha of 255 into 255 × 128 / 256 = 127.
                    int alphaScale = alpha >>> 24;

                    // Using 256 for a full tint alpha leaves the pixel alpha unchanged (255 × 256
                    // / 256 = 255).
                    if (alphaScale == 255) {
                        alphaScale = 256;
                    } 

                    int alphaFactor = alphaScale << 16;

                    for (int p = geometry[2] * geometry[3]; --p >= 0; ) {
                        int pixel = source[p];
                        int red = (pixel & 0xff0000) + deltaR;

                        if (red > 16711680) {
                            red = 16711680;
                        } else if (red < 0) {
                            red = 0;
                        } 

                        int green = (pixel & 0xff00) + deltaG;

                        if (green > 65280) {
                            green = 65280;
                        } else if (green < 0) {
                            green = 0;
                        } 

                        int blue = (pixel & 0xff) + deltaB;

                        if (blue > 255) {
                            blue = 255;
                        } else if (blue < 0) {
                            blue = 0;
                        } 

                        // Shifting the factor by 16 puts pixelAlpha × alphaScale / 256 straight
                        // into the top byte, which the mask keeps.
                        tinted[p] = (pixel >>> 24) * alphaFactor & ~0xffffff | red | green | blue;
                    } 
                } 
            } 

            // A new version marks the rotated or scaled output as stale for the dirty check below.
            current[5]++;
        } 

        // Smooth flag 0 picks nearest-neighbour sampling in the rotation and scaling below; the
        // other entries copy the shared static settings so they take part in the dirty check.
        current[1] = 0;
        current[2] = tintOffset;
        current[3] = scaleX;
        current[4] = scaleY;

        if (0 != geometry[6] || 0 != geometry[7]) {
            geometry[6] = 0;
            geometry[7] = 0;
        } 

        // Without an overlay image the pixels are drawn normally whatever overlayAlpha holds.
        int blendMode = overlayAlpha;

        if (overlayImage == null) {
            blendMode = 0;
        } 

        geometry[8] = blendMode;
        attrs[8] = overlayImage;

        // The output is rebuilt unless all six entries of current equal those saved after the last
        // draw; on the first draw the saved copy is created here and the output is rebuilt.
        boolean dirty = true;

        if (attrs[1] != null) {
            boolean differs = false;

            for (int p = 6; --p >= 0; ) {
                if (((int[]) attrs[1])[p] != current[p]) {
                    differs = true;
                    break;
                } 
            } 

            if (!differs) {
                dirty = false;
            } 
        } else {
            attrs[1] = new int[6];
        } 

        // Scaled sizes do not drop below 1 pixel: a 10 px width at zoom 100 gives 1000 >> 10 = 0,
        // raised to 1.
        int drawW = geometry[2];
        int zoomX = current[3];
        int scaledW = drawW * zoomX >> 10;

        if (scaledW <= 0) {
            scaledW = 1;
        } 

        int drawH = geometry[3];
        int zoomY = current[4];
        int scaledH = drawH * zoomY >> 10;

        if (scaledH <= 0) {
            scaledH = 1;
        } 

        int anchorX = geometry[0];
        int anchorY = geometry[1];
        // Tinted buffer when the recorded tint is not neutral, otherwise the source.
        int[] pixels = selectPixels(attrs);
        int angle = current[2];

        // Rotation maps each output pixel back into the source, so the result has no holes; the
        // output box is sized from the rotated corners.
        if (angle != 0) {
            if (dirty) {
                // The square side comes from the larger scaled side: a 40 × 20 frame at unit zoom
                // gives 40 × 362 >> 8 = 56, plus 2, so a 58 × 58 buffer before the 20 percent
                // margin.
                int extent = geometry[2] * zoomX >> 10;

                if (geometry[3] > geometry[2]) {
                    extent = geometry[3] * zoomY >> 10;
                } 

                // 362 / 256 approximates sqrt(2), enough room for any rotation
                int diagonal = extent * 362 >> 8;
                diagonal += 2;
                allocBuffer(attrs, 1, diagonal * diagonal, true);

                if (attrs[3] == null) {
                    attrs[2] = new int[4];
                    attrs[3] = new int[4];
                } 

                int[] src = selectPixels(attrs);
                int[] dst = buffers[1];
                int sin = sine(angle);
                int cos = cosine(angle);
                int srcWidth = geometry[2];
                int srcHeight = geometry[3];
                // Corners are in half-pixels around the frame centre (the doubled width spans -w
                // to +w), and multiplying by the 1.15 sine and cosine then shifting by 16 yields
                // whole pixels: a 40 px wide frame at angle 0 has corners at ±40 × 32768 >> 16 =
                // ±20.
                int left = -srcWidth * zoomX >> 10;
                int right = left + ((srcWidth << 1) * zoomX >> 10);
                int top = -srcHeight * zoomY >> 10;
                int bottom = top + ((srcHeight << 1) * zoomY >> 10);
                int[] cornersX = (int[]) attrs[2];
                int[] cornersY = (int[]) attrs[3];
                cornersX[0] = left * cos - top * sin;
                cornersY[0] = top * cos + left * sin;
                cornersX[1] = right * cos - top * sin;
                cornersY[1] = top * cos + right * sin;
                cornersX[2] = right * cos - bottom * sin;
                cornersY[2] = bottom * cos + right * sin;
                cornersX[3] = left * cos - bottom * sin;
                cornersY[3] = bottom * cos + left * sin;
                int minX = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxY = Integer.MIN_VALUE;

                for (int k = 4; --k >= 0; ) {
                    if (cornersX[k] > maxX) {
                        maxX = cornersX[k];
                    } 

                    if (cornersX[k] < minX) {
                        minX = cornersX[k];
                    } 

                    if (cornersY[k] > maxY) {
                        maxY = cornersY[k];
                    } 

                    if (cornersY[k] < minY) {
                        minY = cornersY[k];
                    } 
                } 

                int boxLeft = minX >> 16;
                int boxTop = minY >> 16;
                int boxRight = maxX >> 16;
                int boxBottom = maxY >> 16;
                // The +1 rounds the box outward so the far edge fits; at angle 0 the 40 px frame
                // gets a box 41 wide.
                boxRight++;
                boxBottom++;
                geometry[4] = boxRight - boxLeft;

                if (geometry[4] == 0) {
                    geometry[4] = 1;
                } 

                geometry[5] = boxBottom - boxTop;

                if (geometry[5] == 0) {
                    geometry[5] = 1;
                } 

                // Sampling uses the inverse rotation with steps divided by the zoom, so u and v
                // are source coordinates in 1.15 fixed point advancing per output pixel; the
                // srcWidth << 14 and srcHeight << 14 terms add half the source size to centre
                // them.
                int outW = geometry[4];
                int invSin = sine(-angle);
                int invCos = cosine(-angle);
                int stepYx = (invSin << 10) / zoomX;
                int stepXy = (invSin << 10) / zoomY;
                int stepXx = (invCos << 10) / zoomX;
                int stepYy = (invCos << 10) / zoomY;
                int rowU = boxLeft * stepXx - boxTop * stepYx + (srcWidth << 14);
                int rowV = boxTop * stepYy + boxLeft * stepXy + (srcHeight << 14);
                boolean smooth = current[1] == 1;
                // Smooth sampling admits coordinates down to one pixel left of or above the source
                // because sampleBilinear handles a neighbour index of -1.
                int lowerBound = smooth ? -32768 : 0;
                boolean anyRow = false;
                int out = 0;
                int rows = geometry[5];

                // Each row writes zeros for the pixels whose sample would fall outside the source
                // on either axis, samples the span between, and pads the end with zeros.
                rowLoop:
                while (--rows >= 0) {
                    int u = rowU;
                    int v = rowV;
                    rowU -= stepYx;
                    rowV += stepYy;
                    int skipStart = 0;
                    int skipEnd = 0;

                    // count the pixels at both row ends that fall outside the source
                    for (int axis = 0; axis < 2; axis++) {
                        int startSkip = 0;
                        int endSkip = 0;
                        int coord = u;
                        int step = stepXx;
                        int size = srcWidth;

                        if (axis == 1) {
                            coord = v;
                            step = stepXy;
                            size = srcHeight;
                        } 

                        int limit = size << 15;

                        // Count of leading pixels before the coordinate enters the source: -3 px
                        // stepping by 1 px needs -(-3 × 32768) / 32768 = 3, and the check after
                        // the division adds one when truncation left it short. If the step moves
                        // away from the source, the whole row is outside.
                        if (coord < lowerBound) {
                            startSkip = outW;

                            if (step > 0) {
                                startSkip = -(coord - lowerBound) / step;

                                if (coord + startSkip * step < lowerBound) {
                                    startSkip++;
                                } 
                            } 
                        } else if (coord >= limit) {
                            startSkip = outW;

                            if (step < 0) {
                                startSkip = (coord - limit) / -step;

                                if (coord + startSkip * step >= limit) {
                                    startSkip++;
                                } 
                            } 
                        } 

                        // Coordinate of the row's last pixel; the trailing count is found from it
                        // the same way, walking backwards.
                        int last = coord + (outW * step - step);

                        if (last < lowerBound) {
                            endSkip = outW;

                            if (step < 0) {
                                endSkip = (last - lowerBound) / step;

                                if (last - endSkip * step < lowerBound) {
                                    endSkip++;
                                } 
                            } 
                        } else if (last >= limit) {
                            endSkip = outW;

                            if (step > 0) {
                                endSkip = (last - limit) / step;

                                if (last - endSkip * step >= limit) {
                                    endSkip++;
                                } 
                            } 
                        } 

                        // The row keeps the larger skip of the two axes and stops early once
                        // either covers the whole row.
                        if (endSkip > skipEnd) {
                            skipEnd = endSkip;

                            if (endSkip >= outW) {
                                skipEnd = outW;
                                break;
                            } 
                        } 

                        if (startSkip > skipStart) {
                            skipStart = startSkip;

                            if (startSkip >= outW) {
                                skipStart = outW;
                                break;
                            } 
                        } 
                    } 

                    // Rows wholly outside before the first drawn row are dropped from the height
                    // without writing anything, so the output starts at its first visible row.
                    // After drawing has begun, the first empty row ends the loop and trims itself
                    // and all rows below, since the covered rows of a rotated rectangle are
                    // contiguous.
                    if (skipStart + skipEnd >= outW) {
                        if (!anyRow) {
                            geometry[5] = geometry[5] - 1;
                            continue;
                        } 

                        geometry[5] = geometry[5] - (rows + 1);
                        break rowLoop;
                    } 

                    if (skipStart != 0) {
                        u += skipStart * stepXx;
                        v += skipStart * stepXy;
                    } 

                    anyRow = true;
                    int rowEnd = out + outW;
                    int fillStart = skipStart + out;
                    int fillEnd = rowEnd - skipEnd;

                    while (out < fillStart) {
                        dst[out++] = 0;
                    } 

                    if (!smooth) {
                        while (out < fillEnd) {
                            // u >> 15 and v >> 15 turn 1.15 coordinates into a source column and
                            // row.
                            dst[out++] = src[(u >> 15) + (v >> 15) * srcWidth];
                            u += stepXx;
                            v += stepXy;
                        } 
                    } else {
                        while (out < fillEnd) {
                            // Dropping 7 bits turns 1.15 into the 8-bit fraction sampleBilinear
                            // expects.
                            dst[out++] = sampleBilinear(src, u >> 7, v >> 7, srcWidth, srcHeight);
                            u += stepXx;
                            v += stepXy;
                        } 
                    } 

                    while (out < rowEnd) {
                        dst[out++] = 0;
                    } 
                } 
            } 

            // The anchor's doubled offset from the frame centre is scaled and rotated like the
            // corners, and half the output size (drawW << 15 in 16-bit fixed point) is added; an
            // anchor at the exact centre gives centerX 0 and lands in the middle of the rotated
            // box.
            int sin = sine(angle);
            int cos = cosine(angle);
            int centerX = (geometry[0] << 1) - geometry[2];
            int centerY = (geometry[1] << 1) - geometry[3];
            int scaledCX = centerX * zoomX >> 10;
            int scaledCY = centerY * zoomY >> 10;
            drawW = geometry[4];
            drawH = geometry[5];
            anchorX = scaledCX * cos - scaledCY * sin + (drawW << 15) >> 16;
            anchorY = scaledCY * cos + scaledCX * sin + (drawH << 15) >> 16;
            pixels = buffers[1];
        } else if (zoomX != 1024 || zoomY != 1024) {
            allocBuffer(attrs, 1, scaledW * scaledH, true);
            int[] scaled = buffers[1];

            if (dirty) {
                int stepX = (drawW << 10) / scaledW;
                int stepY = (drawH << 10) / scaledH;
                int srcY = 0;
                int out = 0;

                if (current[1] == 0) {
                    for (int row = scaledH; --row >= 0; ) {
                        // srcX starts at the row's first pixel times 1024, so srcX >> 10 indexes
                        // the whole array directly.
                        int srcX = (srcY >> 10) * drawW << 10;

                        for (int col = scaledW; --col >= 0; ) {
                            scaled[out++] = pixels[srcX >> 10];
                            srcX += stepX;

                            // When more than 8 columns remain, eight extra pixels are copied and
                            // the counter reduced to match: for 10 columns the first pass writes 9
                            // and the second writes the last one.
                            if (col > 8) {
                                scaled[out++] = pixels[srcX >> 10];
                                srcX += stepX;
                                scaled[out++] = pixels[srcX >> 10];
                                srcX += stepX;
                                scaled[out++] = pixels[srcX >> 10];
                                srcX += stepX;
                                scaled[out++] = pixels[srcX >> 10];
                                srcX += stepX;
                                scaled[out++] = pixels[srcX >> 10];
                                srcX += stepX;
                                scaled[out++] = pixels[srcX >> 10];
                                srcX += stepX;
                                scaled[out++] = pixels[srcX >> 10];
                                srcX += stepX;
                                scaled[out++] = pixels[srcX >> 10];
                                srcX += stepX;
                                col -= 8;
                            } 
                        } 

                        srcY += stepY;
                    } 
                } else {
                    for (int row = scaledH; --row >= 0; ) {
                        int srcX = 0;
                        // srcY is in 10-bit fixed point and sampleBilinear takes 8 bits, hence the
                        // shift by 2.
                        int rowY = srcY >> 2;

                        for (int col = scaledW; --col >= 0; ) {
                            scaled[out++] = sampleBilinear(pixels, srcX >> 2, rowY, drawW, drawH);
                            srcX += stepX;
                        } 

                        srcY += stepY;
                    } 
                } 
            } 

            pixels = scaled;
            drawW = scaledW;
            drawH = scaledH;
            // The anchor scales with the image so the frame stays attached to the same point.
            anchorX = anchorX * zoomX >> 10;
            anchorY = anchorY * zoomY >> 10;
        } 

        // Blur through summed-area tables: each entry holds the sum of a channel over the
        // rectangle from the top-left pixel to that pixel, so any box sum needs four lookups
        // whatever the radius.
        if (dirty && (geometry[6] > 1 || geometry[7] > 1)) {
            // box blur built on summed-area tables
            int radiusX = geometry[6];
            int radiusY = geometry[7];

            if (radiusX < 1) {
                radiusX = 1;
            } 

            if (radiusY < 1) {
                radiusY = 1;
            } 

            int count = drawW * drawH;
            allocBuffer(attrs, 3, count, true);
            allocBuffer(attrs, 7, count, true);
            allocBuffer(attrs, 4, count, true);
            allocBuffer(attrs, 5, count, true);
            allocBuffer(attrs, 6, count, true);
            int[] sumAlpha = buffers[7];
            sumAlpha[0] = pixels[0] >>> 24;
            int p = 1;

            for (; p < drawW; p++) {
                sumAlpha[p] = (pixels[p] >>> 24) + sumAlpha[p - 1];
            } 

            for (int row = drawH; --row >= 1; ) {
                sumAlpha[p++] = (pixels[p] >>> 24) + sumAlpha[p - drawW];
                int rowEnd = p + drawW - 1;

                for (; p < rowEnd; p++) {
                    // Own value plus the left and upper entries, minus the upper-left entry that
                    // both of them already include.
                    sumAlpha[p] = (pixels[p] >>> 24) + sumAlpha[p - 1] - sumAlpha[p - drawW - 1] + sumAlpha[p - drawW];
                } 
            } 

            for (int channel = 1; channel <= 2; channel++) {
                int shift = channel << 3;
                int[] sums = buffers[4];

                if (channel == 2) {
                    sums = buffers[5];
                } 

                sums[0] = pixels[0] >>> shift & 0xff;
                int q = 1;

                for (; q < drawW; q++) {
                    sums[q] = (pixels[q] >>> shift & 0xff) + sums[q - 1];
                } 

                for (int row = drawH; --row >= 1; ) {
                    sums[q++] = (pixels[q] >>> shift & 0xff) + sums[q - drawW];
                    int rowEnd = q + drawW - 1;

                    for (; q < rowEnd; q++) {
                        sums[q] = (pixels[q] >>> shift & 0xff) + sums[q - 1] - sums[q - drawW - 1] + sums[q - drawW];
                    } 
                } 
            } 

            int[] sumLow = buffers[6];
            sumLow[0] = pixels[0] & 0xff;
            int s = 1;

            for (; s < drawW; s++) {
                sumLow[s] = (pixels[s] & 0xff) + sumLow[s - 1];
            } 

            for (int row = drawH; --row >= 1; ) {
                sumLow[s++] = (pixels[s] & 0xff) + sumLow[s - drawW];
                int rowEnd = s + drawW - 1;

                for (; s < rowEnd; s++) {
                    sumLow[s] = (pixels[s] & 0xff) + sumLow[s - 1] - sumLow[s - drawW - 1] + sumLow[s - drawW];
                } 
            } 

            int[] blurred = buffers[3];
            // norm is 65536 divided by the box area, so a box sum times norm shifted by 16 gives
            // the mean: radius 1 gives a 3 × 3 box and norm 7281, and nine 255s give 2295 × 7281
            // >> 16 = 254.
            int norm = 65536 / (((radiusX << 1) + 1) * ((radiusY << 1) + 1));
            int[] sumMid = buffers[4];
            int[] sumHigh = buffers[5];
            int out = 0;

            for (int y = 0; y < drawH; y++) {
                int top = y - radiusY;

                // Boxes are clipped to the image, while norm stays that of the full box.
                if (top < 0) {
                    top = 0;
                } 

                int bottom = y + radiusY;

                if (bottom >= drawH) {
                    bottom = drawH - 1;
                } 

                int topRow = top * drawW;
                int bottomRow = bottom * drawW;

                for (int x = 0; x < drawW; x++) {
                    int left = x - radiusX;

                    if (left < 0) {
                        left = 0;
                    } 

                    int right = x + radiusX;

                    if (right >= drawW) {
                        right = drawW - 1;
                    } 

                    int bottomRight = right + bottomRow;
                    int topLeft = left + topRow;
                    int bottomLeft = left + bottomRow;
                    int topRight = right + topRow;
                    blurred[out] = (sumAlpha[bottomRight] + sumAlpha[topLeft] - sumAlpha[bottomLeft] - sumAlpha[topRight]) * norm >> 16 << 24;
                    int mid = sumMid[bottomRight] + sumMid[topLeft] - sumMid[bottomLeft] - sumMid[topRight];
                    blurred[out] |= mid * norm & 0xff0000;
                    int high = sumHigh[bottomRight] + sumHigh[topLeft] - sumHigh[bottomLeft] - sumHigh[topRight];
                    blurred[out] |= high * norm >> 16 << 8;
                    int low = sumLow[bottomRight] + sumLow[topLeft] - sumLow[bottomLeft] - sumLow[topRight];
                    blurred[out++] |= low * norm >> 16;
                } 
            } 

            pixels = blurred;
        } 

        int height = drawH;
        int width = drawW;
        int screenY = posY - anchorY;
        int screenX = posX - anchorX;
        int clipRight = g.getClipX() + g.getClipWidth();
        int clipBottom = g.getClipY() + g.getClipHeight();

        // Nothing is drawn when the frame lies wholly outside the clip; otherwise the visible
        // width and height are cut at the clip's right and bottom edges and at the screen origin.
        if (screenX < clipRight && screenY < clipBottom && screenX + width > g.getClipX() && screenY + height > g.getClipY()) {
            int dx = screenX;
            int dy = screenY;
            int offX = 0;
            int offY = 0;
            int visW = width;
            int visH = height;

            if (dx + width > clipRight) {
                visW -= dx + width - clipRight;
            } 

            if (dy + height > clipBottom) {
                visH -= dy + height - clipBottom;
            } 

            if (dx < 0) {
                offX = 0 - dx;
                visW += dx;
                dx = 0;
            } 

            if (dy < 0) {
                offY = 0 - dy;
                visH += dy;
                dy = 0;
            } 

            if (geometry[8] == 0) {
                // As an image, so alpha blends on hosts whose drawRGB copies it (MicroEmulator); the clip crops it.
                g.drawImage(Image.createRGBImage(pixels, width, height, true), screenX, screenY, 20);
            } else {
                // Blending reads the overlay image's pixels under the frame into the background
                // buffer and combines them with the frame pixels weighted by each pixel's alpha.
                allocBuffer(attrs, 2, width * height, true);
                int[] background = buffers[2];
                ((Image) attrs[8]).getRGB(background, offY * width + offX, width, dx, dy, visW, visH);

                if (geometry[8] == 1) {
                    // Mode 1 adds, with each channel capped at its maximum.
                    for (int p = width * height; --p >= 0; ) {
                        int bg = background[p];
                        int src = pixels[p];
                        int alpha = src >>> 24;
                        // Red and blue are weighted by alpha in one multiply, since the 8 spare
                        // bits between them absorb the product: 0xFF00FF at alpha 128 gives
                        // 0x7F807F80 >> 8, whose red and blue bytes are both 0x7F.
                        int redBlue = (src & 0xff00ff) * alpha >> 8;
                        int red = (bg & 0xff0000) + (redBlue & 0xff0000);

                        if (red > 16711680) {
                            red = 16711680;
                        } 

                        int green = (bg & 0xff00) + ((src & 0xff00) * alpha >> 8 & 0xff00);

                        if (green > 65280) {
                            green = 65280;
                        } 

                        int blue = (bg & 0xff) + (redBlue & 0xff);

                        if (blue > 255) {
                            blue = 255;
                        } 

                        background[p] = red | green | blue;
                    } 
                } else {
                    // Any other mode subtracts, with each channel floored at 0.
                    for (int p = width * height; --p >= 0; ) {
                        int bg = background[p];
                        int src = pixels[p];
                        int alpha = src >>> 24;
                        int redBlue = (src & 0xff00ff) * alpha >> 8;
                        int red = (bg & 0xff0000) - (redBlue & 0xff0000);

                        if (red < 0) {
                            red = 0;
                        } 

                        int green = (bg & 0xff00) - ((src & 0xff00) * alpha >> 8 & 0xff00);

                        if (green < 0) {
                            green = 0;
                        } 

                        int blue = (bg & 0xff) - (redBlue & 0xff);

                        if (blue < 0) {
                            blue = 0;
                        } 

                        background[p] = red | green | blue;
                    } 
                } 

                g.drawRGB(pixels, offY * width + offX, width, dx, dy, visW, visH, false);
            } 
        } 

        // The values used now are what the next draw compares against to decide whether to
        // rebuild.
        int[] previous = (int[]) attrs[1];

        for (int p = 6; --p >= 0; ) {
            previous[p] = current[p];
        } 
    } 
    /**
     * Colour of this moment, interpolated between this frame's colour and the next frame's by how
     * far frameTime is through the frame. On the last frame the next one is frame 0 when another
     * play follows and the same frame otherwise, so a finishing animation does not fade toward its
     * first colour. Example: alpha 255 going to 0 at 50 of 100 ms gives 255 - 255 × 50 / 100 =
     * 128.
     */
    private int blendColor() {
        Animation sheet = currentSet;
        int nextFrame = frameIndex + 1;
        int colCount = sheet.frames.length;

        if (nextFrame == colCount) {
            boolean canRestart = (loopsLeft != 0) && (loopsLeft != 1 || frameIndex != currentSet.frames.length - 1);
            nextFrame = canRestart ? 0 : frameIndex;
        } 

        int c1 = sheet.colors[frameIndex];
        int c2 = sheet.colors[nextFrame];

        // Equal colours return early, so frames with a constant colour do not reach the division
        // by duration.
        if (c1 == c2) {
            return c1;
        } 

        int duration = sheet.durations[frameIndex];

        // Green is interpolated on its masked 0xFF00 value and masked again to drop bits below its
        // byte, while the other channels work on shifted bytes.
        return lerp(c1 >>> 24, c2 >>> 24, frameTime, duration) << 24 | lerp(c1 >> 16 & 255, c2 >> 16 & 255, frameTime, duration) << 16 | lerp(c1 & 65280, c2 & 65280, frameTime, duration) & 65280 | lerp(c1 & 255, c2 & 255, frameTime, duration);
    } 
    /**
     * Fast path when nothing would change the pixels: a neutral tint (after the frame's own colour
     * is applied), angle 0, unit scale and overlay mode 0 hand the frame straight to
     * Animation.draw; anything else goes through drawFrame, with the static settings restored
     * after.
     */
    public final void draw(Graphics g, int x, int y) {
        int savedColor = tintColor;
        int savedOffset = tintOffset;
        int savedScaleX = scaleX;
        int savedScaleY = scaleY;
        int frameTime = getFrameTime();

        // A non-neutral static tint overrides the frame's own colours; only the neutral one lets
        // the per-frame colour through.
        if (savedColor == -8355712) {
            savedColor = blendColor();
        } 

        if ((savedColor == -8355712) && (savedOffset == 0) && (savedScaleX == 1024) && (savedScaleY == 1024) && (overlayAlpha == 0)) {
            currentSet.draw(g, x, y, frameTime);
        } else {
            int oldColor = tintColor;
            int oldOffset = tintOffset;
            int oldScaleX = scaleX;
            int oldScaleY = scaleY;
            tintColor = savedColor;
            tintOffset = savedOffset;
            setScale(savedScaleX, savedScaleY);
            drawFrame(g, x, y);
            tintColor = oldColor;
            tintOffset = oldOffset;
            setScale(oldScaleY, oldScaleX);
        } 
    } 
    /**
     * Selects a set by index, resets to its frame 0 and reloads loopsLeft from the new mode;
     * setIndex must be within frameSets.
     */
    public final void setAnimation(int setIndex, int mode, boolean freeze) {
        currentSet = frameSets[setIndex];
        this.mode = mode;
        freezeTiming = freeze;
        setFrame(0);
    } 
    /**
     * Relies on currentSet being an element of frameSets, as setAnimation makes it.
     */
    public final int getAnimation() {
        int i = 0;

        while (currentSet != frameSets[i]) {
            ++i;
        } 

        return i;
    } 
    public final int getAnimationCount() {
        return frameSets.length;
    } 
    /**
     * Total length of the current set: start of its last frame plus that frame's duration.
     */
    public final int getDuration() {
        int last = currentSet.durations.length - 1;

        return currentSet.startTimes[last] + currentSet.durations[last];
    } 
    /**
     * Also restarts the play count, so jumping to a frame resets looping; -2 resolves to -1 for a
     * looping set and 1 otherwise.
     */
    public final void setFrame(int index) {
        frameIndex = index;
        loopsLeft = mode;

        if (mode == -2) {
            loopsLeft = 1;

            if (currentSet.looping) {
                loopsLeft = -1;
            } 
        } 

        frameTime = 0;
    } 
    /**
     * True once update has used up the counted plays; endless sprites (-1) do not get there.
     */
    public final boolean isFinished() {
        return loopsLeft == 0;
    } 
    public final int getOffsetX() {
        return currentSet.anchorX;
    } 
    public final int getOffsetY() {
        return currentSet.anchorY;
    } 
    public final int getWidth() {
        return currentSet.width;
    } 
    public final int getHeight() {
        return currentSet.height;
    } 
    /**
     * Drops the render caches of every frame of the held sets, which are shared with any other
     * sprite using the same Animation and rebuilt on their next draw, then lowers the image
     * counts. Afterwards every slot whose count is 0 and whose image is loaded is emptied and
     * marked free, including slots that no held set referenced.
     */
    public final void release() {
        if (frameSets != null) {
            for (int i = frameSets.length; --i >= 0; ) {
                Animation sheet = frameSets[i];

                for (int frameIdx = sheet.frames.length; --frameIdx >= 0; ) {
                    Object[] frameInfo = sheet.frames[frameIdx];

                    if (frameInfo[1] == null) {
                        continue;
                    } 

                    Object[] cache = (Object[]) frameInfo[1];

                    for (int dataSetIdx = ((int[][]) cache[9]).length; --dataSetIdx >= 0; ) {
                        ((int[][]) cache[9])[dataSetIdx] = null;
                    } 

                    cache[1] = cache[6] = cache[7] = null;
                    frameInfo[1] = null;
                } 

                adjustRefs(sheet, -1);
            } 

            for (int i = imageCache.size(); --i >= 0; ) {
                // Slots whose image is still null, such as pending ones, keep their key, so a
                // later replay still fills them.
                if ((cacheRefs[i] == 0) && (getCachedImage(i) != null)) {
                    imageCache.setElementAt(null, i);

                    cacheKeys[i] = -1;
                } 
            } 

            frameSets = null;
        } 
    } 
    private static void setScale(int scaleXValue, int scaleYValue) {
        scaleX = scaleXValue;
        scaleY = scaleYValue;
    } 
    private static void setOverlay(int alpha, Image image) {
        overlayAlpha = alpha;
        overlayImage = image;
    } 
    /**
     * Fills a font record. With a glyph image: [0] hash table of char << 16 | glyph index, [1]
     * glyph y in the image, [2] glyph x (unsigned), [3] advance, [4] height, [5] lift above the
     * baseline, [7][2..4] spacing, ascent and descent, [9] the image. Without one: [8] the system
     * font and [7][0]/[1] fill and outline colours, with [6][0] set when an outline is wanted.
     */
    public static void loadGlyphs(Object[] state, Image image, DataInputStream in, Font font, int fgColor, int outlineColor) throws IOException {
        state[6] = new boolean[1];
        state[7] = new int[5];

        if (image != null) {
            state[9] = image;
            // Stream layout: glyph count, then spacing, ascent and descent bytes, then groups of a
            // size byte and a first char, each followed by five fields per glyph for consecutive
            // chars.
            int count = in.readShort();
            ((int[]) state[7])[2] = in.readByte();
            ((int[]) state[7])[3] = in.readByte();
            ((int[]) state[7])[4] = in.readByte();

            int capacity;

            // Smallest power of two not below four thirds of the count, keeping the table at most
            // three quarters full so probes stay short and hash & (length - 1) serves as a modulo:
            // 90 glyphs need 128 slots. With 0 glyphs the table has 1 slot.
            for (capacity = 1; capacity < (count << 2) / 3; capacity <<= 1) {
            } 

            state[0] = new int[capacity];
            state[2] = new byte[count];
            state[1] = new short[count];
            state[3] = new byte[count];
            state[4] = new byte[count];
            state[5] = new byte[count];

            while (count > 0) {
                int groupSize = in.read();
                char c = in.readChar();

                while (groupSize-- > 0) {
                    // Glyphs are stored from the end of the arrays backwards, and each one's index
                    // is the count left at that point.
                    count--;

                    ((byte[]) state[2])[count] = in.readByte();
                    ((short[]) state[1])[count] = in.readShort();
                    ((byte[]) state[3])[count] = in.readByte();
                    ((byte[]) state[4])[count] = in.readByte();
                    ((byte[]) state[5])[count] = in.readByte();

                    char ch = c;
                    short code = (short) count;
                    int[] table = (int[]) state[0];
                    int hash = hashChar(ch);

                    // open addressing: probe forward to the first free slot
                    for (int idx = 0; idx < table.length; ++idx) {
                        int slot = hash & table.length - 1;

                        if (table[slot] != 0) {
                            ++hash;
                        } else {
                            // An empty slot holds 0; the char goes in the high half and the index
                            // in the low half, which findGlyph splits again.
                            table[slot] = ch << 16 | code & 65535;

                            break;
                        } 
                    } 

                    // A group covers consecutive chars, so the next glyph belongs to the next char
                    // code.
                    ++c;
                } 
            } 
        } else {
            // System-font mode: an outline colour of -1 turns the outline off.
            state[8] = font;
            ((int[]) state[7])[0] = fgColor;
            ((int[]) state[7])[1] = outlineColor;
            ((boolean[]) state[6])[0] = (outlineColor != -1);
        } 
    } 
    /**
     * Unknown characters use the space glyph; -1 comes back only if the font has no space either.
     */
    public static final int glyphIndex(Object[] state, char c) {
        int index = findGlyph(state, c);

        if (index == -1) {
            index = findGlyph(state, ' ');
        } 

        return index;
    } 
    /**
     * Sum of each glyph's advance plus the spacing. A negative spacing is taken back once, so only
     * the gaps between characters shrink: three 6 px glyphs at spacing -1 give 15 + 1 = 16. The
     * system font adds 2 when an outline is drawn.
     */
    public static final int getStringWidth(Object[] state, String text) {
        if (state[9] != null) {
            int totalWidth = 0;

            for (int loopIdx = 0; loopIdx < text.length(); ++loopIdx) {
                char ch = text.charAt(loopIdx);

                int glyphIdx = glyphIndex(state, ch);
                totalWidth += ((byte[]) state[3])[glyphIdx] + ((int[]) state[7])[2];
            } 

            if (((int[]) state[7])[2] < 0) {
                totalWidth -= ((int[]) state[7])[2];
            } 

            return totalWidth;
        } 

        return ((Font) state[8]).stringWidth(text) + (((boolean[]) state[6])[0] ? 2 : 0);
    } 
    public static final int getFontHeight(Object[] state) {
        if (state[9] != null) {
            return ((int[]) state[7])[3] + ((int[]) state[7])[4];
        } 

        return ((Font) state[8]).getHeight() + (((boolean[]) state[6])[0] ? 2 : 0);
    } 
    /**
     * Flags follow the Graphics anchor constants: HCENTER (1) and RIGHT (8) shift x by the text
     * width, TOP (16) moves y down by the ascent and BOTTOM (32) up by the descent, so y ends on
     * the baseline. VCENTER (2) draws nothing with a bitmap font.
     */
    public static final void drawString(Object[] state, Graphics g, String text, int x, int y, int flags) {
        if (state[9] != null) {
            if ((flags & 1) != 0) {
                x -= getStringWidth(state, text) >> 1;
            } else if ((flags & 8) != 0) {
                x -= getStringWidth(state, text);
            } 

            if ((flags & 16) != 0) {
                y += ((int[]) state[7])[3];
            } else if ((flags & 32) != 0) {
                y -= ((int[]) state[7])[4];
            } 

            if ((flags & 2) != 0) {
                return ;
            } 

            int clipLeft = g.getClipX();
            int clipTop = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            for (int posIdx = 0; posIdx < text.length(); ++posIdx) {
                char c = text.charAt(posIdx);
                int glyphIdx = glyphIndex(state, c);

                int advance = ((byte[]) state[3])[glyphIdx];

                // Spaces only advance the pen.
                if (c != ' ') {
                    int lift = ((byte[]) state[5])[glyphIdx];
                    int h = ((byte[]) state[4])[glyphIdx];
                    // Each glyph is drawn by clipping to its cell, intersected with the caller's
                    // clip, and drawing the whole glyph sheet shifted so the glyph lands at the
                    // pen; empty intersections become zero-sized clips.
                    int clipRight = clipLeft + clipWidth;
                    int clipBottom = clipTop + clipHeight;
                    int rectLeft = Math.max(clipLeft, x);
                    int rectTop = Math.max(clipTop, y - lift);
                    int rectRight = Math.min(clipRight, x + advance);
                    int rectBottom = Math.min(clipBottom, y - lift + h);
                    g.setClip(rectLeft, rectTop, Math.max(rectLeft, rectRight) - rectLeft, Math.max(rectTop, rectBottom) - rectTop);

                    g.drawImage((Image) state[9], x - (((byte[]) state[2])[glyphIdx] & 255), y - ((short[]) state[1])[glyphIdx] - lift, 20);
                } 

                x += advance + ((int[]) state[7])[2];
            } 

            // The caller's clip comes back after the per-glyph clipping.
            g.setClip(clipLeft, clipTop, clipWidth, clipHeight);

            return ;
        } 

        g.setFont((Font) state[8]);

        int previousColor = g.getColor();

        // The outline is four copies shifted one pixel up, left, right and down in the outline
        // colour, with the anchor point first moved one pixel inward so the outline stays inside
        // the anchored box.
        if (((boolean[]) state[6])[0]) {
            if ((flags & 4) != 0) {
                ++x;
            } else if ((flags & 8) != 0) {
                --x;
            } 

            if ((flags & 16) != 0) {
                ++y;
            } else if ((flags & 32) != 0) {
                --y;
            } 

            g.setColor(((int[]) state[7])[1]);

            g.drawString(text, x, y - 1, flags);
            g.drawString(text, x - 1, y, flags);
            g.drawString(text, x + 1, y, flags);
            g.drawString(text, x, y + 1, flags);
        } 

        g.setColor(((int[]) state[7])[0]);
        g.drawString(text, x, y, flags);
        // The caller's colour is put back.
        g.setColor(previousColor);
    } 
    /**
     * Linear probing from the char's hash until the char, an empty slot, or as many probes as the
     * table has slots.
     */
    private static int findGlyph(Object[] state, char c) {
        int[] table = (int[]) state[0];
        int i = 0;

        int idx = hashChar(c);
        int code = 0;

        while (i < table.length) {
            code = table[idx & table.length - 1];

            if (code == 0) {
                return -1;
            } 

            if ((code >>> 16) == c) {
                return code & 65535;
            } 

            ++idx;
            ++i;
        } 

        return -1;
    } 
    private static int hashChar(char c) {
        return (c + 4660) * (c + 17185);
    } 
    /**
     * The palette list resource holds big-endian 4-byte resource ids, one per palette; each
     * palette resource holds RGB byte triplets.
     */
    public static void loadPalettes() {
        byte[] paletteData = GameView.readResource(1441799);
        int paletteCount = paletteData.length >> 2;
        palettes = new int[paletteCount][];

        int pos = 0;

        for (int p = 0; p < paletteCount; ++p) {
            byte b0 = paletteData[pos++];
            byte b1 = paletteData[pos++];
            byte b2 = paletteData[pos++];
            byte b3 = paletteData[pos++];

            int id = b0 << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | b3 & 255;
            byte[] raw = GameView.readResource(id);
            int colors = raw.length / 3;
            palettes[p] = new int[colors];

            while (--colors >= 0) {
                // The red byte is left signed because the extra sign bits only land in the alpha
                // byte, which the OR sets to 0xFF anyway: a red byte of -1 still gives 0xFFFF0000.
                int r = raw[colors * 3];
                int g = raw[colors * 3 + 1] & 255;
                int blue = raw[colors * 3 + 2] & 255;
                palettes[p][colors] = (r << 16 | g << 8 | blue) | -16777216;
            } 

            // Colour index 0 is made transparent in every palette.
            palettes[p][0] = 0;
        } 
    } 
    public static void resetCursor() {
        replayCursor = 0;
    } 
    /**
     * A load without preload rewinds the replay cursor.
     */
    public static Animation createSet(int id, boolean preload) {
        if (!preload) {
            replayCursor = 0;
        } 

        return new Animation(id, preload);
    } 
    public static Animation loadFrame(int id) {
        return createSet(id, false);
    } 
    public static Animation[] loadDataArray(int[] ids) {
        Animation[] sets = new Animation[ids.length];

        for (int i = 0; i < ids.length; ++i) {
            sets[i] = createSet(ids[i], false);
        } 

        return sets;
    } 
    /**
     * Header: the high nibble of byte 0 is the scale minus one, bytes 1 to 4 a big-endian resource
     * id, and byte 5 the data format used to build it. A nibble of 1 gives (1 + 1) << 10 = 2048,
     * twice the size. Returns null for id -1.
     */
    public static Image loadImage(int id, int dataFormat, int publicCacheId) {
        Image result = null;

        if (id != -1) {
            byte[] stream = GameView.readResource(id);
            int baseIndex = (stream[0] & 255) >> 4;
            int prefabId = stream[1] << 24 | (stream[2] & 255) << 16 | (stream[3] & 255) << 8 | stream[4] & 255;
            int colorCount = stream[5] & 255;
            int scale = (baseIndex + 1) << 10;

            result = buildImage(prefabId, colorCount, 0, scale);
        } 

        return result;
    } 
    /**
     * Finds or makes a slot for the image keyed by id, format and scale, and writes it to refs[0]
     * with publicCacheId in refs[1]. On a miss the image is built now when immediate is set, or
     * else queued as a record for replayCache and left null until then. scale is a whole multiple,
     * so 2 builds the image at twice its size.
     */
    public static void cacheImage(int id, int dataFormat, int publicCacheId, int scale, boolean immediate, int[] refs) {
        refs[1] = 0;
        int packedScale = scale - 1 << 8;

        // A matching slot is reused as it is, whether its image is built or still pending.
        int slot = findCacheSlot(id, dataFormat, packedScale);

        if (slot != -1) {
            refs[0] = slot;
            refs[1] = publicCacheId;
        } else {
            // Next choice is a freed slot, then a new slot at the end.
            slot = findCacheSlot(-1, 0, 0);

            if (slot == -1) {
                slot = imageCache.size();

                // The four parallel arrays double together when the Vector reaches their length,
                // for example from 291 to 582 slots.
                if (slot == cacheKeys.length) {
                    int[] bigKeys = new int[slot << 1];
                    byte[] bigFlags = new byte[slot << 1];
                    short[] bigRefs = new short[slot << 1];
                    short[] bigSizes = new short[slot << 1];

                    System.arraycopy(cacheKeys, 0, bigKeys, 0, slot);
                    System.arraycopy(cacheFlags, 0, bigFlags, 0, slot);
                    System.arraycopy(cacheRefs, 0, bigRefs, 0, slot);
                    System.arraycopy(cacheSizes, 0, bigSizes, 0, slot);

                    cacheKeys = bigKeys;
                    cacheFlags = bigFlags;
                    cacheRefs = bigRefs;
                    cacheSizes = bigSizes;
                } 

                // A new slot starts with no references; a reused free slot already had 0 when
                // release freed it.
                cacheRefs[slot] = 0;
            } 

            cacheKeys[slot] = id;
            cacheFlags[slot] = (byte) dataFormat;
            cacheSizes[slot] = (short) packedScale;

            if (slot == imageCache.size()) {
                imageCache.addElement(null);
            } 

            if (immediate) {
                imageCache.setElementAt(buildImage(id, dataFormat, 0, scale << 10), slot);
            } else {
                if (cacheRecords == null) {
                    cacheRecords = new int[1455];
                } 

                // Records are five ints, so the array is full when the next record's start equals
                // its length, and then it doubles.
                int pos = cacheCount * 5;

                if (pos == cacheRecords.length) {
                    int[] temp = new int[cacheRecords.length << 1];
                    System.arraycopy(cacheRecords, 0, temp, 0, pos);
                    cacheRecords = temp;
                } 

                cacheRecords[pos] = slot;
                cacheRecords[pos + 1] = id;
                cacheRecords[pos + 2] = dataFormat;
                cacheRecords[pos + 3] = 0;
                cacheRecords[pos + 4] = scale;
                cacheCount++;

                // keep the pending records sorted by resource id
                while (pos > 0) {
                    if (cacheRecords[pos + 1] < cacheRecords[pos + 1 - 5]) {
                        int i = 5;
                        int p1 = pos;
                        int p2 = pos - 5;
                        int[] arr = cacheRecords;

                        for (; --i >= 0; ) {
                            int t = arr[p1];
                            arr[p1] = arr[p2];
                            arr[p2] = t;

                            ++p1;
                            ++p2;
                        } 
                    } else {
                        break;
                    } 

                    pos -= 5;
                } 
            } 

            refs[0] = slot;
            refs[1] = publicCacheId;
        } 
    } 
    public static int getCacheCount() {
        return cacheCount;
    } 
    /**
     * Builds one pending image per call in sorted id order, skipping slots already filled; after
     * the last record the list and counters are dropped. It reads cacheRecords without checks, so
     * it needs a pending record to exist (getCacheCount above 0).
     */
    public static void replayCache() {
        int pos = replayCursor * 5;
        int slot = cacheRecords[pos++];

        if (getCachedImage(slot) == null) {
            int idx = cacheRecords[pos++];
            int kind = cacheRecords[pos++];
            int flip = cacheRecords[pos++];
            int sc = cacheRecords[pos];

            imageCache.setElementAt(buildImage(idx, kind, flip, sc << 10), slot);
        } 

        if (++replayCursor == cacheCount) {
            cacheRecords = null;
            replayCursor = 0;
            cacheCount = 0;
        } 
    } 
    /**
     * Format 253 loads a platform image. Below 254 the format is a palette index and pixels are
     * single bytes after a 10-byte header; 254 is RGB and 255 ARGB, 3 or 4 bytes per pixel after a
     * 2-byte header. Width comes from the first two bytes big-endian and height from the remaining
     * length: width 10 and 302 bytes of format 254 give 300 / 10 / 3 = 10 rows.
     */
    private static Image buildImage(int id, int dataFormat, int storeInPalette, int scale) {
        if (dataFormat == 253) {
            return GameView.loadImage(id);
        } 

        byte[] stream = GameView.readResource(id);
        int frameW = stream[0] << 8 | stream[1] & 255;
        int frameH = 0;
        int[] palette = null;
        int offset = 10;
        int type = dataFormat;

        if (dataFormat < 254) {
            // Palette indices are one byte each, so dividing by the width alone gives the height.
            frameH = (stream.length - offset) / frameW;
            palette = palettes[dataFormat];
            type = -1;
        } else {
            offset = 2;
            frameH = (stream.length - offset) / frameW;

            if (dataFormat == 254) {
                frameH /= 3;
            } else {
                frameH >>= 2;
            } 
        } 

        return decodeImage(palette, stream, frameW, frameH, type, offset, storeInPalette, scale);
    } 
    /**
     * Scale is 10-bit fixed point; results below 1 become 1.
     */
    private static int scaleDimension(int base, int scale) {
        int scaled = base * scale >> 10;
        return (scaled > 0) ? scaled : 1;
    } 
    /**
     * Nearest-neighbour decode and scale: output row y reads source row (y << 10) / scale, so at
     * scale 2048 row 5 reads row 2. Palette images at unit scale copy each row straight through.
     */
    private static Image decodeImage(int[] palette, byte[] src, int w, int h, int type, int offset, int storeInPalette, int scale) {
        int bpp = 4;

        if (type == -1) {
            bpp = 1;
        } else if (type == 254) {
            bpp = 3;
        } 

        int rowBytes = w * bpp;

        int newW = scaleDimension(w, scale);
        int newH = scaleDimension(h, scale);
        int[] pixels = new int[newW * newH];
        int idx = 0;

        for (int y = 0; y < newH; ++y) {
            int sy = y;

            if (scale != 1024) {
                sy = (sy << 10) / scale;
            } 

            int srcRow = sy * rowBytes + offset;

            if ((type == -1) && (scale == 1024)) {
                int srcIdx = srcRow;
                int remaining = newW;

                while (--remaining >= 0) {
                    pixels[idx++] = palette[src[srcIdx++] & 255];
                } 
            } else {
                for (int x = 0; x < newW; ++x) {
                    int sx = x;

                    if (scale != 1024) {
                        sx = (sx << 10) / scale;
                    } 

                    int srcIdx = srcRow + sx * bpp;

                    if (type == -1) {
                        pixels[idx++] = palette[src[srcIdx] & 255];
                    } else {
                        // RGB pixels are opaque; only format 255 reads a fourth, alpha byte.
                        int a = -16777216;
                        int r = (src[srcIdx] & 255) << 16;
                        srcIdx++;
                        int g = (src[srcIdx] & 255) << 8;
                        srcIdx++;
                        int b = src[srcIdx] & 255;

                        if (type == 255) {
                            srcIdx++;
                            a = (src[srcIdx] & 255) << 24;
                        } 

                        pixels[idx++] = a | r | g | b;
                    } 
                } 
            } 
        } 

        // The storeInPalette argument is used as the flip code.
        flipPixels(pixels, newW, newH, storeInPalette);

        // Alpha is processed for palette and ARGB images, where palette entry 0 and the alpha byte
        // can be transparent, and not for RGB.
        return Image.createRGBImage(pixels, scaleDimension(w, scale), scaleDimension(h, scale), type != 254);
    } 
    /**
     * Flip codes: 0 does nothing, a value with both low bits set turns the image 180 degrees,
     * another odd value mirrors left to right, and any other value mirrors top to bottom.
     */
    private static void flipPixels(int[] arr, int w, int h, int max) {
        if (max == 0) {
            return ;
        } 

        // Reversing the whole pixel array mirrors both axes at once, which is a half turn.
        if ((max & 3) == 3) {
            int i = 0;

            int mid = w * h;
            int half = mid >> 1;

            for (int j = mid - 1; j >= half; ) {
                int temp = arr[j];
                arr[j--] = arr[i];

                arr[i++] = temp;
            } 
        } else if ((max & 1) != 0) {
            // Each row swaps its halves; with an odd width the middle pixel stays.
            int mirrorX = w >> 1;
            int pos = 0;

            while (--h >= 0) {
                int right = pos + w - 1;
                int end = pos + mirrorX;

                while (pos < end) {
                    int temp = arr[pos];
                    arr[pos++] = arr[right];

                    arr[right--] = temp;
                } 

                pos += w - mirrorX;
            } 
        } else {
            // Each column swaps pixels between the top and bottom rows, moving inward.
            int mirrorY = (h - 1) * w;

            int mid = (h >> 1) * w;

            for (int x = w; --x >= 0; ) {
                int top = x;
                int bottom = mirrorY + x;
                int end = top + mid;

                while (top < end) {
                    int temp = arr[top];
                    arr[top] = arr[bottom];
                    arr[bottom] = temp;
                    top += w;
                    bottom -= w;
                } 
            } 
        } 
    } 
    /**
     * Adds delta to the count of each cache slot named by an image command (kind 1) in the set's
     * frames, once per command, keeping counts at or above 0. Frames whose frameRefs entry is 255
     * are skipped.
     */
    private static void adjustRefs(Animation sheet, int delta) {
        if (sheet != null) {
            int frameCount = sheet.frames.length;

            for (int i = frameCount; --i >= 0; ) {
                if (sheet.frameRefs[i] == 255) {
                    continue;
                } 

                int[][] commands = (int[][]) sheet.frames[i][2];

                for (int c = commands.length; --c >= 0; ) {
                    int[] cmd = commands[c];

                    if (cmd[0] == 1) {
                        // The low 16 bits are the slot, matching getCachedImage.
                        int ci = cmd[3] & 65535;
                        int newRef = cacheRefs[ci] + delta;

                        if (newRef < 0) {
                            newRef = 0;
                        } 

                        cacheRefs[ci] = (short) newRef;
                    } 
                } 
            } 
        } 
    } 
    /**
     * Searches from the newest slot; an id of -1 matches any freed slot whatever its format and
     * scale.
     */
    private static int findCacheSlot(int id, int group, int scale) {
        for (int i = imageCache.size(); --i >= 0; ) {
            if (cacheKeys[i] == id) {
                if ((id == -1) || ((group == (cacheFlags[i] & 255)) && (scale == cacheSizes[i]))) {
                    return i;
                } 
            } 
        } 

        return -1;
    } 
    /**
     * Angles run 65536 to a turn: the bits above the low byte pick a table cell, taken modulo 256,
     * and the low byte interpolates linearly to the next cell, so 16384 gives table[64] = 32768
     * and 128 gives half of table[1]. Results are in 1.15 fixed point.
     */
    public static int sine(int angle) {
        if (sineTable == null) {
            sineTable = new int[256];
            int quarter = 64;

            // 2 * pi / 256 in 1.15 fixed point
            int step = 804;

            int x = 0;
            int v = 32768;

            int i = 0;

            // The first quarter comes from a rotation recurrence in which v follows the cosine and
            // x the sine, each updated from the other by the step, so no floating point is needed.
            while (i < quarter) {
                sineTable[i++] = x;
                v -= x * step >> 15;
                x += v * step >> 15;
            } 

            // The peak is set to exactly 1.0 instead of the recurrence's approximate value.
            sineTable[i++] = 32768;

            // The second quarter mirrors the first about the peak; the second half is the first
            // half negated.
            while (i <= quarter << 1) {
                sineTable[i] = sineTable[(quarter << 1) - i];
                ++i;
            } 

            while (i < quarter << 2) {
                sineTable[i] = -sineTable[i - (quarter << 1)];
                ++i;
            } 
        } 

        int frac = angle & 255;
        int cell = angle >> 8;

        int a = sineTable[cell + 1 & 255] * frac;
        int b = sineTable[cell & 255] * (256 - frac);

        return a + b >> 8;
    } 
    /**
     * A quarter turn is 16384 in these units.
     */
    private static int cosine(int angle) {
        return sine(angle + 16384);
    } 
    /**
     * Only the low 16 bits of the value select the slot.
     */
    public static Image getCachedImage(int cacheSlot) {
        return (Image) imageCache.elementAt(cacheSlot & 65535);
    } 
    /**
     * Integer interpolation truncating toward zero; a zero duration throws ArithmeticException.
     */
    private static int lerp(int from, int to, int time, int duration) {
        return from + (to - from) * time / duration;
    } 
    /**
     * Blends the four pixels around an 8.8 fixed-point position. A neighbour outside the source,
     * to the right, below, or at index -1 on either axis, is replaced by an inside neighbour's
     * colour with alpha 0, so edges fade out instead of reading outside the array.
     */
    private static int sampleBilinear(int[] src, int sxFP, int syFP, int w, int h) {
        int x0 = sxFP >> 8;
        int y0 = syFP >> 8;
        int index = y0 * w + x0;
        int c00;
        int c10;
        int c01;
        int c11;

        if ((x0 != -1) && (y0 != -1)) {
            c00 = src[index];

            if (x0 < w - 1) {
                c10 = src[index + 1];
            } else {
                c10 = c00 & 16777215;
            } 

            c11 = c10 & 16777215;
            c01 = c00 & 16777215;

            if (y0 < h - 1) {
                int below = index + w;

                if (x0 < w - 1) {
                    c11 = src[below + 1];
                } 

                c01 = src[below];
            } 
        } else if (x0 == -1) {
            ++index;

            if (y0 == -1) {
                c11 = src[index + w];
                c00 = c10 = c01 = c11 & 16777215;
            } else {
                c10 = src[index];
                c00 = c11 = c10 & 16777215;

                if (y0 < h - 1) {
                    c11 = src[index + w];
                } 

                c01 = c11 & 16777215;
            } 
        } else {
            int below = index + w;
            c01 = src[below];
            c00 = c11 = c01 & 16777215;

            if (x0 < w - 1) {
                c11 = src[below + 1];
            } 

            c10 = c11 & 16777215;
        } 

        // Fractions are in 1/256: fy weights the lower row and fx the right column.
        int fy = syFP & 255;
        int fx = sxFP & 255;

        int alphaTop = c00 >>> 24;
        int alphaLeft = alphaTop + (((c01 >>> 24) - alphaTop) * fy >> 8);
        int alphaTopRight = c10 >>> 24;
        int a = alphaLeft + ((alphaTopRight + (((c11 >>> 24) - alphaTopRight) * fy >> 8) - alphaLeft) * fx >> 8) << 24;

        // Red and blue interpolate together under the 0xFF00FF mask, one multiply for two
        // channels.
        int rbTop = c00 & 16711935;
        int rbLeft = rbTop + (((c01 & 16711935) - rbTop) * fy >> 8) & 16711935;
        int rbTopRight = c10 & 16711935;
        int r = a |
                rbLeft + (((rbTopRight + (((c11 & 16711935) - rbTopRight) * fy >> 8) & 16711935) - rbLeft) * fx >> 8) &
                16711935;

        int gTop = c00 & 65280;
        int gLeft = gTop + (((c01 & 65280) - gTop) * fy >> 8);
        int gTopRight = c10 & 65280;

        return r |
                gLeft + ((gTopRight + (((c11 & 65280) - gTopRight) * fy >> 8) - gLeft) * fx >> 8) &
                65280;
    } 
    /**
     * state[0] flags are {direction, started, paused, refresh pending}; a new tween starts paused
     * until startTween clears the flag.
     */
    public static void initTween(Object[] state) {
        state[0] = new boolean[4];
        // {distance, start value, elapsed ticks, eased value, easing, last tick, duration}
        int[] params = new int[7];

        state[1] = params;
        ((boolean[]) state[0])[1] = false;
        ((boolean[]) state[0])[2] = true;
    } 
    /**
     * from is stored as the distance and to as the duration in ticks, while the base value becomes
     * 0, so the returned value moves between 0 and from. The first value is computed at once: at
     * time 0 every easing gives 0, so direction true starts at 0 and false at the full distance.
     */
    public static final void startTween(Object[] state, int from, int to, boolean direction, int easing) {
        ((int[]) state[1])[0] = from;
        ((int[]) state[1])[6] = to;
        ((int[]) state[1])[1] = 0;
        ((int[]) state[1])[4] = easing;
        ((boolean[]) state[0])[0] = direction;
        ((int[]) state[1])[2] = 0;
        ((boolean[]) state[0])[1] = true;
        ((boolean[]) state[0])[2] = false;
        ((int[]) state[1])[5] = currentTick;
        ((int[]) state[1])[3] = getTweenValueAt(state, ((int[]) state[1])[2]);
    } 
    /**
     * Elapsed time grows by the ticks since the last read, capped at the duration, and the eased
     * value is recomputed only when the tick changed while running and unfinished, or when
     * finishTween asked for it. Reading twice in one tick returns the same value.
     */
    public static final int getTweenValue(Object[] state) {
        boolean[] flags = (boolean[]) state[0];
        int[] params = (int[]) state[1];

        if ((flags[3]) || ((!flags[2]) && (params[5] != currentTick) && !isTweenDone(state))) {
            int elapsed = currentTick - params[5];
            params[2] += elapsed;

            if (params[2] > params[6]) {
                params[2] = params[6];
            } 

            params[5] = currentTick;
            flags[3] = false;
            params[3] = getTweenValueAt(state, params[2]);
        } 

        return params[1] + params[3];
    } 
    /**
     * Easing 0 is linear, 1 is 1 - cos over a quarter turn (slow start), 2 is sin over a quarter
     * turn (slow end), and 3 is sin over a half turn, rising to the full distance at the midpoint
     * and back to 0 at the end. Progress is cut to 64 (or 128) whole steps before the lookup, so
     * curved easings move in small jumps: halfway, easing 3 gives sine(64 << 8) = 32768, the full
     * distance. A duration of 0 throws ArithmeticException.
     */
    public static final int getTweenValueAt(Object[] state, int t) {
        int[] params = (int[]) state[1];
        int value = 0;

        switch (params[4]) {
            case 0:
                value = t * params[0] / params[6];

                break;
            case 1:
                int angle = sine((t << 6) / params[6] + 64 << 8);
                value = angle * params[0] / 32768;
                value = params[0] - value;

                break;
            case 2:
                angle = sine((t << 6) / params[6] << 8);
                value = angle * params[0] / 32768;

                break;
            case 3:
                angle = sine((t << 7) / params[6] << 8);
                value = angle * params[0] / 32768;
        } 

        // With direction false the value is mirrored, running from the distance down to 0.
        return 0 + (((boolean[]) state[0])[0] ? value : params[0] - value);
    } 
    /**
     * The refresh flag makes the next read recompute even while paused.
     */
    public static final void finishTween(Object[] state) {
        ((int[]) state[1])[2] = ((int[]) state[1])[6];
        ((boolean[]) state[0])[3] = true;
    } 
    public static final boolean isTweenDone(Object[] state) {
        return ((int[]) state[1])[2] >= ((int[]) state[1])[6];
    } 
    /**
     * The argument is stored as the pause flag; resetting the last-tick mark on each change keeps
     * ticks that pass while paused from counting.
     */
    public static final void setTweenPaused(Object[] state, boolean looping) {
        if (((boolean[]) state[0])[2] != looping) {
            ((boolean[]) state[0])[2] = looping;
            ((int[]) state[1])[5] = currentTick;
        } 
    } 
    /**
     * 16 particles; a particle is alive while its age is below its life.
     */
    public static void createEmitter(Object[] emitter) {
        // [0] {x, y, running, spawn counter}, [1] particles {x, y, vx, vy, age, life} in 1/256 px
        emitter[0] = new int[4];
        emitter[1] = new int[16][6];
    } 
    public static void startEmitter(Object[] emitter) {
        ((int[]) emitter[0])[2] = 1;
    } 
    public static void setEmitterPosition(Object[] emitter, int x, int y) {
        ((int[]) emitter[0])[0] = x;
        ((int[]) emitter[0])[1] = y;
    } 
    /**
     * Moves live particles and, while running, spawns at most one every fourth call, into the
     * highest-indexed dead slot. The spawn counter also seeds the particle: on the fourth call the
     * seed is 1, giving velocities -149 and -157 (in 1/256 px per call) and a life of 57 calls.
     */
    public static void updateEmitter(Object[] emitter, int rangeX, int rangeY) {
        int[] state = (int[]) emitter[0];
        int[][] particles = (int[][]) emitter[1];
        boolean spawn = state[2] != 0 && (++state[3] & 3) == 0;

        for (int i = particles.length; --i >= 0; ) {
            int[] p = particles[i];

            if (p[4] < p[5]) {
                // a puff drifts left and rises; it dies when it leaves the range around its source
                p[4]++;
                p[0] += p[2];
                p[1] += p[3];

                // A particle dies once it is more than rangeX left of or rangeY above the
                // emitter's current position; movement the other way is not limited.
                if (state[0] - (p[0] >> 8) > rangeX || state[1] - (p[1] >> 8) > rangeY) {
                    p[5] = p[4];
                } 
            } else if (spawn) {
                int seed = state[3] >> 2;
                p[0] = state[0] << 8;
                p[1] = state[1] << 8;
                p[2] = -(96 + (seed * 53 & 127));
                p[3] = -(128 + (seed * 29 & 127));
                p[4] = 0;
                p[5] = 40 + (seed * 17 & 31);
                spawn = false;
            } 
        } 
    } 
    /**
     * Particles grow from radius 2 and fade from white toward grey over their life: at age 20 of
     * 40 the radius is 2 + 3 = 5 and the shade 255 - 48 = 207. Positions are offset by x and y.
     */
    public static void drawEmitter(Object[] emitter, Graphics g, int x, int y, boolean back) {
        int[][] particles = (int[][]) emitter[1];

        // even particles are drawn behind the near layer, odd ones in front of it
        for (int i = back ? 0 : 1; i < particles.length; i += 2) {
            int[] p = particles[i];

            if (p[4] < p[5]) {
                int radius = 2 + p[4] * 6 / p[5];
                int shade = 255 - p[4] * 96 / p[5];
                g.setColor(shade, shade, shade);
                g.fillArc(x + (p[0] >> 8) - radius, y + (p[1] >> 8) - radius, radius << 1, radius << 1, 0, 360);
            } 
        } 
    } 
    public static void releaseEmitter(Object[] emitter) {
        emitter[0] = null;
        emitter[1] = null;
    } 
    /**
     * Grows a cache buffer only when it is missing or too short, discarding its contents; with the
     * margin a need for 1000 ints allocates 1200 so small growth does not reallocate on each draw.
     * Returns whether a new array was made.
     */
    private static boolean allocBuffer(Object[] state, int bufferIndex, int requiredLen, boolean withMargin) {
        int[][] buffers = (int[][]) state[9];

        if ((buffers[bufferIndex] == null) || (requiredLen > buffers[bufferIndex].length)) {
            if (withMargin) {
                requiredLen = requiredLen * (100 + 20) / 100;
            } 

            buffers[bufferIndex] = new int[requiredLen];

            return true;
        } 

        return false;
    } 
    /**
     * Reads the tint recorded in the cache's current params, not the static one.
     */
    private static int[] selectPixels(Object[] state) {
        return (((int[]) state[0])[0] != -8355712) ? ((int[][]) state[9])[0] : ((int[][]) state[9])[8];
    } 
    // Tile-board puzzle (intro stage)
    // GameScreen's board record is an Object[23]: [0] the level bytes, [4] the int params, [5] the
    // piece sprite, [6] the closing sprite, [8] the backdrop sprite, [9] the clear flash, [18] the
    // cells [col][row] (0 = empty, else a block type, coloured by GameScene.colorTable), [19] the
    // level's start cells, [20] the cells marked for clearing.
    // Params: [0] time limit ms, [1] board x, [2] time left ms, [3] columns, [4] rows, [5]/[6]
    // screen width/height, [7] cursor moved, [8] backdrop step, [9] move state (0 still, 1 swap
    // asked, 2 swapping, 3 falling, 4 clearing), [10] move time ms, [11]/[19] column/row of the
    // swapped pair's left cell, [12] decor y, [13]/[14] cell width/height, [15] board y, [16]
    // slide offset, [17] slide distance, [18] reveal time ms, [20] reveal length ms, [21]/[22]
    // marked cell, [23] mark pressed, [24] mark shown, [25] paused, [26]/[27] cursor column/row,
    // [28]/[29] sky/ground colour.
    private static final int SWAP_TIME = 120;
    /**
     * Milliseconds per row of falling; updateSwap starts the timer at this value so the first drop
     * happens on the next step.
     */
    private static final int FALL_TIME = 60;
    /**
     * Milliseconds that marked cells blink before they empty.
     */
    private static final int CLEAR_TIME = 400;
    /**
     * Must run first: every other board helper reads its params from board[4].
     */
    public static void initData(Object[] board) {
        board[4] = new int[30];
    }
    /**
     * Level bytes (GameScreen.textIds[index] unless given): columns, rows, time limit in s, sky
     * RGB (3 bytes), ground RGB (3 bytes), then one block type per cell, row by row from the top.
     */
    public static void loadLevel(Object[] board, byte[] level, int index) {
        if (level == null) {
            level = GameView.readResource(GameScreen.textIds[index]);
        }
        int[] p = (int[]) board[4];
        int cols = level[0] & 255;
        int rows = level[1] & 255;
        // The start layout is column-major like the live board cells.
        int[][] start = new int[cols][rows];

        p[3] = cols;
        p[4] = rows;
        // Seconds to milliseconds.
        p[0] = (level[2] & 255) * 1000;
        p[28] = (level[3] & 255) << 16 | (level[4] & 255) << 8 | level[5] & 255;
        p[29] = (level[6] & 255) << 16 | (level[7] & 255) << 8 | level[8] & 255;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Bytes run row by row: on a 6-column board, cell (2, 1) is byte 9 + 1 × 6 + 2 =
                // 17.
                start[c][r] = level[9 + r * cols + c] & 255;
            }
        }
        board[0] = level;
        board[19] = start;
    }
    /**
     * Needs loadLevel first, since the cell arrays are sized from the level's columns and rows.
     */
    public static void loadBoard(Object[] board) {
        int[] p = (int[]) board[4];

        board[8] = GameScene.newSpriteById(131404, true);
        board[6] = GameScene.newSpriteById(131402, false);
        board[18] = new int[p[3]][p[4]];
        board[20] = new boolean[p[3]][p[4]];
    }
    public static void loadPieces(Object[] board) {
        board[5] = GameScene.newSpriteById(131395, true);
    }
    public static void loadEffects(Object[] board) {
        board[9] = GameScene.newSpriteById(131410, true);
    }
    /**
     * The sprites came from GameScene.newSpriteById, so GameScene.releaseResources frees them.
     */
    public static void releaseData(Object[] board) {
        // Clears every slot, params included, so initData and loadLevel must run again before
        // reuse.
        for (int i = board.length; --i >= 0; ) {
            board[i] = null;
        }
    }
    /**
     * Square cells as large as fit below the time bar, at most 28 px; the board is centred and
     * slides by the screen height.
     */
    public static void setViewport(Object[] board, int width, int height) {
        int[] p = (int[]) board[4];
        // Example 240 × 320 with 6 × 12 cells: min(232 / 6, 300 / 12) = min(38, 25) gives 25 px
        // cells; the board x is (240 - 150) >> 1 = 45 and its y (320 - 300 >> 1) + 6 = 16.
        int cell = Math.min((width - 8) / p[3], (height - 20) / p[4]);

        if (cell > 28) {
            cell = 28;
        }
        p[5] = width;
        p[6] = height;
        p[13] = cell;
        p[14] = cell;
        p[1] = width - cell * p[3] >> 1;
        p[15] = (height - cell * p[4] >> 1) + 6;
        // Decor line at mid-screen; drawBackground puts the ground a quarter screen below it.
        p[12] = height >> 1;
        // The slide distance is a full screen height.
        p[17] = height;
    }
    public static void resetBoard(Object[] board) {
        int[] p = (int[]) board[4];

        for (int c = p[3]; --c >= 0; ) {
            // Copies each start column over the live board, leaving the start layout intact for
            // the next reset.
            System.arraycopy(((int[][]) board[19])[c], 0, ((int[][]) board[18])[c], 0, p[4]);
        }
        p[2] = p[0];
        p[9] = 0;
        p[10] = 0;
        p[25] = 0;
        // The cursor starts on the bottom row with the pair centred: 6 columns give (6 - 2) >> 1 =
        // 2, covering columns 2 and 3.
        p[26] = p[3] - 2 >> 1;
        p[27] = p[4] - 1;
        // Flags the cursor as moved so the next markCell takes its cell.
        p[7] = 1;
    }
    public static void resetPieces(Object[] board) {
        int[] p = (int[]) board[4];

        for (int c = p[3]; --c >= 0; ) {
            for (int r = p[4]; --r >= 0; ) {
                ((boolean[][]) board[20])[c][r] = false;
            }
        }
        // The reveal restarts at 0 of a 1000 ms default length.
        p[18] = 0;
        p[20] = 1000;
        p[21] = p[26];
        p[22] = p[27];
        p[23] = 0;
        p[24] = 0;
        ((Sprite) board[6]).setFrame(0);
    }
    public static void startIntro(Object[] board) {
        ((int[]) board[4])[8] = 0;
    }
    public static void updateBackground(Object[] board) {
        ((int[]) board[4])[8]++;
    }
    /**
     * Sky over the whole screen, three light streaks drifting right a pixel per step, and the
     * ground from a quarter screen below the decor line.
     */
    public static void drawBackground(Object[] board, Graphics g) {
        int[] p = (int[]) board[4];
        int w = p[5];
        int h = p[6];
        int groundY = p[12] + (h >> 2);

        g.setClip(0, 0, w, h);
        g.setColor(p[28]);
        g.fillRect(0, 0, w, h);
        // Each sky channel is halved and lifted by 128 for a lighter streak colour: sky 0x204080
        // gives 0x90A0C0.
        g.setColor(p[28] >> 1 & 0x7f7f7f | 0x808080);
        for (int i = 0; i < 3; i++) {
            // Positions wrap over w + 48, so a 48 px streak leaves the right edge entirely before
            // reappearing from -48; the three are spaced a third of that apart and 14 px apart
            // vertically.
            g.fillRect((p[8] + i * (w + 48) / 3) % (w + 48) - 48, h / 8 + i * 14, 48, 4);
        }
        g.setColor(p[29]);
        g.fillRect(0, groundY, w, h - groundY);
    }
    public static void startReveal(Object[] board) {
        ((int[]) board[4])[18] = 0;
    }
    /**
     * Records the length for drawBoard and stops the reveal time at it.
     */
    public static void updateReveal(Object[] board, int dt, int length) {
        int[] p = (int[]) board[4];

        p[20] = length;
        p[18] += dt;
        if (p[18] > length) {
            p[18] = length;
        }
    }
    /**
     * A swap asked for with key 5 runs here, through the same steps as GameScreen's move stage.
     */
    public static void updateBoard(Object[] board, int dt) {
        // Order matters: a requested swap is applied, a finished swap turns into falling, falls
        // and clears advance, and only then is dt added to the move timer, so each stage sees the
        // time gathered by earlier steps. When the board is still, endMove also clears the pressed
        // flag.
        applyMove(board);
        updateSwap(board);
        checkMatches(board);
        if (!isMoving(board, dt)) {
            endMove(board);
        }
    }
    /**
     * Only the piece, backdrop and flash sprites advance; the closing sprite is not updated here.
     */
    public static void updateEffects(Object[] board, int dt) {
        ((Sprite) board[5]).update(dt);
        ((Sprite) board[8]).update(dt);
        ((Sprite) board[9]).update(dt);
    }
    public static boolean isBoardCleared(Object[] board) {
        int[][] cells = (int[][]) board[18];

        for (int c = cells.length; --c >= 0; ) {
            for (int r = cells[c].length; --r >= 0; ) {
                if (cells[c][r] != 0) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * The clock stops while paused and stops at 0.
     */
    public static boolean isTimeUp(Object[] board, int dt) {
        int[] p = (int[]) board[4];

        if (p[25] == 0) {
            p[2] -= dt;
            if (p[2] < 0) {
                p[2] = 0;
            }
        }
        return p[2] <= 0;
    }
    /**
     * Keys 2/4/6/8 move the cursor, which covers its cell and the one to the right.
     */
    public static void moveCursor(Object[] board, int key) {
        int[] p = (int[]) board[4];

        if (key == 50 && p[27] > 0) {
            p[27]--;
        } else if (key == 56 && p[27] < p[4] - 1) {
            p[27]++;
        } else if (key == 52 && p[26] > 0) {
            p[26]--;
        } else if (key == 54 && p[26] < p[3] - 2) {
            p[26]++;
        }
    }
    /**
     * The mark takes the given cell only when the cursor was flagged as moved.
     */
    public static void markCell(Object[] board, int col, int row, boolean pressed, boolean shown) {
        int[] p = (int[]) board[4];

        // The moved flag is cleared here and set again only by resetBoard, so later calls keep the
        // mark where it is while still updating the pressed and shown flags.
        if (p[7] != 0) {
            p[7] = 0;
            p[21] = col;
            p[22] = row;
        }
        p[23] = pressed ? 1 : 0;
        p[24] = shown ? 1 : 0;
    }
    /**
     * Asks to swap the cursor's cell with its right neighbour (the left one in the last column),
     * only while the board is still and when the pair holds a piece.
     */
    public static void selectCell(Object[] board) {
        int[] p = (int[]) board[4];
        int[][] cells = (int[][]) board[18];
        int col = Math.min(p[26], p[3] - 2);
        int row = p[27];

        // A pair of two empty cells is not swapped, and a request made while the board moves is
        // ignored.
        if (p[9] == 0 && (cells[col][row] != 0 || cells[col + 1][row] != 0)) {
            p[9] = 1;
            p[11] = col;
            p[19] = row;
            p[23] = 1;
        }
    }
    /**
     * The cells swap at once; drawBoard then slides the pair in from their old places over
     * SWAP_TIME.
     */
    public static void applyMove(Object[] board) {
        int[] p = (int[]) board[4];
        int[][] cells = (int[][]) board[18];

        if (p[9] == 1) {
            int kind = cells[p[11]][p[19]];
            cells[p[11]][p[19]] = cells[p[11] + 1][p[19]];
            cells[p[11] + 1][p[19]] = kind;
            p[9] = 2;
            p[10] = 0;
        }
    }
    public static void updateSwap(Object[] board) {
        int[] p = (int[]) board[4];

        // After SWAP_TIME the board switches to falling with the timer preset, so a fall step runs
        // on the next call.
        if (p[9] == 2 && p[10] >= SWAP_TIME) {
            p[9] = 3;
            p[10] = FALL_TIME;
        }
    }
    /**
     * While falling, every piece over a gap drops one row each FALL_TIME; once all rest, runs of
     * three or more of a kind in a row or column are marked and cleared after CLEAR_TIME, each
     * cell with a flash effect, and the pieces above fall again.
     */
    public static void checkMatches(Object[] board) {
        int[] p = (int[]) board[4];
        int[][] cells = (int[][]) board[18];
        boolean[][] marks = (boolean[][]) board[20];

        // One fall step per FALL_TIME: scanning each column upward from the second-last row moves
        // every piece with a gap below it down one row, and since the row above is checked next, a
        // whole stack over a gap drops together one row at a time.
        if (p[9] == 3 && p[10] >= FALL_TIME) {
            boolean fell = false;
            p[10] = 0;
            for (int c = 0; c < p[3]; c++) {
                for (int r = p[4] - 1; --r >= 0; ) {
                    if (cells[c][r] != 0 && cells[c][r + 1] == 0) {
                        cells[c][r + 1] = cells[c][r];
                        cells[c][r] = 0;
                        fell = true;
                    }
                }
            }
            if (!fell) {
                // With nothing falling, any runs send the board to clearing and no runs end the
                // move.
                p[9] = markRuns(cells, marks, p[3], p[4]) ? 4 : 0;
            }
        } else if (p[9] == 4 && p[10] >= CLEAR_TIME) {
            // After clearing the board falls again, so pieces above the cleared cells drop and any
            // runs they form clear in turn.
            p[9] = 3;
            p[10] = 0;
            for (int c = 0; c < p[3]; c++) {
                for (int r = 0; r < p[4]; r++) {
                    if (marks[c][r]) {
                        marks[c][r] = false;
                        cells[c][r] = 0;
                        // Passes the cleared cell's screen centre, slide offset included.
                        GameScreen.playSound(p[1] + c * p[13] + (p[13] >> 1), p[15] + p[16] + r * p[14] + (p[14] >> 1));
                    }
                }
            }
        }
    }
    /**
     * Every cell starts a horizontal and a vertical run check, so crossing runs are all marked and
     * a run of four is simply marked again from its second cell. Returns whether any run of three
     * or more was found.
     */
    private static boolean markRuns(int[][] cells, boolean[][] marks, int cols, int rows) {
        boolean found = false;

        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                int kind = cells[c][r];
                int n;
                if (kind == 0) {
                    continue;
                }
                for (n = 1; c + n < cols && cells[c + n][r] == kind; n++) {}
                if (n >= 3) {
                    found = true;
                    while (--n >= 0) {
                        marks[c + n][r] = true;
                    }
                }
                for (n = 1; r + n < rows && cells[c][r + n] == kind; n++) {}
                if (n >= 3) {
                    found = true;
                    while (--n >= 0) {
                        marks[c][r + n] = true;
                    }
                }
            }
        }
        return found;
    }
    /**
     * Adds dt to the move timer only while moving and not paused; the answer is whether a move is
     * under way.
     */
    public static boolean isMoving(Object[] board, int dt) {
        int[] p = (int[]) board[4];

        if (p[9] != 0 && p[25] == 0) {
            p[10] += dt;
        }
        return p[9] != 0;
    }
    public static void endMove(Object[] board) {
        int[] p = (int[]) board[4];

        p[9] = 0;
        p[10] = 0;
        p[23] = 0;
    }
    /**
     * Pieces show diagonal by diagonal from the top left as the reveal runs; a swapped pair slides
     * into place and cells about to clear blink.
     */
    public static void drawBoard(Object[] board, Graphics g) {
        int[] p = (int[]) board[4];
        int[][] cells = (int[][]) board[18];
        int cw = p[13];
        int ch = p[14];
        int x0 = p[1];
        int y0 = p[15] + p[16];
        int diagonals = p[3] + p[4] - 1;

        g.setColor(0x1c2430);
        g.fillRect(x0 - 2, y0 - 2, p[3] * cw + 4, p[4] * ch + 4);
        for (int c = 0; c < p[3]; c++) {
            for (int r = 0; r < p[4]; r++) {
                int x = x0 + c * cw;
                int y = y0 + r * ch;
                int kind = cells[c][r];
                g.setColor(0x2c3848);
                g.drawRect(x, y, cw - 1, ch - 1);
                // Cells show diagonal by diagonal: a cell appears once (c + r + 1) / diagonals is
                // at most the reveal fraction. A 6 × 12 board has 17 diagonals, so halfway (500 of
                // 1000 ms) shows cells with c + r + 1 up to 8.
                if (kind == 0 || (c + r + 1) * p[20] > p[18] * diagonals) {
                    continue;
                }
                if (p[9] == 2 && r == p[19] && (c == p[11] || c == p[11] + 1)) {
                    // The slide shrinks from a full cell to 0 over SWAP_TIME: with 25 px cells at
                    // 60 ms each piece is 12 px from its new place. The left cell now holds the
                    // piece that came from the right, so it is drawn shifted right and the other
                    // shifted left.
                    int shift = cw * Math.max(SWAP_TIME - p[10], 0) / SWAP_TIME;
                    x += c == p[11] ? shift : -shift;
                }
                ((Sprite) board[5]).draw(g, x + (cw >> 1), y + (ch >> 1));
                g.setColor(GameScene.colorTable[kind]);
                // Marked cells flash white for 100 ms in every 200 while clearing.
                if (p[9] == 4 && ((boolean[][]) board[20])[c][r] && (p[10] / 100 & 1) == 0) {
                    g.setColor(0xffffff);
                }
                g.fillRect(x + 2, y + 2, cw - 4, ch - 4);
                if (p[9] == 4 && ((boolean[][]) board[20])[c][r]) {
                    ((Sprite) board[9]).draw(g, x + (cw >> 1), y + (ch >> 1));
                }
            }
        }
    }
    public static void drawCursor(Object[] board, Graphics g) {
        int[] p = (int[]) board[4];
        // The frame spans two cells and is drawn only when shown; it is white while the mark is
        // pressed and yellow otherwise.
        int x = p[1] + Math.min(p[21], p[3] - 2) * p[13];
        int y = p[15] + p[16] + p[22] * p[14];

        if (p[24] != 0) {
            g.setColor(p[23] != 0 ? 0xffffff : 0xffd800);
            g.drawRect(x - 1, y - 1, 2 * p[13] + 1, p[14] + 1);
            g.drawRect(x - 2, y - 2, 2 * p[13] + 3, p[14] + 3);
        }
    }
    /**
     * The time bar over the board shrinks with the time left and turns red in the last quarter.
     */
    public static void drawHud(Object[] board, Graphics g) {
        int[] p = (int[]) board[4];
        int w = p[3] * p[13];
        int y = p[15] + p[16] - 10;

        g.setColor(0x1c2430);
        g.fillRect(p[1] - 2, y - 1, w + 4, 6);
        // Green while more than a quarter of the limit is left: with a 60 s limit and 15 s left,
        // 15000 × 4 is not above 60000, so the bar is red and 150 × 15000 / 60000 = 37 px long.
        g.setColor(p[2] * 4 > p[0] ? 0x40d040 : 0xe03020);
        g.fillRect(p[1], y, w * p[2] / p[0], 4);
    }
    /**
     * Stops both the clock in isTimeUp and the move timer in isMoving.
     */
    public static void pauseGame(Object[] board) {
        ((int[]) board[4])[25] = 1;
    }
}

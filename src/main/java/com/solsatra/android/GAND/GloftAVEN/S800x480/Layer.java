package com.solsatra.android.GAND.GloftAVEN.S800x480;

import java.lang.reflect.Array;

public final class Layer
{
    static int[] scratchPixels;
    private static byte[] scratchBytes;
    private static int[] scratchPixels2;
    static short[][] cacheEntries;
    private static int[] cacheCursor;
    private static int[] cacheCapacity;
    static Layer[][] cacheOwners;
    private static int savedPalette;
    private static int textWidth;
    private static int textHeight;
    private static int[] sharedPixels;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static short[] lineBreaks;
    static int screenWidth = 800;
    static int screenHeight = 480;
    private static int unusedCounter = 0;
    private static int[] rotateTable = {0, 2, 1, 3, 5, 7, 4, 6};
    private static int[] flipXTable = {1, 0, 3, 2, 6, 7, 4, 5};
    private static int[] flipYTable = {2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] flipRotTable = {4, 5, 6, 7, 3, 2, 1, 0};
    static int[] tmpBounds = new int[4];
    private static boolean verbose = true;
    static boolean extraFlag = false;
    static char separatorChar = '|';
    private static boolean reservedFlag = false;
    private static boolean reservedToggle = false;
    private static int reservedIndex = -1;
    private static int reservedSlot = -1;
    private static final boolean reservedEnabled;
    private static int[] reservedTable;
    private static int textStart;
    private static int textEnd;
    private static int textLimit;
    private static int reservedStart;
    private static int reservedEnd;
    private static int measureMode;
    private byte[] aframeIdBytes;
    private short[] aframeIds;
    private byte[] aframeTimes;
    private short[] aframeOffsetsX;
    private short[] aframeOffsetsY;
    private byte[] aframeOffsetsXBytes;
    private byte[] aframeOffsetsYBytes;
    private byte[] aframeFlags;
    private short[][] moduleRemaps;
    private short[][] extraRemaps;
    private byte[][] extraBytes;
    private int currentRemap;
    byte[] moduleData;
    int[] moduleDataOffsets;
    int spriteFlags;
    int[][][] palettes;
    private byte[] rawData;
    int paletteCount;
    private int[] paletteSizes;
    private int currentPalette;
    boolean hasTransparency;
    private boolean hasAlpha;
    private int cacheFlags;
    short pixelFormat;
    int[] indexMasks;
    int[] indexShifts;
    private int moduleCount;
    private short[] moduleX;
    private short[] moduleY;
    private short[] moduleWidths;
    private short[] moduleHeights;
    private short[] shapeData;
    private short[] shapeIndex;
    private byte[] frameModuleCounts;
    private short[] frameFirstModule;
    private byte[] frameRectsBytes;
    private short[] frameRects;
    private byte[] extraFrameBytes;
    private short[] extraFrameShorts;
    private byte[] collisionRectsBytes;
    private short[] collisionRects;
    private short[] frameCollisionStart;
    private byte[] extraFrameFlags;
    private byte[] fmoduleIdBytes;
    private short[] fmoduleIds;
    private byte[] fmoduleFlags;
    private short[] fmoduleX;
    private short[] fmoduleY;
    private byte[] fmodulePalettes;
    private byte[] animFrameCounts;
    short[] animFirstFrame;
    private byte[] extraAnimBytes;
    private byte[] blendStamps;
    private int lineSpacing;
    private int lineHeight;
    private int charSpacing;
    private int spaceWidth;
    private int textOffsetY;
    private int[][][] cachedPixels;
    ImageHolder[][] cachedImages;
    private byte[][] indexedModules;
    private byte[] moduleTypes;
    private byte[] modulePalettes;
    private int[] moduleColors;
    private short[][] charMap;
    private short charMapSize;
    private int blitFlags = -1;
    private int cacheSlot = -1;
    private int blendFromPalette = -1;
    private int blendTarget = -1;
    private int blendPalette = -1;
    private int blendLevel = -1;
    private boolean blendToColor = false;
    private boolean reservedState = false;
    private boolean reservedMark = false;
    private int reservedCount = 0;
    private boolean underline = false;
    private boolean bold = false;
    private byte[] reservedBuffer = null;
    private int textScale = -1;
    private boolean reservedOption = false;

    static
    {
        reservedEnabled = true;
        reservedTable = null;
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        reservedStart = -1;
        reservedEnd = -1;
        measureMode = 0;
    }

    private final int getCharWidth(int glyph)
    {
        return textScale >= 0 ? getFModuleX(glyph, 0) * textScale >> 8 : getFModuleX(glyph, 0);
    }

    private void allocPalettes(int count)
    {
        if (palettes == null)
        {
            int[] dims = {count, 16};
            palettes = (int[][][]) Array.newInstance(int[].class, dims);
        }
    }

    private void ensureCacheSlot(int palette)
    {
        if ((cacheFlags & 1) != 0)
        {
            if (cachedPixels == null)
            {
                cachedPixels = new int[paletteCount][][];
            }
            if (cachedPixels[palette] == null)
            {
                cachedPixels[palette] = new int[moduleCount][];
            }
        }
        else
        {
            if (cachedImages == null)
            {
                cachedImages = new ImageHolder[paletteCount][];
            }
            if (cachedImages[palette] == null)
            {
                cachedImages[palette] = new ImageHolder[moduleCount];
            }
        }
    }

    private int growCache(int palette)
    {
        if ((cacheFlags & 1) != 0)
        {
            if (this.cachedPixels != null)
            {
                if (palette >= this.cachedPixels.length)
                {
                    int[][][] old = this.cachedPixels;
                    this.cachedPixels = new int[palette + 1][][];
                    int length = old.length;
                    while (--length >= 0)
                    {
                        this.cachedPixels[length] = old[length];
                    }
                }
            }
            else
            {
                palette = -1;
            }
        }
        else if (this.cachedImages != null)
        {
            if (palette >= this.cachedImages.length)
            {
                ImageHolder[][] old = this.cachedImages;
                this.cachedImages = new ImageHolder[palette + 1][];
                int length = old.length;
                while (--length >= 0)
                {
                    this.cachedImages[length] = old[length];
                }
            }
        }
        else
        {
            palette = -1;
        }
        if (palette >= 0)
        {
            if (paletteCount <= palette)
            {
                paletteCount = palette + 1;
            }
            ensureCacheSlot(palette);
        }
        return palette;
    }

    private int findShapeEntry(int module)
    {
        if (this.shapeIndex != null)
        {
            for (int k = 0; k < this.shapeIndex.length; k += 2)
            {
                if (this.shapeIndex[k] == module)
                {
                    return shapeIndex[k + 1];
                }
            }
        }
        return -1;
    }

    // Reads every palette of one palette set in the given color format and returns the new read position.
    private int decodePalettes(int offset, byte[] data, int format, int colorCount, int set)
    {
        for (int pal = 0; pal < paletteCount; pal++)
        {
            palettes[set][pal] = new int[colorCount];
            int[] colors = palettes[set][pal];
            if (format == -30584)
            {
                for (int c = 0; c < colorCount; c++)
                {
                    int color = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
                    if ((~0xffffff & color) != -16777216)
                    {
                        hasTransparency = true;
                        if ((~0xffffff & color) != 0)
                        {
                            hasAlpha = true;
                        }
                    }
                    colors[c] = color;
                }
            }
            else if (format == 17476)
            {
                for (int c = 0; c < colorCount; c++)
                {
                    short value = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    if ((0xf000 & value) != 61440)
                    {
                        hasTransparency = true;
                        if ((0xf000 & value) != 0)
                        {
                            hasAlpha = true;
                        }
                    }
                    colors[c] = value & 0xf | ((0xf000 & value) << 16 | (0xf000 & value) << 12 | (value & 0xf00) << 12 | (value & 0xf00) << 8
                            | (value & 0xf0) << 8 | (value & 0xf0) << 4 | (value & 0xf) << 4);
                }
            }
            else if (format == 21781)
            {
                for (int c = 0; c < colorCount; c++)
                {
                    short value = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    int alpha = -16777216;
                    if ((0x8000 & value) != 32768)
                    {
                        alpha = 0;
                        hasTransparency = true;
                    }
                    int color = alpha | (value & 0x7c00) << 9 | (value & 0x3e0) << 6 | (value & 0x1f) << 3;
                    if (color == 16253176)
                    {
                        color = 16711935;
                    }
                    colors[c] = color;
                }
            }
            else if (format == 25861)
            {
                for (int c = 0; c < colorCount; c++)
                {
                    short value = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    int alpha = -16777216;
                    if ((0xffff & value) == 63519)
                    {
                        alpha = 0;
                        hasTransparency = true;
                    }
                    int color = alpha | (0xf800 & value) << 8 | (value & 0x7e0) << 5 | (value & 0x1f) << 3;
                    if (color == 16253176)
                    {
                        color = 16711935;
                    }
                    colors[c] = color;
                }
            }
            else if (format == -30712)
            {
                hasAlpha = false;
                for (int c = 0; c < colorCount; c++)
                {
                    int color = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16);
                    if (color == 16711935)
                    {
                        hasTransparency = true;
                    }
                    else
                    {
                        color |= 0xff000000;
                    }
                    colors[c] = color;
                }
            }
        }
        return offset;
    }

    private static final int getLineEnd(short[] breaks, int line)
    {
        return breaks[(line << 1) + 1];
    }

    private final void cacheModule(int module, Object image)
    {
        if (cacheSlot >= 0 && ((cacheFlags & 1) != 0 ? cachedPixels[currentPalette][module] == null : cachedImages[currentPalette][module] == null))
        {
            int cursor = cacheCursor[cacheSlot];
            short entry = cacheEntries[cacheSlot][cursor];
            int oldPalette = entry >> 10;
            int oldModule = entry & 0x3ff;
            if (entry >= 0)
            {
                Layer owner = cacheOwners[cacheSlot][cursor];
                if (owner != null)
                {
                    if ((cacheFlags & 1) != 0)
                    {
                        owner.cachedPixels[oldPalette][oldModule] = null;
                    }
                    else
                    {
                        owner.cachedImages[oldPalette][oldModule] = null;
                    }
                }
            }
            short newEntry = (short) ((module & 0x3ff) + (currentPalette << 10));
            cacheEntries[cacheSlot][cursor] = newEntry;
            cacheOwners[cacheSlot][cursor] = this;
            cacheCursor[cacheSlot] = (cacheCursor[cacheSlot] + 1) % cacheCapacity[cacheSlot];
            if ((cacheFlags & 1) != 0)
            {
                if (cachedPixels[currentPalette][module] == null || cachedPixels[currentPalette][module].length != 0)
                {
                    cachedPixels[currentPalette][module] = new int[0];
                }
                System.arraycopy((int[]) image, 0, cachedPixels[currentPalette][module], 0, 0);
            }
            else
            {
                cachedImages[currentPalette][module] = (ImageHolder) image;
            }
        }
    }

    private void drawModule(a.a.b.Graphics g, int module, int x, int y, int flags, int[] size)
    {
        if (currentRemap >= 0)
        {
            module = moduleRemaps[currentRemap][module];
        }
        int srcW = size[0];
        int srcH = size[1];
        int w;
        int h;
        if ((flags & 4) != 0)
        {
            h = srcW;
            w = srcH;
        }
        else
        {
            h = srcH;
            w = srcW;
        }
        int drawY;
        int drawX;
        if (GLLib.isEffectEnabled(13) && GLLib.scalesPositions())
        {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            drawX = scaleX * x / 100;
            drawY = y * scaleY / 100;
        }
        else
        {
            drawY = y;
            drawX = x;
        }
        if (getModuleType(module) != 0 && g != null)
        {
            if (GLLib.isEffectEnabled(13))
            {
                int scaleX = GLLib.getScaleX();
                int scaleY = GLLib.getScaleY();
                w = w * scaleX / 100;
                h = h * scaleY / 100;
            }
            GLLib.setColor(g, GLLib.isEffectEnabled(9) ? GLLib.filterColor(moduleColors[module]) : GLLib.isEffectEnabled(14) ? GLLib.getEffectParam(14, 0) : moduleColors[module]);
            switch (moduleTypes[module])
            {
                case 1:
                    w--;
                    h--;
                    if (GLLib.isEffectEnabled(12))
                    {
                        int alpha = GLLib.getEffectParam(12, 1);
                        GLLib.drawRectArgb(g, x, y, w, h, moduleColors[module] & 0xffffff | alpha << 24);
                        break;
                    }
                    GLLib.drawRect(g, x, y, w, h);
                    break;
                case 2:
                    if ((moduleColors[module] & ~0xffffff) != -16777216 && (moduleColors[module] & ~0xffffff) != 0)
                    {
                        if (GLLib.isEffectEnabled(9))
                        {
                            GLLib.setAlphaColor(GLLib.filterColor(moduleColors[module]));
                            GLLib.fillRectAlpha(g, x, y, w, h);
                            break;
                        }
                        GLLib.setAlphaColor(moduleColors[module]);
                        GLLib.fillRectAlpha(g, x, y, w, h);
                        break;
                    }
                    if (GLLib.isEffectEnabled(12))
                    {
                        GLLib.setAlphaColor(GLLib.getEffectParam(12, 1) << 24 | moduleColors[module] & 0xffffff);
                        GLLib.fillRectAlpha(g, x, y, w, h);
                        break;
                    }
                    GLLib.fillRect(g, x, y, w, h);
                    break;
                case 3:
                case 4:
                {
                    int entry = findShapeEntry(module);
                    if (entry != -1)
                    {
                        int startAngle = this.shapeData[entry];
                        int arcAngle = this.shapeData[entry + 1];
                        if ((flags & 1) != 0)
                        {
                            startAngle = 90 - startAngle;
                        }
                        if ((flags & 2) != 0)
                        {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }
                        if ((flags & 4) != 0)
                        {
                            startAngle -= 90;
                        }
                        if (moduleTypes[module] == 3)
                        {
                            GLLib.drawArc(g, x, y, w, h, startAngle, arcAngle);
                            break;
                        }
                        GLLib.fillArc(g, x, y, w, h, startAngle, arcAngle);
                    }
                    break;
                }
                case 6:
                case 7:
                {
                    int entry = findShapeEntry(module);
                    if (entry != -1)
                    {
                        int dx1 = this.shapeData[entry];
                        int dy1 = this.shapeData[entry + 1];
                        int dx2 = this.shapeData[entry + 2];
                        int dy2 = this.shapeData[entry + 3];
                        int baseX;
                        if ((flags & 1) != 0)
                        {
                            dx1 = -dx1;
                            dx2 = -dx2;
                            baseX = x + (GLLib.abs(dx1) > GLLib.abs(dx2) ? GLLib.abs(dx1) : GLLib.abs(dx2));
                        }
                        else
                        {
                            baseX = x;
                        }
                        int baseY;
                        if ((flags & 2) != 0)
                        {
                            dy1 = -dy1;
                            dy2 = -dy2;
                            baseY = y + (GLLib.abs(dy1) > GLLib.abs(dy2) ? GLLib.abs(dy1) : GLLib.abs(dy2));
                        }
                        else
                        {
                            baseY = y;
                        }
                        int originY;
                        int endX2;
                        if ((flags & 4) != 0)
                        {
                            int maxY = GLLib.abs(dy1) > GLLib.abs(dy2) ? GLLib.abs(dy1) : GLLib.abs(dy2);
                            originY = baseX - x + y;
                            endX2 = -dy2;
                            dy2 = dx2;
                            baseX = x - (baseY - y) + maxY;
                            int tmp = dx1;
                            dx1 = -dy1;
                            dy1 = tmp;
                        }
                        else
                        {
                            originY = baseY;
                            endX2 = dx2;
                        }
                        if (moduleTypes[module] == 6)
                        {
                            GLLib.drawLine(g, baseX, originY, baseX + dx1, originY + dy1);
                            GLLib.drawLine(g, dx1 + baseX, dy1 + originY, baseX + endX2, originY + dy2);
                            GLLib.drawLine(g, baseX, originY, baseX + endX2, dy2 + originY);
                            break;
                        }
                        GLLib.fillTriangle(g, baseX, originY, dx1 + baseX, dy1 + originY, endX2 + baseX, originY + dy2);
                    }
                    break;
                }
                case 8:
                {
                    int endX = x + w;
                    int endY = y + h;
                    int startX;
                    if ((flags & 1) != 0)
                    {
                        startX = endX;
                        endX = x;
                    }
                    else
                    {
                        startX = x;
                    }
                    if ((flags & 2) == 0)
                    {
                        int tmp = endY;
                        endY = y;
                        y = tmp;
                    }
                    if ((flags & 4) == 0)
                    {
                        int tmp = endX;
                        endX = startX;
                        startX = tmp;
                    }
                    GLLib.drawLine(g, endX, endY, startX, y);
                    break;
                }
                case 9:
                {
                    int entry = findShapeEntry(module);
                    if (entry != -1)
                    {
                        int baseColor = moduleColors[module];
                        int shapeColor = this.shapeData[entry] & 0xffff | this.shapeData[entry + 1] << 16 & ~0xffff;
                        short direction = this.shapeData[entry + 2];
                        int toColor;
                        if ((flags & 1) != 0 && direction < 2)
                        {
                            toColor = shapeColor;
                        }
                        else
                        {
                            toColor = baseColor;
                            baseColor = shapeColor;
                        }
                        int fromColor;
                        if ((flags & 2) != 0 && direction > 1)
                        {
                            fromColor = baseColor;
                        }
                        else
                        {
                            fromColor = toColor;
                            toColor = baseColor;
                        }
                        int gradientDir;
                        if (direction == 0)
                        {
                            gradientDir = 4;
                        }
                        else if (direction == 1)
                        {
                            gradientDir = 8;
                        }
                        else if (direction == 2)
                        {
                            gradientDir = 16;
                        }
                        else
                        {
                            gradientDir = 32;
                        }
                        if ((flags & 4) != 0)
                        {
                            if (gradientDir == 4)
                            {
                                gradientDir = 16;
                            }
                            else if (gradientDir == 8)
                            {
                                gradientDir = 32;
                            }
                            else if (gradientDir == 16)
                            {
                                gradientDir = 8;
                            }
                            else if (gradientDir == 32)
                            {
                                gradientDir = 4;
                            }
                        }
                        GLLib.fillGradientRect(g, x, y, w, h, fromColor, toColor, gradientDir);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            if (GLLib.isEffectEnabled(13) && GLLib.getRotation() % 360 != 0)
            {
                int angle;
                if (GLLib.isEffectEnabled(13))
                {
                    angle = GLLib.getRotation();
                }
                else
                {
                    angle = GLLib.getRotation();
                }
                if ((flags & 4) != 0)
                {
                    flags &= ~4;
                    angle = GLLib.addAngle(angle, GLLib.toAngle(90));
                }
                GLLib.computeRotatedSize(GLLib.cos(angle), GLLib.sin(angle), w, h, tmpBounds);
                int rotW = tmpBounds[0];
                int rotH = tmpBounds[1];
                int pivotX = GLLib.getPivotX();
                int pivotY = GLLib.getPivotY();
                if (GLLib.isEffectEnabled(13))
                {
                    pivotX = pivotX * GLLib.getScaleX() / 100;
                    pivotY = pivotY * GLLib.getScaleY() / 100;
                    w = w * GLLib.getScaleX() / 100;
                    h = h * GLLib.getScaleY() / 100;
                    rotW = rotW * GLLib.getScaleX() / 100;
                    rotH = rotH * GLLib.getScaleY() / 100;
                }
                GLLib.rotatePoint(angle, (w >> 1) - pivotX, (h >> 1) - pivotY, tmpBounds);
                drawX += pivotX + (tmpBounds[0] - rotW / 2);
                drawY += pivotY + (tmpBounds[1] - rotH / 2);
            }
            if (measureMode == 1)
            {
                if (getModuleType(module) == 5)
                {
                    drawX -= w >> 1;
                    drawY -= h >> 1;
                }
                if (drawX < boundsMinX)
                {
                    boundsMinX = drawX;
                }
                if (drawY < boundsMinY)
                {
                    boundsMinY = drawY;
                }
                if (drawX + w > boundsMaxX)
                {
                    boundsMaxX = drawX + w;
                }
                if (drawY + h > boundsMaxY)
                {
                    boundsMaxY = drawY + h;
                }
            }
            else
            {
                if (this.currentPalette == blendPalette && blendStamps != null && blendStamps[module] != (byte) blendLevel)
                {
                    boolean savedVerbose = Layer.verbose;
                    Layer.verbose = false;
                    cacheModules(this.currentPalette, module, module, -1);
                    Layer.verbose = savedVerbose;
                    blendStamps[module] = (byte) blendLevel;
                }
                if (w > 0 && h > 0 && (!GLLib.isClipTestEnabled(g) || isOnScreen(g, drawX, drawY, w, h)))
                {
                    int[] pixels = null;
                    ImageHolder image = null;
                    if ((spriteFlags & 0x1000008) != 0)
                    {
                        if (cachedImages != null && cachedImages[this.currentPalette] != null)
                        {
                            image = cachedImages[this.currentPalette][module];
                        }
                        if (cachedPixels != null && cachedPixels[this.currentPalette] != null)
                        {
                            pixels = cachedPixels[this.currentPalette][module];
                        }
                        if (image == null && (cacheFlags & 8) != 0 && (indexedModules == null || indexedModules[module] == null) && moduleCount != 0)
                        {
                            int last = module == -1 ? moduleCount - 1 : module;
                            if (indexedModules == null)
                            {
                                indexedModules = new byte[moduleCount][];
                            }
                            int prevPalette = this.currentPalette;
                            int colorCount = paletteSizes[0];
                            setPalette(0);
                            int[] backup = new int[colorCount];
                            int[] palette = (int[]) getPalette(0, 0);
                            System.arraycopy(palette, 0, backup, 0, colorCount);
                            int k = colorCount;
                            // an identity palette makes the decoder output palette indices
                            while (--k >= 0)
                            {
                                palette[k] = k;
                            }
                            for (int m = module; m <= last; m++)
                            {
                                if (getModuleType(m) == 0)
                                {
                                    int count = getModuleWidth(m) * getModuleHeight(m);
                                    if (indexedModules[m] == null)
                                    {
                                        indexedModules[m] = new byte[count];
                                    }
                                    int[] decoded = decodeModulePixels(m);
                                    byte[] indices = indexedModules[m];
                                    while (--count >= 0)
                                    {
                                        indices[count] = (byte) decoded[count];
                                    }
                                }
                            }
                            setPalette(prevPalette);
                            System.arraycopy(backup, 0, palette, 0, colorCount);
                        }
                        boolean transparent = this.hasTransparency;
                        if ((cacheFlags & 1) == 0 && (image != null || (cacheFlags & 8) == 0))
                        {
                            if (image == null)
                            {
                                if (pixels == null)
                                {
                                    GLLib.getEffectMode();
                                    pixels = decodeModulePixels(module);
                                }
                                if (pixels != null)
                                {
                                    int effectApplied = 0;
                                    if (GLLib.getEffectMode() != 0)
                                    {
                                        pixels = GLLib.applyEffect(g, pixels, drawX, drawY, srcW, srcH, flags, transparent, hasAlpha, true);
                                        if (pixels == null)
                                        {
                                            return;
                                        }
                                        transparent = GLLib.effectHasAlpha;
                                        flags = 0;
                                        drawX = GLLib.effectX;
                                        drawY = GLLib.effectY;
                                        w = GLLib.effectWidth;
                                        srcH = GLLib.effectHeight;
                                        GLLib.drawRgbEx(g, pixels, 0, w, drawX, drawY, w, srcH, transparent, transparent, 0, -1, false);
                                        effectApplied = 1;
                                        h = srcH;
                                        srcW = w;
                                    }
                                    if (cacheSlot >= 0)
                                    {
                                        if (cachedImages == null)
                                        {
                                            cachedImages = new ImageHolder[paletteCount][];
                                            for (int p = 0; p < paletteCount; p++)
                                            {
                                                cachedImages[p] = new ImageHolder[moduleCount];
                                            }
                                        }
                                        ImageHolder created;
                                        if ((flags & 4) != 0)
                                        {
                                            created = GLLib.createImage(pixels, h, w, this.hasTransparency);
                                        }
                                        else
                                        {
                                            created = GLLib.createImage(pixels, w, h, this.hasTransparency);
                                        }
                                        cacheModule(module, created);
                                        if (effectApplied == 0)
                                        {
                                            int transform = rotateTable[flags & 7];
                                            if (created != null)
                                            {
                                                if (rotateTable[flags & 7] == 0)
                                                {
                                                    GLLib.drawImage(g, created, drawX, drawY, 20);
                                                }
                                                else if ((flags & 4) != 0)
                                                {
                                                    GLLib.drawImageRegion(g, created, 0, 0, h, w, rotateTable[flags & 7], drawX, drawY, 20);
                                                }
                                                else
                                                {
                                                    GLLib.drawImageRegion(g, created, 0, 0, w, h, rotateTable[flags & 7], drawX, drawY, 20);
                                                }
                                            }
                                        }
                                    }
                                    else if (effectApplied == 0)
                                    {
                                        GLLib.drawRgbEx(g, pixels, 0, srcW, drawX, drawY, srcW, srcH, transparent, transparent, flags, -1, true);
                                    }
                                }
                            }
                            else if (GLLib.getEffectMode() != 0)
                            {
                                int[] effectPixels = GLLib.applyImageEffect(g, image, drawX, drawY, srcW, srcH, flags, transparent, hasAlpha, true);
                                if (effectPixels != null)
                                {
                                    boolean effectAlpha = GLLib.effectHasAlpha;
                                    int effectX = GLLib.effectX;
                                    int effectY = GLLib.effectY;
                                    int effectW = GLLib.effectWidth;
                                    GLLib.drawRgbEx(g, effectPixels, 0, effectW, effectX, effectY, effectW, GLLib.effectHeight, effectAlpha, effectAlpha, 0, -1, false);
                                }
                            }
                            else
                            {
                                cacheModule(module, image);
                                int transform = rotateTable[flags & 7];
                                if (image != null)
                                {
                                    if (rotateTable[flags & 7] == 0)
                                    {
                                        GLLib.drawImage(g, image, drawX, drawY, 20);
                                    }
                                    else
                                    {
                                        GLLib.drawImageRegion(g, image, 0, 0, srcW, srcH, rotateTable[flags & 7], drawX, drawY, 20);
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (pixels == null && (cacheFlags & 8) == 0)
                            {
                                pixels = decodeModulePixels(module);
                            }
                            if (GLLib.getEffectMode() != 0)
                            {
                                if ((cacheFlags & 8) != 0)
                                {
                                    int[] palette = (int[]) getPalette(getModulePalette(module), this.currentPalette);
                                    pixels = GLLib.applyIndexedEffect(g, indexedModules[module], palette, drawX, drawY, srcW, srcH, flags, this.hasTransparency, hasAlpha, true);
                                }
                                else
                                {
                                    pixels = GLLib.applyEffect(g, pixels, drawX, drawY, srcW, srcH, flags, transparent, hasAlpha, true);
                                }
                                if (pixels == null)
                                {
                                    return;
                                }
                                transparent = GLLib.effectHasAlpha;
                                drawX = GLLib.effectX;
                                drawY = GLLib.effectY;
                                srcW = GLLib.effectWidth;
                                srcH = GLLib.effectHeight;
                                flags = 0;
                            }
                            else if ((cacheFlags & 8) != 0)
                            {
                                pixels = scratchPixelsFor((int[]) null);
                                int[] palette = (int[]) getPalette(getModulePalette(module), this.currentPalette);
                                byte[] indices = indexedModules[module];
                                int length = indices.length;
                                while (--length >= 0)
                                {
                                    pixels[length] = palette[indices[length] & 0xff];
                                }
                            }
                            if (pixels != null)
                            {
                                GLLib.drawRgbEx(g, pixels, 0, srcW, drawX, drawY, srcW, srcH, transparent, transparent, flags, blitFlags, true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void drawTextLine(a.a.b.Graphics g, String text, int x, int y, int anchor, boolean restorePalette)
    {
        if (text != null)
        {
            int lineY;
            if (textScale >= 0)
            {
                lineY = y + (textOffsetY * textScale >> 8);
            }
            else
            {
                lineY = y + textOffsetY;
            }
            int isString;
            if (text != null)
            {
                isString = 1;
            }
            else
            {
                isString = 0;
            }
            measureText(text, null);
            if ((anchor & 0x2b) != 0)
            {
                if ((anchor & 8) != 0)
                {
                    x -= textWidth;
                }
                else if ((anchor & 1) != 0)
                {
                    x -= textWidth >> 1;
                }
                if ((anchor & 0x20) != 0)
                {
                    lineY -= textHeight;
                }
                else if ((anchor & 2) != 0)
                {
                    lineY -= textHeight >> 1;
                }
            }
            if (restorePalette)
            {
                savedPalette = currentPalette;
            }
            int pos;
            if (Layer.textStart >= 0)
            {
                pos = Layer.textStart;
            }
            else
            {
                pos = 0;
            }
            int end;
            if (isString != 0)
            {
                if (Layer.textEnd >= 0)
                {
                    end = Layer.textEnd;
                }
                else
                {
                    end = text.length();
                }
            }
            else if (Layer.textEnd >= 0)
            {
                end = Layer.textEnd;
            }
            else
            {
                end = ((Object[]) null).length;
            }
            int limit = textLimit >= 0 && end > textLimit ? textLimit : end;
            int penX = x;
            for (; pos < limit; pos++)
            {
                char c;
                if (isString != 0)
                {
                    c = text.charAt(pos);
                }
                else
                {
                    c = ((char[]) null)[pos];
                }
                if (c == '\\')
                {
                    pos++;
                    char code;
                    if (isString != 0)
                    {
                        code = text.charAt(pos);
                    }
                    else
                    {
                        code = ((char[]) null)[pos];
                    }
                    if (code == '_')
                    {
                        underline = !underline;
                    }
                    else if (code == '^')
                    {
                        bold = !bold;
                    }
                    else
                    {
                        setPalette((code & 0xff) - 48);
                    }
                }
                else if (c != separatorChar)
                {
                    int glyph;
                    if (c > ' ')
                    {
                        glyph = mapChar(c);
                    }
                    else
                    {
                        if (c == ' ')
                        {
                            if (underline)
                            {
                                int underscore = mapChar(95);
                                drawFrame(g, underscore, penX + (getSpaceWidth() - getCharWidth(underscore) >> 1), lineY, 0);
                            }
                            penX += getSpaceWidth();
                            continue;
                        }
                        if (c == '\n')
                        {
                            lineY += getLineHeight() + getLineSpacing();
                            penX = x;
                            continue;
                        }
                        if (c == '\u0001')
                        {
                            pos++;
                            char paletteCode;
                            if (isString != 0)
                            {
                                paletteCode = text.charAt(pos);
                            }
                            else
                            {
                                paletteCode = ((char[]) null)[pos];
                            }
                            if (paletteCode < paletteCount)
                            {
                                setPalette(paletteCode);
                            }
                            if (paletteCode == '\u00ff')
                            {
                                currentPalette = savedPalette;
                            }
                            continue;
                        }
                        if (c != '\u0002')
                        {
                            continue;
                        }
                        pos++;
                        if (isString != 0)
                        {
                            glyph = text.charAt(pos);
                        }
                        else
                        {
                            glyph = ((char[]) null)[pos];
                        }
                    }
                    drawFrame(g, glyph, penX, lineY, 0);
                    if (underline)
                    {
                        int underscore = mapChar(95);
                        drawFrame(g, underscore, penX + (getCharWidth(glyph) - getCharWidth(underscore) >> 1), lineY, 0);
                    }
                    if (bold)
                    {
                        penX++;
                        drawFrame(g, glyph, penX, lineY, 0);
                    }
                    penX += getCharWidth(glyph) + getCharSpacing();
                }
            }
            if (restorePalette)
            {
                currentPalette = savedPalette;
            }
        }
    }

    private void measureText(String text, char[] chars)
    {
        if (text != null || chars != null)
        {
            textWidth = 0;
            textHeight = getLineSpacing();
            int isString;
            if (text != null)
            {
                isString = 1;
            }
            else
            {
                isString = 0;
            }
            int pos;
            if (Layer.textStart >= 0)
            {
                pos = Layer.textStart;
            }
            else
            {
                pos = 0;
            }
            int end = isString != 0 ? textEnd >= 0 ? textEnd : text.length() : textEnd >= 0 ? textEnd : chars.length;
            boolean bold = this.bold;
            int lineWidth = 0;
            for (; pos < end; pos++)
            {
                char c;
                if (isString != 0)
                {
                    c = text.charAt(pos);
                }
                else
                {
                    c = chars[pos];
                }
                if (c == '\\')
                {
                    pos++;
                    if ((isString != 0 ? text.charAt(pos) : chars[pos]) == '^')
                    {
                        bold = !bold;
                    }
                }
                else
                {
                    int glyph;
                    if (c > ' ')
                    {
                        glyph = mapChar(c);
                    }
                    else
                    {
                        if (c == ' ' || c == separatorChar)
                        {
                            lineWidth = c == ' ' ? getSpaceWidth() + lineWidth : lineWidth;
                            continue;
                        }
                        if (c == ' ')
                        {
                            lineWidth += getSpaceWidth();
                            continue;
                        }
                        if (c == '\n')
                        {
                            if (lineWidth > textWidth)
                            {
                                textWidth = lineWidth;
                            }
                            textHeight += getLineHeight() + getLineSpacing();
                            lineWidth = 0;
                            continue;
                        }
                        if (c == '\u0001')
                        {
                            pos++;
                            continue;
                        }
                        if (c != '\u0002')
                        {
                            continue;
                        }
                        pos++;
                        glyph = isString != 0 ? (int) text.charAt(pos) : (int) chars[pos];
                    }
                    lineWidth += getCharWidth(glyph) + getCharSpacing();
                    Math.abs(0);
                    if (bold)
                    {
                        lineWidth++;
                    }
                }
            }
            if (lineWidth > textWidth)
            {
                textWidth = lineWidth;
            }
            if (textWidth > 0)
            {
                textWidth -= getCharSpacing();
            }
        }
    }

    private static boolean isOnScreen(a.a.b.Graphics g, int x, int y, int w, int h)
    {
        boolean visible = true;
        int clipX = GLLib.getClipX(g);
        int clipY = GLLib.getClipY(g);
        int clipW = GLLib.getClipWidth(g);
        int clipH = GLLib.getClipHeight(g);
        if (GLLib.isEffectEnabled(13))
        {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            w = scaleX * w / 100;
            h = h * scaleY / 100;
        }
        else if (GLLib.isEffectEnabled(15))
        {
            return visible;
        }
        if (x + w < clipX || y + h < clipY || x >= clipX + clipW || y >= clipY + clipH)
        {
            visible = false;
        }
        return visible;
    }

    static final byte[] transformBytes(byte[] src, int w, int h, int flags)
    {
        int srcPos = 0;
        if ((flags & 7) != 0)
        {
            byte[] dst;
            if (src != null && src == scratchBytes)
            {
                dst = null;
            }
            else
            {
                if (scratchBytes == null)
                {
                    scratchBytes = new byte[36000];
                }
                dst = scratchBytes;
            }
            switch (flags & 7)
            {
                case 1:
                {
                    int di = w * h;
                    int si = (h - 1) * w;
                    while (--h >= 0)
                    {
                        int col = w;
                        while (--col >= 0)
                        {
                            di--;
                            dst[di] = src[si];
                            si++;
                        }
                        si -= w << 1;
                    }
                    break;
                }
                case 2:
                {
                    int di = (h - 1) * w;
                    while (--h >= 0)
                    {
                        System.arraycopy(src, srcPos, dst, di, w);
                        di -= w;
                        srcPos += w;
                    }
                    break;
                }
                case 3:
                {
                    int si = w * h - 1;
                    int di = 0;
                    while (si >= 0)
                    {
                        dst[di] = src[si];
                        si--;
                        di++;
                    }
                    break;
                }
                case 4:
                {
                    int di = w * h;
                    int row = h;
                    while (--row >= 0)
                    {
                        int col = w;
                        int si = row;
                        while (--col >= 0)
                        {
                            di--;
                            dst[di] = src[si];
                            si += h;
                        }
                    }
                    break;
                }
                case 5:
                {
                    int di = w * h;
                    int row = h;
                    while (--row >= 0)
                    {
                        int si = h - 1 - row;
                        int col = w;
                        while (--col >= 0)
                        {
                            di--;
                            dst[di] = src[si];
                            si += h;
                        }
                    }
                    break;
                }
                case 6:
                {
                    int di = w * h;
                    int si = di - 1;
                    int row = h;
                    while (--row >= 0)
                    {
                        int next = si - 1;
                        int col = w;
                        while (--col >= 0)
                        {
                            di--;
                            dst[di] = src[si];
                            si -= h;
                        }
                        si = next;
                    }
                    break;
                }
                case 7:
                {
                    int di = w * h;
                    int si = di - h;
                    int row = h;
                    while (--row >= 0)
                    {
                        int next = si + 1;
                        int col = w;
                        while (--col >= 0)
                        {
                            di--;
                            dst[di] = src[si];
                            si -= h;
                        }
                        si = next;
                    }
                    break;
                }
                default:
                    break;
            }
            src = dst;
        }
        return src;
    }

    static int[] scratchPixelsFor(int[] pixels)
    {
        int[] buffer;
        if (pixels != null && pixels == scratchPixels)
        {
            if (pixels != null && pixels == scratchPixels2)
            {
                buffer = null;
            }
            else if (sharedPixels != null && pixels != sharedPixels && scratchPixels2 == null)
            {
                buffer = sharedPixels;
            }
            else
            {
                if (scratchPixels2 == null)
                {
                    scratchPixels2 = new int[36000];
                }
                buffer = scratchPixels2;
            }
        }
        else if (sharedPixels != null && pixels != sharedPixels && scratchPixels == null)
        {
            buffer = sharedPixels;
        }
        else
        {
            if (scratchPixels == null)
            {
                scratchPixels = new int[36000];
            }
            buffer = scratchPixels;
        }
        return buffer;
    }

    static final int[] scratchPixelsForSize(int[] pixels, int w, int h)
    {
        return scratchPixelsFor(pixels);
    }

    static final int[] flipPixels(int[] src, int w, int h, int flags)
    {
        int srcPos = 0;
        if ((flags & 7) != 0)
        {
            int[] dst = scratchPixelsFor(src);
            switch (flags & 7)
            {
                case 1:
                {
                    int di = w * h;
                    int si = (h - 1) * w;
                    while (--h >= 0)
                    {
                        int col = w;
                        while (--col >= 0)
                        {
                            di--;
                            dst[di] = src[si];
                            si++;
                        }
                        si -= w << 1;
                    }
                    break;
                }
                case 2:
                {
                    int di = (h - 1) * w;
                    while (--h >= 0)
                    {
                        System.arraycopy(src, srcPos, dst, di, w);
                        di -= w;
                        srcPos += w;
                    }
                    break;
                }
                case 3:
                {
                    int si = w * h - 1;
                    int di = 0;
                    while (si >= 0)
                    {
                        dst[di] = src[si];
                        si--;
                        di++;
                    }
                    break;
                }
                case 4:
                {
                    int di = w * h;
                    int row = h;
                    while (--row >= 0)
                    {
                        int col = w;
                        int si = row;
                        while (--col >= 0)
                        {
                            di--;
                            dst[di] = src[si];
                            si += h;
                        }
                    }
                    break;
                }
                case 5:
                {
                    int di = w * h;
                    int row = h;
                    while (--row >= 0)
                    {
                        int si = h - 1 - row;
                        int col = w;
                        while (--col >= 0)
                        {
                            di--;
                            dst[di] = src[si];
                            si += h;
                        }
                    }
                    break;
                }
                case 6:
                {
                    int di = w * h;
                    int si = di - 1;
                    int row = h;
                    while (--row >= 0)
                    {
                        int next = si - 1;
                        int col = w;
                        while (--col >= 0)
                        {
                            di--;
                            dst[di] = src[si];
                            si -= h;
                        }
                        si = next;
                    }
                    break;
                }
                case 7:
                {
                    int di = w * h;
                    int si = di - h;
                    int row = h;
                    while (--row >= 0)
                    {
                        int next = si + 1;
                        int col = w;
                        while (--col >= 0)
                        {
                            di--;
                            dst[di] = src[si];
                            si -= h;
                        }
                        si = next;
                    }
                    break;
                }
                default:
                    break;
            }
            src = dst;
        }
        return src;
    }

    private static final int getLineWidth(short[] breaks, int line)
    {
        return breaks[(line << 1) + 2];
    }

    private void ensureShapeBuffers(int count)
    {
        if (moduleTypes == null)
        {
            moduleTypes = new byte[count];
            for (int k = 0; k < count; k++)
            {
                moduleTypes[k] = 0;
            }
        }
        if (moduleColors == null)
        {
            moduleColors = new int[count];
        }
    }

    private void storePixels(int[] pixels, int w, int h, int palette, int module)
    {
        boolean transparent = false;
        int count = w * h;
        if ((cacheFlags & 1) == 0)
        {
            for (int k = 0; k < count; k++)
            {
                if ((pixels[k] & ~0xffffff) != -16777216)
                {
                    transparent = true;
                    break;
                }
            }
            cachedImages[palette][module] = GLLib.createImage(pixels, w, h, transparent);
            return;
        }
        if (cachedPixels[palette][module] == null || cachedPixels[palette][module].length != count)
        {
            cachedPixels[palette][module] = new int[count];
        }
        System.arraycopy(pixels, 0, cachedPixels[palette][module], 0, count);
    }

    // Decodes one module into scratchPixels according to pixelFormat.
    private boolean decodeModule(int paletteSet, byte[] data, int offset, int w, int h)
    {
        int out = 0;
        int count = w * h;
        if (scratchPixels == null)
        {
            scratchPixels = new int[36000];
        }
        int[] palette = (int[]) getPalette(paletteSet, currentPalette);
        boolean decoded;
        if (palette == null)
        {
            decoded = false;
        }
        else
        {
            decode:
            {
                if (pixelFormat == 25840)
                {
                    int pos = 0;
                    while (pos < count)
                    {
                        int value = data[offset++] & 0xff;
                        int color = palette[indexMasks[paletteSet] & value];
                        int run = value >> indexShifts[paletteSet];
                        while (run-- >= 0)
                        {
                            scratchPixels[pos] = color;
                            pos++;
                        }
                    }
                }
                else if (pixelFormat == 10225)
                {
                    int pos = 0;
                    while (pos < count)
                    {
                        int value = data[offset++] & 0xff;
                        if (value > 127)
                        {
                            int color = palette[data[offset++] & 0xff];
                            int run = value - 128;
                            while (run-- > 0)
                            {
                                scratchPixels[pos] = color;
                                pos++;
                            }
                            continue;
                        }
                        scratchPixels[pos] = palette[value];
                        pos++;
                    }
                }
                else if (pixelFormat == 22258)
                {
                    int src = offset - 1;
                    int dst = -1;
                    int last = count - 1;
                    while (dst < last)
                    {
                        src++;
                        int value = data[src];
                        if (value < 0)
                        {
                            value += 128;
                            do
                            {
                                dst++;
                                src++;
                                scratchPixels[dst] = palette[data[src] & 0xff];
                            }
                            while (--value > 0);
                            continue;
                        }
                        src++;
                        int color = palette[data[src] & 0xff];
                        do
                        {
                            dst++;
                            scratchPixels[dst] = color;
                        }
                        while (--value > 0);
                    }
                }
                else if (pixelFormat == 5632)
                {
                    int bytes = ((count & 1) == 0 ? 0 : 2) + count >> 1;
                    while (--bytes >= 0)
                    {
                        byte value = data[offset];
                        scratchPixels[out++] = palette[value >> 4 & 0xf];
                        scratchPixels[out++] = palette[value & 0xf];
                        offset++;
                    }
                }
                else if (pixelFormat == 1024)
                {
                    int bytes = ((count & 3) == 0 ? 0 : 4) + count >> 2;
                    while (--bytes >= 0)
                    {
                        byte value = data[offset++];
                        scratchPixels[out++] = palette[value >> 6 & 3];
                        scratchPixels[out++] = palette[value >> 4 & 3];
                        scratchPixels[out++] = palette[value >> 2 & 3];
                        scratchPixels[out++] = palette[value & 3];
                    }
                }
                else if (pixelFormat == 512)
                {
                    int bytes = ((count & 7) == 0 ? 0 : 8) + count >> 3;
                    while (--bytes >= 0)
                    {
                        byte value = data[offset++];
                        scratchPixels[out++] = palette[value >> 7 & 1];
                        scratchPixels[out++] = palette[value >> 6 & 1];
                        scratchPixels[out++] = palette[value >> 5 & 1];
                        scratchPixels[out++] = palette[value >> 4 & 1];
                        scratchPixels[out++] = palette[value >> 3 & 1];
                        scratchPixels[out++] = palette[value >> 2 & 1];
                        scratchPixels[out++] = palette[value >> 1 & 1];
                        scratchPixels[out++] = palette[value & 1];
                    }
                }
                else if (pixelFormat == 22018)
                {
                    while (--count >= 0)
                    {
                        scratchPixels[out] = palette[data[offset] & 0xff];
                        out++;
                        offset++;
                    }
                }
                else
                {
                    if (pixelFormat == -23198)
                    {
                        int remaining = count;
                        while (--remaining >= 0)
                        {
                            int alpha = (data[offset++] & 0xff) << 24;
                            scratchPixels[out] = palette[data[offset++] & 0xff] & 0xffffff | alpha;
                            out++;
                        }
                        break decode;
                    }
                    if (pixelFormat == -23978)
                    {
                        int src = offset;
                        while (out < count)
                        {
                            int value = data[src++] & 0xff;
                            if (value > 127)
                            {
                                int run = value - 128;
                                while (run-- > 0)
                                {
                                    scratchPixels[out] = palette[data[src] & 0xff];
                                    out++;
                                    src++;
                                }
                            }
                            else
                            {
                                int color = palette[data[src++] & 0xff];
                                int run = value;
                                while (run-- > 0)
                                {
                                    scratchPixels[out] = color;
                                    out++;
                                }
                            }
                        }
                        // alpha channel follows the color data, 254 marks a run
                        int pos = 0;
                        while (pos < count)
                        {
                            int alpha = data[src++] & 0xff;
                            if (alpha == 254)
                            {
                                int run = data[src++] & 0xff;
                                int runAlpha = data[src++] & 0xff;
                                while (run-- > 0)
                                {
                                    scratchPixels[pos] = runAlpha << 24 | scratchPixels[pos] & 0xffffff;
                                    pos++;
                                }
                                continue;
                            }
                            scratchPixels[pos] = alpha << 24 | scratchPixels[pos] & 0xffffff;
                            pos++;
                        }
                    }
                }
            }
            decoded = true;
        }
        return decoded;
    }

    private int getFrameModuleCount(int frame)
    {
        return frameModuleCounts[frame] & 0xff;
    }

    private int getModuleType(int module)
    {
        return moduleTypes != null ? (int) moduleTypes[module] : 0;
    }

    private int getModuleWidth(int module)
    {
        return moduleWidths[module] & 0xffff;
    }

    private int getFModuleFlagsOf(int frame, int index)
    {
        return getFModuleFlags(getFModuleIndex(frame, index));
    }

    private int getModuleHeight(int module)
    {
        return moduleHeights[module] & 0xffff;
    }

    private int getFModuleIndex(int frame, int index)
    {
        return frameFirstModule[frame] + index;
    }

    private int getAFrameOffsetX(int aframe)
    {
        return (spriteFlags & 0x40000) != 0 ? (int) aframeOffsetsX[aframe] : (int) aframeOffsetsXBytes[aframe];
    }

    private int getFModuleX(int frame, int index)
    {
        int fmodule = frameFirstModule[frame] + index;
        return fmoduleX[fmodule];
    }

    private int getAFrameOffsetY(int aframe)
    {
        return (spriteFlags & 0x40000) != 0 ? (int) aframeOffsetsY[aframe] : (int) aframeOffsetsYBytes[aframe];
    }

    private int getFModuleY(int frame, int index)
    {
        int fmodule = frameFirstModule[frame] + index;
        return fmoduleY[fmodule];
    }

    static final int getTextWidth()
    {
        return textWidth;
    }

    private Object getPalette(int set, int palette)
    {
        return palette >= 0 && palette < paletteCount && palettes != null && palette < palettes[set].length ? palettes[set][palette] : null;
    }

    static final int getTextHeight()
    {
        return textHeight;
    }

    static void initCacheSlot(int slot, int size)
    {
        cacheCapacity[slot] = size;
        cacheEntries[slot] = new short[size];
        cacheOwners[slot] = new Layer[size];
        for (int k = 0; k < cacheEntries[slot].length; k++)
        {
            cacheEntries[slot][k] = -1;
        }
    }

    private int getFModuleModule(int fmodule)
    {
        getFModuleFlags(fmodule);
        return (spriteFlags & 0x100000) != 0 ? (int) fmoduleIds[fmodule] : fmoduleIdBytes[fmodule] & 0xff;
    }

    private int getFModuleFlags(int fmodule)
    {
        return fmoduleFlags[fmodule] & 0xff;
    }

    private int getSpaceWidth()
    {
        return textScale >= 0 ? spaceWidth * textScale >> 8 : spaceWidth;
    }

    private int getModulePalette(int module)
    {
        return modulePalettes == null ? 0 : (int) modulePalettes[module];
    }

    private int getCharSpacing()
    {
        return textScale >= 0 ? charSpacing * textScale >> 8 : charSpacing;
    }

    private int getModuleDataOffset(int module)
    {
        return moduleDataOffsets != null ? moduleDataOffsets[module] : -1;
    }

    static final void setScreenSize(int width, int height)
    {
        Layer.screenWidth = width;
        Layer.screenHeight = height;
    }

    private int getLineSpacing()
    {
        return textScale >= 0 ? lineSpacing * textScale >> 8 : lineSpacing;
    }

    static void initCacheTables(int count)
    {
        cacheEntries = new short[6][];
        cacheOwners = new Layer[6][];
        cacheCursor = new int[6];
        cacheCapacity = new int[6];
    }

    static void clearCacheSlot(int slot)
    {
        cacheEntries[slot] = null;
        cacheOwners[slot] = null;
        cacheCursor[slot] = 0;
        cacheCapacity[slot] = 0;
    }

    private int[] decodeModulePixels(int module)
    {
        return moduleDataOffsets != null && moduleData != null && decodeModule(getModulePalette(module), moduleData, getModuleDataOffset(module), getModuleWidth(module), getModuleHeight(module)) ? scratchPixels : null;
    }

    private int mapChar(int code)
    {
        short glyph = 0;
        if (charMap != null)
        {
            int bucket = code % charMapSize;
            if (charMap[bucket][0] == code)
            {
                glyph = charMap[bucket][1];
            }
            else
            {
                int k = 2;
                int length = charMap[bucket].length;
                for (; k < length && charMap[bucket][k] != code; k += 2) {}
                if (k >= length)
                {
                    glyph = 1;
                }
                else
                {
                    glyph = charMap[bucket][k + 1];
                }
            }
        }
        return glyph;
    }

    final void setPalette(int palette)
    {
        if (palette < paletteCount && palette >= 0)
        {
            this.currentPalette = palette;
        }
    }

    final void applyAlphaFromLastPalette(int palette)
    {
        copyAlphaMask(palette, paletteCount - 1);
    }

    final int createBlendPalette(int fromPalette, int toPalette, int color, boolean useColor, boolean option)
    {
        int k = 0;
        blendToColor = useColor;
        blendFromPalette = fromPalette;
        blendTarget = useColor ? color : toPalette;
        int newPalette = this.paletteCount;
        int colorCount = paletteSizes[0];
        palettes[0][newPalette] = new int[colorCount];
        if (growCache(newPalette) < 0 && newPalette >= this.paletteCount)
        {
            this.paletteCount = newPalette + 1;
        }
        this.blendPalette = newPalette;
        this.blendLevel = -1;
        setBlendLevel(0);
        cacheModules(this.blendPalette, 0, -1, -1);
        int created = this.blendPalette;
        blendStamps = new byte[moduleCount];
        for (; k < moduleCount; k++)
        {
            blendStamps[k] = (byte) blendLevel;
        }
        return this.blendPalette;
    }

    final String wrapText(String text, int maxWidth)
    {
        String result = "";
        short[] breaks = computeLineBreaks(text, maxWidth, 0);
        short start = 0;
        for (int line = 0; line < breaks[0]; line++)
        {
            if (start != 0 && (start >= text.length() || text.charAt(start) != '\n'))
            {
                result = new StringBuffer().append(result).append("\n").toString();
            }
            result = new StringBuffer().append(result).append(text.substring(start, breaks[(line << 1) + 1])).toString();
            start = breaks[(line << 1) + 1];
        }
        return result;
    }

    final void cacheModules(int palette, int first, int last, int mode)
    {
        ensureCacheSlot(palette);
        if (moduleCount != 0)
        {
            if (last == -1)
            {
                last = moduleCount - 1;
            }
            if ((spriteFlags & 0x1000008) != 0)
            {
                int prevPalette = this.currentPalette;
                this.currentPalette = palette;
                boolean savedVerbose = Layer.verbose;
                for (; first <= last; first++)
                {
                    if (getModuleType(first) == 0)
                    {
                        int w = getModuleWidth(first);
                        int h = getModuleHeight(first);
                        if (w > 0 && h > 0)
                        {
                            int[] pixels = decodeModulePixels(first);
                            if (pixels != null)
                            {
                                if (GLLib.getEffectMode() != 0)
                                {
                                    pixels = GLLib.applyEffect(null, pixels, 0, 0, w, h, 0, hasTransparency, hasAlpha, false);
                                    w = GLLib.effectWidth;
                                    h = GLLib.effectHeight;
                                }
                                storePixels(pixels, w, h, palette, first);
                            }
                        }
                    }
                }
                boolean verboseAfter = Layer.verbose;
                this.currentPalette = prevPalette;
            }
            boolean verboseEnd = Layer.verbose;
        }
    }

    final void getAFrameCollisionRect(int anim, int frame, int rectIndex, int[] out, int flags)
    {
        int aframe = animFirstFrame[anim] + frame;
        int frameId;
        if ((spriteFlags & 0x200000) != 0)
        {
            frameId = aframeIds[aframe];
        }
        else
        {
            frameId = aframeIdBytes[aframe] & 0xff;
        }
        if ((spriteFlags & 0x200000) == 0)
        {
            frameId |= (aframeFlags[aframe] & 0xc0) << 2;
        }
        int mirror = aframeFlags[aframe] & 0xf ^ flags;
        if (this.frameCollisionStart != null && out != null)
        {
            short start = this.frameCollisionStart[frameId];
            int rectCount = this.frameCollisionStart[frameId + 1] - start;
            if (rectCount > 0 && rectIndex < rectCount)
            {
                int k = start + rectIndex << 2;
                if ((spriteFlags & 0x400) != 0)
                {
                    if (this.collisionRects != null)
                    {
                        out[0] = this.collisionRects[k];
                        out[1] = this.collisionRects[k + 1];
                        out[2] = this.collisionRects[k + 2] & 0xffff;
                        out[3] = this.collisionRects[k + 3] & 0xffff;
                    }
                }
                else if (this.collisionRectsBytes != null)
                {
                    out[0] = this.collisionRectsBytes[k];
                    out[1] = this.collisionRectsBytes[k + 1];
                    out[2] = this.collisionRectsBytes[k + 2] & 0xff;
                    out[3] = this.collisionRectsBytes[k + 3] & 0xff;
                }
                if ((mirror & 1) != 0)
                {
                    out[0] = -out[0] - out[2];
                }
                if ((mirror & 2) != 0)
                {
                    out[1] = -out[1] - out[3];
                }
            }
            else
            {
                out[0] = 0;
                out[1] = 0;
                out[2] = 0;
                out[3] = 0;
            }
        }
    }

    final void setModuleRemap(int remap, byte[] data)
    {
        int pos = 0;
        if (moduleRemaps[remap] == null)
        {
            moduleRemaps[remap] = new short[moduleCount];
            for (int k = 0; k < moduleCount; k++)
            {
                moduleRemaps[remap][k] = (short) k;
            }
        }
        if (data != null)
        {
            while (pos < data.length)
            {
                int from = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                int to = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                moduleRemaps[remap][from] = (short) to;
            }
        }
    }

    final void drawAFrame(a.a.b.Graphics g, int anim, int frame, int x, int y, int flags)
    {
        int aframe = animFirstFrame[anim] + frame;
        int frameId;
        if ((spriteFlags & 0x200000) != 0)
        {
            frameId = aframeIds[aframe];
        }
        else
        {
            frameId = aframeIdBytes[aframe] & 0xff;
        }
        int id = (spriteFlags & 0x200000) == 0 ? frameId | (aframeFlags[aframe] & 0xc0) << 2 : frameId;
        int offX = getAFrameOffsetX(aframe);
        int offY = getAFrameOffsetY(aframe);
        int frameFlags = aframeFlags[aframe] & 0xf;
        if ((flags & 1) != 0)
        {
            frameFlags = flipXTable[frameFlags & 7] | frameFlags & ~7;
            offX = -offX;
        }
        if ((flags & 2) != 0)
        {
            frameFlags = flipYTable[frameFlags & 7] | frameFlags & ~7;
            offY = -offY;
        }
        int dx;
        int dy;
        if ((flags & 4) != 0)
        {
            frameFlags = flipRotTable[frameFlags & 7] | frameFlags & ~7;
            dx = -offY;
            dy = offX;
        }
        else
        {
            dx = offX;
            dy = offY;
        }
        if (GLLib.isEffectEnabled(13) && !GLLib.scalesPositions())
        {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            dx = dx * scaleX / 100;
            dy = dy * scaleY / 100;
        }
        drawFrame(g, id, x + dx, y + dy, frameFlags);
    }

    final void drawModuleSized(a.a.b.Graphics g, int module, int x, int y, int flags, int w, int h)
    {
        tmpBounds[0] = w;
        tmpBounds[1] = h;
        drawModule(g, module, x, y, flags, tmpBounds);
    }

    final void drawString(a.a.b.Graphics g, String text, int x, int y, int anchor)
    {
        drawTextLine(g, text, x, y, anchor, true);
    }

    final void drawStringScaled(a.a.b.Graphics g, String text, int x, int y, int anchor, int scale)
    {
        GLLib.enableEffect(13);
        GLLib.setScalePercent(scale);
        textScale = scale * 255 / 100;
        drawTextLine(g, text, x, y, anchor, true);
        GLLib.disableEffect(13);
        textScale = -1;
    }

    final void drawWrappedString(a.a.b.Graphics g, String text, short[] breaks, int x, int y, int firstLine, int lineCount, int anchor)
    {
        short totalLines = breaks[0];
        int spacing = getLineSpacing();
        if (lineCount == -1)
        {
            lineCount = totalLines;
        }
        if (firstLine + lineCount > totalLines)
        {
            lineCount = totalLines - firstLine;
        }
        int lineStep = getLineHeight() + spacing;
        if ((anchor & 0x20) != 0)
        {
            y -= (lineCount - 1) * lineStep;
        }
        else if ((anchor & 2) != 0)
        {
            y -= (lineCount - 1) * lineStep >> 1;
        }
        savedPalette = currentPalette;
        boolean boldState = this.bold;
        boolean underlineState = this.underline;
        int clipY = GLLib.getClipY(g);
        int clipBottom = GLLib.getClipHeight(g) + clipY;
        int minY = clipY - lineStep;
        int maxY = clipBottom + lineStep;
        int drawn = 0;
        for (; firstLine < totalLines && drawn <= lineCount - 1; firstLine++, drawn++)
        {
            textStart = firstLine > 0 ? getLineEnd(breaks, firstLine - 1) : 0;
            textEnd = getLineEnd(breaks, firstLine);
            if (textStart < text.length() && text.charAt(textStart) == '\n')
            {
                textStart++;
            }
            int lineY = y + drawn * lineStep;
            if (lineY >= minY)
            {
                if (lineY > maxY)
                {
                    break;
                }
                int lineX;
                if ((anchor & 0x2b) != 0)
                {
                    if (textScale >= 0)
                    {
                        if ((anchor & 8) != 0)
                        {
                            lineX = x - (getLineWidth(breaks, firstLine) * textScale >> 8);
                        }
                        else if ((anchor & 1) != 0)
                        {
                            lineX = x - (getLineWidth(breaks, firstLine) * textScale >> 9);
                        }
                        else
                        {
                            lineX = x;
                        }
                    }
                    else if ((anchor & 8) != 0)
                    {
                        lineX = x - getLineWidth(breaks, firstLine);
                    }
                    else if ((anchor & 1) != 0)
                    {
                        lineX = x - (getLineWidth(breaks, firstLine) >> 1);
                    }
                    else
                    {
                        lineX = x;
                    }
                    if ((anchor & 0x20) != 0)
                    {
                        lineY -= getLineSpacing();
                    }
                    else if ((anchor & 2) != 0)
                    {
                        lineY -= getLineSpacing() >> 1;
                    }
                }
                else
                {
                    lineX = x;
                }
                drawTextLine(g, text, lineX, lineY, 0, false);
            }
        }
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        currentPalette = savedPalette;
    }

    final void shareCache(Layer other)
    {
        Object[][] shared;
        if ((other.cacheFlags & 1) != 0)
        {
            shared = other.cachedPixels;
        }
        else
        {
            shared = other.cachedImages;
        }
        if ((cacheFlags & 1) != 0)
        {
            this.cachedPixels = (int[][][]) shared;
        }
        else
        {
            cachedImages = (ImageHolder[][]) shared;
        }
    }

    final void enableRawCache(boolean enabled)
    {
        cacheFlags = enabled ? cacheFlags | 1 : cacheFlags & ~1;
    }

    final void load(byte[] data, int mode)
    {
        if (data != null)
        {
            try
            {
                boolean savedVerbose = Layer.verbose;
                spriteFlags = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 24);
                int countLow = data[6] & 0xff;
                int pos = 8;
                moduleCount = (short) (((data[7] & 0xff) << 8) + countLow);
                if (moduleCount > 0)
                {
                    if ((spriteFlags & 0x20) != 0)
                    {
                        this.moduleX = new short[moduleCount];
                        this.moduleY = new short[moduleCount];
                    }
                    this.moduleWidths = new short[moduleCount];
                    this.moduleHeights = new short[moduleCount];
                    if ((spriteFlags & 4) != 0)
                    {
                        modulePalettes = new byte[moduleCount];
                    }
                    int hasColor = 0;
                    int hasPosition = 0;
                    int hasSize = 0;
                    short[][] shapes = null;
                    int shapeDataSize = 0;
                    int shapeCount = 0;
                    pos = 8;
                    for (int m = 0; m < moduleCount; m++)
                    {
                        int hasArc;
                        int hasGradient;
                        int hasTriangle;
                        // the first byte selects the module type
                        if ((data[pos] & 0xff) == 0)
                        {
                            pos++;
                            if ((spriteFlags & 4) != 0)
                            {
                                modulePalettes[m] = data[pos];
                                hasColor = 0;
                                hasSize = 1;
                                hasArc = 0;
                                hasGradient = 0;
                                pos++;
                                hasPosition = 1;
                                hasTriangle = 0;
                            }
                            else
                            {
                                hasPosition = 1;
                                hasTriangle = 0;
                                hasGradient = 0;
                                hasColor = 0;
                                hasSize = 1;
                                hasArc = 0;
                            }
                        }
                        else if ((data[pos] & 0xff) == 255)
                        {
                            ensureShapeBuffers(moduleCount);
                            moduleTypes[m] = 1;
                            hasColor = 1;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasPosition = 0;
                            hasTriangle = 0;
                        }
                        else if ((data[pos] & 0xff) == 254)
                        {
                            ensureShapeBuffers(moduleCount);
                            moduleTypes[m] = 2;
                            hasColor = 1;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasPosition = 0;
                            hasTriangle = 0;
                        }
                        else if ((data[pos] & 0xff) == 253)
                        {
                            ensureShapeBuffers(moduleCount);
                            moduleTypes[m] = 5;
                            hasColor = 0;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasPosition = 0;
                            hasTriangle = 0;
                        }
                        else if ((data[pos] & 0xff) == 252)
                        {
                            ensureShapeBuffers(moduleCount);
                            moduleTypes[m] = 3;
                            hasArc = 1;
                            hasColor = 1;
                            hasSize = 1;
                            hasGradient = 0;
                            pos++;
                            hasPosition = 0;
                            hasTriangle = 0;
                        }
                        else if ((data[pos] & 0xff) == 251)
                        {
                            ensureShapeBuffers(moduleCount);
                            moduleTypes[m] = 4;
                            hasArc = 1;
                            hasColor = 1;
                            hasSize = 1;
                            hasGradient = 0;
                            pos++;
                            hasPosition = 0;
                            hasTriangle = 0;
                        }
                        else if ((data[pos] & 0xff) == 250)
                        {
                            ensureShapeBuffers(moduleCount);
                            moduleTypes[m] = 6;
                            hasColor = 1;
                            hasSize = 0;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasPosition = 0;
                            hasTriangle = 1;
                        }
                        else if ((data[pos] & 0xff) == 249)
                        {
                            ensureShapeBuffers(moduleCount);
                            moduleTypes[m] = 7;
                            hasColor = 1;
                            hasSize = 0;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasPosition = 0;
                            hasTriangle = 1;
                        }
                        else if ((data[pos] & 0xff) == 248)
                        {
                            ensureShapeBuffers(moduleCount);
                            moduleTypes[m] = 8;
                            hasColor = 1;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 0;
                            pos++;
                            hasPosition = 0;
                            hasTriangle = 0;
                        }
                        else if ((data[pos] & 0xff) == 247)
                        {
                            ensureShapeBuffers(moduleCount);
                            moduleTypes[m] = 9;
                            hasColor = 1;
                            hasSize = 1;
                            hasArc = 0;
                            hasGradient = 1;
                            pos++;
                            hasPosition = 0;
                            hasTriangle = 0;
                        }
                        else
                        {
                            hasTriangle = 0;
                            hasGradient = 0;
                            hasArc = 0;
                        }
                        if (hasColor != 0)
                        {
                            int[] colors = this.moduleColors;
                            colors[m] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                        }
                        if (hasGradient != 0)
                        {
                            if (shapes == null)
                            {
                                shapes = new short[moduleCount][];
                            }
                            short[] shape = new short[3];
                            int value = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                            shape[0] = (short) value;
                            shape[1] = (short) (value >> 16);
                            shape[2] = (short) data[pos];
                            shapes[m] = shape;
                            shapeCount++;
                            shapeDataSize += 3;
                            pos++;
                        }
                        if (hasPosition != 0 && (spriteFlags & 0x20) != 0)
                        {
                            this.moduleX[m] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            this.moduleY[m] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                        if (hasSize != 0)
                        {
                            if ((spriteFlags & 0x10) == 0)
                            {
                                this.moduleWidths[m] = (short) (data[pos++] & 0xff);
                                this.moduleHeights[m] = (short) (data[pos++] & 0xff);
                            }
                            else
                            {
                                this.moduleWidths[m] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                this.moduleHeights[m] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            }
                        }
                        if (hasArc != 0)
                        {
                            if (shapes == null)
                            {
                                shapes = new short[moduleCount][];
                            }
                            short[] shape = new short[2];
                            shape[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            shape[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            shapes[m] = shape;
                            shapeCount++;
                            shapeDataSize += 2;
                        }
                        if (hasTriangle != 0)
                        {
                            if (shapes == null)
                            {
                                shapes = new short[moduleCount][];
                            }
                            short[] shape = new short[4];
                            shape[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            shape[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            shape[2] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            shape[3] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            shapes[m] = shape;
                            shapeCount++;
                            shapeDataSize += 4;
                        }
                    }
                    if (shapeCount > 0)
                    {
                        shapeData = new short[shapeDataSize];
                        shapeIndex = new short[shapeCount << 1];
                        int entry = 0;
                        int dataPos = 0;
                        for (short m = 0; m < moduleCount; m++)
                        {
                            int size;
                            if (moduleTypes[m] != 3 && moduleTypes[m] != 4)
                            {
                                if (moduleTypes[m] != 6 && moduleTypes[m] != 7)
                                {
                                    if (moduleTypes[m] == 9)
                                    {
                                        size = 3;
                                    }
                                    else
                                    {
                                        size = -1;
                                    }
                                }
                                else
                                {
                                    size = 4;
                                }
                            }
                            else
                            {
                                size = 2;
                            }
                            if (size > 0)
                            {
                                shapeIndex[entry << 1] = m;
                                shapeIndex[(entry << 1) + 1] = (short) dataPos;
                                for (int k = 0; k < size; k++)
                                {
                                    shapeData[dataPos] = shapes[m][k];
                                    dataPos++;
                                    dataPos = (short) dataPos;
                                }
                                shapes[m] = null;
                                entry++;
                            }
                        }
                    }
                }
                short fmoduleCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (fmoduleCount > 0)
                {
                    if ((spriteFlags & 0x100000) != 0)
                    {
                        this.fmoduleIds = new short[fmoduleCount];
                    }
                    else
                    {
                        fmoduleIdBytes = new byte[fmoduleCount];
                    }
                    this.fmoduleX = new short[fmoduleCount];
                    this.fmoduleY = new short[fmoduleCount];
                    fmoduleFlags = new byte[fmoduleCount];
                    if ((spriteFlags & 0x4000) != 0)
                    {
                        this.fmodulePalettes = new byte[fmoduleCount];
                    }
                    int k = 0;
                    while (k < fmoduleCount)
                    {
                        if ((spriteFlags & 0x100000) != 0)
                        {
                            this.fmoduleIds[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                        else
                        {
                            fmoduleIdBytes[k] = data[pos];
                            pos++;
                        }
                        if ((spriteFlags & 0x400) != 0)
                        {
                            this.fmoduleX[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            this.fmoduleY[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                        else
                        {
                            this.fmoduleX[k] = (short) data[pos++];
                            this.fmoduleY[k] = (short) data[pos++];
                        }
                        if ((spriteFlags & 0x4000) != 0)
                        {
                            this.fmodulePalettes[k] = data[pos++];
                        }
                        fmoduleFlags[k] = data[pos];
                        k++;
                        pos++;
                    }
                }
                if ((spriteFlags & 0x8000) != 0)
                {
                    short rectCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    if ((spriteFlags & 0x400) == 0)
                    {
                        collisionRectsBytes = new byte[rectCount << 2];
                        System.arraycopy(data, pos, collisionRectsBytes, 0, rectCount << 2);
                        pos += rectCount << 2;
                    }
                    else
                    {
                        this.collisionRects = new short[rectCount << 2];
                        short[] rects = this.collisionRects;
                        int total = rectCount << 2;
                        for (int k = 0; k < total; k++)
                        {
                            rects[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                    }
                }
                short frameCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (frameCount > 0)
                {
                    this.frameModuleCounts = new byte[frameCount];
                    this.frameFirstModule = new short[frameCount];
                    if ((spriteFlags & 0x8000) != 0)
                    {
                        frameCollisionStart = new short[frameCount + 1];
                    }
                    short rectTotal = 0;
                    for (int k = 0; k < frameCount; k++)
                    {
                        this.frameModuleCounts[k] = data[pos++];
                        this.frameFirstModule[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        if ((spriteFlags & 0x8000) != 0 && (spriteFlags & 0x8000) != 0)
                        {
                            frameCollisionStart[k] = rectTotal;
                            rectTotal += data[pos];
                            pos++;
                        }
                    }
                    if ((spriteFlags & 0x8000) != 0)
                    {
                        frameCollisionStart[frameCollisionStart.length - 1] = rectTotal;
                    }
                    if ((spriteFlags & 0x1000) == 0)
                    {
                        int total = frameCount << 2;
                        if ((spriteFlags & 0x400) == 0)
                        {
                            this.frameRectsBytes = new byte[total];
                            int k = 0;
                            while (k < total)
                            {
                                this.frameRectsBytes[k] = data[pos];
                                k++;
                                pos++;
                            }
                        }
                        else
                        {
                            this.frameRects = new short[total];
                            int k = 0;
                            while (k < total)
                            {
                                this.frameRects[k] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                k++;
                                pos += 2;
                            }
                        }
                    }
                }
                short aframeCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (aframeCount > 0)
                {
                    if ((spriteFlags & 0x200000) != 0)
                    {
                        this.aframeIds = new short[aframeCount];
                    }
                    else
                    {
                        aframeIdBytes = new byte[aframeCount];
                    }
                    this.aframeTimes = new byte[aframeCount];
                    if ((spriteFlags & 0x40000) != 0)
                    {
                        this.aframeOffsetsX = new short[aframeCount];
                        this.aframeOffsetsY = new short[aframeCount];
                    }
                    else
                    {
                        this.aframeOffsetsXBytes = new byte[aframeCount];
                        this.aframeOffsetsYBytes = new byte[aframeCount];
                    }
                    aframeFlags = new byte[aframeCount];
                    int k = 0;
                    while (k < aframeCount)
                    {
                        if ((spriteFlags & 0x200000) != 0)
                        {
                            this.aframeIds[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                        else
                        {
                            aframeIdBytes[k] = data[pos];
                            pos++;
                        }
                        this.aframeTimes[k] = data[pos++];
                        if ((spriteFlags & 0x40000) != 0)
                        {
                            this.aframeOffsetsX[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            this.aframeOffsetsY[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                        else
                        {
                            this.aframeOffsetsXBytes[k] = data[pos++];
                            this.aframeOffsetsYBytes[k] = data[pos++];
                        }
                        aframeFlags[k] = data[pos];
                        k++;
                        pos++;
                    }
                }
                short animCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (animCount > 0)
                {
                    this.animFrameCounts = new byte[animCount];
                    this.animFirstFrame = new short[animCount];
                    int k = 0;
                    while (k < animCount)
                    {
                        this.animFrameCounts[k] = data[pos++];
                        this.animFirstFrame[k] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        k++;
                        pos += 2;
                    }
                }
                if (moduleCount <= 0)
                {
                    boolean verboseAfter = Layer.verbose;
                }
                else
                {
                    if ((spriteFlags & 0x1000000) != 0 && (spriteFlags & 0x1000000) != 0 && pos < data.length)
                    {
                        short format = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        byte setCount;
                        if ((spriteFlags & 0x40000000) != 0)
                        {
                            setCount = (byte) data[pos];
                            pos++;
                        }
                        else
                        {
                            setCount = 1;
                        }
                        if (paletteSizes == null)
                        {
                            paletteSizes = new int[setCount];
                        }
                        for (int set = 0; set < setCount; set++)
                        {
                            int palCount = data[pos++] & 0xff;
                            int prevCount = this.paletteCount;
                            this.paletteCount = palCount;
                            int colors = data[pos++] & 0xff;
                            if (colors == 0)
                            {
                                colors = 256;
                            }
                            paletteSizes[set] = colors;
                            allocPalettes(setCount);
                            pos = decodePalettes(pos, data, format, colors, set);
                        }
                        pixelFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        if (pixelFormat == -23978 || pixelFormat == -23198)
                        {
                            hasTransparency = true;
                            hasAlpha = true;
                        }
                        if (pixelFormat == 25840 || pixelFormat == -22976)
                        {
                            if (indexMasks == null)
                            {
                                indexMasks = new int[setCount];
                                indexShifts = new int[setCount];
                            }
                            for (int set = 0; set < setCount; set++)
                            {
                                int bits = paletteSizes[set] - 1;
                                indexMasks[set] = 1;
                                indexShifts[set] = 0;
                                while (bits != 0)
                                {
                                    bits >>= 1;
                                    indexMasks[set] <<= 1;
                                    indexShifts[set]++;
                                }
                                indexMasks[set]--;
                            }
                        }
                        if (moduleCount > 0)
                        {
                            moduleDataOffsets = new int[moduleCount];
                            int m = 0;
                            int total = 0;
                            int scan = pos;
                            while (m < moduleCount)
                            {
                                int size;
                                if ((spriteFlags & 0x80) != 0)
                                {
                                    size = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8) + ((data[scan++] & 0xff) << 16) + ((data[scan++] & 0xff) << 24);
                                }
                                else
                                {
                                    size = (short) ((data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8));
                                }
                                moduleDataOffsets[m] = total;
                                total += size;
                                m++;
                                scan += size;
                            }
                            moduleData = new byte[total];
                            int k = 0;
                            while (k < moduleCount)
                            {
                                int size;
                                if ((spriteFlags & 0x80) != 0)
                                {
                                    size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                                }
                                else
                                {
                                    size = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                }
                                System.arraycopy(data, pos, moduleData, getModuleDataOffset(k), size);
                                k++;
                                pos += size;
                            }
                        }
                    }
                    int paletteTotal = this.paletteCount;
                    currentRemap = -1;
                    moduleRemaps = new short[16][];
                    if ((spriteFlags & 0x1000) != 0)
                    {
                        int frames = getFrameCount();
                        if (frames > 0)
                        {
                            if ((spriteFlags & 0x400) == 0 && (cacheFlags & 4) == 0)
                            {
                                this.frameRectsBytes = new byte[frames << 2];
                                int f = 0;
                                int k = 0;
                                while (f < frames)
                                {
                                    getFrameBounds(tmpBounds, f, 0, 0, 0);
                                    this.frameRectsBytes[k++] = (byte) tmpBounds[0];
                                    this.frameRectsBytes[k++] = (byte) tmpBounds[1];
                                    this.frameRectsBytes[k++] = (byte) (tmpBounds[2] - tmpBounds[0]);
                                    this.frameRectsBytes[k++] = (byte) (tmpBounds[3] - tmpBounds[1]);
                                    f++;
                                }
                            }
                            else
                            {
                                this.frameRects = new short[frames << 2];
                                int f = 0;
                                int k = 0;
                                while (f < frames)
                                {
                                    getFrameBounds(tmpBounds, f, 0, 0, 0);
                                    this.frameRects[k++] = (short) tmpBounds[0];
                                    this.frameRects[k++] = (short) tmpBounds[1];
                                    this.frameRects[k++] = (short) (tmpBounds[2] - tmpBounds[0]);
                                    this.frameRects[k++] = (short) (tmpBounds[3] - tmpBounds[1]);
                                    f++;
                                }
                            }
                        }
                    }
                    else if ((cacheFlags & 4) != 0)
                    {
                        cacheFlags &= ~4;
                    }
                    boolean verboseAfter = Layer.verbose;
                }
            }
            catch (Exception e) {}
        }
    }

    final void getFrameBounds(int[] out, int frame, int x, int y, int flags)
    {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        measureMode = 1;
        drawFrame((a.a.b.Graphics) null, frame, x, y, flags);
        measureMode = 0;
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    final void getAFrameBounds(int[] out, int anim, int frame, int x, int y, int flags)
    {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        measureMode = 1;
        drawAFrame((a.a.b.Graphics) null, anim, frame, x, y, flags);
        measureMode = 0;
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    final void setCharMap(short[] data)
    {
        charMapSize = data[0];
        charMap = new short[charMapSize][];
        int pos = 1;
        for (int k = 0; k < charMapSize; k++)
        {
            charMap[k] = new short[2];
            charMap[k][0] = data[pos++];
            charMap[k][1] = data[pos++];
        }
        while (pos < data.length)
        {
            short bucket = data[pos++];
            short extra = data[pos++];
            short[] entries = new short[(extra << 1) + 2];
            entries[0] = charMap[bucket][0];
            entries[1] = charMap[bucket][1];
            for (int k = 0; k < extra; k++)
            {
                entries[(k << 1) + 2] = data[pos++];
                entries[(k << 1) + 3] = data[pos++];
            }
            charMap[bucket] = entries;
        }
        textOffsetY = -getFModuleY(0, 0);
        lineSpacing = getFModuleY(0, 1) + textOffsetY;
        computeLineHeight();
        spaceWidth = getFModuleX(mapChar(32), 0);
    }

    final int[] getMarkerPositions(int frame, int module, int[] out)
    {
        int pos = 0;
        int count = countMarkers(frame, module);
        if (count > 0)
        {
            int needed = count << 1;
            if (out == null || out.length < needed)
            {
                out = new int[needed];
            }
            int fmodules = getFrameModuleCount(frame);
            for (int k = 0; k < fmodules; k++)
            {
                int id = getFrameModuleId(frame, k);
                if ((getFModuleFlagsOf(frame, k) & 0x10) == 0 && getModuleType(id) == 5 && (module == -1 || module == id))
                {
                    out[pos] = getFModuleX(frame, k);
                    out[pos + 1] = getFModuleY(frame, k);
                    pos += 2;
                }
            }
        }
        else
        {
            out = null;
        }
        return out;
    }

    // Returns the shared break table: [0] holds the line count, then end index and width per line.
    final short[] computeLineBreaks(String text, int maxWidth, int mode)
    {
        if (Layer.lineBreaks == null)
        {
            Layer.lineBreaks = new short[800];
        }
        int length = text.length();
        short lineWidth = 0;
        short out = 1;
        int lastBreak = 0;
        boolean boldAtBreak = this.bold;
        boolean underlineAtBreak = this.underline;
        int paletteAtBreak = this.currentPalette;
        int hadSpace = 0;
        short wordWidth = 0;
        boolean boldNow = this.bold;
        boolean underlineNow = this.underline;
        int paletteNow = this.currentPalette;
        for (int k = 0; k < length; k++)
        {
            char c = text.charAt(k);
            if (c != ' ' && c != separatorChar)
            {
                if (c == '\\')
                {
                    k++;
                    boldNow = text.charAt(k) == '^' ? !boldNow : boldNow;
                }
                else if (c == '\n')
                {
                    short[] breaks = Layer.lineBreaks;
                    short next = (short) (out + 1);
                    breaks[out] = (short) k;
                    Layer.lineBreaks[next] = lineWidth;
                    lineWidth = 0;
                    wordWidth = 0;
                    out = (short) (next + 1);
                }
                else
                {
                    int glyph;
                    if (c < ' ')
                    {
                        if (c == '\u0001')
                        {
                            k++;
                            continue;
                        }
                        if (c != '\u0002')
                        {
                            continue;
                        }
                        k++;
                        glyph = text.charAt(k);
                    }
                    else
                    {
                        glyph = mapChar(c);
                    }
                    if (glyph > getFrameCount())
                    {
                        glyph = 0;
                    }
                    int advance = getCharWidth(glyph) + getCharSpacing();
                    if (boldNow)
                    {
                        advance++;
                    }
                    wordWidth = (short) ((short) advance + wordWidth);
                    lineWidth = (short) ((short) advance + lineWidth);
                    if (lineWidth > maxWidth)
                    {
                        int noSpace;
                        if (hadSpace == 0)
                        {
                            noSpace = 1;
                        }
                        else
                        {
                            noSpace = 0;
                        }
                        if (noSpace != 0)
                        {
                            k = (short) (k - 1);
                            lineWidth -= (short) advance;
                        }
                        else
                        {
                            k = lastBreak;
                        }
                        for (int b = k; b >= 0 && (text.charAt(b) == ' ' || text.charAt(b) == separatorChar); b--)
                        {
                            if (text.charAt(b) == ' ')
                            {
                                lineWidth -= (short) getSpaceWidth();
                            }
                        }
                        if (noSpace != 0)
                        {
                            wordWidth = 0;
                        }
                        else
                        {
                            boldNow = boldAtBreak;
                        }
                        short[] breaks = Layer.lineBreaks;
                        short next = (short) (out + 1);
                        breaks[out] = (short) (k + 1);
                        Layer.lineBreaks[next] = (short) (lineWidth - wordWidth);
                        boldAtBreak = boldNow;
                        lineWidth = 0;
                        out = (short) (next + 1);
                        lastBreak = k;
                        hadSpace = 0;
                    }
                }
            }
            else
            {
                if (c == ' ')
                {
                    lineWidth = (short) ((short) getSpaceWidth() + lineWidth);
                }
                short spacePos = (short) k;
                hadSpace = 1;
                wordWidth = 0;
                if (lineWidth > maxWidth)
                {
                    for (int b = spacePos; b >= 0 && (text.charAt(b) == ' ' || text.charAt(b) == separatorChar); b--)
                    {
                        if (text.charAt(b) == ' ')
                        {
                            lineWidth -= (short) getSpaceWidth();
                        }
                    }
                    for (; spacePos < length && (text.charAt(spacePos) == ' ' || text.charAt(spacePos) == separatorChar); spacePos++) {}
                    k = (short) (spacePos - 1);
                    short[] breaks = Layer.lineBreaks;
                    short next = (short) (out + 1);
                    breaks[out] = (short) (k + 1);
                    Layer.lineBreaks[next] = (short) lineWidth;
                    out = (short) (next + 1);
                    lineWidth = 0;
                    hadSpace = 0;
                    boldAtBreak = boldNow;
                    lastBreak = k;
                }
                else
                {
                    lastBreak = spacePos;
                    boldAtBreak = boldNow;
                }
            }
        }
        short[] breaks = Layer.lineBreaks;
        short next = (short) (out + 1);
        breaks[out] = (short) length;
        Layer.lineBreaks[next] = lineWidth;
        Layer.lineBreaks[0] = (short) ((short) (next + 1) / 2);
        return Layer.lineBreaks;
    }

    final int getAFrameTime(int anim, int frame)
    {
        return aframeTimes[animFirstFrame[anim] + frame] & 0xff;
    }

    final void drawFrame(a.a.b.Graphics g, int frame, int x, int y, int flags)
    {
        drawFrameImpl(g, frame, x, y, flags);
    }

    final void drawFrameScaled(a.a.b.Graphics g, int frame, int x, int y, int flags, int scale)
    {
        GLLib.enableEffect(13);
        GLLib.setScalePercent(scale);
        drawFrame(g, frame, x, y, flags);
        GLLib.disableEffect(13);
    }

    final void drawStringCentered(a.a.b.Graphics g, String text, int x, int y, int anchor)
    {
        int length = text.length();
        int slots = 2;
        for (int k = 0; k < length; k++)
        {
            if (text.charAt(k) == '\n')
            {
                slots++;
            }
        }
        int[] lineStarts = new int[slots];
        int k = 0;
        int lines = 0;
        lineStarts[0] = -1;
        for (; k < length; k++)
        {
            if (text.charAt(k) == '\n')
            {
                lines++;
                lineStarts[lines] = k;
            }
        }
        int lineCount = lines + 1;
        lineStarts[lineCount] = length;
        int lineStep = getLineHeight() + getLineSpacing();
        int top = y - ((lineCount - 1) * lineStep >> 1);
        for (int line = 0; line < lineCount; line++)
        {
            textStart = lineStarts[line] + 1;
            textEnd = lineStarts[line + 1];
            drawTextLine(g, text, x, top + line * lineStep, 3, false);
        }
        textStart = -1;
        textEnd = -1;
    }

    final void getAFrameBoundsDefault(int[] out, int anim, int frame, int x, int y, int flags)
    {
        getAFrameBounds(out, anim, frame, x, y, 0);
    }

    final int getAFrameFlags(int anim, int frame)
    {
        return aframeFlags[animFirstFrame[anim] + frame] & 0xf;
    }

    final void setRemap(int remap)
    {
        this.currentRemap = remap;
    }

    final void drawFrameImpl(a.a.b.Graphics g, int frame, int x, int y, int flags)
    {
        int count = getFrameModuleCount(frame);
        if (count > 0)
        {
            for (int k = 0; k < count; k++)
            {
                int fmodule = getFModuleIndex(frame, k);
                int fmFlags = getFModuleFlags(fmodule);
                int id = getFModuleModule(fmodule);
                if ((spriteFlags & 0x4000) != 0 && (cacheFlags & 0x10) == 0)
                {
                    currentPalette = fmodulePalettes[fmodule] & 0xff;
                }
                int w = 0;
                int h = 0;
                int module;
                if ((fmFlags & 0x10) == 0 && currentRemap >= 0)
                {
                    module = moduleRemaps[currentRemap][id];
                }
                else
                {
                    module = id;
                }
                if ((fmFlags & 0x10) == 0)
                {
                    w = getModuleWidth(module);
                    h = getModuleHeight(module);
                }
                int offX = fmoduleX[fmodule] + 0;
                int offY = fmoduleY[fmodule] + 0;
                int sizeY;
                int sizeX;
                if ((fmFlags & 4) != 0)
                {
                    sizeY = w;
                    sizeX = h;
                }
                else
                {
                    sizeY = h;
                    sizeX = w;
                }
                if ((flags & 1) != 0)
                {
                    fmFlags = fmFlags & ~7 | flipXTable[fmFlags & 7];
                    offX = -offX - sizeX;
                }
                if ((flags & 2) != 0)
                {
                    fmFlags = fmFlags & ~7 | flipYTable[fmFlags & 7];
                    offY = -offY - sizeY;
                }
                int dx;
                int dy;
                if ((flags & 4) != 0)
                {
                    fmFlags = fmFlags & ~7 | flipRotTable[fmFlags & 7];
                    dx = -offY - sizeY;
                    dy = offX;
                }
                else
                {
                    dx = offX;
                    dy = offY;
                }
                if (GLLib.isEffectEnabled(13) && measureMode != 1 && !GLLib.scalesPositions())
                {
                    int scaleX = GLLib.getScaleX();
                    int scaleY = GLLib.getScaleY();
                    if (GLLib.getRotation() % 360 != 0)
                    {
                        GLLib.setPivotX(-dx);
                        GLLib.setPivotY(-dy);
                    }
                    dx = dx * scaleX / 100;
                    dy = dy * scaleY / 100;
                }
                int drawX = x + dx;
                int drawY = y + dy;
                if ((fmFlags & 0x10) != 0)
                {
                    drawFrame(g, module, drawX, drawY, fmFlags & 0xf);
                }
                else
                {
                    drawModuleSized(g, id, drawX, drawY, fmFlags & 0xf, w, h);
                }
            }
        }
    }

    // Tile sets with no frames draw each tile as a module at the tile size (mode 0), others as frames.
    final int getRenderMode()
    {
        return getFrameCount() == 0 ? 0 : 1;
    }

    // Decodes and caches the image modules of a frame in the given palette ahead of drawing it.
    final void prepareFrame(int frame, int palette)
    {
        for (int k = getFrameModuleCount(frame) - 1; k >= 0; k--)
        {
            if ((getFModuleFlagsOf(frame, k) & 0x10) == 0)
            {
                cacheModules(palette, getFrameModuleId(frame, k), getFrameModuleId(frame, k), -1);
            }
        }
    }

    final int getAFrameCount(int anim)
    {
        return animFrameCounts[anim] & 0xff;
    }

    final int getAFrameX(int anim, int frame)
    {
        return getAFrameOffsetX(animFirstFrame[anim] + frame);
    }

    final void measureString(String text)
    {
        measureText(text, null);
    }

    final int getAFrameY(int anim, int frame)
    {
        return getAFrameOffsetY(animFirstFrame[anim] + frame);
    }

    final int getFrameModuleId(int frame, int index)
    {
        return getFModuleModule(getFModuleIndex(frame, index));
    }

    final void releaseBuffers()
    {
        int k = 0;
        moduleY = null;
        moduleX = null;
        moduleWidths = null;
        moduleHeights = null;
        fmoduleIds = null;
        fmoduleIdBytes = null;
        frameModuleCounts = null;
        aframeIds = null;
        aframeIdBytes = null;
        animFrameCounts = null;
        frameFirstModule = null;
        frameRectsBytes = null;
        frameRects = null;
        extraFrameBytes = null;
        extraFrameShorts = null;
        collisionRectsBytes = null;
        collisionRects = null;
        frameCollisionStart = null;
        extraFrameFlags = null;
        animFirstFrame = null;
        extraAnimBytes = null;
        if (moduleRemaps != null)
        {
            for (int m = 0; m < moduleRemaps.length; m++)
            {
                moduleRemaps[m] = null;
            }
            moduleRemaps = null;
        }
        if (extraBytes != null)
        {
            for (int m = 0; m < extraBytes.length; m++)
            {
                extraBytes[m] = null;
            }
            extraBytes = null;
        }
        if (extraRemaps != null)
        {
            for (int m = 0; m < extraRemaps.length; m++)
            {
                extraRemaps[m] = null;
            }
            extraRemaps = null;
        }
        if (palettes != null)
        {
            for (int m = 0; m < palettes.length; m++)
            {
                palettes[m] = null;
            }
            palettes = null;
        }
        if ((cacheFlags & 1) != 0)
        {
            if (cachedPixels != null)
            {
                for (int p = 0; p < cachedPixels.length; p++)
                {
                    if (cachedPixels[p] != null)
                    {
                        for (int m = 0; m < cachedPixels[p].length; m++)
                        {
                            cachedPixels[p][m] = null;
                        }
                        cachedPixels[p] = null;
                    }
                }
                cachedPixels = null;
            }
        }
        else if (cachedImages != null)
        {
            for (int p = 0; p < cachedImages.length; p++)
            {
                cachedImages[p] = null;
            }
            cachedImages = null;
        }
        if (indexedModules != null)
        {
            for (; k < indexedModules.length; k++)
            {
                indexedModules[k] = null;
            }
            indexedModules = null;
        }
    }

    final void clearCaches()
    {
        rawData = null;
        palettes = null;
        moduleData = null;
        moduleDataOffsets = null;
        boolean savedVerbose = Layer.verbose;
    }

    final int getAnimCount()
    {
        return animFrameCounts == null ? 0 : animFrameCounts.length;
    }

    final int getFrameCount()
    {
        return frameModuleCounts == null ? 0 : frameModuleCounts.length;
    }

    final int getPaletteCount()
    {
        return paletteCount;
    }

    final int getBlendLevel()
    {
        return blendLevel;
    }

    final int getFrameWidth(int frame)
    {
        return (spriteFlags & 0x400) == 0 && (cacheFlags & 4) == 0 ? frameRectsBytes[(frame << 2) + 2] & 0xff : frameRects[(frame << 2) + 2] & 0xffff;
    }

    final int getAFrameId(int anim, int frame)
    {
        int aframe = animFirstFrame[anim] + frame;
        int frameId;
        if ((spriteFlags & 0x200000) != 0)
        {
            frameId = aframeIds[aframe];
        }
        else
        {
            frameId = aframeIdBytes[aframe] & 0xff;
        }
        return (spriteFlags & 0x200000) == 0 ? frameId | (aframeFlags[aframe] & 0xc0) << 2 : frameId;
    }

    final int getFrameHeight(int frame)
    {
        return (spriteFlags & 0x400) == 0 && (cacheFlags & 4) == 0 ? frameRectsBytes[(frame << 2) + 3] & 0xff : frameRects[(frame << 2) + 3] & 0xffff;
    }

    final int getFrameX(int frame)
    {
        return (spriteFlags & 0x400) == 0 && (cacheFlags & 4) == 0 ? (int) frameRectsBytes[frame << 2] : (int) frameRects[frame << 2];
    }

    final int countMarkers(int frame, int module)
    {
        int count = 0;
        int fmodules = getFrameModuleCount(frame);
        for (int k = 0; k < fmodules; k++)
        {
            int id = getFrameModuleId(frame, k);
            if ((getFModuleFlagsOf(frame, k) & 0x10) == 0 && getModuleType(id) == 5 && (module == -1 || module == id))
            {
                count++;
            }
        }
        return count;
    }

    final int getLineHeight()
    {
        return textScale >= 0 ? lineHeight * textScale >> 8 : lineHeight;
    }

    final int getFrameY(int frame)
    {
        return (spriteFlags & 0x400) == 0 && (cacheFlags & 4) == 0 ? (int) frameRectsBytes[(frame << 2) + 1] : (int) frameRects[(frame << 2) + 1];
    }

    final void computeLineHeight()
    {
        lineHeight = getFModuleY(0, 2) - getFModuleY(0, 1);
    }

    final void setPaletteAlpha(int palette, int level)
    {
        boolean transparent = this.hasTransparency;
        boolean alpha = this.hasAlpha;
        int[] colors = (int[]) getPalette(0, palette);
        int length = colors.length;
        if (alpha)
        {
            for (int k = length - 1; k >= 0; k--)
            {
                colors[k] = ((colors[k] >>> 24) * level >> 8 & 0xff) << 24 | colors[k] & 0xffffff;
            }
        }
        else if (transparent)
        {
            int alphaBits = (level & 0xff) << 24;
            for (int k = length - 1; k >= 0; k--)
            {
                if ((colors[k] & 0xffffff) != 16711935 && colors[k] >> 24 != 0)
                {
                    colors[k] = colors[k] & 0xffffff | alphaBits;
                }
            }
        }
        else
        {
            int alphaBits = (level & 0xff) << 24;
            for (int k = length - 1; k >= 0; k--)
            {
                colors[k] = colors[k] & 0xffffff | alphaBits;
            }
        }
    }

    final int getScaledLineSpacing()
    {
        return textScale >= 0 ? lineSpacing * textScale >> 8 : lineSpacing;
    }

    final void copyAlphaMask(int palette, int maskPalette)
    {
        int k = 0;
        hasTransparency = true;
        hasAlpha = true;
        int[] colors = (int[]) getPalette(0, palette);
        int[] mask = (int[]) getPalette(0, maskPalette);
        for (; k < colors.length; k++)
        {
            if ((colors[k] & 0xffffff) != 16711935 && colors[k] >> 24 != 0)
            {
                colors[k] &= 0xffffff;
                colors[k] |= (mask[k] & 0xff0000) << 8;
            }
        }
    }

    final void clearCachedModule(int palette, int module)
    {
        if ((cacheFlags & 1) != 0)
        {
            if (cachedPixels != null && palette < cachedPixels.length)
            {
                if (module == -1)
                {
                    cachedPixels[palette] = null;
                }
                else if (cachedPixels[palette] != null)
                {
                    cachedPixels[palette][module] = null;
                }
            }
        }
        else if (cachedImages != null && palette < cachedImages.length)
        {
            if (module == -1)
            {
                cachedImages[palette] = null;
            }
            else if (cachedImages[palette] != null)
            {
                cachedImages[palette][module] = null;
            }
        }
    }

    final int getCurrentPalette()
    {
        return currentPalette;
    }

    final void setCacheSlot(int slot)
    {
        int k = 0;
        this.cacheSlot = slot;
        if ((cacheFlags & 1) != 0)
        {
            if (cachedPixels == null)
            {
                cachedPixels = new int[paletteCount][][];
                for (; k < paletteCount; k++)
                {
                    cachedPixels[k] = new int[moduleCount][];
                }
            }
        }
        else if (cachedImages == null)
        {
            cachedImages = new ImageHolder[paletteCount][];
            for (; k < paletteCount; k++)
            {
                cachedImages[k] = new ImageHolder[moduleCount];
            }
        }
    }

    final void setBlendLevel(int level)
    {
        int transparentFound = 0;
        if (level < 0)
        {
            level = 0;
        }
        else if (level > 255)
        {
            level = 255;
        }
        if (level != this.blendLevel)
        {
            int fromPalette = this.blendFromPalette;
            int target = this.blendTarget;
            int resultPalette = this.blendPalette;
            boolean toColor = this.blendToColor;
            int[] src = (int[]) getPalette(0, fromPalette);
            int[] dst = (int[]) getPalette(0, resultPalette);
            int k = paletteSizes[0];
            if (!toColor)
            {
                int[] other = (int[]) getPalette(0, target);
                while (--k >= 0)
                {
                    int color = src[k];
                    if ((0xffffff & color) == 16711935)
                    {
                        dst[k] = 16711935;
                        transparentFound = 1;
                        continue;
                    }
                    int otherColor = other[k];
                    int redBlue = color & 0xff00ff;
                    dst[k] = redBlue + (((otherColor & 0xff00ff) - redBlue) * level >> 8) & 0xff00ff;
                    int alphaGreen = color >> 8 & 0xff00ff;
                    dst[k] = ((otherColor >> 8 & 0xff00ff) - alphaGreen) * level + (alphaGreen << 8) & ~0xff00ff | dst[k];
                    if ((dst[k] & ~0xffffff) != -16777216)
                    {
                        transparentFound = 1;
                    }
                }
            }
            else
            {
                int redBlue = (target & 0xff00ff) * level;
                int alphaGreen = (target >> 8 & 0xff00ff) * level;
                int inverse = 256 - level;
                transparentFound = 0;
                while (--k >= 0)
                {
                    if ((src[k] & 0xffffff) == 16711935)
                    {
                        dst[k] = 16711935;
                        transparentFound = 1;
                        continue;
                    }
                    dst[k] = (src[k] & 0xff00ff) * inverse + redBlue >> 8 & 0xff00ff;
                    dst[k] |= (src[k] >> 8 & 0xff00ff) * inverse + alphaGreen & ~0xff00ff;
                    if ((dst[k] & ~0xffffff) != -16777216)
                    {
                        transparentFound = 1;
                    }
                }
            }
            if (transparentFound == 0 && hasTransparency) {}
            this.blendLevel = level;
        }
    }

    final void setLineHeight(int height)
    {
        this.lineHeight = height;
    }

    final void setSpaceWidth(int width)
    {
        spaceWidth = width;
    }
}

package com.solsatra.android.GAND.GloftAVEN.S800x480;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;

/**
 * Instances carry animation state, and the single instance created in init also serves as the
 * Runnable that drains the sound queues.
 */
final class Sprite implements Runnable
{

    Sprite()
    {
        reset();
    }

    /**
     * reset runs first because it zeroes posX and posY; setAnimSet comes last so the sprite starts
     * with no sequence selected.
     */
    Sprite(Layer renderer, int x, int y)
    {
        reset();
        posX = x;
        posY = y;
        setAnimSet(renderer);
    }

    // each channel owns 7 queue entries of 5 ints
    private static final int queueSlot(int channel, int index)
    {
        // Example: channel 2, entry 3 starts at 2*35 + 15 = 85. Six channels of 35 ints fill the
        // 210-int commandQueue allocated in init.
        return channel * 7 * 5 + index * 5;
    }

    private static final void sendSimpleCommand(int channel, int command)
    {
        // The -1 fields are not read by the stop, pause and resume cases in processCommands.
        // Because these commands are not 1 or 3, enqueueEntry cancels every earlier queued copy of
        // the same command on the channel without a priority check.
        sendCommand(channel, command, -1, -1, -1, -1);
    }

    static void reserved(int first, int second)
    {
    }

    private static int readTileValue(int layer, int plane, int col, int row, boolean flag)
    {
        // Row-major index into the tile planes, using the map width in tiles from attrs[2].
        // Example: map width 40, col 3, row 2 gives 83.
        int mappedIndex = spriteAttrs[layer][2] * row + col;
        int result = readSpriteValue(layer, plane, mappedIndex, false);
        return result;
    }

    private static int readSpriteValue(int layer, int plane, int index, boolean wide)
    {
        // Wide reads take two bytes at offset index*2 and mask them to 0..65535. For plane 1,
        // index 6 reads byte 1 shifted right by 4, which is bits 4-5; this matches the packing
        // done in loadSprite.
        if(wide)
            return GLLib.readShort(spriteData[layer][plane], index << 1) & 0xffff;
        // plane 1 holds four 2-bit flag values per byte
        if(plane == 1)
            return spriteData[layer][plane][index >> 2] >> ((index & 3) << 1) & 3;
        else
            return spriteData[layer][plane][index] & 0xff;
    }

    static void playSound(int channel, int soundId, int loopCount, int ignored, int priority)
    {
        // Negative ids are dropped. The entry stores priority in field 2, the constant 100 in
        // field 3 and loopCount in field 4, which is where case 3 of processCommands reads them
        // back.
        if(soundId >= 0)
            sendCommand(channel, 3, soundId, priority, 100, loopCount);
    }

    /**
     * Paints a Layer frame into a buffered layer's wrapping off-screen image, at map coordinates
     * converted to buffer coordinates. When noClip is false it only touches the dirty rectangles
     * that drawTiles recorded during this frame.
     */
    private static void drawSprite(int slot, int layer, Object source, int mode, int frame, int x, int y, int width,
                           int height, int flags, boolean noClip)
    {
        // Returns when the layer is not buffered (flag 4), or when no dirty rectangle was recorded
        // and clipping is requested.
        if(!hasFlag(layer, 4) || clipCount == 0 && !noClip)
            return;
        int attrs[] = spriteAttrs[layer];
        int frameX = ((Layer)source).getFrameX(frame);
        int frameY = ((Layer)source).getFrameY(frame);
        int frameW = ((Layer)source).getFrameWidth(frame);
        int frameH = ((Layer)source).getFrameHeight(frame);
        if(GLLib.isEffectEnabled(13))
        {
            int scale = GLLib.getEffectParam(13, 1);
            // Effect 13 scales the frame bounds by a percentage. Example: scale 50 turns frameX 20
            // into 10.
            frameX = frameX * scale / 100;
            frameY = frameY * scale / 100;
            frameW = frameW * scale / 100;
            frameH = frameH * scale / 100;
        }
        // Flag 1 mirrors horizontally around the anchor. Example: frameX 5 and width 10 become
        // frameX -15.
        if((flags & 1) != 0)
            frameX = -frameX - frameW;
        if((flags & 2) != 0)
            frameY = -frameY - frameH;
        int offsetY;
        int boundsW;
        // Flag 4 turns the frame a quarter turn. Width and height swap, the new x comes from the
        // old y, and offsetY keeps the old frameX.
        if((flags & 4) != 0)
        {
            offsetY = frameX;
            frameX = -frameY - frameH;
            boundsW = frameH;
            frameH = frameW;
        } else
        {
            offsetY = frameY;
            boundsW = frameW;
        }
        // With layer flag 8 the vertical axis is mirrored, matching what setOffset stored.
        int layerY = flipY(layer, y);
        int scrollX = attrs[13];
        int scrollY = attrs[14];
        int tileW = tileSize[2];
        int tileH = tileSize[5];
        int modX = scrollX % tileW;
        int modY = scrollY % tileH;
        // Rounds the scroll down to a tile boundary, including negative values. Example: scrollX
        // -30 with 24-pixel tiles gives modX -6, corrected to 18, so baseX is -48.
        int baseX = scrollX - (modX < 0 ? modX + tileW : modX);
        int baseY = scrollY - (modY < 0 ? modY + tileH : modY);
        int relX = x - baseX;
        int relY = layerY - baseY;
        // Mask 273 covers bits 1, 16 and 256. When any of them is set, a negative base is moved
        // into buffer range. Example: buffer width 840 and baseX -48 give 792.
        int wrapX = hasFlag(layer, 273) && baseX < 0 ? attrs[7] + baseX % attrs[7] : baseX;
        int wrapY = hasFlag(layer, 290) && baseY < 0 ? attrs[8] + baseY % attrs[8] : baseY;
        // bufX is the buffer column where the tile at baseX sits. splitX is the width from there
        // to the buffer's right edge, where the image wraps back to column 0.
        int bufX = wrapX % attrs[7];
        int bufY = wrapY % attrs[8];
        int splitX = attrs[7] - bufX;
        int splitY = attrs[8] - bufY;
        a.a.b.Graphics surface = spriteSurfaces[layer][0];
        // The surface clip is saved here and restored at the end, because drawCellLayer narrows it
        // for each piece.
        int savedX = GLLib.getClipX(surface);
        int savedY = GLLib.getClipY(surface);
        int savedW = GLLib.getClipWidth(surface);
        int savedH = GLLib.getClipHeight(surface);
        // One pass per dirty rectangle, or a single unclipped pass when noClip is set.
        int passes = !noClip ? clipCount : 1;
        int bufferW = attrs[7];
        int bufferH = attrs[8];
        int viewW = GLLib.getViewWidth();
        int viewH = GLLib.getViewHeight();
        // Layer drawing is told the screen is the buffer's size while painting into it; the real
        // view size is restored at the end.
        Layer.setScreenSize(bufferW, bufferH);
        int left = relX + frameX;
        int top = relY + offsetY;
        int right = left + boundsW;
        int bottom = top + frameH;
        for(int col = 0; col <= 0; col++)
        {
            for(int row = 0; row <= 0; row++)
            {
                // Skips the draw when the sprite's box lies wholly outside the buffer.
                if(left > bufferW || bottom < 0 || right < 0 || top > bufferH)
                    continue;
                for(int pass = passes - 1; pass >= 0; pass--)
                {
                    int clip[] = null;
                    if(!noClip)
                    {
                        clip = spriteClips[layer][pass];
                        // Dirty rectangles are stored in buffer coordinates. Subtracting bufX,
                        // plus a buffer width when the rectangle sits left of bufX, brings them
                        // into the same space as left and right for the overlap test.
                        int clipLeft = clip[0] - bufX;
                        if(clip[0] < bufX)
                            clipLeft += attrs[7];
                        if(left >= clip[2] + clipLeft || right < clipLeft)
                            continue;
                        int clipTop = clip[1] - bufY;
                        if(clip[1] < bufY)
                            clipTop += attrs[8];
                        if(top >= clip[3] + clipTop || bottom < clipTop)
                            continue;
                    }
                    // the buffer wraps around, so the sprite may be split into up to four parts
                    if(left < splitX)
                    {
                        // Top-left piece: buffer area from (bufX, bufY) of size splitX by splitY.
                        // The frame offset is subtracted from the destination because drawFrame
                        // adds it back.
                        if(top < splitY)
                            drawCellLayer(surface, source, frame, flags, bufX, bufY, splitX, splitY, bufX + left - frameX, bufY + top - offsetY, width, height, 0,
                                savedX, savedY, savedW, savedH, clip, noClip);
                        // When bufY is 0 the buffer has no vertical wrap, so there is no lower
                        // piece to draw.
                        if(bottom >= splitY && bufY != 0)
                            drawCellLayer(surface, source, frame, flags, bufX, 0, splitX, bufY, bufX + left - frameX, top - offsetY - splitY, width, height,
                                0, savedX, savedY, savedW, savedH, clip, noClip);
                    }
                    // Right-hand pieces land at buffer column 0, shifted left by splitX.
                    if(right >= splitX && bufX != 0)
                    {
                        if(top < splitY)
                            drawCellLayer(surface, source, frame, flags, 0, bufY, bufX, splitY, left - frameX - splitX, bufY + top - offsetY, width, height,
                                0, savedX, savedY, savedW, savedH, clip, noClip);
                        if(bottom >= splitY && bufY != 0)
                            drawCellLayer(surface, source, frame, flags, 0, 0, bufX, bufY, left - frameX - splitX, top - offsetY - splitY, width, height,
                                0, savedX, savedY, savedW, savedH, clip, noClip);
                    }
                }

            }

        }

        // Restores the clip and the view size saved before the passes.
        GLLib.setClip(surface, savedX, savedY, savedW, savedH);
        Layer.setScreenSize(viewW, viewH);
    }

    private static void setAttrFlag(int layer, int mask, boolean flag)
    {
        // The flag word for each layer lives in attrs[15].
        if(flag)
            spriteAttrs[layer][15] |= mask;
        else
            spriteAttrs[layer][15] &= ~mask;
    }

    static final void drawLayer(int layer, Layer renderer, int frame, int x, int y, int flags, boolean flag)
    {
        // Any speed other than 100 percent applies effect 13 with that percentage for this draw
        // only; it is switched off again afterwards.
        if(speedPercent != 100)
        {
            GLLib.enableEffect(13);
            GLLib.setEffectParam(13, 1, speedPercent);
            GLLib.applyEffects(true);
        }
        // The decision uses layer 0's state. A buffered layer 0 receives the frame through
        // drawSprite; otherwise the frame goes straight to GLLib.graphics, shifted by layer 0's
        // scroll offset.
        if(hasFlag(0, 4))
            drawSprite(0, 0, renderer, 0, frame, x, y, 0, 0, flags, false);
        else
            renderer.drawFrame(GLLib.graphics, frame, x - getOffsetX(0), y - getOffsetY(0), flags);
        if(speedPercent != 100)
            GLLib.disableEffect(13);
    }

    static void loadSprite(int layer, byte header[], byte tiles[], byte flags[], Layer renderer, int x, int y, int width, int height)
    {
        if(!initialized)
            return;
        // Passing false keeps the existing image holders, so a buffer of the right size can be
        // reused below.
        allocate(layer, false);
        spriteAttrs[layer][18] = 0;
        spriteAttrs[layer][19] = 0;
        // The view size defaults to the screen size kept in tileSize[0] and tileSize[1].
        spriteAttrs[layer][18] = tileSize[0];
        spriteAttrs[layer][19] = tileSize[1];
        if(flags != null)
        {
            // pack four 2-bit flag values into each byte
            int fullCount = flags.length >> 2;
            // Example: 10 flag bytes give fullCount 2 and rest 2, so packed has 3 bytes.
            int rest = flags.length - (fullCount << 2);
            byte packed[] = new byte[fullCount + (rest == 0 ? 0 : 1)];
            // Works backward. With 10 flags, packed[1] takes flags[7..4], with flags[4] in bits
            // 0-1 and flags[7] in bits 6-7. This matches readSpriteValue's index>>2 and
            // (index&3)*2 shift.
            int src = flags.length - rest - 1;
            int dst = fullCount;
            do
            {
                int index = dst - 1;
                // Stops once every full byte, down to packed[0], has been filled.
                if(dst == 0)
                    break;
                int high = (flags[src--] & 3) << 6;
                int upper = (flags[src--] & 3) << 4;
                int lower = (flags[src--] & 3) << 2;
                packed[index] = (byte)(flags[src--] & 3 | lower | upper | high);
                dst = index;
            } while(true);
            for(int pos = flags.length - 1; rest != 0; pos--)
            {
                // Leftover flags go in the last byte from the top index down. With rest 2,
                // flags[9] goes to bits 2-3 and flags[8] to bits 0-1.
                packed[fullCount] |= (flags[pos] & 3) << ((rest - 1 << 1));
                rest--;
            }

            flags = packed;
        }
        spriteData[layer][0] = tiles;
        spriteData[layer][1] = flags;
        // The header starts with two shorts: map width and map height in tiles.
        spriteAttrs[layer][2] = GLLib.readShort(header, 0);
        spriteAttrs[layer][3] = GLLib.readShort(header, 2);
        // Pixel size of the map, using the tile width and height set in initArrays (24 by 24).
        spriteAttrs[layer][5] = spriteAttrs[layer][2] * tileSize[2];
        spriteAttrs[layer][6] = spriteAttrs[layer][3] * tileSize[5];
        spriteLayers[layer] = renderer;
        int viewW = tileSize[0];
        int viewH = tileSize[1];
        if(layer >= 0)
        {
            viewW = spriteAttrs[layer][18];
            viewH = spriteAttrs[layer][19];
        }
        int rem = viewW % tileSize[2];
        int extra = (rem == 0 ? 0 : 1) + 1;
        // Buffer size is the view rounded down to whole tiles, plus two tiles if there was a
        // remainder or one if not. Example: 800 gives 792 + 48 = 840; 480 gives 480 + 24 = 504.
        spriteAttrs[layer][7] = (viewW - rem) + extra * tileSize[2];
        rem = viewH % tileSize[5];
        extra = (rem == 0 ? 0 : 1) + 1;
        spriteAttrs[layer][8] = (viewH - rem) + extra * tileSize[5];
        // Only layer 0 owns an image. Other layers share layer 0's image and graphics, so layer 0
        // must be loaded first for them to get a surface.
        if(0 == layer)
        {
            // The image is rebuilt only when it is missing or its size no longer matches the
            // buffer.
            if(spriteImages[layer][0] == null || spriteImages[layer][0].image.getWidth() != spriteAttrs[layer][7] || spriteImages[layer][0].image.getHeight() != spriteAttrs[layer][8])
                createSpriteSurface(layer);
            setAttrFlag(layer, 64, true);
        } else
        {
            spriteImages[layer][0] = spriteImages[0][0];
            spriteSurfaces[layer][0] = spriteSurfaces[0][0];
        }
        setAttrFlag(layer, 4, true);
        // Layer 0 gets flag 64 above, and with it flag 128, which turns on dirty-rectangle
        // tracking. Other layers start from the zeroed attrs made by allocate, so they do not get
        // it here.
        if(hasFlag(layer, 64))
            setAttrFlag(layer, 128, true);
        // A cached range of -1 makes the next drawLayerTiles treat every row and column as new.
        // Example: cached first row -1 and new range 0..20 falls through to the case that redraws
        // rows 0..20.
        spriteAttrs[layer][9] = -1;
        spriteAttrs[layer][10] = -1;
        spriteAttrs[layer][11] = -1;
        spriteAttrs[layer][12] = -1;
        // drawLayerTiles draws a layer only while attrs[0] and attrs[1] are both 1.
        spriteAttrs[layer][0] = 1;
        spriteAttrs[layer][1] = 1;
        spriteAttrs[layer][13] = 0;
        spriteAttrs[layer][14] = 0;
        spriteAttrs[layer][16] = 0;
        spriteAttrs[layer][17] = 0;
        // Starts with no horizontal or vertical wrap (bits 1 and 2 clear), edge trimming switched
        // off by bits 16 and 32, and no vertical mirroring (bit 8).
        setAttrFlag(layer, 1, false);
        setAttrFlag(layer, 16, true);
        setAttrFlag(layer, 2, false);
        setAttrFlag(layer, 32, true);
        setAttrFlag(layer, 8, false);
    }

    private static synchronized void dequeueCommand(int channel, int command[])
    {
        // command[5] gets the count before removal, so the caller tests it to learn whether
        // command[0..4] was filled. Cancelled entries come out with command 0 and fall to the
        // default case.
        command[5] = queueCounts[channel];
        if(queueCounts[channel] > 0)
        {
            int slot = queueSlot(channel, queueHeads[channel]);
            System.arraycopy(commandQueue, slot, command, 0, 5);
            queueHeads[channel] = wrapQueueIndex(queueHeads[channel] + 1);
            queueCounts[channel]--;
        }
    }

    private static void drawCell(a.a.b.Graphics target, int layer, int srcX, int srcY, int width, int height, int destX, int destY,
                          int clipX, int clipY, int clipW, int clipH)
    {
        // Returns when the destination box misses the clip area. Otherwise it narrows the clip and
        // draws the whole buffer image offset so that buffer point (srcX, srcY) lands on (destX,
        // destY).
        if(destX > clipX + clipW || destY > clipY + clipH || destX + width < clipX || destY + height < clipY)
        {
            return;
        } else
        {
            GLLib.clipRect(target, destX, destY, width, height);
            GLLib.drawImage(target, spriteImages[layer][0], destX - srcX, destY - srcY, 20);
            return;
        }
    }

    private static void drawCellLayer(a.a.b.Graphics target, Object source, int frame, int flags, int clipX, int clipY, int clipW,
                               int clipH, int x, int y, int width, int height, int type, int savedX, int savedY, int savedW,
                               int savedH, int clip[], boolean noClip)
    {
        // Each piece starts from the saved clip, then is cut to its buffer area and, when
        // clipping, to the current dirty rectangle.
        GLLib.setClip(target, savedX, savedY, savedW, savedH);
        GLLib.clipRect(target, clipX, clipY, clipW, clipH);
        if(!noClip)
            GLLib.clipRect(target, clip[0], clip[1], clip[2], clip[3]);
        // type chooses the primitive; for type 3, width and height are passed as the line's end
        // point. drawSprite passes type 0 in every call.
        if(type == 0)
            ((Layer)source).drawFrame(target, frame, x, y, flags);
        else if(type == 5)
            GLLib.drawRgbEx(target, (int[])source, 0, width, x, y, width, height, true, false, flags, -1, true);
        else if(type == 4)
            GLLib.drawImage(target, (ImageHolder)source, x, y, 20);
        else if(type == 1)
            GLLib.fillRect(target, x, y, width, height);
        else if(type == 2)
            GLLib.drawRect(target, x, y, width, height);
        else if(type == 3)
            GLLib.drawLine(target, x, y, width, height);
    }

    static void startThread()
    {
        // Starts the thread only when one exists and is not running.
        if(thread != null && !thread.isAlive())
            thread.start();
    }

    private static void processCommands()
    {
        // The dispatching flag keeps a second caller, such as stopAll, from running a pass while
        // one is already under way.
        if(!enabled || dispatching)
            return;
        dispatching = true;
        for(int queue = 0; queue < 6; queue++)
        {
            dequeueCommand(queue, pendingCommand);
            // A count of 0 before removal means the channel has nothing queued.
            if(pendingCommand[5] <= 0)
                continue;
            // A channel marked playing whose player has ended on its own goes back to stopped.
            // startPlayer then no longer blocks a new request on the priority check.
            if(playerStates[queue] == 2)
            {
                boolean flag = false;
                try
                {
                    flag = isPlaying(queue);
                }
                catch(Exception ex) { }
                if(!flag)
                    playerStates[queue] = 1;
            }
            // player states: 0 released, 1 stopped, 2 playing, 3 paused
            for(; pendingCommand[5] > 0; dequeueCommand(queue, pendingCommand))
                try
                {
                    // Player exceptions are swallowed per command, so one failing command does not
                    // stop the rest of the channel's queue. The loop fetches the next entry after
                    // each one.
                    switch(pendingCommand[0])
                    {
                            case 1:
                            startPlayer(queue, pendingCommand[1], pendingCommand[2]);
                            break;
                            case 2:
                            releasePlayer(queue);
                            break;
                            case 3:
                            {
                                // Field 2 is the request's priority, kept in playingOffsets. Field
                                // 3 is the value playSound put in the volume slot, kept in
                                // playerLoops, and field 4 is the loop count, kept in playerSubs.
                                int snd = pendingCommand[1];
                                int offset = pendingCommand[2];
                                int loopCount = pendingCommand[4];
                                int subLoop = pendingCommand[3];
                                if(!GLLib.isInterrupted)
                                {
                                    startPlayer(queue, snd, offset);
                                    // Starts only when startPlayer left the channel in state 1. A
                                    // channel that is still playing the same id, or that keeps a
                                    // running sound against the new request, is left alone; the
                                    // same id in a stopped state is restarted from the beginning.
                                    if(!GLLib.isInterrupted && playerStates[queue] == 1 && players[queue] != null)
                                    {
                                        // A loop count of 0 is passed to the player as -1; other
                                        // counts pass through unchanged.
                                        if(loopCount == 0)
                                            players[queue].setLoopCount(-1);
                                        else
                                            players[queue].setLoopCount(loopCount);
                                        // Rewinds first, because pooled players from
                                        // findFreePlayer may have played before.
                                        players[queue].setMediaTime(0L);
                                        players[queue].start();
                                        playerStates[queue] = 2;
                                        playerLoops[queue] = subLoop;
                                        playerSubs[queue] = loopCount;
                                        playingOffsets[queue] = offset;
                                        playingIds[queue] = snd;
                                    }
                                }
                                break;
                            }
                            case 4:
                            // Stop keeps the player assigned, so a later play of the same id can
                            // restart it.
                            if(players[queue] != null)
                            {
                                players[queue].stop();
                                playerStates[queue] = 1;
                            }
                            break;
                            case 5:
                            // Pause and resume act only from states 2 and 3 respectively, so a
                            // pause on a stopped channel or a resume on a playing one has no
                            // effect.
                            if(playerStates[queue] == 2 && players[queue] != null)
                            {
                                players[queue].stop();
                                playerStates[queue] = 3;
                            }
                            break;
                            case 6:
                            if(playerStates[queue] == 3 && players[queue] != null)
                            {
                                players[queue].start();
                                playerStates[queue] = 2;
                            }
                            break;
                            default:
                            break;
                    }
                }
                catch(Exception ex) { }
        }

        dispatching = false;
    }

    static void stopAll()
    {
        try
        {
            for(int i = 0; i < 6; i++)
                stopPlayer(i);

            // While GLLib reports an interruption, the queues are drained on the calling thread as
            // well as by the dispatch thread.
            if(GLLib.isInterrupted)
                processCommands();
            if(GLLib.isInterrupted)
                processCommands();
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Returns the first pooled player of the sound that no channel is currently playing. Channels
     * holding a candidate that has ended are released along the way. Returns null when the sound
     * has no pool or every pooled player is busy.
     */
    private static final a.a.c.Player findFreePlayer(int soundId)
    {
        if(playerGroups[soundId] == null)
            return null;
        a.a.c.Player group[] = playerGroups[soundId];
        for(int k = 0; k < group.length; k++)
        {
            a.a.c.Player candidate = group[k];
            boolean busy = false;
            for(int channel = 0; channel < players.length; channel++)
                try
                {
                    if(players[channel] == candidate)
                    {
                        if(isPlaying(channel))
                            busy = true;
                        else
                            releasePlayer(channel);
                    }
                }
                catch(Exception ex) { }
            if(!busy)
                return candidate;
        }

        return null;
    }

    private static final int wrapQueueIndex(int index)
    {
        // Reduces any index into 0..6. Example: 9 becomes 2 and -1 becomes 6.
        for(; index >= 7; index -= 7) ;
        for(; index < 0; index += 7) ;
        return index;
    }

    static void init(int ignored)
    {
        // Sizes: 6 channels, 50 sound slots, 210 queue ints (6 channels of 7 entries of 5 ints).
        // pendingCommand holds one 5-int entry plus the count in slot 5.
        players = new a.a.c.Player[6];
        playerGroups = new a.a.c.Player[50][];
        playingIds = new int[6];
        playingOffsets = new int[6];
        playerStates = new int[6];
        playerLoops = new int[6];
        playerSubs = new int[6];
        commandQueue = new int[210];
        queueHeads = new int[6];
        queueCounts = new int[6];
        pendingCommand = new int[6];
        for(int j = 0; j < 6; j++)
        {
            // -1 marks a channel with no sound.
            playingIds[j] = -1;
            queueHeads[j] = 0;
            queueCounts[j] = 0;
        }

        soundSlotCount = 50;
        soundData = new byte[50][];
        soundIds = new int[soundSlotCount];
        soundVolume = 100;
        // Until this runs, enabled is false and enqueueEntry, loadSound and releasePlayer return
        // without doing anything.
        enabled = true;
        sprite = new Sprite();
        thread = new Thread(sprite);
        // Starts the dispatch loop in run, which wakes every 62 ms.
        thread.start();
    }

    static final void stopPlayer(int channel)
    {
        // Like pausePlayer and resumePlayer, this only queues the request; it takes effect on the
        // next dispatch pass.
        sendSimpleCommand(channel, 4);
    }

    static final void pausePlayer(int channel)
    {
        sendSimpleCommand(channel, 5);
    }

    static final void resumePlayer(int channel)
    {
        sendSimpleCommand(channel, 6);
    }

    static void setVolume(int volume)
    {
        if(!enabled)
            return;
        soundVolume = volume;
        for(int j = 0; j < 6; j++)
            try
            {
                int loops = playerLoops[j];
                if(enabled && players[j] != null)
                    try
                    {
                        a.a.c.Player current[] = players;
                    }
                    catch(Exception exception) { }
            }
            catch(Exception exception)
            {
                return;
            }

    }

    protected static boolean isPlaying(int channel)
    {
        return enabled && channel < 6 && players[channel] != null && players[channel].getState() == 400;
    }

    /**
     * State and id are reset even when no player is assigned, so the next startPlayer on the
     * channel is never blocked by the old id.
     */
    private static void releasePlayer(int channel)
    {
        if(!enabled)
            return;
        if(players[channel] != null)
        {
            // Stops before deciding on close, so a pooled player that stays open does not keep
            // sounding.
            players[channel].stop();
            int soundId = playingIds[channel];
            // pooled players of a loaded sound are kept open for reuse
            if(soundId < 0 || playerGroups[soundId] == null)
                players[channel].close();
            players[channel] = null;
        }
        playerStates[channel] = 0;
        playingIds[channel] = -1;
    }

    static int getPlayingId(int channel)
    {
        // Returns -1 before init or while sound is disabled.
        return enabled && playingIds != null ? playingIds[channel] : -1;
    }

    private static void createSpriteSurface(int layer)
    {
        // Exceptions while creating the image are swallowed, which can leave the holder or surface
        // null.
        try
        {
            spriteImages[layer][0] = ImageHolder.create(spriteAttrs[layer][7], spriteAttrs[layer][8]);
            spriteSurfaces[layer][0] = spriteImages[layer][0].image.getGraphics();
        }
        catch(Exception exception) { }
    }

    static void allocateSprite(int layer)
    {
        // Unlike loadSprite's call, this also gives the layer new, empty image and surface
        // holders.
        allocate(layer, true);
    }

    static final void renderSprite(int layer)
    {
        // With a null target drawLayerTiles refreshes a buffered layer's off-screen image but
        // copies nothing to the screen.
        drawLayerTiles(null, 0, 0, layer);
    }

    static final int getOffsetX(int layer)
    {
        return spriteAttrs[layer][13];
    }

    static final int getOffsetY(int layer)
    {
        // With flag 8 this undoes the mirroring in setOffset. Example: map height 960 and screen
        // height 480, setOffset y 100 stores 380, and this returns 960 - 480 - 380 = 100 (before
        // any clamping).
        return hasFlag(layer, 8) ? (spriteAttrs[layer][6] - tileSize[1]) - spriteAttrs[layer][14] : spriteAttrs[layer][14];
    }

    static final int getLayerHeight(int layer)
    {
        // Reads layer 0's pixel height, whichever layer is passed.
        return spriteAttrs[0][6];
    }

    static final int getLayerWidth(int layer)
    {
        // Reads layer 0's map width from attrs[2], which is counted in tiles, not pixels.
        return spriteAttrs[0][2];
    }

    private static boolean hasFlag(int layer, int mask)
    {
        // True when any bit of the mask is set, so composite masks such as 273 pass when one of
        // their bits is on.
        return (spriteAttrs[layer][15] & mask) != 0;
    }

    private static final int flipY(int layer, int y)
    {
        // Mirrors a vertical position inside the scrollable height (map height minus screen
        // height) when flag 8 is set.
        return hasFlag(layer, 8) ? (spriteAttrs[layer][6] - tileSize[1]) - y : y;
    }

    private void reset()
    {
        posX = 0;
        posY = 0;
        sequenceIndex = -1;
        frameIndex = 0;
        animSet = null;
        animFlags = 0;
        elapsed = 0;
        loopsLeft = 1;
        overrideIndex = -1;
        // finished true with sequence -1 makes isDone report true and render draw nothing until a
        // sequence is chosen.
        finished = true;
        blendIndex = -1;
        tintIndex = -1;
    }

    private static final void setClip(int layer, int x, int y, int width, int height)
    {
        // Each call takes the next of six rectangle slots in the layer's list. The counter is
        // shared by all layers and restarts at 0 in drawLayerTiles for layers with flag 128.
        int clip[] = spriteClips[layer][clipCount];
        clip[0] = x;
        clip[1] = y;
        clip[2] = width;
        clip[3] = height;
        clipCount++;
    }

    private static void allocate(int layer, boolean flag)
    {
        // Does nothing before initArrays. The flag decides whether the image holders are replaced;
        // loadSprite passes false so an existing buffer can be reused.
        if(!initialized)
            return;
        spriteAttrs[layer] = new int[20];
        if(flag)
        {
            spriteImages[layer] = new ImageHolder[1];
            spriteSurfaces[layer] = new a.a.b.Graphics[1];
        }
        spriteData[layer] = new byte[2][];
        spriteLayers[layer] = null;
    }

    /**
     * For a buffered layer it repaints the tiles that newly entered the off-screen buffer, then
     * copies the visible window into target. Other layers are drawn tile by tile straight into
     * target. Layer -1 draws every layer except overlayIndex.
     */
    static void drawLayerTiles(a.a.b.Graphics target, int x, int y, int layer)
    {
        if(!initialized)
            return;
        int sizes[] = tileSize;
        int sizesCopy[] = tileSize;
        if(layer == -1)
        {
            for(int other = 0; other < layerCount; other++)
                if(other != overlayIndex)
                    drawLayerTiles(target, x, y, other);

            return;
        }
        // View size is scaled inversely with speedPercent. Example: 800 pixels at 50 percent
        // covers 1600 map pixels. A stored size of 0 is replaced by the screen size.
        int viewW = spriteAttrs[layer][18] * 100 / speedPercent;
        int viewH = spriteAttrs[layer][19] * 100 / speedPercent;
        if(viewW == 0)
        {
            spriteAttrs[layer][18] = tileSize[0];
            viewW = spriteAttrs[layer][18];
        }
        if(viewH == 0)
        {
            spriteAttrs[layer][19] = tileSize[1];
            viewH = spriteAttrs[layer][19];
        }
        int attrs[] = spriteAttrs[layer];
        if(attrs[0] != 1 || attrs[1] != 1)
            return;
        // attrs[16] and attrs[17] act as an extra offset added to the scroll position.
        int scrollX = attrs[13] + attrs[16];
        int scrollY = attrs[14] + attrs[17];
        if(hasFlag(layer, 4))
        {
            int clipX = 0;
            int clipY = 0;
            int clipW = 0;
            int clipH = 0;
            // The clip is read from target only when it is a valid graphics object; otherwise it
            // stays at zero.
            if(GLLib.isValidGraphics(target))
            {
                clipX = GLLib.getClipX(target);
                clipY = GLLib.getClipY(target);
                clipW = GLLib.getClipWidth(target);
                clipH = GLLib.getClipHeight(target);
            }
            // Layers that track dirty rectangles start a fresh list each call, so drawSprite later
            // paints only over tiles repainted in this call.
            if(hasFlag(layer, 128))
                clipCount = 0;
            // Moving negative scrolls down a tile makes Java's truncating division land on a lower
            // tile. Example: scrollX -10 with 24-pixel tiles gives -34/24 = -1.
            int adjX = scrollX < 0 ? scrollX - tileSize[2] : scrollX;
            int adjY = scrollY < 0 ? scrollY - tileSize[5] : scrollY;
            int firstCol = adjX / tileSize[2];
            int firstRow = adjY / tileSize[5];
            // Range the buffer can hold. Example: buffer width 840 holds 35 columns, so firstCol 3
            // gives lastCol 37.
            int lastCol = (attrs[7] / tileSize[2] + firstCol) - 1;
            int lastRow = (attrs[8] / tileSize[5] + firstRow) - 1;
            // only the rows and columns that scrolled into the buffer are redrawn
            int rowEnd = 0;
            int rowStart = 0;
            // Compares the cached rows attrs[10]..attrs[12] with the new range. Example: cached
            // 0..20 and new 2..22 match neither earlier branch, so rows 21..22 are redrawn.
            // Scrolling the other way redraws from firstRow up to the old first row minus one, and
            // a range with no overlap is redrawn whole.
            if(attrs[10] != firstRow || attrs[12] != lastRow)
            {
                if(attrs[10] >= firstRow && attrs[12] >= lastRow)
                {
                    if(attrs[10] > lastRow)
                    {
                        rowEnd = lastRow;
                        rowStart = firstRow;
                    } else
                    {
                        rowEnd = attrs[10] - 1;
                        rowStart = firstRow;
                    }
                } else
                if(attrs[12] < firstRow)
                {
                    rowEnd = lastRow;
                    rowStart = firstRow;
                } else
                {
                    rowEnd = lastRow;
                    rowStart = attrs[12] + 1;
                }
            }
            // Columns follow the same rules. They are drawn now, but only across rows the row pass
            // below will not repaint, so no tile is drawn twice.
            if(attrs[9] != firstCol || attrs[11] != lastCol)
            {
                int colEnd;
                int colStart;
                if(attrs[9] >= firstCol && attrs[11] >= lastCol)
                {
                    if(attrs[9] > lastCol)
                    {
                        colEnd = lastCol;
                        colStart = firstCol;
                    } else
                    {
                        colEnd = attrs[9] - 1;
                        colStart = firstCol;
                    }
                } else
                if(attrs[11] < firstCol)
                {
                    colEnd = lastCol;
                    colStart = firstCol;
                } else
                {
                    colEnd = lastCol;
                    colStart = attrs[11] + 1;
                }
                // Counts passed to drawTiles are inclusive spans (last minus first), so rowsLeft
                // starts at the height in rows minus one.
                int rowsLeft = lastRow - firstRow;
                int rowFrom;
                if(attrs[10] == firstRow && attrs[12] == lastRow)
                    rowFrom = firstRow;
                else
                if(attrs[10] >= firstRow && attrs[12] >= lastRow)
                {
                    rowsLeft -= (rowEnd - rowStart) + 1;
                    rowFrom = firstRow + ((rowEnd - rowStart) + 1);
                } else
                {
                    rowsLeft -= (rowEnd - rowStart) + 1;
                    rowFrom = firstRow;
                }
                // A negative span means the new rows cover the whole height; the row pass then
                // repaints everything across the full width, so the column pass is skipped.
                if(rowsLeft >= 0)
                    drawTiles(spriteSurfaces[layer][0], layer, colStart, rowFrom, colEnd - colStart, rowsLeft, 0, 0);
                // Caches the column range so the next call redraws only what changes.
                attrs[9] = firstCol;
                attrs[11] = lastCol;
            }
            // The row pass spans every column of the buffer.
            if(attrs[10] != firstRow || attrs[12] != lastRow)
            {
                drawTiles(spriteSurfaces[layer][0], layer, firstCol, rowStart, lastCol - firstCol, rowEnd - rowStart, 0, 0);
                attrs[10] = firstRow;
                attrs[12] = lastRow;
            }
            if(target != null)
            {
                // Without any wrap bit in mask 273, the scroll is held within the map and the
                // overshoot moves the destination instead. Example: map width 960, view 800,
                // scrollX 200: x shifts by -40 and scrollX becomes 160.
                if(!hasFlag(layer, 273))
                {
                    if(scrollX < 0)
                    {
                        x -= scrollX;
                        scrollX = 0;
                    } else
                    if(scrollX > attrs[5] - viewW)
                    {
                        x -= scrollX - (attrs[5] - viewW);
                        scrollX = attrs[5] - viewW;
                    }
                } else
                {
                    // With wrapping, a negative scroll is raised by buffer widths until it is no
                    // longer negative.
                    for(; scrollX < 0; scrollX += attrs[7]) ;
                }
                if(!hasFlag(layer, 290))
                {
                    if(scrollY < 0)
                    {
                        y -= scrollY;
                        scrollY = 0;
                    } else
                    if(scrollY > attrs[6] - viewH)
                    {
                        y -= scrollY - (attrs[6] - viewH);
                        scrollY = attrs[6] - viewH;
                    }
                } else
                {
                    for(; scrollY < 0; scrollY += attrs[8]) ;
                }
                // Start and end of the view inside the buffer. Example: buffer 840, scrollX 100,
                // view 800 gives srcX 100 and endX 60, so the copy splits into 740 pixels from
                // buffer x 100 and 60 pixels from buffer x 0 placed at x + 740.
                int srcX = scrollX % attrs[7], srcY = scrollY % attrs[8];
                int endX = (scrollX + viewW) % attrs[7], endY = (scrollY + viewH) % attrs[8];
                // The target clip is reset before each drawCell, because drawCell narrows it with
                // clipRect.
                GLLib.setClip(target, clipX, clipY, clipW, clipH);
                // the buffer wraps around, so up to four parts are copied
                if(endX > srcX)
                {
                    if(endY > srcY)
                        drawCell(target, layer, srcX, srcY, viewW, viewH, x + 0, y + 0, clipX, clipY, clipW, clipH);
                    else
                    {
                        drawCell(target, layer, srcX, srcY, viewW, viewH - endY, x + 0, y + 0, clipX, clipY, clipW, clipH);
                        GLLib.setClip(target, clipX, clipY, clipW, clipH);
                        drawCell(target, layer, srcX, 0, viewW, endY, x + 0, (viewH - endY) + y, clipX, clipY, clipW, clipH);
                    }
                } else
                if(endY > srcY)
                {
                    drawCell(target, layer, srcX, srcY, viewW - endX, viewH, x + 0, y + 0, clipX, clipY, clipW, clipH);
                    GLLib.setClip(target, clipX, clipY, clipW, clipH);
                    drawCell(target, layer, 0, srcY, endX, viewH, (viewW - endX) + x, y + 0, clipX, clipY, clipW, clipH);
                } else
                {
                    drawCell(target, layer, srcX, srcY, viewW - endX, viewH - endY, x + 0, y + 0, clipX, clipY, clipW, clipH);
                    GLLib.setClip(target, clipX, clipY, clipW, clipH);
                    drawCell(target, layer, srcX, 0, viewW - endX, endY, x + 0, (viewH - endY) + y, clipX, clipY, clipW, clipH);
                    GLLib.setClip(target, clipX, clipY, clipW, clipH);
                    drawCell(target, layer, 0, srcY, endX, viewH - endY, (viewW - endX) + x, y + 0, clipX, clipY, clipW, clipH);
                    GLLib.setClip(target, clipX, clipY, clipW, clipH);
                    drawCell(target, layer, 0, 0, endX, endY, (viewW - endX) + x, (viewH - endY) + y, clipX, clipY, clipW, clipH);
                }
                GLLib.setClip(target, clipX, clipY, clipW, clipH);
            }
        } else
        if(target != null)
        {
            // Unbuffered path. Columns are the view width rounded up to whole tiles; with
            // drawTiles' inclusive count one more column is drawn, covering the partly visible
            // tile on the left.
            int adjX = scrollX < 0 ? scrollX - tileSize[2] : scrollX;
            int adjY = scrollY < 0 ? scrollY - tileSize[5] : scrollY;
            int firstCol = adjX / tileSize[2];
            int firstRow = adjY / tileSize[5];
            int cols = viewW / tileSize[2];
            cols = tileSize[2] * cols < viewW ? cols + 1 : cols;
            int rows = viewH / tileSize[5];
            rows = tileSize[5] * rows < viewH ? rows + 1 : rows;
            // Destination starts left of x by the scroll's part-tile. Example: firstCol 4 and
            // scrollX 100 give 96 - 100, so drawing starts 4 pixels left of x.
            drawTiles(target, layer, firstCol, firstRow, cols, rows, (tileSize[2] * firstCol - scrollX) + x, (tileSize[5] * firstRow - scrollY) + y);
        }
    }

    static final int getLayerRows(int layer)
    {
        // Map height in tiles, read from the header in loadSprite.
        return spriteAttrs[layer][3];
    }

    private static synchronized void enqueueEntry(int channel, int command, int soundId, int priority, int volume, int loopCount)
    {
        if(!enabled)
            return;
        int head = queueHeads[channel];
        int count = queueCounts[channel];
        // tail is the slot just past the last queued entry, wrapped into 0..6.
        int tail = wrapQueueIndex(head + count);
        for(int n = 0; n < count; n++)
        {
            int slot = queueSlot(channel, wrapQueueIndex(tail - n - 1));
            // cancel queued copies of the same command; play commands only when they do not rank lower
            if(commandQueue[slot] == command && (command != 3 && command != 1 || commandQueue[slot + 2] >= priority))
                commandQueue[slot] = 0;
        }

        // The new entry goes at the tail, and the count grows by one.
        int slot = queueSlot(channel, tail);
        commandQueue[slot] = command;
        commandQueue[slot + 1] = soundId;
        commandQueue[slot + 2] = priority;
        commandQueue[slot + 3] = volume;
        commandQueue[slot + 4] = loopCount;
        queueCounts[channel]++;
    }

    /**
     * cols and rows are inclusive spans, so cols + 1 by rows + 1 tiles are drawn, starting at map
     * tile (col, row) and destination (x, y).
     */
    private static void drawTiles(a.a.b.Graphics target, int layer, int col, int row, int cols, int rows, int x, int y)
    {
        boolean buffered = hasFlag(layer, 4);
        boolean wrapX = hasFlag(layer, 1);
        boolean wrapY = hasFlag(layer, 2);
        int mapW = spriteAttrs[layer][2];
        int mapH = spriteAttrs[layer][3];
        int tileW = tileSize[2];
        int tileH = tileSize[5];
        int tileCount = mapW * mapH;
        if(buffered)
        {
            // For buffered layers the destination becomes the tile's place in the wrapping buffer,
            // plus any offset passed in. Example: column 37 at 24 pixels in an 840-pixel buffer
            // lands at 888 % 840 = 48.
            x = tileSize[2] * col % spriteAttrs[layer][7] + x;
            y = tileSize[5] * row % spriteAttrs[layer][8] + y;
            if(x < 0)
                x += spriteAttrs[layer][7];
            if(y < 0)
                y += spriteAttrs[layer][8];
        }
        // With flag 1 the start column is folded into the map. Otherwise, unless flag 16 is set,
        // columns left of 0 are trimmed. Example: col -2 and cols 5 move x right by 48 and give
        // col 0 and cols 3.
        if(wrapX)
        {
            for(; col < 0; col += mapW) ;
            for(; col >= mapW; col -= mapW) ;
        } else
        if(!hasFlag(layer, 16))
        {
            if(col < 0)
            {
                x -= col * tileW;
                cols += col;
                col = 0;
                if(buffered && x >= spriteAttrs[layer][7])
                    x = 0;
            }
            // Trims at the right edge. Example: map width 40, col 30 and cols 12 become cols 9,
            // drawing columns 30..39.
            if(col + cols >= mapW)
                cols = mapW - col - 1;
            if(cols < 0)
                return;
        }
        // Rows follow the same fold or trim rules, using flags 2 and 32.
        if(wrapY)
        {
            for(; row < 0; row += mapH) ;
            for(; row >= mapH; row -= mapH) ;
        } else
        if(!hasFlag(layer, 32))
        {
            if(row < 0)
            {
                y -= row * tileH;
                rows += row;
                row = 0;
                if(buffered && y >= spriteAttrs[layer][8])
                    y = 0;
            }
            if(row + rows >= mapH)
                rows = mapH - row - 1;
            if(rows < 0)
                return;
        }
        int allAttrs[][] = spriteAttrs;
        int drawY = y;
        int drawX = x;
        while(rows-- >= 0)
        {
            int c = col;
            int remaining = cols;
            drawX = x;
            while(remaining-- >= 0)
            {
                int index = c + row * mapW;
                // Indices past the map are skipped, and a tile value of 255 draws nothing.
                if(index < tileCount)
                {
                    int tile = readSpriteValue(layer, 0, index, false);
                    if(tile != 255)
                    {
                        int tileFlags;
                        // getTileData returns the layer's packed flag plane; without one the flags
                        // are 0.
                        if(getTileData(layer, 1, index) == null)
                            tileFlags = 0;
                        else
                            tileFlags = readSpriteValue(layer, 1, index, false);
                        if(speedPercent != 100)
                        {
                            GLLib.enableEffect(13);
                            GLLib.setEffectParam(13, 1, speedPercent);
                            GLLib.applyEffects(true);
                        }
                        // Render mode 0 draws the module at tile size. Otherwise the frame is
                        // drawn with its flip flags, and the anchor moves by a tile width for flag
                        // 1, a tile height for flag 2, and a tile height for flag 4 (subtracted
                        // when flag 1 is also set).
                        if(spriteLayers[layer].getRenderMode() == 0)
                            spriteLayers[layer].drawModuleSized(target, tile, drawX, drawY, tileFlags, tileSize[2], tileSize[5]);
                        else
                        {
                            int tileX = (tileFlags & 1) != 0 ? drawX + tileW : drawX;
                            int tileY = (tileFlags & 2) != 0 ? drawY + tileH : drawY;
                            if((tileFlags & 4) != 0)
                            {
                                if((tileFlags & 1) != 0)
                                    tileX -= tileH;
                                else
                                    tileX += tileH;
                            }
                            spriteLayers[layer].drawFrame(target, tile, tileX, tileY, tileFlags);
                        }
                        if(speedPercent != 100)
                            GLLib.disableEffect(13);
                        // On the overlay layer, the overlay layer's tile at the same index is read
                        // and its frame prepared; nothing of the overlay is drawn here.
                        if(layer == overlayLayer && overlayIndex > 0)
                        {
                            int overlayTile = readSpriteValue(overlayIndex, 0, index, false);
                            if(overlayTile != 255)
                            {
                                if(getTileData(overlayIndex, 1, index) != null)
                                    readSpriteValue(overlayIndex, 1, index, false);
                                if(spriteLayers[overlayIndex].getRenderMode() != 0)
                                    spriteLayers[overlayIndex].prepareFrame(overlayTile, 0);
                            }
                        }
                    }
                }
                drawX += tileW;
                c++;
                // Without horizontal wrap, reaching the map's right edge ends the row; with it,
                // drawing continues from column 0.
                if(c >= mapW)
                {
                    if(!wrapX)
                        break;
                    c = 0;
                }
                // Destinations wrap around the buffer edge in the same way as the tiles.
                if(buffered && drawX >= spriteAttrs[layer][7])
                    drawX = 0;
            }
            drawY += tileH;
            row++;
            if(row >= mapH)
            {
                if(!wrapY)
                    break;
                row = 0;
            }
            if(buffered && drawY >= spriteAttrs[layer][8])
                drawY = 0;
        }
        // drawX and drawY end just past the last tile drawn. A value not beyond the start means
        // drawing wrapped. Example: buffer 840, x 792 and three columns end at drawX 24, recorded
        // as 792..840 plus 0..24.
        if(hasFlag(layer, 128))
        {
            // record the updated buffer areas, split where the buffer wraps around
            int endX;
            int wrappedWidth;
            if(drawX > x)
            {
                endX = drawX;
                wrappedWidth = 0;
            } else
            {
                endX = spriteAttrs[layer][7];
                wrappedWidth = drawX;
            }
            int endY;
            int wrappedHeight;
            if(drawY > y)
            {
                endY = drawY;
                wrappedHeight = 0;
            } else
            {
                endY = spriteAttrs[layer][8];
                wrappedHeight = drawY;
            }
            // Part 0 is the main area. Parts 1 and 2 are the horizontally and vertically wrapped
            // strips, and part 3 is the wrapped corner; each is recorded only when its width or
            // height is non-zero.
            for(int part = 0; part < 4; part++)
                if((part != 1 && part != 3 || wrappedWidth != 0) && (part != 2 && part != 3 || wrappedHeight != 0))
                    setClip(layer, part != 0 && part != 2 ? 0 : x, part != 0 && part != 1 ? 0 : y,
                            part != 0 && part != 2 ? wrappedWidth : endX - x, part != 0 && part != 1 ? wrappedHeight : endY - y);

        }
    }

    static final void loadSound(String packName, int index)
    {
        if(!enabled)
            return;
        // Negative indices are ignored, and indices must be below the 50 slots made in init.
        if(index < 0)
            return;
        GLLib.openPack(packName);
        byte data[] = GLLib.readPackData(index);
        int type = GLLib.lastDataType;
        if(!enabled)
            return;
        if(data != null && data.length > 0)
        {
            // soundIds keeps the data type reported for this entry, which is set as the media type
            // before each player is created from the bytes.
            soundData[index] = data;
            soundIds[index] = type;
            playerGroups[index] = new a.a.c.Player[1];
            for(int k = 0; k < 1; k++)
            {
                a.a.c.Player group[] = playerGroups[index];
                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[index]);
                GLLib.setMediaType(soundIds[index]);
                // Each sound gets a pool of one prefetched player.
                group[k] = a.a.c.PlayerFactory.createPlayer(stream);
                a.a.c.Player groups[][] = playerGroups;
                playerGroups[index][k].prefetch();
                // The raw bytes are dropped once the first player exists. A second channel asking
                // for the sound while that player is busy therefore ends with no player.
                if(k == 0)
                    soundData[index] = null;
            }

        }
    }

    private static void sendCommand(int channel, int command, int soundId, int priority, int volume, int loopCount)
    {
        enqueueEntry(channel, command, soundId, priority, volume, loopCount);
    }

    private static void startPlayer(int channel, int soundId, int priority)
    {
        // Keeps the current sound when the channel is playing one whose priority value is below
        // the new request's, or when the same id is already assigned. Example: playing at 2, a
        // request at 5 returns, while a request at 1 replaces it.
        if(playerStates[channel] == 2 && playingOffsets[channel] < priority || playingIds[channel] == soundId && playerStates[channel] != 0)
            return;
        int ids[] = playingIds;
        // The channel is released before the search, so findFreePlayer does not see it as busy.
        releasePlayer(channel);
        players[channel] = findFreePlayer(soundId);
        if(players[channel] == null)
        {
            // Without a free pooled player, a new one is built from raw bytes if they are still
            // held.
            if(soundData[soundId] == null)
                return;
            a.a.c.Player channelPlayers[] = players;
            ByteArrayInputStream stream = new ByteArrayInputStream(soundData[soundId]);
            GLLib.setMediaType(soundIds[soundId]);
            channelPlayers[channel] = a.a.c.PlayerFactory.createPlayer(stream);
        }
        if(players[channel] != null)
        {
            // State 1 means ready but not started; case 3 of processCommands starts it.
            playerStates[channel] = 1;
            playingIds[channel] = soundId;
        }
    }

    static void initArrays(int width, int height, int reservedX, int reservedY)
    {
        // tileSize layout: [0] and [1] screen width and height, [2] and [5] tile width and height
        // (24 each), [4] and [7] zero.
        tileSize = new int[8];
        int attrDims[] = {layerCount, 20};
        spriteAttrs = (int[][])Array.newInstance(int.class, attrDims);
        int imageDims[] = {layerCount, 1};
        spriteImages = (ImageHolder[][])Array.newInstance(ImageHolder.class, imageDims);
        int surfaceDims[] = {layerCount, 1};
        spriteSurfaces = (a.a.b.Graphics[][])Array.newInstance(a.a.b.Graphics.class, surfaceDims);
        int dataDims[] = {layerCount, 2};
        spriteData = (byte[][][])Array.newInstance(byte[].class, dataDims);
        spriteLayers = new Layer[layerCount];
        tileSize[2] = 24;
        tileSize[4] = 0;
        tileSize[5] = 24;
        tileSize[7] = 0;
        // Each layer gets six dirty-rectangle slots of x, y, width and height, filled by setClip.
        int clipDims[] = {layerCount, 6, 4};
        spriteClips = (int[][][])Array.newInstance(int.class, clipDims);
        tileSize[0] = width;
        tileSize[1] = height;
        // loadSprite, allocate and drawLayerTiles return early until this flag is set.
        initialized = true;
    }

    private static final int readSpriteFrame(int layer, int plane, int col, int row)
    {
        // Both planes go through readTileValue as narrow values; plane 1 yields the 2-bit flags.
        if(plane == 1)
            return readTileValue(layer, 1, col, row, false);
        else
            return readTileValue(layer, plane, col, row, false);
    }

    static final void setOffset(int layer, int x, int y)
    {
        spriteAttrs[layer][13] = x;
        // The vertical value is mirrored by flipY before it is stored.
        spriteAttrs[layer][14] = flipY(layer, y);
        // With flag 16 the horizontal scroll is held between 0 and map width minus screen width
        // minus 1. Example: map 960, screen 800, x 200 becomes 159.
        if(hasFlag(layer, 16))
        {
            if(spriteAttrs[layer][13] < 0)
                spriteAttrs[layer][13] = 0;
            else
            if(spriteAttrs[layer][13] + tileSize[0] >= spriteAttrs[layer][5])
                spriteAttrs[layer][13] = spriteAttrs[layer][5] - tileSize[0] - 1;
        }
        // Flag 32 clamps the vertical scroll the same way, using the map height and screen height.
        if(hasFlag(layer, 32))
            if(spriteAttrs[layer][14] < 0)
                spriteAttrs[layer][14] = 0;
            else
            if(spriteAttrs[layer][14] + tileSize[1] >= spriteAttrs[layer][6])
                spriteAttrs[layer][14] = spriteAttrs[layer][6] - tileSize[1] - 1;
    }

    static final int getTileValue(int layer, int col, int row)
    {
        // The row passes through flipY before the lookup.
        return readSpriteFrame(layer, 0, col, flipY(layer, row));
    }

    static final int getTileIndex(int layer, int col, int row)
    {
        row = flipY(layer, row);
        // Returns 0 when the layer was loaded without a flag plane.
        return spriteData[layer][1] != null ? readSpriteFrame(layer, 1, col, row) : 0;
    }

    private static final byte[] getTileData(int layer, int plane, int index)
    {
        int mapW = spriteAttrs[layer][2];
        int col = index % mapW;
        int row = index / mapW;
        // Returns the layer's packed flag plane; it is null when loadSprite was given no flags.
        return spriteData[layer][1];
    }

    final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    final void selectSequence(int sequence, int loops)
    {
        // GLLib.fail is called for a missing animation set, a sequence beyond the set's count, or
        // zero loops. Sequence -1 passes these checks.
        if(animSet == null)
            GLLib.fail();
        if(sequence >= animSet.getAnimCount())
            GLLib.fail();
        if(loops == 0)
            GLLib.fail();
        // Reselecting the sequence that is still running keeps its current frame and time.
        if(!finished && sequence == sequenceIndex)
        {
            return;
        } else
        {
            sequenceIndex = sequence;
            frameTicks = frameDelay;
            setFrame(0);
            // loops counts total plays. Example: loops 3 leaves loopsLeft 2 and plays three times.
            // loops -1 gives -2, which advance never counts down, so the sequence repeats without
            // end.
            loopsLeft = loops - 1;
            finished = false;
            return;
        }
    }

    final int getFrameCount()
    {
        if(animSet == null)
            GLLib.fail();
        // Returns -1 when no sequence is selected.
        return sequenceIndex >= 0 ? animSet.getAFrameCount(sequenceIndex) : -1;
    }

    final boolean isDone()
    {
        if(sequenceIndex < 0)
            return true;
        // A sequence with a negative loop count never reports done.
        if(loopsLeft < 0)
            return false;
        else
            return finished;
    }

    final void render()
    {
        if(sequenceIndex < 0)
            return;
        boolean flag;
        // A blend level other than -1 and 100 uses effect 13, with the tint as a parameter.
        // Otherwise a tint uses effect 12. Either is applied only if not already on, and the flag
        // records that this call turned it on, so it is reset after drawing.
        if(blendIndex != -1 && blendIndex != 100 && !GLLib.isEffectEnabled(13))
        {
            GLLib.enableEffect(13);
            GLLib.setEffectLevel(blendIndex);
            if(tintIndex != -1)
                GLLib.setEffectParam(13, 2, tintIndex);
            flag = true;
        } else
        if(tintIndex == -1 || GLLib.isEffectEnabled(12))
        {
            flag = false;
        } else
        {
            GLLib.enableEffect(12);
            GLLib.setEffectParam(12, 1, tintIndex);
            flag = true;
        }
        // An override index swaps the palette for this draw only, and the previous palette is
        // restored afterwards.
        if(overrideIndex != -1)
        {
            int palette = animSet.getCurrentPalette();
            animSet.setPalette(overrideIndex);
            animSet.drawAFrame(GLLib.graphics, sequenceIndex, frameIndex, posX, posY, animFlags);
            animSet.setPalette(palette);
        } else
        {
            animSet.drawAFrame(GLLib.graphics, sequenceIndex, frameIndex, posX, posY, animFlags);
        }
        if(flag)
            GLLib.resetEffects();
    }

    final void setSequenceIndex(int sequence)
    {
        // Loops -1 makes the chosen sequence repeat until another is selected.
        selectSequence(sequence, -1);
    }

    final int setFrame(int frame)
    {
        if(sequenceIndex < 0)
            frame = -1;
        else
        {
            int count = getFrameCount();
            // Frames past the end wrap around. Example: 4 frames and frame 9 give frame 1. Setting
            // a frame also clears the elapsed time.
            for(; frame >= count; frame -= count) ;
            frameIndex = frame;
            elapsed = 0;
        }
        return frame;
    }

    final void setOverride(int index)
    {
        overrideIndex = index;
    }

    final void advance(int delta)
    {
        if(finished || sequenceIndex < 0)
            return;
        int duration = 0;
        if(sequenceIndex >= 0)
            duration = animSet.getAFrameTime(sequenceIndex, frameIndex) * frameTicks;
        if(duration == 0)
            return;
        // delta is added after the check, and surplus time carries over. Example: duration 124
        // with delta 62 per call advances on the third call, leaving 62 after that call's
        // addition. A zero duration halts the animation on that frame.
        if(elapsed >= duration)
        {
            elapsed -= duration;
            if(frameIndex < animSet.getAFrameCount(sequenceIndex) - 1)
                frameIndex++;
            else
            if(loopsLeft == 0)
                finished = true;
            else
            {
                // Only positive loop counts are decremented, so negative counts loop without end.
                if(loopsLeft > 0)
                    loopsLeft--;
                frameIndex = 0;
            }
        }
        elapsed += delta;
    }

    final void setBlend(int index)
    {
        blendIndex = index;
    }

    final Layer getAnimSet()
    {
        return animSet;
    }

    final int getSequenceIndex()
    {
        return sequenceIndex;
    }

    final int getFrameIndex()
    {
        return frameIndex;
    }

    final int getCurrentFrameId()
    {
        // Returns -1 without an animation set or a selected sequence; otherwise it asks the set
        // for the id of the current frame.
        if(animSet == null || sequenceIndex == -1)
            return -1;
        else
            return animSet.getAFrameId(sequenceIndex, frameIndex);
    }

    final void setAnimSet(Layer renderer)
    {
        animSet = renderer;
        // Selecting sequence -1 copies frameDelay into frameTicks and leaves no sequence selected,
        // so isDone reports true.
        if(renderer != null)
            selectSequence(-1, -1);
        else
            sequenceIndex = -1;
    }

    @Override
    public final void run()
    {
        // Runs until thread is set to null, draining the sound queues and then sleeping 62 ms.
        while(thread != null)
        {
            processCommands();
            try
            {
                Thread.sleep(62L);
            }
            catch(Exception ex) { }
        }
    }

    private static final int channelCount = 6;
    private static final int channelLimit = 6;
    private static int[] tileSize;
    /**
     * Number of dirty rectangles recorded so far. It is shared by all layers and indexes
     * spriteClips.
     */
    private static int clipCount;
    private static int[][][] spriteClips;
    private static Layer[] spriteLayers;
    private static a.a.b.Graphics[][] spriteSurfaces;
    /**
     * Per-layer attributes: [0],[1] draw enable pair; [2],[3] map size in tiles; [5],[6] map size
     * in pixels; [7],[8] buffer size; [9]-[12] cached first column, first row, last column, last
     * row; [13],[14] scroll; [15] flag bits; [16],[17] extra offset; [18],[19] view size.
     */
    private static int[][] spriteAttrs;
    private static ImageHolder[][] spriteImages;
    /**
     * Per layer, plane 0 holds one byte per tile and plane 1 holds the packed 2-bit flags.
     */
    private static byte[][][] spriteData;
    private static int[] soundIds;
    /**
     * Raw sound bytes per slot, kept until loadSound has built the pooled player.
     */
    private static byte[][] soundData;
    private static int soundSlotCount;
    private static int layerCount = 5;
    static int soundVolume;
    private static boolean enabled;
    /**
     * One state per channel, using the codes listed in processCommands.
     */
    private static int[] playerStates;
    private static int[] pendingCommand;
    /**
     * Ring buffers of command, sound id, priority, volume field and loop count; slot positions
     * come from queueSlot.
     */
    private static int[] commandQueue;
    private static int[] queueHeads;
    /**
     * Entries waiting per channel; together with queueHeads this marks each ring's live span.
     */
    private static int[] queueCounts;
    private static boolean dispatching;
    /**
     * Priority of the sound on each channel, compared in startPlayer against new requests.
     */
    private static int[] playingOffsets;
    private static int[] playerLoops;
    private static Thread thread;
    private static Sprite sprite;

    /**
     * Copied into frameTicks by selectSequence as the tick length of one animation time unit.
     */
    private static int frameDelay = 62;
    private static boolean muted = false;
    private static boolean initialized = false;
    private static int overlayLayer = -1;
    private static int overlayIndex = -1;
    private static int lastLayer = 0;
    private static final int attrCount = 20;

    private static int playingIds[];
    private static a.a.c.Player[][] playerGroups;
    private static int[] playerSubs;
    private static a.a.c.Player[] players;

    /**
     * Percentage used to scale layer drawing through effect 13; 100 means no scaling.
     */
    private static int speedPercent = 100;

    Layer animSet;
    int animFlags;
    int posX;
    int posY;
    private int sequenceIndex;
    private int frameIndex;
    /**
     * Time gathered toward the current frame's duration; cleared by setFrame.
     */
    private int elapsed;
    private int frameTicks;
    /**
     * Plays left after the current one; negative means endless.
     */
    private int loopsLeft;
    private boolean finished;
    /**
     * Effect 13 level used by render; -1 or 100 leave it off.
     */
    private int blendIndex;
    private int tintIndex;
    /**
     * Palette shown during render when not -1.
     */
    private int overrideIndex;

}

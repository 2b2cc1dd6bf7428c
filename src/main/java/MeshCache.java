/**
 * Loads a set of sprite frames from three resources in batches, so the work can be spread over
 * several calls. The caller constructs it with the resource names, calls load to read the header,
 * marks wanted frames with markDirty, optionally sets a batch count, then calls isDone repeatedly
 * until it returns true; reset drops every frame before the next round. Bit 0 of the header flags
 * picks the format: when clear, each frame is rebuilt as PNG bytes from shared palette pieces and
 * its compressed data, and when set, palette-indexed pixels are expanded into an int array. Both
 * paths keep their place between calls in currentIndex and the dirty bits.
 */
public class MeshCache 
{
    /**
     * Indexed by frame number; an entry stays null for frames not yet built and for empty records.
     */
    public Sprite [] frames;
    /**
     * Every PNG load of this instance fills it and clears it when done.
     */
    public byte[][] datBlocks;
    /**
     * Scratch space for one assembled PNG, sized to the largest frame and dropped when a load
     * completes.
     */
    public byte[] buffer;
	/**
	 * Read only by loadPlain; PNG frames are never turned gray.
	 */
	private int grayscale;
    
    
    /**
     *  构造一个分批读取图片帧的meshcache加载器。
     * @param file  文件根名
     */
    public MeshCache(String file, String paletteName, String dat )
    {
        // baseName is the index resource, paletteName the shared palette pieces and datName the
        // frame data; loadPlain appends a file number to datName.
        this.baseName = file;
        this.paletteName = paletteName;        
        this.datName = dat;     
		grayscale = 0;
    }
	
	/**
	 * 是否启用变灰
	 * @param grayscale 0不进行变灰 1进行变灰
	 */
	public void setGrayscale(int grayscale){
		this.grayscale = grayscale;
	}
    
    /**
     *  加载flags和sprite索引
     */
    public void load()
    {
    	
        try
        {  
            indexStream = Platform.openResource( "/" + baseName );
            flags = indexStream.readInt();   
            frameCount = indexStream.readShort();
            frames = new Sprite[frameCount];    
            // One dirty bit per frame, rounded up to whole bytes: 13 frames need (13 + 7) >> 3 = 2
            // bytes.
            dirtyBits = new byte[((frameCount + 7) >> 3)];     
            if ((flags & 1) != 0)
            {
                // The table has frameCount + 1 entries; loadPlain reads each as a data file number
                // and a byte position.
                offsets = new int[frameCount + 1];
                for (int i = 0; i < offsets.length; i++)
                {
                    offsets[i] = indexStream.readInt();
                }
            }
            indexStream.close();
            indexStream = null;
        }
        catch (Exception e)
        {
            // Failures are printed and not rethrown.
            e.printStackTrace();
        }
    }

    
    /**
     * 标志指定索引位置的sprite等待加载
     * @param frameNum
     */
    public void markDirty(int frameNum)
    {
        // Frame 10 maps to byte 1, bit 2. pendingCount grows only when the bit was clear, so
        // marking a frame twice counts once.
        int byteOffset = frameNum >> 3;
        int bitOffset = frameNum & 7;
        if((dirtyBits[byteOffset] >> bitOffset & 1) == 0)
        {
            dirtyBits[byteOffset] |= 1 << bitOffset;
            pendingCount++;
        }
    }

    /**
     * 释放所有缓存帧，准备进入新状态
     */
    public void reset()
    {
        // Setting currentIndex and currentDat to -1 makes the next isDone reread the palette data,
        // and zeroing pendingCount makes it report done until frames are marked again.
        for(int i = frames.length - 1; i >= 0; i--)
            frames[i] = null;

        for(int j = dirtyBits.length - 1; j >= 0; j--)
            dirtyBits[j] = 0;

        currentDat = -1;
        currentIndex = -1;
        loadedCount = 0;
        pendingCount = 0;  
    }

    /**
     * 设置分几批加载所有待加载的sprite。
     * @param batchCount 批数
     */
    public void setBatchCount(int batchCount)
    {
        // Must be positive. Each isDone call then builds pendingCount / batchCount frames, rounded
        // up.
        divisor = batchCount;
    }


    public boolean isDone()
    {
        // With nothing marked, 0 >= 0 returns true without opening any resource.
        if(loadedCount >= pendingCount)
            return true;
        if((flags & 1) == 0)
            return loadPng();
        else
            return loadPlain();
    }

    /**
     * 用调色板块和数据块重新拼出PNG数据并创建帧图像，每次最多加载一批。
     */
    private boolean loadPng()
    {
        boolean ok = false;
        try
        {
            if(currentIndex == -1)
            {
                // Per palette the resource holds a piece that becomes the PLTE body and an
                // optional piece for tRNS; a length of zero or less leaves the tRNS slot null.
                DataReader palIn = Platform.openResource("/" + paletteName);
                int palCount = palIn.readShort();
                dataChunks = new byte[palCount][];
                paletteChunks = new byte[palCount][];
                for(int i = 0; i < palCount; i++)
                {
                    dataChunks[i] = new byte[palIn.readShort()];
                    palIn.readFully(dataChunks[i]);
                    short paletteLen = palIn.readShort();
                    if(paletteLen > 0)
                    {
                        paletteChunks[i] = new byte[paletteLen];
                        palIn.readFully(paletteChunks[i]);
                    }
                }

                palIn.close();
                palIn = null;
                System.gc();
                Thread.sleep(50L);
                indexStream = Platform.openResource("/" + baseName);
                // Skipping the flags int makes styleCount re-read the frame count. Each frame's
                // 11-byte block holds imageWidth (0-1), imageHeight (2-3), bitDepth (4), ihdrCrc (5-8)
                // and paletteIndex (9-10).
                indexStream.skip(4);
                int styleCount = indexStream.readShort();
                datBlocks = new byte[styleCount][11];
                for(int i = 0; i < styleCount; i++)
                    indexStream.readFully(datBlocks[i]);

                indexStream.close();
                indexStream = null;
                System.gc();
                if(datStream != null)
                    datStream.close();
                // The data resource starts with its own offset table; reading it leaves the stream
                // at the first record, which is offsets[0] in the skip arithmetic below.
                datStream = Platform.openResource("/" + datName );
                offsets = new int[datStream.readShort()];
                for(int i = 0; i < offsets.length; i++)
                    offsets[i] = datStream.readInt(); 
                // bufferSize is measured once per instance and survives the cleanup below, so
                // later loads reuse it. 53 covers the fixed bytes: IHDR length, tag, 13-byte body
                // and CRC (25), the PLTE and IDAT length and tag words (16) and the 12-byte IEND
                // chunk; the 8 added for tRNS is its length and tag.
                if(bufferSize == 0)
                {
                    for(int i = 0; i < styleCount; i++)
                    {
                        short paletteIndex = (short)((datBlocks[i][9] & 0xff) << 8 | datBlocks[i][10] & 0xff);
                        int dataLen = offsets[i + 1] - offsets[i];
                        int len = PNG_SIGNATURE.length + 53 + dataChunks[paletteIndex].length + dataLen + (paletteChunks[paletteIndex] == null ? 0 : 8 + paletteChunks[paletteIndex].length);
                        if(len > bufferSize)
                            bufferSize = len;
                    }
                }
                buffer = new byte[bufferSize];
            }
            int loadedThisPass = 0;
            // With 10 frames pending and a batch count of 3 this is 4, so calls build 4, 4 and
            // then 2; frames skipped as already loaded or empty count toward the batch too.
            int chunkSize = (pendingCount + divisor - 1) / divisor;
            for(int i = currentIndex + 1; i < frameCount; i++)
            {
                int byteOffset = i >> 3;
                int bitOffset = i & 7;
                if((dirtyBits[byteOffset] >> bitOffset & 1) == 0)
                    continue;
                short imageWidth = (short)((datBlocks[i][0] & 0xff) << 8 | datBlocks[i][1] & 0xff);
                // A frame already in frames or with zero width is counted as loaded without
                // touching the data stream, and currentIndex stays put so the skip arithmetic
                // stays right.
                if(frames[i] != null || imageWidth == 0)
                {
                    dirtyBits[byteOffset] &= ~(1 << bitOffset);
                    loadedThisPass++;
                    loadedCount++;
                    if(loadedCount >= pendingCount)
                    {
                    	ok = true;
                        break;
                    }
                } else
                {
                    if(i > currentIndex + 1)
                    {
                        // The stream sits at the end of frame currentIndex, that is at
                        // offsets[currentIndex + 1]; going from frame 3 to frame 6 skips
                        // offsets[6] - offsets[4] bytes, passing frames 4 and 5.
                        datStream.skip(offsets[i] - offsets[currentIndex + 1]);
                    }
                    currentIndex = i;
                    short imageHeight = (short)((datBlocks[i][2] & 0xff) << 8 | datBlocks[i][3] & 0xff);
                    byte bitDepth = datBlocks[i][4];
                    int ihdrCrc = (datBlocks[i][5] & 0xff) << 24 | (datBlocks[i][6] & 0xff) << 16 | (datBlocks[i][7] & 0xff) << 8 | datBlocks[i][8] & 0xff;
                    short paletteIndex = (short)((datBlocks[i][9] & 0xff) << 8 | datBlocks[i][10] & 0xff);
                    int dataLen = offsets[i + 1] - offsets[i];
                    int idx = 0;
                    System.arraycopy(PNG_SIGNATURE, 0, buffer, 0, PNG_SIGNATURE.length);
                    idx += PNG_SIGNATURE.length;
                    writeInt(buffer, idx, 13);//写IHDR长度
                    idx += 4;
                    writeInt(buffer, idx, 1229472850);//写IHDR标签
                    idx += 4;
                    writeInt(buffer, idx, imageWidth);
                    idx += 4;
                    writeInt(buffer, idx, imageHeight);
                    idx += 4;
                    buffer[idx] = bitDepth;//写IHDR内容
                    idx++;
                    // Colour type 3, indexed colour, then compression, filter and interlace all 0.
                    buffer[idx] = 3;
                    idx++;
                    buffer[idx] = 0;
                    idx++;
                    buffer[idx] = 0;
                    idx++;
                    buffer[idx] = 0;
                    idx++;
                    writeInt(buffer, idx, ihdrCrc);
                    idx += 4;
                    // Stored pieces end with their four-byte CRC, so the length field is the piece
                    // size minus 4 while the whole piece is copied; a 52-byte piece gets length
                    // 48. The tRNS and IDAT chunks follow the same rule.
                    writeInt(buffer, idx, dataChunks[paletteIndex].length - 4);//写PLTE长度
                    idx += 4;
                    writeInt(buffer, idx, 1347179589);//写PLTE标签
                    idx += 4;
                    System.arraycopy(dataChunks[paletteIndex], 0, buffer, idx, dataChunks[paletteIndex].length);//写PLTE内容
                    idx += dataChunks[paletteIndex].length;
                    if(paletteChunks[paletteIndex] != null)
                    {
                        writeInt(buffer, idx, paletteChunks[paletteIndex].length - 4);
                        idx += 4;
                        writeInt(buffer, idx, 1951551059);//写tRNS标签
                        idx += 4;
                        System.arraycopy(paletteChunks[paletteIndex], 0, buffer, idx, paletteChunks[paletteIndex].length);
                        idx += paletteChunks[paletteIndex].length;
                    }
                    writeInt(buffer, idx, dataLen - 4);
                    idx += 4;
                    writeInt(buffer, idx, 1229209940);//写IDAT标签
                    idx += 4;
                    datStream.readFully(buffer, idx, dataLen);
                    idx += dataLen;
                    // The IEND chunk has a zero length and no body.
                    writeInt(buffer, idx, 0);
                    idx += 4;
                    writeInt(buffer, idx, 1229278788);//写IEND标签
                    idx += 4;
                    writeInt(buffer, idx, -1371381630);
                    idx += 4;
                    frames[i] = Platform.createImage(0, buffer, 0, idx);
                    dirtyBits[byteOffset] &= ~(1 << bitOffset);
                    loadedThisPass++;
                    loadedCount++;
                    if(loadedCount >= pendingCount)
                    {
                    	ok = true;
                        break;
                    }
                    if(loadedThisPass >= chunkSize)
                        break;
                }
            }

            // Once every marked frame is built, the large arrays and the stream are dropped and
            // the counters zeroed, so further isDone calls return true at once; bufferSize is
            // kept.
            if(ok)
            {
                datBlocks = null;
                datStream.close();
                datStream = null;
                buffer = null;
                dataChunks = null;
                paletteChunks = null;
                offsets = null;
                currentIndex = -1;
                loadedCount = 0;
                pendingCount = 0;                
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        System.gc();
        return ok;
    }

    /**
     * 按调色板索引解出ARGB像素并创建帧图像，每次最多加载一批。
     */
    private boolean loadPlain()
    {
        boolean ok = false;
        try
        { 
            if(currentIndex == -1)
            {
                // Here the palette resource holds only colour tables, four bytes per colour.
                DataReader styleList = Platform.openResource("/" + paletteName);
                int styleCount = styleList.readShort();
                dataChunks = new byte[styleCount][];
                for(int i = 0; i < styleCount; i++)
                {
                    dataChunks[i] = new byte[styleList.readShort()];
                    styleList.readFully(dataChunks[i]);
                }                           
                styleList.close();
                styleList = null;
 
            }
            int loadedThisPass = 0;
            int chunkSize = (pendingCount + divisor - 1) / divisor;
            for(int i = currentIndex + 1; i < frameCount; i++)
            {
                if((dirtyBits[i >> 3] >> (i & 7) & 1) == 0)
                    continue;
                if(frames[i] != null)
                {
                    dirtyBits[i >> 3] &= ~(1 << (i & 7));
                    loadedThisPass++;
                    loadedCount++;
                    if(loadedCount >= pendingCount)
                    {
                    	ok = true;
                        break;
                    }
                    continue;
                }
                // The top bits of an offset pick the data file and the low 20 bits the byte
                // position in it: 0x00300040 opens datName followed by 3 and skips 64 bytes.
                int datNumber = offsets[i] >> 20;
                if(datNumber != currentDat)
                {
                    currentDat = datNumber;
                    if(datStream != null)
                        datStream.close();
                    datStream = Platform.openResource( "/" + datName + datNumber);
                    System.out.println("dat name:/" + datName +""+datNumber+" datIN:"+datStream);
                    datStream.skip(offsets[i] & 0xfffff);
                } else
                if(i > currentIndex + 1)
                {
                    // Within one file the high bits cancel, leaving the byte gap from the end of
                    // frame currentIndex to frame i; this relies on frame currentIndex + 1
                    // starting where frame currentIndex ended.
                    datStream.skip(offsets[i] - offsets[currentIndex + 1]);
                }
                currentIndex = i;
                short width = datStream.readShort();
                // An empty record counts as loaded, with no frame.
                if(width == 0)
                {
                    dirtyBits[i >> 3] &= ~(1 << (i & 7));
                    loadedThisPass++;
                    loadedCount++;
                    if(loadedCount >= pendingCount)
                    {
                    	ok = true;
                        break;
                    }
                    continue;
                }
                short height = datStream.readShort();
                // After width come height and palette number as shorts, then width * height bytes,
                // one palette index per pixel.
                short paletteIndex = datStream.readShort();
                byte rgbPalette[] = dataChunks[paletteIndex];
                int numPixels = width * height;
                int pixels[] = new int[numPixels];
                for(int p = 0; p < numPixels; p++)
                {
                    // Shifted left by 2 because each colour takes four bytes, so index 3 reads
                    // bytes 12 to 15; the first byte lands in the top byte of the pixel and the
                    // fourth in the bottom byte.
                    int paletteIndexPixel = (datStream.readByte() & 0xff) << 2;
                    pixels[p] |= (rgbPalette[paletteIndexPixel] & 0xff) << 24;
                    pixels[p] |= (rgbPalette[paletteIndexPixel + 1] & 0xff) << 16;
                    pixels[p] |= (rgbPalette[paletteIndexPixel + 2] & 0xff) << 8;
                    pixels[p] |= rgbPalette[paletteIndexPixel + 3] & 0xff;
                    if (grayscale == 1)
                    {
                    	int tmp = pixels[p];
                    	// Luma weights scaled by 1.5 and capped. White gives 76 + 149 + 29 = 254,
                    	// times 1.5 is 381, capped to 255. The gray goes to red, green and blue,
                    	// and alpha is kept.
                    	int r = ((tmp>>16)&0xff)*299/1000;
                    	int g = ((tmp>>8)&0xff)*587/1000;
                    	int b = ((tmp>>0)&0xff)*114/1000;
                    	int gray=(r + g + b)*15/10;
                    	if(gray>255)	gray=255;
                    	tmp&=0xFF000000;
                    	tmp|=gray<<16|gray<<8|gray;
                    	pixels[p]=tmp;
                    }
                }

                frames[i] = Platform.createRgbImage(pixels, width, height);
                dirtyBits[i >> 3] &= ~(1 << (i & 7));
                loadedThisPass++;
                loadedCount++;
                if(loadedCount >= pendingCount)
                {
                	ok = true;
                    break;
                }
                if(loadedThisPass >= chunkSize)
                    break;
            }

            // currentDat is reset too, so the next load reopens its data file rather than skipping
            // on a closed stream.
            if(ok)
            {
                if(datStream != null)
                {
                    datStream.close();
                    datStream = null;
                }
                currentDat = -1;
                dataChunks = null;
                paletteChunks = null;
                currentIndex = -1;
                loadedCount = 0;
                pendingCount = 0;                
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        System.gc();
        return ok;
    }

    /**
     * Writes value big-endian: 13 becomes 00 00 00 0D.
     */
    private void writeInt(byte[] bs, int off, int value)
    {
        bs[off++] = (byte) (value >> 24);
        bs[off++] = (byte) (value >> 16);
        bs[off++] = (byte) (value >> 8);
        bs[off++] = (byte) value;
    }
     
    private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Bit 0 set selects loadPlain, clear selects loadPng.
     */
    private int flags;
    private int frameCount;
    private String baseName;
    private String paletteName;    
    private String datName;
    private byte[] dirtyBits;
    /**
     * Distinct frames marked since the last completed load or reset; loadedCount counts those
     * handled so far.
     */
    private int pendingCount;
    private int loadedCount;    
    /**
     * Number of batches; 1 builds every pending frame in one call.
     */
    private int divisor = 1;
    /**
     * Last frame whose record was read from the data stream; -1 means the next call starts a fresh
     * pass and reopens the resources.
     */
    private int currentIndex = -1;
    /**
     * Number of the data file datStream has open in loadPlain, -1 when none.
     */
    private int currentDat = -1;
    /**
     * PLTE pieces in loadPng, colour tables in loadPlain; both indexed by palette number.
     */
    private byte dataChunks[][];
    private byte paletteChunks[][];
    /**
     * Record positions: from the index header for loadPlain, from the data resource for loadPng.
     */
    private int offsets[];
    private DataReader indexStream;
    private DataReader datStream;
    /**
     * Largest assembled PNG size in bytes; 0 until the first PNG load measures it.
     */
    private int bufferSize;    

    
}

/*
 * Builds and caches pre-rendered animation frames of a sprite and draws them scaled, keeping every
 * entry in a pair of parallel arrays sorted by a packed int key. prepareSprite walks an
 * animation's frames and, depending on bPrecalculating, either renders each frame into a few
 * pre-scaled Images per palette or composes it into one pixel buffer of palette indices or ARGB
 * colours, then stores frame entries plus one animation entry. drawSprite looks up the animation
 * entry, picks a frame from elapsed time and draws it, and releaseSprite removes those entries.
 * init must run first because it allocates the outer palette tables that findTransparentIndex
 * fills. Palette and blend choices live in static state set by setDrawState or reset, and
 * decoding, scaling and drawing all share the GameCanvas.s_rgbTemp buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCache
{
	/**
	 * ARGB pixels of the composed frame, row-major with width frameBounds[0]; set only when the
	 * last part was copied from a module Image rather than from decoded indices.
	 */
	private int[] pixels;
	/**
	 * One palette index per pixel of the composed frame, stored as a byte and read back with &
	 * 0xFF, so indices 128 to 255 survive the sign of byte.
	 */
	private byte[] indexedPixels;
	
	/**
	 * Palette whose colours are baked into pixels, or -1 when none are; drawSprite uses pixels
	 * only when this equals the current palette.
	 */
	private int paletteIndex;
	/**
	 * Pre-scaled images indexed first by palette and then by scale step, filled by
	 * prepareScaledSprite.
	 */
	private Image[][] images;
	/**
	 * Four shorts per group: width, height, x offset, y offset. Pre-scaled entries have one group
	 * per scale step; composed frames have a single group with unscaled values.
	 */
	private short[] frameBounds;
	/**
	 * Five shorts per animation frame starting at i * 5: duration, x offset, y offset, flags,
	 * frame id.
	 */
	private short[] animFrames;
	private int frameCount;
	/**
	 * aliasCount counts parts whose module type is 1; transparentIndex is the palette index that
	 * marks empty pixels in indexedPixels.
	 */
	private int aliasCount = 0, transparentIndex;
	
	/**
	 * Draw state read by drawSprite: whether to blend palettes, the blend scale (-1 means
	 * unscaled) and the palette to draw with.
	 */
	private static boolean bBlendPalette;
	private static int blendAlpha;
	private static int currentPalette = 0;
	
	/**
	 * Per sprite id and palette, copies of the palette taken the first time findTransparentIndex
	 * sees it; drawSprite reads colours from modifiedPalettes and blend alphas from
	 * originalPalettes.
	 */
	private static int[][][] modifiedPalettes = null;
	private static int[][][] originalPalettes = null;
	
	/**
	 * Does nothing with its arguments; callers fill every field after construction.
	 */
	private SpriteCache(int sprite, int arg, int i, boolean isText)
	{
	}
	
	/**
	 * Selects the pre-scaled image path and gives both palette tables 20 sprite slots. It has to
	 * run before prepareSprite, since findTransparentIndex and drawSprite index these tables
	 * directly.
	 */
	public static void init(boolean bps, int maxPrecalcMem)
	{
		bPrecalculating = true;
		
		modifiedPalettes = new int[20][][];
		originalPalettes = new int[20][][];
	}
	
	// sorted cache keys and their entries, searched by binary search
	private static int[] cacheKeys = new int[250];
	/**
	 * Shares its index with cacheKeys; slots from cacheSize on hold no live entry.
	 */
	private static SpriteCache[] cacheValues = new SpriteCache[250];
	/**
	 * Number of live entries; the first cacheSize keys are kept in ascending signed order.
	 */
	private static int cacheSize = 0;
	
	/**
	 * Searches a[low..high], both ends inclusive, and returns the key's index when present;
	 * otherwise it returns the index where the range shrank to one element, which sits next to the
	 * key's insertion point. Callers compare a[result] with the key to tell the cases apart.
	 * Example with {10, 20, 30} and key 25: mid 1 holds 20 so low becomes 2, mid 2 holds 30, the
	 * range has one element, and 2 is returned.
	 */
	private static int binarySearch(int[] a, int low, int high, int key)
	{
		int mid;
		
		while(key != (a[(mid = low + (high - low) / 2)]))
		{
			// high never drops below low, because mid is less than high whenever high > low, so
			// this is the only exit without a match.
			if(high - low == 0)    // reduced to one element
			{
				mid = low;
				break;
			}
			else if(key < a[(mid = low + (high - low) / 2)])
			{
				high = mid;
			}
			else
			{
				low = mid + 1;
			}
		}
		return mid;
	}
	
	/**
	 * Inserts value under key keeping the keys sorted, or replaces the value when the key is
	 * already present; a null value is refused and leaves the cache unchanged.
	 */
	private static void cachePut(int key, SpriteCache value)
	{
		if(cacheKeys == null)
		{
			logKeyState(-1, 0);
			return;
		}
		else if(value == null)
		{
			logKeyState(key, 1);
			return;
		}
		
		if(cacheSize > 0)
		{
			// A smaller key at the returned slot means the new key goes one slot later. Example
			// with {10, 20, 30}: key 35 gets 2, and 30 < 35 moves pos to 3; key 25 also gets 2 and
			// keeps it because 30 > 25.
			int pos = binarySearch(cacheKeys, 0, cacheSize - 1, key);
			
			// key already in cache
			if(cacheKeys[pos] == key)
			{
				logKeyState(key, 2);
				cacheValues[pos] = value;
				return;
			}
			else if(cacheKeys[pos] < key)
				pos++;
			
			// Shifts from the top down so each entry is copied before its slot is overwritten,
			// opening slot pos.
			for(int i = cacheSize; i > pos; i--)
			{
				cacheKeys[i] = cacheKeys[i - 1];
				cacheValues[i] = cacheValues[i - 1];
			}
			
			cacheKeys[pos] = key;
			cacheValues[pos] = value;
			
			cacheSize++;
		}
		else
		{
			cacheKeys[0] = key;
			cacheValues[0] = value;
			cacheSize++;
		}
	}
	
	/**
	 * Returns the entry for key, or null when the cache is empty or the key is absent.
	 */
	private static SpriteCache cacheGet(int key)
	{
		if(cacheSize > 0)
		{
			int pos = binarySearch(cacheKeys, 0, cacheSize - 1, key);
			if(cacheKeys[pos] != key)
				return null;
			else
				return cacheValues[pos];
		}
		
		return null;
	}
	
	/**
	 * Removes and returns the entry for key, shifting later entries down one slot to keep the
	 * arrays dense and sorted; returns null when the key is absent.
	 */
	private static SpriteCache cacheRemove(int key)
	{
		if(cacheSize > 0)
		{
			SpriteCache value;
			
			int pos = binarySearch(cacheKeys, 0, cacheSize - 1, key);
			if(cacheKeys[pos] != key)
				return null;
			else
			{
				value = cacheValues[pos];
				
				for(int i = pos; i < cacheSize - 1; i++)
				{
					cacheKeys[i] = cacheKeys[i + 1];
					cacheValues[i] = cacheValues[i + 1];
				}
				
				cacheSize--;
				
				return value;
			}
		}
		
		return null;
	}
	
	// packs sprite id, frame id (10 bits) and two flags into one key
	private static int makeKey(int sprite, int frame, boolean isAnim, boolean isTexture)
	{
		// Sprite takes bits 10 to 29 and the flags take bits 30 and 31. For example sprite 29,
		// frame 5, isAnim true gives (29 << 10) + 5 + (1 << 30) = 1073771525. A frame of 1024 or
		// more spills into the sprite bits, and isTexture sets the sign bit, so such keys sort below
		// all others.
		return (sprite << 10) + frame + ((isAnim?1 : 0) << 30) + ((isTexture?1 : 0) << 31);
	}
	
	/**
	 * Splits a key back into its fields for diagnostics; key -1 means no key is available. msg
	 * selects the case: 0 missing cache, 1 null value, 2 duplicate key.
	 */
	private static void logKeyState(int key, int msg)
	{
		int sprite = -1;
		int frame = -1;
		int isAnim = -1;
		int isTexture = -1;
		
		if(key != -1)
		{
			// The 10-bit mask keeps only sprite ids below 1024.
			sprite = (key >> 10) & 0x03FF;
			frame = key & 0x03FF;
			isAnim = (key >> 30) & 1;
			isTexture = (key >> 31) & 1;
		}
		
		switch(msg)
		{
			case 0:
				return;
			case 1:
				new StringBuffer().append("sprite:").append(sprite).append(" frame:").append(frame).append(" isAnim:")
					.append(isAnim).append(" isTexture:").append(isTexture).append(" value == null");
				return;
			case 2:
				new StringBuffer().append("sprite:").append(sprite).append(" frame:").append(frame).append(" isAnim:")
					.append(isAnim).append(" isTexture:").append(isTexture).append(" already in the hashtable!");
				break;
		}
	}
	
	/**
	 * Makes sure the sprite's palette tables exist, copies palette paletteIndex into both tables
	 * the first time, and returns the first index whose alpha byte is zero, or 0 if there is none.
	 * Example: a palette starting 0xFF000000, 0x00FF00FF returns 1. Both branches scan the live
	 * paletteData, not the saved copy.
	 */
	private static int findTransparentIndex(int spriteID, int paletteIndex)
	{
		Sprite sprite = GameCanvas.sprites[spriteID];
		
		if(originalPalettes[spriteID] == null)
			originalPalettes[spriteID] = new int[sprite.paletteCount][];
		
		if(modifiedPalettes[spriteID] == null)
			modifiedPalettes[spriteID] = new int[sprite.paletteCount][];
		
		int idx = 0;
		
		if(originalPalettes[spriteID][paletteIndex] == null)
		{
			originalPalettes[spriteID][paletteIndex] = new int[sprite.paletteData[paletteIndex].length];
			
			System.arraycopy(sprite.paletteData[paletteIndex], 0, originalPalettes[spriteID][paletteIndex], 0, sprite.paletteData[paletteIndex].length);
			
			for(int i = 0; i < sprite.paletteData[paletteIndex].length; i++)
				if((sprite.paletteData[paletteIndex][i] & 0xFF000000) == 0)
				{
					idx = i;
					break;
				}
		}
		else
		{
			for(int i = 0; i < sprite.paletteData[paletteIndex].length; i++)
				if((sprite.paletteData[paletteIndex][i] & 0xFF000000) == 0)
				{
					idx = i;
					break;
				}
		}
		
		// A copy already present is never overwritten here, so it persists across calls.
		if(modifiedPalettes[spriteID].length > paletteIndex && modifiedPalettes[spriteID][paletteIndex] == null)
		{
			modifiedPalettes[spriteID][paletteIndex] = new int[sprite.paletteData[paletteIndex].length];
			
			System.arraycopy(sprite.paletteData[paletteIndex], 0, modifiedPalettes[spriteID][paletteIndex], 0, sprite.paletteData[paletteIndex].length);
		}
		
		return idx;
	}
	
	/**
	 * 8.8 scale of each precomputed step, written by prepareScaledSprite; three slots match the
	 * three steps prepareSprite asks for.
	 */
	public static int[] scaleFactors = new int[3];
	/**
	 * Step chosen by the most recent pre-scaled draw.
	 */
	public static int scaleIndex;
	
	/**
	 * True after init; selects pre-scaled images in prepareSprite and drawSprite instead of
	 * composed pixel buffers.
	 */
	private static boolean bPrecalculating;
	
	/**
	 * Renders frame frameID once into an offscreen image and builds times nearest-neighbour copies
	 * at scales (i + 1) / times, storing them under the sprite's current palette in an entry keyed
	 * by sprite and frame. With times 3 the 8.8 scales are 85, 170 and 256. An entry that already
	 * has images for this palette is left alone.
	 */
	private static void prepareScaledSprite(int spriteID, int frameID, int times, int palID)
	{
		int paletteIndex;
		
		int nbrPals = GameCanvas.sprites[spriteID].paletteCount;
		paletteIndex = GameCanvas.sprites[spriteID].getPaletteIndex();
		
		SpriteCache ss;
		
		if((ss = cacheGet(makeKey(spriteID, frameID, false, false))) == null)
		{
			ss = new SpriteCache(spriteID, frameID, -1, false);
			// Four bounds per step, so the array fits times steps.
			ss.frameBounds = new short[times<<2];
			ss.images = new Image[nbrPals][];
		}
		
		short[] moduleBounds = ss.frameBounds;
		Image[][] moduleImages = ss.images;
		
		// Images are kept per palette, so another palette of the same frame still gets rendered.
		if(moduleImages[paletteIndex] != null)
			return;
		
		int[] bounds;
		
		int frame = frameID;
		
		//get sprite bounds ----------------------
		bounds = new int[4];
		
		GameCanvas.sprites[spriteID].getBounds(bounds, frame, 0, 0, 0);
		
		int offsetX = bounds[0];
		int offsetY = bounds[1];
		int sizeX = bounds[2] - offsetX;
		int sizeY = bounds[3] - offsetY;
		
		//render into an image
		
		Image temp;
		Graphics tempG;
		int transparency;
		
		// Grows the shared RGB buffer to hold the whole frame; Sprite.s_rgbBuffer is pointed at
		// the same array so both keep sharing it.
		if(sizeX * sizeY > GameCanvas.s_rgbTemp.length)
		{
			GameCanvas.s_rgbTemp = null;
			Sprite.s_rgbBuffer = null;
			Sprite.s_rgbBuffer = GameCanvas.s_rgbTemp = new int[sizeX * sizeY];
		}
		
		temp = Image.createImage(sizeX, sizeY);
		tempG = temp.getGraphics();
		
		// getDisplayColor gives the colour the device really stores for magenta, so pixels read
		// back by getImageRGB can be compared against it even on displays with fewer colour bits.
		transparency = tempG.getDisplayColor(0x00FF00FF) & 0xFFFFFF; //get the transparent color
		
		tempG.setColor(0x00FF00FF);
		// The magenta background marks pixels the frame does not cover.
		tempG.fillRect(0, 0, sizeX, sizeY);
		
		// Painting at minus the bounds origin puts the frame's top-left corner at 0, 0 of the
		// image.
		GameCanvas.sprites[spriteID].paint(tempG, frame, -offsetX, -offsetY, 0, 0, 0);
		GameCanvas.getImageRGB(temp, GameCanvas.s_rgbTemp, 0, sizeX, 0, 0, sizeX, sizeY);
		
		//create scaled images
		int[] scaled = new int[sizeX * sizeY];
		moduleImages[paletteIndex] = new Image[times];
		
		int step, scale, tx, ty;
		
		for(int i = 0; i < times; i++)
		{
			step = i + 1;
			// Fixed point with 256 as 1.0: step 2 of 3 gives 512 / 3 = 170.
			scale = (step << 8) / times;
			
			scaleFactors[i] = scale;
			
			tx = GameCanvas.toPixel(sizeX * scale);
			ty = GameCanvas.toPixel(sizeY * scale);
			
			// A step never shrinks below one pixel, so createRGBImage always gets a non-empty
			// size.
			if(tx < 1)
				tx = 1;
			
			if(ty < 1)
				ty = 1;
			
			// Width, height and scaled origin of this step, read back by drawSprite to place the
			// image.
			moduleBounds[(i << 2)    ] = (short) (tx);
			moduleBounds[(i << 2) + 1] = (short) (ty);
			
			moduleBounds[(i << 2) + 2] = (short) (GameCanvas.toPixel(bounds[0] * scale));
			moduleBounds[(i << 2) + 3] = (short) (GameCanvas.toPixel(bounds[1] * scale));
			
			for(int j = 0; j < ty; j++)
				for(int k = 0; k < tx; k++)
				{
					//get source position, scaled around the centre
					int cx = ((k - (tx>>1)) << 8) / scale + (sizeX>>1);
					int cy = ((j - (ty>>1)) << 8) / scale + (sizeY>>1);
					
					// Example: with scale 128, tx 20 and sizeX 40, k = 0 gives -2560 / 128 + 20 =
					// 0. Rounding can still put a coordinate just outside the frame, so it is
					// clamped to the edge.
					if(cx < 0)
						cx = 0;
					
					if(cx >= sizeX)
						cx = sizeX - 1;
					
					if(cy < 0)
						cy = 0;
					
					if(cy >= sizeY)
						cy = sizeY - 1;
					
					int color;
					
					// Background pixels become 0x00FF00FF, which has zero alpha, so createRGBImage
					// with processAlpha true shows them as transparent.
					if(((color = GameCanvas.s_rgbTemp[cx + cy * sizeX]) & 0x00FFFFFF) == transparency)
						color = 0x00FF00FF;
					
					scaled[k + j * tx] = color;
				}
			
			moduleImages[paletteIndex][i] = Image.createRGBImage(scaled, tx, ty, true);
		}
		
		// Stores the entry; when it already existed, this puts the same object back under its key.
		cachePut(makeKey(spriteID, frameID, false, false), ss);
	}
	
	/**
	 * Builds the frame entry for animation anim and an entry for every part in it, then stores the
	 * frame under an isAnim key. The spriteID argument is overwritten, so this always works on sprite
	 * 0x1d, which is 29. Each part uses five shorts in animFrames: weight, width, height, flags and
	 * module id.
	 */
	public static void prepareSprite(int spriteID, int anim)
	{
		SpriteCache ss;
		
		// always works on sprite 0x1d
		spriteID = 0x1d;
		
		ss = new SpriteCache(spriteID, -1, anim, false);
		Sprite frames = GameCanvas.sprites[spriteID];
		
		// frameCount frames, five shorts each.
		ss.frameCount = frames.getAnimFrameCount(anim);
		ss.animFrames = new short[5 * ss.frameCount];
		
		for(int i = 0; i < ss.frameCount; i++)
		{
			int frameId = frames.getAnimFrame(anim, i);
			
			if(bPrecalculating == true)
			{
				// Number of precomputed steps, which is also the size of scaleFactors.
				int zoom_level = 3;
				
				if(zoom_level <= 0)
					new StringBuffer().append(zoom_level).append(" level to precalc!");
				else
					prepareScaledSprite(spriteID, frameId, zoom_level, -1);
			}
			else
			{
				boolean isTexture = false;
				int[] paletteIndexs = null;
				int baseID = spriteID;
				SpriteCache moduleCache;
				
				// Frame entries are shared by key, so one already built by another animation is
				// reused and refilled.
				if((moduleCache = cacheGet(makeKey(baseID, frameId, false, isTexture))) == null)
				{
					moduleCache = new SpriteCache(baseID, frameId, -1, isTexture);
					// -1 marks that no palette is baked into pixels yet.
					moduleCache.paletteIndex = -1;
				}
				
				Sprite module = GameCanvas.sprites[baseID];
				
				baseID = isTexture == true ? baseID + 37 : baseID;
				
				// Reset before palettes are scanned; with several palettes, the index found for
				// the last one is kept.
				moduleCache.transparentIndex = 0;
				
				if(module.encodedData != null)
				{
					if(paletteIndexs == null)
						for(int l = 0; l < module.paletteCount; l++)
							moduleCache.transparentIndex = findTransparentIndex(baseID, l);
					else
						for(int l = 0; l < paletteIndexs.length; l++)
							moduleCache.transparentIndex = findTransparentIndex(baseID, paletteIndexs[l]);
				}
				
				boolean bUseDataBuffer = false;
				
				int[] size = new int[4];
				module.getBounds(size, frameId, 0, 0, 0);
				
				int offsetX = size[0];
				int offsetY = size[1];
				int frameSizeX = size[2] - size[0];
				int frameSizeY = size[3] - size[1];
				
				// Starts every pixel as transparentIndex, so pixels that no part covers stay
				// transparent on the indexed path.
				int pixels[] = new int[frameSizeX * frameSizeY];
				
				for(int l = 0; l < pixels.length; l++)
					pixels[l] = moduleCache.transparentIndex;
				
				// The parts of this frame occupy partCount consecutive slots from
				// partStarts[frameId] in the part arrays.
				byte partCount = module.partCounts[frameId];
				int mStart = module.partStarts[frameId];
				int moduleId, transform, sizeX, sizeY;
				
				for(int part = 0; part < partCount; part++, mStart++)
				{
					// & 0xFF reads the module id as unsigned, 0 to 255.
					moduleId = module.moduleIds[mStart] & 0xFF;
					// size[0] and size[1] are reused as the part's position inside the frame
					// buffer.
					size[0] = module.partX[mStart] - offsetX;
					size[1] = module.partY[mStart] - offsetY;
					transform = module.partTransforms[mStart];
					sizeX = module.getModuleWidth(moduleId);
					sizeY = module.getModuleHeight(moduleId);
					
					// Type 0 modules hold pixels and are copied; type 1 modules only increase
					// aliasCount.
					if(module.getModuleType(moduleId) == 0)
					{
						if(module.encodedData != null)
						{
							// decode the module's palette indices into s_rgbTemp
							int dataStart = module.dataOffsets[moduleId];
							// dataStart walks encodedData from this module's offset; every decoder
							// below stops once pos reaches width * height.
							int moduleWidth = module.getModuleWidth(moduleId);
							int moduleHeight = module.getModuleHeight(moduleId);
							byte[] data = module.encodedData;
							int pos = 0;
							
							int length = moduleWidth * moduleHeight;
							
							if(length > GameCanvas.s_rgbTemp.length)
								new StringBuffer().append("ERROR: sizeX x sizeY > s_rgbTemp.length (").append(moduleWidth).append(" x ").append(moduleHeight).append(" = ").append(length).append(" > ").append(GameCanvas.s_rgbTemp.length).append(") !!!");
							
							int[] rgbTemp = GameCanvas.s_rgbTemp;
							
							if(module.encoding == 0x64f0)
							{
								// each byte holds a colour index and a repeat count
								while(pos < length)
								{
									// repeat-- >= 0 writes repeat + 1 copies: with shiftBits 4 and
									// maskBits 0x0F, byte 0x35 writes index 5 four times.
									int bs = data[dataStart++] & 0xFF;
									int color = bs & module.maskBits;
									int repeat = bs >> module.shiftBits;
									
									while(repeat-- >= 0)
										rgbTemp[pos++] = color;
								}
							}
							else if(module.encoding == 0x27f1)
							{
								// high bit set: run of the next byte, else a single index
								while(pos < length)
								{
									// Example: bytes 0x83, 0x07 write index 7 three times; byte
									// 0x05 writes index 5 once.
									int bs = data[dataStart++] & 0xFF;
									
									if(bs > 127)
									{
										int color = data[dataStart++] & 0xFF;
										bs -= 128;
										
										while(bs-- > 0)
											rgbTemp[pos++] = color;
										
										continue;
									}
									
									rgbTemp[pos++] = bs;
								}
							}
							else if(module.encoding == 0x56f2)
							{
								// high bit set: literal indices follow, else a run of the next byte
								while(pos < length)
								{
									// Example: 0x82 copies the next two bytes as indices; 0x04,
									// 0x09 writes index 9 four times.
									int bs = data[dataStart++] & 0xFF;
									
									if(bs > 127)
									{
										bs -= 128;
										
										while(bs-- > 0)
											rgbTemp[pos++] = data[dataStart++] & 0xFF;
										
										continue;
									}
									
									int color = data[dataStart++] & 0xFF;
									
									while(bs-- > 0)
										rgbTemp[pos++] = color;
								}
							}
							else if(module.encoding == 0x1600)
							{
								// two 4-bit indices per byte
								while(pos < length)
								{
									byte bs = data[dataStart++];
									// High nibble first, so byte 0x3A gives indices 3 then 10.
									rgbTemp[pos++] = bs >> 4 & 0xF;
									rgbTemp[pos++] = bs & 0xF;
								}
							}
							else if(module.encoding == 0x400)
							{
								// four 2-bit indices per byte
								while(pos < length)
								{
									byte bs = data[dataStart++];
									// Most significant pair first: byte 0xB4 gives 2, 3, 1, 0.
									rgbTemp[pos++] = bs >> 6 & 3;
									rgbTemp[pos++] = bs >> 4 & 3;
									rgbTemp[pos++] = bs >> 2 & 3;
									rgbTemp[pos++] = bs & 3;
								}
							}
							else if(module.encoding == 0x200)
							{
								// eight 1-bit indices per byte
								while(pos < length)
								{
									byte bs = data[dataStart++];
									// Most significant bit first; & 1 drops the sign bits that >>
									// copies from a negative byte.
									rgbTemp[pos++] = bs >> 7 & 1;
									rgbTemp[pos++] = bs >> 6 & 1;
									rgbTemp[pos++] = bs >> 5 & 1;
									rgbTemp[pos++] = bs >> 4 & 1;
									rgbTemp[pos++] = bs >> 3 & 1;
									rgbTemp[pos++] = bs >> 2 & 1;
									rgbTemp[pos++] = bs >> 1 & 1;
									rgbTemp[pos++] = bs & 1;
								}
							}
							else
								new StringBuffer().append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(module.encoding);
							
							// The part now holds palette indices, so transparency is tested
							// against transparentIndex, not the alpha byte.
							bUseDataBuffer = true;
						}
						else if(module.images != null && module.images[module.getPaletteIndex()] != null && module.images[module.getPaletteIndex()][moduleId] != null)
						{
							// Reads the module image of the sprite's current palette as ARGB, with
							// width sizeX as the row stride.
							GameCanvas.getImageRGB(module.images[module.getPaletteIndex()][moduleId], GameCanvas.s_rgbTemp, 0, sizeX, 0, 0, sizeX, sizeY);
							
							bUseDataBuffer = false;
							// Records which palette these ARGB colours came from.
							moduleCache.paletteIndex = module.getPaletteIndex();
						}
						else
							new StringBuffer("PrepareZoomedSprite: module data not avaible spriteID=").append(baseID).append(" frameID=").append(frameId).append(" isTexture=").append(isTexture);
						
						// copy the part into the frame, transformed
						switch(transform & 0x7)
						{
							// Each case maps source pixel (l, k), read row-major with width sizeX,
							// to a frame position relative to the part's corner. On the indexed
							// path a pixel equal to transparentIndex is skipped, and on the ARGB
							// path a pixel with zero alpha is skipped, so earlier parts show
							// through.
							case 0: // identity
								for(int k = 0; k < sizeY; k++)
									for(int l = 0; l < sizeX; l++)
									{
										int srcPos = k * sizeX + l;
										int dstPos = (size[1] + k) * frameSizeX + size[0] + l;
										
										if(bUseDataBuffer == true)
										{
											if(GameCanvas.s_rgbTemp[srcPos] != moduleCache.transparentIndex)
												pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
										}
										else if((GameCanvas.s_rgbTemp[srcPos] & 0xFF000000) != 0)
											pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
									}
								
								break;
							
							// Swaps axes: source column l becomes row l, so the part covers sizeY
							// columns and sizeX rows.
							case 5:
								for(int k = 0; k < sizeY; k++)
									for(int l = 0; l < sizeX; l++)
									{
										int srcPos = k * sizeX + l;
										int dstPos = (size[1] + l) * frameSizeX + size[0] + k;
										
										if(bUseDataBuffer == true)
										{
											if(GameCanvas.s_rgbTemp[srcPos] != moduleCache.transparentIndex)
												pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
										}
										else if((GameCanvas.s_rgbTemp[srcPos] & 0xFF000000) != 0)
											pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
									}
								
								break;
							
							// Source row k lands in column sizeY - k - 1 and column l in row l, a
							// quarter turn clockwise.
							case 4:
								for(int k = 0; k < sizeY; k++)
									for(int l = 0; l < sizeX; l++)
									{
										int srcPos = k * sizeX + l;
										int dstPos = (size[1] + l) * frameSizeX + size[0] + (sizeY - k - 1);
										
										if(bUseDataBuffer == true)
										{
											if(GameCanvas.s_rgbTemp[srcPos] != moduleCache.transparentIndex)
												pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
										}
										else if((GameCanvas.s_rgbTemp[srcPos] & 0xFF000000) != 0)
											pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
									}
								
								break;
							
							case 3: // rot180
								for(int k = 0; k < sizeY; k++)
									for(int l = 0; l < sizeX; l++)
									{
										int srcPos = k * sizeX + l;
										int dstPos = (size[1] + (sizeY - k - 1)) * frameSizeX + size[0] + (sizeX - l - 1);
										
										if(bUseDataBuffer == true)
										{
											if(GameCanvas.s_rgbTemp[srcPos] != moduleCache.transparentIndex)
												pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
										}
										else if((GameCanvas.s_rgbTemp[srcPos] & 0xFF000000) != 0)
											pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
									}
								
								break;
							
							case 1: // xflip
								for(int k = 0; k < sizeY; k++)
									for(int l = 0; l < sizeX; l++)
									{
										int srcPos = k * sizeX + l;
										int dstPos = (size[1] + k) * frameSizeX + size[0] + (sizeX - l - 1);
										
										if(bUseDataBuffer == true)
										{
											if(GameCanvas.s_rgbTemp[srcPos] != moduleCache.transparentIndex)
												pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
										}
										else if((GameCanvas.s_rgbTemp[srcPos] & 0xFF000000) != 0)
											pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
									}
								
								break;
							
							case 2: // yflip
								for(int k = 0; k < sizeY; k++)
									for(int l = 0; l < sizeX; l++)
									{
										int srcPos = k * sizeX + l;
										int dstPos = (size[1] + (sizeY - k - 1)) * frameSizeX + size[0] + l;
										
										if(bUseDataBuffer == true)
										{
											if(GameCanvas.s_rgbTemp[srcPos] != moduleCache.transparentIndex)
												pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
										}
										else if((GameCanvas.s_rgbTemp[srcPos] & 0xFF000000) != 0)
											pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
									}
								
								break;
							
							// Both axes are swapped and reversed: source (l, k) lands at column
							// sizeY - k - 1, row sizeX - l - 1.
							case 6:
								for(int k = 0; k < sizeY; k++)
									for(int l = 0; l < sizeX; l++)
									{
										int srcPos = k * sizeX + l;
										int dstPos = (size[1] + (sizeX - l - 1)) * frameSizeX + size[0] + (sizeY - k - 1);
										
										if(bUseDataBuffer == true)
										{
											if(GameCanvas.s_rgbTemp[srcPos] != moduleCache.transparentIndex)
												pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
										}
										else if((GameCanvas.s_rgbTemp[srcPos] & 0xFF000000) != 0)
											pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
									}
								
								break;
							
							// Source row k becomes column k and column l becomes row sizeX - l -
							// 1, a quarter turn counter-clockwise.
							case 7:
								for(int k = 0; k < sizeY; k++)
									for(int l = 0; l < sizeX; l++)
									{
										int srcPos = k * sizeX + l;
										int dstPos = (size[1] + (sizeX - l - 1)) * frameSizeX + size[0] + k;
										
										if(bUseDataBuffer == true)
										{
											if(GameCanvas.s_rgbTemp[srcPos] != moduleCache.transparentIndex)
												pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
										}
										else if((GameCanvas.s_rgbTemp[srcPos] & 0xFF000000) != 0)
											pixels[dstPos] = GameCanvas.s_rgbTemp[srcPos];
									}
								
								break;
						}
					}
					else if(module.getModuleType(moduleId) == 1)
					{
						// Type 1 modules draw nothing into the frame.
						moduleCache.aliasCount++;
					}
				}
				
				// The flag holds what the last type 0 part set, so that part decides whether the
				// frame is stored as indices or as ARGB pixels.
				if(bUseDataBuffer == true)
				{
					// Indices are narrowed to bytes only the first time; a reused entry keeps its
					// earlier indexedPixels.
					if(moduleCache.indexedPixels == null)
					{
						moduleCache.indexedPixels = new byte[pixels.length];
						
						for(int k = 0; k < pixels.length; k++)
							moduleCache.indexedPixels[k] = (byte) pixels[k];
					}
					
					// Repeats the palette snapshot so every palette a draw may pick has an entry
					// in both tables.
					if(paletteIndexs == null)
						for(int l = 0; l < module.paletteCount; l++)
							findTransparentIndex(baseID, l);
					else
						for(int l = 0; l < paletteIndexs.length; l++)
							findTransparentIndex(baseID, paletteIndexs[l]);
				}
				else
				{
					moduleCache.pixels = pixels;
				}
				
				// A single unscaled group: width, height and offset of the frame's bounds.
				moduleCache.frameBounds = new short[4];
				
				moduleCache.frameBounds[0] = (short) frameSizeX;
				moduleCache.frameBounds[1] = (short) frameSizeY;
				moduleCache.frameBounds[2] = (short) offsetX;
				moduleCache.frameBounds[3] = (short) offsetY;
				
				// Undoes the texture offset so the key uses the plain sprite id.
				baseID = isTexture == true ? baseID - 37 : baseID;
				cachePut(makeKey(baseID, frameId, false, isTexture), moduleCache);
			}
			
			//cache informations of the frame
			ss.animFrames[i * 5] = (short) frames.getFrameDuration(anim, i);
			// The offsets and flags are read at frameBase[anim] + i, while weight and the
			// module id use (anim, i).
			ss.animFrames[i * 5 + 1] = (short) frames.getOffsetX(frames.frameBase[anim] + i);
			ss.animFrames[i * 5 + 2] = (short) frames.getOffsetY(frames.frameBase[anim] + i);
			ss.animFrames[i * 5 + 3] = (short) frames.frameFlags[frames.frameBase[anim] + i];
			ss.animFrames[i * 5 + 4] = (short) frameId;
		}
		
		// The animation entry puts anim in the frame field with isAnim set, so it never collides
		// with the frame entries of the same sprite while anim stays below 1024.
		cachePut(makeKey(spriteID, anim, true, false), ss);
	}
	
	/**
	 * Removes the entries that prepareSprite made for animation anim, that is the module entries and then
	 * the frame entry. Like prepareSprite it always uses sprite 29, so the spriteID argument is
	 * ignored.
	 */
	public static void releaseSprite(int spriteID, int anim)
	{
		SpriteCache ss;
		
		spriteID = 0x1d;
		
		// Returns without change when the animation was never prepared.
		if((ss = cacheGet(makeKey(29, anim, true, false))) == null)
		{
			new StringBuffer("Not prepare spriteID:").append(spriteID).append(" frameID:").append(anim).append(" yet!");
			return;
		}
		
		// Entries are keyed only by sprite and frame, so a frame also used by another prepared
		// animation loses its entry here as well.
		for(int i = 0; i < ss.frameCount; i++)
		{
			int frameId = ss.animFrames[i * 5 + 4];
			cacheRemove(makeKey(spriteID, frameId, false, false));
		}
		
		cacheRemove(makeKey(spriteID, anim, true, false));
	}
	
	// draws the frame of animation animId at elapsed / duration of its length, scaled by sizeScale, at cx, cy
	public static boolean drawSprite(final int spriteID, final int animId, final int sizeScale, final int cx, final int cy, int anchor, final int elapsed, final int duration, final boolean reverse)
	{
		// Set when the chosen frame is the last one going forward, or the first one in reverse;
		// drawSprite also returns true when the animation is not prepared.
		boolean atEnd = false;
		SpriteCache ss;
		
		int offsetX, offsetY, scaledOffsetX, scaledOffsetY;
		short frameId;
		
		if((ss = cacheGet(makeKey(spriteID, animId, true, false))) == null)
		{
			new StringBuffer("Not prepare spriteID:").append(spriteID).append(" frameID:").append(animId).append(" yet!");
			return true;
		}
		
		int totalDuration = 0;
		
		for(int i = 0; i < ss.frameCount; i++)
			totalDuration += ss.animFrames[i * 5];
		
		int frameIndex = 0;
		// Maps elapsed to a time inside the animation; duration must not be zero. Example:
		// durations 2, 3 and 5 give a total of 10, and elapsed 50 of 100 gives 5.
		int timeLeft = (elapsed * totalDuration) / duration;
		int sizeX, sizeY;
		
		if(reverse == false)
		{
			// Going forward, durations are subtracted until the time runs out: 5 - 2 = 3, 3 - 3 =
			// 0, 0 - 5 < 0, so frame 2.
			for(int i = 0; i < ss.frameCount; i++)
				if((timeLeft -= ss.animFrames[i * 5]) < 0)
				{
					frameIndex = i;
					break;
				}
		}
		else
		{
			frameIndex = ss.frameCount - 1;
			
			// Reverse walks from the last frame: 5 - 5 = 0, 0 - 3 < 0, so frame 1.
			for(int i = ss.frameCount - 1; i >= 0; i--)
				if((timeLeft -= ss.animFrames[i * 5]) < 0)
				{
					frameIndex = i;
					break;
				}
		}
		
		if(reverse == true)
		{
			if(frameIndex <= 0)
			{
				frameIndex = 0;
				atEnd = true;
			}
		}
		else
		{
			if(frameIndex >= ss.frameCount - 1)
			{
				frameIndex = ss.frameCount - 1;
				atEnd = true;
			}
		}
		
		// animFrames holds unscaled sizes and sizeScale is fixed point, so toPixel brings the
		// product back to pixels.
		scaledOffsetX = GameCanvas.toPixel(ss.animFrames[(frameIndex * 5) + 1] * sizeScale);
		scaledOffsetY = GameCanvas.toPixel(ss.animFrames[(frameIndex * 5) + 2] * sizeScale);
		
		// Anchor bit 1 mirrors horizontally, so the offset is subtracted; bit 2 does the same
		// vertically.
		if((anchor & 1) != 0)
			offsetX = cx - scaledOffsetX;
		else
			offsetX = cx + scaledOffsetX;
		
		if((anchor & 2) != 0)
			offsetY = cy - scaledOffsetY;
		else
			offsetY = cy + scaledOffsetY;
		
		frameId = ss.animFrames[(frameIndex * 5) + 4];
		// The frame's own flags are XOR-ed in, so a frame stored flipped and drawn flipped ends up
		// unflipped.
		anchor ^= ss.animFrames[(frameIndex * 5) + 3];
		
		if(bPrecalculating == true)
		{
			SpriteCache moduleCache;
			
			if((moduleCache = cacheGet(makeKey(spriteID, frameId, false, false))) == null)
				new StringBuffer("Not prepare spriteID:").append(spriteID).append(" frameID:").append(frameId).append(" pal: ").append(currentPalette).append(" yet!");
			else
			{
				Image[] scalesimgs;
				// scaleCount is the number of precomputed scales, 3 from prepareSprite.
				int scaleCount = (scalesimgs = moduleCache.images[currentPalette]).length;
				// sizeScale above TRIG_SCALE is clamped because no step is larger than full size.
				int clampedScale = sizeScale;
				
				if(clampedScale > GameCanvas.TRIG_SCALE)
					clampedScale = GameCanvas.TRIG_SCALE;
				
				// Subtracting half of TRIG_SCALE turns truncation into rounding, so the index
				// names the step (i + 1) / scaleCount nearest to sizeScale.
				scaleIndex = GameCanvas.toPixel(scaleCount * clampedScale - (GameCanvas.TRIG_SCALE >> 1) - 1);
				// Below a sixth of full elapsed the formula gives -1, and the smallest scale is nearest.
				if(scaleIndex < 0)
					scaleIndex = 0;
				short[] bounds = moduleCache.frameBounds;
				// Adds the origin stored for that step by prepareScaledSprite.
				offsetX += bounds[(scaleIndex << 2) + 2];
				offsetY += bounds[(scaleIndex << 2) + 3];
				
				// anchor, with the frame flags folded in, picks the transform from
				// Sprite.transformTable.
				GameCanvas.drawImageRegion(scalesimgs[scaleIndex], 0, 0, scalesimgs[scaleIndex].getWidth(), scalesimgs[scaleIndex].getHeight(), Sprite.transformTable[anchor], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			SpriteCache moduleCache;
			boolean isTextureModule = false;
			
			if((moduleCache = cacheGet(makeKey(spriteID, frameId, false, isTextureModule))) == null)
				new StringBuffer("Not prepare spriteID:").append(spriteID).append(" frameID:").append(frameId).append(" yet!");
			else
			{
				boolean moduleTrans;
				byte[] dataBuffer = null;
				int[] bakedPixels = null;
				int moduleSpriteID = spriteID;
				
				if(isTextureModule == true)
					moduleSpriteID += 37;
				
				int palID = currentPalette;
				
				boolean isBlendPalete = bBlendPalette;
				int blendA = blendAlpha;
				
				int[] originalPalette = null, dataBlend = null;
				
				// Indexed data is used when it exists, unless baked ARGB pixels exist for the
				// current palette.
				if(moduleCache.indexedPixels != null && (moduleCache.pixels == null || palID != moduleCache.paletteIndex))
				{
					if(modifiedPalettes[moduleSpriteID] != null)
					{
						if(modifiedPalettes[moduleSpriteID] != null)
							originalPalette = modifiedPalettes[moduleSpriteID][palID];
						else
							originalPalette = originalPalettes[moduleSpriteID][palID];
					}
					
					if(isBlendPalete)
					{
						int[][] pals;
						int nextPalette;
						
						pals = originalPalettes[moduleSpriteID];
						// Blends toward the next palette, or toward palette 0 when cyclePalettes
						// is false; a next palette past the last one turns blending off.
						nextPalette = cyclePalettes? (palID + 1) : 0;
						
						if(nextPalette < pals.length)
						{
							// blendA -1 uses the palette entries as they are; otherwise each
							// entry's low byte is scaled by blendA / 256, so 200 with blendA 128
							// gives 100.
							if(blendA == -1)
								dataBlend = pals[nextPalette];
							else
							{
								dataBlend = new int[pals[nextPalette].length];
								
								for(int timesTmp = 0; timesTmp < dataBlend.length; timesTmp++)
								{
									int col = (pals[nextPalette][timesTmp] & 0xFF) * blendA;
									col >>= 8;
									dataBlend[timesTmp] = col;
								}
							}
						}
						else
							isBlendPalete = false;
					}
					
					dataBuffer = moduleCache.indexedPixels;
				}
				else
				{
					bakedPixels = moduleCache.pixels;
				}
				
				// & 0xFFFF reads width and height as unsigned shorts.
				int moduleSizeX = moduleCache.frameBounds[0] & 0xFFFF;
				int moduleSizeY = moduleCache.frameBounds[1] & 0xFFFF;
				int frameOffsetX = moduleCache.frameBounds[2];
				int frameOffsetY = moduleCache.frameBounds[3];
				
				// pixels of the scaled module cut off by the screen edges
				int cutLeft = 0, cutTop = 0, cutRight = 0, cutBottom = 0;
				
				// The size is the scaled far edge minus the scaled near edge, so the drawn width
				// ends exactly where the scaled right edge lands, instead of scaling the width on
				// its own.
				scaledOffsetX = GameCanvas.toPixel(frameOffsetX * sizeScale);
				scaledOffsetY = GameCanvas.toPixel(frameOffsetY * sizeScale);
				// target rectangle
				sizeX = GameCanvas.toPixel((moduleSizeX + frameOffsetX) * sizeScale);
				sizeY = GameCanvas.toPixel((moduleSizeY + frameOffsetY) * sizeScale);
				
				sizeX -= scaledOffsetX;
				sizeY -= scaledOffsetY;
				
				// Nothing to draw at this scale; the frame position is still reported through
				// atEnd.
				if(sizeX == 0 || sizeY == 0)
					return atEnd;
				
				int startX, endX, stepX, destX;
				int startY, endY, stepY, destY;
				
				// With anchor bit 1 clear, the frame runs right from offsetX + scaledOffsetX and
				// columns are read left to right. Example: if that sum is -10 and sizeX is 50,
				// then cutLeft is 10, startX is 10 and destX is 0, leaving 40 columns.
				if((anchor & 1) == 0)
				{
					if(offsetX + scaledOffsetX + sizeX > GameCanvas.SCREEN_WIDTH)
						cutRight = offsetX + scaledOffsetX + sizeX - GameCanvas.SCREEN_WIDTH;
					if(offsetX + scaledOffsetX < 0)
					{
						cutLeft = -(offsetX + scaledOffsetX);
						offsetX += cutLeft;
					}
					startX = cutLeft;
					endX = sizeX - cutRight;
					stepX = 1;
					destX = offsetX + scaledOffsetX;
				}
				else
				{
					// Mirrored: the frame ends at offsetX - scaledOffsetX and extends left, so
					// columns are read from the right end with stepX -1 and the cuts swap sides.
					if(offsetX - scaledOffsetX > GameCanvas.SCREEN_WIDTH)
						cutLeft = offsetX - scaledOffsetX - GameCanvas.SCREEN_WIDTH;
					if(offsetX - (scaledOffsetX + sizeX) < 0)
					{
						cutRight = -(offsetX - (scaledOffsetX + sizeX));
						offsetX += cutRight;
					}
					startX = (sizeX - 1) - cutRight;
					endX = cutLeft - 1;
					stepX = -1;
					destX = offsetX - (scaledOffsetX + sizeX);
				}
				
				// The same clipping for rows, using anchor bit 2.
				if((anchor & 2) == 0)
				{
					if(offsetY + scaledOffsetY + sizeY > GameCanvas.SCREEN_HEIGHT)
						cutBottom = offsetY + scaledOffsetY + sizeY - GameCanvas.SCREEN_HEIGHT;
					if(offsetY + scaledOffsetY < 0)
					{
						cutTop = -(offsetY + scaledOffsetY);
						offsetY += cutTop;
					}
					startY = cutTop;
					endY = sizeY - cutBottom;
					stepY = 1;
					destY = offsetY + scaledOffsetY;
				}
				else
				{
					if(offsetY - scaledOffsetY > GameCanvas.SCREEN_HEIGHT)
						cutTop = offsetY - scaledOffsetY - GameCanvas.SCREEN_HEIGHT;
					if(offsetY - (scaledOffsetY + sizeY) < 0)
					{
						cutBottom = -(offsetY - (scaledOffsetY + sizeY));
						offsetY += cutBottom;
					}
					startY = (sizeY - 1) - cutBottom;
					endY = cutTop - 1;
					stepY = -1;
					destY = offsetY - (scaledOffsetY + sizeY);
				}
				
				// Visible size in screen pixels; visibleX is also the row stride inside s_rgbTemp.
				int visibleX = sizeX - cutLeft - cutRight;
				int visibleY = sizeY - cutTop - cutBottom;
				
				// too large for the temporary buffer
				if(visibleX * visibleY >= GameCanvas.s_rgbTemp.length)
					return atEnd;
				// can't draw if elapsed negative
				else if(visibleX <= 0 || visibleY <= 0)
					return atEnd;
				
				// This is the source step per destination pixel in 8.8. With TRIG_SCALE 256 and
				// sizeScale 128 (half elapsed) it is 512, two source pixels per screen pixel.
				int transFactor = GameCanvas.TRIG_SCALE * GameCanvas.TRIG_SCALE / sizeScale;
				
				// 8.8 fixed-point source position of the first drawn pixel
				int sourceX = stepX > 0 ? (startX * transFactor) : ((moduleSizeX - 1) << 8) - (cutRight * transFactor) + GameCanvas.TRIG_SCALE - 1;
				int sourceY = stepY > 0 ? (startY * transFactor) : ((moduleSizeY - 1) << 8) - (cutBottom * transFactor) + GameCanvas.TRIG_SCALE - 1;
				int dxu = transFactor * stepX;
				int dyu = transFactor * stepY;
				
				moduleTrans = false;
				
				int currentSourceX, currentSourceY, currentDestIndex = 0;
				
				int[] curDestBuff = GameCanvas.s_rgbTemp;
				
				// rows that fall past the bottom of the module
				int skippedRows = 0;
				
				// The three row walks differ only in how a source value becomes a colour.
				if(dataBuffer != null)
				{
					if(isBlendPalete)
						for(int l = startY; l != endY; l += stepY)
						{
							currentSourceY = GameCanvas.toPixel(sourceY);
							currentSourceX = sourceX;
							
							int index = currentSourceY * moduleSizeX;
							int rowStart = currentDestIndex;
							
							// Rows outside the module write nothing. Each row, drawn or not,
							// advances the buffer by visibleX, and rows past the bottom are
							// subtracted from the drawn height.
							if(currentSourceY >= 0 && currentSourceY < moduleSizeY)
							{
								for(int k = startX; k != endX; k += stepX)
								{
									int delta = currentSourceX >> 8;
									
									// Alpha comes from the blend palette's scaled low byte and RGB
									// from the current palette, so a blend value of 100 gives
									// alpha 0x64.
									curDestBuff[currentDestIndex] = (
										((dataBlend[dataBuffer[delta + index] & 0xFF] & 0xFF) << 24) & 0xFF000000) + (originalPalette[dataBuffer[delta + index] & 0xFF] & 0x00FFFFFF);
									
									currentDestIndex++;
									currentSourceX += dxu;
								}
							}
							else if(currentSourceY >= 0)
								skippedRows++;
							
							currentDestIndex = rowStart + visibleX;
							sourceY += dyu;
						}
					else
						for(int l = startY; l != endY; l += stepY)
						{
							currentSourceY = GameCanvas.toPixel(sourceY);
							currentSourceX = sourceX;
							
							int index = currentSourceY * moduleSizeX;
							int rowStart = currentDestIndex;
							
							if(currentSourceY >= 0 && currentSourceY < moduleSizeY)
							{
								for(int k = startX; k != endX; k += stepX)
								{
									// A plain lookup; the palette entry's own alpha decides
									// transparency.
									curDestBuff[currentDestIndex] = originalPalette[dataBuffer[(currentSourceX >> 8) + index] & 0xFF];
									
									currentDestIndex++;
									currentSourceX += dxu;
								}
							}
							else if(currentSourceY >= 0)
								skippedRows++;
							
							currentDestIndex = rowStart + visibleX;
							sourceY += dyu;
						}
				}
				else
				{
					for(int l = startY; l != endY; l += stepY)
					{
						currentSourceY = GameCanvas.toPixel(sourceY);
						currentSourceX = sourceX;
						
						int index = currentSourceY * moduleSizeX;
						int rowStart = currentDestIndex;
						
						if(currentSourceY >= 0 && currentSourceY < moduleSizeY)
						{
							for(int k = startX; k != endX; k += stepX)
							{
								// Baked pixels already hold ARGB, so they are copied unchanged.
								curDestBuff[currentDestIndex] = bakedPixels[(currentSourceX >> 8) + index];
								
								currentDestIndex++;
								currentSourceX += dxu;
							}
						}
						else if(currentSourceY >= 0)
							skippedRows++;
						
						currentDestIndex = rowStart + visibleX;
						sourceY += dyu;
					}
				}
				
				// processAlpha true lets zero-alpha pixels show what is already on screen.
				if(moduleTrans == false)
					GameCanvas.screenGraphics.drawRGB(GameCanvas.s_rgbTemp, 0, visibleX, destX, destY, visibleX, visibleY - skippedRows, true);
			}
		}
		
		return atEnd;
	}

	/**
	 * Returns to palette 0 without blending; -1 leaves blend palettes unscaled.
	 */
	public static void reset()
	{
		currentPalette = 0;
		bBlendPalette = false;
		blendAlpha = -1;
	}
	
	/**
	 * Sets the palette and blending used by later drawSprite calls. blendA -1 is kept as it is;
	 * other values are clamped to 0..255, so -5 becomes 0 and 300 becomes 255.
	 */
	public static void setDrawState(int palID, boolean isBlendPalete, int blendA)
	{
		currentPalette = palID;
		bBlendPalette = isBlendPalete;
		blendAlpha = blendA;
		
		if(blendAlpha != -1)
			if(blendAlpha < 0)
				blendAlpha = 0;
			else if(blendAlpha > 255)
				blendAlpha = 255;
	}
	
	/**
	 * true blends palID toward palID + 1; false blends toward palette 0.
	 */
	private static boolean cyclePalettes = true;
	
}

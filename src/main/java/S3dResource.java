/*
 * Wraps M3G objects (images, textures, sprites, loaded scene graphs and raw vertex/index buffers)
 * in a pooled holder whose ref array layout depends on the kind of resource, with slot 0 always
 * holding the object whose class decides that kind. A fixed static pool is allocated by
 * createCache and handed out by create, which scans round-robin from nextCacheID and can evict
 * when full; find, releaseAll, strip, output and fillAppearanceArray all walk that same pool.
 * Loaders fill ref from resource bytes or files, the mesh and billboard builders combine a texture
 * resource with buffers or appearances, and paint3D picks its render call from the class in slot
 * 0. A static table of distinct appearances, collected by fillAppearanceArray, lets the change
 * methods retune shading, culling and filtering for every loaded mesh at once.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public class S3dResource {

	/**
	 * Codes returned by getResourceType, chosen by the class of ref[REFTYPE].
	 */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_IMAGE2D = 0;
	public static final int TYPE_TEXTURE = 1;
	public static final int TYPE_M3G = 2;
	public static final int TYPE_SPRITE3D = 3;
	public static final int TYPE_MESH = 4;
	
	/**
	 * Holds the wrapped objects; its length and slot meaning depend on which loader or builder
	 * last filled it, as given by the IMAGE_, TEXTURE_, M3G_, BILLBOARD_ and MESH_ index
	 * constants, and release sets it back to null.
	 */
	public Object[] ref;
	/**
	 * Extra integers whose meaning follows the resource kind: texture width and height for
	 * textures, current frame for billboards, the caller's mesh ID for loadMesh(String, int, int),
	 * and -1 for static meshes; find matches on refInt.
	 */
	public int refInt, refInt2;
	
	/**
	 * Time accumulated by tick and handed to Node.animate; startAnimation and a finished animation
	 * reset it to zero.
	 */
	public int animCount;
	/**
	 * Marks a pool slot as handed out; create and release toggle it, and every pool walk skips
	 * slots where it is false.
	 */
	boolean inUse;
	
	/**
	 * Bit flags for loadTexture; only REPLACE, ADD, BLEND and MODULATE are tested, in that order,
	 * so DECAL is what any other value, including FLAGS_NULL, yields.
	 */
	public static final int FLAGS_NULL = 0;
	public static final int FLAGS_TEXTURE_REPLACE = 1;
	public static final int FLAGS_TEXTURE_DECAL = 2;
	public static final int FLAGS_TEXTURE_ADD = 4;
	public static final int FLAGS_TEXTURE_BLEND = 8;
	public static final int FLAGS_TEXTURE_MODULATE = 16;
	
	/**
	 * Tested only by the mesh constructor, so sharing the bit value of FLAGS_TEXTURE_DECAL does
	 * not collide.
	 */
	public static final int FLAGS_STATIC_MESH = 2;
	
	/**
	 * Slot 0 of ref in every layout; its object's class is what all isResource checks and paint3D
	 * go by.
	 */
	public static final int REFTYPE = 0;
	
	/**
	 * Fixed-size pool built by createCache; it must exist before create, find or any pool walk
	 * runs. Only the slots made there live in it, so instances built with new are invisible to
	 * find and releaseAll.
	 */
	private static S3dResource[] cache;
	/**
	 * Where the next search in create starts; it is left just past the last slot handed out.
	 */
	private static int nextCacheID;
	
	/**
	 * Distinct appearances gathered from all pooled scene graphs by fillAppearanceArray; null
	 * until that runs, which the changeAll methods and getAppearanceID rely on.
	 */
	private static Appearance[] appearance;
	
	/**
	 * Slot indices for an image resource made by loadImage: the loaded object and a copy of its
	 * region shorts.
	 */
	protected static final int IMAGE_IMAGE = 0;
	protected static final int IMAGE_REGIONS = 1;
	
	/**
	 * Slot indices for texture resources: the Texture2D in slot 0, region data (byte[] or short[]
	 * by overload) in slot 1 and its Image2D in slot 2.
	 */
	protected static final int TEXTURE_TEXTURE = 0;
	protected static final int TEXTURE_REGIONS = 1;
	protected static final int TEXTURE_IMAGE2D = 2;
	
	/**
	 * Slot indices for loaded M3G files: the root object and the first mesh found under it.
	 */
	protected static final int M3G_M3G = 0;
	protected static final int M3G_MESH = 1;
	protected static final int M3G_TEXTURES = 2;
	
	/**
	 * Slot indices for billboards: the Sprite3D, the texture S3dResource whose regions give
	 * frames, and the Appearance.
	 */
	protected static final int BILLBOARD_SPRITE3D = 0;
	protected static final int BILLBOARD_TEXTURE = 1;
	protected static final int BILLBOARD_APPEARANCE = 2;
	
	/**
	 * Allocates every slot object up front so create never allocates; calling it again replaces
	 * the pool, and slots callers still hold are no longer tracked.
	 */
	public static void createCache( int maxResources )
	{
		cache = new S3dResource[ maxResources ];
		
		for ( int i = 0; i < cache.length; i++ )
			cache[ i ] = new S3dResource();
		
		nextCacheID = 0;
	}
	
	/**
	 * Scans for a free slot from nextCacheID to the end, then from 0 up to nextCacheID, so slots
	 * are reused round-robin. With every slot busy it returns null unless recycle is set, in which
	 * case it releases and returns the slot at nextCacheID: with four slots all in use and
	 * nextCacheID at 4, the modulo gives 0, slot 0 is released and returned, and nextCacheID
	 * becomes 1.
	 */
	public static S3dResource create( boolean recycle )
	{
		for ( int i = nextCacheID; i < cache.length; i++ )
			if ( !cache[ i ].inUse )
			{
				cache[ i ].inUse = true;
				nextCacheID = i + 1;
				return cache[ i ];
			}
		
		// lets check it again from the 0th element...
		for ( int i = 0; i < nextCacheID; i++ )
			if ( !cache[ i ].inUse )
			{
				cache[ i ].inUse = true;
				nextCacheID = i + 1;
				return cache[ i ];
			}
		
		if ( recycle )
		{
			// nextCacheID can equal cache.length after a hit on the last slot, so it is wrapped
			// before indexing.
			nextCacheID %= cache.length;
			cache[ nextCacheID ].release();
			cache[ nextCacheID ].inUse = true;
			nextCacheID++;
			return cache[ nextCacheID - 1 ];
		}
		
		return null;
	}
	
	/**
	 * Linear search of in-use slots only; with duplicate refInt values the lowest index wins, and
	 * null means no match.
	 */
	public static S3dResource find( int refInt )
	{
		for ( int i = 0; i < cache.length; i++ )
			if ( cache[ i ].inUse )
				if ( cache[ i ].refInt == refInt ) 
					return cache[ i ];
		
		return null;
	}
	
	/**
	 * Releases every slot but keeps the slot objects, so the pool size set by createCache is
	 * unchanged.
	 */
	public static void releaseAll()
	{
		for ( int i = 0; i < cache.length; i++ )
			cache[ i ].release();
		
		nextCacheID = 0;
	}

	
	
	
	/***************************************************************************
	 * CONSTRUCTORS
	 **************************************************************************/
	
	public S3dResource()
	{
		inUse = false;
	}
	
	public S3dResource( int resource ) throws Exception
	{
		this();
		
		byte[] data = ResourceMaster.getResource( resource );
		
		ByteArrayInputStream bais = new ByteArrayInputStream( data );
		DataInputStream dis = new DataInputStream( bais );
		
		if ( dis.readByte() == 0 )
		{
		}
		else
		{
		}
	}
	
	/**
	 * Builds an image resource outside the pool and marks it in use itself, since loadImage does
	 * not.
	 */
	public S3dResource( String img, short[] regionData) throws Exception
	{
		this();
		
		loadImage( img, regionData, S3dResource.TYPE_IMAGE2D );
		
		inUse = true;
	}
	
	/**
	 * FLAGS_STATIC_MESH picks a single Mesh built from the buffers, where tex is not used;
	 * otherwise the buffers and texture are kept apart for immediate-mode drawing by paint3D.
	 */
	public S3dResource(S3dResource tex, VertexBuffer vtb, IndexBuffer idb, S3dAppearance app, int resFlags )
	{
		this();
		
		inUse = true;
		if ( (resFlags & FLAGS_STATIC_MESH) != 0 ) 
			createStaticMesh( vtb, idb, app );
		else
			createDynamicMesh( tex, vtb, idb, app );
	}
	
	/**
	 * Calls the static releaseAll, so it frees every pooled slot, not only this one.
	 */
	public void destroy()
	{
		releaseAll();
	}
	
	/**
	 * Clears each slot before dropping the array, so anyone else holding the same array also sees
	 * empty slots; afterwards ref is null and the isResource checks would throw until a loader
	 * refills it.
	 */
	public void release()
	{
		if ( ref != null )
		{
			for ( int i = 0; i < ref.length; i++ )
				ref[ i ] = null;
			
			ref = null;
		}
		
		inUse = false;
	}
	
	/**
	 * Counts slots with inUse set; slots filled and later released do not count.
	 */
	public static String getReportStats()
	{
		int count = 0;
		
		for ( int i = 0; i < cache.length; i++ )
			count += cache[ i ].inUse ? 1 : 0;
		
		return( "References in use = " + count );
	}
	
	
	
	
	
	
	/**
	 * Fills the two-slot image layout with the first object Loader returns for the file and a
	 * private copy of regions, so later changes to the caller's array do not reach it; inUse is
	 * left to the caller.
	 */
	public void loadImage(String img, short[] regions, int refType) throws Exception
	{
		ref = new Object[2];
		
		ref[REFTYPE] = Loader.load( img )[ 0 ];
		ref[IMAGE_REGIONS] = new short[ regions.length ];
		System.arraycopy( regions, 0, ref[IMAGE_REGIONS], 0, regions.length );
	}
	
	/**
	 * Decodes the resource bytes to an Image, wraps it as an RGBA Image2D and a Texture2D, records
	 * width and height in refInt and refInt2 and copies the byte regions, which fillRegionData
	 * reads but getResourceRegions does not return since it accepts only short arrays.
	 */
	public void loadTexture( int textureImg, byte[] regions, int flags) throws Exception
	{
		System.out.println( "load tex " + textureImg + ", flags=" + flags );
		
		ref = new Object[3];
		
		byte[] data = ResourceMaster.getResource( textureImg );
		Image img = Image.createImage( data, 0, data.length );
		ref[TEXTURE_IMAGE2D] = new Image2D( Image2D.RGBA, img );
		refInt = ((Image2D)ref[TEXTURE_IMAGE2D]).getWidth();
		refInt2 = ((Image2D)ref[TEXTURE_IMAGE2D]).getHeight();
		
		ref[TEXTURE_REGIONS] = new byte[ regions.length ];
		System.arraycopy( regions, 0, ref[TEXTURE_REGIONS], 0, regions.length );
		
		Texture2D tex = new Texture2D( ((Image2D)ref[TEXTURE_IMAGE2D]) );
		ref[REFTYPE] = tex;
		
		// First matching flag wins: flags of 12 (ADD and BLEND) give FUNC_ADD, and 0 gives
		// FUNC_DECAL.
		if ( (flags & FLAGS_TEXTURE_REPLACE) != 0 )
			tex.setBlending(Texture2D.FUNC_REPLACE);
		else if ( (flags & FLAGS_TEXTURE_ADD) != 0 )
			tex.setBlending(Texture2D.FUNC_ADD);
		else if ( (flags & FLAGS_TEXTURE_BLEND) != 0 )
			tex.setBlending(Texture2D.FUNC_BLEND);
		else if ( (flags & FLAGS_TEXTURE_MODULATE) != 0 )
			tex.setBlending(Texture2D.FUNC_MODULATE);
		else
			tex.setBlending(Texture2D.FUNC_DECAL);
		
		// Repeat wrapping lets texture coordinates outside the image tile it rather than clamp.
		tex.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
	}
	
	/**
	 * Same as the byte version but keeps short regions, which getResourceRegions returns for
	 * billboards, fillRegionDataForQuads and createPrimitive; this overload prints no log.
	 */
	public void loadTexture( int textureImg, short[] regions, int flags) throws Exception
	{
		ref = new Object[3];
		
		byte[] data = ResourceMaster.getResource( textureImg );
		Image img = Image.createImage( data, 0, data.length );
		ref[TEXTURE_IMAGE2D] = new Image2D( Image2D.RGBA, img );
		refInt = ((Image2D)ref[TEXTURE_IMAGE2D]).getWidth();
		refInt2 = ((Image2D)ref[TEXTURE_IMAGE2D]).getHeight();
		
		ref[TEXTURE_REGIONS] = new short[ regions.length ];
		System.arraycopy( regions, 0, ref[TEXTURE_REGIONS], 0, regions.length );
		
		Texture2D tex = new Texture2D( ((Image2D)ref[TEXTURE_IMAGE2D]) );
		ref[REFTYPE] = tex;
		
		if ( (flags & FLAGS_TEXTURE_REPLACE) != 0 )
			tex.setBlending(Texture2D.FUNC_REPLACE);
		else if ( (flags & FLAGS_TEXTURE_ADD) != 0 )
			tex.setBlending(Texture2D.FUNC_ADD);
		else if ( (flags & FLAGS_TEXTURE_BLEND) != 0 )
			tex.setBlending(Texture2D.FUNC_BLEND);
		else if ( (flags & FLAGS_TEXTURE_MODULATE) != 0 )
			tex.setBlending(Texture2D.FUNC_MODULATE);
		else
			tex.setBlending(Texture2D.FUNC_DECAL);
		
		tex.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
	}
	
	/**
	 * Takes regions as fractions of the image size, in x,y pairs, so the count must be even.
	 */
	public void loadTexture( int textureImg, float[] regionsFloat, int flags) throws Exception
	{
		ref = new Object[3];
		
		byte[] data = ResourceMaster.getResource( textureImg );
		Image img = Image.createImage( data, 0, data.length );
		ref[TEXTURE_IMAGE2D] = new Image2D( Image2D.RGBA, img );
		refInt = ((Image2D)ref[TEXTURE_IMAGE2D]).getWidth();
		refInt2 = ((Image2D)ref[TEXTURE_IMAGE2D]).getHeight();
		
		ref[TEXTURE_REGIONS] = new short[ regionsFloat.length ];
		short[] regions = (short[]) ref[TEXTURE_REGIONS];
		
		// Scales each pair by width and height, truncating toward zero: on a 128x64 image the pair
		// 0.5, 0.25 becomes 64, 16.
		for ( int i = 0; i < regionsFloat.length; i += 2 )
		{
			regions[ i + 0 ] = (short)(regionsFloat[ i + 0 ] * (float)refInt);
			regions[ i + 1 ] = (short)(regionsFloat[ i + 1 ] * (float)refInt2);
		}
		
		Texture2D tex = new Texture2D( ((Image2D)ref[TEXTURE_IMAGE2D]) );
		ref[REFTYPE] = tex;
		
		if ( (flags & FLAGS_TEXTURE_REPLACE) != 0 )
			tex.setBlending(Texture2D.FUNC_REPLACE);
		else if ( (flags & FLAGS_TEXTURE_ADD) != 0 )
			tex.setBlending(Texture2D.FUNC_ADD);
		else if ( (flags & FLAGS_TEXTURE_BLEND) != 0 )
			tex.setBlending(Texture2D.FUNC_BLEND);
		else if ( (flags & FLAGS_TEXTURE_MODULATE) != 0 )
			tex.setBlending(Texture2D.FUNC_MODULATE);
		else
			tex.setBlending(Texture2D.FUNC_DECAL);
		
		// Only this overload sets nearest filtering on both level and image; the others keep the
		// Texture2D defaults.
		tex.setFiltering( Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST );
		tex.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
	}
	
	/**
	 * Wraps the caller's Image2D directly, so the texture uses that same image; the region slot
	 * stays null.
	 */
	public void loadTexture( Image2D img, int flags ) throws Exception
	{
		ref = new Object[3];
		
		ref[TEXTURE_IMAGE2D] = img;
		refInt = ((Image2D)ref[TEXTURE_IMAGE2D]).getWidth();
		refInt2 = ((Image2D)ref[TEXTURE_IMAGE2D]).getHeight();
		
		Texture2D tex = new Texture2D( ((Image2D)ref[TEXTURE_IMAGE2D]) );
		ref[REFTYPE] = tex;
		
		if ( (flags & FLAGS_TEXTURE_REPLACE) != 0 )
			tex.setBlending(Texture2D.FUNC_REPLACE);
		else if ( (flags & FLAGS_TEXTURE_ADD) != 0 )
			tex.setBlending(Texture2D.FUNC_ADD);
		else if ( (flags & FLAGS_TEXTURE_BLEND) != 0 )
			tex.setBlending(Texture2D.FUNC_BLEND);
		else if ( (flags & FLAGS_TEXTURE_MODULATE) != 0 )
			tex.setBlending(Texture2D.FUNC_MODULATE);
		else
			tex.setBlending(Texture2D.FUNC_DECAL);
		
		tex.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
	}
	
	/**
	 * Converts an lcdui Image to an RGBA Image2D first; the region slot stays null.
	 */
	public void loadTexture( Image img, int flags ) throws Exception
	{
		ref = new Object[3];
		
		ref[TEXTURE_IMAGE2D] = new Image2D( Image2D.RGBA, img );
		refInt = ((Image2D)ref[TEXTURE_IMAGE2D]).getWidth();
		refInt2 = ((Image2D)ref[TEXTURE_IMAGE2D]).getHeight();
		
		Texture2D tex = new Texture2D( ((Image2D)ref[TEXTURE_IMAGE2D]) );
		ref[REFTYPE] = tex;
		
		if ( (flags & FLAGS_TEXTURE_REPLACE) != 0 )
			tex.setBlending(Texture2D.FUNC_REPLACE);
		else if ( (flags & FLAGS_TEXTURE_ADD) != 0 )
			tex.setBlending(Texture2D.FUNC_ADD);
		else if ( (flags & FLAGS_TEXTURE_BLEND) != 0 )
			tex.setBlending(Texture2D.FUNC_BLEND);
		else if ( (flags & FLAGS_TEXTURE_MODULATE) != 0 )
			tex.setBlending(Texture2D.FUNC_MODULATE);
		else
			tex.setBlending(Texture2D.FUNC_DECAL);
		
		tex.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
	}
	
	/**
	 * Texture with no region data; fillRegionData then falls back to the whole image, and
	 * getResourceRegions returns null.
	 */
	public void loadTexture( int textureImg, int flags) throws Exception
	{
		System.out.println( "load tex " + textureImg );
		
		ref = new Object[3];
		
		byte[] data = ResourceMaster.getResource( textureImg );
		Image img = Image.createImage( data, 0, data.length );
		
		
		ref[TEXTURE_IMAGE2D] = new Image2D( Image2D.RGBA, img );
		refInt = ((Image2D)ref[TEXTURE_IMAGE2D]).getWidth();
		refInt2 = ((Image2D)ref[TEXTURE_IMAGE2D]).getHeight();
		
		Texture2D tex = new Texture2D( ((Image2D)ref[TEXTURE_IMAGE2D]) );
		ref[REFTYPE] = tex;
		
		if ( (flags & FLAGS_TEXTURE_REPLACE) != 0 )
			tex.setBlending(Texture2D.FUNC_REPLACE);
		else if ( (flags & FLAGS_TEXTURE_ADD) != 0 )
			tex.setBlending(Texture2D.FUNC_ADD);
		else if ( (flags & FLAGS_TEXTURE_BLEND) != 0 )
			tex.setBlending(Texture2D.FUNC_BLEND);
		else if ( (flags & FLAGS_TEXTURE_MODULATE) != 0 )
			tex.setBlending(Texture2D.FUNC_MODULATE);
		else
			tex.setBlending(Texture2D.FUNC_DECAL);
		
		tex.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
		
		System.out.println( "done" );
	}
	
	/**
	 * xDivisions and yDivisions act as cell width and height in pixels: the texture is cut into
	 * (width / xDivisions) by (height / yDivisions) cells, each stored as eight bytes of corner
	 * coordinates in the -128..127 range read by fillRegionData. A texture must be loaded first,
	 * since refInt, refInt2 and slot 1 are used.
	 */
	public void createRegionGridData( int xDivisions, int yDivisions )
	{
		// Integer division drops any partial cell at the right or bottom edge.
		int cellsPerRow = refInt / xDivisions;
		int rows = refInt2 / yDivisions;
		
		int regions = cellsPerRow * rows;
		
		ref[TEXTURE_REGIONS] = new byte[ regions * 2 * 4 ];
		
		byte[] regionData = (byte[]) ref[TEXTURE_REGIONS];

		// size of one cell in the -128..127 texture coordinate range
		int cellWidth = xDivisions * 256 / refInt;
		// Example: a 64x64 texture with 16-pixel cells gives 4 cells per row, 16 regions, a
		// 128-byte array, and a cellWidth of 16*256/64 = 64.
		int cellHeight = yDivisions * 256 / refInt2;
		
		int pointer = 0;
		
	    for ( int i = 0; i < regions; i++ )
	    {
	    	// Cell 5 of that example sits in column 1, row 1, so u0 = 1*64 - 128 = -64, v0 = -64,
	    	// and u1 = v1 = -64 + 63 = -1; the sum is done in int before the byte cast, so the
	    	// last column reaches 64 + 63 = 127 without wrapping.
	    	byte u0 = (byte)(( i % cellsPerRow ) * cellWidth - 128 );
	    	byte v0 = (byte)(( i / cellsPerRow ) * cellHeight - 128 );
	    	byte u1 = (byte)( u0 + cellWidth - 1 );
	    	byte v1 = (byte)( v0 + cellHeight - 1 );

	    	// Corner order is (u0,v0), (u0,v1), (u1,v0), (u1,v1), the same order fillRegionData
	    	// and fillRegionDataForQuads write.
	    	regionData[ pointer++ ] = u0;
	    	regionData[ pointer++ ] = v0;
	    	regionData[ pointer++ ] = u0;
	    	regionData[ pointer++ ] = v1;
	    	regionData[ pointer++ ] = u1;
	    	regionData[ pointer++ ] = v0;
	    	regionData[ pointer++ ] = u1;
	    	regionData[ pointer++ ] = v1;
	    }
	}

	/**
	 * Writes eight bytes of corner coordinates for grid cell gridID into data at offset; resources
	 * that are not textures leave data untouched. When regions exist they must be byte regions,
	 * from createRegionGridData or the byte loadTexture overload.
	 */
	public void fillRegionData( int gridID, byte[] data, int offset )
	{
		if ( isResourceTexture() )
		{
			if ( ref[TEXTURE_REGIONS] == null )
			{
				// With no regions the four corners span the whole byte range in the same corner
				// order as createRegionGridData: offsets 0,1 get (-128,-128), 2,3 get (-128,127),
				// 4,5 get (127,-128) and 6,7 get (127,127).
				data[ offset + 5 ] = (byte) 0x80;
				data[ offset + 2 ] = (byte) 0x80;

				data[ offset + 1 ] = (byte) 0x80;
				data[ offset + 0 ] = (byte) 0x80;

				data[ offset + 7 ] = (byte) 0x7F;
				data[ offset + 6 ] = (byte) 0x7F;

				data[ offset + 4 ] = (byte) 0x7F;
				data[ offset + 3 ] = (byte) 0x7F;
			}
			else
			{
				for ( int i = 0; i < 8; i++ )
					System.out.println( i + " ) " + ((byte[]) ref[TEXTURE_REGIONS])[ i ] );
				
				// Cell gridID starts at byte gridID * 8, so cell 3 copies bytes 24 to 31.
				System.arraycopy( ref[TEXTURE_REGIONS], gridID * 8, data, offset, 8 );
			}
		}
	}
	
	/**
	 * Short regions hold four values per cell, x0, y0, x1, y1, which are expanded into the four
	 * corner pairs in the byte grid's order; gridID 2 reads regions 8 to 11. Non-texture resources
	 * leave data untouched, and a texture without short regions throws here.
	 */
	public void fillRegionDataForQuads( int gridID, short[] data, int offset )
	{
		if ( isResourceTexture() )
		{
		    // copy to data texture coords from our texture data array
			short[] regions = (short[]) ref[TEXTURE_REGIONS];
			
			int rid = gridID * 4;
		    data[offset + 0] = regions[ rid + 0 ];
		    data[offset + 1] = regions[ rid + 1 ];
		    data[offset + 2] = regions[ rid + 0 ];
		    data[offset + 3] = regions[ rid + 3 ];
		    data[offset + 4] = regions[ rid + 2 ];
		    data[offset + 5] = regions[ rid + 1 ];
		    data[offset + 6] = regions[ rid + 2 ];
		    data[offset + 7] = regions[ rid + 3 ];
		}
	}
	
	/**
	 * Width is only meaningful for textures, so other kinds answer -1; getTextureHeight follows
	 * the same rule.
	 */
	public int getTextureWidth()
	{
		if ( isResourceTexture() )
			return refInt;
		
		return -1;
	}
	
	public int getTextureHeight()
	{
		if ( isResourceTexture() )
			return refInt2;
		
		return -1;
	}

	/**
	 * Loads the packed M3G bytes of a resource and keeps the first loaded root plus the first mesh
	 * found under it in depth-first order.
	 */
	public void loadMesh( int meshResource ) throws Exception
	{
		ref = new Object[2];
		
		byte[] data = ResourceMaster.getResource( meshResource );
		ref[REFTYPE] = Loader.load( data, 0 )[ 0 ];
		ref[M3G_MESH] = getSubMesh( (Node)ref[REFTYPE], 0 );
	}

	/**
	 * Same layout, but picks the subMesh-th mesh by depth-first count and stores meshRef in refInt
	 * so find can return this resource by that ID.
	 */
	public void loadMesh(String meshFile, int meshRef, int subMesh) throws Exception
	{
		System.out.println( "Loading mesh " + meshFile );
		
		ref = new Object[2];
		
		ref[REFTYPE] = Loader.load( meshFile )[ 0 ];
		System.out.println( "loaded" );
		ref[M3G_MESH] = getSubMesh( (Node)ref[REFTYPE], subMesh );
		System.out.println( "get submesh" );
		refInt = meshRef;
	}
	
	/**
	 * Diagnostic only: reads the raw file, locates vertex array chunks in the last section through
	 * M3GParser and prints how many UV pairs each has. Failures are logged through
	 * Engine.debugWrite rather than thrown, and ref is not touched.
	 */
	public void checkMeshUVs(String meshFile, int meshRef) throws Exception
	{
		System.out.println( "Loading mesh " + meshFile );

		try
		{
			DataInputStream dis = new DataInputStream( Engine.parent.getClass().getResourceAsStream( meshFile ) );
			byte[] m3gFile = new byte[ dis.available() ];
			dis.readFully( m3gFile );

			int[] sectionOffsets = M3GParser.getSectionOffsets( m3gFile );

			System.out.println( "sections: " + sectionOffsets.length );

			M3GParser.getChunkOffsets( m3gFile, sectionOffsets[ sectionOffsets.length - 1 ], M3GParser.TYPE_VERTEX_ARRAY );
			int[] chunkOffsets = M3GParser.getChunkOffsets( m3gFile, sectionOffsets[ sectionOffsets.length - 1 ], M3GParser.TYPE_VERTEX_ARRAY );

			System.out.println( "chunks: " + chunkOffsets.length );

			for ( int i = 0; i < chunkOffsets.length; i++ )
			{
			    int[] uvs = M3GParser.getUVs( m3gFile, chunkOffsets[ i ] );

			    // UVs come as u,v pairs, so half the length is the vertex count.
			    if ( uvs != null )
					System.out.println( i + " --- UVs --- " + (uvs.length >> 1) );
			}
			
			dis.close();
		}
		catch ( Exception e )
		{
			Engine.debugWrite( "loadMesh exception: " + e.getMessage(), true );
		}
	}
	
	/**
	 * Reads the file twice, once as raw bytes for M3GParser and once through Loader for the scene
	 * graph, and fills the same two-slot layout as loadMesh. Any failure is logged, not thrown, so
	 * ref may still hold the previous layout if the error comes before it is replaced.
	 */
	public void loadMeshNew( String meshFile, int meshRef ) throws Exception
	{
		System.out.println( "Loading mesh " + meshFile );

		try
		{
			DataInputStream dis = new DataInputStream( Engine.parent.getClass().getResourceAsStream( meshFile ) );
			byte[] m3gFile = new byte[ dis.available() ];
			dis.readFully( m3gFile );
			
			ref = new Object[2];
			
			ref[REFTYPE] = Loader.load( meshFile )[ 0 ];
			ref[M3G_MESH] = getSubMesh( (Node)ref[REFTYPE], 0 );
			
	        String imageName = M3GParser.getExternalRefName(m3gFile, 12);
	        new Image2D(Image2D.RGBA, Image.createImage("/" + imageName));
	        
			dis.close();
		}
		catch ( Exception e )
		{
			Engine.debugWrite( "loadMesh exception: " + e.getMessage(), true );
		}
	}
	
	/**
	 * Builds one pooled resource per root object of /name.m3g, each holding only its root in slot
	 * 0. Every root must be a Group, and the pool must have a free slot for each, since
	 * create(false) returns null when full.
	 */
	public static S3dResource[] loadMeshList( String name, int resFlags ) throws Exception
	{
		Object3D[] obj = Loader.load( "/" + name + ".m3g" );
		S3dResource[] res = new S3dResource[ obj.length ];
		
		for ( int i = 0; i < obj.length; i++ )
		{
			res[ i ] = S3dResource.create(false);
			res[ i ].ref = new Object[1];
			res[ i ].ref[REFTYPE] = obj[i];
			
			Group obj2 = (Group)obj[i];
			
			for ( int j = 0; j < obj2.getChildCount(); j++ )
			{
				obj2.getChild( j );
			}
		}
		
		return res;
	}
	
	
	
	
	
	
	
	/**
	 * Billboard layout: frame in refInt, with the texture resource and appearance kept so the
	 * sprite can be rebuilt later by getResourceAsNode. The texture must carry short regions,
	 * since the crop reads them.
	 */
	public void createBillboard( S3dResource textureData, S3dAppearance app, int firstFrame, int resFlags )
	{
		ref = new Object[3];

		refInt = firstFrame;

		ref[BILLBOARD_TEXTURE] = textureData;
		ref[BILLBOARD_APPEARANCE] = app.app;
		ref[REFTYPE] = recreateBillboardSprite();
	}

	/**
	 * Re-crops the existing sprite in place instead of building a new one.
	 */
	public void recreateBillboard( int frame, int resFlags )
	{
		prepareBillboardRegion( (Sprite3D)ref[REFTYPE], frame );
		refInt = frame;
	}

	public int getBillboardRegion()
	{
		return refInt;
	}

	/**
	 * Makes a scaled Sprite3D from the texture's image and the stored appearance, cropped to the
	 * frame in refInt; each call builds a new sprite.
	 */
	protected Sprite3D recreateBillboardSprite()
	{
	    Sprite3D s3d = new Sprite3D
	    (
	    	true,
	    	((S3dResource) ref[BILLBOARD_TEXTURE]).getResourceImage(),
	    	(Appearance)ref[BILLBOARD_APPEARANCE]
	    );

	    prepareBillboardRegion( s3d, refInt );
	    return s3d;
	}

	protected void prepareBillboardRegion( Sprite3D s3d, int frame )
	{
		// setup frame

		short[] data = ((S3dResource) ref[BILLBOARD_TEXTURE]).getResourceRegions();
		// Regions hold x0, y0, x1, y1 per frame and the crop takes x, y, width, height: a frame
		// stored as 32, 0, 64, 32 gives setCrop(32, 0, 32, 32).
		s3d.setCrop(data[ frame * 4 + 0 ], data[ frame * 4 + 1 ], data[ frame * 4 + 2 ] - data[ frame * 4 + 0 ], data[ frame * 4 + 3 ] - data[ frame * 4 + 1 ]); // Crop the frame

		Camera cam = null;
	}




	
	
	
	
	
	
	
	
	


	/**
	 * Slot indices for primitive and dynamic meshes; MESH_IB shares slot 0 with REFTYPE, so an
	 * IndexBuffer there is what makes getResourceType report TYPE_MESH and paint3D draw the
	 * buffers directly.
	 */
	public static final int MESH_IB = 0;
	public static final int MESH_TEXTURE = 1;
	public static final int MESH_IMAGE = 2;
	public static final int MESH_REGIONS = 3;
	public static final int MESH_VB = 4;
	public static final int MESH_APPEARANCE = 5;
	public static final int MESH_S3D_APPEARANCE = 6;
	
	public static final int PRIMITIVE_CUBE = 0;
	public static final int PRIMITIVE_TRIGRID = 1;
	
	/**
	 * Fills the seven-slot mesh layout, taking image, short regions and texture from the texture
	 * resource when one is given; a null texture leaves those slots null and the cuboid builders
	 * receive nulls. In the dynamic case the S3dAppearance wrapper is kept next to its Appearance
	 * so setMeshAppearance can swap both.
	 */
	public void createPrimitive( S3dResource texture, int type, boolean dynamicMesh, int[] indices, int[] size, int cFlags )
	{
    	ref = new Object[7];

    	if ( texture != null )
    	{
	    	ref[MESH_IMAGE] = texture.getResourceImage();
	    	ref[MESH_REGIONS] = texture.getResourceRegions();
	    	ref[MESH_TEXTURE] = texture.getResourceTexture();
    	}
    	
    	// create basic VBO + IB
    	
    	switch ( type )
    	{
	    	case S3dResource.PRIMITIVE_CUBE:

	    		if ( dynamicMesh )
	    		{
	    	    	S3dAppearance s3dApp = new S3dAppearance();
	    	    	s3dApp.setTexture( 0, (Texture2D)ref[MESH_TEXTURE] );
	    	    	
	    	    	ref[MESH_IB] = S3dPrimitiveCuboid.createDynamicIB(); // should check type of primitive, must be dynamic
	    	    	ref[MESH_VB] = S3dPrimitiveCuboid.createDynamicVB( (Texture2D)ref[MESH_TEXTURE], (short[])ref[MESH_REGIONS], indices, size, cFlags ); // changed by parameters
	    	    	ref[MESH_APPEARANCE] = s3dApp.app;
	    	    	ref[MESH_S3D_APPEARANCE] = s3dApp;
	    		}
	    		else
	    		{
	    			ref[MESH_IB] = S3dPrimitiveCuboid.create( (Texture2D)ref[MESH_TEXTURE], (short[])ref[MESH_REGIONS], indices, size, cFlags ); // changed by parameters
					break;
				}

	    		break;

	    	case S3dResource.PRIMITIVE_TRIGRID:


	    		break;
    	}

    	// the cuboid is built again, whatever the primitive type
    	if ( dynamicMesh )
    	{
	    	S3dAppearance s3dApp = new S3dAppearance();
	    	s3dApp.setTexture( 0, (Texture2D)ref[MESH_TEXTURE] );
	    	
	    	ref[MESH_IB] = S3dPrimitiveCuboid.createDynamicIB(); // should check type of primitive, must be dynamic
	    	ref[MESH_VB] = S3dPrimitiveCuboid.createDynamicVB( (Texture2D)ref[MESH_TEXTURE], (short[])ref[MESH_REGIONS], indices, size, cFlags ); // changed by parameters
	    	ref[MESH_APPEARANCE] = s3dApp.app;
	    	ref[MESH_S3D_APPEARANCE] = s3dApp;
    	}
    	else
    	{
    		ref[MESH_IB] = S3dPrimitiveCuboid.create( (Texture2D)ref[MESH_TEXTURE], (short[])ref[MESH_REGIONS], indices, size, cFlags ); // changed by parameters
    	}
	}

	
	




	
	public static final int DUPLICATE_FLAG_NONE = 0;
	public static final int DUPLICATE_FLAG_COPY_VB = 1;
	
	
	
	
	/**
	 * Keeps the buffers apart, with the IndexBuffer in slot 0, and stores the texture: a texture
	 * resource's own Texture2D is reused, while an image resource's Image2D is wrapped in a new
	 * decal, repeat-wrapped Texture2D. Only six slots exist here, so MESH_S3D_APPEARANCE has no
	 * slot in this layout.
	 */
	public void createDynamicMesh( S3dResource texture, VertexBuffer vb, IndexBuffer ib, S3dAppearance appr )
	{
		ref = new Object[6];

		if ( texture.isResourceTexture() )
			ref[MESH_TEXTURE] = texture.ref[0];
		else
		{
			ref[MESH_TEXTURE] = new Texture2D( (Image2D)texture.ref[0] );
			((Texture2D) ref[MESH_TEXTURE]).setBlending( Texture2D.FUNC_DECAL );
			((Texture2D) ref[MESH_TEXTURE]).setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
		}
		
		ref[MESH_REGIONS] = null;
		ref[MESH_IB] = ib;
		ref[MESH_VB] = vb;
		ref[MESH_APPEARANCE] = appr.app;
	}

	/**
	 * Bakes the buffers and appearance into one Mesh in slot 0; refInt of -1 keeps it from
	 * matching find lookups by non-negative IDs.
	 */
	public void createStaticMesh( VertexBuffer vb, IndexBuffer ib, S3dAppearance appr )
	{
		ref = new Object[1];
		ref[REFTYPE] = new Mesh( vb, ib, appr.app );
		
		refInt = -1;
	}

	
	
	
	/**
	 * Texture resources get a duplicated Texture2D but share every other slot, such as regions and
	 * Image2D, with ext. Node resources with DUPLICATE_FLAG_COPY_VB get a new Mesh with a copied
	 * vertex buffer and ext's first index buffer and appearance, which needs ext's root to be a
	 * Mesh; other flags duplicate the whole node. Any other kind leaves every slot null, and
	 * refInt is not copied.
	 */
	public void duplicate( S3dResource ext, int flags )
	{
		ref = new Object[ ext.ref.length ];
		
		if ( ext.ref[REFTYPE] instanceof Texture2D )
		{
			ref[REFTYPE] = ((Texture2D)ext.ref[REFTYPE]).duplicate();

			for ( int i = 1; i < ref.length; i++ )
				ref[i] = ext.ref[i];
		}
		else if ( ext.ref[REFTYPE] instanceof Node )
		{
			if ( flags == DUPLICATE_FLAG_COPY_VB )
			{
				// copy the vertex buffer, share index buffer and appearance
				ref[REFTYPE] = new Mesh( (VertexBuffer) ((Mesh)ext.ref[REFTYPE]).getVertexBuffer().duplicate(),
						((Mesh)ext.ref[REFTYPE]).getIndexBuffer( 0 ), ((Mesh)ext.ref[REFTYPE]).getAppearance( 0 ) );
			}
			else
			{
				ref[REFTYPE] = ((Node)ext.ref[REFTYPE]).duplicate();
			}
		}
	}

	/**
	 * Only restarts the time counter, so the next tick animates from time delta.
	 */
	public void startAnimation( int animStart, int animEnd )
	{
		this.animCount = 0;
	}

	/**
	 * Advances the accumulated time and animates the root node at that time; when animate reports
	 * a validity of Integer.MAX_VALUE, meaning nothing more will change, the counter resets and
	 * true signals the end. Slot 0 must hold a Node.
	 */
	public boolean tick( int delta )
	{
		animCount += delta;
		
		if ( ((Node)ref[REFTYPE]).animate( animCount ) == Integer.MAX_VALUE )
		{
			animCount = 0;
			return true;
		}
	    
	    return false;
	}

	/**
	 * Zeroes the weight of every track's controller, so those tracks have no effect on the next
	 * animate; obj must be a Mesh.
	 */
	public static void stopAnimation( Object obj, int type )
	{
		Mesh obj2 = (Mesh)obj;
		
		int trackCount = obj2.getAnimationTrackCount();
		
		for ( int i = 0; i < trackCount; i++ )
			obj2.getAnimationTrack( i ).getController().setWeight( 0 );
	}

	/**
	 * Switches one submesh's appearance to one of S3dAppearance's shared CompositingMode objects;
	 * other mode values change nothing, and a null obj is skipped.
	 */
	public static void changeAppearanceMode( Object obj, int submesh, int mode )
	{
		Mesh obj2 = (Mesh) obj;

		if ( obj2 != null )
		{
			Appearance appear = obj2.getAppearance( submesh );

			switch ( mode )
			{
				case S3dAppearance.MODE_REPLACE:
					appear.setCompositingMode( S3dAppearance.solidCompositing );
					break;
	
				case S3dAppearance.MODE_ALPHA:
					appear.setCompositingMode( S3dAppearance.alphaCompositing );
					// The alpha threshold is set on the shared object, so every appearance using
					// alphaCompositing gets 0.5, not only this one.
					appear.getCompositingMode().setAlphaThreshold( 0.5f );
					break;
	
				case S3dAppearance.MODE_ALPHA_ADD:
					appear.setCompositingMode( S3dAppearance.alphaaddCompositing );
					appear.getCompositingMode().setAlphaThreshold( 0.5f );
					break;
			}
		}
	}
	
	/**
	 * Applies each group of bits in mode to the appearance's PolygonMode, writing only values that
	 * differ. Within a group the later test wins when both bits are set: SMOOTH over FLAT, CW over
	 * CCW, ON over OFF. Appearances without a PolygonMode are skipped.
	 */
	public static void changePolygonMode( Appearance obj, int mode )
	{
		PolygonMode polyMode = obj.getPolygonMode();
		
		if ( polyMode == null )
			return;
		
		/*
		 * SHADING
		 * flags...1<<4 = FLAT (PolygonMode.SHADE_FLAT)
		 * flags...1<<5 = SMOOTH (PolygonMode.SHADE_SMOOTH)
		 */

		// FLAGS
		
		if ( (mode & S3dAppearance.SHADING_FLAT) != 0 )
			if ( polyMode.getShading() != PolygonMode.SHADE_FLAT )
				polyMode.setShading( PolygonMode.SHADE_FLAT );
		
		if ( (mode & S3dAppearance.SHADING_SMOOTH) != 0 )
			if ( polyMode.getShading() != PolygonMode.SHADE_SMOOTH )
				polyMode.setShading( PolygonMode.SHADE_SMOOTH );
		
		
		
		/*
		 * CULLING
		 * flags...1<<0 = BACK (PolygonMode.CULL_BACK)
		 * flags...1<<1 = FRONT (PolygonMode.CULL_FRONT)
		 * flags...both of the two = NONE (PolygonMode.CULL_NONE)
		 */
		
		// FLAGS
		
		if ( (mode & S3dAppearance.CULL_BACK) != 0 )
			if ( polyMode.getCulling() != PolygonMode.CULL_BACK )
				polyMode.setCulling( PolygonMode.CULL_BACK );

		if ( (mode & S3dAppearance.CULL_FRONT) != 0 )
			if ( polyMode.getCulling() != PolygonMode.CULL_FRONT )
				polyMode.setCulling( PolygonMode.CULL_FRONT );
		
		// Tested last and on all its bits, so a mode carrying every CULL_NONE bit overrides the
		// back or front setting made above.
		if ( (mode & S3dAppearance.CULL_NONE) == S3dAppearance.CULL_NONE )
			if ( polyMode.getCulling() != PolygonMode.CULL_NONE )
				polyMode.setCulling( PolygonMode.CULL_NONE );
		
		
		
		/*
		 * WINDING (normals!)
		 * flags...1<<2 = CCW (PolygonMode.WINDING_CCW)
		 * flags...1<<3 = CW (PolygonMode.WINDING_CW)
		 */

		// FLAGS
		
		if ( (mode & S3dAppearance.WINDING_CCW) != 0 )
			if ( polyMode.getWinding() != PolygonMode.WINDING_CCW )
				polyMode.setWinding( PolygonMode.WINDING_CCW );

		if ( (mode & S3dAppearance.WINDING_CW) != 0 )
			if ( polyMode.getWinding() != PolygonMode.WINDING_CW )
				polyMode.setWinding( PolygonMode.WINDING_CW );
		
		
		
		/*
		 * LOCAL LIGHTING
		 * flags...1<<8 = DISABLE
		 * flags...1<<9 = ENABLE
		 */

		// FLAGS
		
		if ( (mode & S3dAppearance.LOCAL_CAM_LIGHTING_OFF) != 0 )
			polyMode.setLocalCameraLightingEnable( false );

		if ( (mode & S3dAppearance.LOCAL_CAM_LIGHTING_ON) != 0 )
			polyMode.setLocalCameraLightingEnable( true );
		
		
		
		/*
		 * PERSPECTIVE CORRECTION
		 * flags...1<<6 = DISABLE
		 * flags...1<<7 = ENABLE
		 */

		// FLAGS
		
		if ( (mode & S3dAppearance.PERSPECTIVE_OFF) != 0 )
			polyMode.setPerspectiveCorrectionEnable( false );
		
		if ( (mode & S3dAppearance.PERSPECTIVE_ON) != 0 )
			polyMode.setPerspectiveCorrectionEnable( true );
		
	}

	/**
	 * Only texture unit 0 is changed. Replace blending is applied before the alpha check, so
	 * alpha-tested appearances still get it, but their filtering stays as it was, as does that of
	 * appearances with no compositing mode.
	 */
	public static void changeFilteringMode( Appearance obj, int mode )
	{
		Texture2D tex = obj.getTexture( 0 );

		if ( tex == null )
			return;
		
		/*
		 * REPLACE ALWAYS
		 * flags...1<<9 = ON
		 */
		if ( (mode & S3dAppearance.TEX_FUNC_REPLACE) != 0 )
			tex.setBlending(Texture2D.FUNC_REPLACE);

		// IGNORE alpha tested appearances...
		if ( obj.getCompositingMode() == null || obj.getCompositingMode().getAlphaThreshold() > 0.0f )
			return;
		
		/*
		 * MIPMAP LEVEL FILTER
		 * flags...1<<1 = NEAREST
		 * flags...1<<2 = LINEAR
		 */

		// FLAGS
		int levelFilter = Texture2D.FILTER_BASE_LEVEL;
		// With no filter bits the texture uses the base level only, with no mipmapping, and
		// nearest image sampling; FILTER_LEVEL_NEAREST wins over FILTER_LEVEL_LINEAR.
		int imageFilter = Texture2D.FILTER_NEAREST;
		
		if ( (mode & S3dAppearance.FILTER_LEVEL_NEAREST) != 0 )
		{
			levelFilter = Texture2D.FILTER_NEAREST;
		}
		else if ( (mode & S3dAppearance.FILTER_LEVEL_LINEAR) != 0 )
		{
			levelFilter = Texture2D.FILTER_LINEAR;
		}
		
		
		/*
		 * ANTIALIASED (TEXTURED)
		 * flags...1<<4 = ON
		 */

		// FLAGS
		if ( (mode & S3dAppearance.FILTER_IMAGE_LINEAR) != 0 )
			imageFilter = Texture2D.FILTER_LINEAR;
		
		tex.setFiltering( levelFilter, imageFilter );
	}
	
	/**
	 * Both changeAll methods need fillAppearanceArray to have run first, and each entry is handled
	 * independently.
	 */
	public static void changeAllPolygonModes( int mode )
	{
		for ( int i = appearance.length; --i >= 0; )
			changePolygonMode( appearance[ i ], mode );
	}
	
	public static void changeAllFiltering( int mode )
	{
		for ( int i = appearance.length; --i >= 0; )
			changeFilteringMode( appearance[ i ], mode );
	}

	/**
	 * Index in the appearance table of the first appearance of the submesh-th mesh under this
	 * resource's root, or -1 when absent; the table must have been filled.
	 */
	public static int getAppearanceID( S3dResource ref, int submesh )
	{
		Mesh mesh = getSubMesh( (Node)ref.ref[ REFTYPE ], submesh );

		for ( int i = appearance.length; --i >= 0; )
			if ( mesh.getAppearance( 0 ) == appearance[ i ] )
				return( i );
		return( -1 );
	}
	
	/**
	 * Rebuilds the table from scratch from every in-use pooled resource whose slot 0 is a Node,
	 * visiting each mesh by depth-first index and each of its submeshes. Appearances are compared
	 * by identity, so one Appearance shared by many meshes is listed once. The array grows by one
	 * entry per new appearance, copying as it goes.
	 */
	public static void fillAppearanceArray()
	{
		appearance = new Appearance[ 0 ];
		
		for ( int i = cache.length; --i >= 0; )
		{
			if ( !cache[ i ].inUse )
				continue;
			
			if ( !( cache[ i ].ref[REFTYPE] instanceof Node ) )
				continue;
			
			Node node = (Node) cache[ i ].ref[REFTYPE];
			int meshCount = getSubMeshCount( node );
			
			for ( int j = meshCount; --j >= 0; )
			{
				Mesh mesh = getSubMesh( node, j );
				
				// add this mesh's appearances (mesh)
				
				for ( int k = mesh.getSubmeshCount(); --k >= 0; )
				{
					// check if already added
					
					boolean found = false;
					
					for ( int l = appearance.length; --l >= 0; )
						if ( mesh.getAppearance( k ) == appearance[ l ] )
						{
							found = true;
							break;
						}

					// add the mesh apperance if necessary
					
					if ( !found )
					{
						Appearance[] oldAppearance = new Appearance[ appearance.length ];
						System.arraycopy( appearance, 0, oldAppearance, 0, appearance.length );
						
						appearance = new Appearance[ oldAppearance.length + 1 ];
						System.arraycopy( oldAppearance, 0, appearance, 0, oldAppearance.length );
						
						appearance[ oldAppearance.length ] = mesh.getAppearance( k );
					}
				}
			}
		}		
	}

	/**
	 * Draws object1 when it is not null; a null position renders it without a transform.
	 */
	public static void drawNativeObject( Object object1, S3dTransform position, Object object2 )
	{
		if ( object1 != null )
			S3dGfxDriver.g3d.render( (Node)object1, position == null ? null : position.xform );
	}
	
	/**
	 * Looks up by user ID through find, not by the depth-first mesh count used by the static
	 * getSubMesh.
	 */
	public Object getSubMesh( int subMesh )
	{
		return( ((Node)ref[REFTYPE]).find( subMesh ) );
	}
	
	/**
	 * Finds the node with user ID subMesh under the root and draws it; nothing is drawn when no
	 * node has that ID.
	 */
	public void paint3DSubMeshID( int subMesh, S3dTransform m, S3dObject obj )
	{
		Node subMeshObj = (Node)((Node)ref[REFTYPE]).find( subMesh );
		
		if ( subMeshObj != null )
			S3dGfxDriver.g3d.render( subMeshObj, m == null ? null : m.xform );
	}
	
	public static void paint3DMesh( S3dResource mesh )
	{
		S3dGfxDriver.g3d.render( (Node)mesh.ref[ 0 ], null );
	}
	
	/**
	 * Unlike the one-argument form, m must not be null, since its xform is read directly.
	 */
	public static void paint3DMesh( S3dResource mesh, S3dTransform m )
	{
		S3dGfxDriver.g3d.render( (Node)mesh.ref[ 0 ], m.xform );
	}
	
	/**
	 * Chooses the render call by the class in slot 0 and skips drawing when
	 * S3dDebug.drawFeatureSet lacks the matching bit: vertex and index buffers for dynamic meshes,
	 * the sprite for billboards, and anything else as a Node. A null m draws without a transform.
	 */
	public void paint3D( S3dTransform m )
	{
		if ( ref == null )	// empty object reference
			return;

		if ( ref[ REFTYPE ] instanceof IndexBuffer )
		{
			if ( (S3dDebug.drawFeatureSet & S3dDebug.DRAW_OBJECTS) == 0 )
				return;
			
			S3dGfxDriver.g3d.render( (VertexBuffer)ref[ MESH_VB ], (IndexBuffer)ref[ REFTYPE ], (Appearance) ref[ MESH_APPEARANCE ], m == null ? null : m.xform );
		}
		else if ( ref[ REFTYPE ] instanceof Sprite3D )
		{
			if ( (S3dDebug.drawFeatureSet & S3dDebug.DRAW_SPRITES) == 0 )
				return;
			
			S3dGfxDriver.g3d.render( (Sprite3D)ref[ REFTYPE ], m == null ? null : m.xform );
		}
		else
		{
			if ( (S3dDebug.drawFeatureSet & S3dDebug.DRAW_M3G_MESHES) == 0 )
				return;
			
			S3dGfxDriver.g3d.render( (Node)ref[ REFTYPE ], m == null ? null : m.xform );
		}
	}
	
	/**
	 * Scratch vectors for paint3DMultiple, kept per instance so no arrays are allocated on each
	 * call.
	 */
	float[] v1 = new float[ 3 ];
	float[] v2 = new float[ 3 ];
	
	/**
	 * Gives both nodes transform1, moves ref2 by the vector that GluVector3f.sub leaves in v1 from
	 * the two positions, draws this resource, then moves ref2 back so its transform ends as
	 * transform1.
	 */
	public void paint3DMultiple( Object ref1, S3dTransform transform1, Object ref2, S3dTransform transform2 )
	{
		transform2.getPosition( v1 );
		transform1.getPosition( v2 );
		GluVector3f.sub( v1, v2 );
		
		((Node)ref2).setTransform( transform1.xform );
		((Node)ref1).setTransform( transform1.xform );
		((Node)ref2).translate( v1[ 0 ], v1[ 1 ], v1[ 2 ] );
		paint3D( null );
		((Node)ref2).translate( -v1[ 0 ], -v1[ 1 ], -v1[ 2 ] );
	}
	
	/**
	 * Dynamic meshes and billboards are wrapped in a new Mesh or Sprite3D on every call, built
	 * from the stored buffers, image and appearance; other kinds return slot 0 itself.
	 */
	public Node getResourceAsNode( S3dObject m )
	{
		Object3D obj = null;
		
		if ( ref[ REFTYPE ] instanceof IndexBuffer )
		{
			obj = new Mesh( (VertexBuffer)ref[ MESH_VB ], (IndexBuffer)ref[ REFTYPE ], (Appearance) ref[ MESH_APPEARANCE ] );
		}
		else if ( ref[ REFTYPE ] instanceof Sprite3D )
		{
			obj = recreateBillboardSprite();
		}
		else
			obj = (Node)ref[ REFTYPE ];
		
		return( (Node)obj );
	}
	
	
	/**
	 * Dynamic meshes take the new Appearance in their slot; a Mesh root gets it on submesh 0;
	 * other Node roots are left unchanged.
	 */
	public void setMeshAppearance( S3dAppearance appr )
	{
		if ( isResourceDynamicMesh() )
		{
			ref[MESH_APPEARANCE] = appr.app;
		}
		else if ( isResourceStaticMesh() )
		{
			if ( ref[ 0 ] instanceof Mesh )
				((Mesh)ref[0]).setAppearance( 0, appr.app );
			else if ( ref[ 0 ] instanceof IndexBuffer )
			{
				ref[MESH_APPEARANCE] = appr.app;
				ref[MESH_S3D_APPEARANCE] = appr;
			}
		}
	}
	
	
	
	
	
	public static Node getNodeFromUserID(Mesh mesh, int userID)
	{
		return (Node) mesh.find(userID);
	}
	
	
	/**
	 * Returns the subMesh-th Mesh in depth-first order, counting a Mesh as one and not looking
	 * inside it. Example: for Group[A, Group[B, C], D], index 2 skips A (index becomes 1), enters
	 * the inner group, skips B (index 0) and returns C. Out-of-range or negative indices return
	 * null.
	 */
	public static Mesh getSubMesh( Node root, int subMesh )
	{
		if ( root == null )
			return( null );

		if ( root instanceof Mesh )
			if ( subMesh == 0 )
				return( (Mesh) root );
			else
				subMesh--;	// count a node as 1 sub-node
		
		if ( ( root instanceof World ) || ( root instanceof Group ) )
			for ( int i = 0; i < ((Group)root).getChildCount(); i++)
			{
				Node child = ((Group)root).getChild(i);
				
				Mesh ret = getSubMesh( child, subMesh );

				if ( ret != null )
					return( ret );
				
				// not found: skip the child's meshes
					
				subMesh -= getSubMeshCount( child );
			}
		
		return( null );
	}
	
	/**
	 * Slot 0 must be a World for this cast; the camera is matched by user ID through find.
	 */
	public Camera getCameraByUserID( int userID )
	{
		return( (Camera)((World)ref[REFTYPE]).find( userID ) );
	}
	
	public Camera getCamera( int camera )
	{
		return( getCamera( ((Node)ref[REFTYPE]), camera ) );
	}
	
	/**
	 * Same depth-first counting as getSubMesh, applied to Camera nodes.
	 */
	private Camera getCamera( Node root, int camera )
	{
		if ( root == null )
			return( null );

		if ( root instanceof Camera )
			if ( camera == 0 )
				return( (Camera) root );
			else
				camera--;	// count a node as 1 sub-node
		
		if ( ( root instanceof World ) || ( root instanceof Group ) )
			for ( int i = 0; i < ((Group)root).getChildCount(); i++)
			{
				Node child = ((Group)root).getChild(i);
				
				Camera ret = getCamera( child, camera );

				if ( ret != null )
					return( ret );
				
				// not found: skip the child's cameras
					
				camera -= getCameraCount( child );
			}
		
		return( null );
	}
	
	private static int getCameraCount( Node root )
	{
		if ( root instanceof Camera )
			return 1;

		int total = 0;

		if ( ( root instanceof World ) || ( root instanceof Group ) )
			for ( int i = 0; i < ((Group)root).getChildCount(); i++)
				total += getCameraCount( ((Group)root).getChild( i ) );
		
		return( total );
	}
	
	/**
	 * For each in-use pooled Group or World, clears normals on the vertex buffers of direct Mesh
	 * children and removes direct child Groups, Lights and Cameras; deeper levels are not visited.
	 * The removed nodes are gone for every holder of that scene graph.
	 */
	public static void strip()
	{
		for ( int j = cache.length; --j >= 0; )
		{
			if ( !cache[ j ].inUse )
				continue;
			
			Object root = cache[ j ].ref[REFTYPE];
			
			if ( !( ( root instanceof World ) || ( root instanceof Group ) ) )
				continue;
			
			for ( int i = 0; i < ((Group)root).getChildCount(); i++)
			{
				Node child = ((Group)root).getChild(i);
				
				if ( child instanceof Mesh )
					((Mesh)child).getVertexBuffer().setNormals( null );
				
				if ( child instanceof Group )
				{
					((Group)root).removeChild( child );
					// Removing shifts later children down by one, so the index steps back to visit
					// the child now at i.
					i--;
				}
				else if ( child instanceof Light )
				{
					((Group)root).removeChild( child );
					i--;
				}
				else if ( child instanceof Camera )
				{
					((Group)root).removeChild( child );
					i--;
				}
			}	
		}
	}
	
	/**
	 * Debug dump of each in-use pooled root's direct children with their mesh count, user ID and
	 * kind.
	 */
	public static void output()
	{
		for ( int j = cache.length; --j >= 0; )
		{
			if ( !cache[ j ].inUse )
				continue;
			
			System.out.println( "cache " + j + " ===" );
			
			Object root = cache[ j ].ref[REFTYPE];
			
			if ( !( ( root instanceof World ) || ( root instanceof Group ) ) )
			{
				System.out.println( "not a world/group" );
				continue;
			}
			
			for ( int i = 0; i < ((Group)root).getChildCount(); i++)
			{
				Node child = ((Group)root).getChild( i );
				
				System.out.print( "group, child=" + i + "/" + ((Group)root).getChildCount() + " = "
						+ getSubMeshCount( child ) + " - " + child.getUserID() + " " );
				
				if ( child instanceof Mesh )
				{
					System.out.println( "mesh" );
				}
				else if ( child instanceof Group )
					System.out.println( "group" );
				else if ( child instanceof Light )
					System.out.println( "light" );
				else if ( child instanceof Camera )
					System.out.println( "camera" );
				else
					System.out.println( "something" );
			}	
		}
	}
	
	/**
	 * Replaces submesh 0's appearance with a new one holding only the loaded texture, so
	 * compositing or polygon settings of the old appearance are not carried over. Load errors are
	 * caught and leave the mesh unchanged.
	 */
	public static void setNewTexture( Object mesh, String name )
	{
		Mesh mesh2 = (Mesh)mesh;
		
		try
		{
	    	Image2D	img = new Image2D( Image2D.RGBA, Image.createImage( name ) );
	    	Texture2D tex = new Texture2D( img );
	    	Appearance	appNew;
	    	
	        if ( ( appNew = new Appearance() ) != null )
	        {
	        	appNew.setTexture( 0, tex );

	            mesh2.setAppearance( 0, appNew );
	        }
    	}
    	catch (Exception ex1 )
    	{
    	}
	}
	
	/**
	 * A Mesh counts as one without descending into it; nodes that are neither Mesh nor Group count
	 * zero, and null gives zero.
	 */
	public static int getSubMeshCount( Node root )
	{
		if ( root instanceof Mesh )
			return 1;

		int total = 0;

		if ( ( root instanceof World ) || ( root instanceof Group ) )
			for ( int i = 0; i < ((Group)root).getChildCount(); i++)
				total += getSubMeshCount( ((Group)root).getChild( i ) );
		
		return( total );
	}
	
	/**
	 * Probes find for every ID from 0 to 32766, then repeats for each child; since find searches a
	 * whole subtree, an ID deep in the graph is printed once per ancestor.
	 */
	public static void printUserIDs( Node mesh )
	{
		System.out.println( "---" );
		
		for ( int i = 0; i < (Short.MAX_VALUE); i++ )
		{
			Object obj = mesh.find( i );
			
			if ( obj != null )
				System.out.println( "Found i = " + i );
				
		}
		
		if ( ( mesh instanceof World ) || ( mesh instanceof Group ) )
			for ( int i = 0; i < ((Group)mesh).getChildCount(); i++)
				printUserIDs( ((Group)mesh).getChild( i ) );
	}
	
	/**
	 * For static roots, turns on local camera lighting in the first appearance of the first mesh;
	 * the cast needs slot 0 to be a World, and that appearance must have a PolygonMode.
	 */
	public void setMeshHack1()
	{
		System.out.println( "ref[REFTYPE] = " + ref[REFTYPE] );
		
		if ( isResourceDynamicMesh() )
		{
		}
		else if ( isResourceStaticMesh() )
		{
			Mesh obj = getSubMesh( (World)ref[REFTYPE], 0 );
			System.out.println( " obj = " + obj );
			
			if ( obj != null )
				obj.getAppearance( 0 ).getPolygonMode().setLocalCameraLightingEnable( true );
		}
	}
	
	
	
	
	
	
	/**
	 * Sprite3D is tested before Node because a Sprite3D is itself a Node and would otherwise
	 * report TYPE_M3G.
	 */
	public int getResourceType()
	{
		if ( ref[ REFTYPE ] instanceof Image2D )
			return( TYPE_IMAGE2D );
		else if ( ref[ REFTYPE ] instanceof Texture2D )
			return( TYPE_TEXTURE );
		else if ( ref[ REFTYPE ] instanceof Sprite3D )
			return( TYPE_SPRITE3D );
		else if ( ref[ REFTYPE ] instanceof Node )
			return( TYPE_M3G );
		else if ( ref[ REFTYPE ] instanceof IndexBuffer )
			return( TYPE_MESH );
		
		return( TYPE_UNKNOWN );
	}
	
	public boolean isResourceImage()
	{
		return( ref[ REFTYPE ] instanceof Image2D );
	}
	
	public boolean isResourceTexture()
	{
		return( ref[ REFTYPE ] instanceof Texture2D );
	}
	
	public boolean isResourceBillboard()
	{
		return( ref[ REFTYPE ] instanceof Sprite3D );
	}
	
	/**
	 * True for dynamic meshes and, as Sprite3D is a Node, for billboards too, so callers that need
	 * the dynamic case test isResourceDynamicMesh first, as setMeshAppearance does.
	 */
	public boolean isResourceStaticMesh()
	{
		if ( ref[ REFTYPE ] instanceof IndexBuffer )
			return( true );
		else if ( ref[ REFTYPE ] instanceof Node )
			return( true);
		
		return( false );
	}
	
	public boolean isResourceDynamicMesh()
	{
		return( ref[ REFTYPE ] instanceof IndexBuffer );
	}
	
	/**
	 * Images keep the Image2D in slot 0 and textures in slot 2; other kinds give null.
	 */
	public Image2D getResourceImage()
	{
		if ( isResourceImage() )
			return((Image2D) ref[0]);
		else if ( isResourceTexture() )
			return((Image2D) ref[TEXTURE_IMAGE2D]);
			
		return( null );
	}
	
	/**
	 * Only short regions are returned; byte regions from createRegionGridData or the byte
	 * loadTexture overload give null here.
	 */
	public short[] getResourceRegions()
	{
		if ( isResourceTexture() && ref[TEXTURE_REGIONS] instanceof short[] )
			return( (short[])ref[TEXTURE_REGIONS] );

		return( null );
	}
	
	public Texture2D getResourceTexture()
	{
		if ( isResourceTexture() )
			return( (Texture2D) ref[0] );
		
		return( null );
	}
	
	public Node getResourceStaticMesh()
	{
		if ( isResourceStaticMesh() )
			return( (Node) ref[0] );
		
		return( null );
	}

}

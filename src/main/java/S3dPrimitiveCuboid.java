import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class S3dPrimitiveCuboid
{
	public static final int FLAGS_ORIGIN_AT_BASE = 1;
	public static final int FLAGS_ORIGIN_AT_CENTRE = 2;
	public static final int FLAGS_ORIGIN_AT_PLIMSOL_LINE = 4;
	
	/*--------------------------------------------------- Cuboid Constants -----------------------------------------------*/
	
	// 24 vertices, 4 per face, as unit offsets scaled by the cuboid size
	private static final byte[] VERTEX_POSITIONS =
	{
		  -1, 0, 1,
		   1, 0, 1,
		  -1, 1, 1,
		   1, 1, 1,
		   
		   1, 0, -1,
		  -1, 0, -1,
		   1, 1, -1,
		  -1, 1, -1,
		   
		   1, 0, 1,
		   1, 0, -1,
		   1, 1, 1,
		   1, 1, -1,
		   
		  -1, 0, -1,
		  -1, 0, 1,
		  -1, 1, -1,
		  -1, 1, 1,
		  
		  -1, 0, -1,
		   1, 0, -1,
		  -1, 0, 1,
		   1, 0, 1,
		  
		  -1, 1, 1,
		   1, 1, 1,
		  -1, 1, -1,
		   1, 1, -1
	};
	
	/**
	 * One strip of 4 vertices per face; the six strips cover the 24 vertices in VERTEX_POSITIONS.
	 */
	private static final int[] TRIANGLE_LENGTHS =
	{
		4, 4, 4, 4, 4, 4
	};
	
	/**
	 * Uses implicit indices starting at 0, and one instance is shared by every cuboid mesh.
	 */
	public static final TriangleStripArray indexBufferTriStrip = new TriangleStripArray( 0, TRIANGLE_LENGTHS );
	
	// Local constant enables us to build each texture coordinate set when requested
	public static final short[] textureCoordinateData = new short[ 4*2 * 6 ];
	
	/*--------------------------------------------------- Methods -----------------------------------------------------*/

	/**
	 * Static so all instances share the same indices: 6 facets with 4 verts each.
	 */
	public static IndexBuffer createDynamicIB()
	{
		return indexBufferTriStrip;
	}
	
	/**
	 * Builds the vertex buffer for a cuboid.
	 * <p>
	 * If indices is null, every face maps the whole texture. Otherwise each face takes the four
	 * texture coordinates found at 4 * indices[face] in textureCoordinates.
	 * <p>
	 * The size parameter is made up of [w,h,d]. Sizes up to 127 are stored as byte positions,
	 * larger ones as short positions.
	 */
	public static VertexBuffer createDynamicVB(Texture2D texture, short[] textureCoordinates, int[] indices, int[] size, int cFlags)
	{
		int textureWidth;
		
		VertexBuffer vertexBuffer = new VertexBuffer();
		
		int vertexOffset = 0 ;
		
		if ((cFlags & FLAGS_ORIGIN_AT_CENTRE) == FLAGS_ORIGIN_AT_CENTRE)
		{
			// Both offsets use size[1] with integer division. A height of 20 gives -10 for the
			// centre and -5 for the plimsol line. If both flags are set, plimsol wins because it
			// is applied last.
			vertexOffset = -size[1] / 2;
		}
		
		if ((cFlags & FLAGS_ORIGIN_AT_PLIMSOL_LINE) == FLAGS_ORIGIN_AT_PLIMSOL_LINE)
		{
			vertexOffset = -size[1] / 4;
		}

		// VERTEX ARRAY
		// Byte positions are used when every size fits in a byte, short positions otherwise
		if ((size[0] > Byte.MAX_VALUE) ||
			(size[1] > Byte.MAX_VALUE) ||
			(size[2] > Byte.MAX_VALUE))
		{
			// Only upper bounds are checked, so any size of 127 or less takes the byte path.
			short[] vertices = new short[VERTEX_POSITIONS.length];
			// Component size 2 means short components; the byte branch uses 1.
			VertexArray vertexArray = new VertexArray( VERTEX_POSITIONS.length/3, 3, 2 );
			
			for (int i=0; i<VERTEX_POSITIONS.length; i+=3)
			{
				// x spans -size[0]..size[0] and z spans -size[2]..size[2], but y spans 0..size[1]
				// before the offset. For example, {10,20,10} gives x -10..10 and y 0..20.
				vertices[i+0] = (short)(VERTEX_POSITIONS[i+0] * size[0]);
				vertices[i+1] = (short)(VERTEX_POSITIONS[i+1] * size[1]);
				vertices[i+2] = (short)(VERTEX_POSITIONS[i+2] * size[2]);
				vertices[i+1] += vertexOffset;
			}
			
			vertexArray.set( 0, vertices.length/3, vertices );
			
			// Set as position m3g property
			vertexBuffer.setPositions( vertexArray, 1.0f, null );
			vertices = null;
			vertexArray = null;
		}
		else
		{
			byte[] vertices = new byte[VERTEX_POSITIONS.length];
			VertexArray vertexArray = new VertexArray( VERTEX_POSITIONS.length/3, 3, 1 );

			for (int i=0; i<VERTEX_POSITIONS.length; i+=3)
			{
				vertices[i+0] = (byte)(VERTEX_POSITIONS[i+0] * size[0]);
				vertices[i+1] = (byte)(VERTEX_POSITIONS[i+1] * size[1]);
				vertices[i+2] = (byte)(VERTEX_POSITIONS[i+2] * size[2]);
				vertices[i+1] += vertexOffset;
			}

			vertexArray.set( 0, vertices.length/3, vertices );

			// Set as position m3g property
			vertexBuffer.setPositions( vertexArray, 1.0f, null );
			vertices = null;
			vertexArray = null;
		}

		// TEXTURE ARRAY
		// One set of 4 uvs per facet, 6 facets
		if (texture != null)
		{
			// The width scales both u and v, so v values are also measured in units of the texture
			// width.
			textureWidth = (short) texture.getImage().getWidth();
			
			int offset = 0;
			
			if (indices != null)
			{
				int index;
				
				for (int i=0; i<6; i++)
				{
					// Each region is four shorts at 4*indices[i], read as left, top, right,
					// bottom. The bottom vertices (y 0) take index+3, and the top ones take
					// index+1.
					index = 4 * indices[i];

					textureCoordinateData[0 + offset] = textureCoordinates[index + 0];
					textureCoordinateData[1 + offset] = textureCoordinates[index + 3];

					textureCoordinateData[2 + offset] = textureCoordinates[index + 2];
					textureCoordinateData[3 + offset] = textureCoordinates[index + 3];

					textureCoordinateData[4 + offset] = textureCoordinates[index + 0];
					textureCoordinateData[5 + offset] = textureCoordinates[index + 1];

					textureCoordinateData[6 + offset] = textureCoordinates[index + 2];
					textureCoordinateData[7 + offset] = textureCoordinates[index + 1];

					offset += 8;
				}
			}
			else
			{
				for (int i=0; i<6; i++)
				{
					textureCoordinateData[0  + offset] = (short) (0);
					// Whole texture: the bottom vertices get v = width, which is 1.0 after
					// scaling, and the top ones get 0.
					textureCoordinateData[1  + offset] = (short) (textureWidth);
					
					textureCoordinateData[2  + offset] = (short) (textureWidth);
					textureCoordinateData[3  + offset] = (short) (textureWidth);
					
					textureCoordinateData[4  + offset] = (short) (0);
					textureCoordinateData[5  + offset] = (short) (0);
					
					textureCoordinateData[6  + offset] = (short) (textureWidth);
					textureCoordinateData[7  + offset] = (short) (0);

					offset += 8;
				}
			}

			// Set texture array to m3g VertexBuffer
			VertexArray textureArray = new VertexArray( textureCoordinateData.length/2, 2, 2 );
			// The shared textureCoordinateData is rewritten on every call. VertexArray.set copies
			// the values into the M3G array, so a later rewrite leaves this array unchanged.
			textureArray.set( 0, textureCoordinateData.length/2, textureCoordinateData );
			// A scale of 1/width maps texels to 0..1. With a width of 128, a coordinate of 64
			// becomes 0.5.
			vertexBuffer.setTexCoords( 0, textureArray, (1.0f/(float)textureWidth), null );
			textureArray = null;
		}

		return vertexBuffer;
	}

	/**
	 * @param t			Texture used by cuboid
	 * @param textureCoordinates Texture coordinates, 4 per texture plane
	 * @param indices	Texture plane index for each of the 6 facets, or null to map the whole texture on every facet
	 * @param size		Size of cuboid along each axis
	 * @param cFlags	Flags for Cuboid, e.g. FLAGS_ORIGIN_AT_CENTRE
	 */
	public static Mesh create(
		Texture2D t,
		short[] textureCoordinates,
		int[] indices,
		int[] size,
		int cFlags
	)
	{
		// The index buffer is the shared static strip, not a new one per mesh.
		IndexBuffer indexBuffer = createDynamicIB();
		VertexBuffer vertexBuffer = createDynamicVB( t, textureCoordinates, indices, size, cFlags );
		
		// Create an M3G Appearance
		Appearance m3g_appearance = new Appearance();
		m3g_appearance.setTexture( 0, t );
		PolygonMode polyMode = new PolygonMode();
		polyMode.setShading( PolygonMode.SHADE_FLAT );
		m3g_appearance.setPolygonMode( polyMode );
		
		// Build the object, and return it
		Mesh mesh = new Mesh( vertexBuffer, indexBuffer, m3g_appearance );
		
		vertexBuffer = null;
		indexBuffer = null;
		m3g_appearance = null;
		
		return mesh;
	}
}

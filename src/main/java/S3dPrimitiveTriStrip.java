import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class S3dPrimitiveTriStrip
{
	static VertexBuffer[] cacheVertexBuffers;
	static IndexBuffer[] cacheIndexBuffers;
	static boolean[] cacheInUseVB;
	static boolean[] cacheInUseIB;
	static int nextFreeSlotVB = 0;
	static int nextFreeSlotIB = 0;
	static int lockedVertexBufferHandle;
	static int lockedIndexBufferHandle;
	static VertexArray lockedVBQuadVertices;
	static VertexArray lockedVBQuadUVCoordinates;
	static int lockedVBCurrentVertexIndex;
	static byte[] lockedVBQuadUVCoordinateData;
	static short[] lockedVBVertexData;
	static float repeat = 0;
	static S3dResource vtxTexture;
	static int currentUVIndex;
	static int lx, ly, lz, lx2, ly2, lz2;

	/**
	 * Must be called before any other method, and again after release().
	 */
	public static void createCache(int size)
	{
		cacheVertexBuffers = new VertexBuffer[size];
		cacheIndexBuffers = new IndexBuffer[size];
		cacheInUseVB = new boolean[size];
		cacheInUseIB = new boolean[size];
	}

	public static void release()
	{
		for (int i = 0; i < cacheInUseVB.length; i++)
		{
			if (cacheInUseVB[i])
			{
				releaseDynamicVB(i);
			}
		}

		for (int i = 0; i < cacheInUseIB.length; i++)
		{
			if (cacheInUseIB[i])
			{
				releaseDynamicIB(i);
			}
		}

		nextFreeSlotVB = 0;
		nextFreeSlotIB = 0;
		// Flags are cleared before the arrays are dropped. After this, createCache must run again.
		cacheVertexBuffers = null;
		cacheIndexBuffers = null;
		cacheInUseVB = null;
		cacheInUseIB = null;
	}

	public static String getReportStats()
	{
		int usedVB = 0;
		int usedIB = 0;

		for (int i = 0; i < cacheInUseVB.length; i++)
		{
			if (cacheInUseVB[i])
			{
				usedVB++;
			}
		}

		for (int i = 0; i < cacheInUseIB.length; i++)
		{
			if (cacheInUseIB[i])
			{
				usedIB++;
			}
		}

		return "Tri:vb=" + usedVB + " ib=" + usedIB;
	}

	/**
	 * Build an IndexBuffer
	 * @param size Number of strips to create, each of four vertices
	 * @return The index buffer
	 */
	private static IndexBuffer buildDynamicIB(int size)
	{
		int[] indices = new int[size];

		for (int i = 0; i < size; i++)
		{
			indices[i] = 4;
		}

		// Indices are implicit from 0, so strip k uses vertices 4k to 4k+3.
		return new TriangleStripArray(0, indices);
	}

	/**
	 * Build a VertexBuffer
	 * @return The vertex buffer
	 */
	public static VertexBuffer buildDynamicVB()
	{
		return new VertexBuffer();
	}

	/**
	 * Get the next free vertex buffer slot in the cache
	 * @return The free slot in the cache
	 */
	protected static int getNextFreeVB()
	{
		// Search from the last slot handed out to the end, then wrap to the start. Returns -1 when
		// every slot is in use.
		for (int i = nextFreeSlotVB; i < cacheInUseVB.length; i++)
		{
			if (cacheInUseVB[i] == false)
			{
				return i;
			}
		}

		for (int i = 0; i < nextFreeSlotVB; i++)
		{
			if (cacheInUseVB[i] == false)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Get the next free index buffer slot in the cache
	 * @return The free slot in the cache
	 */
	protected static int getNextFreeIB()
	{
		for (int i = nextFreeSlotIB; i < cacheInUseIB.length; i++)
		{
			if (cacheInUseIB[i] == false)
			{
				return i;
			}
		}

		for (int i = 0; i < nextFreeSlotIB; i++)
		{
			if (cacheInUseIB[i] == false)
			{
				return i;
			}
		}

		return -1;
	}

	/** Create a dynamic vertex buffer and return the cache slot it was created at. */
	public static int createDynamicVB()
	{
		int ndx = getNextFreeVB();

		if (ndx != -1)
		{
			cacheInUseVB[ndx] = true;
			nextFreeSlotVB = ndx; // speed up the next search by remembering where we were
			return ndx;
		}

		return -1;
	}

	/** Create a dynamic index buffer and return the cache slot it was created at. */
	public static int createDynamicIB()
	{
		int ndx = getNextFreeIB();

		if (ndx != -1)
		{
			cacheInUseIB[ndx] = true;
			nextFreeSlotIB = ndx; // speed up the next search by remembering where we were
			return ndx;
		}

		return -1;
	}

	/**
	 * Check a vertex buffer handle is valid.
	 * 
	 * @param handle Integer handle to check if valid
	 * @return True if handle is valid.
	 */
	public static boolean isVBValid(int handle)
	{
		if (handle >= 0 && handle < cacheInUseVB.length)
		{
			return cacheInUseVB[handle];
		}
		return false;
	}

	/** Get the vertex buffer for a particular slot in the cache. */
	public static VertexBuffer getVertexBuffer(int ndx)
	{
		return cacheVertexBuffers[ndx];
	}

	/** Get the index buffer for a particular slot in the cache. */
	public static IndexBuffer getIndexBuffer(int ndx)
	{
		return cacheIndexBuffers[ndx];
	}

	/**
	 * Begin setting vertices
	 * @param tex Texture to use
	 */
	public static int begin(S3dResource tex, int verticesGroups)
	{
		// Both caches need a free slot, otherwise the handle is -1 and the array stores below
		// throw. Each add() call uses one group of four vertices, so verticesGroups bounds the
		// number of quads.
		lockedVertexBufferHandle = createDynamicVB();
		lockedIndexBufferHandle = createDynamicIB();
		lockedVBCurrentVertexIndex = 0;
		currentUVIndex = 0;
		vtxTexture = tex;
		repeat = 1f;

		// Example: 10 groups give 40 vertices, 120 position shorts and 80 UV bytes.
		int totalVertices = verticesGroups * 4;

		cacheVertexBuffers[lockedVertexBufferHandle] = buildDynamicVB();
		cacheIndexBuffers[lockedIndexBufferHandle] = buildDynamicIB(verticesGroups);

		lockedVBQuadVertices = new VertexArray(totalVertices, 3, 2);
		lockedVBQuadUVCoordinates = new VertexArray(totalVertices, 2, 1);

		lockedVBQuadUVCoordinateData = new byte[totalVertices * 2];
		lockedVBVertexData = new short[totalVertices * 3];

		return lockedVertexBufferHandle;
	}

	/**
	 * Offsets of the four vertices within one quad's twelve shorts, in the order add() writes
	 * them.
	 */
	public static final int TOP_LEFT = 0;
	public static final int TOP_RIGHT = 3;
	public static final int BOTTOM_RIGHT = 6;
	public static final int BOTTOM_LEFT = 9;

	public static void startNewRow(int newLX, int newLY, int newLZ, int newLX2, int newLY2, int newLZ2)
	{
		lx = newLX;
		ly = newLY;
		lz = newLZ;
		lx2 = newLX2;
		ly2 = newLY2;
		lz2 = newLZ2;
	}

	/**
	 * Add a strip segment from the last edge to the given edge, split into a grid of quads.
	 * @param region Texture region to use
	 * @param parts Number of splits along the strip
	 * @param parcount Texture repeat count along the strip
	 * @param party Number of splits across the strip
	 * @param partyCount Texture repeat count across the strip
	 */
	public static void addTriStripSplit(int region, int parts, int parcount, int party, int partyCount, int lx, int ly, int lz, int lx2, int ly2, int lz2)
	{
		// repeat is static and only read in end(), so the last call that raises it sets the
		// texture scale for the whole buffer. begin() resets it to 1.
		if (parcount > parts)
		{
			repeat = (1f * parcount) / parts;
		}

		if (parts == 1 && party == 1)
		{
			add(region, 1, 1, 1, 1, 1, false, lx, ly, lz, lx2, ly2, lz2);
			return;
		}

		// Keep the last edge before the loop. The parameters shadow these fields, and add()
		// overwrites the fields with each quad's edge.
		int parentlx = S3dPrimitiveTriStrip.lx;
		int parently = S3dPrimitiveTriStrip.ly;
		int parentlz = S3dPrimitiveTriStrip.lz;
		int parentlx2 = S3dPrimitiveTriStrip.lx2;
		int parently2 = S3dPrimitiveTriStrip.ly2;
		int parentlz2 = S3dPrimitiveTriStrip.lz2;

		for (int i = 0; i < party; i++)
		{
			int lowx = GluInt.rescale(i, 0, party, parentlx, parentlx2);
			int lowy = GluInt.rescale(i, 0, party, parently, parently2);
			int lowz = GluInt.rescale(i, 0, party, parentlz, parentlz2);
			int lowx2 = GluInt.rescale(i + 1, 0, party, parentlx, parentlx2);
			int lowy2 = GluInt.rescale(i + 1, 0, party, parently, parently2);
			int lowz2 = GluInt.rescale(i + 1, 0, party, parentlz, parentlz2);

			int highlx = GluInt.rescale(i, 0, party, lx, lx2);
			int highly = GluInt.rescale(i, 0, party, ly, ly2);
			int highlz = GluInt.rescale(i, 0, party, lz, lz2);
			int highlx2 = GluInt.rescale(i + 1, 0, party, lx, lx2);
			int highly2 = GluInt.rescale(i + 1, 0, party, ly, ly2);
			int highlz2 = GluInt.rescale(i + 1, 0, party, lz, lz2);

			// Row i starts on the piece of the last edge between steps i and i+1 of party, and
			// ends on the matching piece of the new edge.
			startNewRow(lowx, lowy, lowz, lowx2, lowy2, lowz2);

			for (int j = 1; j <= parts; j++)
			{
				int x = GluInt.rescale(j, 0, parts, lowx, highlx);
				int y = GluInt.rescale(j, 0, parts, lowy, highly);
				int z = GluInt.rescale(j, 0, parts, lowz, highlz);

				int x2 = GluInt.rescale(j, 0, parts, lowx2, highlx2);
				int y2 = GluInt.rescale(j, 0, parts, lowy2, highly2);
				int z2 = GluInt.rescale(j, 0, parts, lowz2, highlz2);

				// 1-based quad number in row-major order; add() derives column and row from it.
				// This call adds parts*party quads, which must fit the group count given to
				// begin().
				int index = (i * parts + j);
				add(region, index, parts, parcount, party, partyCount, false, x, y, z, x2, y2, z2);
			}
		}
		// Leave the full new edge as the last edge, since the loop left only the piece of the
		// final row.
		S3dPrimitiveTriStrip.lx = lx;
		S3dPrimitiveTriStrip.ly = ly;
		S3dPrimitiveTriStrip.lz = lz;
		S3dPrimitiveTriStrip.lx2 = lx2;
		S3dPrimitiveTriStrip.ly2 = ly2;
		S3dPrimitiveTriStrip.lz2 = lz2;
	}

	/**
	 * Add vertex and UV triangle pair from the last edge to the given edge
	 * @param region Texture region to use
	 * @param sequence 1-based index of the quad within the split grid
	 * @param mirror Mirror the texture region
	 */
	public static void add(int region, int sequence, int parts, int parcount, int party, int partyCount, boolean mirror, int x, int y, int z, int x2, int y2, int z2)
	{
		// Each quad writes four vertices: the two points of the last edge, then the two points of
		// the new edge. With strips of four from buildDynamicIB, this gives two triangles per
		// quad. Coordinates are cast to short, so values outside -32768..32767 wrap.
		lockedVBVertexData[lockedVBCurrentVertexIndex++] = (short) lx;
		lockedVBVertexData[lockedVBCurrentVertexIndex++] = (short) ly;
		lockedVBVertexData[lockedVBCurrentVertexIndex++] = (short) lz;

		lockedVBVertexData[lockedVBCurrentVertexIndex++] = (short) lx2;
		lockedVBVertexData[lockedVBCurrentVertexIndex++] = (short) ly2;
		lockedVBVertexData[lockedVBCurrentVertexIndex++] = (short) lz2;

		lockedVBVertexData[lockedVBCurrentVertexIndex++] = (short) x;
		lockedVBVertexData[lockedVBCurrentVertexIndex++] = (short) y;
		lockedVBVertexData[lockedVBCurrentVertexIndex++] = (short) z;

		lockedVBVertexData[lockedVBCurrentVertexIndex++] = (short) x2;
		lockedVBVertexData[lockedVBCurrentVertexIndex++] = (short) y2;
		lockedVBVertexData[lockedVBCurrentVertexIndex++] = (short) z2;

		// The new edge becomes the last edge, so consecutive calls share an edge without passing
		// it again.
		lx = x;
		ly = y;
		lz = z;
		lx2 = x2;
		ly2 = y2;
		lz2 = z2;

		// 1-based column and row of the quad in the grid. Example: parts=3 and sequence=5 give
		// px=2, py=2.
		int px = ((sequence - 1) % parts) + 1;
		int py = ((sequence - 1) / parts) + 1;

		if (vtxTexture != null)
		{
			vtxTexture.fillRegionData(region, lockedVBQuadUVCoordinateData, currentUVIndex);

			if (mirror)
			{
				// Bytes 1 and 5 are read as the range. Bytes 1 and 3 get the value at (px-1)/parts
				// of it, and bytes 5 and 7 the value at px/parts.
				byte startU = lockedVBQuadUVCoordinateData[currentUVIndex + 1];
				byte endU = lockedVBQuadUVCoordinateData[currentUVIndex + 5];
				int[] a = { 1, 3 };
				int[] b = { 5, 7 };
				for (int i = 0; i < 2; i++)
				{
					lockedVBQuadUVCoordinateData[currentUVIndex + a[i]] = (byte) (startU + (endU - startU) * (px - 1) / parts);
					lockedVBQuadUVCoordinateData[currentUVIndex + b[i]] = (byte) (startU + (endU - startU) * (px) / parts);
				}

				byte cornerU = lockedVBQuadUVCoordinateData[currentUVIndex + 6];
				byte cornerV = lockedVBQuadUVCoordinateData[currentUVIndex + 7];
				// Each vertex takes the UV pair of the next vertex, and the last takes the first:
				// 6<-0, 0<-2, 2<-4, then 4<-saved 6. The pair at 6 is saved above because it is
				// overwritten first.
				int[] order = { 6, 0, 0, 2, 2, 4 };

				for (int i = 0; i < order.length; i += 2)
				{
					lockedVBQuadUVCoordinateData[currentUVIndex + order[i]] = lockedVBQuadUVCoordinateData[currentUVIndex + order[i + 1]];
					lockedVBQuadUVCoordinateData[currentUVIndex + order[i] + 1] = lockedVBQuadUVCoordinateData[currentUVIndex + order[i + 1] + 1];
				}

				lockedVBQuadUVCoordinateData[currentUVIndex + 4] = cornerU;
				lockedVBQuadUVCoordinateData[currentUVIndex + 5] = cornerV;
			}
			else
			{
				if ((parts > parcount && parts != 1) || party > partyCount)
				{
					// more repeats than splits: each quad takes the whole region that way
					parcount = Math.min(parcount, parts);
					partyCount = Math.min(partyCount, party);
					// Wrap column and row so each run of parts/parcount quads covers the region
					// once. Example: parts=4, parcount=2, px=3 becomes 1, and U runs from startU
					// to the midpoint. parcount and partyCount must be at least 1 here, or the
					// division throws ArithmeticException. The division truncates when parts is
					// not a multiple of parcount.
					px = ((px - 1) % (parts / parcount)) + 1;
					py = ((py - 1) % (party / partyCount)) + 1;
					byte startU = lockedVBQuadUVCoordinateData[currentUVIndex + 0];
					byte endU = lockedVBQuadUVCoordinateData[currentUVIndex + 4];
					byte startV = lockedVBQuadUVCoordinateData[currentUVIndex + 1];
					byte endV = lockedVBQuadUVCoordinateData[currentUVIndex + 3];

					lockedVBQuadUVCoordinateData[currentUVIndex + 0] = lockedVBQuadUVCoordinateData[currentUVIndex + 2] = (byte) (startU + (endU - startU) * (px - 1) * parcount / parts);
					lockedVBQuadUVCoordinateData[currentUVIndex + 4] = lockedVBQuadUVCoordinateData[currentUVIndex + 6] = (byte) (startU + (endU - startU) * (px) * parcount / parts);
					lockedVBQuadUVCoordinateData[currentUVIndex + 1] = lockedVBQuadUVCoordinateData[currentUVIndex + 5] = (byte) (startV + (endV - startV) * (py - 1) * partyCount / party);
					lockedVBQuadUVCoordinateData[currentUVIndex + 3] = lockedVBQuadUVCoordinateData[currentUVIndex + 7] = (byte) (startV + (endV - startV) * (py) * partyCount / party);
				}
			}

			// Advances only when a texture is set, since end() reads UV data only then.
			currentUVIndex += 8;
		}
	}

	/**
	 * End of adding vertices
	 */
	public static void end()
	{
		VertexBuffer vb = getVertexBuffer(lockedVertexBufferHandle);

		// The index counts shorts, so dividing by 3 gives the vertices written. Scale 1 and no
		// bias keep positions as the raw shorts.
		lockedVBQuadVertices.set(0, lockedVBCurrentVertexIndex / 3, lockedVBVertexData);
		vb.setPositions(lockedVBQuadVertices, 1.0f, null);

		if (vtxTexture != null)
		{
			lockedVBQuadUVCoordinates.set(0, currentUVIndex / 2, lockedVBQuadUVCoordinateData);
			// Texture coordinate = byte * scale + bias. With repeat 1, byte -128 maps to 0 and 127
			// maps to 1. A larger repeat grows the scale but not the bias.
			float[] bias = { 128f / 255f, 128f / 255f };
			float scale = repeat / 255f;
			vb.setTexCoords(0, lockedVBQuadUVCoordinates, scale, bias);
		}
	}

	/**
	 * Special feature!
	 * Set vertex colours to use
	 * @param colours Colour bytes, four components per vertex
	 * @param handle Vertex buffer handle, or negative for the current dynamic vertex buffer
	 */
	public static void setVertexColours(int handle, byte[] colours)
	{
		// One colour per four bytes; trailing bytes are ignored. The colour count must equal the
		// vertex count of the positions, or setColors throws.
		VertexArray vc = new VertexArray((colours.length / 4), 4, 1);
		vc.set(0, colours.length / 4, colours);
		if (handle < 0)
		{
			handle = lockedVertexBufferHandle;
		}
		getVertexBuffer(handle).setColors(vc);
	}

	/**
	 * Set the default colour of the current dynamic vertex buffer.
	 * @param color The colour to set
	 */
	public static void setDefaultColor(int color)
	{
		cacheVertexBuffers[lockedVertexBufferHandle].setDefaultColor(color);
	}

	/**
	 * Release a vertex buffer if it is no longer used by us. 
	 */
	public static void releaseDynamicVB(int arrayPos)
	{
		// Only the flag is cleared. The buffer stays in the array until begin() replaces it.
		cacheInUseVB[arrayPos] = false;
	}

	/**
	 * Release a vertex buffer if it is no longer used by us. 
	 */
	public static void releaseDynamicVB(VertexBuffer buffer)
	{
		// Matches by reference and releases only the first match. An unknown buffer is ignored.
		for (int i = 0; i < cacheInUseVB.length; i++)
		{
			if (cacheVertexBuffers[i] == buffer)
			{
				releaseDynamicVB(i);
				return;
			}
		}
	}

	/**
	 * Release an index buffer if it is no longer used by us. 
	 */
	public static void releaseDynamicIB(int arrayPos)
	{
		cacheInUseIB[arrayPos] = false;
	}

	/**
	 * Release an index buffer if it is no longer used by us. 
	 */
	public static void releaseDynamicIB(IndexBuffer buffer)
	{
		for (int i = 0; i < cacheInUseIB.length; i++)
		{
			if (cacheIndexBuffers[i] == buffer)
			{
				releaseDynamicIB(i);
				return;
			}
		}
	}

	/**
	 * Offset of component comp in quad ndx, with twelve shorts per quad. Example: vtxOffset(2,
	 * BOTTOM_RIGHT) = 30.
	 */
	protected static int vtxOffset(int ndx, int comp)
	{
		return (ndx * (4 * 3) + comp);
	}

	/**
	 * Wraps the current locked buffers; their slots stay marked in use.
	 */
	public static S3dResource createResource(S3dAppearance appearance)
	{
		VertexBuffer vb = getVertexBuffer(lockedVertexBufferHandle);
		IndexBuffer ib = getIndexBuffer(lockedIndexBufferHandle);
		S3dResource res = S3dResource.create(false);
		res.createStaticMesh(vb, ib, appearance);
		return res;
	}

	public static void render(int vertexHandle, int indexHandle, S3dAppearance app, Transform transform)
	{
		S3dGfxDriver.g3d.render(cacheVertexBuffers[vertexHandle], cacheIndexBuffers[indexHandle], app.app, transform);
	}

}

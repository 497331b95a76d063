/*
 * Builds a small M3G file in memory and hands its bytes to M3GParser. The file holds a header
 * object, two external references and a vertex buffer whose texture coordinate bias and scale are
 * known. The test then checks two things: stepping from the first reference finds the second, and
 * the bias and scale read back unchanged. int32 and object write fields in the layout the parser
 * reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class M3GParserTest
{
	/**
	 * Writes the value little-endian, lowest byte first; ByteArrayOutputStream.write keeps only
	 * the low 8 bits of each shifted value, so 0x01020304 becomes 04 03 02 01.
	 */
	private static void int32(ByteArrayOutputStream out, int value)
	{
		for (int i = 0; i < 32; i += 8)
			out.write(value >> i);
	}

	/**
	 * One object record: a type byte, the data length as int32, then the data itself.
	 */
	private static void object(ByteArrayOutputStream out, int type, byte[] data)
	{
		out.write(type);
		int32(out, data.length);
		out.write(data, 0, data.length);
	}

	@Test
	public void readsLaterExternalReferencesAndTexCoordBias()
	{
		// a vertex buffer: Object3D and position fields all zero, one texture coordinate array
		ByteArrayOutputStream vb = new ByteArrayOutputStream();
		vb.write(new byte[44], 0, 44);
		int32(vb, 1);
		int32(vb, 2);
		// Written as raw IEEE bits, so the parser must give back the exact floats; the assertion
		// allows a difference of 0.
		float[] biasAndScale = { 0.5f, -0.25f, 0, 2 };
		for (int i = 0; i < 4; i++)
			int32(vb, Float.floatToIntBits(biasAndScale[i]));

		ByteArrayOutputStream objects = new ByteArrayOutputStream();
		object(objects, M3GParser.TYPE_HEADER_OBJECT, new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		object(objects, M3GParser.TYPE_EXTERNAL_REFERENCE, "a.png\0".getBytes());
		object(objects, M3GParser.TYPE_EXTERNAL_REFERENCE, "b.png\0".getBytes());
		object(objects, M3GParser.TYPE_VERTEX_BUFFER, vb.toByteArray());

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[12], 0, 12); // identifier, not read
		// A section opens with a compression byte of 0, then its total length. The total counts 1
		// compression byte, 4 for the total, 4 for the uncompressed length, the objects and a
		// 4-byte checksum, which is objects + 13.
		file.write(0);
		int32(file, objects.size() + 13);
		int32(file, objects.size());
		file.write(objects.toByteArray(), 0, objects.size());
		int32(file, 0); // checksum, not read
		byte[] m3g = file.toByteArray();

		// Offset 12 is where the section starts, just after the identifier. The offset getOffset
		// returns from there is the start point from which the next reference, b.png, is read.
		assertEquals("a.png", M3GParser.getExternalRefName(m3g, 12));
		int first = M3GParser.getOffset(m3g, M3GParser.TYPE_EXTERNAL_REFERENCE, 12);
		assertEquals("b.png", M3GParser.getExternalRefName(m3g, first));

		// The vertex buffer is found through the first section's chunk list, not by a flat scan.
		int section = M3GParser.getSectionOffsets(m3g)[0];
		int vertexBuffer = M3GParser.getChunkOffsets(m3g, section, M3GParser.TYPE_VERTEX_BUFFER)[0];
		assertArrayEquals(biasAndScale, M3GParser.getUVBias(m3g, vertexBuffer), 0);
	}
}

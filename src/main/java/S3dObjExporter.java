/**
 * Prints mesh data as Wavefront OBJ text on standard output: a header naming the material library,
 * vertex lines, texture coordinate lines scaled by texture size, a material switch, and triangle
 * faces. The shared vertexIndex is the 1-based number of the first vertex of the next quad. begin
 * resets it to 1, and each exported face group advances it, so faces refer to vertices in the
 * order they were written. Calls go begin, then for each mesh vertices, texture coordinates,
 * material and faces, then end.
 */
public class S3dObjExporter
{
	static int vertexIndex; // Used to track previously written vertices
	/**
	 * When true, vt lines are written and faces pair each vertex with the vt of the same number,
	 * which assumes one vt per v.
	 */
	static boolean supportUVFaces = true;

	public static void begin()
	{
		write("# PGR track data");
		write("mtllib master.mtl");
		
		// What vertex do we start with to generate relative vertex indices
		vertexIndex = 1;
	}
	
	public static void end()
	{
		write("# End of data");
	}
	
	public static void exportVertices(short[] vertices)
	{		
		// Three values per vertex; a trailing partial group is left out of the count.
		write("# Num vertices = "+(vertices.length/3));
		
		for (int i=0;i<vertices.length; i+=3)
		{
			write("v "+vertices[i+0]+" "+vertices[i+1]+" "+vertices[i+2]);
		}
	}
	
	public static void exportVertices(int[] vertices)
	{
		write("# Num vertices = "+(vertices.length/3));
		
		for (int i=0;i<vertices.length; i+=3)
		{
			write("v "+vertices[i+0]+" "+vertices[i+1]+" "+vertices[i+2]);
		}
	}
	
	public static void exportTextureCoordinates(S3dResource resource, short[] textureCoordinates)
	{
		if (supportUVFaces)
		{
			// Eight values per quad, four u,v pairs in texels, so the count is of quads while four
			// vt lines are written for each.
			write("# Num UV vertices = "+(textureCoordinates.length/8));
			
			final float textureWidth = (float)resource.getTextureWidth();
			final float textureHeight = (float)resource.getTextureHeight();
			
			for (int i=0;i<textureCoordinates.length; i+=8)
			{
				// Comment lines that OBJ readers skip.
				write("# info "+GluFloat.value(textureCoordinates[i+0])+" "+GluFloat.value(textureCoordinates[i+1])+"    "+GluFloat.value(textureCoordinates[i+2])+" "+GluFloat.value(textureCoordinates[i+3])+"    "+GluFloat.value(textureCoordinates[i+4])+" "+GluFloat.value(textureCoordinates[i+5])+"    "+GluFloat.value(textureCoordinates[i+6])+" "+GluFloat.value(textureCoordinates[i+7]));
				write("# info "+GluFloat.value(textureHeight)+" , h-uv5 "+GluFloat.value(textureHeight - textureCoordinates[i+5]));
				
				// u is divided by the width and v is flipped, e.g. height 256 and y 64 give v =
				// (256 - 64) / 256 = 0.75.
				write("vt "+GluFloat.value((float)textureCoordinates[i+0]/textureWidth)+" "+GluFloat.value((textureHeight-textureCoordinates[i+1])/textureHeight)+" 0");
				write("vt "+GluFloat.value((float)textureCoordinates[i+2]/textureWidth)+" "+GluFloat.value((textureHeight-textureCoordinates[i+3])/textureHeight)+" 0");
				write("vt "+GluFloat.value((float)textureCoordinates[i+4]/textureWidth)+" "+GluFloat.value((textureHeight-textureCoordinates[i+5])/textureHeight)+" 0");
				write("vt "+GluFloat.value((float)textureCoordinates[i+6]/textureWidth)+" "+GluFloat.value((textureHeight-textureCoordinates[i+7])/textureHeight)+" 0");
			}
		}
	}
	
	public static void exportTextureCoordinates(S3dResource resource, int[] textureCoordinates)
	{
		if (supportUVFaces)
		{
			write("# Num UV vertices = "+(textureCoordinates.length/8));
			
			final float textureWidth = (float)resource.getTextureWidth();
			final float textureHeight = (float)resource.getTextureHeight();

			for (int i=0;i<textureCoordinates.length; i+=8)
			{
				write("# info "+GluFloat.value(textureCoordinates[i+0])+" "+GluFloat.value(textureCoordinates[i+1])+"    "+GluFloat.value(textureCoordinates[i+2])+" "+GluFloat.value(textureCoordinates[i+3])+"    "+GluFloat.value(textureCoordinates[i+4])+" "+GluFloat.value(textureCoordinates[i+5])+"    "+GluFloat.value(textureCoordinates[i+6])+" "+GluFloat.value(textureCoordinates[i+7]));
				write("# info "+GluFloat.value(textureHeight)+" , h-uv5 "+GluFloat.value(textureHeight - textureCoordinates[i+5]));
								
				write("vt "+GluFloat.value((float)textureCoordinates[i+0]/textureWidth)+" "+GluFloat.value((textureHeight-textureCoordinates[i+1])/textureHeight)+" 0");
				write("vt "+GluFloat.value((float)textureCoordinates[i+2]/textureWidth)+" "+GluFloat.value((textureHeight-textureCoordinates[i+3])/textureHeight)+" 0");
				write("vt "+GluFloat.value((float)textureCoordinates[i+4]/textureWidth)+" "+GluFloat.value((textureHeight-textureCoordinates[i+5])/textureHeight)+" 0");
				write("vt "+GluFloat.value((float)textureCoordinates[i+6]/textureWidth)+" "+GluFloat.value((textureHeight-textureCoordinates[i+7])/textureHeight)+" 0");
			}
		}
	}
	
	public static void exportMaterial(boolean alphaTest)
	{
		// alphaTest true selects "opaque" and false selects "alpha"; both names must be defined in
		// master.mtl.
		write("usemtl "+(alphaTest?"opaque":"alpha"));
	}
	
	public static void exportFaceList(int[] indices)
	{
		// Only the count is used; the index values are not read.
		exportFaceIndices(indices.length);
	}
	
	public static void exportFaceList(short[] indices)
	{
		exportFaceIndices(indices.length);
	}
	
	static void exportFaceIndices(int numIndices)
	{		
		write("# vertexIndex count = "+(vertexIndex));
		
		// Each group of 12 indices becomes one quad of two triangles. With 24 indices and
		// vertexIndex 1 this writes 1 4 2, 2 4 3, then 5 8 6, 6 8 7. A partial last group still
		// counts as a whole quad, so 13 indices give 2 quads.
		for (int i=0;i<numIndices; i+=12)
		{
			if (supportUVFaces)
			{
				write("f "+(vertexIndex+0)+"/"+(vertexIndex+0)+" "+(vertexIndex+3)+"/"+(vertexIndex+3)+" "+(vertexIndex+1)+"/"+(vertexIndex+1));
				write("f "+(vertexIndex+1)+"/"+(vertexIndex+1)+" "+(vertexIndex+3)+"/"+(vertexIndex+3)+" "+(vertexIndex+2)+"/"+(vertexIndex+2));
			}
			else
			{
				write("f "+(vertexIndex+0)+" "+(vertexIndex+3)+" "+(vertexIndex+1));
				write("f "+(vertexIndex+1)+" "+(vertexIndex+3)+" "+(vertexIndex+2));
			}
            // Moves on four vertices so that the next quad or mesh starts after this one.
            vertexIndex += 4;
		}
	}
	
	/**
	 * Every line of output goes through here.
	 */
	public static void write(String str)
	{
		System.out.println(str);
	}
}

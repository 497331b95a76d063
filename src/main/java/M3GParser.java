/*
 * Walks an M3G file held in a byte array to find where sections and objects start, and reads a few
 * fields from objects. Every method opens its own stream over the whole array, so positions
 * computed as avail minus available are absolute offsets into bytesIn. Integers are little-endian
 * and built byte by byte. After the 12-byte signature, each section is read as a compression byte,
 * two 4-byte lengths, a run of objects (each a type byte, a 4-byte length and a body), and a
 * 4-byte checksum. Exceptions are swallowed, yielding partial or empty arrays, -1 or null.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class M3GParser
{
    // M3G metadata
    private static final int SIGNATURE_SIZE = 12;
    
    // M3G object type constants
    public static final int TYPE_ANYTHING = -1;
    /**
     * Values compared against the object type byte read from the stream.
     */
    public static final int TYPE_HEADER_OBJECT = 0;
    public static final int TYPE_ANIMATION_CONTROLLER = 1;
    public static final int TYPE_ANIMATION_TRACK = 2;
    public static final int TYPE_APPEARANCE = 3;
    public static final int TYPE_BACKGROUND = 4;
    public static final int TYPE_CAMERA = 5;
    public static final int TYPE_COMPOSITING_MODE = 6;
    public static final int TYPE_FOG = 7;
    public static final int TYPE_POLYGON_MODE = 8;
    public static final int TYPE_GROUP = 9;
    public static final int TYPE_IMAGE_2D = 10;
    public static final int TYPE_TRIANGLE_STRIP_ARRAY = 11;
    public static final int TYPE_LIGHT = 12;
    public static final int TYPE_MATERIAL = 13;
    public static final int TYPE_MESH = 14;
    public static final int TYPE_MORPHING_MESH = 15;
    public static final int TYPE_SKINNED_MESH = 16;
    public static final int TYPE_TEXTURE_2D = 17;
    public static final int TYPE_SPRITE = 18; //This specified the Type code for Sprite3D objects
    public static final int TYPE_KEYFRAME_SEQUENCE = 19; //This specified the Type code for KeyframeSequence objects
    public static final int TYPE_VERTEX_ARRAY = 20;
    public static final int TYPE_VERTEX_BUFFER = 21;
    public static final int TYPE_WORLD = 22;
    public static final int TYPE_EXTERNAL_REFERENCE = 255;
    
    /**
     * Returns each section's start point reading through byte by byte.
     * @param bytesIn
     * @return
     */
    public static int[] getSectionOffsets(final byte[] bytesIn)
    {
      // Grows by one slot per section found, copying the array each time.
      int[] offs = new int[0];
        
      ByteArrayInputStream bais = new ByteArrayInputStream(bytesIn);
      DataInputStream in = new DataInputStream(bais);
        
      try
      {
          int avail = in.available();
          
          in.skip(SIGNATURE_SIZE);
          
          while(in.available() > 0)
          {
              int[] newOffs = new int[offs.length];
              System.arraycopy(offs, 0, newOffs, 0, offs.length);
              offs = new int[newOffs.length + 1];
              System.arraycopy(newOffs, 0, offs, 0, newOffs.length);
              // Records where the section's compression byte sits, as an absolute offset.
              offs[newOffs.length] = avail - in.available();
              
              // Skips the compression byte and the total section length; the next length is the
              // one the object loop counts against.
              in.skip(1);
              in.skip(4);
              // Stop at start of next object
              int offsetToDo = (in.read() + (in.read() << 8) +
                      (in.read() << 16) + (in.read() << 24));
              // Each object costs its body length plus 5 bytes for the type byte and length field.
              // With offsetToDo 30 and bodies of 10 and 15 bytes, offsetDone goes to 15 then 35
              // and the loop ends. Being a do-while, it reads at least one object.
              int offsetDone = 0;
              do
              {
                  in.skip(1); // object type
                  int object_length = (in.read() + (in.read() << 8) +
                          (in.read() << 16) + (in.read() << 24));
                  
                  in.skip(object_length);
                  offsetDone += object_length + 5;
              }
              while(offsetDone < offsetToDo);
              // Skips the checksum so the next pass lands on the next section.
              in.skip(4);
          }
      }
      catch(Exception e) {}
      
      return offs;
    }
    
    /**
     * Returns each object's start point within one section.
     * 
     * @param bytesIn
     * @param offset passed in from getSection
     * @param type object type to look for
     * @return
     */
   public static int[] getChunkOffsets(final byte[] bytesIn, int offset,final int type)
   {
     // Scans only the section starting at offset, which should come from getSectionOffsets. The
     // result holds the absolute position of the type byte of each matching object, in file order,
     // and is empty when none match.
     int[] offs = new int[0];
     
     ByteArrayInputStream bais = new ByteArrayInputStream(bytesIn);
     DataInputStream in = new DataInputStream(bais);
     
     try
     {
         int avail = in.available();
         in.skip(offset);
         
         if(in.available() > 0)
         {         
             in.skip(1);
             in.skip(4);
             // Stop at start of next object
             int offsetToDo = (in.read() + (in.read() << 8) +
                     (in.read() << 16) + (in.read() << 24));
             int offsetDone = 0;
             do
             {
                 int object_type = in.read(); // 1 byte
                 if(object_type == type)
                 {
                     int[] newOffs = new int[offs.length];
                     System.arraycopy(offs, 0, newOffs, 0, offs.length);
                     offs = new int[newOffs.length + 1];
                     System.arraycopy(newOffs, 0, offs, 0, newOffs.length);
                     // The type byte has already been read, so one is added back to point at it
                     // rather than at the length field.
                     offs[newOffs.length] = avail - (in.available() + 1);
                 }
                 
                 int object_length = (in.read() + (in.read() << 8) +
                         (in.read() << 16) + (in.read() << 24));
                 
                 in.skip(object_length);
                 offsetDone += object_length + 5;
             }
             while(offsetDone < offsetToDo);
         }
     }
     catch(Exception e) {}
     
     return offs;
   }
  
    /**
     * Returns the position just after the type byte of the first object of the given type
     * after start, or -1 if there is none.
     * @param bytesIn
     * @param type
     * @return
     */
   public static int getOffset(final byte[] bytesIn,final int type,final int start)
   {
     // Returns the position after the type byte, where the length field begins, and only if it
     // lies beyond start. Passing a previous result as start therefore finds the next object of
     // that type.
     ByteArrayInputStream bais = new ByteArrayInputStream(bytesIn);
     DataInputStream in = new DataInputStream(bais);
     
     try 
     {
       int avail = in.available();
       
       in.skip(SIGNATURE_SIZE);
       
       while(in.available() > 0)
       {
           in.skip(1);
           in.skip(4);
           // Stop at start of next object
           int offsetToDo = (in.read() + (in.read() << 8) +
                   (in.read() << 16) + (in.read() << 24));
           int offsetDone = 0;
           do
           {
               int object_type = in.read(); // 1 byte
               if(object_type == type && avail - in.available() > start)
               {
                   return avail - in.available();
               }
               int object_length = (in.read() + (in.read() << 8) +
                       (in.read() << 16) + (in.read() << 24));
               
               in.skip(object_length);
               offsetDone += object_length + 5;
           }
           while(offsetDone < offsetToDo);
           in.skip(4);
       }
     } catch (Exception e){ return -1; }
     return -1;
   }
   
    public static String getExternalRefName(final byte[] bytesIn, int offset)
    {
        // Finds the next external reference after offset and reads its length field. The name is
        // the body minus its last byte, which M3G defines as a null terminator, decoded with the
        // platform default charset. Gives null when no reference follows.
        offset = getOffset(bytesIn, TYPE_EXTERNAL_REFERENCE, offset);
        
        ByteArrayInputStream bais = new ByteArrayInputStream(bytesIn);
        DataInputStream in = new DataInputStream(bais);
        if(offset > 0)
        {
            try
            {
                in.skip(offset);
                int object_length = (in.read() + (in.read() << 8) +
                        (in.read() << 16) + (in.read() << 24));
                
                return new String(bytesIn, offset + 4, object_length - 1);
            }
            catch(Exception e) {}
        }
        
        return null;
    }
    /**
     * Returns the texture coordinates of a vertex array, or null if they can't be read.
     *   
     * @param bytesIn
     * @param offset
     * @return
     */
   public static int[] getUVs(final byte[] bytesIn, int offset)
   {
       // offset should be an object's type byte position, as from getChunkOffsets. After the type,
       // the length and two more 4-byte fields, the code reads a count and skips five bytes per
       // counted entry. It then reads the component size, component count, encoding and a 16-bit
       // vertex count.
       ByteArrayInputStream bais = new ByteArrayInputStream(bytesIn);
       DataInputStream in = new DataInputStream(bais);
       try
       {
           in.skip(offset);
           if(in.available() > 0)
           {
               in.skip(1);
               in.skip(4);
               
               in.skip(4);
               
               in.skip(4);
               
               int numUVs = (in.read() + (in.read() << 8) +
                       (in.read() << 16) + (in.read() << 24));

               for(int i = 0; i < numUVs; i++)
               {
                   in.skip(4);
                   in.skip(1);
               }
               
               // Component size: 1 means bytes, otherwise shorts
               int type = in.read();
               // Only two components per coordinate are supported
               if(in.read() != 2)
               {
                   return null;
               }
               
               int encoding = in.read();
               
               // Two components per vertex, so 10 vertices give 20 values.
               int numCoords = (in.read() + (in.read() << 8));
               numCoords <<= 1;
               int[] uvs = new int[numCoords];
               
               // Only encoding 0 is decoded; any other encoding returns null.
               if(encoding == 0)
               {
                   // Values are unsigned: single bytes give 0 to 255, and two-byte values give 0
                   // to 65535 without sign extension.
                   if(type == 1)
                   {
                       for(int i = 0; i < numCoords; i++)
                       {
                           uvs[i] = in.read();
                       }
                   }
                   else
                   {
                       for(int i = 0; i < numCoords; i++)
                       {
                           uvs[i] = in.read() + (in.read() << 8);
                       }
                   }
               }
               else
               {
                   System.out.println("!!! delta encoding");
                   return null;
               }
               
               return uvs;
           }
           
       }
       catch(Exception e) {}
       
       return null;
   }
   
   public static float[] getUVBias(final byte[] bytesIn, int offset)
   {
       // Skips 53 fixed bytes from offset, type byte and length included, then reads a count. Each
       // counted entry is 4 skipped bytes followed by four floats, so a count of 2 yields 8 floats
       // from 40 bytes. Gives null when offset is at or past the end.
       ByteArrayInputStream bais = new ByteArrayInputStream(bytesIn);
       DataInputStream in = new DataInputStream(bais);
       try
       {
           in.skip(offset);
           
           if(in.available() > 0)
           {
               in.skip(1);
               in.skip(4);
               in.skip(4);
               in.skip(4);
               in.skip(4);
               in.skip(4);
               in.skip(4);
               in.skip(12);
               in.skip(4);
               in.skip(4);
               in.skip(4);
               
               int length = (in.read() + (in.read() << 8) +
                       (in.read() << 16) + (in.read() << 24));
               
               length <<= 2;
               
               float[] floats = new float[length];
               
               int i = 0;
               while(i < length)
               {
                   in.skip(4);
                   
                   // Each float's bits are assembled lowest byte first before conversion.
                   floats[i++] = Float.intBitsToFloat(in.read() + (in.read() << 8) + (in.read() << 16) + (in.read() << 24));
                   floats[i++] = Float.intBitsToFloat(in.read() + (in.read() << 8) + (in.read() << 16) + (in.read() << 24));
                   floats[i++] = Float.intBitsToFloat(in.read() + (in.read() << 8) + (in.read() << 16) + (in.read() << 24));
                   floats[i++] = Float.intBitsToFloat(in.read() + (in.read() << 8) + (in.read() << 16) + (in.read() << 24));
               }
               
               return floats;
           }
       }
       catch(Exception e) {}
       
       return null;
   }
 
}
// class end

import javax.microedition.lcdui.Image;

public class S3dDeviceImage implements Constants
{
	/**
	 * Pixels are stored row by row, top row first; each pixel takes three bytes in the order R, G,
	 * B.
	 */
	public byte[] pixels; // RGB samples, 3 bytes per pixel
	public int width, height;

	public S3dDeviceImage( byte[] s )
	{
		createImage( s );
	}
	
	public S3dDeviceImage( int resource )
	{
		createImage( ResourceMaster.getResource( resource ));
	}

	public S3dDeviceImage( S3dDeviceImage src, int x_off, int y_off, int w, int h )
	{
		createCopy( src, x_off, y_off, w, h );
	}
	
    private void createImage(byte[] data)
	{
        try {
            Image img = Image.createImage(data, 0, data.length);
            // Query the size of our image
            width = img.getWidth();
            height = img.getHeight();
            // Create an array to store the RGB pixel data
            int[] rgb = new int[width * height];
            // Get the RGB values from the image
            img.getRGB(rgb, 0, width, 0, 0, width, height);
            // Convert the ARGB components into 3 bytes
            // (rgb int variable contains 4 bytes - we only need 3)
            pixels = new byte[width * height * 3];
            int i = 0;
            // Alpha is dropped: the top byte of each ARGB int is never copied.
            for(int px : rgb)
            {
                pixels[i++] = (byte)(px >> 16);
                pixels[i++] = (byte)(px >> 8);
                pixels[i++] = (byte)px;
            }
        } catch (Exception e) {
            // Any failure, from decoding or from null data, becomes an IllegalArgumentException
            // carrying only the message text.
            throw new IllegalArgumentException(e.toString());
        }
	}
	
	/**
	 * The region must lie inside src. Rows are read with the source stride, so with src width 10,
	 * x_off 2 and y_off 1, the copy starts at byte 2*3 + 1*30 = 36.
	 */
	private void createCopy(S3dDeviceImage src, int x_off, int y_off, int w, int h) {

		this.width = w;
		this.height = h;

		int rowWidth = src.width*3;
		
		int pos = x_off*3 + (y_off * rowWidth);
		
		int rowPixels = w * 3;
		
		final byte[] px = new byte[rowPixels * h];
		
		int destpos = 0;
		// Copies h rows of w*3 bytes each; a zero width or height gives an empty array.
		while (destpos <px.length) {
			System.arraycopy(src.pixels, pos, px, destpos, rowPixels);
			destpos+=rowPixels;
			pos+=rowWidth;
		}
		
		pixels = px;
	}
}

/*
 * Wraps an LCDUI Image decoded from image bytes, taken from ResourceMaster by name or given
 * directly, and keeps its width and height. drawImage anchors at top-left by default, and
 * drawImageNoClipping first resets the clip of g to the whole canvas, which stays set afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image loaded from the pak by name, or from bytes.
 */
public class DeviceImage
{
	public Image image;
	public int width, height;

	public DeviceImage(String name)
	{
		this(ResourceMaster.getResource(name));
	}

	public DeviceImage(byte[] data)
	{
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
	}

	public void drawImage(Graphics g, int x, int y)
	{
		drawImage(g, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawImage(Graphics g, int x, int y, int anchor)
	{
		g.drawImage(image, x, y, anchor);
	}

	public void drawImageNoClipping(Graphics g, int x, int y)
	{
		g.setClip(0, 0, Device.canvasWidth, Device.canvasHeight);
		drawImage(g, x, y);
	}
}

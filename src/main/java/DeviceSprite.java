import javax.microedition.lcdui.Graphics;

/**
 * A sprite: frames, a frame sequence, a position and visibility.
 * NAME.sprite in the pak names the frame images, one a line.
 */
public class DeviceSprite
{
	private DeviceImage[] frames;
	private byte[] sequence;
	private int frame;
	private int x, y;
	public boolean isVisible = true;

	public DeviceSprite(String name)
	{
		String[] lines = Engine.getStrings(new String(ResourceMaster.getResource(name + ".sprite")).trim(), Integer.MAX_VALUE, 0);
		frames = new DeviceImage[lines.length];
		for (int i = 0; i < lines.length; i++)
			frames[i] = new DeviceImage(lines[i].trim());
	}

	public DeviceSprite(DeviceSprite base)
	{
		frames = base.frames;
		sequence = base.sequence;
	}

	public int getWidth()
	{
		return frames[0].width;
	}

	public int getHeight()
	{
		return frames[0].height;
	}

	public void setFrameSequence(byte[] sequence)
	{
		this.sequence = sequence;
		frame = 0;
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
	}

	/** the index in the frame sequence */
	public short getFrame()
	{
		return (short) frame;
	}

	public void nextFrame()
	{
		frame = (frame + 1) % (sequence == null ? frames.length : sequence.length);
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void setVisible(boolean visible)
	{
		isVisible = visible;
	}

	/** paints the current frame at the sprite's position, moved by dx, dy */
	public void paint(Graphics g, int dx, int dy)
	{
		if (isVisible)
			paint(g, sequence == null ? frame : sequence[frame], x + dx, y + dy);
	}

	/** paints the given frame at x, y */
	public void paint(Graphics g, int frame, int x, int y)
	{
		frames[frame].drawImage(g, x, y);
	}
}

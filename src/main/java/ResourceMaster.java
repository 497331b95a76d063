/*
 * Loads resource bytes by packed id, by name hash or by reference number. An id carries a pak
 * index above Resources.SHIFT and a file index in its low 16 bits. Pak 0 means a loose jar file;
 * any other pak is read whole into memory and kept until another pak is requested or closeResource
 * runs. Name lookups search only the pak currently loaded, and failures come back as null or -1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class ResourceMaster
{
	private static final boolean STORE_HASH_ID = true;
	
	private static final boolean PRELOAD_PAK_CONTENT = true;

	private static DataInputStream dis;
	private static int[] fileHashList;
	private static int[] fileOffset;
	private static int[] fileLength;
  private static byte[][] fileBytes; // preloaded pak content
	private static int disPosition;
	private static int currentPak = -1;

	private static Hashtable resourceCache;

	private static int[] fileRef;
	private static boolean fileRefInit = false;

	public static byte[] getResource(int id)
	{
		if (id == -1)
			return null;
		int fileIndex = id & 0xffff;
		int pakIndex = ((id >> Resources.SHIFT) & 0xffff);

		byte[] ret = null;

		try
		{


			if (pakIndex == 0)
			{
				// Loose files are named by file index, e.g. "7.res", and their first four bytes
				// are skipped.
				return getResourceFromJar(fileIndex + ".res", true);
			}
			else
			{
				// Switching paks discards the loaded one, so requests that alternate between two
				// paks reload a whole pak each time.
				if (currentPak != pakIndex)
				{
					initPak(pakIndex);
				}

				// preloaded pak contents
				return fileBytes[fileIndex];
			}
		}
		catch(Exception e)
		{
		}
		return ret;

	}

	public static byte[] getResource(String name)
	{
		Engine.setOnScreenDebug(name);
		int id = getIDFromHash(name.hashCode());
		if (id != -1)
			return getResource(id);
		return null;
	}

	/**
	 * Tries the jar file first; if it is missing, the skip throws and the name is looked up in the
	 * current pak instead. null is returned if that also fails.
	 */
	public static InputStream getResourceAsStream(String name)
	{
		InputStream is;
		try
		{
			is = Engine.parent.getClass().getResourceAsStream(
					"/" + name);
			is.skip(4);
		}
		catch(Exception ex)
		{
			try
			{
				is = new ByteArrayInputStream(getResource(name));
			}
			catch(Exception exp2)
			{
				return null;
			}
		}
		return is;
	}

	// Converts a resource name hash to the resource id within the current pak.
	public static int getIDFromHash(int hash)
	{
		int ret = -1;

		// there is actually no pack file to read from
		if (currentPak == -1) return-1;

		if (STORE_HASH_ID)
		{
			for(int i = 0; i < fileHashList.length; i++)
			{
				if (fileHashList[i] == hash)
				{
					// A match at table position i gives (currentPak << SHIFT) | i, so the first
					// matching hash wins.
					ret = currentPak << Resources.SHIFT;
					ret |= i;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Loads ref.bin once: an int count, then count pairs of ref and id, stored interleaved so that
	 * fileRef[2i] is a ref and fileRef[2i+1] its id. A failed load returns -1 and leaves
	 * fileRefInit false, so the next call tries again.
	 */
	public static int getIDFromRef(int ref)
	{
		if (fileRefInit == false)
		{
			InputStream is = null;
			try
			{
				is = Engine.parent.getClass().getResourceAsStream(
						"/ref.bin");
				DataInputStream dis = new DataInputStream(is);
				int len = dis.readInt();
				fileRef = new int[len << 1];
				for(int i = 0; i < len; i++)
				{
					fileRef[i << 1] = dis.readInt();
					fileRef[(i << 1) + 1] = dis.readInt();
				}
				dis.close();
				fileRefInit = true;

			}
			catch(Exception e)
			{
				try
				{
					if (is != null)
						is.close();
				}
				catch(Exception e2)
				{
				}
				return -1;
			}

		}

		for(int i = 0; i < fileRef.length; i += 2)
		{
			if (ref == fileRef[i])
				return fileRef[i + 1];
		}

		return -1;

	}

	public static boolean isCached(int id)
	{
		return false;
	}

	public static byte[] getResourceFromJar(String fileName)
	{
		return getResourceFromJar(fileName, false);
	}

	public static byte[] getResourceFromJar(String fileName, boolean uncompress)
	{
		InputStream isFile = null;
		try
		{
			ByteArrayOutputStream byteos = new ByteArrayOutputStream();
			isFile = Engine.parent.getClass()
					.getResourceAsStream("/" + fileName);
			int ch;
			if (uncompress)
			{
				// Only skips the first four bytes; nothing here decompresses the data.
				isFile.skip(4);
			}

			while ((ch = isFile.read()) != -1)
			{
				byteos.write(ch);
			}
			isFile.close();

			return byteos.toByteArray();
		}
		catch(Exception ex)
		{
			try
			{
				if (isFile != null)
					isFile.close();
			}
			catch(Exception e)
			{
			}
			return null;
		}
	}

	public static void closeResource()
	{
		currentPak = -1;

		fileOffset     = null;
		fileLength     = null;
		fileHashList   = null;
     	fileBytes = null;      // preloaded pak content 

		try
		{
			if (dis != null)
			{
				dis.close();
				dis = null;
			}
		}
		catch(Exception e)
		{

		}
	}

	private static void initPak(int id)
	{
		// Close any pak that is already open.
		if (currentPak != -1)
		{
			closeResource();
		}

		currentPak = id;

		dis = new DataInputStream(Engine.parent.getClass()
				.getResourceAsStream("/" + id + ".pak"));

		try
		{
			// Layout: a short file count, then a hash, an offset and a length for each file, then
			// the file bodies. The bodies are read back to back in table order, and the stored
			// offsets are not used.
			short fileCount = dis.readShort();
			int[] offsets = new int[fileCount];
			int[] lengths = new int[fileCount];
			fileHashList = new int[fileCount];
			for(int i = 0; i < fileCount; i++)
			{
				fileHashList[i] = dis.readInt();
				offsets[i] = dis.readInt();
				lengths[i] = dis.readInt();
			}

			// preloaded pak content
			fileBytes = new byte[fileCount][];
			for(int i = 0; i < fileCount; i++)
			{
				fileBytes[i] = new byte[lengths[i]];
				dis.readFully(fileBytes[i]);
			}
			dis.close();
		}
		catch(Exception e)
		{
			// On any read error the pak state is cleared, so getResource meets a null table,
			// catches the exception and returns null.
			closeResource();
		}
	}
}

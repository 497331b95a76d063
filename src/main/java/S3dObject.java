/**
 * Simple object for the 3D renderer.
 */
public class S3dObject
{
	/**
	 * Used by the paint methods that take no transform.
	 */
	S3dResource resource;
	S3dTransform xform;
	/**
	 * Marks the slot as taken in the shared cache.
	 */
	boolean    inUse = false;
	public int depth;
	
	/*----------------------------------------------- Object Cache Methods --------------------------------------------*/
	
	private static S3dObject[] cache;
	/**
	 * Index where create starts searching; slots below it are tried only after the scan wraps.
	 */
	private static int nextCacheID;
	private static int numUsedCacheSlots, highestUsedCacheSlots;
	
	public static S3dObject create()
	{
		// Scans from nextCacheID to the end, then from 0. For example, with 4 slots, nextCacheID
		// 3, slot 3 busy and slot 1 free, it returns slot 1 and sets nextCacheID to 2. It returns
		// null when every slot is busy.
		int cacheID = nextCacheID;
		
		for (; cacheID<cache.length; cacheID++)
		{
			if (cache[cacheID].inUse == false)
			{
				cache[cacheID].inUse = true;
				nextCacheID = cacheID+1;
				return cache[cacheID];
			}
		}
		
		// Have reached end of our fast cache, so try find a free slot from the top
		for (cacheID = 0; cacheID<nextCacheID; cacheID++)
		{
			if (cache[cacheID].inUse == false)
			{
				cache[cacheID].inUse = true;
				nextCacheID = cacheID+1;
				return cache[cacheID];
			}
		}
		
		// Cache is full
		return null;
	}
	
	public static void release()
	{
		// Frees every slot but keeps each resource and xform reference; destroy is what clears
		// them.
		int cacheID = 0;
		
		for (; cacheID<cache.length; cacheID++)
		{
			cache[cacheID].inUse = false;
		}
		
		nextCacheID = 0;
	}
	
	public static void createCache(int amount)
	{
		// Must run before create; every slot is allocated here.
		cache = new S3dObject[amount];
		
		for (int i=0; i<cache.length; i++)
		{
			cache[i] = new S3dObject();
		}
	}
	
	/**
	 * The freed slot is found again by create, at the latest once its scan wraps.
	 */
	public void destroy()
	{
		resource = null;
		xform = null;
		inUse = false;
	}
	
	public static String getReportStats()
	{
		return "";
	}
	
	/*--------------------------------------------------- Constructors ---------------------------------------------------*/
	
	public S3dObject()
	{
	
	}
	
	public S3dObject(S3dResource res, S3dTransform t)
	{
		this();
		xform     = t;
		resource = res;
	}
	
	/*----------------------------------------------------- Methods -----------------------------------------------------*/
	
	public void paint3D()
	{
		resource.paint3D( xform );
	}
	
	public void paint3D(S3dTransform transform)
	{
		resource.paint3D( transform );
	}
	
	public void paint3DMesh(S3dTransform transform)
	{
		S3dResource.paint3DMesh( resource, transform );
	}
	
	public void paint3DMesh()
	{
		S3dResource.paint3DMesh( resource, xform );
	}
}

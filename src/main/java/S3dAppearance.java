/*
 * Wraps one M3G Appearance and sets its compositing, texture, fog and polygon state from small
 * integer codes. A compositing code selects one of several shared, pre-built CompositingMode
 * objects. Before setAlphaThreshold or setNativeModeParameter edits the compositing mode,
 * cloneCompositeMode copies it, so the shared objects are left as configured. Polygon settings go
 * to a single PolygonMode that pmInit creates on first use, and setRenderMode splits a packed flag
 * word among the cull, winding, shading and perspective setters. Compositing queries and edits
 * need a compositing mode to have been selected first.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public class S3dAppearance
{
	// Different compositing mode for rendering triangles
	// MODE_REPLACE values to replace target buffer (instead of using alpha)
    public static final int MODE_REPLACE 		= 0;
    // MODE_ALPHA translucency (alpha controlled) 
    public static final int MODE_ALPHA 			= 1;
    // MODE_ALPHA_DEPTH translucency (alpha controlled) with depth test and write
    public static final int MODE_ALPHA_DEPTH	= 2 ;
    // Zero z default transparency
    public static final int MODE_ZERO_Z 		= 3;
	// Vary opacity of a texture
    public static final int MODE_MODULATE				= 4;
    // light additive transparency (like explosions)
    public static final int MODE_ALPHA_ADD 		= 5;
    public static final int MODE_LAST			= MODE_ALPHA_ADD;

	// alpha control on the composite buffer	
    public static final int ALPHA_THRESHOLD_MIN 	= 0;
    public static final int ALPHA_THRESHOLD_MAX 	= 0xff;

    // different culling modes, one only should be set
	public static final int CULL_BACK 			= 1;
	public static final int CULL_FRONT 			= 2;
	public static final int CULL_NONE 			= 3;
    /**
     * Each mask picks out one group of the render-mode flags: cull 0x3, winding 0xC, shading 0x30,
     * perspective 0xC0 and lighting 0x300. The groups use disjoint bits, so one flag per group can
     * be OR'd into one word for setRenderMode.
     */
    private static final int CULL_MASK 			= 0x3;

    public static final int WINDING_CCW 			= 4;
    public static final int WINDING_CW 			= 8;
    private static final int WINDING_MASK 			= 0xC;

    public static final int SHADING_FLAT			= 16;
    public static final int SHADING_SMOOTH 		= 32;
    private static final int SHADING_MASK 			= 0x30;

    public static final int PERSPECTIVE_OFF 		= 64;
    public static final int PERSPECTIVE_ON 		= 128;
    private static final int PERSPECTIVE_MASK 		= 0xC0;

    public static final int LOCAL_CAM_LIGHTING_OFF = 256;
    public static final int LOCAL_CAM_LIGHTING_ON 	= 512;
    public static final int LOCAL_CAM_LIGHTING_MASK = 0x300;

    /**
     * The FILTER, TEX_FUNC and write/test flags reuse low bit values already taken by the
     * render-mode flags, so each of these groups is its own bit space.
     */
    public static final int FILTER_LEVEL_BASE 		= 0x01;
    public static final int FILTER_LEVEL_NEAREST 	= 0x02;
    public static final int FILTER_LEVEL_LINEAR 	= 0x04;
    public static final int FILTER_IMAGE_NEAREST	= 0x08;
    public static final int FILTER_IMAGE_LINEAR 	= 0x10;

    public static final int TEX_FUNC_ADD			= 0x20;
    public static final int TEX_FUNC_BLEND			= 0x40;
    public static final int TEX_FUNC_DECAL			= 0x80;
    public static final int TEX_FUNC_MODULATE		= 0x100;
    public static final int TEX_FUNC_REPLACE		= 0x200;

    public static final int ALPHA_WRITE_DISABLED 	= 0x01;
    public static final int ALPHA_WRITE_ENABLED 	= 0x02;
    public static final int COLOR_WRITE_DISABLED 	= 0x04;
    public static final int COLOR_WRITE_ENABLED 	= 0x08;
    public static final int DEPTH_TEST_DISABLED 	= 0x10;
    public static final int DEPTH_TEST_ENABLED 	= 0x20;
    public static final int DEPTH_WRITE_DISABLED 	= 0x40;
    public static final int DEPTH_WRITE_ENABLED 	= 0x80;

    /**
     * 146 is CULL_FRONT (2) | SHADING_FLAT (16) | PERSPECTIVE_ON (128), and it leaves winding
     * unset. The line below is CULL_NONE | SHADING_FLAT, which is 3 | 16 = 19.
     */
    public static final int STD_RENDER_SKYBOX 		= 146;
    public static final int STD_RENDER_DRAW_ALWAYS 	= CULL_NONE | SHADING_FLAT;


	/**
	 * These static modes are shared by every appearance that selects them, so they are configured
	 * once here. REPLACE with depth test and write off lets draw order alone decide which triangle
	 * shows.
	 */
	static javax.microedition.m3g.CompositingMode solidCompositing = new CompositingMode();
    static {
        solidCompositing.setBlending(CompositingMode.REPLACE);
		solidCompositing.setColorWriteEnable(true);
		solidCompositing.setAlphaWriteEnable(false);
		solidCompositing.setDepthTestEnable(false);// dont worry about transparency order
		solidCompositing.setDepthWriteEnable(false);
}

	static javax.microedition.m3g.CompositingMode alphaCompositing = new CompositingMode();
    static {
    alphaCompositing.setBlending(CompositingMode.ALPHA);
	alphaCompositing.setColorWriteEnable(true);
	alphaCompositing.setAlphaWriteEnable(false);
	alphaCompositing.setDepthTestEnable(false);// dont worry about transparency order
	alphaCompositing.setDepthWriteEnable(false);
	}

	/**
	 * ALPHA_ADD with threshold 0.5 drops fragments whose alpha is below half. It keeps depth test
	 * and write on, so these triangles both occlude and are occluded.
	 */
	static javax.microedition.m3g.CompositingMode alphaaddCompositing = new CompositingMode();
    static {
    	alphaaddCompositing.setBlending(CompositingMode.ALPHA_ADD);
    	alphaaddCompositing.setAlphaThreshold(0.5f);
    	alphaaddCompositing.setColorWriteEnable(true);
    	alphaaddCompositing.setAlphaWriteEnable(false);
    	alphaaddCompositing.setDepthTestEnable(true);
    	alphaaddCompositing.setDepthWriteEnable(true);
	}
	
	static javax.microedition.m3g.CompositingMode modulateCompositing = new CompositingMode();
    static {
	    modulateCompositing.setBlending(CompositingMode.MODULATE);
	    // A threshold of 1.0 passes only fully opaque fragments.
	    modulateCompositing.setAlphaThreshold(1.0f);
	    modulateCompositing.setColorWriteEnable(true);
	    modulateCompositing.setAlphaWriteEnable(false);
	    modulateCompositing.setDepthTestEnable(true);
	    modulateCompositing.setDepthWriteEnable(true);
    }
    
	/**
	 * Used by MODE_ALPHA_DEPTH: alpha blending with depth test and write on. The depth offset
	 * (factor 1.0, 5 units) shifts its depth values away from coplanar geometry drawn without an
	 * offset.
	 */
	static javax.microedition.m3g.CompositingMode surfaceCompositing = new CompositingMode();
    static {
    	surfaceCompositing.setBlending(CompositingMode.ALPHA);
    	surfaceCompositing.setAlphaThreshold(0.0f);
    	surfaceCompositing.setColorWriteEnable(true);
    	surfaceCompositing.setAlphaWriteEnable(false);
    	surfaceCompositing.setDepthTestEnable(true);
    	surfaceCompositing.setDepthWriteEnable(true);
    	surfaceCompositing.setDepthOffset(1.0f, 5.0f);
    }

	/**
	 * Only depth test and write are changed here, so blending and the other settings keep the
	 * CompositingMode defaults.
	 */
	static javax.microedition.m3g.CompositingMode zeroZedCompositing = new CompositingMode();
    static {
	    zeroZedCompositing.setDepthTestEnable(false);// dont worry about transparency order
	    zeroZedCompositing.setDepthWriteEnable(false);
    }

	static CompositingMode customCompositing = new CompositingMode();
	
	
	/**
	 * Holds the last resource passed to setTextureResource; setTexture does not update it.
	 */
	S3dResource texture;
	javax.microedition.m3g.Appearance app;
	/**
	 * Null until pmInit runs, then one object shared by all the polygon setters.
	 */
	javax.microedition.m3g.PolygonMode polyMode;


	/**
	 * Assigns a shared CompositingMode by reference, replacing any private copy that an earlier
	 * threshold or native-parameter edit made. An unknown code is printed to standard error and
	 * the current mode is kept.
	 */
	public void setCompositingMode( int newMode )
	{
		switch( newMode )
		{
		case MODE_REPLACE:
			app.setCompositingMode(solidCompositing);
			break;
         case MODE_MODULATE:
				app.setCompositingMode(modulateCompositing);
			break;
         case MODE_ALPHA:
			app.setCompositingMode(alphaCompositing);
			break;
         case MODE_ALPHA_DEPTH:
			app.setCompositingMode(surfaceCompositing);
			break;
         case MODE_ZERO_Z:
			app.setCompositingMode(zeroZedCompositing);
			break;
         case MODE_ALPHA_ADD:
				app.setCompositingMode(alphaaddCompositing);
				break;
		default:
			System.err.println("S3dAppearance.setMode has unknown mode '"+newMode+"'");
		}

	} // setCompositingMode
	
	
	/**
	 * Maps the native blending back to a MODE_ code, but modes with the same blending look alike:
	 * MODE_ALPHA_DEPTH also uses ALPHA and reads back as MODE_ALPHA. Any other blending value
	 * gives -1.
	 */
	public int getBlendMode( )
	{
		int i = app.getCompositingMode().getBlending();
		if( i == CompositingMode.REPLACE )
			return MODE_REPLACE;
		if( i == CompositingMode.MODULATE )
			return MODE_MODULATE;
		if( i == CompositingMode.ALPHA )
			return MODE_ALPHA;
		if( i == CompositingMode.ALPHA_ADD )
			return MODE_ALPHA_ADD;
		return -1;
	}


    /**
     * Gives this appearance its own copy of its current compositing mode, so the setters that
     * follow change only this appearance.
     */
    protected void cloneCompositeMode()
	{
    	app.setCompositingMode( (CompositingMode)app.getCompositingMode().duplicate() );
	}


    /**
     * Binds the resource's texture to the given unit and records the resource in texture.
     */
    public void setTextureResource(int level, S3dResource readyTexture)
    {
		app.setTexture(level, readyTexture.getResourceTexture());
		texture = readyTexture;
	}

    public void setTexture(int level, Texture2D readyTexture)
    {
		app.setTexture(level, readyTexture);
	}

     /**
      * Every polygon setter calls this first. The mode is attached to app only when it is created,
      * since later edits to the same object reach the appearance directly.
      */
     private void pmInit()
    {
    if( polyMode==null )
	{
		polyMode = new PolygonMode();
		app.setPolygonMode(polyMode);
	}
    }
    
	/**
	 * Passing false removes the fog. Passing true builds a new linear Fog on each call instead of
	 * editing the current one.
	 */
	public void setFoggingMode( boolean fogMode, int color, float nearDist, float farDist )
	{
		if( fogMode == false )
		{
			app.setFog(null);
		}
		else
		{
		Fog fog = new Fog();
		fog.setColor(color);
		fog.setLinear(nearDist, farDist);
		app.setFog(fog);
		}
	}

	/**
	 * Returns 0 when fog is off, which looks the same as a real near distance of 0.
	 */
	public float getFoggingNearDistance()
	{
		Fog fog = app.getFog();
		if( fog!=null )
			return fog.getNearDistance();
		return 0;
	}

	public float getFoggingFarDistance()
	{
		Fog fog = app.getFog();
		if( fog!=null )
			return fog.getFarDistance();
		return 0;
	}

	/**
	 * Does nothing when fog is off; otherwise rebuilds the fog with the same colour and far
	 * distance.
	 */
	public void setFoggingNearDistance( float nearDist )
	{
		Fog fog = app.getFog();
		if( fog!=null )
			setFoggingMode( true, fog.getColor(), nearDist, fog.getFarDistance() );
	}

	/**
	 * Same as setFoggingNearDistance, but keeps the colour and near distance.
	 */
	public void setFoggingFarDistance( float farDist )
	{
		Fog fog = app.getFog();
		if( fog!=null )
			setFoggingMode( true, fog.getColor(), fog.getNearDistance(), farDist );
	}
	
	/**
	 * Clones first so the threshold changes only this appearance; for example, 300 clamps to 255
	 * and sets 1.0.
	 */
	public void setAlphaThreshold( int val )
	{
		cloneCompositeMode();
		val = GluInt.rangeLimit(val, ALPHA_THRESHOLD_MIN, ALPHA_THRESHOLD_MAX);
        app.getCompositingMode().setAlphaThreshold( (float)val/(float)ALPHA_THRESHOLD_MAX );
	}
	

/**
 * The polygon mode is created even for an unknown code, which then only prints an error line.
 */
public	void setCullMode(int newMode)
    {
	pmInit();
		switch( newMode )
		{
		case CULL_BACK:
			polyMode.setCulling(PolygonMode.CULL_BACK);
			break;
         case CULL_FRONT:
			polyMode.setCulling(PolygonMode.CULL_FRONT);
			break;
         case CULL_NONE:
			polyMode.setCulling(PolygonMode.CULL_NONE);
			break;
		default:
			System.err.println("S3dAppearance.setCullMode has unknown mode '"+newMode+"'");
		}

	} // setCullMode

     
    /**
     * Parameter indices for getNativeModeParameter and setNativeModeParameter; each reads or
     * writes one field of the current compositing mode.
     */
    public final static int NATIVE_BLENDING = 0;
    public final static int NATIVE_ALPHATHRESHOLD = 1;
	public final static int NATIVE_COLOR_WRITE		= 2;
	public final static int NATIVE_ALPHA_WRITE = 3;
	public final static int NATIVE_DEPTH_TEST 	= 4;
	public final static int NATIVE_DEPTH_WRITE = 5;
	public final static int NATIVE_DEPTH_OFFSET_FACTOR = 6;
	public final static int NATIVE_DEPTH_OFFSET_UNITS = 7;
	public final static int NATIVE_PARAMETER_LAST = NATIVE_DEPTH_OFFSET_UNITS;

    /**
     * Returns values on the integer scales the setter takes: blending as the M3G constant,
     * threshold times 255 truncated, flags as 1 or 0, and depth offsets truncated to int. An
     * unknown index returns -1.
     */
    public int  getNativeModeParameter(int parameter)
    {
    	switch( parameter )
    	{
		case NATIVE_BLENDING:
	    	return app.getCompositingMode().getBlending();
		case NATIVE_ALPHATHRESHOLD:
	    	return (int)(app.getCompositingMode().getAlphaThreshold()*ALPHA_THRESHOLD_MAX);
		case NATIVE_COLOR_WRITE:
	    	return (app.getCompositingMode().isColorWriteEnabled()==true)? 1:0;
		case NATIVE_ALPHA_WRITE:
	    	return (app.getCompositingMode().isAlphaWriteEnabled()==true)? 1:0;
		case NATIVE_DEPTH_TEST:
			return (app.getCompositingMode().isDepthTestEnabled()==true)? 1:0;
		case NATIVE_DEPTH_WRITE:
	    	return (app.getCompositingMode().isDepthWriteEnabled()==true)? 1:0;
		case NATIVE_DEPTH_OFFSET_FACTOR:
	    	return (int)app.getCompositingMode().getDepthOffsetFactor();
		case NATIVE_DEPTH_OFFSET_UNITS:
	    	return (int)app.getCompositingMode().getDepthOffsetUnits();
    	}
		return -1;
    }

/**
 * Clones the compositing mode even for an unknown index. It returns parameterVal after any
 * limiting, so callers see the value that was applied. Any non-zero value enables a flag, and a
 * depth-offset edit keeps the other offset component.
 */
public int  setNativeModeParameter(int parameter, int parameterVal)
{
cloneCompositeMode();
    switch( parameter )
    {
    case NATIVE_BLENDING:
    	parameterVal = GluInt.rangeWrap( parameterVal, CompositingMode.ALPHA, CompositingMode.REPLACE );
    	app.getCompositingMode().setBlending(parameterVal);
    	// CompositingMode.REPLACE CompositingMode.MODULATE CompositingMode.ALPHA CompositingMode.ALPHA_ADD
    	break;
    case NATIVE_ALPHATHRESHOLD:
    	// For example, -5 clamps to 0, which sets threshold 0.0 and returns 0.
    	parameterVal = GluInt.rangeLimit( parameterVal, ALPHA_THRESHOLD_MIN, ALPHA_THRESHOLD_MAX);
    	app.getCompositingMode().setAlphaThreshold( (float)parameterVal/(float)ALPHA_THRESHOLD_MAX );
		break;
    case NATIVE_COLOR_WRITE:
    	app.getCompositingMode().setColorWriteEnable((parameterVal==0)?false:true);
    	break;
    case NATIVE_ALPHA_WRITE:
    	app.getCompositingMode().setAlphaWriteEnable((parameterVal==0)?false:true);
    	break;
    case NATIVE_DEPTH_TEST:
    	app.getCompositingMode().setDepthTestEnable((parameterVal==0)?false:true);
    	break;
    case NATIVE_DEPTH_WRITE:
    	app.getCompositingMode().setDepthWriteEnable((parameterVal==0)?false:true);
    	break;
    case NATIVE_DEPTH_OFFSET_FACTOR:
    	app.getCompositingMode().setDepthOffset((float)parameterVal,
    				app.getCompositingMode().getDepthOffsetUnits());
    	break;
    case NATIVE_DEPTH_OFFSET_UNITS:
    	app.getCompositingMode().setDepthOffset(app.getCompositingMode().getDepthOffsetFactor(),
    			(float)parameterVal);
    	break;
    }
	return parameterVal;
}


/**
 * Any value other than WINDING_CCW, including 0 or both bits (12), selects clockwise winding.
 */
public void setWindingMode(int newMode)
    {
    pmInit();
    if( newMode==WINDING_CCW )
    	polyMode.setWinding(PolygonMode.WINDING_CCW);
    else
    	polyMode.setWinding(PolygonMode.WINDING_CW);
    }
     
     
/**
 * Any value other than SHADING_FLAT selects smooth shading, so both bits set (48) gives smooth.
 */
public void setShadingMode(int newMode)
    {
    pmInit();
    if( newMode==SHADING_FLAT )
    	polyMode.setShading(PolygonMode.SHADE_FLAT);
    else
    	polyMode.setShading(PolygonMode.SHADE_SMOOTH);
    }

/**
 * Only the PERSPECTIVE_ON bit counts; PERSPECTIVE_OFF or 0 turns perspective correction off.
 */
public void setHintsMode(int newMode, int param2)
    {
    pmInit();
    if( (newMode & PERSPECTIVE_ON) !=0 )
        polyMode.setPerspectiveCorrectionEnable(true);
    else
        polyMode.setPerspectiveCorrectionEnable(false);
   
    }
     
/**
 * Calls a group's setter only when that group's bits are non-zero, so a group left at 0 keeps its
 * current setting. Tracing 146: cull bits 2 give front culling, winding bits 0 skip the winding
 * setter, shading bits 16 give flat shading, and perspective bits 128 turn correction on. The
 * lighting bits are not read.
 */
public void setRenderMode( int mode )
    {
    if( (mode & CULL_MASK ) !=0 )    setCullMode(mode & CULL_MASK);
    if( (mode & WINDING_MASK ) !=0 )    setWindingMode(mode & WINDING_MASK);
    if( (mode & SHADING_MASK ) !=0 )    setShadingMode(mode & SHADING_MASK);
    if( (mode & PERSPECTIVE_MASK ) !=0 )    setHintsMode(mode & PERSPECTIVE_MASK, 0);
    
    }

/**
 * texture must be non-null, since its texture is fetched before the compositing mode is set.
 */
public static S3dAppearance createAppearance( S3dResource texture, int compositeMode )
{
	S3dAppearance app = new S3dAppearance();
	app.setTextureResource(0, texture);
	app.setCompositingMode(compositeMode);
	return app;
}

public static S3dAppearance createAppearance( int compositeMode )
{
	S3dAppearance app = new S3dAppearance();
	app.setCompositingMode(compositeMode);
	return app;
}


/**
 * Only the Appearance is created here. It has no compositing mode until setCompositingMode runs,
 * and the polygon mode comes later from pmInit.
 */
public S3dAppearance()
{
	app = new Appearance();
}

	
} // S3dAppearance

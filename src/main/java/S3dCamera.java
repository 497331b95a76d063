import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * Position lives in the translation slots 3, 7 and 11 of cameraXForm. Orientation is rebuilt from
 * the look-at point and the up vector whenever matrixDirty is set.
 */
public class S3dCamera
{
	public static final int GENERIC = 48;

	// transform matrix of the camera
	final float[] cameraXForm = new float[16];

	// Look at controls
	final float[] cameraLookAt = new float[3];
	final float[] cameraUpVector = new float[3];

    /**
     * Set by every change to position or orientation; cleared by applyCamera once the graphics has
     * the new transform.
     */
    public boolean matrixDirty;
    public boolean cameraDirty;

	// The aperture angle. In other words, the angle that opens in the vertical direction of the viewing frustum. 
	float cameraVisibleAngle;
	// distance to the near plane
	float cameraNearPlane;
	// distance to the far plane
	float cameraFarPlane;
    Transform cameraTransform;
    Camera camera;
    Transform projectionTransform;// cache for the projection, and for the view in transformToScreen

	/**
	 * Scratch vectors shared by all cameras. translate reads forward straight after
	 * updateCameraTransform fills it.
	 */
	private final static float[] forward = new float[3];
	private final static float[] side = new float[3];
	private final static float[] up = new float[3];
	
	public S3dCamera()
	{
        projectionTransform = new Transform();
        camera = new Camera();
        cameraTransform = new Transform();
		cameraLookAt[0] = 0f;
		cameraLookAt[1] = 0f;
		cameraLookAt[2] = -1f;
		cameraUpVector[0] = 0f;
		cameraUpVector[1] = 1f;
		cameraUpVector[2] = 0f;
		GluMatrix44f.setIdentity(cameraXForm);
		matrixDirty = true;

		setPerspective( S3dDevice.CAMERA_VISIBLE_ANGLE, S3dDevice.CAMERA_NEAR_PLANE, S3dDevice.CAMERA_FAR_PLANE);
	}

    public void setPerspective(float angleDegrees, float nearPlane, float farPlane)
    {
    	cameraVisibleAngle = angleDegrees;
    	cameraNearPlane = nearPlane;
    	cameraFarPlane = farPlane;
    	validateCamera();
    }
    
    public void setParallel(float angleDegrees, float nearPlane, float farPlane)
    {
    	cameraVisibleAngle = angleDegrees;
    	cameraNearPlane = nearPlane;
    	cameraFarPlane = farPlane;
    	float fAspectRatio = (float) S3dEngine.viewport_width / (float) S3dEngine.viewport_height;
        camera.setParallel(cameraVisibleAngle, fAspectRatio, cameraNearPlane, cameraFarPlane);
    }

    public void validateCamera()
    {
	// Applies the stored perspective parameters using the viewport aspect ratio
	float fAspectRatio = 1.0f * (float) S3dEngine.viewport_width / (float) S3dEngine.viewport_height;
        camera.setPerspective(cameraVisibleAngle, fAspectRatio, cameraNearPlane, cameraFarPlane);
    }


    /**
     * Only one branch runs per call. If both flags are set, the pending matrix update waits for
     * the next call.
     */
    public void applyCamera(Graphics3D graphics)
    {
    	if( cameraDirty )
    	{
            graphics.setCamera(camera, cameraTransform);
			cameraDirty = false;
    	}
    	else if( matrixDirty )
    		{
    			updateCameraTransform();
    			cameraTransform.set(cameraXForm);
    			graphics.setCamera(camera, cameraTransform);
    			matrixDirty = false;
    		}
		
	}

    /**
     * pos needs four elements with pos[3] = 1 for a point. The result holds screen x and y, plus
     * normalised depth in pos[2].
     */
    public void transformToScreen(float[] pos)
    {
    	// matrixDirty stays set: applyCamera still has to hand the new transform to the graphics
    	if( matrixDirty ) 
    	{
			updateCameraTransform();
    	}

        // to the camera's space: the inverse of its transform takes off its position and applies the direction of view
        projectionTransform.set(cameraXForm);
        // The projection below overwrites this cached transform.
        projectionTransform.invert();
    	projectionTransform.transform(pos);

    	// get projection matrix, can also be cached
        camera.getProjection(projectionTransform);
    	projectionTransform.transform(pos);
    	
    	// map to 2d and quick homogenous math to reduce
    	pos[0] /= pos[3];
    	pos[1] /= pos[3];
    	pos[2] /= pos[3];
    	// scale to screen size
    	pos[0] *= (float)(S3dEngine.viewport_width / 2);
    	// the screen coordinate system has Y increasing downwards
    	// translate to 0,0 at centre of screen
    	pos[0] += (float)(S3dEngine.viewport_width / 2  +  S3dEngine.viewport_x);
    	// y increasing downwards ( because screen coords have Y+ down, not in maths)
    	pos[1] *= (float)(-S3dEngine.viewport_height / 2);
    	pos[1] += (float)(S3dEngine.viewport_height / 2  +  S3dEngine.viewport_y);
    }

    /**
     * MOVE_RELATIVE (1) adds the offset and MOVE_ABSOLUTE (0) replaces the position. Any other
     * value scales the old position before adding.
     */
    public void moveCameraPosition(float x, float y, float z, int mode)
    {
    	cameraXForm[3] = cameraXForm[3]*mode  +   x;
    	cameraXForm[7] = cameraXForm[7]*mode  +   y;
    	cameraXForm[11] = cameraXForm[11]*mode+   z;
    	matrixDirty = true;
    }

    public void getCameraPosition(float[] cur)
    {
    	cur[0] = cameraXForm[3];
    	cur[1] = cameraXForm[7];
    	cur[2] = cameraXForm[11];
    }
    
	public int getProjection(float[] matrix)
	{
		return camera.getProjection(matrix);
	}

	public int getProjection(javax.microedition.m3g.Transform transform)
	{
		return camera.getProjection(transform);
	}

	public int getProjection(S3dTransform transform)
	{
		return camera.getProjection(transform.xform);
	}

	public void setCameraLookAt(float x, float y, float z)
	{
		cameraLookAt[0] = x;
		cameraLookAt[1] = y;
		cameraLookAt[2] = z;
    	matrixDirty = true;
	}
	public void setCameraLookAt(float[] cur)
	{
		cameraLookAt[0] = cur[0];
		cameraLookAt[1] = cur[1];
		cameraLookAt[2] = cur[2];
    	matrixDirty = true;
	}
	
	public void translate( float x, float y, float z )
	{
		updateCameraTransform(); // forward of this camera
		// Mode 0 puts the camera at (x, y, z); the look-at is then one unit ahead along the old
		// view direction.
		moveCameraPosition( x, y, z, 0 );
		setCameraLookAt( forward[0]+x, forward[1]+y, forward[2]+z );
	}
	
	public void getCameraLookAt(float[] cur)
	{
		cur[0] = cameraLookAt[0];
		cur[1] = cameraLookAt[1];
		cur[2] = cameraLookAt[2];
	}


	public void setCameraUpVector(float x, float y, float z)
	{
		cameraUpVector[0] = x;
		cameraUpVector[1] = y;
		cameraUpVector[2] = z;
    	matrixDirty = true;
	}

	public void setCameraTransform( float[] xform )	{
		System.arraycopy(xform, 0, cameraXForm, 0, 16);
		// we have overwritten the pan/tilt model, so calculate that from xform
		cameraUpVector[0] = xform[1];
		cameraUpVector[1] = xform[5];
		cameraUpVector[2] = xform[9];
		
		// Column 2 holds -forward, so the look-at point becomes one unit in front of the given
		// position.
		cameraLookAt[0] = xform[3] - xform[2];
		cameraLookAt[1] = xform[7] - xform[6];
		cameraLookAt[2] = xform[11] - xform[10];
    	matrixDirty = true;
	}
	
    /**
     * Needs a look-at point different from the position, and an up vector that is not parallel to
     * the view direction. Only the rotation columns are rewritten.
     */
    protected void updateCameraTransform()
    {
    	// assume cameraLookAt and cameraUpVector are set

    	forward[0] = cameraLookAt[0] - cameraXForm[3];
    	forward[1] = cameraLookAt[1] - cameraXForm[7];
    	forward[2] = cameraLookAt[2] - cameraXForm[11];
    	GluVector3f.normalize(forward);

    	GluVector3f.cross(forward, cameraUpVector, side);
    	GluVector3f.normalize(side);

    	GluVector3f.cross(side, forward, up);

    	cameraXForm[0] = side[0];
    	cameraXForm[4] = side[1];
    	cameraXForm[8] = side[2];
    	
    	cameraXForm[1] = up[0];
    	cameraXForm[5] = up[1];
    	cameraXForm[9] = up[2];
    	
    	cameraXForm[2] = -forward[0];
    	cameraXForm[6] = -forward[1];
    	cameraXForm[10] = -forward[2];
/*		simplest cases
		NX	UX	-LX	
 		NY	UY	-LY	
		NZ	UZ	-LZ	*/
	}

    public int getCameraAngleXZ()
	{
	    // 57.29578 is 180/pi, so the result is in whole degrees, truncated.
	    return (int) ( GluFloat.atan2(  cameraXForm[3]-cameraLookAt[0], cameraXForm[11]-cameraLookAt[2] ) * 57.29578F );
	}

	public int getCameraAngleRY()
	{
        	float dx = cameraXForm[3]-cameraLookAt[0], dz=cameraXForm[11]-cameraLookAt[2];
        	float dy = cameraXForm[7]-cameraLookAt[1];
        	return (int) ( GluFloat.atan2( dy, GluFloat.sqrt( dx*dx+ dz*dz)) * 57.29578F );
	}

    public static final int AROUND_AXIS_X = 0;
    public static final int AROUND_AXIS_Y = 2;
    public static final int AROUND_AXIS_Z = 1;
    public static final int MOVE_RELATIVE = 1;
    public static final int MOVE_ABSOLUTE = 0;
	
    /**
     * AROUND_AXIS_* are offsets into this list: 0 gives (1,0,0), 1 gives (0,0,1) and 2 gives
     * (0,1,0).
     */
    protected static final float[] axisList = { 1,0,0, 1,0 };

    
    /**
     * Moves the look-at point deg units along the chosen axis rather than turning by an angle.
     */
    public void rotateCamera( int deg, int axis)
    {
    	// shifts the look-at point along the axis selected from axisList
    	cameraLookAt[0] += deg*axisList[0+axis];
    	cameraLookAt[1] += deg*axisList[1+axis];
    	cameraLookAt[2] += deg*axisList[2+axis];
    	matrixDirty = true;
}



} // S3dCamera

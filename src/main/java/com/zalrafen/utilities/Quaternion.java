/*
 * Quaternion arithmetic on four public float fields, with x, y, z as the vector part and w as the
 * scalar, which new instances set to the identity (0, 0, 0, 1). Most operations come in pairs: a
 * form that writes into a caller-supplied Quaternion or array, and a convenience form that
 * allocates the result and delegates to it. Conversions run between quaternions and 4x4 matrices
 * in the same index layout in both directions, axis-angle vectors, and a three-angle array from
 * toEuler. Inversion, normalization and rotateVector all leave zero-length quaternions unchanged
 * rather than dividing by a near-zero length.
 */
package com.zalrafen.utilities;

/**
 * Utility class for handling quaternions
 */
public class Quaternion {

	public float x;
	public float y;
	public float z;
	public float w;
	
	/**
	 * q1 and q2 are shared constant rotations that toEuler multiplies in before extracting angles;
	 * their fields are public, so writing to them would change every later toEuler result.
	 */
	public final static Quaternion q1 = new Quaternion(-0.5f, -0.5f, 0.5f, -0.5f);
    public final static Quaternion q2 = new Quaternion(0.7071f, 0.7071f, 0f, 0f);


    public Quaternion()
	{
        x = 0;
        y = 0;
        z = 0;
        w = 1;
	}
	
	public Quaternion(float x, float y, float z, float w)
	{

        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
	}
	
	/**
	 * vals must hold at least four floats in x, y, z, w order; extra elements are ignored.
	 */
	public Quaternion(float [] vals)
	{
        x = vals[0];
        y = vals[1];
        z = vals[2];
        w = vals[3];
	}
	
	public Quaternion(Quaternion other)
	{
		x = other.x;
		y = other.y;
		z = other.z;
		w = other.w;
	}
	
	
	/**
	 * Gives twice the arc cosine of the dot product, so two identical unit quaternions give 0; if
	 * rounding pushes the dot product past 1 or below -1, Math.acos yields NaN.
	 */
	public static float angle(Quaternion a, Quaternion b)
    {
        return 2.0f * (float)Math.acos(a.dot(b));
    }

    public static void Slerp(Quaternion a, Quaternion b, float t, Quaternion result)
    {
        // Exactly equal inputs are copied straight to result, so the general path never runs with
        // a zero-angle interpolation.
        if((a.x == b.x) && (a.y == b.y) && (a.z == b.z) && (a.w == b.w))
        {
            result.setValues(a);
            return;
        }
        
        float scale0, scale1;

        // calc cosine
        float cosom = a.dot(b);

        // adjust signs (if necessary)
        if (cosom < 0f)
        {
            // A negative dot product means b is on the far side of the 4D sphere; negating it
            // makes the interpolation take the shorter arc, and the negation is written into the
            // caller's b object.
            cosom = -cosom;
            b.x = -b.x;
            b.y = -b.y;
            b.z = -b.z;
            b.w = -b.w;
        }

        // calculate coefficients
        if ( (1f - cosom) > 0.01f ) {
            // standard case (slerp)
            double omega = Math.acos(cosom);
            // Worked case: cosom 0 gives omega = pi/2 and sinom = 1, so at t = 0.5 both scales are
            // sin(pi/4), about 0.7071, and the result is the normalized midpoint.
            double sinom = 1.0 / Math.sin(omega);
            scale0 = (float)(Math.sin((1f - t) * omega) * sinom);
            scale1 = (float)(Math.sin(t * omega) * sinom);
        }
        else
        {        
            // "from" and "to" quaternions are very close 
            //  ... so we can do a linear interpolation
            scale0 = 1f - t;
            // This linear fallback avoids dividing by sin(omega) near zero, but its output is not
            // renormalized, so its length can dip slightly below 1.
            scale1 = t;
        }
        // calculate final values
        float x = scale0*a.x + scale1*b.x;
        float y = scale0*a.y + scale1*b.y;
        float z = scale0*a.z + scale1*b.z;
        float w = scale0*a.w + scale1*b.w;
        
        // All four components are computed into locals before result is written, so result may be
        // the same object as a or b.
        result.setValues(x, y, z, w);
    }

    
    
    public static Quaternion Slerp(Quaternion a, Quaternion b, float t)
    {
    	Quaternion result = new Quaternion();
    	Slerp(a, b, t, result);
    	return result;
    }
    
    public void identity()
    {
        x = 0;
        y = 0;
        z = 0;
        w = 1;
    }
    
    /**
     * The 3x3 array is passed to M.wrap33x44 with a new 16-element array, and that array is then
     * converted by fromMat4.
     */
    public static Quaternion fromMat3(float [] a)
    {
    	float [] mat = new float[16];
    	M.wrap33x44(a, mat);
    	return fromMat4(mat);
    }
    
	public static Quaternion fromMat4(float [] matrix)
	{
		Quaternion quat = new Quaternion();
		float s;
		// The branches pick whichever of the trace and the three diagonal entries is largest,
		// which keeps s away from zero before it is used as a divisor. For the identity matrix the
		// trace is 3, s is 4, and the result is (0, 0, 0, 1).
		float trace = matrix[0 ] + matrix[5 ] + matrix[10];
		if (trace > 0)
		{
			s = 2 * (float)Math.sqrt(trace + 1.0);
			quat.w = 0.25f * s;
			// The index pairs match the layout toMat4 writes, so for a unit quaternion with w > 0,
			// fromMat4(toMat4(q)) gives back q up to rounding.
			quat.x = (matrix[9 ] - matrix[6 ]) / s;
			quat.y = (matrix[2 ] - matrix[8 ]) / s;
			quat.z = (matrix[4 ] - matrix[1]) / s;
		}
		else 
		{
			if (matrix[0] > matrix[5] && matrix[0] > matrix[10]) 
			{
				s = 2.0f * (float)Math.sqrt(1.0 + matrix[0] - matrix[5] - matrix[10]);
				quat.w = (matrix[9] - matrix[6]) / s;
				quat.x = 0.25f * s;
				quat.y = (matrix[1] + matrix[4]) / s;
				quat.z = (matrix[2] + matrix[8]) / s;
			}
			else 
			{
				if (matrix[5] > matrix[10]) 
				{
					s = 2.0f * (float)Math.sqrt(1.0 + matrix[5] - matrix[0] - matrix[10]);
					quat.w = (matrix[2] - matrix[8]) / s;
					quat.x = (matrix[1] + matrix[4]) / s;
					quat.y = 0.25f * s;
					quat.z = (matrix[6] + matrix[9]) / s;
				}
				else 
				{
					s = 2.0f * (float)Math.sqrt(1.0 + matrix[10] - matrix[0] - matrix[5]);
					quat.w = (matrix[4] - matrix[1]) / s;
					quat.x = (matrix[2] + matrix[8]) / s;
					quat.y = (matrix[6] + matrix[9]) / s;
					quat.z = 0.25f * s;
				}
			}
		}
		
		return quat;
	}
	
	public Quaternion inverse()
	{
		Quaternion result = new Quaternion();
		inverse(result);
		return result;
	}
	
	/**
	 * For an exact unit length the inverse is the conjugate; a length squared below 1e-6 copies
	 * the input unchanged; otherwise the conjugate is divided by the length squared, so (0, 0, 0,
	 * 2) becomes (0, 0, 0, 0.5). Unit quaternions whose length squared rounds to slightly off 1
	 * take the general path, which gives nearly the same result.
	 */
	public void inverse(Quaternion result)
    {
        float l2 = w * w + (z * z + (y * y + x * x));
        if (l2 == 1f) // unit length
        {
        	result.x = -x; result.y = -y; result.z = -z;
        	result.w = w;
            return; // it is conjugate
        }

        else if (l2 < 1e-6f) // zeroLength
        {
        	result.x = x; result.y = y; result.z = z;
        	result.w = w;
            return;
        }
        
        float invl2 = 1f/l2;
        result.x = -x * invl2; result.y = -y * invl2; result.z = -z * invl2; 
        result.w = w * invl2;
        
        return;
    }
	
	
	
	/**
	 * w is the angle in radians and x, y, z the axis, which is used as given without normalizing.
	 * The half-angle is negated, so w = pi about (0, 0, 1) gives roughly (0, 0, -1, 0): the
	 * rotation by minus the angle.
	 */
	public static Quaternion fromRotationVector(float w, float x, float y,
			float z) 
	{
		Quaternion q = new Quaternion();
		float sinAngle;
		float rad; 

		rad = (-w /2);
		
		sinAngle =  (float) Math.sin(rad);

		q.x = x*sinAngle;
		q.y = y*sinAngle;
		q.z = z*sinAngle;
		q.w = (float) Math.cos(rad);
		
		return q;
	}

	public float[] toEuler() {
		// The angles are taken from q2 * (this * q1), not from this quaternion directly.
		Quaternion q = mul(q1);
		
		q= q2.mul(q);

		float x, y, z;

		float sp;
		
		y = (float)Math.atan2(2*(
		q.z*q.w+
		q.x*q.y),
		1-2*(
		q.z*q.z+
		q.y*q.y));
		
		// atan2 returns values in (-pi, pi], so negative results are shifted by 2*pi to place this
		// angle in [0, 2*pi).
		if(y < 0)
			y = (float)(y + 2*Math.PI);
		
		sp = 2 * (
		q.y*q.w-
		q.x*q.z);
		
	
		// If rounding makes sp slightly exceed 1 in magnitude, Math.asin returns NaN.
		x= (float)Math.asin(sp);

		z= ((float)Math.atan2(2*(
		q.x*q.w+
		q.y*q.z),
		1-2*(
		q.x*q.x+
		q.y*q.y)));
		
		
		// The array order is y, x, z, not the order the angles were computed in.
		return new float[]{ y, x, z };
	}

    /**
     * Exact unit length or a length below 1e-6 copies the components unchanged; otherwise each is
     * divided by the length, so (0, 0, 3, 4) becomes (0, 0, 0.6, 0.8).
     */
    public void normalize(Quaternion result)
    {
        float l2 = w * w + (z * z + (y * y + x * x));
        if (l2 == 1f)
        // already unit length
        {
        	result.x = x; result.y = y; result.z = z; result.w = w;
            return;
        }
        float l = (float) Math.sqrt(l2);
        if (l < 1e-6)
        {
        	result.x = this.x; result.y = this.y; result.z = this.z;
        	result.w = this.w;
        	return;
        }
        
        float s = 1 / l;

        result.x = this.x * s; result.y = this.y * s; result.z = this.z * s;
        result.w = this.w * s;
	}
    
    
    public Quaternion normalize()
    {
        Quaternion ret = new Quaternion();
    	normalize(ret);
    	
    	return ret;
	}
    
    /**
     * Same rules as normalize(result), applied to this object's own fields.
     */
    public void normalizeSelf()
    {
        double l2 = w * w + (z * z + (y * y + x * x));
        if (l2 == 1f)
        // already unit length
        {
        	return;
        }
        float l = (float) Math.sqrt(l2);
        if (l < 1e-6)
        {
        	return;
        }
        
        float s = 1 / l;

        this.x = this.x * s; this.y = this.y * s; this.z = this.z * s;
        this.w = this.w * s;

	}
    
	public float[] getVals() {
		return new float[]{ x, y, z, w };
	}
	
	public void setValues(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	public void setValues(float [] vals)
	{
		x = vals[0];
		y = vals[1];
		z = vals[2];
		w = vals[3];
	}
	
	public void setValues(Quaternion q)
	{
		x = q.x;
		y = q.y;
		z = q.z;
		w = q.w;
	}
	
	
	
	/**
	 * Negating only w gives (x, y, z, -w), which is -1 times the conjugate; for a unit quaternion
	 * that is the inverse rotation.
	 */
	public void swapRotationDirection()
	{
		w = -w;
	}
	
	public Quaternion mul(Quaternion other)
	{
		Quaternion mul = new Quaternion();
        mul(this, other, mul);

        return mul;
	}
	
	/**
	 * Hamilton product q1 * q2. result must be a different object from q1 and q2, because result.x
	 * is written before the later lines read q1.x or q2.x.
	 */
	public static void mul(Quaternion q1, Quaternion q2, Quaternion result)
	{
		result.x = q1.w * q2.x + q1.x * q2.w + q1.y * q2.z - q1.z * q2.y;
		result.y = q1.w * q2.y + q1.y * q2.w + q1.z * q2.x - q1.x * q2.z;
		result.z = q1.w * q2.z + q1.z * q2.w + q1.x * q2.y - q1.y * q2.x;
		result.w = q1.w * q2.w - q1.x * q2.x - q1.y * q2.y - q1.z * q2.z;
    }
	
	public float dot (Quaternion o)
    {
        return x * o.x + y * o.y + z * o.z + w * o.w;
    }
	
	public float length()
	{
		// The square root of the dot product with itself, which is 1 for a unit quaternion.
		return (float)Math.sqrt(dot(this));
	}
	
	public float [] rotateVector (float [] v)
    {
        float [] res = new float[3];
        rotateVector(v, res);
        return res;
    }
		
	/**
	 * Computes q * (0, v) * q^-1, inverting inline with the same rules as inverse(result). v is
	 * fully read before result is written, so result may be the same array; both need at least
	 * three elements. For example (0, 0, 0.7071, 0.7071) turns (1, 0, 0) into about (0, 1, 0).
	 */
	public void rotateVector (float [] v, float [] result)
    {
        // q * v
        float w_ = -x * v[0] - y * v[1] - z * v[2];
        float x_ = w * v[0] + y * v[2] - z * v[1];
        float y_ = w * v[1] + z * v[0] - x * v[2];
        float z_ = w * v[2] + x * v[1] - y * v[0];

        // inverse of this quaternion
        float ix = x, iy = y, iz = z, iw = w;
        float l2 = w * w + (z * z + (y * y + x * x));
        if (l2 == 1f)
        {
        	ix = -x; iy = -y; iz = -z;
        }
        else if (!(l2 < 1e-6f))
        {
        	float invl2 = 1f / l2;
        	ix = -x * invl2; iy = -y * invl2; iz = -z * invl2;
        	iw = w * invl2;
        }

        // (q * v) * q^-1
        result[0] = y_ * iz + (x_ * iw + w_ * ix) - z_ * iy;
        result[1] = z_ * ix + (y_ * iw + w_ * iy) - x_ * iz;
        result[2] = x_ * iy + (z_ * iw + w_ * iz) - y_ * ix;
    }

	@Override
	public String toString()
	{
		return "[ " + x + ", " + y + ", " + z + ", " + w + " ]";
	}

	/**
	 * Converts the quaternion to an axis-angle vector {x, y, z, angle}.
	 * @param vector The result rotation vector.
	 */
	public void toRotationVector(float [] vector)
	{
		Quaternion q = normalize();
		// acos of w puts the angle in [0, 2*pi]; iq equals sin(angle / 2), the factor that scales
		// the axis into the vector part.
		vector[3] = (2*(float)Math.acos(q.w));
		float iq = (float)Math.sqrt(1-q.w*q.w);
		
		// Near zero rotation the axis is undefined, so the vector part is copied without dividing;
		// the identity gives axis (0, 0, 0) and angle 0. vector needs at least four elements.
		if (iq < 1e-3)
		{
			vector[0] = q.x;
			vector[1] = q.y;
			vector[2] = q.z;
		}
		else
		{
			vector[0] = q.x / iq;
			vector[1] = q.y / iq;
			vector[2] = q.z / iq;
		}
	}
	
	/**
	 * All 16 entries are written, with the translation entries zeroed and left[15] set to 1, so
	 * the identity quaternion yields the identity matrix. The rotation terms use the
	 * unit-quaternion formula without first normalizing.
	 */
	public void toMat4 (float [] left)
	{
		left[3] = 0;
        left[7] = 0;
        left[11] = 0;
        left[12] = 0;
        left[13] = 0;
        left[14] = 0;
        left[15] = 1;

        left[0] = 1 - 2 * (z * z + y * y);
        left[1] = 2 * (x * y - z * w);
        left[2] = 2 * (y * w + x * z);
        left[4] = 2 * (z * w + x * y);
        left[5] = 1 - 2 * (z * z + x * x);
        left[6] = 2 * (y * z - x * w);
        left[8] = 2 * (x * z - y * w);
        left[9] = 2 * (w * x + z * y);
        left[10] = 1 - 2 * (y * y + x * x);

	}
	
}

/*
 * Static float math helpers for graphics code: angle wrapping, vector arithmetic, small fixed-size
 * matrix products, transposes and inverses on flat arrays, a general square-matrix inverse, a
 * four-point perspective solver, and conversions from an axis-angle rotation to yaw, pitch and
 * roll. Many operations come in pairs: an allocating form creates the output array and calls the
 * form that writes into a caller-supplied array. calculatePerspective builds an 8x8 linear system,
 * inverts it through invert, which factors it with gaussian, and multiplies the inverse by the
 * target vector with multiply. The 4x4 product and inverse are handed to android.opengl.Matrix.
 * The class holds only constants, so calls share no mutable state.
 */
package com.zalrafen.utilities;

import android.opengl.Matrix;

public class M {

    public static final float PI=(float)Math.PI;
    public static final float TWO_PI=(float)(Math.PI*2);
    /**
     * Multiply degrees by TO_RAD to get radians and radians by TO_DEG to get degrees, e.g. 90 *
     * TO_RAD is about 1.5708.
     */
    public static final float TO_RAD = (float)(Math.PI/180.0f);
    public static final float TO_DEG = (float)(180.0f/Math.PI);


    /**
     * Wraps by repeated whole turns, so the result lies in [0, TWO_PI]; an input of exactly TWO_PI
     * is returned unchanged, and -1 becomes about 5.2832.
     */
    public static float normalizeAngle(float a) {
        while (a<0) a+=TWO_PI;
        while (a>TWO_PI) a-=TWO_PI;
        return a;
    }

    /**
     * Returns the shorter way round between two angles, in [0, PI]. Java's % keeps the sign of the
     * dividend, so a negative remainder is shifted up by one turn before folding. Example: from
     * 0.1 to 6.2 gives 6.1, which is above PI, so the result is 2*PI - 6.1, about 0.183.
     */
    public static float absAngleDiff(float from, float to) {
        float diff = to-from;
        diff = diff % (2*PI);
        if (diff<0) diff=2*PI+diff;
        return abs(diff>PI ? 2 * PI - diff : diff);
    }

    /**
     * Inverts a square matrix whose size is taken from a.length. The input array is overwritten
     * with its LU factors by gaussian, so a caller that needs a afterwards must pass a copy.
     */
    public static float[][] invert(float[][] a)
    {
        int i, j;
        float[][] aInvert = new float[a.length][a.length];
        float[][] tempA = new float[a.length][a.length];
        int[] index = new int[a.length];

        // tempA starts as the identity; the loops below turn each of its columns into the matching
        // column of the inverse.
        for (i = 0; i < a.length; i++) tempA[i][i] = 1.0f;

        // After this call, a holds the unit-lower multipliers below the pivots and the
        // upper-triangular factor on and above them, both addressed through the row order in
        // index.
        gaussian(a, index);

        // Forward substitution: applies the stored multipliers to the identity columns in pivot
        // order, solving L*y = P*e for every column at once.
        for (i = 0; i < a.length-1; i++)
        {
            for (j = i + 1; j < a.length; j++)
            {
                for (int k = 0; k < a.length; k++)
                {
                    tempA[index[j]][k] = tempA[index[j]][k] - a[index[j]][i] * tempA[index[i]][k];
                }		// end of k loop
            }			// end of j loop
        }				// end of i loop

        // back substitution, one column of the inverse at a time
        for (int col = 0; col < a.length; col++) {
            // Back substitution starts from the last pivot row, which has only one unknown. A zero
            // pivot is not checked, so float division yields infinity or NaN instead of an
            // exception.
            aInvert[a.length-1][col] = tempA[index[a.length-1]][col] / a[index[a.length-1]][a.length-1];
            for (i = a.length-2; i >= 0; i--) {
                aInvert[i][col] = tempA[index[i]][col];
                for (j = i+1; j < a.length; j++) {
                    aInvert[i][col] = aInvert[i][col] - (a[index[i]][j] * aInvert[j][col]);
                }	// end of j loop
                aInvert[i][col] = aInvert[i][col] / a[index[i]][i];
            }	// end of i loop
        }		// end of col loop

        return aInvert;
    }


    /**
     * Standard row-by-column product of two rectangular arrays; a's column count must equal b's
     * row count.
     */
    public static float[][] multiply(float[][] a, float[][] b) {
        float[][] matrix;

        // A dimension mismatch is reported by returning null, not by throwing.
        if (a[0].length != b.length)
        {
            matrix = null;
        }
        else
        {
            // New float arrays are zero-filled, which is why the += accumulation below needs no
            // explicit reset.
            matrix = new float[a.length][b[0].length];
            for (int i = 0; i < a.length; ++i)
                for (int j = 0; j < b[0].length; ++j)
                    for (int k = 0; k < a[0].length; ++k)
                        matrix[i][j] += a[i][k] * b[k][j];
        }

        return matrix;
    }

    //x,y pairs per point; the equations for the second coordinate start at row 4
    public static void calculatePerspective(float[] srcPoly, float[] dstPoly, float[] outMatrix) {
        //srcPoly and dstPoly should be of same length and divide by 2
        float srcArray[][];
        float inverseArray[][];
        float dstArray[][];
        float transformArray[][];
        // n fixes the row offset of the second-coordinate equations at 4, so the layout fits
        // exactly four point pairs (eight floats per polygon); other sizes go out of bounds before
        // the try block is reached.
        int n=4;

        //calculate transform matrix
        srcArray = new float[srcPoly.length / 2 * 2][dstPoly.length / 2 * 2];
        dstArray = new float[dstPoly.length / 2 * 2][1];

        // Rows 0-3 hold the x-equations, with coefficients x, y, 1 in columns 0-2. Rows 4-7 hold
        // the y-equations, with the same coefficients in columns 3-5.
        for (int i = 0; i < srcPoly.length / 2; i++) {
            srcArray[i][0] = srcPoly[i*2];
            srcArray[i][1] = srcPoly[i*2+1];
            srcArray[i][2] = 1;

            srcArray[i + n][3] = srcPoly[i*2];
            srcArray[i + n][4] = srcPoly[i*2+1];
            srcArray[i + n][5] = 1;

        }

        // Columns 6 and 7 carry the products with the target coordinate that come from dividing
        // out the projective denominator: -x*X' and -y*X' for an x-row.
        for (int i = 0; i < srcPoly.length / 2; i++) {
            srcArray[i][6] = (-1) * srcPoly[i*2] * dstPoly[i*2];
            srcArray[i][7] = (-1) * srcPoly[i*2+1] * dstPoly[i*2];
        }

        // The y-rows use the target Y' in the same way.
        for (int i = 0; i < srcPoly.length / 2; i++) {
            srcArray[i + n][6] = (-1) * srcPoly[i*2] * dstPoly[i*2 + 1];
            srcArray[i + n][7] = (-1) * srcPoly[i*2+1] * dstPoly[i*2 + 1];
        }

        // Right-hand side: the four target X' values in rows 0-3 and the four Y' values in rows
        // 4-7, matching the equation rows above.
        for (int i = 0; i < dstPoly.length / 2; i++) {
            dstArray[i][0] = dstPoly[i*2];
            dstArray[i + dstPoly.length / 2][0] = dstPoly[i*2+1];
        }

        // The solution has eight unknowns h0..h7. A source point (x, y) maps to X' = (h0 x + h1 y
        // + h2) / (h6 x + h7 y + 1), with Y' formed the same way from h3..h5.
        try {
            inverseArray = invert(srcArray);
            transformArray = multiply(inverseArray, dstArray);

            int i = 0;
            int j = 0;
            // Packs the 8x1 solution row-major into a 3x3 matrix. transformArray[0].length is 1,
            // so index1D 5, for example, reads transformArray[5][0].
            for (i = 0; i < 3; i++) {
                for (j = 0; j < 3; j++) {
                    int index1D = i * 3 + j;

                    // Only eight unknowns exist; the ninth entry is the fixed scale 1.
                    if (index1D < 8) {
                        outMatrix[index1D] = transformArray[index1D / transformArray[0].length][index1D % transformArray[0].length];
                    } else
                        outMatrix[index1D] = 1;
                }
            }


        } catch (Exception e) {
            // Failures are only printed, so outMatrix may be left unwritten or partly written.
            e.printStackTrace();
        }
    }


    public static void zero(float[] v) { for (int i=0;i<v.length;i++) v[i]=0; }

    /**
     * Loops over v1's length with no size check; v2 must be at least as long.
     */
    public static float dot(float[] v1, float[] v2)
    {
        float acc = 0;
        for (int i=0;i<v1.length;i++) acc+=v1[i]*v2[i];
        return acc;
    }

    /**
     * Same sum as dot, but mismatched lengths throw instead of reading past or ignoring elements.
     */
    public static float Dot(float[] m1, float[] m2)
    {
        if (m1.length!=m2.length) {
            throw new RuntimeException("m1.length != m2.length");
        }

        float result = 0.0f;
        for (int i=0;i<m1.length;i++)
        {
            result += m1[i]*m2[i];
        }
        return result;
    }

    /**
     * Returns a new negated array; v itself is left unchanged.
     */
    public static float[] minus(float[] v) { return mul(v,-1); }

    /**
     * Scales v in place to unit length; a zero vector is left as it is rather than divided by
     * zero.
     */
    public static void normalize(float[] v)
    {
        float accum=0.0f;
        float l;
        for(int i=0; i<v.length; i++)accum+=v[i]*v[i];
        l = (float) Math.sqrt(accum);
        if (l == 0.0f)
            return;
        for(int i=0; i<v.length; i++)v[i]/=l;
    }

    public static float[] mul(float[] v, float c)
    {
        float acc[] = new float[v.length];
        for (int i=0;i<v.length;i++) acc[i]=v[i]*c;
        return acc;
    }

    /**
     * dimension is the row count and dim the column count, so entry i sits at row i/dim and column
     * i%dim. For a 16-element array with dimension 4, i = 5 gives 1 and 1, so it becomes 1.
     */
    public static void identity(float[] m, int dimension)
    {
        int dim = m.length/dimension;

        for (int i=0;i<m.length;i++)
        {
            if (i/dim==i%dim) {
                m[i]=1;
            }
            else {
                m[i]=0;
            }
        }
    }

    /**
     * Component-wise linear blend of two 3-vectors: lam 0 gives t1, lam 1 gives t2, and values
     * outside [0, 1] extrapolate.
     */
    public static float[] lerp31x31(float[]t1, float[]t2, float lam) {
        return new float[] { t1[0]+(t2[0]-t1[0])*lam, t1[1]+(t2[1]-t1[1])*lam, t1[2]+(t2[2]-t1[2])*lam };
    }

    /**
     * Accumulates the dot product and both squared lengths in one pass, then returns the angle in
     * radians from acos.
     */
    public static float VectorAngle(float[] v1, float[] v2)
    {
        float dotProduct = 0.0f,
                magnitude1=0.0f,
                magnitude2=0.0f;
        for(int i=0; i<v1.length; i++)
        {
            dotProduct += v1[i]*v2[i];
            magnitude1 += v1[i]*v1[i];
            magnitude2 += v2[i]*v2[i];
        }
        // Inputs already within 0.0001 of unit squared length skip the division, saving two square
        // roots.
        if (abs(magnitude1-1.0f)>0.0001 || abs(magnitude2-1.0f)>0.0001) {
            dotProduct /= (Math.sqrt(magnitude1)*Math.sqrt(magnitude2));
        }
        return (float)Math.acos(dotProduct);
    }

    /**
     * The 3-element result holds only x, y and z, so longer inputs have their extra components
     * ignored.
     */
    public static float[] cross31x31(float[] v1, float[] v2)
    {
        float[] result = new float[3]; //assuming vectors are of length 3
        cross31x31(v1,v2,result);
        return result;
    }

    /**
     * Spherical interpolation between two 3-vectors treated as directions. The orthogonal-part
     * step below assumes t1 has unit length.
     */
    public static float[] Slerp31x31(final float[] t1, final float[] t2, final float lam){
        float result[];
        final float dotThreshold = 0.9995f;
        final float dot = Dot(t1, t2);

        // Both nearly parallel and nearly opposite inputs (|dot| above 0.9995) take the linear
        // path, and that result is returned without renormalization.
        if (Math.abs(dot) > dotThreshold) {
            // If the inputs are too close for comfort, linearly interpolate.

            result = lerp31x31(t1, t2, lam);
            return result;
        }

        // theta is the fraction lam of the full angle between the inputs; e.g. t1=(1,0,0),
        // t2=(0,1,0), lam=0.5 gives PI/4.
        double theta = (float)Math.acos(dot) * lam; // angle between t1 and result
        float sin_theta = (float)Math.sin(theta); // compute this value only once
        float cos_theta = (float)Math.cos(theta);

        // part of t2 orthogonal to t1
        float v0 = t2[0] - t1[0]*dot;
        float v1 = t2[1] - t1[1]*dot;
        float v2 = t2[2] - t1[2]*dot;
        // v is the part of t2 perpendicular to t1. In the example above it is (0,1,0), so vLenSq
        // is 1.
        float vLenSq = v0*v0 + v1*v1 + v2*v2;
        // Normalizes v and weights it by sin(theta); a nearly zero v is used unnormalized. The
        // example gives scale = 0.7071 and a result of (0.7071, 0.7071, 0).
        float scale = sin_theta * (vLenSq < 0.0001f ? 1.0f : 1.0f/(float)Math.sqrt(vLenSq));

        float r0 = v0*scale + t1[0]*cos_theta;
        float r1 = v1*scale + t1[1]*cos_theta;
        float r2 = v2*scale + t1[2]*cos_theta;
        float s = r0*r0 + r1*r1 + r2*r2;

        // Exact zero or unit length is returned as is; any other length is rescaled to unit
        // length.
        if (s == 0.0f || s==1.0f)
            return new float[] { r0, r1, r2 };

        float invLen = 1.0f/(float)Math.sqrt(s);
        return new float[] { r0*invLen, r1*invLen, r2*invLen };
    }


    /**
     * Allocates m1rows times m2's column count. For a 2x3 times 3x1 product that is 2 floats.
     */
    public static float[] mul(float[] m1, int m1rows, float[] m2, int m2rows) {
        float[] m3=new float[(m2.length/m2rows)*m1rows];
        mul(m1,m1rows,m2,m2rows,m3);
        return m3;
    }

    /**
     * Like the other allocating forms, this creates a fresh output so the in-place form cannot
     * alias its inputs.
     */
    public static float[] mul33x31(float[] m1, float[] m2)
    {
        float[] m3 = new float[3];
        mul33x31(m1,m2,m3);
        return m3;
    }

    public static float[] mul33x33(float[] m1, float[] m2)
    {
        float[] m3 = new float[9];
        mul33x33(m1,m2,m3);
        return m3;
    }

    /**
     * Produces three values: the 3x4 matrix applied to a 4-vector.
     */
    public static float[] mul34x41(float[] m1, float[] m2)
    {
        float[] m3 = new float[3];
        mul34x41(m1,m2,m3);
        return m3;
    }

    public static float[] mul44x44(float[] m1, float[] m2)
    {
        float[] m3 = new float[16];
        mul44x44(m1,m2,m3);
        return m3;
    }

    public static float[] concat33x31(float[] m1, float[] v)
    {
        float[] m3 = new float[9+3];
        concat33x31(m1,v,m3);
        return m3;
    }

    public static float[] invert33(float m[])
    {
        float[] result = new float[9];
        invert33(m,result);
        return result;
    }

    public static float []transpose44(float[] m) {
        float[] result = new float[16];
        transpose44(m,result);
        return result;
    }

    public static float []transpose33(float[] m) {
        float[] result = new float[9];
        transpose33(m,result);
        return result;
    }

    /**
     * Embeds a row-major 3x3 in the upper-left of a 4x4, with zeros in the rest of the fourth row
     * and column and 1 in the corner.
     */
    public static void wrap33x44(float m[], float[] m44) {
        m44[0]=m[0]; m44[1]=m[1]; m44[2]=m[2]; m44[3]=0;
        m44[4]=m[3]; m44[5]=m[4]; m44[6]=m[5]; m44[7]=0;
        m44[8]=m[6]; m44[9]=m[7]; m44[10]=m[8]; m44[11]=0;
        m44[12]=0; m44[13]=0; m44[14]=0; m44[15]=1;
    }

    /**
     * Element-wise difference into a new array; mismatched lengths throw.
     */
    public static float[] sub(float[] v1, float[] v2)
    {
        if (v1.length!=v2.length) {
            throw new RuntimeException("m1.length != m2.length");
        }

        float[] result = new float[v1.length];
        for (int i=0;i<v1.length;i++) result[i] = v1[i]-v2[i];

        return result;
    }

    public static float[] add(float[] v1, float[] v2)
    {
        if (v1.length!=v2.length) {
            throw new RuntimeException("m1.length != m2.length");
        }

        float[] result = new float[v1.length];
        for (int i=0;i<v1.length;i++) result[i] = v1[i]+v2[i];

        return result;
    }

    public static float abs(float x) {
        return x<0 ? -x : x;
    }

    /**
     * Adds one half and casts, so 2.5 gives 3 and 2.49 gives 2. The cast truncates toward zero, so
     * -1.7 gives (int)(-1.2) = -1.
     */
    public static int round(float x) {
        return (int)(x+0.5f);
    }

    public static float min(float a, float b) {
        return (a<b) ? a: b;
    }

    public static float max(float a, float b) {
        return (a<b) ? b: a;
    }

    /**
     * The euler array is new, but the axis passed in is normalized in place by the callee.
     */
    public static float[] RotationAxis2YawPitch(float[] axis, float angle)
    {
        float[] euler = new float[2]; //[yaw, pitch];
        RotationAxis2YawPitch(axis,angle,euler);
        return euler;
    }

    public static float[] RotationAxis2Euler(float[] axis, float angle)
    {
        float[] euler = new float[3]; //[yaw, pitch, roll];
        RotationAxis2Euler(axis,angle,euler);
        return euler;
    }

    /**
     * The rotation axis comes from the cross product and the angle from VectorAngle; the axis
     * array is fresh, so neither input vector is modified.
     */
    public static float[] EulerAnglesBetweenVectors(float[] v1, float[] v2)
    {
        return RotationAxis2Euler(cross31x31(v1,v2),VectorAngle(v1, v2));
    }

    /**
     * Builds a row-major 3x4 [m1 | v] with v as the last column. This is the layout mul34x41 reads
     * as its first argument.
     */
    public static void concat33x31(float[] m1, float[] v, float m3[])
    {
        m3[0] = m1[0];  m3[1] = m1[1];  m3[2] = m1[2];  m3[3] = v[0];
        m3[4] = m1[3];  m3[5] = m1[4];  m3[6] = m1[5];  m3[7] = v[1];
        m3[8] = m1[6];  m3[9] = m1[7];  m3[10]= m1[8];  m3[11]= v[2];
    }

    /**
     * Each component reads values that earlier writes may have replaced, so result must not be the
     * same array as v1 or v2.
     */
    public static void cross31x31(float[] v1, float[] v2, float[] result)
    {
        result[0] =  v1[1]*v2[2] - v1[2]*v2[1];
        result[1] =  v1[2]*v2[0] - v1[0]*v2[2];
        result[2] =  v1[0]*v2[1] - v1[1]*v2[0];
    }

    /**
     * m3 must be a different array from v, because v is read again after m3[0] is written.
     */
    public static void mul33x31(float[] m1, float[] v, float m3[])
    {
        float[] m=m1, m2=v, m4=m3;

        m4[0] = m[0]*m2[0] + m[1]*m2[1] + m[2]*m2[2];
        m4[1] = m[3]*m2[0] + m[4]*m2[1] + m[5]*m2[2];
        m4[2] = m[6]*m2[0] + m[7]*m2[1] + m[8]*m2[2];
    }

    /**
     * Multiplies flat row-major matrices whose column counts are derived from length divided by
     * row count; m3 must not alias m1 or m2.
     */
    public static void mul(float[] m1, int m1rows, float[] m2, int m2rows, float[] m3)
    {
        int d1rows=m1rows;
        int d1cols=m1.length/m1rows;
        int d2rows=m2rows;
        int d2cols=m2.length/m2rows;
        int d3rows;
        int d3cols;

        // Inner dimensions must agree: a 2x3 times 3x1 passes, while a 2x3 times 2x2 throws.
        if (d1cols!=d2rows) {
            throw new RuntimeException("Matrix dimentions mismatch");
        }

        d3rows=d1rows;
        d3cols=d2cols;

        for (int i=0;i<d3rows;i++) {
            for (int j=0;j<d3cols;j++) {
                // Row-major position of row i, column j in the result.
                int index1D=j+d3cols*i;
                // Resets each entry before accumulating, so a reused m3 buffer need not be
                // cleared.
                m3[index1D]=0;
                for(int k=0; k<d1cols; k++) {
                    m3[index1D]+=m1[k+d1cols*i]*m2[j+d2cols*k];
                }
            }
        }
    }

    /**
     * Row-major 3x3 product. m4 must differ from both inputs, since they are read after m4's early
     * entries are written.
     */
    public static void mul33x33(float[] m1, float[] m2, float m4[])
    {
        float[] m=m1;
        float[] m22=m2;
        float[] m44=m4;
        m44[0] = m[0]*m22[0] + m[1]*m22[3]   + m[2]*m22[6];
        m44[1] = m[0]*m22[1] + m[1]*m22[4]   + m[2]*m22[7];
        m44[2] = m[0]*m22[2] + m[1]*m22[5]   + m[2]*m22[8];

        m44[3] = m[3]*m22[0] + m[4]*m22[3]   + m[5]*m22[6];
        m44[4] = m[3]*m22[1] + m[4]*m22[4]   + m[5]*m22[7];
        m44[5] = m[3]*m22[2] + m[4]*m22[5]   + m[5]*m22[8];

        m44[6] = m[6]*m22[0] + m[7]*m22[3]   + m[8]*m22[6];
        m44[7] = m[6]*m22[1] + m[7]*m22[4]  + m[8]*m22[7];
        m44[8] = m[6]*m22[2] + m[7]*m22[5]  + m[8]*m22[8];
    }

    public static void mul44x44(float[] m1, float[] m2, float m4[])
    {

        // multiplyMM treats arrays as column-major OpenGL matrices and computes m1 times m2 in
        // that layout. Arrays filled row-major, as the 3x3 helpers here index them, would come out
        // as m2 times m1.
        Matrix.multiplyMM(m4, 0, m1, 0, m2, 0);
    }

    /**
     * Inverse through the adjugate divided by the determinant. All nine inputs are copied into
     * locals first, so result may be the same array as m.
     */
    public static void invert33(float m[], float[] result)
    {
        float a = m[0], b = m[1], c = m[2],
                d = m[3], e = m[4], f = m[5],
                g = m[6], h = m[7], l = m[8];
        // Cofactor expansion along the first row; the three brackets are reused as result[0],
        // result[3] and result[6] before scaling.
        float det = (e*l - h*f)*a - (d*l - f*g)*b + (d*h - e*g)*c;
        // Only an exactly zero determinant is rejected; a tiny nonzero one produces very large
        // entries.
        if (det == 0) throw new RuntimeException("Det == 0");
        float invDet = 1.0f / det;
        result[0] = (e*l - h*f) * invDet;
        result[1] = -(b*l - c*h) * invDet;
        result[2] = (b*f - c*e) * invDet;
        result[3] = -(d*l - f*g) * invDet;
        result[4] = (a*l - c*g) * invDet;
        result[5] = -(a*f - d*c) * invDet;
        result[6] = (d*h - g*e) * invDet;
        result[7] = -(a*h - g*b) * invDet;
        result[8] = (a*e - d*b) * invDet;
    }

    // LU decomposition with scaled partial pivoting; row order is kept in index
    public static void gaussian(float[][] a, int[] index)
    {
        // LU factorization with scaled partial pivoting, done in place. Rows never move in memory:
        // index records which physical row plays each pivot position, and index.length sets the
        // working size.
        int i, j, k, index_k, currentPivot, largestElementIndex, index_i;
        float larger, largestElement;
        float[] scale = new float[index.length];

        // !!! Should check for equal sizes of a and index

        for (i = 0; i < index.length; i++)
        {
            index[i] = i;
        }

        // Each row's scale is its largest absolute entry, so the pivot choice does not depend on
        // how a row happens to be scaled.
        for (i = 0; i < index.length; i++) // for each row
        {
            larger = 0.0f;
            for (j = 0; j < index.length; j++)
            {
                if ((largestElement = abs(a[i][j])) > larger)
                {
                    larger = largestElement;
                }
            }

            scale[i] = larger; // scaling factor table
        }

        currentPivot = 0;
        largestElementIndex = 0;
        // The last position needs no elimination, since no rows lie below it.
        while(currentPivot < index.length-1)
        {
            larger = 0.0f;
            for (k = currentPivot; k < index.length; k++)
            {
                index_k = index[k];
                // Candidates are compared by |entry| / row scale. Rows [2, 100] and [1, 1] give
                // 0.02 and 1, so the second row wins even though 2 > 1.
                if ((largestElement = abs(a[index_k][currentPivot]) / scale[index_k]) > larger)
                {
                    larger = largestElement;
                    largestElementIndex = k;

                }

            }
            //swapping current row with largest element row
            int temp = index[currentPivot];
            // Swapping index entries, not array rows, is why invert must address every row through
            // index.
            index[currentPivot] = index[largestElementIndex];
            index[largestElementIndex] = temp;

            for (i = currentPivot + 1; i < index.length; i++)
            {
                index_i = index[i];
                index_k = index[currentPivot];
                // The multiplier is stored in the column it eliminates, where it becomes the L
                // entry that invert later reads.
                a[index_i][currentPivot] = a[index_i][currentPivot] / a[index_k][currentPivot];
                for (j = currentPivot + 1; j < index.length; j++)
                {
                    // Only columns to the right of the pivot are updated; the pivot column now
                    // holds the multiplier.
                    a[index[i]][j] = a[index[i]][j] - a[index[currentPivot]][j] * a[index[i]][currentPivot];
                }
            }
            currentPivot = currentPivot + 1;
        }
    }

    /**
     * Row-major 3x4 times a 4-vector. A fourth component of 1 applies the translation column that
     * concat33x31 places there.
     */
    public static void mul34x41(float[] m1, float[] m2, float m4[])
    {
        float[] m = m1;
        float[] m2x = m2;
        float[] m4x = m4;
        m4x[0] = m[0] * m2x[0] + m[1] * m2x[1] + m[2] * m2x[2] + m[3] * m2x[3];
        m4x[1] = m[4] * m2x[0] + m[5] * m2x[1] + m[6] * m2x[2] + m[7] * m2x[3];
        m4x[2] = m[8] * m2x[0] + m[9] * m2x[1] + m[10] * m2x[2] + m[11] * m2x[3];
    }

    public static float[] invert44(float[] m)
    {
        float[]result = new float[16];
        invert44(m, result);
        return result;
    }

    public static void invert44(float m[], float[] result)
    {
        // Uses the Android OpenGL matrix inverse on 16-element column-major arrays.
        Matrix.invertM(result, 0, m, 0);
    }

    /**
     * result must be a different array from m: writing result[1] from m[4] would otherwise change
     * the value later read for result[4].
     */
    public static void transpose44(float[] m, float[] result)
    {
        if (m.length!=result.length) {
            throw new RuntimeException("m1.length != m2.length");
        }
        result[0]=m[0];	result[1]=m[4];	result[2]=m[8];	result[3]=m[12];
        result[4]=m[1];	result[5]=m[5];	result[6]=m[9];	result[7]=m[13];
        result[8]=m[2];	result[9]=m[6];	result[10]=m[10];	result[11]=m[14];
        result[12]=m[3];result[13]=m[7];result[14]=m[11];result[15]=m[15];
    }

    /**
     * The same distinct-array rule applies here as in transpose44.
     */
    public static void transpose33(float[] m, float[] result)
    {
        if (m.length!=result.length) {
            throw new RuntimeException("m1.length != m2.length");
        }
        result[0]=m[0];		result[1]=m[3];		result[2]=m[6];
        result[3]=m[1];		result[4]=m[4];		result[5]=m[7];
        result[6]=m[2];		result[7]=m[5];		result[8]=m[8];
    }

    /**
     * Like RotationAxis2YawPitch, but it derives the axis from the cross product and the angle
     * from VectorAngle.
     */
    public static void YawPitchBetweenVectors(float[] v1, float[] v2, float[] result)
    {
        RotationAxis2YawPitch(cross31x31(v1,v2),VectorAngle(v1, v2),result);
    }

    /**
     * The same conversion as RotationAxis2Euler, but without the roll output, so euler needs only
     * two slots.
     */
    public static void RotationAxis2YawPitch(float[] axis, float angle, float[] euler)
    {
        float s = (float) Math.sin(angle);
        float c = (float) Math.cos(angle);
        float t = 1-c;
        //  if axis[] is not already normalized
        float magnitudeSq = axis[0]*axis[0]+axis[1]*axis[1]+axis[2]*axis[2];
        // A non-unit axis is rescaled inside the caller's array, which the caller will see
        // afterwards.
        if (abs(magnitudeSq-1.0f)>0.0001 ) {
            float magnitude = (float) Math.sqrt(magnitudeSq);
            axis[0] /= magnitude;
            axis[1] /= magnitude;
            axis[2] /= magnitude;
        }

        // FIXME: This case is similar to the gimbal lock
        if ((axis[0] * axis[1]*t + axis[2]*s) > 0.998f) { // north pole singulartiy detected
            // The tested value is the sine of the roll angle. Above 0.998, roll is within about
            // 3.6 degrees of 90, so yaw is taken from the half-angle form and pitch is forced to
            // 0.
            euler[0] 	= 2* (float)Math.atan2(axis[0] * Math.sin(angle/2), Math.cos(angle/2));
            euler[1] 	= 0.0f;
        }
        else if ((axis[0] * axis[1]*t + axis[2]*s) < -0.998f) { // south pole singulartiy detected
            euler[0]		= -2* (float)Math.atan2(axis[0] * Math.sin(angle/2), Math.cos(angle/2));
            euler[1]			= 0.0f;
        }
        else{
            // General case: yaw and pitch come from atan2 over entries of the axis-angle rotation
            // matrix built with s, c and t = 1 - c.
            euler[0]		= (float) Math.atan2(axis[1] * s-axis[0] * axis[2] * t , 1.0f - (axis[1] * axis[1] + axis[2]*axis[2]) * t);
            euler[1]			= (float) Math.atan2(axis[0] * s - axis[1] * axis[2] * t , 1 - (axis[0]*axis[0] + axis[2]*axis[2]) * t);
        }
    }

    public static void EulerAnglesBetweenVectors(float[] v1, float[] v2, float[] result) {
        RotationAxis2Euler(cross31x31(v1, v2), VectorAngle(v1, v2),result);
    }

    /**
     * Converts an axis and an angle in radians into [yaw, pitch, roll], with roll reaching ±PI/2
     * at the poles. The axis array is normalized in place when it is not already unit length.
     */
    public static void RotationAxis2Euler(float[] axis, float angle, float[] euler) {
        float s = (float) Math.sin(angle);
        float c = (float) Math.cos(angle);
        float t = 1 - c;
        //  if axis[] is not already normalized
        float magnitudeSq = axis[0]*axis[0] + axis[1]*axis[1] + axis[2]*axis[2];
        if (abs(magnitudeSq-1.0f)>0.0001 ) {
            float magnitude = (float) Math.sqrt(magnitudeSq);
            axis[0] /= magnitude;
            axis[1] /= magnitude;
            axis[2] /= magnitude;
        }

        // Example: axis (0,0,1) with angle PI/2 gives s = 1 and t = 1, so the test value is 1 and
        // this pole branch is taken, with yaw 0 and roll PI/2.
        if ((axis[0] * axis[1]*t + axis[2]*s) > 0.998f) { // north pole singulartiy detected
            euler[0] = 2* (float)Math.atan2(axis[0] * Math.sin(angle/2), Math.cos(angle/2));
            euler[2] = (float)Math.PI/2f;
            euler[1] = 0;
        }
        else if ((axis[0] * axis[1]*t + axis[2]*s) < -0.998f) { // south pole singulartiy detected
            euler[0]		= -2* (float)Math.atan2(axis[0] * Math.sin(angle/2), Math.cos(angle/2));
            euler[2]			= -(float)Math.PI/2f;
            euler[1] = 0;
        }
        else{
            // Example: axis (0,1,0) with angle PI/2 gives yaw atan2(1, 0) = PI/2, pitch atan2(0,
            // 1) = 0 and roll asin(0) = 0.
            euler[0]		= (float) Math.atan2(axis[1] * s-axis[0] * axis[2] * t , 1 - (axis[1] * axis[1] + axis[2]*axis[2]) * t);
            euler[1]			= (float) Math.atan2(axis[0] * s - axis[1] * axis[2] * t , 1 - (axis[0]*axis[0] + axis[2]*axis[2]) * t);
            euler[2]			= (float)Math.asin(axis[0] * axis[1]*t + axis[2]*s);
        }
    }

}

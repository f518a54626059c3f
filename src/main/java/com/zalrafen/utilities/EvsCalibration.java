/*
 * Loads a versioned JSON calibration for a camera and an OLED display, and converts points between
 * camera pixels, an eye frame, display pixels, a local metric frame around a geographic origin,
 * and OpenGL conventions. loadData parses the raw arrays and derives the combined matrices once,
 * and the conversion methods then read only those fields. Camera intrinsics scaled to the current
 * image size and the camera-to-display homography are cached in prev_camera_K and the last_*
 * fields. The conversion methods therefore share mutable state and rely on their opening
 * resolution and distance checks to refresh it. Default() lazily builds one shared instance from a
 * sensor-data file, falling back to a firmware default file.
 */
package com.zalrafen.utilities;

import android.hardware.GeomagneticField;
import android.opengl.Matrix;
import android.util.Log;

import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvsCalibration {
	public static final String TAG = "EvsCalibration";

	/**
	 * loadData rejects any JSON whose integer "version" differs from this value.
	 */
	public static final int calibFileVersion = 3;

	/**
	 * Order and coefficient arrays for the OLED-to-display polynomial used by display2eye.
	 * loadData sizes the arrays with getDistCoeffsSize, and they stay null until a load succeeds.
	 */
	public int		dist_OLED2Disp_order        = 0;
	public float[]	dist_OLED2Disp_x_coeffs     = null;
	public float[]	dist_OLED2Disp_y_coeffs     = null;

	/**
	 * Order and coefficient arrays for the display-to-OLED polynomial used by eye2display and
	 * exported by getDisplayDistortionPoly.
	 */
	public int		dist_Disp2OLED_order        = 0;
	public float[]	dist_Disp2OLED_x_coeffs     = null;
	public float[]	dist_Disp2OLED_y_coeffs     = null;

    //operate on locked parameters of physics:
    public final        float   EARTH_RAD_METERS           = 6378137.0f; //[m] we use WGS84 model

    public final        float   EARTH_ECC_SQR              = 0.00669438f;        //[] eccentricity square

    /**
     * Depth in meters that camera2eye and display2eye substitute when the given distance is zero,
     * negative, NaN or infinite.
     */
    public final        float   PARALLAX_INFINITY_DISTANCE = 100;

	/**
	 * loadData fills these arrays in place. 3x3 matrices are 9 floats, and camera_K is read at
	 * indices 0 and 2 as x scale and offset and at 4 and 5 as y scale and offset.
	 */
	public final int[]   camera_res                = new int[2]; //camera resolution
	public final float[] camera_K                  = new float[9];
	public final float[] camera_D                  = new float[5];
	public final float[] disp_FOV_HV               = new float[2];
    public final float[] R_eye2disp                = new float[9];
    public final float[] H_OLED2Disp_oCV           = new float[9];
    public final float[] H_Disp2OLED_oGL           = new float[9];
    public final int[]   OLED_res                  = new int[2];
    public final float[] R_cam2eye                 = new float[9];
    public final float[] t_cam2eye                 = new float[3];
    public final float[] H_disp2oled               = new float[9];
    /**
     * Rt_cam2eye and Rt_eye2cam hold a 3x4 rotation plus translation as 12 floats and are used
     * with a homogeneous 4-vector through mul34x41.
     */
    public final float[] Rt_cam2eye                = new float[12];
    public final float[] M_eye2oled                = new float[9];
    public final float[] M_oled2eye                = new float[9];
	public final float[] R_eye2cam 				= new float[9];
	public final float[] R_disp2eye                = new float[9];
	public final float[] Rt_eye2cam 				= new float[12];
	/**
	 * Derived in loadData from R_eye2disp and placed to the right of the phone rotation in
	 * world2openglView and getQuaternionDisplay.
	 */
	public Quaternion 		Q_snesor2disp    		= new Quaternion();
	/**
	 * Tangents of half the horizontal and vertical display FOV, which is stored in radians.
	 * eye2display reports points beyond these as off-screen.
	 */
	public float[] 		tanFov					= null;

	public  String  global_params_data;


	/**
	 * Cache shared by the camera conversions. prev_camera_K holds intrinsics for last_imageWidth
	 * by last_imageHeight, and the two homographies are valid only for that size and
	 * last_distanceMeters. A null matrix forces a rebuild on the next call.
	 */
	public float[] prev_camera_K = new float[9];
	public int last_imageWidth = 0;
	public int last_imageHeight = 0;
	public float [] last_camera2display = null;
	public float [] last_display2camera = null;
	public float last_distanceMeters = -999;
	/**
	 * Instance-wide temporary written by world2openglView, so calls on one instance overwrite each
	 * other's intermediate result.
	 */
	public Quaternion scratch = new Quaternion();
	
	/**
	 * Tries the sensor-data file first and the firmware default second. If neither parses with the
	 * right version, construction throws, and the lazy holder below then fails to initialize.
	 */
	private EvsCalibration() {
		global_params_data = getCalibSysFs("/data/misc/sensors/globalPage");

		if(!loadData(global_params_data)) {
			global_params_data = getCalibSysFs("/system/etc/firmware/global_calibration_default.json");

			if(!loadData(global_params_data)) {
				throw new RuntimeException("No calibration data found");
			} else {
				Bug.Log("Using default global configuration file!");
			}
		}

	}

    /**
     * global_params_data is stored only after the text has loaded, so a failed load leaves no text
     * behind.
     */
    public EvsCalibration(String global_params_data) {
        if(!loadData(global_params_data)) {
            throw new RuntimeException("No valid calibration data");
        } else {
            this.global_params_data = global_params_data;
        }
    }
	
	/**
	 * Holder idiom: the JVM runs this initializer once, on the first Default() call, so the files
	 * are read lazily and only once.
	 */
	private static class EvsCalibrationHelper {
	    public static final EvsCalibration INSTANCE = new EvsCalibration();
	}

	public static EvsCalibration Default() {
        return EvsCalibrationHelper.INSTANCE;
    }

	//////////

	private void applyPolynom(float[] pointIn, float[] x_coeffs, float[] y_coeffs, int order, float[] pointOut) {
	    //scale the point for polynom evaluation
		int x_coeff_len = x_coeffs.length;
		int y_coeff_len = y_coeffs.length;

		// Each coefficient array ends with four entries after the polynomial terms. x uses entry
		// len-4 as offset and len-2 as divisor, and y uses len-3 and len-1. For order 2 the length
		// is 10, so x = (px - c[6]) / c[8].
		float x =             (pointIn[0] - x_coeffs[x_coeff_len - 4]) / x_coeffs[x_coeff_len - 2];
		float y =             (pointIn[1] - y_coeffs[y_coeff_len - 3]) / y_coeffs[y_coeff_len - 1];

		// powx[n] = x^n and powy[n] = y^n are precomputed so the term loop needs only
		// multiplications.
		float[] powx = new float[order + 1];
		powx[0] = 1;
		float[] powy = new float[order + 1];
		powy[0] = 1;

		//precalculate powers:
		for(int n = 1; n <= order; n++) {
			powx[n] = powx[n - 1] * x;
		}
		for(int n = 1; n <= order; n++) {
			powy[n] = powy[n - 1] * y;
		}

		float resultx = 0;
		float resulty = 0;
		int k = 0;

		// Coefficients must follow this term order. For each n it takes x^n times y^0 up to
		// y^(order-n). For order 2 that gives 1, y, y^2, x, xy, x^2, which is six terms, the count
		// getDistCoeffsSize reserves before the trailing four.
		for(int n = 0; n <= order; n++) {
			for(int m = n; m <= order; m++) {
				float dx = powx[n] * powy[m - n];
				resultx += x_coeffs[k] * dx;
				// k advances only after both arrays read the same index, so the x and y
				// polynomials share one term order.
				resulty += dx * y_coeffs[k++];
			}
		}

		// The result is not scaled to pixels, and callers multiply by OLED_res themselves.
		pointOut[0] = resultx;
		pointOut[1] = resulty;
	}

    //reads from the system file
    public static String getCalibSysFs(String path) {
        // Reads at most 4096 bytes in a single read, so longer content is cut off. The bytes are
        // decoded with the platform default charset.
        byte[] buff = new byte[4096];
        try {
            FileInputStream fs = new FileInputStream(path);
            int len = fs.read(buff, 0, buff.length);
            fs.close();
            // read returns -1 for an empty file, and anything under two bytes is treated as no
            // data.
            if(len < 2) {
                return null;
            }
            return new String(buff,0, len);
        } catch (Exception e) {
            // A missing or unreadable file is printed and reported as null, which loadData turns
            // into false.
            e.printStackTrace();
        }

        return null;
	}
	
	private int getDistCoeffsSize(int order) {
		// Triangular count of polynomial terms plus four normalization entries. Order 2 gives
		// 4*3/2+4 = 10, and order 3 gives 10+4 = 14.
		return                       (order + 2) * (order + 1) / 2                        + 4;
	}


	private boolean loadData(String json_data) {
		if(json_data == null)
			return false;

        try {
		    // A JSON syntax error, a missing key or an array longer than its destination throws,
		    // is caught below, and returns false.
		    JSONObject jsonRoot = new JSONObject(json_data);

			int ver = jsonRoot.getInt("version");

			if( calibFileVersion != ver) {

				Log.e(TAG, "Bad calib file version ver=" + ver + " calibFileVersion=" + calibFileVersion );
				return false;
			}

			// A JSON array shorter than its destination leaves the remaining entries unchanged.
			loadJsonArray(jsonRoot, "camera_res",      camera_res);
			loadJsonArray(jsonRoot, "camera_K",        camera_K);
			loadJsonArray(jsonRoot, "camera_D",        camera_D);
			loadJsonArray(jsonRoot, "R_eye2disp",     R_eye2disp);
			loadJsonArray(jsonRoot, "H_OLED2Disp_oCV",   H_OLED2Disp_oCV);
			loadJsonArray(jsonRoot, "OLED_res",        OLED_res);
			loadJsonArray(jsonRoot, "H_Disp2OLED_oGL",   H_Disp2OLED_oGL);
			loadJsonArray(jsonRoot, "R_cam2eye",       R_cam2eye);
			loadJsonArray(jsonRoot, "t_cam2eye",       t_cam2eye);
			loadJsonArray(jsonRoot, "disp_FOV_HV",     disp_FOV_HV);

			int[] coeffs_order = new int[2];

			// coeffs_order is reused for the second order pair, and both reads overwrite both
			// slots.
			loadJsonArray(jsonRoot, "dist_OLED2Disp_order",   coeffs_order);
			if(coeffs_order[0] != coeffs_order[1]) Bug.Log("Bad poly order dist_OLED2Disp_order");
			// When the two orders differ the mismatch is logged and the larger is used, so the x
			// and y arrays always get the same size.
			dist_OLED2Disp_order = Math.max(coeffs_order[0], coeffs_order[1]);
			int coeff_array_size = getDistCoeffsSize(dist_OLED2Disp_order);
			dist_OLED2Disp_x_coeffs = new float[coeff_array_size];
			dist_OLED2Disp_y_coeffs = new float[coeff_array_size];
			loadJsonArray(jsonRoot, "dist_OLED2Disp_x_coeffs", dist_OLED2Disp_x_coeffs);
			loadJsonArray(jsonRoot, "dist_OLED2Disp_y_coeffs", dist_OLED2Disp_y_coeffs);
			loadJsonArray(jsonRoot, "dist_Disp2OLED_order",   coeffs_order);
			if(coeffs_order[0] != coeffs_order[1]) Bug.Log("Bad poly order dist_Disp2OLED_order");
			dist_Disp2OLED_order = Math.max(coeffs_order[0], coeffs_order[1]);
			coeff_array_size = getDistCoeffsSize(dist_Disp2OLED_order);
			dist_Disp2OLED_x_coeffs = new float[coeff_array_size];
			dist_Disp2OLED_y_coeffs = new float[coeff_array_size];
			loadJsonArray(jsonRoot, "dist_Disp2OLED_x_coeffs", dist_Disp2OLED_x_coeffs);
			loadJsonArray(jsonRoot, "dist_Disp2OLED_y_coeffs", dist_Disp2OLED_y_coeffs);

			// The derived fields below are computed from the loaded ones, and the conversion
			// methods read these results rather than the raw arrays.
			M.invert33(H_OLED2Disp_oCV, H_disp2oled);

			M.concat33x31(R_cam2eye, t_cam2eye, Rt_cam2eye);

			M.mul33x33(H_disp2oled, R_eye2disp, M_eye2oled);
			M.mul33x33(M.transpose33(R_eye2disp), H_OLED2Disp_oCV, M_oled2eye);

			M.transpose33(R_eye2disp, R_disp2eye);
			M.transpose33(R_cam2eye, R_eye2cam);

			//calculate Rt_eye2cam:
			M.concat33x31(R_eye2cam, M.minus(M.mul33x31(R_eye2cam, t_cam2eye)), Rt_eye2cam);

			// The literal diag(1, -1, -1) flips the second and third axes. R_disp2sensor is then
			// overwritten in place before it becomes Q_snesor2disp.
			float[] R_disp2sensor = M.mul33x33(new float[]{
					1, 0, 0,
					0, -1, 0,
					0, 0, -1
			}, R_eye2disp);

			M.invert33(R_disp2sensor, R_disp2sensor);
			Q_snesor2disp = Quaternion.fromMat3(R_disp2sensor);

			// FOV is halved before the tangent is taken. A horizontal FOV of 0.5 rad gives
			// tan(0.25) ≈ 0.2553.
			tanFov  = new float[] {
					(float) Math.tan(disp_FOV_HV[0] / 2),
					(float) Math.tan(disp_FOV_HV[1] / 2)
			};

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
    /**
     * Copies msg.length() values, narrowing each to float. An array longer than dst throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void loadJsonArray(JSONObject root, String name, float[] dst) throws JSONException {
        JSONArray msg = root.getJSONArray(name);
        for(int i = 0; i < msg.length(); i++)
            dst[i] = (float) msg.getDouble(i);
    }
    
    public static void loadJsonArray(JSONObject root, String name, int[] dst) throws JSONException {
        JSONArray msg = root.getJSONArray(name);
        for(int i = 0; i < msg.length(); i++)
            dst[i] = msg.getInt(i);
    }

	/**
	 * Maps normalized camera coordinates to pixels. It applies a radial factor 1 + D[0]r² + D[1]r⁴
	 * and tangential terms from D[2] and D[3], then scales by K[0] and K[4] and offsets by K[2]
	 * and K[5]. With zero D, K[0]=500, K[2]=320 and x=0.1, res[0] = 0.1*500+320 = 370.
	 */
	public static void projectNormalVec(float[] normal_vec, float[] K, float[] D, float[] res) {
		float x2 = normal_vec[0] * normal_vec[0];
		float y2 = normal_vec[1] * normal_vec[1];

		float   r2           = x2 + y2;
		float   xy           = normal_vec[0] * normal_vec[1];
		float   radialDistor = 1 + D[0] * r2 + D[1] * r2 * r2;

		res[0] = normal_vec[0] * radialDistor + (2 * D[2] * xy) + D[3] * (r2 + 2 * x2);
		res[1] = normal_vec[1] * radialDistor + (2 * D[3] * xy) + D[2] * (r2 + 2 * y2);

		res[0] = res[0] * K[0] + K[2];
		res[1] = res[1] * K[4] + K[5];
	}

	/**
	 * Reverses projectNormalVec, including the k3 term, and writes normalized coordinates rather
	 * than pixels, so callers multiply by depth.
	 */
	public static void undistortCameraPoint(float srcx, float srcy, float[] K, float[] D, float[] dst) {
        float   x, y, x0, y0;
        x0 = x = (srcx - K[2])/K[0];
        y0 = y = (srcy - K[5])/K[4];
        // compensate distortion iteratively
        float   k1,   k2,   k3,   p1,   p2;
        k1 = D[0];k2 = D[1];p1 = D[2]; p2 = D[3]; k3 = D[4];
        // Runs at most five fixed-point iterations, starting from the distorted point. With
        // all-zero D the first step equals x0, so the loop stops after one pass.
        for(int j = 0; j < 5; j++ )
        {
            float r2 = x*x + y*y;
            float icdist = 1.0f / (1.0f + ((k3*r2 + k2)*r2 + k1)*r2);
            float deltaX = 2.0f * p1 * x * y + p2 * (r2 + 2.0f * x * x);
            float deltaY = p1 * (r2 + 2.0f * y * y) + 2.0f * p2 * x * y;
            float nextX = (x0 - deltaX) * icdist;
            float nextY = (y0 - deltaY) * icdist;
            float stepX = x - nextX;
            float stepY = y - nextY;
            x = nextX;
            y = nextY;
            // stop once the estimate no longer moves
            if( stepX * stepX < 1e-8 && stepY * stepY < 1e-8) break;
        }
        dst[0] = x;
        dst[1] = y;
	}

	/**
	 * Converts WGS84 LLA to local coordinate system
	 *
	 * @param lla [3] - latitude [deg], longitude[deg], altiude (ellipsoid)[m]
	 * @param globalOrigin [3] - lattitude [deg], longitude [deg], altiude (ellipsoid)
	 *
	 * */
	public void LLA2world(float[] lla, float[] globalOrigin, float[] world) {
		// Throws on null arrays or arrays with fewer than three entries.
		if( lla == null || lla.length < 3 || globalOrigin == null || globalOrigin.length < 3
		        || world == null || world.length < 3) throw new RuntimeException("Bad input");

		float lat0 = (float) Math.toRadians(globalOrigin[0]);
		float long0 = (float) Math.toRadians(globalOrigin[1]);
		float lat1 = (float) Math.toRadians(lla[0]);
		float long1 = (float) Math.toRadians(lla[1]);

		float coslat0 = (float) Math.cos(lat0);
		float sinlat0 = (float) Math.sin(lat0);
        // Each meter offset is the angle difference times the radius plus altitude, with cos(lat0)
        // for east, plus a small eccentricity correction.
        float eastCoord  =    (long1 - long0) * 0.5f * EARTH_RAD_METERS * EARTH_ECC_SQR * coslat0 * sinlat0 * sinlat0
                +             (lla[2] + EARTH_RAD_METERS) * (long1 - long0) * coslat0;

        float northCoord =  (lla[2] + EARTH_RAD_METERS) *   (lat1 - lat0)
                - ((2 * coslat0 * coslat0 - 1) * 3 + 1) * ((lat1 - lat0) * 0.25f * EARTH_RAD_METERS * EARTH_ECC_SQR);

		// Height relative to the origin. An origin altitude of 4 and a point altitude of 10 give
		// 6.
		float altitudeCoord = - (globalOrigin[2] - lla[2]);

		float[] geocentric = {eastCoord, northCoord, altitudeCoord};

		// Declination is evaluated at the origin for the current time, so repeated calls can
		// differ slightly over time.
		GeomagneticField field = new GeomagneticField(globalOrigin[0], globalOrigin[1], globalOrigin[2], System.currentTimeMillis());

		//check the values
		if(Float.isNaN(field.getDeclination())) {
            world[0] = geocentric[0];
            world[1] = geocentric[1];
            world[2] = geocentric[2];
			return;
		}

		// Rotates about the vertical axis by minus the declination. A declination of 0 gives c=1
		// and s=0, the identity.
		double offcc = -Math.toRadians(field.getDeclination());

		float c = (float) Math.cos(offcc);
		float s = (float) Math.sin(offcc);

		float[] geoMAGnetic = new float[]{
		    c, s, 0,
            -s, c, 0,
            0, 0, 1
        };

		M.mul33x31(geoMAGnetic, geocentric, world);

	}

	public void world2LLA(float[] worldCoordinate, float[] world_origin, float[] latlng) {
		throw new RuntimeException("Not implemented yet");
	}

	public void camera2display(int imageWidth, int imageHeight, float x, float y, float distanceMeters, float[] display) {
		// Rebuilds when the distance or resolution changes. eye2camera, run inside
		// getCamera2displayPerspectiveMatrix, updates last_imageWidth and last_imageHeight and
		// prev_camera_K.
		if (last_camera2display == null || last_distanceMeters != distanceMeters || last_imageWidth != imageWidth || imageHeight != last_imageHeight) {
			last_camera2display = new float[9];
			getCamera2displayPerspectiveMatrix(imageWidth, imageHeight, distanceMeters, last_camera2display);
			last_distanceMeters = distanceMeters;
			// Drops the inverse so display2camera re-inverts the new matrix.
			last_display2camera = null;
		}

		float[] projected = M.mul33x31(last_camera2display, new float[]{x, y, 1.0f});
		// Homogeneous divide back to 2D display coordinates.
		display[0] = projected[0] / projected[2];
		display[1] = projected[1] / projected[2];
	}

	public void camera2eye(int imageWidth, int imageHeight, float x, float y, float distanceMeters, float[] eye) {
		// A new image size rescales the intrinsics and drops both homographies, because they were
		// built from the old prev_camera_K.
		if(last_imageWidth != imageWidth || imageHeight != last_imageHeight) {
			getCameraMatrixForResolution(imageWidth, imageHeight , prev_camera_K);
			last_imageWidth = imageWidth;
			last_imageHeight = imageHeight;
			last_camera2display = null;
			last_display2camera = null;
		}

		if(distanceMeters <= 0.0f || Float.isInfinite(distanceMeters) || Float.isNaN(distanceMeters))
			distanceMeters = PARALLAX_INFINITY_DISTANCE;

		//normalize the data
		float[] xdyd = new float[4];
		// Builds the homogeneous point [x*d, y*d, d, 1]. undistortCameraPoint writes only entries
		// 0 and 1, so the depth and the 1 survive. Normalized (0.1, -0.05) at d=2 becomes (0.2,
		// -0.1, 2, 1).
		xdyd[2] = distanceMeters;
		xdyd[3] = 1;
		undistortCameraPoint(x, y, prev_camera_K, camera_D, xdyd);
		xdyd[0] = xdyd[0] * distanceMeters;
		xdyd[1] = xdyd[1] * distanceMeters;

		M.mul34x41(Rt_cam2eye, xdyd, eye);
	}

	public void display2camera(int imageWidth, int imageHeight, float x, float y, float distanceMeters, float[] world) {
		// Rebuilds the forward matrix as well, so both cached matrices stay consistent for the
		// same size and distance.
		if (last_display2camera == null || last_camera2display == null
				|| last_distanceMeters != distanceMeters || last_imageWidth != imageWidth || imageHeight != last_imageHeight) {

			last_camera2display = new float[9];
			getCamera2displayPerspectiveMatrix(imageWidth, imageHeight, distanceMeters , last_camera2display);
			last_distanceMeters = distanceMeters;
            last_display2camera = M.invert33(last_camera2display);
		}


        float[] unprojected = M.mul33x31(last_display2camera, new float[]{x, y, 1});

        world[0] = unprojected[0]/ unprojected[2];
        world[1] = unprojected[1]/ unprojected[2];

	}

	public void display2eye(float x, float y, float distance, boolean canonical, float[] world) {
        if( distance <= 0.0f || Float.isNaN(distance) || Float.isInfinite(distance)) {
            distance = PARALLAX_INFINITY_DISTANCE;
        }

        // Points lie on the eye frame's negative z axis at the given distance.
        float eye_depth = -distance;

        // Normalizes to the pixel centre. x=0 on a 640-wide OLED gives 0.5/640 ≈ 0.00078.
        float[] h31 = new float[]{
                (x + 0.5f) / OLED_res[0],
                (y + 0.5f) / OLED_res[1],
                1.0f
        };
		// The third entry stays 1 because applyPolynom writes only the first two.
		float[] unprojected = new float[]{0, 0, 1};
		if(canonical) {
			M.mul33x31(M_oled2eye, h31, world);
		} else {
			applyPolynom(h31, dist_OLED2Disp_x_coeffs, dist_OLED2Disp_y_coeffs, dist_OLED2Disp_order, unprojected);
            M.mul33x31(R_disp2eye, unprojected, world);
		}

        // Rescales the ray so its z equals eye_depth. (0.2, 0.1, 0.5) at distance 2 gives (-0.8,
        // -0.4, -2).
        world[0] = eye_depth * world[0] / world[2];
        world[1] = eye_depth * world[1] / world[2];
        world[2] = eye_depth;
	}

	public void eye2camera(float[] world, int imageWidth, int imageHeight, float[] cam) {

		// Refreshes the intrinsics for a new image size before projecting.
		if(last_imageWidth != imageWidth || imageHeight != last_imageHeight) {
			getCameraMatrixForResolution(imageWidth, imageHeight , prev_camera_K);
			last_imageWidth = imageWidth;
			last_imageHeight = imageHeight;
		}

		float[] cam_vec = new float[3];
        float[] eyeVec  = new float[]{world[0], world[1], world[2], 1};

        // The point moves into the camera frame and is divided by its z to give the normalized
        // coordinates that projectNormalVec expects.
        M.mul34x41(Rt_eye2cam, eyeVec, cam_vec);
        cam_vec[0] = cam_vec[0] / cam_vec[2];
        cam_vec[1] = cam_vec[1] / cam_vec[2];

		projectNormalVec(cam_vec, prev_camera_K, camera_D, cam);
	}

	public void eye2display(float[] world, boolean canonical, float[] projected) {
		// The canonical path applies no FOV check and always returns pixel coordinates.
		if(canonical) {
			float[] p = new float[3];
			M.mul33x31(M_eye2oled, world, p);
			// The -0.5 undoes the pixel-centre offset of display2eye. A ratio of 0.5 on a 640-wide
			// OLED gives 319.5.
			projected[0] = (p[0] / p[2]) * OLED_res[0] -0.5f;
			projected[1] = (p[1] / p[2]) * OLED_res[1] -0.5f;
		} else {
			float[] proj = new float[3];
			M.mul33x31(R_eye2disp, world, proj);

			proj[0] = proj[0] / proj[2];
			proj[1] = proj[1] / proj[2];

			// (-1, -1) is the off-screen marker for the polynomial path.
			if(Math.abs(proj[0]) > tanFov[0] || Math.abs(proj[1]) > tanFov[1]) { //outside the display field of view
				projected[0] = -1;
				projected[1] = -1;
			} else {
				//apply additional scaling:
				applyPolynom(proj, dist_Disp2OLED_x_coeffs, dist_Disp2OLED_y_coeffs, dist_Disp2OLED_order, projected);
				// Scales the normalized polynomial output to OLED pixels, with the same centre
				// offset as the canonical path.
				projected[0] = projected[0] * OLED_res[0] - 0.5f;
				projected[1] = projected[1] * OLED_res[1] - 0.5f;
			}
		}
	}

	public void eye2world(float[] eyeCoordinate, Quaternion phone_rotation, float[] worldCoordinate) {
		// Applies the rotation only, with no translation between the frames.
		phone_rotation.rotateVector(eyeCoordinate, worldCoordinate);
	}

	public void world2eye(float[] worldCoordinate, Quaternion phone_rotation, float[] eyeCoordinate) {
		// The direction is swapped around the rotation and swapped back, so phone_rotation is
		// mutated during the call and must not be shared across threads meanwhile.
		phone_rotation.swapRotationDirection();
		phone_rotation.rotateVector(worldCoordinate, eyeCoordinate);
		phone_rotation.swapRotationDirection();
	}

	public void world2openglPosition(float[] worldCoordinate, float[] opengl) {
        // Axis remap (x, y, z) to (x, z, -y). For example (1, 2, 3) becomes (1, 3, -2).
        opengl[0] = worldCoordinate[0];
        opengl[1] = worldCoordinate[2];
        opengl[2] = -worldCoordinate[1];


    }



	public void world2openglView(Quaternion phone_rotation, float[] modelviewMatrix) {
        if(modelviewMatrix.length < 16)
            throw new RuntimeException("Bad output array size");

		// Q_snesor2disp is on the right, matching getQuaternionDisplay, and the product goes
		// through the shared scratch field.
		Quaternion.mul(phone_rotation, Q_snesor2disp, scratch);

		scratch.toMat4(modelviewMatrix);
	}

	//opencv to opengl stuff:
	public void getPerspectiveMatrixFullscreen(float near, float far, float[] outputPerspectiveMatrix) {
		if(outputPerspectiveMatrix.length < 16)  {
			throw new RuntimeException("Bad input array size");
		}

		// Matrix.perspectiveM takes the vertical FOV in degrees. The aspect here is the ratio of
		// the FOV angles, so 0.6 and 0.4 rad give 1.5.
		float fov_h = (float) Math.toDegrees(disp_FOV_HV[0]);
		float fov_v = (float) Math.toDegrees(disp_FOV_HV[1]);

		float aspect = fov_h / fov_v;

		Matrix.perspectiveM(outputPerspectiveMatrix, 0, fov_v, aspect, near, far);

	}
	
	public void getDisplayDistortionApproximation(float[] dest) {
		// dest receives H_Disp2OLED_oGL passed through transpose33 and needs at least 9 entries.
		if(dest.length < 9)
			throw new RuntimeException("Bad input array size");

		M.transpose33(H_Disp2OLED_oGL, dest);
	}

	public void getCamera2displayPerspectiveMatrix(int imageWidth, int imageHeight, float distanceMeters, float[] dest) {
		// The size must be exactly 9, since the result is a 3x3 homography.
		if( dest.length != 9)
			throw new RuntimeException("Bad output array size");

		int margin_factor = 10;
		// The margin is 10% of each OLED side, rounded. A 640-wide OLED gives (int)(64.0+0.5) =
		// 64.
		int margin_x = (int) (OLED_res[0] * margin_factor / 100.0 + 0.5);
		int margin_y  = (int) (OLED_res[1]  * margin_factor / 100.0 + 0.5);

		float[] oled_displayed_coordinates = new float[]{ //source points, abstractly placed on the OLED
				margin_x, margin_y,
				OLED_res[0] - margin_x, margin_y,
				OLED_res[0] - margin_x, OLED_res[1] - margin_y,
				margin_x, OLED_res[1] - margin_y
		};

		float[] oled_camera_coordinates = new float[oled_displayed_coordinates.length]; //destination points on the camera image
		float[] camera_3D_points = new float[2];
		float[] abstractOLED_3D_point = new float[3];
		// Each of the four inset corners is placed at distanceMeters in the eye frame and
		// projected into the camera image. The calls also update the camera cache for this image
		// size.
		for(int i = 0; i < oled_camera_coordinates.length / 2; i++) {
			display2eye(oled_displayed_coordinates[2 * i], oled_displayed_coordinates[2 * i + 1], distanceMeters, false, abstractOLED_3D_point);
			eye2camera(abstractOLED_3D_point, imageWidth, imageHeight, camera_3D_points);

			oled_camera_coordinates[2 * i] = camera_3D_points[0];
			oled_camera_coordinates[2 * i + 1] = camera_3D_points[1];
		}

		// Fits the mapping from the camera-image points to the OLED points.
		M.calculatePerspective(oled_camera_coordinates, oled_displayed_coordinates, dest);
	}

	public float[] getDisplayDistortionPoly() {
        if(this.dist_Disp2OLED_x_coeffs.length != this.dist_Disp2OLED_y_coeffs.length) {
            Bug.Log("dist_Disp2OLED_x_coeffs.length != dist_Disp2OLED_y_coeffs.length");
        }
		// Layout is x coeffs, tanFov[0], y coeffs, tanFov[1]. For order 2 that is 22 floats, with
		// tanFov[0] at 10 and tanFov[1] at 21.
		float[] polyCoeff = new float[dist_Disp2OLED_x_coeffs.length + this.dist_Disp2OLED_y_coeffs.length + 2];
		System.arraycopy( dist_Disp2OLED_x_coeffs, 0, polyCoeff, 0, dist_Disp2OLED_x_coeffs.length);
		polyCoeff[dist_Disp2OLED_x_coeffs.length] = tanFov[0];
		System.arraycopy( dist_Disp2OLED_y_coeffs, 0, polyCoeff, dist_Disp2OLED_x_coeffs.length + 1, this.dist_Disp2OLED_y_coeffs.length);

		polyCoeff[polyCoeff.length -1] = tanFov[1];

		return polyCoeff;
	}

	public void getDisplayPixelSize(float[] res) {
		res[0] = OLED_res[0];
		res[1] = OLED_res[1];
	}

	public float getDisplayAspect() {
		// The cast avoids integer division. 640x400 gives 1.6.
		return OLED_res[0]/ (float) OLED_res[1];
	}

	public void getCameraDistortionCoeff(float[] out) {
		if(out.length < camera_D.length) {
			throw new RuntimeException("Bad input array size");
		}

        System.arraycopy(camera_D, 0, out, 0, camera_D.length);
	}

	public void getCameraMatrixForResolution(int imageWidth, int imageHeight, float[] camera_matrix) {
		if(camera_matrix.length < camera_K.length) {
			throw new RuntimeException("Bad input array size");
		}

		// The aspect picks the crop offsets. Values within 0.1 of 1.777 or 1.333 use the fixed
		// offsets, and any other aspect uses no crop.
		float aspect = imageWidth/(float)imageHeight;

		float[] intersect_xy = new float[]{0, 0};
		float eps = 0.1f;
		if(Math.abs(aspect - 1.777f) < eps) {
			intersect_xy = new float[]{64*3, 488};
		} else if(Math.abs(aspect - 1.333f) < eps) {
			intersect_xy = new float[]{22, 1/2f};
		}


		// Ratio of cropped sensor size to image size. A 2000x2000 camera_res and a 1000x1000 image
		// give sx=2, so K[0]=1500 becomes 750.
		float sx = (camera_res[0] - 2 * intersect_xy[0]) / imageWidth;
		float sy = (camera_res[1] - 2 * intersect_xy[1]) / imageHeight;

		camera_matrix[0] = camera_K[0] / sx;
		camera_matrix[1] = 0;
		// The principal point is shifted by the crop before scaling.
		camera_matrix[2] = (camera_K[2] - intersect_xy[0]) / sx;
		camera_matrix[3] = 0;
		camera_matrix[4] = camera_K[4] / sy;
		camera_matrix[5] = (camera_K[5] - intersect_xy[1]) / sy;
		camera_matrix[6] = 0;
		camera_matrix[7] = 0;
		camera_matrix[8] = 1;
	}

	public Quaternion getQuaternionDisplay(Quaternion quaternion) {
		// The input quaternion is on the left and Q_snesor2disp on the right, as in
		// world2openglView.
		return quaternion.mul(Q_snesor2disp);
	}

	public String getGlobalParamsData() {
		return global_params_data;
	}
}

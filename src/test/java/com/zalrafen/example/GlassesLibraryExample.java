package com.zalrafen.example;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalrafen.base.ControllersHandlerReceiver;
import com.zalrafen.base.EvsFullScreenBaseActivity;
import com.zalrafen.utilities.EvsCalibration;
import com.zalrafen.utilities.Quaternion;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Example of the glasses-side library (com.zalrafen.base, com.zalrafen.utilities) as a glasses app
 * uses it: a full-screen activity that takes the controller's gestures, and the display and camera
 * calibration, built from a calibration file, mapping a camera point to the display and back, and
 * a point in front of the eye turned with the head. It prints what it computed.
 * Run: mvn -q -B test -Dtest=GlassesLibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesLibraryExample {

    /** A glasses screen that notes the controller gestures it gets while it has the focus. */
    public static class GestureActivity extends EvsFullScreenBaseActivity {
        /**
         * Filled from broadcasts on the main looper, so it is read only after the looper is idled.
         */
        public final List<String> gestures = new ArrayList<>();

        @Override
        public void onTap() {
            gestures.add("tap");
        }

        @Override
        public void onForward() {
            gestures.add("forward");
        }
    }

    /** A calibration file as the glasses keep one: 640x400 display, 1600x1000 camera, order 1 polynomials. */
    public static String calibrationJson() throws Exception {
        // The version comes from the library constant, so the file tracks the library's current
        // value.
        return new JSONObject().put("version", EvsCalibration.calibFileVersion)
                .put("camera_res", new JSONArray("[1600,1000]"))
                .put("camera_K", new JSONArray("[1100,0,800,0,1100,500,0,0,1]"))
                .put("camera_D", new JSONArray("[-0.05,0.01,0,0,0]"))
                .put("R_eye2disp", new JSONArray("[1,0,0,0,1,0,0,0,1]"))
                .put("H_OLED2Disp_oCV", new JSONArray("[1,0,0,0,1,0,0,0,1]"))
                .put("H_Disp2OLED_oGL", new JSONArray("[1,0,0,0,1,0,0,0,1]"))
                .put("OLED_res", new JSONArray("[640,400]"))
                .put("R_cam2eye", new JSONArray("[1,0,0,0,1,0,0,0,1]"))
                .put("t_cam2eye", new JSONArray("[0.03,0.02,0]"))
                .put("disp_FOV_HV", new JSONArray("[0.35,0.22]"))
                // OLED (0..1) to the display's tangent plane and back: terms 1, y, x, then offsets and scales
                .put("dist_OLED2Disp_order", new JSONArray("[1,1]"))
                .put("dist_OLED2Disp_x_coeffs", new JSONArray("[0,0,0.35,0.5,0,1,0]"))
                .put("dist_OLED2Disp_y_coeffs", new JSONArray("[0,0.22,0,0,0.5,0,1]"))
                .put("dist_Disp2OLED_order", new JSONArray("[1,1]"))
                .put("dist_Disp2OLED_x_coeffs", new JSONArray("[0.5,0,2.857143,0,0,1,0]"))
                .put("dist_Disp2OLED_y_coeffs", new JSONArray("[0.5,4.545455,0,0,0,0,1]"))
                .toString();
    }

    @Test
    public void example() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // the controller: the system sends each gesture with the id of the screen in focus
        GestureActivity screen = Robolectric.buildActivity(GestureActivity.class).setup().get();
        // package/class of the activity; the assertion below expects only broadcasts with this id
        // to reach it.
        String focus = app.getPackageName() + "/" + GestureActivity.class.getName();
        for (String gesture : new String[]{ControllersHandlerReceiver.EVENT_TAP, ControllersHandlerReceiver.EVENT_FORWARD}) {
            app.sendBroadcast(new Intent(ControllersHandlerReceiver.ACTION_CONTROLLER_EVENT)
                    .putExtra(ControllersHandlerReceiver.EXTRA_ID, focus)
                    .putExtra(ControllersHandlerReceiver.EXTRA_EVENT, gesture), ControllersHandlerReceiver.PERMISSION_SYSTEM);
        }
        // Addressed to another screen; it must not show up in the gesture list.
        app.sendBroadcast(new Intent(ControllersHandlerReceiver.ACTION_CONTROLLER_EVENT)
                .putExtra(ControllersHandlerReceiver.EXTRA_ID, "other.app/Screen")
                .putExtra(ControllersHandlerReceiver.EXTRA_EVENT, ControllersHandlerReceiver.EVENT_TAP), ControllersHandlerReceiver.PERMISSION_SYSTEM);
        // Broadcasts are delivered on the main looper, so nothing arrives until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Controller gestures received: " + screen.gestures);
        assertEquals(Arrays.asList("tap", "forward"), screen.gestures);

        // the calibration, from the file the example writes
        File file = new File(app.getFilesDir(), "global_calibration.json");
        // Written before the calibration is built, which reads it from this path.
        Files.write(file.toPath(), calibrationJson().getBytes(StandardCharsets.UTF_8));
        EvsCalibration calibration = new EvsCalibration(EvsCalibration.getCalibSysFs(file.getPath()));

        float[] display = new float[2];
        float[] camera = new float[2];
        // 1600x1000 is the camera resolution from the file; 5 is the distance in metres, as the
        // printed text says.
        calibration.camera2display(1600, 1000, 900, 560, 5, display);
        calibration.display2camera(1600, 1000, display[0], display[1], 5, camera);
        System.out.printf("Camera point (900, 560) at 5 m is on the display at (%.1f, %.1f), and maps back to (%.1f, %.1f)%n",
                display[0], display[1], camera[0], camera[1]);
        // A round trip within half a pixel shows the two directions agree.
        assertArrayEquals(new float[]{900, 560}, camera, 0.5f);

        // the display centre 5 m ahead, seen from the eye, with the head turned 30 degrees to the left
        float[] eye = new float[3];
        float[] world = new float[3];
        float[] eyeAgain = new float[3];
        // (320, 200) is the centre of the 640x400 display.
        calibration.display2eye(320, 200, 5, false, eye);
        Quaternion head = Quaternion.fromRotationVector((float) Math.toRadians(30), 0, 1, 0);
        calibration.eye2world(eye, head, world);
        calibration.world2eye(world, head, eyeAgain);
        System.out.printf("Display centre: eye (%.2f, %.2f, %.2f) m, world with the head turned (%.2f, %.2f, %.2f) m, back to the eye (%.2f, %.2f, %.2f) m%n",
                eye[0], eye[1], eye[2], world[0], world[1], world[2], eyeAgain[0], eyeAgain[1], eyeAgain[2]);
        // A rotation keeps length, so the world point stays 5 m from the eye within 5 cm.
        assertEquals(5, Math.sqrt(world[0] * world[0] + world[1] * world[1] + world[2] * world[2]), 0.05);
        // world2eye with the same head pose undoes eye2world.
        assertArrayEquals(eye, eyeAgain, 1e-4f);
    }
}

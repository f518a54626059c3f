/*
 * Checks four rules under Robolectric. The phone log trims its folder to the newest files when it
 * starts. The profile manager can start while signed in before any profile is cached. The
 * calibration's conversions between display, eye and camera round-trip, and they carry no state
 * from an earlier call with another distance or image size. Each calibration test compares a
 * reused object with a fresh one built from the same example JSON, so any state left by earlier
 * calls shows up as a difference.
 */
package com.zalrafen.phone.ride;

import android.app.Application;

import com.zalrafen.example.GlassesLibraryExample;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.utilities.EvsCalibration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules the profile, bug report and glasses-library jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsRulesTest {

    @Test
    public void phoneLogKeepsTheNewestFilesWhenItStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stops the running log first so that it writes nothing into the folder while the folder
        // is emptied and refilled.
        PhoneLog.getInstance().stop();
        File dir = new File(FileUtils.getLogsDir(app));
        for (File old : dir.listFiles()) {
            old.delete();
        }
        // Makes twelve empty files named by time, 1000 to 12000 in steps of 1000. The asserts
        // below expect 1000 to 3000 to go and 4000 to 12000 to stay, leaving MAX_FILES_COUNT - 1
        // files.
        for (long t = 1000; t <= 12000; t += 1000) {
            new File(dir, "logcat_" + t + ".txt").createNewFile();
        }
        // Clearing the singleton makes init build a new log, as a new process would, so the trim
        // on start runs again.
        PhoneLog.instance = null;
        PhoneLog.init(app);
        // The trim finishes off the test thread, so the count is polled up to 50 times, 100 ms
        // apart (five seconds at most).
        for (int i = 0; i < 50 && dir.list().length > PhoneLog.MAX_FILES_COUNT - 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(PhoneLog.MAX_FILES_COUNT - 1, dir.list().length);
        assertFalse(new File(dir, "logcat_3000.txt").exists());
        assertTrue(new File(dir, "logcat_4000.txt").exists() && new File(dir, "logcat_12000.txt").exists());
    }

    @Test
    public void profileManagerStartsWithTokensBeforeTheProfileIsCached() {
        // signed in, and the profile not fetched yet (none from an earlier test either)
        ZalrafenApi.setUserData(null);
        // With tokens saved and no user data, isLoggedIn must still hold after init, even though
        // no profile has been fetched.
        ZalrafenApi.saveTokens(RuntimeEnvironment.getApplication(), "access", "refresh");
        ManagerFactory.profileManager.init(RuntimeEnvironment.getApplication());
        assertTrue(ZalrafenApi.isLoggedIn(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void calibrationMapsItsDisplaySamplePointsExactly() throws Exception {
        EvsCalibration calibration = new EvsCalibration(GlassesLibraryExample.calibrationJson());
        // the display point 10 % in from the bottom right corner, through the eye to the camera
        float[] corner = {640 - 64, 400 - 40};
        float[] eye = new float[3];
        float[] camera = new float[2];
        calibration.display2eye(corner[0], corner[1], 5, false, eye);
        calibration.eye2camera(eye, 1600, 1000, camera);
        float[] display = new float[2];
        // Maps the camera point back with the same 1600 by 1000 image and distance 5, which must
        // land on the starting point within 0.01.
        calibration.camera2display(1600, 1000, camera[0], camera[1], 5, display);
        assertArrayEquals(corner, display, 0.01f);
    }

    @Test
    public void displayToCameraFollowsTheDistanceCameraToDisplayLastBuilt() throws Exception {
        EvsCalibration calibration = new EvsCalibration(GlassesLibraryExample.calibrationJson());
        float[] camera = new float[2];
        float[] display = new float[2];
        // The first call at distance 4 and the camera2display call at 12 come before the call
        // under test, which then asks again at distance 12.
        calibration.display2camera(1600, 1000, 320, 200, 4, camera);
        calibration.camera2display(1600, 1000, 900, 560, 12, display);
        calibration.display2camera(1600, 1000, 320, 200, 12, camera);
        float[] fresh = new float[2];
        // A new object with no earlier calls gives the reference answer for distance 12.
        new EvsCalibration(GlassesLibraryExample.calibrationJson()).display2camera(1600, 1000, 320, 200, 12, fresh);
        assertArrayEquals(fresh, camera, 0.01f);
    }

    @Test
    public void cameraToDisplayFollowsTheImageSizeOfEachCall() throws Exception {
        EvsCalibration calibration = new EvsCalibration(GlassesLibraryExample.calibrationJson());
        float[] display = new float[2];
        // Runs a first conversion at 1600 by 1000, then camera2eye and camera2display at 800 by
        // 500, so the last call must not reuse the first call's image size.
        calibration.camera2display(1600, 1000, 900, 560, 5, display);
        calibration.camera2eye(800, 500, 300, 200, 5, new float[3]);
        calibration.camera2display(800, 500, 300, 200, 5, display);
        float[] fresh = new float[2];
        new EvsCalibration(GlassesLibraryExample.calibrationJson()).camera2display(800, 500, 300, 200, 5, fresh);
        assertArrayEquals(fresh, display, 0.01f);
    }
}

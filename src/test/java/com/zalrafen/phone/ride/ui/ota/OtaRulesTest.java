/*
 * Checks the rules behind the firmware update: parsing and comparing glasses versions, the
 * minimum-build table of the update-flow capability, and the wizard's page choices and
 * disconnected overlay. Tests set glasses information directly on the static glasses manager and,
 * where needed, open the OtaFragment in a SingleFragmentActivity via openWizard. Because those
 * managers are static and outlive each test, tearDown closes the screen and clears the stored
 * glasses information, version and update state, so no test inherits another's glasses.
 */
package com.zalrafen.phone.ride.ui.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.zalrafen.phone.ride.AppStart;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.GlassesTestSupport;
import com.zalrafen.phone.ride.data.GlassesVersion;
import com.zalrafen.phone.ride.fragments.OtaFragment;
import com.zalrafen.phone.ride.managers.BaseManager;
import com.zalrafen.phone.ride.managers.CapabilitiesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.capabilities.OtaFlowCapability;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.shared.events.fromGlasses.OtaState;
import com.zalrafen.shared.events.fromGlasses.SystemInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules the firmware update rests on: version comparison, the capability check that picks the
 * update flow, and the wizard's branches (old firmware, resuming where the update is, the
 * disconnected overlay).
 */
@RunWith(RobolectricTestRunner.class)
public class OtaRulesTest {
    /**
     * Set only by openWizard, so tearDown can close the wizard screen when a test opened one.
     */
    ActivityController<SingleFragmentActivity> screen;

    /**
     * The managers outlive the test (static): the wizard's pages stop listening, the glasses are
     * forgotten.
     */
    @After
    public void tearDown() {
        // Null when the test never opened the wizard.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        GlassesManager glassesManager = (GlassesManager) ManagerFactory.glassesManager;
        glassesManager.glassesInformation = null;
        glassesManager.glassesVersion = null;
        glassesManager.otaState = null;
    }

    static GlassesVersion version(String text) {
        return new GlassesVersion(null, text);
    }

    @Test
    public void versionsCompareWithinTheirProductAndKeyset() {
        // The text is read as major.minor.patch, then the channel, then the build after the last
        // dot: here 0, 2, 1 and build 1100 on the release channel.
        GlassesVersion current = version("0.2.1-release.1100");
        assertArrayEquals(new int[]{0, 2, 1}, current.getVersionBits());
        assertEquals(1100, current.getBuild());
        assertTrue(current.isRelease());
        assertFalse(version("0.2.1-debug.7").isRelease());

        assertTrue(version("0.2.1-release.1200").isGreaterThan(current));
        assertFalse(current.isGreaterThan(version("0.2.1-release.1200")));
        // Comparison is "at least": an equal build counts as greater.
        assertTrue("an equal build counts", current.isGreaterThan(version("0.2.1-release.1100")));
        assertTrue("a higher major wins over the build", version("1.2.1-release.1").isGreaterThan(current));
        // A different version triple (0.2.0 against 0.2.1) is not compared by build, so even build
        // 9000 is not greater.
        assertFalse("another keyset does not compare", version("0.2.0-release.9000").isGreaterThan(current));
        assertFalse("an unreadable version is not greater", version("unknown").isGreaterThan(current));
    }

    @Test
    public void updateFlowCapabilityFollowsTheMinimumBuildOfItsEntry() {
        // The capability's entries set a minimum build per version: 10 for 0.2.1 and 664 for
        // 0.2.0. A version with no entry, such as 0.3.1, is unsupported whatever its build.
        OtaFlowCapability capability = new OtaFlowCapability();
        assertTrue(capability.isSupported(version("0.2.1-release.10")));
        assertFalse(capability.isSupported(version("0.2.1-release.9")));
        assertTrue(capability.isSupported(version("0.2.0-release.664")));
        assertFalse(capability.isSupported(version("0.2.0-release.663")));
        assertFalse("no entry for another product", capability.isSupported(version("0.3.1-release.5000")));
        // No glasses information is set at this point, and the manager then reports the capability
        // as supported.
        assertTrue("unknown glasses are given the benefit", ManagerFactory.capabilitiesManager.isCapabilitySupported(capability));
    }

    @Test
    public void aCapabilityCheckIsAnsweredAfterAnotherManagerClosed() throws Exception {
        // the app's close destroys a manager that shares the background thread the check runs on
        ((BaseManager) ManagerFactory.accountManager).destroy();
        openWizard();
        // Build 5 is below the minimum of 10 for 0.2.1, so the only expected answer is false.
        glassesWithVersion("0.2.1-release.5");
        List<Boolean> answers = new ArrayList<>();
        CapabilitiesManager.CapabilityListener<OtaFlowCapability> listener = new CapabilitiesManager.CapabilityListener<OtaFlowCapability>() {
            @Override
            public void capabilitySupported(OtaFlowCapability capability) {
                answers.add(true);
            }

            @Override
            public void capabilityNotSupported(OtaFlowCapability capability) {
                answers.add(false);
            }

            @Override
            public Class<OtaFlowCapability> getCapabilityClass() {
                return OtaFlowCapability.class;
            }
        };
        ManagerFactory.capabilitiesManager.addListener(listener);
        // Requires exactly one answer, false, within 3000; a missing or repeated answer fails.
        assertTrue(GlassesTestSupport.settleUntil(() -> answers.equals(Collections.singletonList(false)), 3000));
        // Removed because the capabilities manager is static and would keep the listener into
        // other tests.
        ManagerFactory.capabilitiesManager.removeListener(listener);
    }

    static void glassesWithVersion(String version) {
        SystemInformation information = new SystemInformation();
        information.version = version;
        information.hardwareType = "raptorplus";
        ManagerFactory.glassesManager.setGlassesInformation(information);
    }

    ActivityController<SingleFragmentActivity> openWizard() throws Exception {
        // The content providers must be in place before the fragment starts querying them.
        AppStart.installContentProviders(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleFragmentActivity.class)
                .putExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG, OtaFragment.TAG);
        screen = Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup();
        // The condition is never true, so this is a fixed wait of 500 that lets the wizard finish
        // building its pages.
        GlassesTestSupport.settleUntil(() -> false, 500);
        return screen;
    }

    static OtaWizard wizard(ActivityController<SingleFragmentActivity> screen) {
        // The OtaFragment is looked up by the container id, not by tag.
        return ((OtaFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.contentView)).wizard;
    }

    @Test
    public void oldFirmwareContinuesOnTheGlassesUntilTheyComeBackUpdated() throws Exception {
        glassesWithVersion("0.2.1-release.5");
        OtaWizard wizard = wizard(openWizard());
        // For firmware below the flow's minimum build, the wizard has no download page, so the
        // index is -1.
        assertEquals(-1, wizard.getPageIndex(DownloadUpdatePage.class));
        wizard.moveToPage(wizard.getPageIndex(ContinueOtaOnRaptorPage.class), false);
        ContinueOtaOnRaptorPage page = (ContinueOtaOnRaptorPage) wizard.getCurrentPage();

        // while the glasses update themselves the link keeps failing; then they are back, updated
        page.deviceConnectionKeepFailing(6);
        page.StatusChanged(AndroidBtRfClientChannel.eConnectionStatus.Connected, "Zalrafen_StandIn");
        // Reconnecting with the same old version must not end the wizard.
        assertFalse(screen.get().isFinishing());
        glassesWithVersion("0.2.1-release.1200");
        page.StatusChanged(AndroidBtRfClientChannel.eConnectionStatus.Connected, "Zalrafen_StandIn");
        // Reconnecting with build 1200, above the minimum, finishes the wizard's activity.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void wizardOpensWhereTheUpdateIsAndCoversItWhenTheGlassesDrop() throws Exception {
        glassesWithVersion("0.2.1-release.1100");
        OtaState state = new OtaState();
        state.serviceState = OtaState.ServiceState.READY_TO_INSTALL;
        // Set before the wizard opens, so it starts on the page that matches this stage of the
        // update.
        ManagerFactory.glassesManager.setOtaState(state);
        OtaWizard wizard = wizard(openWizard());
        assertTrue(wizard.getCurrentPage() instanceof ReadyToInstallUpdatePage);

        wizard.StatusChanged(AndroidBtRfClientChannel.eConnectionStatus.Disconnected, "");
        assertTrue(GlassesTestSupport.settleUntil(() -> wizard.raptorDisconnectedLayout.getVisibility() == View.VISIBLE, 3000));
        wizard.StatusChanged(AndroidBtRfClientChannel.eConnectionStatus.Connected, "");
        assertTrue(GlassesTestSupport.settleUntil(() -> wizard.raptorDisconnectedLayout.getVisibility() == View.GONE, 3000));

        // on the install page a drop is expected: no overlay
        wizard.moveToPage(wizard.getPageIndex(InstallingUpdatePage.class), false);
        // The page must be resumed before the disconnect, so the install page's own rule decides
        // the overlay.
        assertTrue(wizard.getCurrentPage().isResumed());
        wizard.StatusChanged(AndroidBtRfClientChannel.eConnectionStatus.Disconnected, "");
        // A fixed wait of 500, long enough for the overlay to appear if it were going to.
        GlassesTestSupport.settleUntil(() -> false, 500);
        assertEquals(View.GONE, wizard.raptorDisconnectedLayout.getVisibility());
    }
}

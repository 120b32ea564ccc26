/*
 * Robolectric tests of MainActivity against a SettingsServer on a free loopback port, which
 * answers the settings fetch and the sign-in and expiry queries. Each test opens the activity
 * through the app's launcher intent. Every controller is recorded so close() can destroy whatever
 * is still alive and then stop the server. freshSettings seeds profile 1 with a current fetch
 * stamp so no fetch is needed, and signIn also grants the phone permission and prior VPN consent.
 * Answers arrive on Volley and server threads, so waitFor alternates advancing the paused main
 * looper with short real sleeps until the screen shows what is expected.
 */
package ai.star.vpn

import android.Manifest
import android.app.Activity
import android.app.backup.BackupManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.ServiceState
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService
import server.SettingsServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Port 0 lets the system pick a free port, and the constructor already starts serving. JUnit
     * makes a new test instance for each test, so each test gets its own server.
     */
    private val server = SettingsServer(0)
    /**
     * Profiles point here for sign-in and expiry; /auth looks users up in users.txt.
     */
    private val authUrl = "http://localhost:${server.port}/auth"
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun pointAtServer() {
        // This must be set before any activity opens, because the settings fetch reads the
        // property when it is started.
        System.setProperty("remoteConfig.url", "http://localhost:${server.port}/config")
        // A non-null prepare result means VPN consent is still missing, so starting the VPN has to
        // launch the consent activity; signIn clears it to mean consent is already held.
        ShadowVpnService.setPrepareResult(Intent())
    }

    @After
    fun close() {
        // Activities a test already destroyed itself are skipped, so their teardown does not run a
        // second time.
        controllers.forEach { if (!it.get().isDestroyed) it.destroy() }
        server.stop()
    }

    private fun launch(): ActivityController<MainActivity> {
        val intent = App.instance.packageManager.getLaunchIntentForPackage(App.instance.packageName)
        // Only builds the activity, without creating it, so a test can choose how far to drive its
        // lifecycle.
        return Robolectric.buildActivity(MainActivity::class.java, intent).also { controllers += it }
    }

    /**
     * setup() drives create, start, resume and visible, leaving the activity on screen with the
     * main looper idled.
     */
    private fun open() = launch().setup().get()

    /** Settings fetched less than 300 s ago, so opening and Connect need no fetch. */
    private fun freshSettings(url: String = authUrl, host: String = "") {
        // The host is empty by default, and VpnServiceStandIn then moves to Stopped instead of
        // Connected.
        ProfileManager.updateProfile(Profile(id = 1, authUrl = url, expireUrl = url, host = host))
        // The stamp is in seconds, not milliseconds; the fetch test writes 0 instead to force the
        // next Connect to fetch again.
        AppPreferences.getDefault().putLong("configUpdatedTime", System.currentTimeMillis() / 1000)
        // Makes profile 1 the one that service states and traffic reports read.
        Core.switchProfile(1L)
    }

    private fun waitFor(condition: () -> Boolean) {
        // Each round advances fake time by 100 ms, which runs posted and delayed callbacks such as
        // the traffic report, then sleeps 25 ms of real time for network threads. After 200 rounds
        // (about 5 s of real sleep), the test fails.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not met in time")
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The !! fails the test if the view has no background tint; defaultColor is the tint for the
     * plain state.
     */
    private fun Activity.tint(id: Int) = findViewById<TextView>(id).backgroundTintList!!.defaultColor
    private fun color(id: Int) = App.instance.getColor(id)
    /**
     * The click runs synchronously, but network answers come later, so callers wait afterwards.
     */
    private fun MainActivity.press() = findViewById<Button>(R.id.btnConnect).performClick()

    /**
     * With the permission granted and consent held, a press goes straight to the sign-in request;
     * the caller waits for the outcome.
     */
    private fun signIn(username: String): MainActivity {
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        ShadowVpnService.setPrepareResult(null)
        freshSettings()
        return open().apply {
            findViewById<EditText>(R.id.edUsername).setText(username)
            press()
        }
    }

    @Test
    fun opensWithSavedUsernameEtisalatAndTheServiceState() {
        AppPreferences.getDefault().putString("LoginUsername", "alice")
        // A host lets VpnServiceStandIn reach Connected rather than Stopped.
        freshSettings(host = "localhost")
        Core.startService()
        // The service posts its state changes to the main looper, so idling here applies
        // Connecting and then Connected before the activity binds.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = open()
        for (id in listOf(R.id.edUsername, R.id.tweak, R.id.btnConnect, R.id.txtStatus, R.id.tvExpired, R.id.rxTotal, R.id.txTotal)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        assertEquals("alice", activity.text(R.id.edUsername))
        // Profile 1 has no network saved, so opening is expected to check Etisalat and write it
        // into the profile.
        assertTrue(activity.findViewById<RadioButton>(R.id.radioEtisalat).isChecked)
        assertEquals(color(R.color.green), activity.tint(R.id.radioEtisalat))
        assertEquals(color(R.color.gray), activity.tint(R.id.radioDU))
        assertEquals("Etisalat", ProfileManager.getProfile(1L)!!.network)
        assertEquals("Connected", activity.text(R.id.txtStatus))
        assertEquals("Disconnect", activity.text(R.id.btnConnect))
    }

    @Test
    fun fetchesRemoteSettingsIntoProfileOrSaysItCouldNot() {
        // Only create() is run, so the fetch started at creation can be seen while still in
        // progress.
        val activity = launch().create().get()
        assertEquals("Fetching VPN Settings...", activity.text(R.id.txtStatus))
        waitFor { activity.text(R.id.txtStatus) == "VPN Setting Fetched!" }
        val profile = ProfileManager.getProfile(1L)!!
        // These values come from settings.properties on the server. authUrl equals this test's URL
        // because /config builds authURL from the request's Host header.
        assertEquals(8388, profile.remotePort)
        assertEquals("change-me", profile.password)
        assertEquals("chacha20-ietf-poly1305", profile.method)
        assertEquals(authUrl, profile.authUrl)
        assertEquals(authUrl, profile.expireUrl)
        assertEquals("2027-12-31", profile.expireDate)
        assertFalse(profile.ipv6)
        assertFalse(profile.udpRelayDisabled)
        assertEquals("Star VPN", profile.name)

        // With the server stopped and the stamp zeroed, Connect must fetch again, fail, and leave
        // the button at Connect; the permission is granted so that check passes.
        server.stop()
        AppPreferences.getDefault().putLong("configUpdatedTime", 0L)
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        activity.findViewById<EditText>(R.id.edUsername).setText("alice")
        activity.press()
        waitFor { activity.text(R.id.txtStatus) == "Could not take the remote config" }
        assertEquals("Connect", activity.text(R.id.btnConnect))
    }

    @Test
    fun choosingANetworkSavesItAndSwapsTheTints() {
        val activity = open()
        // Setting isChecked fires the change listener synchronously, so the profile and tints can
        // be checked at once.
        activity.findViewById<RadioButton>(R.id.radioDU).isChecked = true
        assertEquals("DU", ProfileManager.getProfile(1L)!!.network)
        assertEquals(color(R.color.gray), activity.tint(R.id.radioEtisalat))
        assertEquals(color(R.color.green), activity.tint(R.id.radioDU))
        activity.findViewById<RadioButton>(R.id.radioEtisalat).isChecked = true
        assertEquals("Etisalat", ProfileManager.getProfile(1L)!!.network)
        assertEquals(color(R.color.green), activity.tint(R.id.radioEtisalat))
        assertEquals(color(R.color.gray), activity.tint(R.id.radioDU))

        waitFor { activity.text(R.id.txtStatus) == "VPN Setting Fetched!" }
        // Once the fetch has filled the profile, a later network switch must keep the fetched
        // authUrl.
        activity.findViewById<RadioButton>(R.id.radioDU).isChecked = true
        assertEquals(authUrl, ProfileManager.getProfile(1L)!!.authUrl)
    }

    @Test
    fun connectChecksNetworkUsernameAndPhonePermissionBeforeSigningIn() {
        freshSettings()
        val activity = open()
        val connectivity = App.instance.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        // Null capabilities for the active network count as no network; the saved ones are put
        // back afterwards so later presses get past this check.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        activity.press()
        assertEquals("Network is not available, please check!", activity.text(R.id.txtStatus))
        assertEquals("Connect", activity.text(R.id.btnConnect))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        activity.press()
        assertEquals("Please enter username", activity.text(R.id.txtStatus))

        activity.findViewById<EditText>(R.id.edUsername).setText("alice")
        // Without READ_PHONE_STATE, the press saves the username and requests the permission
        // directly, without a rationale dialog, and the button stays at Connect.
        activity.press()
        val direct = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_PHONE_STATE, direct.requestedPermissions.single())
        assertEquals("alice", AppPreferences.getDefault().getString("LoginUsername", ""))
        assertEquals("Connect", activity.text(R.id.btnConnect))
        // A denial makes the activity fall back to the UUID kept in AppPreferences as the device
        // id.
        activity.onRequestPermissionsResult(direct.requestCode, direct.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Could not take device id, login with UUID", activity.text(R.id.txtStatus))
        // The next press signs in with that UUID and does not ask again, since the last permission
        // request is still the first one.
        activity.press()
        // The host changing to the server given by /auth marks a finished sign-in.
        waitFor { ProfileManager.getProfile(1L)!!.host == "localhost" }
        assertEquals(AppPreferences.getDefault().getString("UUID", ""), ProfileManager.getProfile(1L)!!.imei)
        assertEquals(direct, shadowOf(activity).lastRequestedPermission)

        controllers.single().destroy()
        freshSettings()
        val again = open()
        // When a rationale should be shown, the press opens a dialog first, and its positive
        // button leads to the permission request.
        shadowOf(again.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
        again.press()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(again).lastRequestedPermission
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions.single())
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The permission is granted both in the shadow and through the callback, so this sign-in
        // uses a device id other than the UUID.
        again.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        again.press()
        waitFor { ProfileManager.getProfile(1L)!!.host == "localhost" }
        assertEquals("alice", ProfileManager.getProfile(1L)!!.username)
        assertNotEquals(AppPreferences.getDefault().getString("UUID", ""), ProfileManager.getProfile(1L)!!.imei)
    }

    @Test
    fun aCorrectAnswerStartsTheServiceOtherAnswersAreShown() {
        // alice signs in, the service connects, and a second press disconnects.
        val activity = signIn("alice")
        waitFor { activity.text(R.id.btnConnect) == "Disconnect" }
        assertEquals("localhost", ProfileManager.getProfile(1L)!!.host)
        assertEquals("Connected", activity.text(R.id.txtStatus))
        activity.press()
        waitFor { activity.text(R.id.btnConnect) == "Connect" }

        activity.findViewById<EditText>(R.id.edUsername).setText("bob")
        // /auth answers bob with "Account expired", and the activity shows that text as its
        // status.
        activity.press()
        waitFor { activity.text(R.id.txtStatus) == "Account expired" }
        assertEquals("Connect", activity.text(R.id.btnConnect))

        // Port 1 normally refuses connections, so the sign-in request fails and the button must go
        // back to Connect.
        freshSettings(url = "http://localhost:1/auth")
        activity.press()
        waitFor { activity.text(R.id.btnConnect) == "Connect" }
    }

    @Test
    fun afterACorrectAnswerTheExpiryDateIsShown() {
        val activity = signIn("alice")
        // expireUrl also points at /auth, and a query with only a username is answered with that
        // user's bare expiry date.
        waitFor { activity.text(R.id.tvExpired) == "Expire Date : 2099-12-31" }
    }

    @Test
    fun theScreenFollowsTheServiceState() {
        val activity = open()
        // The callback is called directly, as the connection would call it; the message is shown
        // through vpn_error and the button turns gray while connecting.
        activity.stateChanged(ServiceState.Connecting, null, "no route")
        assertEquals(activity.getString(R.string.vpn_error, "no route"), activity.text(R.id.txtStatus))
        assertEquals("Connecting...", activity.text(R.id.btnConnect))
        assertEquals(color(R.color.gray), activity.tint(R.id.btnConnect))

        freshSettings(host = "localhost")
        Core.startService()
        waitFor { activity.text(R.id.txtStatus) == "Connected" }
        assertEquals("Disconnect", activity.text(R.id.btnConnect))
        assertEquals(color(R.color.colorblue), activity.tint(R.id.btnConnect))
        // While connected, the username and network choices are locked.
        assertFalse(activity.findViewById<EditText>(R.id.edUsername).isEnabled)
        assertFalse(activity.findViewById<RadioButton>(R.id.radioDU).isEnabled)

        Core.stopService()
        waitFor { activity.text(R.id.txtStatus) == "Disconnected" }
        assertEquals("Connect", activity.text(R.id.btnConnect))
        assertEquals(color(R.color.red), activity.tint(R.id.btnConnect))
        assertTrue(activity.findViewById<EditText>(R.id.edUsername).isEnabled)
        // Reaching Disconnected clears the traffic text.
        assertEquals("", activity.text(R.id.rxTotal))
    }

    @Test
    fun refusedVpnConsentIsShown() {
        val activity = open()
        activity.startVpn()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // The consent intent comes from the prepare result set in pointAtServer; a cancelled
        // result must show vpn_permission_denied.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.vpn_permission_denied), activity.text(R.id.txtStatus))
    }

    @Test
    fun disconnectStopsTheService() {
        freshSettings(host = "localhost")
        Core.startService()
        val activity = open()
        assertEquals("Disconnect", activity.text(R.id.btnConnect))
        activity.press()
        waitFor { activity.text(R.id.txtStatus) == "Disconnected" }
        // The service state is kept as an Int ordinal, so ordinals are compared.
        assertEquals(ServiceState.Stopped.ordinal, Core.service.state)
        assertEquals("Connect", activity.text(R.id.btnConnect))
    }

    @Test
    fun trafficIsReportedOnlyWhileVisible() {
        freshSettings()
        val activity = open()
        val controller = controllers.single()
        // The traffic report runs on the bandwidth timeout once the activity is resumed; the
        // service's totals stay zero.
        waitFor { activity.text(R.id.rxTotal).isNotEmpty() }
        assertEquals("Download:\n0 B↓", activity.text(R.id.rxTotal))
        assertEquals("Upload:\n0 B↑", activity.text(R.id.txTotal))
        // After pause and stop, 2 s of fake time passes and the cleared text stays empty, which
        // shows the repeating report was cancelled.
        controller.pause().stop()
        activity.findViewById<TextView>(R.id.rxTotal).text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("", activity.text(R.id.rxTotal))
    }

    @Test
    fun ctrlGStartsTheVpnAndCtrlTDoesNothing() {
        freshSettings(host = "localhost")
        val activity = open()
        // The arguments are downTime, eventTime, action, keycode, repeat and metaState;
        // META_CTRL_ON makes these Ctrl shortcuts.
        val ctrl = { key: Int -> KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, KeyEvent.META_CTRL_ON) }
        // Ctrl+T is consumed (it returns true) but starts nothing.
        assertTrue(activity.onKeyShortcut(KeyEvent.KEYCODE_T, ctrl(KeyEvent.KEYCODE_T)))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Ctrl+G asks for VPN consent, and the service connects once the consent result is OK.
        assertTrue(activity.onKeyShortcut(KeyEvent.KEYCODE_G, ctrl(KeyEvent.KEYCODE_G)))
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        waitFor { activity.text(R.id.txtStatus) == "Connected" }
    }

    @Test
    fun backMovesTheAppToTheBackground() {
        val activity = open()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Back moves the task to the background instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aServiceModeChangeOrABinderDeathRebindsTheScreen() {
        freshSettings()
        val activity = open()
        Core.startService()
        // With no host, the started service ends in Stopped, shown as Disconnected.
        waitFor { activity.text(R.id.txtStatus) == "Disconnected" }
        activity.stateChanged(ServiceState.Connecting, null, null)
        // putString calls the registered change listeners synchronously, so the activity is
        // expected to rebind and replace the faked Connecting with the service's real state.
        DataStore.publicStore.putString("serviceMode", "vpn")
        waitFor { activity.text(R.id.btnConnect) == "Connect" }
        activity.stateChanged(ServiceState.Connecting, null, null)
        // A binder death must also lead to a rebind that shows the real state.
        activity.onBinderDied()
        waitFor { activity.text(R.id.btnConnect) == "Connect" }
    }

    @Test
    fun aSecondInstanceDoesNotSetUp() {
        open()
        val second = open()
        // SingleInstanceActivity finishes the second activity before its layout is set, so it has
        // no Connect button.
        assertTrue(second.isFinishing)
        assertNull(second.findViewById(R.id.btnConnect))
    }

    @Test
    fun closingStopsListeningAndSchedulesABackup() {
        freshSettings(host = "localhost")
        val activity = open()
        // Destroying must request a backup and stop listening; after it, a service start and a
        // serviceMode change must leave the dead activity's button unchanged.
        controllers.single().destroy()
        assertTrue(shadowOf(BackupManager(activity)).isDataChanged)
        Core.startService()
        DataStore.publicStore.putString("serviceMode", "vpn")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Connect", activity.text(R.id.btnConnect))
    }
}

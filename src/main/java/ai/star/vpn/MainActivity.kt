/*
 * Runs the single VPN screen: it collects a username and a device id, keeps one stored profile
 * with id 1 up to date, and starts or stops the background proxy service through
 * ShadowsocksConnection. A connect tap goes through startConnection. If the config was fetched
 * within the last 300 seconds, startConnection calls authenticateUser and launches the service;
 * otherwise it calls fetchRemoteConfig, whose callback saves port, password, method and URLs into
 * the profile and then launches the service. authenticateUser's response sets the profile host and
 * then calls startVpn and fetchExpireDate. Service state arrives through onServiceConnected and
 * stateChanged, which both feed updateState; the click handler reads the button label back to
 * choose between connect and disconnect.
 */
package ai.star.vpn

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceDataStore

import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.ServiceState
import com.github.shadowsocks.bg.remote.RemoteConfig
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.github.shadowsocks.utils.ServiceLauncher
import com.github.shadowsocks.utils.SingleInstanceActivity

import org.json.JSONException
import org.json.JSONObject

import java.util.UUID

/**
 * Acts as the callback for the service connection and as a listener on the public data store. Both
 * are registered in onCreate and released in onDestroy.
 */
class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener {
    private val mainHandler = Handler()
    /**
     * Its callbacks arrive in this activity's Callback methods, such as stateChanged,
     * trafficUpdated and onBinderDied, through mainHandler.
     */
    private val serviceManager = ShadowsocksConnection(mainHandler, true)
    private lateinit var usernameField: EditText
    /**
     * Empty until loadDeviceId or the stored UUID fills it. startConnection treats any non-empty
     * value as already resolved and skips the permission check.
     */
    private var deviceId: String = ""

    /**
     * Holds the last state passed to updateState; stopVpnIfActive reads its canStop flag.
     */
    private var connectionState = ServiceState.Idle
    private lateinit var statusView: TextView
    private lateinit var expireView: TextView
    private lateinit var tweakGroup: RadioGroup
    private lateinit var rxTotalView: TextView
    private lateinit var txTotalView: TextView

    private fun onShortcutConnect() {
        startVpn()
    }

    /**
     * Created lazily by findViewCached. Within this class, the tweak listener reaches it through
     * findViewCachedRadio, so repeated tint changes cost one map lookup instead of a view search.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Set true when fetchRemoteConfig finds a stored auth URL with a timestamp no older than 300
     * seconds, or after a successful fetch. Nothing here resets it to false, so startConnection
     * also re-checks the stored timestamp.
     */
    private var configFresh = false
    private var lastConfigUpdate = 0
    /**
     * Lazy, so the Volley queue is built only on the first request; onDestroy checks isInitialized
     * so that stopping never creates a queue.
     */
    private val requestQueue = lazy { Volley.newRequestQueue(this) }
    /**
     * Checks the cache first and falls back to findViewById, storing the result under the same id
     * for later calls.
     */
    fun findViewCached(resId: Int): View {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![resId]
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }

    /**
     * The cast throws ClassCastException unless the id names a RadioButton.
     */
    private fun findViewCachedRadio(resId: Int): RadioButton {
        return findViewCached(resId) as RadioButton
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When registerActivity returns null, onCreate returns here, before the layout and the
        // lateinit views are set.
        SingleInstanceActivity.registerActivity(this) ?: return
        setContentView(R.layout.activity)
        usernameField = findViewById(R.id.edUsername)
        connectButton = findViewById(R.id.btnConnect)
        statusView = findViewById(R.id.txtStatus)
        expireView = findViewById(R.id.tvExpired)
        tweakGroup = findViewById(R.id.tweak)
        rxTotalView = findViewById(R.id.rxTotal)
        txTotalView = findViewById(R.id.txTotal)

        // statusView must already be assigned, because the fetch path writes status text. With a
        // stored auth URL and a fresh timestamp it only marks configFresh; otherwise it registers
        // a callback that saves the fetched settings later.
        fetchRemoteConfig()
        usernameField.setText(AppPreferences.getDefault().getString("LoginUsername", ""))
        connectButton = findViewById(R.id.btnConnect)
        connectButton.setOnClickListener {
            // The label stands in for the connection state: any text other than "Disconnect" or
            // "Connecting..." means connect, so a tap while connecting goes to stopVpnIfActive.
            if (connectButton.text.toString() != "Disconnect" && connectButton.text.toString() != "Connecting...") {
                //user wants to connect
                connectButton.text = "Connecting..."
                startConnection()
            } else {
                stopVpnIfActive()
            }
        }

        // Idle matches no branch in updateState, so the views keep their layout values and only
        // stateListener is notified, if set.
        updateState(ServiceState.Idle);

        // Service callbacks call updateState, which writes to the button and text views, so those
        // views must be assigned before binding.
        serviceManager.connect(this, this)
        DataStore.publicStore.registerChangeListener(this)
        //for initial credentials
        ProfileManager.ensureNotEmpty()
        // Loads or creates profile 1, then sets its network to the first option's label and checks
        // and colours that radio button. Each launch therefore starts from the first network
        // choice, whatever was saved before.
        var profile = ProfileManager.getProfile(1L)
        if (profile == null) {
            profile = Profile();
        }
        profile.id = 1L; // set id because we have only one record
        findViewById<RadioButton>(R.id.radioEtisalat).isChecked = true;
        findViewById<RadioButton>(R.id.radioEtisalat).backgroundTintList =
            ColorStateList.valueOf(resources.getColor(R.color.green))
        findViewById<RadioButton>(R.id.radioDU).backgroundTintList =
            ColorStateList.valueOf(resources.getColor(R.color.gray))
        profile.network = "Etisalat";
        ProfileManager.updateProfile(profile);
        tweakGroup = findViewById(R.id.tweak);
        // The listener writes into the stored profile as it is now, so fetched settings stay. Any
        // label other than the first option gets the second colouring.
        tweakGroup.setOnCheckedChangeListener { _, checkedId ->
            val radio: RadioButton = findViewById(checkedId)
            // The profile built in onCreate is used only when profile 1 cannot be loaded.
            val current = ProfileManager.getProfile(1L) ?: profile
            current.network = radio.text.toString();
            ProfileManager.updateProfile(current);


            if (radio.text.toString() == "Etisalat") {
                findViewCachedRadio(R.id.radioEtisalat).backgroundTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.green))
                findViewCachedRadio(R.id.radioDU).backgroundTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.gray))
            } else {
                findViewCachedRadio(R.id.radioEtisalat).backgroundTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.gray))
                findViewCachedRadio(R.id.radioDU).backgroundTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.green))
            }
        }
    }

    /**
     * A lost binding is shown as Idle, which leaves the views unchanged.
     */
    override fun onServiceDisconnected() = updateState(ServiceState.Idle)
    fun setStatusText(text: CharSequence) {
        statusView.text = text
    }

    /**
     * Change button state depending on service state.
     */
    private fun updateState(
        state: ServiceState,
        msg: String? = null,
        animated: Boolean = false,
    ) {
        if (msg != null) setStatusText(getString(R.string.vpn_error, msg))
        connectionState = state
        stateListener?.invoke(state)
        // Stopped re-enables the username and network inputs and clears the traffic totals.
        // Connected disables them. Connecting only restyles the button, and Idle or any other
        // state leaves the views alone.
        when (connectionState) {
            ServiceState.Stopped -> {
                usernameField.isEnabled = true
                findViewById<RadioButton>(R.id.radioDU).isEnabled = true
                findViewById<RadioButton>(R.id.radioEtisalat).isEnabled = true
                if (msg == null) {
                    setStatusText("")
                }


                setStatusText("Disconnected")
                connectButton.text = "Connect"
                connectButton.backgroundTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.red))
                rxTotalView.text = ""
                txTotalView.text = ""

            }

            ServiceState.Connecting -> {
                connectButton.text = "Connecting..."
                connectButton.backgroundTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.gray))
            }

            ServiceState.Connected -> {
                usernameField.isEnabled = false
                findViewById<RadioButton>(R.id.radioDU).isEnabled = false
                findViewById<RadioButton>(R.id.radioEtisalat).isEnabled = false
                setStatusText("Connected")
                connectButton.text = "Disconnect"
                connectButton.backgroundTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.colorblue))
            }

            else -> {}
        }
    }

    private lateinit var connectButton: Button
    /**
     * Checks the network and the username, saves the trimmed username, resolves a device id, and
     * then takes either the cached-config path or a new fetch. Each early exit sets the label back
     * to "Connect" so the click handler treats the next tap as a connect.
     */
    private fun startConnection() {
        if (!isNetworkAvailable()) {
            setStatusText("Network is not available, please check!");
            connectButton.text = "Connect"
            return
        }
        if (usernameField.text.length == 0) {
            setStatusText("Please enter username");
            connectButton.text = "Connect"
            return
        }
        if (usernameField.text.length == 0) {
            setStatusText("Please enter username");
            connectButton.text = "Connect"
            return
        }
        AppPreferences.getDefault().putString("LoginUsername", usernameField.text.toString().trim())
        AppPreferences.getDefault().putBoolean("LoginRememberMe", true)
        // A resolved deviceId skips loadDeviceId. With the permission granted, loadDeviceId fills
        // deviceId and returns true; without it, it requests the permission and returns false,
        // which sends control to the else branch.
        val permissionIsOK = deviceId.isNotEmpty() || loadDeviceId(true);
        if (permissionIsOK) {
            if (deviceId.isEmpty()) {
                //To manage the situation that user deny permission
                setStatusText("Could not take device id, login with UUID");
                connectButton.text = "Connect"
                //pseudo device id that store in preference after firstly save
                deviceId = AppPreferences.getDefault().getString("UUID", UUID.randomUUID().toString())
                AppPreferences.getDefault().putString("UUID", deviceId)
            }
            // Seconds since the epoch. With configUpdatedTime 1000 and now 1250 the gap is 250,
            // within 300, so the stored profile is reused. At 1301 the gap is 301 and a new fetch
            // runs.
            val timestamp = System.currentTimeMillis() / 1000
            if (configFresh && timestamp - AppPreferences.getDefault()
                    .getLong("configUpdatedTime", 0L) <= 300
            ) {
                // don't need to update config
                ProfileManager.ensureNotEmpty()
                var info = ProfileManager.getProfile(1L)
                if (info == null) {
                    info = Profile();
                }
                info.id = 1L; // set id because we have only one record
                info.username = usernameField.text.toString().trim();
                info.imei = deviceId;
                // authenticateUser only queues a request, so switchProfile and launch below run at
                // once, before its response arrives.
                try {
                    ProfileManager.updateProfile(info);
                    authenticateUser();
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Core.switchProfile(1L)
                ServiceLauncher.launch()
                return
            } else {
                //update config
                try {
                    // The fetch callback launches the service itself after saving the settings, so
                    // this path returns without calling authenticateUser.
                    fetchRemoteConfig();
                    return
                } catch (e: Exception) {
                    e.printStackTrace();
                    setStatusText(e.localizedMessage);
                }
            }
        } else
            requestPhonePermission(this, READ_PHONE_REQUEST_CODE);

        // Reached after a failed fetch or a permission request, so the button is ready for another
        // tap.
        connectButton.text = "Connect"
    }

    /**
     * Returns true when READ_PHONE_STATE is already granted, or below M where runtime grants do
     * not exist. Otherwise it shows a rationale dialog or asks directly, and returns false. The
     * answer arrives later in onRequestPermissionsResult under the given request code.
     */
    fun requestPhonePermission(activity: Activity, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.READ_PHONE_STATE
                    )
                ) {
                    // The dialog cannot be cancelled, and its only button asks for the permission.
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Permission Request")
                        .setMessage("To backup data state to our sever, we need your device id for authenticate")
                        .setCancelable(false)
                        .setPositiveButton(
                            android.R.string.yes,
                            PermissionDialogListener(activity, requestCode)
                        )
                        .show()
                } else
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        requestCode
                    )
                return false
            } else return true
        }
        return true
    }

    /**
     * Fills deviceId from the telephony id first. Each later source is tried only while deviceId
     * is still empty: ANDROID_ID, then the Wi-Fi MAC with colons removed ("aa:bb:cc:dd:ee:ff"
     * becomes "aabbccddeeff"), then the literal "000". Each source has its own try, so a failure
     * falls through to the next one. It returns false only when checkPermission is true and the
     * permission is missing.
     */
    fun loadDeviceId(checkPermission: Boolean): Boolean {
        // finds information about user device
        if (checkPermission) if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPhonePermission(this, READ_PHONE_REQUEST_CODE);
            connectButton.text = "Connect"
            return false;
        }
        try {
            val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            // From O it reads the IMEI, taken from slot 0 when the device reports two phones;
            // earlier versions read deviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) deviceId =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tm.phoneCount == 2) tm.getImei(
                    0
                ) else tm.imei
            else deviceId = tm.deviceId
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (deviceId.isEmpty())
                deviceId = Settings.Secure.getString(
                    App.instance.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (deviceId.isEmpty()) {
                val wifiManager =
                    applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val info = wifiManager.connectionInfo
                deviceId = info.macAddress
                deviceId = deviceId.replace(":", "");
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (deviceId.isEmpty())
                deviceId = "000"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true;
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty()) {
            // A denial skips the device id sources and falls back to the UUID below.
            if (requestCode == READ_PHONE_REQUEST_CODE) {
                // result is true for both a grant and a denial, because loadDeviceId(false) always
                // returns true.
                val result = grantResults[0] != PackageManager.PERMISSION_GRANTED || loadDeviceId(false);
                if (result) {
                    if (deviceId.isEmpty()) {
                        //To manage the situation that user deny permission
                        setStatusText("Could not take device id, login with UUID");
                        //pseudo device id that store in preference after firstly save
                        deviceId = AppPreferences.getDefault().getString("UUID", UUID.randomUUID().toString())
                        AppPreferences.getDefault().putString("UUID", deviceId)
                    }

                    try {
                        // After an answer the flow continues with a config fetch rather than
                        // re-entering startConnection.
                        fetchRemoteConfig();
                    } catch (e: Exception) {
                        e.printStackTrace();
                        setStatusText(e.localizedMessage);
                    }
                }
            }
        }
    }

    /**
     * Asks for the VPN permission in VPN mode, otherwise starts the service.
     */
    fun startVpn() {
        // VpnService.prepare returns null when this app already holds VPN consent.
        // onActivityResult is then called directly with RESULT_OK, so both paths reach
        // Core.startService.
        if (DataStore.serviceMode == "vpn") {
            val intent = VpnService.prepare(this)
            if (intent != null) startActivityForResult(intent, REQUEST_CONNECT) else onActivityResult(
                REQUEST_CONNECT,
                RESULT_OK,
                null
            )
            // The label is reset right after asking; stateChanged later replaces it through
            // updateState.
            connectButton.text = "Connect"
        } else Core.startService()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only REQUEST_CONNECT is handled here; any other code goes to the superclass.
        if (requestCode != REQUEST_CONNECT) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        if (resultCode == RESULT_OK) Core.startService() else setStatusText(getString(R.string.vpn_permission_denied))
    }

    override fun onBackPressed() {
        // Sends the whole task to the background instead of finishing, so the activity and its
        // service binding stay alive.
        moveTaskToBack(true)
    }

    /**
     * Disconnect VPN if it is connected.
     */
    private fun stopVpnIfActive() {
        // Taps in a state whose canStop is false do nothing.
        if (connectionState.canStop) Core.stopService()
    }

    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        // formatFileSize turns the byte totals into readable sizes, for example 1536 bytes into
        // about 1.5 kB.
        rxTotalView.text =
            "Download:\n${Formatter.formatFileSize(this, stats.rxTotal)}↓"
        txTotalView.text =
            "Upload:\n${Formatter.formatFileSize(this, stats.txTotal)}↑"
    }

    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        // Only serviceMode triggers a rebind, and the rebind is posted to the main handler instead
        // of running inside the listener.
        when (key) {
            "serviceMode" -> mainHandler.post {
                // Reconnect to the service.
                serviceManager.disconnect(this)
                serviceManager.connect(this, this)
            }
        }
    }

    override fun onServiceConnected(service: IShadowsocksService) = updateState(try {
        // The service's int state is used as an index into ServiceState.values(), so both sides
        // must list states in the same order. Only RemoteException falls back to Idle.
        ServiceState.values()[service.state]
    } catch (e: RemoteException) {
        ServiceState.Idle
    })

    override fun stateChanged(state: ServiceState, profileName: String?, msg: String?) =
        updateState(state, msg, true);

    override fun onBinderDied() {
        // Disconnects and connects again so the binding and its callbacks are set up anew.
        serviceManager.disconnect(this)
        serviceManager.connect(this, this)
    }

    /**
     * Ctrl+G connects through startVpn, and Ctrl+T is consumed without further action. Other keys
     * are reported as unhandled.
     */
    override fun onKeyShortcut(keyCode: Int, event: KeyEvent) = when {
        // Ctrl+G
        keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
            onShortcutConnect()
            true
        }
        // Ctrl+T
        keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> true
        else -> false
    }

    /**
     * Undoes onCreate's registrations, notifies BackupManager, drops pending posts such as a
     * queued serviceMode rebind, and stops the Volley queue if it was ever created.
     */
    override fun onDestroy() {
        super.onDestroy()
        DataStore.publicStore.unregisterChangeListener(this)
        serviceManager.disconnect(this)
        BackupManager(this).dataChanged()
        mainHandler.removeCallbacksAndMessages(null)
        if (requestQueue.isInitialized()) requestQueue.value.stop()
    }

    override fun trafficPersisted(profileId: Long) {}
    override fun onStart() {
        super.onStart()
        // The bandwidth timeout is 500 while the activity is started and goes back to 0 in onStop;
        // traffic figures arrive through trafficUpdated.
        serviceManager.setBandwidthTimeout(500)
    }

    override fun onStop() {
        serviceManager.setBandwidthTimeout(0)
        super.onStop()
    }

    companion object {
        /**
         * Matches startActivityForResult in startVpn with the check in onActivityResult.
         */
        private const val REQUEST_CONNECT = 1
        /**
         * Links every READ_PHONE_STATE request to the branch in onRequestPermissionsResult.
         */
        private const val READ_PHONE_REQUEST_CODE = 1000
        private var stateListener: ((ServiceState) -> Unit)? = null
    }

    /**
     * Sends a GET with encoded username, device id and network. For example, a username of "a b"
     * is sent as "a%20b". An empty auth URL triggers a config fetch instead.
     */
    fun authenticateUser() {
        ProfileManager.ensureNotEmpty()
        var profile = ProfileManager.getProfile(1L)
        if (profile == null) {
            profile = Profile();
        }
        profile.id = 1L; // set id because we have only one record
        // With authUrl A, username x, imei 123 and network N the request goes to
        // A?username=x&imei=123&network=N&format=shadow.
        val url = profile.authUrl + "?username=" + Uri.encode(profile.username) +
                "&imei=" + Uri.encode(profile.imei) + "&network=" + Uri.encode(profile.network) + "&format=shadow";
        if (profile.authUrl == "") {
            fetchRemoteConfig();
            connectButton.text = "Connect"
        } else {
            // Request a JSONObject response from the provided URL.
            val request: JsonObjectRequest =
                JsonObjectRequest(Request.Method.GET, url, null,
                    { response: JSONObject ->
                        try {
                            // The reply is accepted only when "auth" is "correct". Any other value
                            // is shown as status text, and a missing field lands in the
                            // JSONException branch.
                            if (response.getString(
                                    "auth"
                                ) != "correct"
                            ) {
                                profile.host = "";
                                setStatusText(response.getString("auth"));
                                connectButton.text = "Connect"
                                return@JsonObjectRequest
                            } else {
                                // The server value becomes the profile host and is saved before
                                // startVpn runs.
                                profile.host = response.getString("server");
                            }
                        } catch (e: JSONException) {
                            profile.host = "";
                            setStatusText("Please check your Internet!");
                            connectButton.text = "Connect"
                            return@JsonObjectRequest
                        }
                        try {
                            ProfileManager.updateProfile(profile);
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            startVpn()
                            fetchExpireDate();
                        } catch (e: JSONException) {
                            profile.host = "";
                            setStatusText("Please check your Internet!");
                            connectButton.text = "Connect"
                        }
                    },
                    { error: VolleyError ->
                        connectButton.text = "Connect"
                        // A Volley error only resets the label; the status text stays as it was.
                        error.printStackTrace()
                    });
            // One request queue serves the screen and is stopped in onDestroy.
            requestQueue.value.add(request)
        }
    }

    /**
     * Queues a GET carrying only the encoded username. The reply body is shown as-is after the
     * label, and any error leaves the label with no date.
     */
    fun fetchExpireDate() {
        ProfileManager.ensureNotEmpty()
        var profile = ProfileManager.getProfile(1L)
        if (profile == null) {
            profile = Profile();
        }
        profile.id = 1L; // set id because we have only one record
        val url = profile.expireUrl + "?username=" + Uri.encode(profile.username);
        // Request a String response from the provided URL.
        val strObjRequest: StringRequest = StringRequest(Request.Method.GET, url,
            { response -> expireView.text = "Expire Date : ${response}" },
            { error -> expireView.text = "Expire Date : " });
        requestQueue.value.add(strObjRequest)
    }

    /**
     * Either marks the config fresh without any network work, or registers a callback with
     * RemoteConfig and returns. Results are handled only in that callback.
     */
    fun fetchRemoteConfig() {
        ProfileManager.ensureNotEmpty()
        var profile = ProfileManager.getProfile(1L)
        if (profile == null) {
            profile = Profile();
        }
        profile.id = 1L;

        val timestamp = System.currentTimeMillis() / 1000
        // Freshness needs both a non-empty authUrl and a timestamp at most 300 seconds old. An
        // empty authUrl always forces a fetch, which is how authenticateUser's empty-URL case
        // recovers.
        if (profile.authUrl != "" && timestamp - AppPreferences.getDefault()
                .getLong(
                    "configUpdatedTime",
                    0L
                ) <= 300
        ) {
            configFresh = true
        } else { //request remote setting every five minutes
            setStatusText("Fetching VPN Settings...")
            RemoteConfig.setVpnSettingCallback(object : RemoteConfig.VpnSettingCallbackLogin {
                override fun callBack(result: Boolean) {
                    ProfileManager.ensureNotEmpty()
                    // Reloaded inside the callback instead of captured, so values saved after
                    // registration, such as the username and imei from startConnection, are kept.
                    var profile = ProfileManager.getProfile(1L)
                    if (profile == null) {
                        profile = Profile();
                    }
                    profile.id = 1L;
                    if (result) {
                        val vpnSetting = RemoteConfig.getVpnSetting("vpnSetting")
                        // vpnSetting must be a JSON object with string fields port, password,
                        // encryption, authURL, expireDate, ipv6, udp_relay and profileName. A
                        // missing field, or a port that is not an integer, throws out of the
                        // callback, because only the save step below is inside a try.
                        val jObject = JSONObject(vpnSetting)
                        // A port of " 8388 " is trimmed to 8388.
                        profile.remotePort = jObject.getString("port").trim().toInt()
                        profile.password = jObject.getString("password").trim();
                        profile.method = jObject.getString("encryption").trim();
                        profile.authUrl = jObject.getString("authURL").trim();
                        profile.expireUrl = jObject.getString("authURL").trim();
                        profile.expireDate = jObject.getString("expireDate").trim();
                        // toBoolean is true only for "true" in any letter case, so "1" or "yes"
                        // read as false; a udp_relay of "true" leaves the relay enabled.
                        profile.ipv6 = jObject.getString("ipv6").toBoolean();
                        profile.udpRelayDisabled = !jObject.getString("udp_relay").toBoolean();
                        profile.name = jObject.getString("profileName");
                        setStatusText("VPN Setting Fetched!")
                        connectButton.text = "Connect"
                        try {
                            ProfileManager.updateProfile(profile);
                            configFresh = true;
                            lastConfigUpdate = (System.currentTimeMillis() / 1000).toInt()
                            // Stored in seconds, the same unit both freshness checks subtract
                            // from.
                            AppPreferences.getDefault()
                                .putLong(
                                    "configUpdatedTime",
                                    System.currentTimeMillis() / 1000
                                );
                            // After saving, profile 1 is selected and the service launched
                            // directly, without an auth request.
                            Core.switchProfile(1L)
                            ServiceLauncher.launch()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        setStatusText("Could not take the remote config")
                        connectButton.text = "Connect"
                    }
                }
            })
        }
    }

    /**
     * From M, the active network counts only with Wi-Fi, cellular or Ethernet transport, so a
     * Bluetooth-only link reports false. Earlier versions accept only mobile or Wi-Fi types. A
     * missing ConnectivityManager or active network gives false.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            App.instance.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager ?: return false
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    ?: return false
            return when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            connectivityManager ?: return false
            connectivityManager.activeNetworkInfo?.run {
                if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_WIFI) {
                    return true
                }
            }
        }
        return false
    }

}

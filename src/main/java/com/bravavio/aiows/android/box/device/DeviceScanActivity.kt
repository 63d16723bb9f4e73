/*
 * Scans for Bluetooth LE devices of one requested type, shows a searching, status, not-found or
 * list view, and hands a chosen device on to the connect screen. onCreate sets up the managers,
 * views, listeners and flow collectors, and registers a Bluetooth state receiver. It then calls
 * prepareBleAndStartScanning, which checks permissions, Bluetooth and location in that order and
 * only then starts a scan with a ten-second deadline. pageScanState is the shared state that the
 * receiver, onResume, renderDeviceList and the deadline read to decide whether to resume scanning
 * or show the empty view. A device click captures the account epoch and binding state, asks for
 * confirmation, and checks them again before opening the device.
 */
package com.bravavio.aiows.android.box.device

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.DeviceManager
import com.bravavio.aiows.android.box.device.adapter.DeviceListAdapter
import com.bravavio.aiows.android.box.device.model.BindState
import com.bravavio.aiows.android.box.device.model.BleDeviceInfo
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityDeviceScanBinding
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 设备扫描界面
 * 显示搜索动画，搜索到的设备按接入步骤跳转
 */
class DeviceScanActivity : BaseActivity() {

    /**
     * EXTRA_DEVICE_TYPE_FILTER is read as an Int with Int.MIN_VALUE as the default when the caller
     * sets no filter.
     */
    companion object {
        const val EXTRA_DEVICE_TYPE_FILTER = "device_type_filter"
        private const val TAG = "DeviceScanActivity"
        private const val PERMISSION_REQUEST_CODE = 1001
        /**
         * The delay that startScanning posts for each scan round; when it fires, the round ends as
         * FINISHED only if a scan is still running and Bluetooth is on.
         */
        private const val SCAN_TIMEOUT = 10000L // 10秒扫描超时
        private const val BINDING_QUERY_SAMPLE_MS = 500L
    }

    /**
     * Assigned in onCreate before any view method runs; internal, so it is visible to other code
     * in this module.
     */
    internal lateinit var binding: ActivityDeviceScanBinding
    /**
     * The shared instance taken in initManagers; the readiness gate looks up
     * BleDeviceManager.getInstance(this) itself rather than reading this field.
     */
    internal lateinit var bleDeviceManager: BleDeviceManager
    private lateinit var deviceManager: DeviceManager
    /**
     * A new PermissionManager per activity instance; onResume checks isInitialized before using
     * it.
     */
    internal lateinit var permissionManager: PermissionManager

    // 正在准备新增设备时忽略重复点击
    internal var preparingAdditionalDevice = false
    /**
     * Created in initView with onDeviceClicked as the row callback; startScanning submits an empty
     * list so rows from the previous round disappear.
     */
    private lateinit var deviceListAdapter: DeviceListAdapter

    // 搜索动画任务引用
    private var searchingAnimationJob: Job? = null

    // 扫描超时处理
    private val scanHandler = Handler(Looper.getMainLooper())
    /**
     * The deadline of the current round, kept so clearScanDeadline can remove exactly this
     * callback; null means no deadline is pending.
     */
    private var scanTimeoutRunnable: Runnable? = null

    // 本页面扫描意图和页面生命周期内可复现的扫描准备阻塞项。
    internal var pageScanState = DevicePairingScanState.STARTING
    /**
     * Registered in onCreate and unregistered in onDestroy, so it reacts to adapter changes even
     * while the page is in the background.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or any other action is ignored.
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            // A missing state extra yields BluetoothAdapter.ERROR, which matches no branch, so the
            // broadcast is ignored; TURNING_ON is ignored the same way.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_OFF,
                BluetoothAdapter.STATE_TURNING_OFF,
                -> {
                    // Cancels the pending deadline so it cannot later mark this round FINISHED
                    // while Bluetooth is off.
                    pageScanState = DevicePairingScanState.WAITING_FOR_BLUETOOTH
                    clearScanDeadline()
                    showBluetoothUnavailable()
                }
                // Restarts only when the page state allows it and the activity is at least
                // STARTED; otherwise onResume applies the same state check once the page is
                // visible again.
                BluetoothAdapter.STATE_ON ->
                    if (pageScanState.canResumeAfterReadinessChange && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        prepareBleAndStartScanning()
                    }
            }
        }
    }

    /** 等待重查蓝牙与定位是否适合继续扫描的唯一阻塞提示句柄。 */
    private val gate: DeviceReadinessGate = DeviceReadinessGate(
        this,
        { this },
        { !isFinishing && !isDestroyed },
        { lifecycleScope },
        { BleDeviceManager.getInstance(this) },
        { permissionManager },
    )

    /** 排障页返回 RESULT_OK 后重新检查前提条件并扫描。 */
    private val troubleshootLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) prepareBleAndStartScanning()
        }

    // 设备类型过滤
    private val deviceTypeFilter: DeviceType by lazy {
        // A missing extra passes Int.MIN_VALUE to fromApiValue; the help intent sends apiValue ?:
        // Int.MIN_VALUE, so a type without an API value reaches the help page as the same default.
        DeviceType.fromApiValue(intent.getIntExtra(EXTRA_DEVICE_TYPE_FILTER, Int.MIN_VALUE))
    }

    /** 扫描列表稳定排序：首次出现决定顺序，后续更新原地保留。 */
    private val deviceScanOrder = StableDeviceScanOrder<String>()

    /** 已批量查询的设备名称缓存（避免重复查询同名设备）。 */
    private val queriedNames = mutableSetOf<String>()

    /** 查询失败过的设备名称。 */
    private val failedQueryNames = mutableSetOf<String>()

    /**
     * Holds every binding-status subscription; cleared in onDestroy, which disposes them so no
     * query result reaches a destroyed activity.
     */
    private val bindingStatusDisposables = CompositeDisposable()

    /**
     * Recomputed on each read from the filter's UI profile; used as the product name in the
     * searching and not-found texts.
     */
    private val normalizedNoDeviceMessage: String
        get() = getString(DeviceUiProfileRegistry.profileFor(deviceTypeFilter).productNameRes)

    // 定位未开启的引导弹窗句柄，避免重复弹出
    private var locationHintDialog: FigDialog? = null

    /**
     * The order matters: the binding must exist before any view method, the managers before
     * observeStates reads bleDeviceManager, and the receiver before the first readiness check, so
     * a Bluetooth change during the first prompt is seen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)

        binding = ActivityDeviceScanBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The original paddings are captured once, so each insets pass adds the bars to the base
        // value instead of stacking. Example: toolbar padding 8 px with a 24 px status bar gives
        // 32 px on every pass, never 56 px.
        val toolbarPaddingTop = binding.toolbar.paddingTop
        val bottomActionsPaddingBottom = binding.bottomActions.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = toolbarPaddingTop + systemBars.top)
            binding.bottomActions.updatePadding(bottom = bottomActionsPaddingBottom + systemBars.bottom)
            // Returning the insets unconsumed leaves them available to child views.
            insets
        }

        // initManagers must run before observeStates and the readiness check, because both read
        // the managers it assigns.
        initManagers()
        initView()
        initListener()
        observeStates()
        // Listens for adapter on/off changes for the life of the activity; see bluetoothReceiver.
        ContextCompat.registerReceiver(
            this,
            bluetoothReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED,
        )

        // 设备扫描是本页面的定向操作，先查前提条件，再直接开始扫描。
        prepareBleAndStartScanning()
        // Every lifecycle override wraps its super call in the matching pre and post
        // ActivityInjector hooks, pre before super and post after it.
        ActivityInjector.onActivityPostCreated(this)
    }

    /**
     * 初始化管理器
     */
    private fun initManagers() {
        // Both device managers are process-wide instances obtained through getInstance; only the
        // permission manager is created per activity.
        bleDeviceManager = BleDeviceManager.getInstance(this)
        deviceManager = DeviceManager.getInstance(this)
        permissionManager = PermissionManager(this)
    }

    /**
     * 初始化视图
     */
    private fun initView() {
        // 设置RecyclerView
        binding.deviceRecyclerView.layoutManager = LinearLayoutManager(this)
        // Each row tap goes through onDeviceClicked, which validates the device before anything
        // happens.
        deviceListAdapter = DeviceListAdapter { deviceInfo ->
            onDeviceClicked(deviceInfo)
        }
        binding.deviceRecyclerView.adapter = deviceListAdapter

        // 初始显示搜索状态
        showSearchingState()
    }

    /**
     * 统一观察页面状态
     */
    private fun observeStates() {
        // 扫描状态适用于整个页面生命周期。
        lifecycleScope.launch {
            // Scan state is collected in lifecycleScope without repeatOnLifecycle, so it keeps
            // being observed while the page is stopped, until destroy.
            bleDeviceManager.scanningState.collect(ScanStateCollector(this@DeviceScanActivity))
        }

        // 只在 STARTED 态收集设备状态。
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this collection when the page falls below STARTED and
            // restarts it when the page returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeDeviceList(this@DeviceScanActivity)
            }
        }

        // 同样只在 STARTED 态收集。
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Uses the same STARTED window as the device list collector.
                observeFilteredDevices(this@DeviceScanActivity)
            }
        }
    }

    /**
     * 渲染设备列表：按设备类型过滤、稳定排序，并叠加已知的绑定状态。
     *
     * 排序策略：
     * - 以蓝牙 MAC（缺失时用名称）作为设备标识
     * - 设备首次发现后保持其位置，后发现的设备排在后面
     */
    internal fun renderDeviceList(raw: List<com.bravavio.aiows.android.box.device.model.BleDeviceInfo>) {
        // When a prerequisite is missing, the scan has already been stopped and the reason shown,
        // so the incoming list is dropped rather than drawn over the status view.
        if (showUnavailableScanPrerequisite()) return

        val filtered = filteredDevices(raw)
        // The key is the Bluetooth address when it is present and non-blank, otherwise the
        // advertised name; two devices with no address and the same name therefore share one key.
        val ordered = deviceScanOrder.arrange(
            items = filtered,
            keyOf = { deviceInfo -> deviceInfo.device?.address?.takeIf { it.isNotBlank() } ?: deviceInfo.name },
            rssiOf = { deviceInfo -> deviceInfo.rssi },
        )
        Log.d(TAG, "设备列表更新: ${ordered.size} 个(首次发现后保持顺序)")

        // 1. 提交列表；已有绑定状态缓存时叠加到列表项上
        val withKnownState = if (bindStateCache.isEmpty()) ordered
        else BindingStatusJoiner.join(ordered, bindStateCache, { it.name }) { item, state ->
            item.copy(bindState = state)
        }
        // Cached states are applied by name, so a device whose query has not returned yet shows
        // the state it arrived with from the scan.
        deviceListAdapter.submitList(withKnownState)

        // 2. 扫描中有设备即展示列表
        if (bleDeviceManager.isScanning()) {
            // While scanning, an empty list leaves the searching view in place; the not-found view
            // is considered only after the scan ends.
            if (withKnownState.isNotEmpty()) showDeviceList()
            return
        }

        // After the scan, an empty list shows not-found only when pageScanState allows it; a
        // waiting or failed status view stays on screen.
        if (withKnownState.isEmpty()) {
            if (pageScanState.canShowEmpty) showNoDeviceFound()
            return
        }
        // 3. 扫描结束且有设备时展示列表
        showDeviceList()
    }

    /** UNKNOWN 时不过滤，否则只保留匹配的设备类型。 */
    internal fun filteredDevices(devices: List<BleDeviceInfo>): List<BleDeviceInfo> =
        if (deviceTypeFilter == DeviceType.UNKNOWN) devices else devices.filter { it.deviceType == deviceTypeFilter }

    /** 批量查询尚未查询过的设备绑定状态。 */
    internal fun fetchBindingStatuses(devices: List<BleDeviceInfo>) {
        // The joiner receives each device's name, address and RSSI together with the queriedNames
        // set and returns the names to send.
        val namesToQuery = BindingStatusJoiner.collectQueryNames(
            devices,
            { it.name },
            { deviceInfo -> deviceInfo.device?.address },
            { it.rssi },
            queriedNames,
        )
        // Names are marked as queried before the request is sent, so they are already marked while
        // it is in flight; only onBindingQueryFailure and startScanning remove them.
        if (namesToQuery.isEmpty()) return
        // 标记"已查询"（防扫描过程中重复查询）
        queriedNames.addAll(namesToQuery)

        // The subscription is added to the composite so onDestroy can dispose it.
        bindingStatusDisposables.add(
            deviceManager.queryBindingStatus(namesToQuery)
                // 回调在主线程处理
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ resp ->
                    if (!resp.success) {
                        // An unsuccessful response is handled like an exception: no state is
                        // cached and the names may be retried once.
                        Log.w(TAG, "绑定状态查询失败(${resp.error?.code}),按可连处理")
                        onBindingQueryFailure(namesToQuery)
                        return@subscribe
                    }
                    val statuses = resp.data?.statuses
                    // States are resolved for the names that were sent, whatever the response
                    // omits.
                    val resolved = BindingStatusJoiner.resolveStates(namesToQuery, statuses)
                    // Every resolved state is cached, but the list is redrawn at once only when
                    // some device is bound to another account; other states show up on the next
                    // scan-driven render.
                    bindStateCache.putAll(resolved)
                    if (resolved.containsValue(BindState.BOUND_OTHER)) {
                        // Redraws from the manager's current scan results rather than from the
                        // list passed to this method, so it reflects devices found while the query
                        // was in flight.
                        renderDeviceList(bleDeviceManager.scannedDevices.value)
                    }
                }, { e ->
                    Log.w(TAG, "绑定状态查询异常,按可连处理", e)
                    onBindingQueryFailure(namesToQuery)
                })
        )
    }

    /**
     * Example: names [A, B] fail while B has failed before. A is unmarked from queriedNames and
     * may be sent once more; B stays marked. Both are then recorded as failed. So each name is
     * sent at most twice per scan round, until startScanning clears both sets.
     */
    private fun onBindingQueryFailure(names: List<String>) {
        // 首次失败的名称移出已查询集合，允许再查询一次；
        // 再次失败的名称保留在已查询集合中，不再重查。
        val firstFailure = names.filter { it !in failedQueryNames }
        failedQueryNames.addAll(names)
        queriedNames.removeAll(firstFailure.toSet())
    }

    // 设备绑定状态缓存（按设备名称）
    private val bindStateCache = mutableMapOf<String, BindState>()

    /**
     * Lazy, so it is built on first click, after onCreate has assigned bleDeviceManager.
     */
    private val additionConfirmation: DeviceSwitchConfirmation by lazy {
        DeviceSwitchConfirmation(this, this, bleDeviceManager)
    }

    /**
     * 初始化监听器
     */
    private fun initListener() {
        // 返回按钮
        ClickEffectUtils.playClickEffect(binding.backBtn)
        // Finishing the page here does not stop the scan directly; onDestroy does that.
        binding.backBtn.setOnClickListener {
            finish()
        }

        // 重新搜索按钮
        ClickEffectUtils.playClickEffect(binding.btnReSearch)
        // Retrying from here returns if a scan is already running and falls back to the full
        // readiness flow when BLE is not ready.
        binding.btnReSearch.setOnClickListener {
            startScanning()
        }

        // 帮助入口：打开连接排障页
        binding.helpContainer.setOnClickListener {
            // A RESULT_OK from the help page re-runs prepareBleAndStartScanning through
            // troubleshootLauncher.
            troubleshootLauncher.launch(
                Intent(this, ConnectTroubleshootActivity::class.java)
                    .putExtra("device_type", deviceTypeFilter.apiValue ?: Int.MIN_VALUE)
                    .putExtra("pairing_search_help", true),
            )
        }
    }

    /**
     * 请求权限结果处理
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On grant, the whole readiness flow runs again from the permission check; on denial, the
        // reason view is shown and scanning stays stopped.
        permissionManager.handlePermissionResult(
            requestCode,
            permissions,
            grantResults,
            onGranted = { prepareBleAndStartScanning() },
            onDenied = {
                showUnavailableScanPrerequisite()
                ToastHelper.showMessage(this, getString(R.string.ble_permission_denied_cannot_connect), 3000)
            },
        )
    }

    /**
     * 检查权限、蓝牙与定位服务等扫描前提条件；缺少时展示原因并发起请求，全部满足后开始扫描。
     */
    private fun prepareBleAndStartScanning() {
        // Checks run in a fixed order and stop at the first failure: permissions, then the
        // Bluetooth adapter, then location services where required.
        if (!permissionManager.hasAllPermissions()) {
            showUnavailableScanPrerequisite()
            permissionManager.requestPermissions()
            return
        }
        // With Bluetooth off, the page shows a status and a toast and hands off to the readiness
        // gate, which calls startScanning when its prompt resolves.
        if (!permissionManager.isBluetoothEnabled()) {
            pageScanState = DevicePairingScanState.WAITING_FOR_BLUETOOTH
            showBluetoothUnavailable()
            ToastHelper.showMessage(this, R.string.add_device_bluetooth_off_toast, 2000)
            gate.promptBluetooth { startScanning() }
            return
        }
        // Location is required only when needsLocationService says so; otherwise a disabled
        // location service does not block scanning.
        if (permissionManager.needsLocationService() && !permissionManager.isLocationEnabled()) {
            showUnavailableScanPrerequisite()
            ToastHelper.showMessage(
                this,
                getString(R.string.permission_location_service_required),
                3000,
            )
            // showUnavailableScanPrerequisite has set WAITING_FOR_READINESS, so onResume retries
            // once the user returns with everything ready, if that state allows resuming.
            permissionManager.requestLocationEnable()
            return
        }
        startScanning()
    }

    /**
     * 开始扫描
     */
    private fun startScanning() {
        // 检查是否已经在扫描
        if (bleDeviceManager.isScanning()) {
            // An active scan keeps its round, cache and deadline untouched.
            return
        }
        // 检查扫描条件
        if (!permissionManager.isReadyForBle()) {
            // When BLE is not ready, control returns to the readiness flow, which shows the reason
            // or requests what is missing.
            prepareBleAndStartScanning()
            return
        }
        // The old deadline is removed before the new round so it cannot end this round early.
        clearScanDeadline()
        pageScanState = DevicePairingScanState.STARTING
        showSearchingState()

        // 重置绑定状态缓存、查询记录与排序，确保新一轮扫描结果从零开始。
        bindStateCache.clear()
        // Binding cache, query records and order are reset together, so states and positions from
        // the previous round never carry over.
        queriedNames.clear()
        failedQueryNames.clear()
        deviceScanOrder.reset()
        deviceListAdapter.submitList(emptyList())

        Log.d("BLE_COMMUNICATION", "开始扫描BLE设备")

        // 启动SDK扫描
        bleDeviceManager.startScanning()
        // A start that fails at once is caught by checking isScanning right after the call; the
        // round becomes FAILED and no deadline is posted.
        if (!bleDeviceManager.isScanning()) {
            pageScanState = DevicePairingScanState.FAILED
            showScanStartFailure()
            return
        }

        // SCANNING is set only after the start has been confirmed.
        pageScanState = DevicePairingScanState.SCANNING

        // 启动超时保护，确保 UI 状态始终更新
        scanTimeoutRunnable = Runnable {
            // When the deadline fires while Bluetooth is off, nothing changes here; the receiver
            // has already moved the page to WAITING_FOR_BLUETOOTH.
            if (bleDeviceManager.isScanning()) {
                if (permissionManager.isBluetoothEnabled()) {
                    // pageScanState is set to FINISHED before the scan is stopped.
                    pageScanState = DevicePairingScanState.FINISHED
                    stopScanning()
                }
            }
        }
        // The deadline is posted on the main looper, so it runs on the same thread as the clicks
        // and callbacks that change pageScanState.
        scanHandler.postDelayed(scanTimeoutRunnable!!, SCAN_TIMEOUT)
    }

    /** 终态、重试和离开页面都先失效计时器，禁止过期计时器改变当前轮状态。 */
    private fun clearScanDeadline() {
        // removeCallbacks matches this exact Runnable, so only the current round's deadline is
        // removed.
        scanTimeoutRunnable?.let(scanHandler::removeCallbacks)
        scanTimeoutRunnable = null
    }

    /**
     * 返回 false 表示当前可以开始扫描；true 表示缺少扫描前提条件，已停止扫描并展示原因。
     */
    internal fun showUnavailableScanPrerequisite(): Boolean {
        // Example: permissions granted and Bluetooth on, but location required and off; the result
        // is the location message, WAITING_FOR_READINESS, a stopped scan and true.
        val message = when {
            !permissionManager.hasAllPermissions() -> R.string.ble_permission_denied_cannot_connect
            // Bluetooth off takes its own path and state, WAITING_FOR_BLUETOOTH, so the receiver's
            // STATE_ON branch can decide whether to resume.
            !permissionManager.isBluetoothEnabled() -> {
                pageScanState = DevicePairingScanState.WAITING_FOR_BLUETOOTH
                stopScanning()
                showBluetoothUnavailable()
                return true
            }
            permissionManager.needsLocationService() && !permissionManager.isLocationEnabled() ->
                R.string.permission_location_service_required
            else -> return false
        }
        pageScanState = DevicePairingScanState.WAITING_FOR_READINESS
        stopScanning()
        showScanStatus(message)
        return true
    }

    /**
     * Shows the static Bluetooth-off status through showScanStatus.
     */
    internal fun showBluetoothUnavailable() = showScanStatus(R.string.device_status_bluetooth_off)

    /**
     * Shows the static scan-start failure status through showScanStatus.
     */
    internal fun showScanStartFailure() = showScanStatus(R.string.ble_scan_start_failed)

    /**
     * Shows a static status: the animation is cancelled, the dot is hidden and the retry button is
     * visible.
     */
    private fun showScanStatus(message: Int) {
        searchingAnimationJob?.cancel()
        binding.searchingIndicator.visibility = View.VISIBLE
        binding.noDeviceFound.visibility = View.GONE
        binding.deviceRecyclerView.visibility = View.GONE
        binding.guideContainer.visibility = View.VISIBLE
        binding.tvSearchingText.visibility = View.VISIBLE
        binding.tvSearchingText.setText(message)
        binding.ivSearchingDot.visibility = View.GONE
        binding.tvNotFoundText.visibility = View.GONE
        binding.btnReSearch.visibility = View.VISIBLE
    }

    /**
     * 停止扫描
     */
    private fun stopScanning() {
        // 清除超时任务
        clearScanDeadline()

        // 停止SDK扫描
        if (bleDeviceManager.isScanning()) {
            Log.d("BLE_COMMUNICATION", "停止扫描BLE设备")
            // The SDK scan is stopped only when one is running, so calling stopScanning twice is
            // harmless.
            bleDeviceManager.stopScanning()
            // 移除超时任务
            scanTimeoutRunnable?.let { scanHandler.removeCallbacks(it) }
        }
    }

    /**
     * 显示搜索中状态
     */
    internal fun showSearchingState() {
        Log.d(TAG, "显示搜索状态")

        // Read once here, so the same product name is used throughout this view.
        val nameNormal = normalizedNoDeviceMessage
        binding.searchingIndicator.visibility = View.VISIBLE
        binding.noDeviceFound.visibility = View.GONE
        binding.deviceRecyclerView.visibility = View.GONE
        binding.guideContainer.visibility = View.VISIBLE

        // When no guide content exists for the type, the step-one icon keeps its current image.
        DeviceGuideContent.forDevice(deviceTypeFilter)?.let { content ->
            binding.ivStep1Power.setImageResource(content.firstStepIconRes)
        }
        val profile = DeviceUiProfileRegistry.profileFor(deviceTypeFilter)
        // The searching view uses the first example artwork; the not-found view uses the second.
        binding.ivBleDeviceExample.renderDeviceArtwork(profile.artwork, R.mipmap.ic_ble_device_example)

        binding.tvSearchingText.visibility = View.VISIBLE
        binding.ivSearchingDot.visibility = View.VISIBLE
        binding.tvNotFoundText.visibility = View.GONE
        // The second format argument is an empty string.
        binding.tvSearchingText.text = getString(R.string.ble_searching_product_fmt, nameNormal, "")
        DevicePairingGuidance.bindInstructions(binding.tvStep1Text, binding.tvStep2Text, deviceTypeFilter, isSearching = true)
        binding.btnReSearch.visibility = View.GONE

        // Called last, after the views it updates are visible.
        startSearchingAnimation()
    }

    /**
     * 启动搜索中动画
     */
    private fun startSearchingAnimation() {
        // The previous job is cancelled first, so at most one animation runs; repeatOnLifecycle
        // pauses it while the page is stopped.
        val nameNormal = getString(DeviceUiProfileRegistry.profileFor(deviceTypeFilter).productNameRes)
        searchingAnimationJob?.cancel()
        searchingAnimationJob = lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { startSearchingAnimation(this@DeviceScanActivity, nameNormal) }
        }
    }

    /**
     * 显示未找到设备状态
     */
    internal fun showNoDeviceFound() {
        Log.d(TAG, "显示未找到设备状态")

        // Read once here, so the same product name is used throughout this view.
        val nameNormal = normalizedNoDeviceMessage
        binding.searchingIndicator.visibility = View.VISIBLE
        binding.tvSearchingText.visibility = View.GONE
        binding.ivSearchingDot.visibility = View.GONE
        binding.tvNotFoundText.visibility = View.VISIBLE
        binding.deviceRecyclerView.visibility = View.GONE
        binding.guideContainer.visibility = View.VISIBLE

        DeviceGuideContent.forDevice(deviceTypeFilter)?.let { content ->
            binding.ivStep1Power.setImageResource(content.firstStepIconRes)
        }

        // 切换为静态图片 2
        val profile = DeviceUiProfileRegistry.profileFor(deviceTypeFilter)
        binding.ivBleDeviceExample.renderDeviceArtwork(profile.artwork, R.mipmap.ic_ble_device_example2)

        binding.tvNotFoundText.text =
            getString(R.string.ble_device_not_found_product_fmt, nameNormal)
        DevicePairingGuidance.bindInstructions(binding.tvStep1Text, binding.tvStep2Text, deviceTypeFilter, isSearching = false)
        binding.btnReSearch.visibility = View.VISIBLE

        // The not-found view may also show the location hint dialog.
        maybeShowLocationDisabledHint()
    }

    /**
     * 显示设备列表状态
     */
    internal fun showDeviceList() {
        Log.d(TAG, "显示设备列表状态")

        // Hides the guide, the indicator and the retry button, and shows only the list.
        binding.searchingIndicator.visibility = View.GONE
        binding.noDeviceFound.visibility = View.GONE
        binding.deviceRecyclerView.visibility = View.VISIBLE
        binding.guideContainer.visibility = View.GONE
        binding.btnReSearch.visibility = View.GONE
    }

    /** 点击设备：校验目标仍有效后请求添加确认，确认后开始准备新增设备。 */
    private fun onDeviceClicked(device: BleDeviceInfo) {
        Log.d(TAG, "点击设备: ${device.name}")
        // Devices that are not connectable get a toast instead of the add flow.
        if (!device.isConnectable) {
            ToastHelper.showMessage(this, R.string.device_scan_protocol_pending, 2500)
            return
        }
        val addr = device.device?.address
        // The address is required because DeviceRef and openPreparedDevice are built from it.
        if (addr.isNullOrBlank()) {
            ToastHelper.showMessage(this, R.string.device_info_invalid, 2000)
            return
        }
        val targetRef = DeviceRef(addr, device.deviceType)
        // A click while another device is being prepared is ignored silently.
        if (preparingAdditionalDevice) return
        // Session, active device, account epoch, recovery candidate and binding state are captured
        // at the click, so later steps can detect any change in between.
        val previousSession = bleDeviceManager.currentDeviceControlSession()
        val previousDeviceRef = bleDeviceManager.activeDeviceRef.value
        val epoch = AccountEpochGates.get(this).snapshot().generation
        val recoveryCandidate = recoveryCandidate(targetRef, epoch)
        val processor = DeviceBindingProcessor.getInstance(this)
        val targetState = processor.currentState(targetRef.normalizedMac)
        // Compares the live binding state and recovery candidate with the values captured at the
        // click.
        fun targetIsCurrent(): Boolean = targetIsCurrent(processor, targetRef, targetState, epoch, recoveryCandidate)
        if (!targetIsCurrent()) {
            ToastHelper.showMessage(this, R.string.device_switch_target_unavailable, 3000)
            return
        }
        // With no coordinator instance, the transfer channel counts as not busy.
        val transferBusy = FileSyncCoordinator.peekInstance()?.isFileTransferChannelBusy() == true
        // The first lambda runs when the confirmation reports that the source device changed; the
        // trailing lambda runs on confirm.
        additionConfirmation.request(
            targetRef,
            R.string.device_addition_confirm_description,
            transferBusy,
            {
                ToastHelper.showMessage(this, R.string.device_addition_source_changed, 3000)
            },
        ) {
            // Checked again because confirmation happens later, after another confirmation may
            // already have started a preparation.
            if (preparingAdditionalDevice) return@request
            preparingAdditionalDevice = true
            ToastHelper.showMessage(this, R.string.device_addition_preparing, 3000)
            // Launched in lifecycleScope, so the preparation is cancelled if the activity is
            // destroyed.
            lifecycleScope.launch {
                connectPreparedDevice(
                    target = targetRef,
                    epochAtClick = epoch,
                    previousDeviceSession = previousSession,
                    previousDeviceRef = previousDeviceRef,
                    device = device,
                    recoveryCandidate = recoveryCandidate,
                    processor = processor,
                    targetState = targetState,
                )
            }
        }
    }

    /** 确认添加后继续打开已准备的设备。 */
    private suspend fun connectPreparedDevice(
        target: DeviceRef,
        epochAtClick: Long,
        previousDeviceSession: DeviceSession?,
        previousDeviceRef: DeviceRef?,
        device: BleDeviceInfo,
        recoveryCandidate: ProBindingRecoveryCandidate?,
        processor: DeviceBindingProcessor,
        targetState: DeviceBindingState?,
    ) {
        // Passes every value captured at the click unchanged to handleDeviceClick.
        handleDeviceClick(this, target, epochAtClick, previousDeviceSession, previousDeviceRef, device, recoveryCandidate, processor, targetState)
    }

    /** The target's binding state and recovery candidate are still those captured at the click. */
    internal fun targetIsCurrent(
        processor: DeviceBindingProcessor,
        target: DeviceRef,
        targetState: DeviceBindingState?,
        epoch: Long,
        recoveryCandidate: ProBindingRecoveryCandidate?,
    ): Boolean =
        processor.currentState(target.normalizedMac) == targetState &&
            recoveryCandidate(target, epoch) == recoveryCandidate &&
            (recoveryCandidate == null ||
                ProBindingRecoveryRows.canContinueConnection(recoveryCandidate, targetState, epoch))

    /**
     * Returns null when bound devices are not Ready, their refresh failed, or they belong to
     * another epoch. singleOrNull also gives null when zero or several candidates match the
     * target.
     */
    private fun recoveryCandidate(target: DeviceRef, epoch: Long): ProBindingRecoveryCandidate? {
        val ready = bleDeviceManager.boundDevicesState.value as? BoundDevicesState.Ready ?: return null
        return if (ready.refreshFailed || ready.accountEpoch != epoch) null
        else ready.proRecoveryCandidates?.singleOrNull { it.device.ref == target }
    }

    /** 打开设备前再次确认账号代次与恢复候选未变化，否则取消配网并提示目标不可用。 */
    internal fun openPreparedDevice(
        device: BleDeviceInfo,
        epochAtClick: Long,
        recoveryCandidate: ProBindingRecoveryCandidate?,
    ) {
        // requireNotNull throws if the device is missing; onDeviceClicked has already checked its
        // address.
        val target = DeviceRef(requireNotNull(device.device).address, device.deviceType)
        val targetMac = target.normalizedMac
        val snapshot = AccountEpochGates.get(this).snapshot()
        // A changed epoch or recovery candidate cancels provisioning for the click epoch and tells
        // the user the target is unavailable.
        if (snapshot.generation != epochAtClick ||
            recoveryCandidate(target, epochAtClick) != recoveryCandidate
        ) {
            bleDeviceManager.cancelDeviceProvisioning(target, epochAtClick)
            ToastHelper.showMessage(this, R.string.device_switch_target_unavailable, 3000)
            return
        }
        // With a recovery candidate, this always returns: to the recovery connect screen when the
        // gate is OPEN and continueConnection runs its block, otherwise after a toast. The normal
        // connect path is never reached.
        if (recoveryCandidate != null) return if (
            snapshot.state == AccountEpochGate.State.OPEN &&
            ProBindingRecoveryRows.continueConnection(
                candidate = recoveryCandidate,
                current = DeviceBindingProcessor.getInstance(this).currentState(targetMac),
                accountEpoch = snapshot.generation,
            ) {
                // Stops the scan and replaces this page with the recovery connect screen.
                stopScanning()
                startActivity(DeviceConnectActivity.existingProRecoveryIntent(this, it))
                finish()
                true
            }
        ) Unit else ToastHelper.showMessage(this, R.string.device_switch_target_unavailable, 3000)
        // 进入配网前停止扫描
        stopScanning()
        // The connect screen receives the click epoch, so it can compare it with the current
        // account epoch.
        val intent = Intent(this, DeviceConnectActivity::class.java).apply {
            putExtra("device", device.device)
            putExtra("ui_advertised_name", device.name)
            putExtra("device_type", device.deviceType.apiValue)
            putExtra("scan_account_epoch", epochAtClick)
            // Example: an MR20 bound to another account gets true; any other type, or an MR20 in
            // any other state, gets false.
            val needsBondInfo = device.deviceType == DeviceType.MR20 &&
                device.bindState == BindState.BOUND_OTHER
            putExtra("require_bond_info", needsBondInfo)
        }
        // Starting the connect screen and then finishing removes this page from the back stack.
        startActivity(intent)
        finish()
    }

    /**
     * 定位服务未开启时弹窗引导开启；弹窗已在显示或页面正在结束时不弹出。
     */
    private fun maybeShowLocationDisabledHint() {
        // When the location service is on, no hint is needed.
        if (permissionManager.isLocationEnabled()) return
        // 避免重复弹窗
        if (locationHintDialog?.isShowing == true) return
        // No dialog is built for a finishing or destroyed activity.
        if (isFinishing || isDestroyed) return

        // The handle is kept so the next call can skip a duplicate and onDestroy can dismiss it.
        locationHintDialog = FigDialog.Builder(this)
            .setTitle(getString(R.string.ble_scan_location_hint_title))
            .setMessage(getString(R.string.ble_scan_location_hint_msg))
            .setPrimaryAction(
                label = getString(R.string.ble_scan_location_hint_open),
                onClick = { permissionManager.requestLocationEnable() }
            )
            .setSecondaryAction(label = getString(R.string.cancel))
            .build()
        locationHintDialog?.show()
    }

    /**
     * Coming back from settings may have fixed a prerequisite, so the scan restarts when the state
     * allows resuming and BLE is ready.
     */
    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        // 从设置等页面返回后，若页面可恢复且扫描条件已满足，则重新开始扫描。
        if (::permissionManager.isInitialized && pageScanState.canResumeAfterReadinessChange &&
            permissionManager.isReadyForBle()
        ) {
            prepareBleAndStartScanning()
        }
        ActivityInjector.onActivityPostResumed(this)
    }

    /**
     * The receiver is unregistered first, so no broadcast restarts a scan during teardown; the
     * scan, queries, dialog and gate are then released.
     */
    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        super.onDestroy()
        unregisterReceiver(bluetoothReceiver)
        stopScanning()
        bindingStatusDisposables.clear()
        locationHintDialog?.dismiss()
        locationHintDialog = null
        gate.dismiss()
        ToastHelper.hideToast()
        ActivityInjector.onActivityPostDestroyed(this)
    }

    /**
     * super finishes the page; the scan is stopped explicitly as well.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        stopScanning()
    }

    override fun onPause() {
        ActivityInjector.onActivityPrePaused(this)
        super.onPause()
        ActivityInjector.onActivityPostPaused(this)
    }

    override fun onRestart() {
        ActivityInjector.onActivityPreRestarted(this)
        super.onRestart()
        ActivityInjector.onActivityPostRestarted(this)
    }

    override fun onStart() {
        ActivityInjector.onActivityPreStarted(this)
        super.onStart()
        ActivityInjector.onActivityPostStarted(this)
    }

    override fun onStop() {
        ActivityInjector.onActivityPreStopped(this)
        super.onStop()
        ActivityInjector.onActivityPostStopped(this)
    }
}

package com.ralriro.drone

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider

import com.ralriro.drone.firstrun.FirstRun
import com.ralriro.drone.firstrun.FirstRunStep
import com.ralriro.drone.firstrun.FirstRunStore
import com.ralriro.drone.firstrun.StartupApp
import com.ralriro.drone.preflight.HealthEvaluator
import com.ralriro.drone.preflight.SubsystemState
import com.ralriro.drone.ui.DcaSymbolView
import com.ralriro.drone.ui.roleColor

class MainActivity : AppCompatActivity(), StreamService.StatusCallback {

    // ── 화면 상태 ─────────────────────────────────────────────────────────────

    /**
     * 이번 실행의 화면 상태.
     */
    private enum class Screen {
        /** SDK 부팅·레지스트레이션 중. */
        SDK_INIT,

        /** 아직 끝나지 않은 첫실행 관문을 풀스크린으로 진행 중. 관문 주인은 currentStep. */
        FIRST_RUN,

        /** 홈 화면. */
        HOME,
    }

    private var currentScreen = Screen.SDK_INIT

    /** [Screen.FIRST_RUN] 일 때만 의미 있는 현재 관문. */
    private var currentStep: FirstRunStep? = null

    // ── 첫실행 풀스크린 정거장 ────────────────────────────────────────────────

    private lateinit var layoutSdkInit: View
    private lateinit var tvInitTitle: TextView
    private lateinit var tvStatusLabel: TextView
    private lateinit var progressBarSdk: ProgressBar
    private lateinit var layoutInitError: View
    private lateinit var tvSdkErrorMsg: TextView

    private lateinit var layoutWelcome: View
    private lateinit var layoutLinkPhone: View
    private lateinit var dotLinkStatus: View
    private lateinit var tvLinkStatus: TextView
    private lateinit var tvLinkHint: TextView
    private lateinit var btnLinkSkip: Button
    private lateinit var btnLinkAction: Button

    private lateinit var layoutAutoStart: View
    private lateinit var groupAutoSteps: View
    private lateinit var groupAutoDone: View
    private lateinit var btnAutoLater: Button
    private lateinit var btnAutoAction: Button

    // ── HOME 본체 ─────────────────────────────────────────────────────────────

    private lateinit var layoutHome: View
    private lateinit var bannerPilot2: View
    private lateinit var tvPilot2Advisory: TextView
    private lateinit var btnPilot2Settings: View
    private lateinit var btnPilot2Dismiss: View
    private lateinit var btnFreeFly: View
    private lateinit var btnMission: View
    private lateinit var btnDemoHeader: Button
    private lateinit var btnHealthStatus: View
    private lateinit var dotHealthStatus: View
    private lateinit var tvHealthLabel: TextView
    private lateinit var groupWaitingLink: View
    private lateinit var dotWaitingLink: View
    private lateinit var btnPhoneChip: View
    private lateinit var ivPhoneChip: ImageView
    private lateinit var tvPhoneChip: TextView

    private lateinit var firstRunStore: FirstRunStore

    // ── DCA 브랜드 스플래시 ───────────────────────────────────────────────────

    private lateinit var layoutSplash: View
    private lateinit var splashDisc: View
    private lateinit var splashSymbol: DcaSymbolView
    private lateinit var splashWordmark: TextView
    /**
     * This is non-null only while an animated cycle is running.
     */
    private var splashAnimator: ValueAnimator? = null

    /** 레이아웃이 잡힌 뒤 계산되는 워드마크의 기준 y. rise 오프셋이 더해집니다. */
    private var wordmarkRestY = 0f

    // ── SDK 초기화 ────────────────────────────────────────────────────────────

    /**
     * StreamService 의 SDK 단계와 실패 여부를 SDK_INIT 화면에 반영합니다.
     */
    override fun onSdkStage(stage: SdkStage, failed: Boolean, errorMsg: String?) {
        if (failed) {
            // A failure reports itself from any screen: it moves back to SDK_INIT and drops
            // currentStep.
            showSdkInitScreen()
            tvInitTitle.setText(R.string.init_failed_title)
            tvStatusLabel.visibility = View.GONE
            progressBarSdk.visibility = View.GONE
            layoutInitError.visibility = View.VISIBLE
            // A null message shows as empty text.
            tvSdkErrorMsg.text = errorMsg ?: ""
            return
        }

        layoutInitError.visibility = View.GONE
        tvInitTitle.setText(R.string.init_title)
        tvStatusLabel.visibility = View.VISIBLE
        progressBarSdk.visibility = View.VISIBLE

        when (stage) {
            SdkStage.SDK -> {
                // Each stage advances the UI only while SDK_INIT is showing. Stage values replayed
                // on a later rebind therefore cannot pull the user out of FIRST_RUN or HOME.
                if (currentScreen == Screen.SDK_INIT) {
                    tvStatusLabel.setText(R.string.init_starting)
                    progressBarSdk.progress = 30
                }
            }
            SdkStage.REGISTER -> {
                if (currentScreen == Screen.SDK_INIT) {
                    tvStatusLabel.setText(R.string.init_registering)
                    progressBarSdk.progress = 65
                }
            }
            // Both stages advance. The screen check keeps showNextScreen to the first of them,
            // because showNextScreen leaves SDK_INIT.
            SdkStage.AIRCRAFT, SdkStage.READY -> {
                if (currentScreen == Screen.SDK_INIT) {
                    progressBarSdk.progress = 100
                    showNextScreen()
                }
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast only holds for a binder from StreamService's LocalBinder.
            val sv = (binder as StreamService.LocalBinder).service
            streamService = sv
            sv.statusCallback = this@MainActivity
            serviceBound = true
            // 바인드 전에 이미 지나간 상태도 놓치지 않도록 서비스의 마지막 값을 바로 적용.
            onSdkStage(sv.sdkStage, sv.sdkFailed, sv.sdkErrorMsg)
            onPairStatus(sv.pairStatus, sv.connectedPhoneIp)
            onAircraftConnected(sv.aircraftConnected)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The flag is cleared so a rebind can happen even though onStop may not run; the dead
            // binding is released first, as onStop no longer sees it.
            if (streamService?.statusCallback === this@MainActivity) streamService?.statusCallback = null
            if (bindingInitiated) unbindService(this)
            streamService = null
            serviceBound = false
            // onStop 없이 끊겨도 다음 onStart 에서 다시 바인드할 수 있도록 플래그를 내림.
            bindingInitiated = false
        }
    }

    // ── Phone-link status ────────────────────────────────────────────────────

    /** Drives the home phone-link chip and the first-run link step off one pair signal. */
    override fun onPairStatus(status: PairStatus, phoneIp: String) {
        renderPhoneChip(status == PairStatus.PAIRED)
        // The chip always follows the pair state. The link step is redrawn only while it is the
        // active step.
        if (currentScreen == Screen.FIRST_RUN && currentStep == FirstRunStep.LINK_PHONE) {
            renderLinkStep(status)
        }
    }

    /**
     * Gates the two flight actions on a live link and pulses the "대기 중" cue only
     * while we are waiting. Called on the callback and straight after the
     * service binds so a state that already fired before us is never lost.
     */
    override fun onAircraftConnected(connected: Boolean) {
        setTileEnabled(btnFreeFly, connected)
        setTileEnabled(btnMission, connected)
        groupWaitingLink.visibility = if (connected) View.INVISIBLE else View.VISIBLE
        // animateDot skips views that already have an animation, so repeated disconnect callbacks
        // do not restart the pulse.
        if (connected) dotWaitingLink.clearAnimation() else animateDot(dotWaitingLink)

        // 처음 연결될 때 한 번만 텔레메트리·사전점검 수신을 시작. 연결이 끊기면 상태 알약은 DISCONNECTED.
        if (connected && !healthListening) {
            healthListening = true
            healthViewModel.startTelemetryUpdates()
            healthViewModel.startPreflightUpdates()
        }
        // A later preflight emission observed in onCreate repaints the pill from HealthEvaluator
        // and replaces this DISCONNECTED state.
        if (!connected) renderHealthPill(SubsystemState.DISCONNECTED)
    }

    /**
     * 전체 자가진단 상태를 홈의 상태 알약에 표시합니다. 경고일 때 점만 dcaWarning 톤을 씁니다.
     */
    private fun renderHealthPill(state: SubsystemState) {
        val (labelRes, colorAttr) = when (state) {
            SubsystemState.NORMAL -> R.string.hms_state_normal to R.attr.dcaSuccess
            SubsystemState.WARNING -> R.string.hms_state_warning to R.attr.dcaWarningText
            SubsystemState.ERROR -> R.string.hms_state_error to R.attr.dcaError
            SubsystemState.DISCONNECTED -> R.string.hms_state_disconnected to R.attr.dcaTextSecondary
            SubsystemState.UNKNOWN -> R.string.hms_state_unknown to R.attr.dcaTextSecondary
        }
        val pill = roleColor(colorAttr)
        tvHealthLabel.text = getString(labelRes)
        tvHealthLabel.setTextColor(pill)
        dotHealthStatus.backgroundTintList =
            ColorStateList.valueOf(
                if (state == SubsystemState.WARNING) roleColor(R.attr.dcaWarning) else pill,
            )
        paintPill(btnHealthStatus, pill)
    }

    private fun renderPhoneChip(linked: Boolean) {
        val tint = roleColor(if (linked) R.attr.dcaSuccess else R.attr.dcaTextSecondary)
        tvPhoneChip.setText(if (linked) R.string.home_phone_linked else R.string.home_phone_none)
        tvPhoneChip.setTextColor(tint)
        ivPhoneChip.imageTintList = ColorStateList.valueOf(tint)
        paintPill(btnPhoneChip, tint)
    }

    /**
     * Backs a pill's text and icon with a stroked, fully-rounded surface so the chip
     * reads as something to tap. The stroke and the label share [tone].
     */
    private fun paintPill(view: View, tone: Int) {
        val surface = GradientDrawable().apply {
            // A 28dp radius reads as fully round for pills up to 56dp tall.
            cornerRadius = dp(PILL_RADIUS_DP).toFloat()
            setColor(roleColor(R.attr.dcaSurface))
            setStroke(dp(PILL_STROKE_DP), tone)
        }
        // With a null mask, the ripple is clipped to the rounded surface drawable.
        view.background =
            RippleDrawable(
                ColorStateList.valueOf(roleColor(androidx.appcompat.R.attr.colorControlHighlight)),
                surface,
                null,
            )
    }

    /**
     * Dims a tile that needs the aircraft and stops it taking clicks or focus.
     */
    private fun setTileEnabled(
        tile: View,
        enabled: Boolean,
    ) {
        tile.alpha = if (enabled) 1f else TILE_DISABLED_ALPHA
        // These must be applied after setOnClickListener, because setting a click listener makes
        // the view clickable again. onCreate sets the listeners, and this runs later from the
        // service callbacks.
        tile.isClickable = enabled
        tile.isFocusable = enabled
    }

    /**
     * The result is truncated, not rounded. For example, 2dp at density 2.625 is 5.25 px, which
     * becomes 5.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    // ── Pairing help modal ───────────────────────────────────────────────────

    /**
     * How-to-pair guide, shown as a dialog on a transparent window over a 0.65 scrim.
     */
    private fun showPairHelpModal() {
        val content = layoutInflater.inflate(R.layout.view_pair_help, null)
        val dialog = AlertDialog.Builder(this).setView(content).create()
        // Transparent window background so the content card is the visible surface.
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(DEMO_PANEL_SCRIM)
            setWindowAnimations(R.style.DcaDialogAnimation)
        }
        content.findViewById<View>(R.id.btnPairHelpDone).setOnClickListener { dialog.dismiss() }
        dialog.show()
        // 가로 화면에서 너무 넓어지지 않도록 폭을 고정.
        dialog.window?.setLayout(dp(PAIR_HELP_WIDTH_DP), LayoutParams.WRAP_CONTENT)
    }

    // ── Permissions ───────────────────────────────────────────────────────────

    /** 권한 요청을 이미 했는지. 홈에 들어올 때 아직이면 한 번 요청합니다. */
    private var permissionsAsked = false
    private var pilot2Dismissed = false
    private var serviceBound = false

    /**
     * bindService 를 호출했지만 아직 연결되지 않았을 수 있는 상태. onStart 의 중복 바인드를 막고,
     * onStop 에서 정리할 바인딩이 있는지 알려 줍니다.
     */
    private var bindingInitiated = false

    private var streamService: StreamService? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private val hideSplashRunnable = Runnable { hideSplash() }

    /**
     * 이 액티비티가 직접 다른 화면을 연 경우. 그 뒤의 onStop 에서는 복귀 스플래시를 예약하지 않습니다.
     */
    private var openedOwnScreen = false

    /**
     * 텔레메트리·사전점검 수신을 이미 시작했는지.
     */
    private var healthListening = false
    /**
     * This is created on first use, which is the observe call in onCreate.
     */
    private val healthViewModel: FlightViewModel by lazy { ViewModelProvider(this)[FlightViewModel::class.java] }

    /** onStop 에서 정해져 onRestart 에서 스플래시를 다시 재생할지 알려 줍니다. */
    private var splashOnReturn = false

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // 시스템 스플래시는 바로 걷고 앱 자체 스플래시로 넘깁니다.
        installSplashScreen().setOnExitAnimationListener { it.remove() }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        layoutSplash = findViewById(R.id.layoutSplash)
        splashDisc = findViewById(R.id.splashDisc)
        splashSymbol = findViewById(R.id.splashSymbol)
        splashWordmark = findViewById(R.id.splashWordmark)
        // Accent only the last word of the brand expansion.
        val brandExpansion = getString(R.string.splash_brand_expansion)
        splashWordmark.text =
            SpannableString(brandExpansion).apply {
                // The accent starts after the last space. With no space, lastIndexOf gives −1 and
                // the whole text is accented. "Alpha Beta Gamma" accents 11 to 16.
                setSpan(
                    ForegroundColorSpan(roleColor(R.attr.dcaAccent)),
                    brandExpansion.lastIndexOf(' ') + 1,
                    brandExpansion.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        // This runs before any screen is chosen. The splash overlay is not one of the views
        // showOnly toggles, so screen changes leave it alone.
        playSplash()

        firstRunStore = FirstRunStore(this)

        // ① SDK 초기화 화면
        layoutSdkInit = findViewById(R.id.layoutSdkInit)
        tvInitTitle = findViewById(R.id.tvInitTitle)
        tvStatusLabel = findViewById(R.id.tvStatusLabel)
        progressBarSdk = findViewById(R.id.progressBarSdk)
        layoutInitError = findViewById(R.id.layoutInitError)
        tvSdkErrorMsg = findViewById(R.id.tvSdkErrorMsg)

        // ② 첫실행 관문
        layoutWelcome = findViewById(R.id.layoutWelcome)
        layoutLinkPhone = findViewById(R.id.layoutLinkPhone)
        dotLinkStatus = findViewById(R.id.dotLinkStatus)
        tvLinkStatus = findViewById(R.id.tvLinkStatus)
        tvLinkHint = findViewById(R.id.tvLinkHint)
        btnLinkSkip = findViewById(R.id.btnLinkSkip)
        btnLinkAction = findViewById(R.id.btnLinkAction)

        layoutAutoStart = findViewById(R.id.layoutAutoStart)
        groupAutoSteps = findViewById(R.id.groupAutoSteps)
        groupAutoDone = findViewById(R.id.groupAutoDone)
        btnAutoLater = findViewById(R.id.btnAutoLater)
        btnAutoAction = findViewById(R.id.btnAutoAction)

        // ③ 홈 본체
        layoutHome = findViewById(R.id.layoutHome)
        findViewById<TextView>(R.id.tvVersionStamp).text =
            getString(R.string.splash_version_stamp, BuildConfig.VERSION_NAME, BuildConfig.DJI_SDK_VERSION)
        bannerPilot2 = findViewById(R.id.bannerPilot2)
        tvPilot2Advisory = findViewById(R.id.tvPilot2Advisory)
        btnPilot2Settings = findViewById(R.id.btnPilot2Settings)
        btnPilot2Dismiss = findViewById(R.id.btnPilot2Dismiss)
        btnFreeFly = findViewById(R.id.btnFreeFly)
        btnMission = findViewById(R.id.btnMission)
        btnDemoHeader = findViewById(R.id.btnDemoHeader)
        btnHealthStatus = findViewById(R.id.btnHealthStatus)
        dotHealthStatus = findViewById(R.id.dotHealthStatus)
        tvHealthLabel = findViewById(R.id.tvHealthLabel)
        groupWaitingLink = findViewById(R.id.groupWaitingLink)
        dotWaitingLink = findViewById(R.id.dotWaitingLink)
        btnPhoneChip = findViewById(R.id.btnPhoneChip)
        ivPhoneChip = findViewById(R.id.ivPhoneChip)
        tvPhoneChip = findViewById(R.id.tvPhoneChip)

        // SDK 화면
        findViewById<View>(R.id.btnInitWifi).setOnClickListener {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        findViewById<View>(R.id.btnRetry).setOnClickListener {
            // 재시도 즉시 실패 패널을 등록 중 진행률 화면으로 되돌립니다.
            onSdkStage(SdkStage.REGISTER, false, null)
            streamService?.retryRegistration()
        }

        // 첫실행 관문
        findViewById<View>(R.id.btnWelcomeStart).setOnClickListener {
            // Permissions are requested without waiting for the answer before moving past WELCOME.
            requestPermissions()
            finishStep(FirstRunStep.WELCOME)
        }
        findViewById<View>(R.id.btnLinkHelp).setOnClickListener { showPairHelpModal() }
        btnLinkSkip.setOnClickListener { finishStep(FirstRunStep.LINK_PHONE) }
        btnAutoLater.setOnClickListener { finishStep(FirstRunStep.AUTO_START) }

        // 홈 본체
        btnFreeFly.setOnClickListener {
            startActivity(Intent(this, FlightActivity::class.java))
        }
        btnMission.setOnClickListener { openMissionEntry() }
        btnDemoHeader.setOnClickListener { showDemoPanel() }
        btnHealthStatus.setOnClickListener {
            startActivity(Intent(this, HmsActivity::class.java))
        }
        btnPhoneChip.setOnClickListener { showPairHelpModal() }
        // 서비스가 연결되기 전에는 미연결로 표시.
        renderPhoneChip(false)

        // 사전점검 입력이 바뀔 때마다 전체 상태를 다시 평가.
        healthViewModel.preflight.observe(this) { inputs ->
            renderHealthPill(HealthEvaluator.overall(inputs))
        }

        // Pilot 2 충돌 어드바이저리
        btnPilot2Settings.setOnClickListener { openPilot2Settings() }
        bannerPilot2.setOnClickListener { openPilot2Settings() }
        btnPilot2Dismiss.setOnClickListener {
            // The dismissal is a plain field, so it lasts only for this activity instance.
            pilot2Dismissed = true
            bannerPilot2.visibility = View.GONE
        }
        renderPilot2Advisory()
    }

    override fun onStart() {
        super.onStart()
        // The service is started as well as bound, so unbinding in onStop does not on its own end
        // it.
        ContextCompat.startForegroundService(this, Intent(this, StreamService::class.java))
        // 이미 바인드했거나 바인드 중이면 다시 바인드하지 않음.
        if (!serviceBound && !bindingInitiated) {
            bindService(Intent(this, StreamService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
            bindingInitiated = true
        }
    }

    override fun onRestart() {
        super.onRestart()
        if (splashOnReturn) {
            playSplash()
            // 홈에 있는 동안 첫실행 관문이 다시 필요해졌으면 그 관문으로.
            if (currentScreen == Screen.HOME && FirstRun.nextStep(firstRunStore.facts()) != null) {
                showNextScreen()
            }
        }
        splashOnReturn = false
    }

    override fun onResume() {
        super.onResume()
        // The package's enabled state can change while the user is away, so it is checked again on
        // every resume.
        checkPilot2()
        // 자동 시작 설정에서 돌아왔을 수 있으므로 AUTO_START 관문을 다시 그림.
        if (currentScreen == Screen.FIRST_RUN && currentStep == FirstRunStep.AUTO_START) {
            renderAutoStartStep()
        }
    }

    /** startActivity 도 여기를 거치므로, 직접 연 화면으로 떠나는 것을 표시합니다. */
    override fun startActivityForResult(
        intent: Intent,
        requestCode: Int,
        options: Bundle?,
    ) {
        // The flag is set before the launch, so it is true even when the launch throws.
        // openAutoStartSettings then makes its fallback call with the flag still set.
        openedOwnScreen = true
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onStop() {
        super.onStop()
        // 직접 연 화면이 아니고 화면이 켜진 채 떠났을 때만 돌아올 때 스플래시를 재생.
        val managed = openedOwnScreen
        openedOwnScreen = false
        // A screen that is off or unknown counts as not interactive, so coming back after the
        // screen was turned off plays no splash.
        splashOnReturn = !managed && getSystemService(PowerManager::class.java)?.isInteractive == true
        dropSplash()

        // 예약된 자동 진행 등을 취소.
        mainHandler.removeCallbacksAndMessages(null)

        // The callback is detached first, so no status update reaches these views after the stop.
        if (streamService?.statusCallback === this@MainActivity) streamService?.statusCallback = null
        // Nothing was bound and no bind is pending, so there is nothing to tear down.
        if (!serviceBound && !bindingInitiated) return
        if (bindingInitiated) unbindService(serviceConnection)
        serviceBound = false
        bindingInitiated = false
        streamService = null
    }

    /**
     * 헤드라인만 본문색·굵게 강조한 Pilot 2 안내문.
     */
    private fun renderPilot2Advisory() {
        val headline = getString(R.string.home_pilot2_headline)
        val detail = getString(R.string.home_pilot2_detail)
        tvPilot2Advisory.text =
            SpannableStringBuilder(headline + detail).apply {
                setSpan(
                    ForegroundColorSpan(roleColor(R.attr.dcaText)),
                    0,
                    headline.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                setSpan(StyleSpan(Typeface.BOLD), 0, headline.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
    }

    /**
     * DJI Pilot 2 가 설치되어 켜져 있는지. 설치되지 않았으면 false.
     */
    private fun isPilot2Enabled(): Boolean =
        try {
            // This throws IllegalArgumentException when the package is not installed. DEFAULT
            // falls back to the manifest's enabled flag, and ENABLED lands in the else branch as
            // true.
            when (packageManager.getApplicationEnabledSetting(PILOT2_PACKAGE)) {
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ->
                    packageManager
                        .getApplicationInfo(PILOT2_PACKAGE, 0)
                        .enabled
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED,
                -> false
                else -> true
            }
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    // ── 임무 ──────────────────────────────────────────────────────────────────

    /** 미션 계획 목록 화면을 엽니다. */
    private fun openMissionEntry() = startActivity(Intent(this, MissionPlansActivity::class.java))

    // ── 데모 패널 ──────────────────────────────────────────────────────────────

    /** 시뮬레이터·합성 피드·데모 스크립터를 켜고 끄는 패널. */
    private fun showDemoPanel() {
        // This is a snapshot taken when the panel opens. With no service bound, every box starts
        // unchecked and taps do nothing.
        val state =
            booleanArrayOf(
                streamService?.isSimulatorEnabled() ?: false,
                streamService?.isSyntheticFeedActive ?: false,
                streamService?.isDemoScripterActive ?: false,
            )

        val content = layoutInflater.inflate(R.layout.view_demo_panel, null)
        val boxes =
            listOf<View>(
                content.findViewById(R.id.boxDemoSim),
                content.findViewById(R.id.boxDemoFeed),
                content.findViewById(R.id.boxDemoScript),
            )
        val ticks =
            listOf<View>(
                content.findViewById(R.id.tickDemoSim),
                content.findViewById(R.id.tickDemoFeed),
                content.findViewById(R.id.tickDemoScript),
            )
        val rows =
            listOf<View>(
                content.findViewById(R.id.rowDemoSim),
                content.findViewById(R.id.rowDemoFeed),
                content.findViewById(R.id.rowDemoScript),
            )

        fun paint(i: Int) {
            boxes[i].setBackgroundResource(if (state[i]) R.drawable.bg_demo_check_on else R.drawable.bg_demo_check_off)
            ticks[i].visibility = if (state[i]) View.VISIBLE else View.GONE
        }
        for (i in state.indices) paint(i)

        rows.forEachIndexed { i, row ->
            row.setOnClickListener {
                val sv = streamService ?: return@setOnClickListener
                val turningOn = !state[i]
                // The index order must match the boxes, ticks and rows lists: simulator, feed,
                // script.
                when (i) {
                    0 -> {
                        // 시뮬레이터는 기체가 연결돼 있어야 켤 수 있음.
                        if (turningOn && !sv.aircraftConnected) {
                            Toast.makeText(this, R.string.demo_needs_aircraft, Toast.LENGTH_LONG).show()
                            return@setOnClickListener
                        }
                        sv.setSimulatorEnabled(turningOn)
                    }
                    1 -> sv.setSyntheticFeedEnabled(turningOn)
                    2 -> sv.setDemoScripterEnabled(turningOn)
                }
                // The box is flipped after the service call, with no check that the call took
                // effect.
                state[i] = turningOn
                paint(i)
            }
        }

        content.findViewById<View>(R.id.tvDemoInert).visibility = View.VISIBLE

        val dialog = AlertDialog.Builder(this).setView(content).create()
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Same 0.65 scrim as the pairing guide.
            setDimAmount(DEMO_PANEL_SCRIM)
            setWindowAnimations(R.style.DcaDialogAnimation)
        }
        content.findViewById<View>(R.id.btnDemoDone).setOnClickListener { dialog.dismiss() }
        // 첫실행 리셋 버튼은 숨겨 둠.
        content.findViewById<View>(R.id.btnDemoFirstRun).apply {
            visibility = View.GONE
            setOnClickListener {
                firstRunStore.reset()
                dialog.dismiss()
                Toast.makeText(this@MainActivity, R.string.demo_first_run_reset, Toast.LENGTH_LONG).show()
            }
        }
        // 프로브 화면 버튼도 숨겨 둠.
        content.findViewById<View>(R.id.btnDemoProbes).apply {
            visibility = View.GONE
            setOnClickListener {
                dialog.dismiss()
                startActivity(
                    Intent().setClassName(this@MainActivity, "com.ralriro.drone.probe.ProbeActivity"),
                )
            }
        }
        dialog.show()
        // 가로 화면에서 너무 넓어지지 않도록 폭을 고정.
        dialog.window?.setLayout(dp(DEMO_PANEL_WIDTH_DP), LayoutParams.WRAP_CONTENT)
    }

    // ── ① SDK 초기화 화면 ─────────────────────────────────────────────────────

    private fun showSdkInitScreen() {
        currentScreen = Screen.SDK_INIT
        currentStep = null
        showOnly(layoutSdkInit)
    }

    // ── 첫실행 여정 ───────────────────────────────────────────────────────────

    /**
     * 남은 첫실행 관문이 있으면 그 관문을, 없으면 홈을 보여 줍니다.
     */
    private fun showNextScreen() {
        val step = FirstRun.nextStep(firstRunStore.facts())
        if (step == null) {
            showHomeScreen()
            return
        }
        showFirstRunStep(step)
    }

    /** 관문을 풀스크린으로 보여 줍니다. */
    private fun showFirstRunStep(step: FirstRunStep) {
        currentScreen = Screen.FIRST_RUN
        currentStep = step
        // 이전 관문의 예약 작업(자동 진행) 취소.
        mainHandler.removeCallbacksAndMessages(null)

        when (step) {
            FirstRunStep.WELCOME -> showOnly(layoutWelcome)
            FirstRunStep.LINK_PHONE -> {
                showOnly(layoutLinkPhone)
                // With no service yet, the step shows the waiting state.
                renderLinkStep(streamService?.pairStatus ?: PairStatus.IDLE)
            }
            FirstRunStep.AUTO_START -> {
                showOnly(layoutAutoStart)
                renderAutoStartStep()
            }
        }
    }

    /** 관문을 끝냄으로 기록하고 다음 화면으로. */
    private fun finishStep(step: FirstRunStep) {
        // The step is recorded before showNextScreen, so FirstRun.nextStep no longer returns it.
        firstRunStore.markDone(step)
        showNextScreen()
    }

    private fun showHomeScreen() {
        currentScreen = Screen.HOME
        currentStep = null
        mainHandler.removeCallbacksAndMessages(null)
        // Leaving the link step stops its dot pulse, which showOnly alone would not do.
        dotLinkStatus.clearAnimation()
        showOnly(layoutHome)
        checkPilot2()

        // 아직 요청하지 않았으면 홈에 들어올 때 권한 요청.
        if (!permissionsAsked) requestPermissions()
    }

    private fun showOnly(screen: View) {
        // After this, exactly one of the five screens is visible.
        for (sv in listOf(layoutSdkInit, layoutWelcome, layoutLinkPhone, layoutAutoStart, layoutHome)) {
            sv.visibility = if (sv == screen) View.VISIBLE else View.GONE
        }
    }

    // ── LINK_PHONE ────────────────────────────────────────────────────────────

    /**
     * 폰 연결 관문을 페어 상태에 맞춰 그립니다. 연결되면 잠시 뒤 자동으로 다음 관문으로 넘어갑니다.
     */
    private fun renderLinkStep(status: PairStatus) {
        val (title, hint, tone) =
            when (status) {
                PairStatus.PAIRED -> Triple(R.string.fr_link_linked, R.string.fr_link_linked_hint, R.attr.dcaSuccess)
                PairStatus.FAILED -> Triple(R.string.fr_link_failed, R.string.fr_link_failed_hint, R.attr.dcaError)
                else -> Triple(R.string.fr_link_waiting, R.string.fr_link_waiting_hint, R.attr.dcaTextSecondary)
            }
        tvLinkStatus.setText(title)
        tvLinkHint.setText(hint)
        // 대기·탐색 중에만 점이 깜박임.
        dotLinkStatus.backgroundTintList = ColorStateList.valueOf(roleColor(tone))
        // The else in the when above also covers statuses other than IDLE and SEARCHING. Those get
        // the waiting text but a still dot.
        if (status == PairStatus.IDLE || status == PairStatus.SEARCHING) {
            animateDot(dotLinkStatus)
        } else {
            dotLinkStatus.clearAnimation()
        }

        btnLinkSkip.visibility = if (status == PairStatus.PAIRED) View.GONE else View.VISIBLE
        btnLinkAction.setText(if (status == PairStatus.FAILED) R.string.fr_link_retry else R.string.fr_continue)
        val actionEnabled = status == PairStatus.PAIRED || status == PairStatus.FAILED
        // Outside PAIRED and FAILED the button is disabled and its listener is null.
        btnLinkAction.isEnabled = actionEnabled
        btnLinkAction.alpha = if (actionEnabled) 1f else TILE_DISABLED_ALPHA
        btnLinkAction.setOnClickListener(
            when (status) {
                PairStatus.PAIRED -> View.OnClickListener { finishStep(FirstRunStep.LINK_PHONE) }
                PairStatus.FAILED -> View.OnClickListener { streamService?.retryPairing() }
                else -> null
            },
        )

        // 이전 자동 진행 예약을 지우고, 연결됐으면 새로 예약.
        mainHandler.removeCallbacksAndMessages(null)
        if (status == PairStatus.PAIRED) {
            // Every PAIRED render restarts the 1500 ms timer.
            mainHandler.postDelayed({
                // The step check keeps this from finishing the step again after the user has
                // already continued or the screen has changed.
                if (currentStep == FirstRunStep.LINK_PHONE) finishStep(FirstRunStep.LINK_PHONE)
            }, LINKED_AUTO_ADVANCE_MS)
        }
    }

    // ── AUTO_START ────────────────────────────────────────────────────────────

    /**
     * 자동 시작 앱이 DCA 로 정해졌는지에 따라 설정 안내 또는 완료 화면을 보여 줍니다.
     */
    private fun renderAutoStartStep() {
        // The listener below captures done as it is now. onResume redraws the step so a choice
        // made in settings is picked up.
        val done = firstRunStore.autoStart() == StartupApp.Choice.DCA
        groupAutoSteps.visibility = if (done) View.GONE else View.VISIBLE
        groupAutoDone.visibility = if (done) View.VISIBLE else View.GONE
        btnAutoLater.visibility = if (done) View.GONE else View.VISIBLE
        btnAutoAction.setText(if (done) R.string.fr_continue else R.string.fr_auto_open)
        btnAutoAction.setOnClickListener {
            if (done) finishStep(FirstRunStep.AUTO_START) else openAutoStartSettings()
        }
    }

    private fun openAutoStartSettings() {
        // 앱 설정 화면을 열고, 열 수 없으면 일반 설정으로.
        try {
            // This names a settings activity directly. A missing activity or one that is not
            // exported falls back to the general settings screen.
            startActivity(
                Intent().setClassName(
                    "com.android.settings",
                    APPS_SETTINGS_ACTIVITY,
                ),
            )
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        } catch (e: SecurityException) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    // ── DCA 스플래시 ──────────────────────────────────────────────────────────

    /**
     * 브랜드 스플래시 재생: 심볼이 펄스하고 워드마크가 떠오른 뒤 페이드아웃합니다.
     * 애니메이션이 꺼져 있으면 정지 화면을 한 사이클 동안 보여 줍니다.
     */
    private fun playSplash() {
        splashAnimator?.let {
            // 취소된 애니메이터의 onAnimationEnd 가 hideSplash 를 부르지 않도록 참조를 먼저 지움.
            splashAnimator = null
            it.cancel()
        }
        // A hide still queued from a static cycle would cut the new splash short.
        layoutSplash.removeCallbacks(hideSplashRunnable)
        // Cancelling the running fade also skips its end action, so it cannot set the splash to
        // GONE after this makes it visible.
        layoutSplash.animate().cancel()
        layoutSplash.alpha = 1f
        layoutSplash.visibility = View.VISIBLE
        // 위치 계산은 레이아웃이 잡힌 뒤에만.
        if (layoutSplash.isLaidOut && !layoutSplash.isLayoutRequested) {
            positionSplash()
        } else {
            layoutSplash.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    v.removeOnLayoutChangeListener(this)
                    positionSplash()
                }
            })
        }

        // This is false when the system animator duration scale is 0. The end frame then stays up
        // for one cycle length before hiding.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            // 애니메이션이 꺼져 있으면 정지 화면.
            splashSymbol.pulse = 0f
            showWordmark(1f)
            layoutSplash.postDelayed(hideSplashRunnable, SPLASH_CYCLE_MS)
            return
        }

        showWordmark(0f)
        val crescendo = DecelerateInterpolator()
        splashAnimator =
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = SPLASH_CYCLE_MS
                interpolator = LinearInterpolator()
                addUpdateListener { anim ->
                    val f = anim.animatedValue as Float
                    // 펄스는 사이클의 SPLASH_PULSE_END 지점에서 최대.
                    splashSymbol.pulse = (f / SPLASH_PULSE_END).coerceAtMost(1f)
                    // The wordmark window runs from 0.25 to 0.75 of the cycle, which is 300 ms to
                    // 900 ms. At f = 0.5 the segment is (0.5 − 0.25) / 0.5 = 0.5 before easing.
                    // Values outside the window are clamped to 0 or 1.
                    val seg = (f - SPLASH_WORDMARK_START) / (SPLASH_WORDMARK_END - SPLASH_WORDMARK_START)
                    // 워드마크는 START~END 구간에서 감속 곡선으로 나타남.
                    showWordmark(crescendo.getInterpolation(seg.coerceIn(0f, 1f)))
                }
                addListener(
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // The identity check is what makes a cancelled or superseded animator
                            // harmless. playSplash and dropSplash clear splashAnimator before
                            // calling cancel(), and cancel() still delivers onAnimationEnd, so
                            // only the cycle that is still current fades the splash out.
                            if (splashAnimator === animation) hideSplash()
                        }
                    },
                )
                start()
            }
    }

    private fun hideSplash() {
        splashAnimator = null
        layoutSplash.animate()
            .alpha(0f)
            .setDuration(SPLASH_FADE_MS)
            .withEndAction { layoutSplash.visibility = View.GONE }
            .start()
    }

    /** 스플래시를 페이드 없이 즉시 숨김. */
    private fun dropSplash() {
        splashAnimator?.let {
            // Same order as in playSplash: clear the reference, then cancel, so the end callback
            // of the cancelled cycle does not start a fade.
            splashAnimator = null
            it.cancel()
        }
        layoutSplash.removeCallbacks(hideSplashRunnable)
        layoutSplash.animate().cancel()
        layoutSplash.visibility = View.GONE
    }

    /**
     * 디스크를 화면 세로 중앙에 맞추고, 그 아래 워드마크의 기준 위치를 계산합니다.
     */
    private fun positionSplash() {
        val loc = IntArray(2)
        layoutSplash.getLocationOnScreen(loc)
        val screenMidY = window.decorView.height / 2f
        val layoutMidY = loc[1] + layoutSplash.height / 2f
        // This moves the disc by the distance between the window's vertical middle and the splash
        // layout's middle. For example, a 1000 px decor view and a layout at y = 80 with height
        // 800 give 500 − 480 = 20 px down.
        val ty = screenMidY - layoutMidY
        splashDisc.translationY = ty
        // The disc's bottom is taken as if the disc's untranslated centre sits on the layout's
        // middle. wordmarkRestY is in that same frame.
        val discBottom = ty + splashDisc.height / 2f
        wordmarkRestY = discBottom + resources.getDimension(R.dimen.splash_wordmark_gap) + splashWordmark.height / 2f
        // The current alpha is reapplied so that a layout pass moves the wordmark to its new rest
        // position without changing how far it has faded in.
        showWordmark(splashWordmark.alpha)
    }

    /** alpha 가 낮을수록 워드마크가 기준 위치보다 아래에 놓입니다. */
    private fun showWordmark(alpha: Float) {
        splashWordmark.alpha = alpha
        // Alpha 1 puts the wordmark at wordmarkRestY. Alpha 0 puts it one full
        // splash_wordmark_rise below, and alpha 0.5 puts it half a rise below.
        splashWordmark.translationY = wordmarkRestY + resources.getDimension(R.dimen.splash_wordmark_rise) * (1f - alpha)
    }

    /** 이미 깜박이는 중이 아니면 펄스 애니메이션을 시작. */
    private fun animateDot(view: View) {
        if (view.animation == null) view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dca_pulse))
    }

    // ── Pilot 2 · 권한 ────────────────────────────────────────────────────────

    private fun checkPilot2() {
        // Pilot 2 가 켜져 있고 자동 시작이 DCA 가 아니면, 닫지 않은 한 배너를 보여 줌.
        if (!isPilot2Enabled() || firstRunStore.autoStart() == StartupApp.Choice.DCA) {
            bannerPilot2.visibility = View.GONE
            return
        }
        bannerPilot2.visibility = if (pilot2Dismissed) View.GONE else View.VISIBLE
    }

    /** Pilot 2 의 앱 정보 화면을 열어 강제 종료할 수 있게 합니다. */
    private fun openPilot2Settings() {
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", PILOT2_PACKAGE, null)),
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "Couldn't open settings — force-stop DJI Pilot 2 manually via Settings ▸ Apps",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    private fun requestPermissions() {
        // This is marked as asked even when every permission is already granted. Only the
        // ungranted ones are requested, and the result is not handled here.
        permissionsAsked = true
        val needed = REQUIRED_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), REQ_PERMISSIONS)
        }
    }

    // ── StatusCallback ────────────────────────────────────────────────────────

    override fun onTelemetry(
        fps: Int,
        wsConnected: Boolean,
        latencyMs: Long,
        phoneIp: String,
        resolution: String,
    ) = Unit

    // ── 상수 ──────────────────────────────────────────────────────────────────

    companion object {
        private const val REQ_PERMISSIONS = 100

        private const val DEMO_PANEL_WIDTH_DP = 560
        private const val PAIR_HELP_WIDTH_DP = 600
        /**
         * Both the demo panel and the pairing help dialog use this scrim.
         */
        private const val DEMO_PANEL_SCRIM = 0.65f
        private const val PILL_RADIUS_DP = 28
        private const val PILL_STROKE_DP = 2

        /** 폰 연결 후 다음 관문으로 자동 진행하기까지의 지연. */
        private const val LINKED_AUTO_ADVANCE_MS = 1500L

        private const val APPS_SETTINGS_ACTIVITY =
            "com.android.settings.Settings\$AppAndNotificationDashboardActivity"

        /** DJI Pilot 2 패키지 이름. */
        private const val PILOT2_PACKAGE = "com.dji.industry.pilot"

        /** 비활성 타일·버튼의 투명도. */
        private const val TILE_DISABLED_ALPHA = 0.38f

        private val REQUIRED_PERMISSIONS =
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )

        /** 스플래시 한 사이클의 길이. */
        private const val SPLASH_CYCLE_MS = 1_200L

        /** 펄스가 최대에 닿는 사이클 지점. */
        private const val SPLASH_PULSE_END = 0.7f

        /** 워드마크가 나타나는 사이클 구간. */
        private const val SPLASH_WORDMARK_START = 0.25f
        /**
         * With the 1200 ms cycle this window is 300 ms to 900 ms, so the wordmark finishes 60 ms
         * after the pulse peaks at 840 ms.
         */
        private const val SPLASH_WORDMARK_END = 0.75f

        /** 스플래시 페이드아웃 길이. */
        private const val SPLASH_FADE_MS = 200L
    }
}

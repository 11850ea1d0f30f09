/*
 * Runs a sign-up and entry flow as one Activity that swaps full-screen layout sections, each
 * wrapped in a Scene subclass whose show and hide toggle its view's visibility. onCreate builds
 * every scene once, then after a delay fades in the menu or the initial form depending on whether
 * the service reports a registration. Scenes reach each other only through the activity's show
 * method and its scene fields, and the profile scenes read and write data through TadayaService.
 * Server calls return Bolts tasks whose continuations run on the UI thread so they can touch
 * views. The camera scene ties QR scanning to the activity's pause, resume and permission
 * callbacks.
 */
package jp.co.syrodex.secondscreen.feature.event.tadaya

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import bolts.Task

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CompoundBarcodeView

import jp.co.syrodex.secondscreen.AppConst
import jp.co.syrodex.secondscreen.R
import jp.co.syrodex.secondscreen.util.ToastUtil

/**
 * Holds one instance of each scene for the Activity's lifetime, so their listeners are registered
 * only once in their init blocks.
 */
class TadayaActivity : Activity() {

    private lateinit var splashScene: SplashScene
    private lateinit var aboutScene: AboutScene
    private lateinit var editEmailScene: EditEmailScene
    private lateinit var editNicknameScene: EditNicknameScene
    private lateinit var profileScene: ProfileScene
    private lateinit var completeScene: CompleteScene
    private lateinit var cameraScene: CameraScene
    private lateinit var lidScene: LidScene
    private lateinit var menuScene: MenuScene
    private lateinit var registCompleteScene: RegistCompleteScene
    private lateinit var initialScene: InitialScene

    /**
     * The scene last made current by show; null until the first show call finishes, so the first
     * hide call has nothing to hide.
     */
    private var currentScene: Scene? = null

    /**
     * Scene constructors call findViewById, so they must run after setContentView or their views
     * would not be found.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout._tadaya_activity)

        splashScene = SplashScene(this)
        initialScene = InitialScene(this)
        registCompleteScene = RegistCompleteScene(this)
        menuScene = MenuScene(this)
        lidScene = LidScene(this)
        cameraScene = CameraScene(this)
        completeScene = CompleteScene(this)
        aboutScene = AboutScene(this)
        profileScene = ProfileScene(this)
        editNicknameScene = EditNicknameScene(this)
        editEmailScene = EditEmailScene(this)

        // Waits one second, then fades the first real scene in over another second, so the splash
        // view shows for about two seconds in all.
        Handler().postDelayed({
            show(if (TadayaService.isRegistered) menuScene else initialScene, 1000)
        }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Only the camera scene holds a running preview, so only it is paused when the Activity
        // leaves the foreground.
        if (currentScene == cameraScene) cameraScene.stop()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the preview on return only when permission is held; without it, start waits for
        // onRequestPermissionsResult.
        if (currentScene == cameraScene && checkCameraPermission()) cameraScene.start()
    }

    /**
     * Switches scenes; a duration above zero fades the new scene in while the old one stays
     * visible underneath until the fade ends.
     */
    fun show(scene: Scene, duration: Long = 0) {
        // Closes the soft keyboard of whatever view has focus, so it does not stay open over the
        // next scene.
        currentFocus?.let {
            val im: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        // The new scene becomes visible first, so its view is laid out and can animate before the
        // old one is hidden.
        scene.show()

        // With a fade, currentScene changes only in onAnimationEnd, so for the length of the fade
        // it still names the previous scene.
        if (0 < duration) {
            val animation = AlphaAnimation(0.0f, 1.0f).also {
                it.duration = duration
                it.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        currentScene?.hide()
                        currentScene = scene
                    }
                })
            }
            scene.view.startAnimation(animation)
        } else {
            currentScene?.hide()
            currentScene = scene
        }
    }

    /**
     * Builds a label with an icon in front of the text; width and height are in dp and are scaled
     * by screen density, e.g. 24 dp at density 2.0 gives a 48 px square.
     */
    fun createIconLabel(text: String, resId: Int, width: Int, height: Int): SpannableString {
        val dr: Drawable? = ContextCompat.getDrawable(applicationContext, resId)?.also {
            it.setBounds(
                0,
                0,
                (width * resources.displayMetrics.density).toInt(),
                (height * resources.displayMetrics.density).toInt()
            )
        }
        // Three leading spaces give the image span a character to replace and leave a gap before
        // the text.
        val sp = SpannableString("   $text")
        val img = ImageSpan(dr, ImageSpan.ALIGN_BOTTOM)
        // Only the first space is covered by the image, so the other two remain as padding between
        // icon and text.
        sp.setSpan(img, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return sp
    }

    /**
     * Underlines the whole string, from index 0 to its length.
     */
    fun createUnderlineLabel(text: String): SpannableString {
        val sp = SpannableString(text)
        val us = UnderlineSpan()
        sp.setSpan(us, 0, sp.length, 0)
        return sp
    }

    /**
     * Checked both before starting the preview and on every resume, since the user can withdraw
     * camera access from settings at any time.
     */
    private fun checkCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun grantCameraPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            CAMERA_PERMISSION_REQUEST_CODE
        )
    }

    /**
     * An empty grantResults array or a first result other than granted counts as denied, and a
     * toast tells the user to allow camera access in settings.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if ((0 == grantResults.size) || (PackageManager.PERMISSION_GRANTED != grantResults[0])) {
                ToastUtil.showLongToast("カメラが利用できません。\n設定からカメラへのアクセスを許可してください。")
            } else {
                cameraScene.start()
            }
        }
    }

    companion object {
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
         * pick out the camera request.
         */
        const val CAMERA_PERMISSION_REQUEST_CODE = 2
    }

    override fun onBackPressed() {
        // 戻り操作は無効
    }

    /**
     * Base for every scene: it keeps the owning activity and the root view, and GONE on hide takes
     * the view out of layout, not just out of sight.
     */
    abstract class Scene(val activity: TadayaActivity, val view: View) {
        open fun show() {
            view.visibility = View.VISIBLE
        }

        open fun hide() {
            view.visibility = View.GONE
        }
    }

    private class SplashScene(activity: TadayaActivity) :
        Scene(activity, activity.findViewById(R.id.activity_tadaya_splash))

    /**
     * Registration form; its text fields, agreement checkbox and register button together decide
     * when sign-up may be sent.
     */
    internal class InitialScene(activity: TadayaActivity) :
        Scene(activity, activity.findViewById(R.id.activity_tadaya_initial)) {

        /**
         * Recreated on each show; the text watchers write into it, so show must assign it before
         * it clears the fields.
         */
        lateinit var data: TadayaData

        /**
         * Mirrors the agreement checkbox and, with a valid form, gates the register button.
         */
        var isAgreed: Boolean = false

        /**
         * A non-null value is both the message shown under the field and the flag that marks the
         * field as invalid.
         */
        var nicknameError: String? = null
        var emailError: String? = null

        init {
            activity.findViewById<ImageButton>(R.id.activity_tadaya_initial_btn_close)
                .setOnClickListener { activity.finish() }

            // onTextChanged and afterTextChanged both route to onChanged, so each edit stores the
            // text, validates it and refreshes the form.
            activity.findViewById<TadayaEditText>(R.id.activity_tadaya_initial_edit_nickname)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        onChanged(editable.toString())
                    }

                    override fun beforeTextChanged(
                        sequence: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(
                        sequence: CharSequence?, start: Int, before: Int, count: Int) {
                        onChanged(sequence.toString())
                    }

                    fun onChanged(s: String) {
                        data.nickname = s
                        nicknameError = data.validateNickname(s)
                        update()
                    }
                })

            activity.findViewById<TadayaEditText>(R.id.activity_tadaya_initial_edit_email)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        onChanged(editable.toString())
                    }

                    override fun beforeTextChanged(
                        sequence: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(
                        sequence: CharSequence?, start: Int, before: Int, count: Int) {
                        onChanged(sequence.toString())
                    }

                    fun onChanged(s: String) {
                        data.email = s
                        emailError = data.validateEmail(s)
                        update()
                    }
                })

            activity.findViewById<TadayaWebView>(R.id.activity_tadaya_initial_webview).also { wv ->
                wv.webViewClient = TadayaWebViewClient(activity)
                // Loads the entry page with a client that keeps the first load inside the WebView
                // and sends later link taps to an external browser.
                wv.loadUrl(AppConst.API_ENDPOINT + "fridaynight/app/android/entry.html")
            }

            activity.findViewById<CheckBox>(R.id.activity_tadaya_initial_chk_agree)
                .setOnCheckedChangeListener { _, isChecked ->
                    isAgreed = isChecked
                    update()
                }
            // The button is disabled while the request runs so repeat taps cannot send a second
            // registration.
            activity.findViewById<Button>(R.id.activity_tadaya_initial_btn_regist)
                .setOnClickListener {
                    activity.findViewById<Button>(R.id.activity_tadaya_initial_btn_regist)
                        .isEnabled = false
                    // A task error gives a failure toast, a non-null result moves on to the
                    // completion scene, and a null result without an error is taken as the
                    // nickname being in use.
                    TadayaService.register(data).continueWith(
                        {
                            activity.findViewById<Button>(R.id.activity_tadaya_initial_btn_regist)
                                .isEnabled = true
                            if (null != it.error) {
                                ToastUtil.showLongToast("登録に失敗しました")
                            } else if (null != it.result) {
                                activity.show(activity.registCompleteScene)
                            } else {
                                nicknameError = "このニックネームは既に使用されています。他のニックネームを入力してください"
                                update()
                            }
                            // The continuation must return a value, and nothing downstream reads
                            // it.
                            null
                        },
                        Task.UI_THREAD_EXECUTOR
                    )
                }
        }

        /**
         * Each show starts a blank form: new data, empty fields and cleared errors.
         */
        override fun show() {
            super.show()

            data = TadayaData()

            activity.findViewById<TadayaEditText>(R.id.activity_tadaya_initial_edit_nickname).also {
                // setText fires the watchers, which write into the new data, so data must already
                // be assigned on the line above.
                it.setText(null)
                nicknameError = null
            }
            activity.findViewById<TadayaEditText>(R.id.activity_tadaya_initial_edit_email).also {
                it.setText(null)
                emailError = null
            }

            update()
        }

        /**
         * Recomputes all form state from data and the error fields; every watcher and listener
         * calls it after a change.
         */
        fun update() {
            activity.findViewById<TadayaEditText>(R.id.activity_tadaya_initial_edit_nickname).also {
                it.hasError = nicknameError != null
            }
            activity.findViewById<TextView>(R.id.activity_tadaya_initial_txt_nickname_error).also {
                it.text = nicknameError
                // Error text is visible only while the field is flagged, which keeps it in step
                // with hasError set just above.
                it.visibility = activity.findViewById<TadayaEditText>(
                    R.id.activity_tadaya_initial_edit_nickname).hasError.let { hasError ->
                    if (hasError) View.VISIBLE else View.GONE
                }
            }

            activity.findViewById<TadayaEditText>(R.id.activity_tadaya_initial_edit_email).also {
                it.hasError = emailError != null
            }
            activity.findViewById<TextView>(R.id.activity_tadaya_initial_txt_email_error).also {
                it.text = emailError
                it.visibility = activity.findViewById<TadayaEditText>(
                    R.id.activity_tadaya_initial_edit_email).hasError.let { hasError ->
                    if (hasError) View.VISIBLE else View.GONE
                }
            }

            activity.findViewById<CheckBox>(R.id.activity_tadaya_initial_chk_agree).also {
                // The checkbox is enabled only when both fields are non-empty and both are free of
                // errors; e.g. a valid nickname with an empty email leaves it disabled.
                it.isEnabled = (null != data.nickname && 0 < data.nickname!!.length
                    && (null == nicknameError)
                    && ((null != data.email) && (0 < data.email!!.length) && (null == emailError)))
            }

            activity.findViewById<Button>(R.id.activity_tadaya_initial_btn_regist).also {
                // Register needs both the enabled checkbox and a ticked agreement, so a valid form
                // that is not yet agreed stays blocked.
                it.isEnabled = (activity.findViewById<CheckBox>(
                    R.id.activity_tadaya_initial_chk_agree).isEnabled && isAgreed)
            }
        }
    }

    /**
     * Shown after sign-up succeeds; it displays the stored number, nickname and email.
     */
    internal class RegistCompleteScene(activity: TadayaActivity) :
        Scene(activity, activity.findViewById(R.id.activity_tadaya_regist_complete)) {

        init {
            activity.findViewById<Button>(R.id.activity_tadaya_regist_complete_btn_menu)
                .setOnClickListener { activity.show(activity.menuScene) }
        }

        override fun show() {
            super.show()

            // Reads the stored profile on each show, so it reflects what registration saved.
            TadayaService.load().also {
                activity.findViewById<TextView>(R.id.activity_tadaya_regist_complete_txt_number)
                    .text = it.number.toString()
                activity.findViewById<TextView>(R.id.activity_tadaya_regist_complete_txt_nickname)
                    .text = it.nickname
                activity.findViewById<TextView>(R.id.activity_tadaya_regist_complete_txt_email)
                    .text = it.email
            }
        }
    }

    internal class MenuScene(activity: TadayaActivity) :
        Scene(activity, activity.findViewById(R.id.activity_tadaya_menu)) {

        init {
            activity.findViewById<Button>(R.id.activity_tadaya_menu_btn_qr).also {
                it.setOnClickListener { v ->
                    v.isEnabled = false
                    // Asks the service for the current state; while it is pending the QR button is
                    // disabled so repeat taps cannot start a second check.
                    TadayaService.checkState().continueWith(
                        { task ->
                            v.isEnabled = true
                            task.result.let {
                                // Only ON_AIR opens the scanner; any other result, including none,
                                // goes to the lid scene.
                                if (TadayaState.ON_AIR == it) {
                                    activity.show(activity.cameraScene)
                                } else {
                                    // The state must be set before show, because LidScene.show
                                    // reads it to choose its image.
                                    activity.lidScene.state = it
                                    activity.show(activity.lidScene)
                                }
                            }
                            null
                        },
                        Task.UI_THREAD_EXECUTOR
                    )
                }
                // Icon sizes are given in dp and scaled inside createIconLabel.
                it.text = activity.createIconLabel("QRコードから応募する", R.drawable.tadaya_icn_qr, 24, 24)
            }

            activity.findViewById<Button>(R.id.activity_tadaya_menu_btn_profile).also {
                it.setOnClickListener { activity.show(activity.profileScene) }
                it.text = activity.createIconLabel("プロフィール情報", R.drawable.tadaya_icn_prof, 16, 18)
            }

            activity.findViewById<Button>(R.id.activity_tadaya_menu_btn_close).also {
                it.setOnClickListener { activity.finish() }
                it.text = activity.createIconLabel("サンプルTVアプリへ戻る", R.drawable.tadaya_icn_arrow, 9, 14)
            }

            activity.findViewById<Button>(R.id.activity_tadaya_menu_btn_about).also {
                it.setOnClickListener { activity.show(activity.aboutScene) }
                it.text = activity.createUnderlineLabel("利用規約")
            }

            activity.findViewById<Button>(R.id.activity_tadaya_menu_btn_hp).also {
                it.setOnClickListener {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.sample-tv.example/fridaynight/")
                        )
                    )
                }
                it.text = activity.createUnderlineLabel("番組ホームページ")
            }
        }

        /**
         * Refreshes the number on each show, so it changes once registration has stored one.
         */
        override fun show() {
            super.show()
            activity.findViewById<TextView>(R.id.activity_tadaya_menu_txt_number).also {
                it.text = TadayaService.load().number.toString()
            }
        }
    }

    /**
     * Shown when entries are not open; it shows one image for BEFORE, another for AFTER, and
     * neither for any other state, including null.
     */
    internal class LidScene(activity: TadayaActivity) :
        Scene(activity, activity.findViewById(R.id.activity_tadaya_lid)) {

        /**
         * Set by the menu scene just before this scene is shown.
         */
        var state: TadayaState? = null

        init {
            activity.findViewById<ImageButton>(R.id.activity_tadaya_lid_btn_close)
                .setOnClickListener { activity.show(activity.menuScene) }
        }

        override fun show() {
            super.show()
            activity.findViewById<ImageView>(R.id.activity_tadaya_lid_img_before).also {
                it.visibility = if (TadayaState.BEFORE == state) View.VISIBLE else View.GONE
            }
            activity.findViewById<ImageView>(R.id.activity_tadaya_lid_img_after).also {
                it.visibility = if (TadayaState.AFTER == state) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * QR scanner; scanning runs only while this scene is current and camera permission is held.
     */
    internal class CameraScene(activity: TadayaActivity) :
        Scene(activity, activity.findViewById(R.id.activity_tadaya_camera)) {

        init {
            activity.findViewById<ImageButton>(R.id.activity_tadaya_camera_btn_close)
                .setOnClickListener { activity.show(activity.menuScene) }
        }

        override fun show() {
            super.show()

            // Sets the scan callback on each show; decoding happens only while the preview is
            // resumed.
            activity.findViewById<CompoundBarcodeView>(R.id.activity_tadaya_camera_qr_preview)
                .decodeContinuous(object : BarcodeCallback {
                    override fun barcodeResult(result: BarcodeResult) {
                        // Null or empty scan text is ignored, and the preview keeps running.
                        if (null != result.text && 0 < result.text.length) {
                            // Pauses scanning first so the same code is not sent again while the
                            // entry request is pending.
                            stop()

                            TadayaService.apply(result.text).continueWith(
                                {
                                    // Comparing with true treats a null result, such as from a
                                    // failed task, the same as a refusal.
                                    if (true == it.result) {
                                        activity.show(activity.completeScene)
                                    } else {
                                        ToastUtil.showLongToast("応募に失敗しました。もう一度QRコードを読み取ってください。")
                                        // After a failure the preview resumes after 500 ms, giving
                                        // the user time to see the toast before scanning resumes.
                                        Handler().postDelayed({ start() }, 500)
                                    }
                                    null
                                },
                                Task.UI_THREAD_EXECUTOR
                            )
                        }
                    }

                    override fun possibleResultPoints(list: List<ResultPoint>) {}
                })

            // Without permission the request is made here, and onRequestPermissionsResult starts
            // the preview if it is granted.
            if (activity.checkCameraPermission()) {
                start()
            } else {
                activity.grantCameraPermission()
            }
        }

        /**
         * Pauses the preview before hiding so the camera is not left running behind another scene.
         */
        override fun hide() {
            stop()
            super.hide()
        }

        fun start() {
            activity.findViewById<CompoundBarcodeView>(R.id.activity_tadaya_camera_qr_preview)
                .resume()
        }

        fun stop() {
            activity.findViewById<CompoundBarcodeView>(R.id.activity_tadaya_camera_qr_preview)
                .pause()
        }
    }

    /**
     * Shown after a successful QR entry; its only action returns to the menu.
     */
    internal class CompleteScene(activity: TadayaActivity) :
        Scene(activity, activity.findViewById(R.id.activity_tadaya_complete)) {

        init {
            activity.findViewById<Button>(R.id.activity_tadaya_complete_btn_back).also {
                it.setOnClickListener { activity.show(activity.menuScene) }
                it.text = activity.createIconLabel("戻る", R.drawable.tadaya_icn_arrow, 11, 16)
            }
        }
    }

    internal class AboutScene(activity: TadayaActivity) :
        Scene(activity, activity.findViewById(R.id.activity_tadaya_about)) {

        init {
            activity.findViewById<Button>(R.id.activity_tadaya_about_btn_back).also {
                it.setOnClickListener { activity.show(activity.menuScene) }
                it.text = activity.createIconLabel("戻る", R.drawable.tadaya_icn_arrow, 11, 16)
            }

            // Uses the same client as the entry page, so links tapped after the first load open in
            // an external browser.
            activity.findViewById<WebView>(R.id.activity_tadaya_about_webview).also { wv ->
                wv.webViewClient = TadayaWebViewClient(activity)
                wv.loadUrl(AppConst.API_ENDPOINT + "fridaynight/app/android/about.html")
            }
        }
    }

    /**
     * Read-only profile view that leads to the nickname and email editors.
     */
    internal class ProfileScene(activity: TadayaActivity) :
        Scene(activity, activity.findViewById(R.id.activity_tadaya_profile)) {

        init {
            activity.findViewById<Button>(R.id.activity_tadaya_profile_btn_edit_nickname)
                .setOnClickListener { activity.show(activity.editNicknameScene) }
            activity.findViewById<Button>(R.id.activity_tadaya_profile_btn_edit_email)
                .setOnClickListener { activity.show(activity.editEmailScene) }
            activity.findViewById<Button>(R.id.activity_tadaya_profile_btn_back).also {
                it.setOnClickListener { activity.show(activity.menuScene) }
                it.text = activity.createIconLabel("戻る", R.drawable.tadaya_icn_arrow, 11, 16)
            }
        }

        override fun show() {
            super.show()

            // Loaded on each show, so changes saved by the edit scenes appear when the user
            // returns here.
            TadayaService.load().also {
                activity.findViewById<TextView>(R.id.activity_tadaya_profile_txt_number).also { v ->
                    v.text = it.number.toString()
                }
                activity.findViewById<TextView>(R.id.activity_tadaya_profile_txt_nickname).also { v ->
                    v.text = it.nickname
                }
                activity.findViewById<TextView>(R.id.activity_tadaya_profile_txt_email).also { v ->
                    v.text = it.email
                }
            }
        }
    }

    /**
     * Edits the stored nickname; the change is sent to the server and is kept only if the server
     * accepts it.
     */
    internal class EditNicknameScene(activity: TadayaActivity) :
        Scene(activity, activity.findViewById(R.id.activity_tadaya_edit_nickname)) {

        /**
         * Loaded from the service on each show; holds the current nickname, used to detect whether
         * the field has changed.
         */
        lateinit var data: TadayaData

        var nicknameError: String? = null

        init {
            activity.findViewById<TadayaEditText>(R.id.activity_tadaya_edit_nickname_edit_nickname)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        onChanged(editable.toString())
                    }

                    override fun beforeTextChanged(
                        sequence: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(
                        sequence: CharSequence?, start: Int, before: Int, count: Int) {
                        onChanged(sequence.toString())
                    }

                    // Only validates; the field's text is copied into data only when register is
                    // tapped.
                    fun onChanged(s: String) {
                        nicknameError = data.validateNickname(s)
                        update()
                    }
                })

            activity.findViewById<Button>(R.id.activity_tadaya_edit_nickname_btn_regist).also {
                it.setOnClickListener {
                    activity.findViewById<Button>(R.id.activity_tadaya_edit_nickname_btn_regist)
                        .isEnabled = false
                    // Writes the edited nickname into data before sending it, so register receives
                    // the whole profile with the new name.
                    data.also {
                        it.nickname = activity.findViewById<TadayaEditText>(
                            R.id.activity_tadaya_edit_nickname_edit_nickname).text.toString()
                    }
                    TadayaService.register(data).continueWith(
                        { task ->
                            activity.findViewById<Button>(R.id.activity_tadaya_edit_nickname_btn_regist)
                                .isEnabled = true
                            // Same outcomes as the initial form: error gives a toast, non-null
                            // result returns to the profile, and a null result marks the nickname
                            // as already in use.
                            if (null != task.error) {
                                ToastUtil.showLongToast("登録に失敗しました")
                            } else if (null != task.result) {
                                activity.show(activity.profileScene)
                            } else {
                                nicknameError = "このニックネームは既に使用されています。他のニックネームを入力してください"
                                update()
                            }
                            null
                        },
                        Task.UI_THREAD_EXECUTOR
                    )
                }
            }

            activity.findViewById<Button>(R.id.activity_tadaya_edit_nickname_btn_back).also {
                it.setOnClickListener { activity.show(activity.profileScene) }
                it.text = activity.createIconLabel("戻る", R.drawable.tadaya_icn_arrow, 11, 16)
            }
        }

        override fun show() {
            super.show()

            // data must be loaded before setText, because setText fires the watcher, which reads
            // data.
            data = TadayaService.load()

            activity.findViewById<TadayaEditText>(R.id.activity_tadaya_edit_nickname_edit_nickname).also {
                it.setText(data.nickname)
                nicknameError = null
            }
            update()
        }

        fun update() {
            activity.findViewById<TadayaEditText>(R.id.activity_tadaya_edit_nickname_edit_nickname).also {
                it.hasError = nicknameError != null
            }
            activity.findViewById<TextView>(R.id.activity_tadaya_edit_nickname_txt_nickname_error).also {
                it.text = nicknameError
                it.visibility = activity.findViewById<TadayaEditText>(
                    R.id.activity_tadaya_edit_nickname_edit_nickname).hasError.let { hasError ->
                    if (hasError) View.VISIBLE else View.GONE
                }
            }
            activity.findViewById<Button>(R.id.activity_tadaya_edit_nickname_btn_regist).also {
                // Enabled only when the text is valid and differs from the stored nickname; e.g.
                // stored "taro" with text "taro" stays disabled, while a valid "jiro" enables it.
                it.isEnabled = (( null == nicknameError && data.nickname != activity.findViewById<TadayaEditText>(
                    R.id.activity_tadaya_edit_nickname_edit_nickname).text.toString()))
            }
        }
    }

    /**
     * Edits the stored email; unlike the nickname, the change is saved through TadayaService.save
     * with no server call.
     */
    internal class EditEmailScene(activity: TadayaActivity) :
        Scene(activity, activity.findViewById(R.id.activity_tadaya_edit_email)) {

        lateinit var data: TadayaData

        var emailError: String? = null

        init {
            activity.findViewById<TadayaEditText>(R.id.activity_tadaya_edit_email_edit_email)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        onChanged(editable.toString())
                    }

                    override fun beforeTextChanged(
                        sequence: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(
                        sequence: CharSequence?, start: Int, before: Int, count: Int) {
                        onChanged(sequence.toString())
                    }

                    // Only validates; data.email is updated only when the register button is
                    // tapped.
                    fun onChanged(s: String) {
                        emailError = data.validateEmail(s)
                        update()
                    }
                })

            activity.findViewById<Button>(R.id.activity_tadaya_edit_email_btn_regist).also {
                it.setOnClickListener {
                    data.also {
                        it.email = activity.findViewById<TadayaEditText>(
                            R.id.activity_tadaya_edit_email_edit_email).text.toString()
                    }
                    // Saves and returns to the profile at once; nothing here waits for or checks a
                    // result.
                    TadayaService.save(data)
                    activity.show(activity.profileScene)
                }
            }

            activity.findViewById<Button>(R.id.activity_tadaya_edit_email_btn_back).also {
                it.setOnClickListener { activity.show(activity.profileScene) }
                it.text = activity.createIconLabel("戻る", R.drawable.tadaya_icn_arrow, 11, 16)
            }
        }

        override fun show() {
            super.show()

            // Loaded before setText because the watcher fired by setText reads data.
            data = TadayaService.load()

            activity.findViewById<TadayaEditText>(R.id.activity_tadaya_edit_email_edit_email).also {
                it.setText(data.email)
                emailError = null
            }
            update()
        }

        fun update() {
            activity.findViewById<TadayaEditText>(R.id.activity_tadaya_edit_email_edit_email).also {
                it.hasError = emailError != null
            }
            activity.findViewById<TextView>(R.id.activity_tadaya_edit_email_txt_email_error).also {
                it.text = emailError
                it.visibility = activity.findViewById<TadayaEditText>(
                    R.id.activity_tadaya_edit_email_edit_email).hasError.let { hasError ->
                    if (hasError) View.VISIBLE else View.GONE
                }
            }
            activity.findViewById<Button>(R.id.activity_tadaya_edit_email_btn_regist).also {
                // Enabled only when the email is valid and differs from the stored one, so an
                // unchanged address cannot be saved again.
                it.isEnabled = (( null == emailError && data.email != activity.findViewById<TadayaEditText>(
                    R.id.activity_tadaya_edit_email_edit_email).text.toString()))
            }
        }
    }

    /**
     * Keeps the first page load inside the WebView and sends every navigation after it to an
     * external app.
     */
    private class TadayaWebViewClient(val activity: TadayaActivity) : WebViewClient() {
        /**
         * Per-client flag; it turns true after the first onPageFinished and never turns back, so
         * it lasts as long as the WebView.
         */
        var isPageFinished = false

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            isPageFinished = true
        }

        @Suppress("DEPRECATION") // Android 7.0未満
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Returning true stops the WebView from loading the URL itself; otherwise the default
            // handling applies.
            if (handleOverrideUrlLoading(view, Uri.parse(url))) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        @TargetApi(Build.VERSION_CODES.N) // Android 7.0以降
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Newer platforms call this overload with the request object; it shares
            // handleOverrideUrlLoading with the older string overload.
            if (handleOverrideUrlLoading(view, request?.url)) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        // 初回ページ読み込み後の遷移は外部ブラウザで開く
        fun handleOverrideUrlLoading(view: WebView?, uri: Uri?): Boolean {
            // Before the first page finishes, navigations stay in the WebView; a null URI is never
            // sent out.
            if (uri == null || !isPageFinished) return false
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Hands the link to any app that handles ACTION_VIEW for the URI, usually a browser.
            activity.startActivity(intent)
            return true
        }
    }
}

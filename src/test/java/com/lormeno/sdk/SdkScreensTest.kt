/*
 * Drives the SDK's login, registration, password-recovery, float-ball and user-center screens
 * under Robolectric against a local game server. It checks what each screen shows, which requests
 * reach the server, what lands in the "gameSdk" preferences and which AppsFlyer calls are
 * recorded. setUp resets process and device state and starts a new server; each test then calls
 * start, so initSdk puts up the login dialog, and works the screens through the tap helpers.
 * Server answers arrive after the click, so checks on them wait with runUntil, while input checks
 * made before any request are read straight after the tap.
 */
package com.lormeno.sdk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Process
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.lormeno.sdk.sdk.GameSdkAPI
import com.lormeno.sdk.sdk.callback.LoginCallback
import com.lormeno.sdk.ui.AgreementActivity
import com.lormeno.sdk.ui.BindEmailActivity
import com.lormeno.sdk.ui.ChangePasswordActivity
import com.lormeno.sdk.ui.UserCenterActivity
import com.lormeno.sdk.ui.view.ChangeAccountDialog
import com.lormeno.sdk.ui.view.FindPasswordDialog1
import com.lormeno.sdk.ui.view.FindPasswordDialog2
import com.lormeno.sdk.ui.view.LoadingDialog
import com.lormeno.sdk.ui.view.LoginDialog
import com.lormeno.sdk.ui.view.RegisterDialog
import com.qualevel.game.AppHost
import com.qualevel.game.AppHost.runUntil
import com.qualevel.game.AppsFlyerEvents
import com.qualevel.game.LaunchActivity
import com.qualevel.game.TestSupport

import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowWindowManagerImpl

import standin.GameServer

/** The SDK's account screens, opened as the game opens them: initSdk on an activity, then the login dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppsFlyerEvents::class], instrumentedPackages = ["com.appsflyer"])
class SdkScreensTest {
    /**
     * Built in setUp with an empty settings object and stopped in tearDown; its requests list, in
     * arrival order, is what sent and the request counts read.
     */
    private lateinit var server: GameServer
    /**
     * Each loginSuccess payload, in order; loginFail records nothing, so a failed login shows only
     * as this list not growing, which is what loginWith waits on.
     */
    private val logins = mutableListOf<String>()
    /**
     * A getter, so every use fetches the preferences anew and sees what the SDK wrote in the
     * meantime; the tests read the email, password, userId, isGuest and deviceId keys from it.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("gameSdk", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        TestSupport.freshProcess()
        // AppsFlyerEvents.calls is a static list that outlives each test, so it is emptied before
        // anything in this test can record into it.
        AppsFlyerEvents.calls.clear()
        AppHost.prepareDevice()
        // The server comes last, after process and device are reset; tests that need an existing
        // account create it on this server with account().
        server = TestSupport.server("{}")
    }

    /**
     * Runs after every test, passed or failed, so no server is left running into the next one.
     */
    @After
    fun tearDown() = server.stop()

    /**
     * The activity goes through its full setup (create, start, resume, visible) before initSdk, so
     * the SDK gets a live activity for its dialogs and float ball; the returned activity is what
     * floatBall and the started-activity checks read.
     */
    private fun start(): Activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().also {
        GameSdkAPI.getInstance()!!.initSdk(it, object : LoginCallback {
            override fun loginSuccess(data: String) { logins += data }
            override fun loginFail(message: String) {}
        })
    }

    /**
     * Dismissed dialogs stay in ShadowDialog's list, so only those still showing count, and the
     * newest wins when several of a type were shown, as when registration hands back to a new
     * login dialog; last throws when none matches, failing the test.
     */
    private inline fun <reified T : Dialog> shown(): T = ShadowDialog.getShownDialogs().filterIsInstance<T>().last { it.isShowing }

    /**
     * Hex MD5 in the form the tests expect the SDK to send; BigInteger drops leading zeros, so a
     * digest whose first byte is 0x0f would print 31 digits, and padStart restores the 32.
     */
    private fun md5(s: String) = BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())).toString(16).padStart(32, '0')

    /**
     * Parameters of the most recent request to that path; throws when the server saw none.
     */
    private fun sent(path: String) = server.requests.last { it.path == "/$path" }.params

    private fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** An account made on the server directly, as if registered before. */
    private fun account(email: String, password: String) {
        // Posts the same form the SDK sends to /userRegister, with the password already hashed;
        // reading the response body makes the request go out and waits for the server's answer
        // before the test goes on.
        val c = URL("${TestSupport.SERVER}/userRegister").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.write("username=$email&password=${md5(password)}".toByteArray())
        c.inputStream.readBytes()
    }

    /** Types the fields, taps the button and returns the error line shown, if any. */
    private fun Dialog.tap(button: Int, vararg fields: Pair<Int, String>): String? {
        // Fields are set in the order given and any field not named keeps its earlier text, so
        // successive taps build the input up step by step, as the validation checks do.
        fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }
        findViewById<View>(button).performClick()
        // Read at once after the click, so this catches only checks made before any request; an
        // error coming back from the server must be awaited with runUntil on error().
        return error()
    }

    /**
     * Null while errorRel is GONE or INVISIBLE; otherwise the message text, whether or not it
     * changed since the last tap.
     */
    private fun Dialog.error(): String? = if (findViewById<View>(R.id.errorRel).visibility != View.VISIBLE) null
        else findViewById<TextView>(R.id.errorMessageTv).text.toString()

    /**
     * Activity screens report errors as toasts, so this returns AppHost.toast() instead; errors
     * that come from the server are awaited with runUntil on that toast.
     */
    private fun Activity.tap(button: Int, vararg fields: Pair<Int, String>): String? {
        fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }
        findViewById<View>(button).performClick()
        return AppHost.toast()
    }

    /**
     * Notes the login count before the tap and waits until a new login arrives; a LoginDialog must
     * be showing, and with no fields given the dialog's current text is used.
     */
    private fun loginWith(vararg fields: Pair<Int, String>, button: Int) {
        val count = logins.size
        shown<LoginDialog>().tap(button, *fields)
        assertTrue(runUntil { logins.size > count })
    }

    /**
     * The float ball is added through the window manager, not into the activity's layout, so it is
     * found among the roots that manager holds, taking the last one that contains floatBall1.
     */
    private fun floatBall(activity: Activity): View =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.last { it.findViewById<View>(R.id.floatBall1) != null }

    private fun openUserCenter(activity: Activity): Activity {
        // Three clicks on the ball start the user center, as the float-ball test shows;
        // AppHost.next yields the started activity, and the cast fails if it is anything else.
        repeat(3) { floatBall(activity).performClick() }
        return AppHost.next(activity) as UserCenterActivity
    }

    @Test
    fun loginChecksInputSendsASignedLoginAndShowsTheFloatBall() {
        account("ann@example.com", "secret1")
        val activity = start()
        val login = shown<LoginDialog>()
        // A missing email is reported before the password is looked at; closing the tip hides the
        // error line, so error() then returns null.
        assertEquals(str(R.string.game_sdk_please_input_email), login.tap(R.id.loginBtn))
        assertNull(login.tap(R.id.closeErrorTipBtn))
        assertEquals(str(R.string.game_sdk_please_input_password), login.tap(R.id.loginBtn, R.id.emailEditText to "ann@example.com"))
        // A wrong password passes the local checks and reaches the server, so its error is awaited
        // rather than read from the tap.
        login.tap(R.id.loginBtn, R.id.passwordEditText to "wrong")
        assertTrue(runUntil { login.error() == "wrong password" })
        val network = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val info = activity.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network the network error appears at once, before any request; the saved
        // network info is put back so the next login can go through.
        network.setActiveNetworkInfo(null)
        assertEquals(str(R.string.game_sdk_network_error), login.tap(R.id.loginBtn))
        network.setActiveNetworkInfo(info)

        // The email typed earlier is still in its field, so only the password needs setting here.
        loginWith(R.id.passwordEditText to "secret1", button = R.id.loginBtn)
        val params = sent("userLogin")
        assertEquals("ann@example.com", params["username"])
        assertEquals(md5("secret1"), params["password"])
        assertTrue(ShadowLog.getLogs().none { md5("secret1") in it.msg }) // the request is logged without its values
        // Rebuilds the signature: every parameter but sign as a key=value string, sorted as whole
        // strings, each followed by &, then the open key appended and hashed. For username=u and
        // password=p this gives "password=p&username=u&" followed by the key.
        val signed = params.filterKeys { it != "sign" }.map { "${it.key}=${it.value}" }.sorted().joinToString("") { "$it&" }
        assertEquals(md5(signed + str(R.string.open_key)), params["sign"])
        val uid = JSONObject(logins.single()).getString("uid")
        // The preferences keep the plain password although the request carried its hash; isGuest
        // is "0" for an email account.
        assertEquals(listOf("ann@example.com", "secret1", uid, "0"), listOf("email", "password", "userId", "isGuest").map { prefs.getString(it, null) })
        // The user id goes to AppsFlyer before the login event; the shadow records an event
        // without values as its name alone.
        assertEquals(listOf("customerUserId $uid", "af_login"), AppsFlyerEvents.calls.takeLast(2))
        assertFalse(login.isShowing)
        // A successful login dismisses the dialog and shows the float ball on the same activity.
        assertEquals(View.VISIBLE, floatBall(activity).visibility)
    }

    @Test
    fun touristLoginKeepsItsDeviceIdAndTracksOnlyTheFirstAsRegistration() {
        val activity = start()
        loginWith(button = R.id.touristLoginBtn)
        // A tourist login leaves a non-empty device id in the preferences, and that id is the one
        // sent to visitorReg.
        val deviceId = prefs.getString("deviceId", "")!!
        assertTrue(deviceId.isNotEmpty())
        assertEquals(deviceId, sent("visitorReg")["deviceId"])
        // A tourist account stores an empty email and isGuest "1".
        assertEquals(listOf("", "1"), listOf("email", "isGuest").map { prefs.getString(it, null) })

        // The login dismissed the first dialog, so a new one is built and shown by hand for the
        // second tourist login.
        val again = LoginDialog(activity).apply { show() }
        again.tap(R.id.touristLoginBtn)
        assertTrue(runUntil { !again.isShowing })
        // Both visitorReg requests carry the stored id, yet only the first is tracked as a
        // registration.
        assertEquals(listOf(deviceId, deviceId), server.requests.filter { it.path == "/visitorReg" }.map { it.params["deviceId"] })
        assertEquals(1, AppsFlyerEvents.calls.count { it == "af_complete_registration" })
    }

    @Test
    fun autoLoginLogsInTheSavedWayAfterTwoSecondsUnlessCancelled() {
        account("ann@example.com", "secret1")
        // Credentials as an earlier login would leave them, password in plain text; commit writes
        // them before start, so initSdk finds them.
        prefs.edit().putString("email", "ann@example.com").putString("password", "secret1")
            .putString("userId", "100001").putString("isGuest", "0").commit()
        val begin = System.currentTimeMillis()
        val activity = start()
        val auto = shown<LoginDialog>()
        // A second dialog, built with false as its second argument, also shows the auto-login bar;
        // cancelling hides the bar, and this dialog then neither logs in nor closes.
        val cancelled = LoginDialog(activity, false).apply { show() }
        assertEquals(View.VISIBLE, cancelled.findViewById<View>(R.id.autoLoginRel).visibility)
        cancelled.tap(R.id.cancelAutoLoginBtn)
        assertEquals(View.GONE, cancelled.findViewById<View>(R.id.autoLoginRel).visibility)

        // Waits up to six seconds; the login must not come before two seconds have passed, and
        // exactly one userLogin request goes out, from the uncancelled dialog, with the saved
        // password hashed.
        assertTrue(runUntil(6000) { logins.isNotEmpty() })
        assertTrue(System.currentTimeMillis() - begin >= 2000)
        assertEquals(listOf("ann@example.com" to md5("secret1")),
            server.requests.filter { it.path == "/userLogin" }.map { it.params["username"] to it.params["password"] })
        assertFalse(auto.isShowing)
        assertTrue(cancelled.isShowing)
        // No loading dialog was shown at any point, not even one later dismissed, during the
        // automatic login.
        assertTrue(ShadowDialog.getShownDialogs().none { it is LoadingDialog })
    }

    @Test
    fun registerChecksInputSavesTheAccountAndGoesBackToLogin() {
        val activity = start()
        val login = shown<LoginDialog>()
        login.tap(R.id.registerBtn)
        val register = shown<RegisterDialog>()
        // Opening registration hides the login dialog.
        assertFalse(login.isShowing)
        // Each tap adds one field, so the errors follow the order of the checks: missing email,
        // malformed email, missing password, unticked agreement.
        assertEquals(listOf(R.string.game_sdk_please_input_email, R.string.game_sdk_email_format_error,
            R.string.game_sdk_please_input_password, R.string.game_sdk_please_check_agreement).map { str(it) },
            listOf(register.tap(R.id.registerBtn), register.tap(R.id.registerBtn, R.id.emailEditText to "bob@"),
                register.tap(R.id.registerBtn, R.id.emailEditText to "bob@example.com"),
                register.tap(R.id.registerBtn, R.id.passwordEditText to "pass1")))
        register.tap(R.id.agreementBtn)
        // The agreement link starts AgreementActivity rather than showing a dialog.
        assertEquals(AgreementActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        register.findViewById<CheckBox>(R.id.agreementCb).isChecked = true
        register.tap(R.id.registerBtn)
        assertTrue(runUntil { !register.isShowing })
        // The request carries the hashed password and the preferences the plain one; a new login
        // dialog then comes up with the email filled in.
        assertEquals(md5("pass1"), sent("userRegister")["password"])
        assertEquals(listOf("bob@example.com", "pass1"), listOf("email", "password").map { prefs.getString(it, null) })
        assertTrue("af_complete_registration" in AppsFlyerEvents.calls)
        assertEquals("bob@example.com", shown<LoginDialog>().findViewById<EditText>(R.id.emailEditText).text.toString())

        loginWith(button = R.id.loginBtn) // the dialogs dismissed before answer no more
        // A condition that never holds makes runUntil wait out its full second, giving any further
        // login callback time to arrive before the counts are taken.
        runUntil(1000) { false }
        assertEquals(1, logins.size)
        assertEquals(1, AppsFlyerEvents.calls.count { it == "af_login" })
    }

    @Test
    fun findPasswordSendsTheCodeThenSetsTheNewPassword() {
        account("cat@example.com", "old-pass")
        start()
        shown<LoginDialog>().tap(R.id.forgetPasswordBtn)
        shown<FindPasswordDialog1>().tap(R.id.backBtn) // a step 1 closed by its back button answers no more
        shown<LoginDialog>().tap(R.id.forgetPasswordBtn)
        val step1 = shown<FindPasswordDialog1>()
        assertEquals(listOf(str(R.string.game_sdk_please_input_email), str(R.string.game_sdk_email_format_error)),
            listOf(step1.tap(R.id.sendBtn), step1.tap(R.id.sendBtn, R.id.emailEditText to "cat@")))
        // A valid address sends the code request with sendType "4", and step 1 closes once the
        // server answers.
        step1.tap(R.id.sendBtn, R.id.emailEditText to "cat@example.com")
        assertTrue(runUntil { !step1.isShowing })
        assertEquals("4", sent("sendCodeByEmail")["sendType"])

        val step2 = shown<FindPasswordDialog2>()
        // Again one field per tap: email, its format, the code, then the new password.
        assertEquals(listOf(R.string.game_sdk_please_input_email, R.string.game_sdk_email_format_error,
            R.string.game_sdk_please_input_code, R.string.game_sdk_please_input_password).map { str(it) },
            listOf(step2.tap(R.id.changePasswordBtn), step2.tap(R.id.changePasswordBtn, R.id.emailEditText to "cat@"),
                step2.tap(R.id.changePasswordBtn, R.id.emailEditText to "cat@example.com"),
                step2.tap(R.id.changePasswordBtn, R.id.codeEditText to "000000x")))
        // The code field still holds the code typed above, which the server never issued, so the
        // request goes out and is rejected.
        step2.tap(R.id.changePasswordBtn, R.id.newPasswordEditText to "new-pass")
        assertTrue(runUntil { step2.error() == "wrong verification code" })
        // codeFor returns the code the server issued for this address; with it the change succeeds
        // and step 2 closes.
        step2.tap(R.id.changePasswordBtn, R.id.codeEditText to server.codeFor("cat@example.com"))
        assertTrue(runUntil { !step2.isShowing })
        assertEquals(md5("new-pass"), sent("setNewPass")["newPassword"])
        // As with registration, the hash is sent and the plain new password is saved.
        assertEquals("new-pass", prefs.getString("password", null))
        // Only one step 2 dialog was ever shown, so the step 1 closed by its back button started
        // none.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is FindPasswordDialog2 })
    }

    @Test
    fun floatBallOpensTheUserCenterHidesSnapsToAnEdgeAndRests() {
        val activity = start()
        loginWith(button = R.id.touristLoginBtn)
        val ball = floatBall(activity)
        val icon = ball.findViewById<View>(R.id.floatBall1)
        // nextStartedActivity consumes the intent, so the null that follows shows the three clicks
        // started the user center only once.
        repeat(3) { ball.performClick() }
        assertEquals(UserCenterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(shadowOf(activity).nextStartedActivity)

        val width = activity.resources.displayMetrics.widthPixels
        fun touch(action: Int, x: Float, y: Float) = ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        fun x() = (ball.layoutParams as WindowManager.LayoutParams).x
        // A click brings the icon back to full opacity.
        ball.performClick()
        assertEquals(1f, icon.alpha)
        // Coordinates are moves from the down event. A move of -300 ends with x equal to the
        // screen width, and a move of minus twice the width ends at 0, so on release the ball is
        // set to one of these two edge values, not left where it was dropped.
        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, -300f, 0f)
        touch(MotionEvent.ACTION_UP, -300f, 0f)
        assertEquals(width, x())
        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, -width * 2f, 0f)
        touch(MotionEvent.ACTION_UP, -width * 2f, 0f)
        assertEquals(0, x())
        // Left at rest, within five seconds the icon fades to 0.7 opacity and shrinks to 0.7 of
        // its size.
        assertTrue(runUntil(5000) { icon.alpha == 0.7f && icon.scaleX == 0.7f && icon.scaleY == 0.7f })

        ball.performClick()
        // After a long click, dragging far below the screen shows the hide text in the activity's
        // window while the finger is down, and releasing there hides the ball.
        ball.performLongClick()
        val height = activity.resources.displayMetrics.heightPixels
        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, 0f, height * 3f)
        assertTrue(str(R.string.game_sdk_hide) in AppHost.texts(activity.window.decorView))
        touch(MotionEvent.ACTION_UP, 0f, height * 3f)
        assertEquals(View.GONE, ball.visibility)
    }

    @Test
    fun touristUserCenterBindsAnEmail() {
        val activity = start()
        loginWith(button = R.id.touristLoginBtn)
        val center = openUserCenter(activity)
        // A tourist sees the bind prompt and no change-password row.
        assertEquals(View.VISIBLE, center.findViewById<View>(R.id.bindEmailImage).visibility)
        assertEquals(str(R.string.game_sdk_go_to_bind), center.findViewById<TextView>(R.id.bindEmailTv).text.toString())
        assertEquals(View.GONE, center.findViewById<View>(R.id.changePasswordRel).visibility)

        center.findViewById<View>(R.id.bindEmailLl).performClick()
        // The request is peeked, not consumed, before AppHost.next takes the activity, so the bind
        // result can later be handed back to the user center by hand.
        val request = shadowOf(center).peekNextStartedActivityForResult().intent
        val bind = AppHost.next(center) as BindEmailActivity
        assertEquals(str(R.string.game_sdk_please_input_email), bind.tap(R.id.getCodeBtn))
        assertEquals(str(R.string.game_sdk_email_format_error), bind.tap(R.id.getCodeBtn, R.id.emailEditText to "dan@"))
        bind.tap(R.id.getCodeBtn, R.id.emailEditText to "dan@example.com")
        // Once the code is sent, the button shows the already-sent text; binding uses sendType
        // "2", where recovery used "4".
        assertTrue(runUntil { bind.findViewById<TextView>(R.id.getCodeBtn).text.toString() == str(R.string.game_sdk_already_sent) })
        assertEquals("2", sent("sendCodeByEmail")["sendType"])
        assertEquals(str(R.string.game_sdk_please_input_code), bind.tap(R.id.bindBtn))
        // The code comes from the server, so the code check passes and only the missing password
        // is reported.
        assertEquals(str(R.string.game_sdk_please_input_password), bind.tap(R.id.bindBtn, R.id.codeEditText to server.codeFor("dan@example.com")!!))
        bind.tap(R.id.bindBtn, R.id.passwordEditText to "pw1")
        assertTrue(runUntil { bind.isFinishing })

        // receiveResult hands the bind screen's result code and intent to the user center, which
        // then shows the bound email and hides the prompt; the email is also saved.
        shadowOf(center).receiveResult(request, shadowOf(bind).resultCode, shadowOf(bind).resultIntent)
        assertEquals("dan@example.com", center.findViewById<TextView>(R.id.bindEmailTv).text.toString())
        assertEquals(View.GONE, center.findViewById<View>(R.id.bindEmailImage).visibility)
        assertEquals("dan@example.com", prefs.getString("email", null))
    }

    @Test
    fun accountUserCenterChangesPasswordAndRestartsToChangeAccount() {
        account("eve@example.com", "pw-old")
        val activity = start()
        loginWith(R.id.emailEditText to "eve@example.com", R.id.passwordEditText to "pw-old", button = R.id.loginBtn)
        val center = openUserCenter(activity)
        // An email account shows its status, its address and the change-password row.
        assertEquals(str(R.string.game_sdk_account_email), center.findViewById<TextView>(R.id.accountStatusTv).text.toString())
        assertEquals("eve@example.com", center.findViewById<TextView>(R.id.bindEmailTv).text.toString())
        assertEquals(View.VISIBLE, center.findViewById<View>(R.id.changePasswordRel).visibility)

        center.findViewById<View>(R.id.changePasswordRel).performClick()
        val change = AppHost.next(center) as ChangePasswordActivity
        // Empty old password, empty new password, then a new password equal to the old one, each
        // reported before any request.
        assertEquals(listOf(R.string.game_sdk_please_input_old_password, R.string.game_sdk_please_input_new_password,
            R.string.game_sdk_password_same).map { str(it) },
            listOf(change.tap(R.id.submitBtn), change.tap(R.id.submitBtn, R.id.oldPasswordEditText to "pw-old"),
                change.tap(R.id.submitBtn, R.id.newPasswordEditText to "pw-old")))
        // A wrong old password reaches the server and comes back as a toast.
        change.tap(R.id.submitBtn, R.id.oldPasswordEditText to "wrong", R.id.newPasswordEditText to "pw-new")
        assertTrue(runUntil { AppHost.toast() == "wrong old password" })
        // Only the old password is retyped, and the new one stays; success finishes the screen
        // with a toast and sends the hashed new password.
        change.tap(R.id.submitBtn, R.id.oldPasswordEditText to "pw-old")
        assertTrue(runUntil { change.isFinishing })
        assertEquals(str(R.string.game_sdk_change_password_success), AppHost.toast())
        assertEquals(md5("pw-new"), sent("userChangePass")["newPassword"])

        center.tap(R.id.changeAccountBtn)
        // Cancel only dismisses the dialog; confirm starts LaunchActivity and kills the process,
        // which ShadowProcess records instead of ending the test run.
        shown<ChangeAccountDialog>().apply { findViewById<View>(R.id.cancelBtn).performClick() }
        assertTrue(ShadowDialog.getShownDialogs().none { it is ChangeAccountDialog && it.isShowing })
        center.tap(R.id.changeAccountBtn)
        shown<ChangeAccountDialog>().findViewById<View>(R.id.confirmBtn).performClick()
        assertEquals(LaunchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}

/*
 * Drives the Me tab of Main3Activity and the screens it opens under Robolectric. It checks both
 * what those screens show and what cloud.state holds after the app's requests. Every test starts
 * with meTab, which signs in, starts the app, waits for the MQTT connection and switches to the Me
 * tab. Screens are then reached through tapTo and next, and back copies a finished child's result
 * into its parent. Permission prompts are answered through allow, and the album and crop pickers
 * are answered by handing results to receiveResult by hand.
 */
package com.rentatro.smarthome

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cloud.Png
import cloud.str
import cloud.arr
import cloud.o
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.rentatro.smarthome.base.WebActivity
import com.rentatro.smarthome.login.LoginActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.me.*
import com.rentatro.smarthome.mqtt.MQTTHelper
import com.rentatro.smarthome.repair.RepairActivity
import com.rentatro.smarthome.repair.RepairRecordActivity
import com.rentatro.smarthome.splash.SplashActivity
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.util.SPUtils
import com.yalantis.ucrop.UCrop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class MeTest : AppTest() {

    private lateinit var main: Main3Activity
    /**
     * A getter, so the user is read again from cloud.state on every access and assertions see what
     * the server side holds after the app's requests, not a copy taken at the start; the !! fails
     * the test at once if the user is absent.
     */
    private val liMing get() = cloud.state.user("user-li-ming")!!
    /**
     * Also a getter: the first place whose "home" entry is present, looked up again on each
     * access.
     */
    private val home get() = cloud.state.places.first { it.o("home") != null }

    /** The home's MQTT connection is up (so no connect answer is still on its way when a test ends). */
    class Connected {
        /**
         * Volatile because the subscriber may run on whichever thread posts the message, while the
         * idle loop on the test thread reads the flag.
         */
        @Volatile var done = false
        /**
         * Only CONNECTION_COMPLETE sets the flag, other messages are ignored, and nothing sets it
         * back to false.
         */
        @Subscribe fun on(m: MessageWrap) { if (m.message == MQTTHelper.CONNECTION_COMPLETE) done = true }
    }

    /**
     * The defaults are the owner account; memberLeavesTheHomeAndReturnsToStart passes a member's
     * id and token instead.
     */
    private fun meTab(userId: String = "user-li-ming", token: String = "tok-li-ming-0001") {
        // The listener is registered before start so that a connection message posted during
        // startup cannot be missed.
        val connected = Connected().also { EventBus.getDefault().register(it) }
        signedIn(userId, token); start()
        main = next(Main3Activity::class.java)
        idleUntil(what = "MQTT") { connected.done }
        EventBus.getDefault().unregister(connected)
        // The tab switch comes only after the MQTT wait and the unregister.
        main.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.navigation_me
        // The user name is filled in after the profile loads, so waiting for non-empty text keeps
        // callers from reading the bare layout.
        idleUntil { main.findViewById<TextView>(R.id.userName).text.isNotEmpty() }
    }

    /**
     * performClick returns true only when a click listener ran, so the assertion also fails when
     * the view has no handler.
     */
    private fun tap(a: Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())
    /**
     * The Class parameter is named next, and next(next) still calls the inherited next helper
     * because a Class value has no invoke operator.
     */
    private fun <T : Activity> tapTo(a: Activity, id: Int, next: Class<T>): T { tap(a, id); return next(next) }
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Null when no toast has been shown yet.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Granted through the application's shadow, so later permission checks by any screen see it as
     * held.
     */
    private fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)

    /** The person allows the permission dialog; Android refuses what the manifest does not declare. */
    private fun allow(a: Activity) {
        val asked = shadowOf(a).lastRequestedPermission
        // The permissions the manifest requests. For example, if a screen asks for two permissions
        // and only the second is declared, only the second is granted and the result array is
        // [DENIED, GRANTED].
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toSet()
        asked.requestedPermissions.filter { it in declared }.forEach { grant(it) }
        // The screen's own callback gets the original request code, so the screen's own code
        // decides what follows the answer, such as starting the album.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, asked.requestedPermissions
            .map { if (it in declared) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
    }

    /** The child screen closes; Android hands its result to the screen that started it. */
    private fun back(child: Activity, parent: Activity) {
        // The child has to call finish itself, for example once its save request returns, before
        // its result can be handed on.
        idleUntil(what = "${child.javaClass.simpleName} to close") { child.isFinishing }
        // The child's starting intent lets the parent's shadow match the pending request code when
        // it calls onActivityResult.
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        // Runs work posted by onActivityResult, such as view updates, before the caller asserts on
        // the parent.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun chooseItem(i: Int) {
        // The cast fails unless the newest dialog is an AlertDialog; its list receives a click at
        // index i with no row view.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.listView.performItemClick(null, i, i.toLong())
    }

    private fun confirmFamilyDialog(a: FragmentActivity) {
        // The confirmation is a DialogFragment under tag "Dialog" that appears asynchronously, so
        // the fragment manager is polled until it has it.
        idleUntil { a.supportFragmentManager.findFragmentByTag("Dialog") != null }
        val f = a.supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment
        f.dialog!!.findViewById<View>(R.id.bt_confirm).performClick()
    }

    private fun row(rv: RecyclerView, i: Int): View {
        // Rows get view holders only after the adapter data arrives and the list lays out, so
        // position i is waited on before its view is read.
        idleUntil { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun profile() = tapTo(main, R.id.meAvatar, MeActivity::class.java)
    private fun family() = tapTo(main, R.id.familySetting, MyFamilyActivity::class.java)
    private fun familyRows(f: Activity) = f.findViewById<RecyclerView>(R.id.rvFamilyList)

    @Test
    fun meTabShowsTheUser() {
        meTab()
        assertEquals("李明", text(main, R.id.userName))
        assertEquals("13800138000", text(main, R.id.tvPhone))
        // The avatar URL stored in cloud.state must equal the one meManager holds after loading.
        assertEquals(liMing.o("profile")!!.str("avatarUrl"), MyApplication.meManager.userData!!.profile!!.avatarUrl)
    }

    @Test
    fun avatarFromTheAlbumIsCroppedUploadedAndShown() {
        meTab()
        val me = profile()
        tap(me, R.id.llSelectAvatar)
        // This test uses item 1 of the avatar chooser list for the album; the ACTION_GET_CONTENT
        // check below confirms which intent it starts.
        chooseItem(1)
        allow(me)
        val album = shadowOf(me).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.action)
        val picked = File(me.cacheDir, "picked.png").apply { writeBytes(Png.make(40, 40, "picked")) }
        // Hands back a file Uri as the album's choice, which should make the screen start the crop
        // step.
        shadowOf(me).receiveResult(album.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val crop = shadowOf(me).nextStartedActivityForResult
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)
        // The crop output path comes from the crop intent, so the test writes the cropped bytes
        // exactly where the screen will read them.
        val out = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        val cropped = Png.make(32, 32, "cropped")
        File(out.path!!).writeBytes(cropped)
        shadowOf(me).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out))
        // The screen's result code turning OK is taken as the sign that the upload finished.
        idleUntil(what = "the new avatar") { shadowOf(me).resultCode == Activity.RESULT_OK }
        val url = liMing.o("profile")!!.str("avatarUrl")!!
        // The picture id is the part of the URL after "id=". Its stored bytes must equal the 32×32
        // cropped image, not the picked one, which shows that the crop output was uploaded.
        assertTrue(cloud.state.pictures[url.substringAfter("id=")]!!.contentEquals(cropped))
        assertEquals(url, MyApplication.meManager.userData!!.profile!!.avatarUrl)
    }

    @Test
    fun profileTappedTwiceOpensOnceWithoutCrashing() {
        meTab()
        tap(main, R.id.meAvatar)
        // Two quick taps start MeActivity twice; next takes the first, and the second intent is
        // built by hand below.
        tap(main, R.id.userName)
        next(MeActivity::class.java)
        val second = Robolectric.buildActivity(MeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The second instance has to finish itself during setup; destroy then releases it.
        assertTrue(second.get().isFinishing)
        second.destroy()
    }

    @Test
    fun nicknameChangeShowsOnMeTabAndHomeGreeting() {
        meTab()
        val me = profile()
        val modify = tapTo(me, R.id.rlModifyNickname, ModifyNameActivity::class.java)
        // The edit screen starts pre-filled with the current nickname.
        assertEquals("李明", text(modify, R.id.etName))
        type(modify, R.id.etName, "小明")
        tap(modify, R.id.btSave)
        back(modify, me)
        assertEquals("小明", text(me, R.id.tvNickname))
        assertEquals("小明", liMing.o("profile")!!.str("nickname"))
        // Finishing the profile and handing its result to main is what lets the Me tab and the
        // home greeting show the new name, both checked after.
        me.finish()
        back(me, main)
        assertEquals("小明", text(main, R.id.userName))
        assertEquals("小明，欢迎回家", text(main, R.id.tvUserName))
    }

    @Test
    fun phoneIsBoundWithAnSmsCodeAndCountdown() {
        meTab()
        val me = profile()
        val bind = tapTo(me, R.id.rlPhone, BindPhoneActivity::class.java)
        type(bind, R.id.etPhone, "13600136000")
        val bind2 = tapTo(bind, R.id.btNext, BindPhone2Activity::class.java)
        // 59 is accepted as well as 60 because the first tick may already have run when the text
        // is read.
        assertTrue(text(bind2, R.id.tvCountSecond).matches(Regex("(59|60)s")))
        assertEquals(View.INVISIBLE, bind2.findViewById<View>(R.id.tvGetCode).visibility)
        // Advancing the main looper by 60 seconds runs the countdown to its end, after which the
        // resend link shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(View.VISIBLE, bind2.findViewById<View>(R.id.tvGetCode).visibility)
        // Emptying smsCodes makes the wait below prove that the tap sent a new code rather than
        // finding the one from the first step.
        cloud.state.smsCodes.clear()
        tap(bind2, R.id.tvGetCode)
        idleUntil(what = "the code sent again") { cloud.state.smsCodes["13600136000"] != null }
        type(bind2, R.id.etCode, "123456")
        tap(bind2, R.id.btConfirm)
        // Two hops: BindPhone2Activity's result goes to BindPhoneActivity, whose result then goes
        // to MeActivity.
        back(bind2, bind)
        back(bind, me)
        assertEquals("13600136000", text(me, R.id.tvPhone))
        assertEquals("13600136000", liMing.str("phone"))
        me.finish()
        back(me, main)
        assertEquals("13600136000", text(main, R.id.tvPhone))
    }

    @Test
    fun wechatBindingGoesToWechat() {
        meTab()
        val me = profile()
        tap(me, R.id.rlWechat)
        // Expects the not-found toast, and cloud.state must still report isWechat false, so no
        // binding is recorded.
        assertEquals(me.getString(R.string.not_found_wx), toast())
        assertEquals(false, liMing.get("isWechat").asBoolean)
    }

    @Test
    fun logoutFromProfileEndsAtLogin() {
        meTab()
        val me = profile()
        tap(me, R.id.btLogout)
        next(LoginActivity::class.java)
        // An empty stored token and null homeData show that the session was cleared.
        assertEquals("", SPUtils.get(app, "token", ""))
        assertEquals(null, MyApplication.homeManager.homeData)
    }

    @Test
    fun quitFromMeTabEndsAtLogin() {
        meTab()
        tap(main, R.id.quit)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        next(LoginActivity::class.java)
        assertEquals("", SPUtils.get(app, "token", ""))
        assertEquals(null, MyApplication.homeManager.homeData)
        assertTrue(main.isFinishing)
    }

    @Test
    fun familyListMarksTheOwner() {
        meTab()
        val f = family()
        val rv = familyRows(f)
        fun cell(i: Int, id: Int) = row(rv, i).findViewById<TextView>(id).text.toString()
        assertEquals(listOf("李明", "户主"), listOf(cell(0, R.id.tv_name), cell(0, R.id.tv_identity)))
        assertEquals(listOf("芳芳", "成员"), listOf(cell(1, R.id.tv_name), cell(1, R.id.tv_identity)))
    }

    @Test
    fun ownerInvitesByQrCodeAndWechatShare() {
        meTab()
        val f = family()
        // The family list is waited on first, so the invite action is tapped only after the member
        // row is bound.
        row(familyRows(f), 1)
        val invite = tapTo(f, R.id.tv_invite, InviteMemberActivity::class.java)
        idleUntil(what = "the QR code") { invite.findViewById<ImageView>(R.id.iv_qr_code).drawable != null }
        // Showing the QR code must create exactly one invite in cloud.state.
        assertEquals(1, cloud.state.invites.size)
        assertTrue(text(invite, R.id.tvExpired).isNotEmpty())
        tap(invite, R.id.bt_send_invite_link)
        assertEquals(invite.getString(R.string.not_found_wx), toast())
    }

    @Test
    fun ownerRenamesAMember() {
        meTab()
        val f = family()
        row(familyRows(f), 1).performClick()
        val set = next(MemberSetActivity::class.java)
        val modify = tapTo(set, R.id.tvMemberNickname, ModifyNameActivity::class.java)
        type(modify, R.id.etName, "小芳")
        tap(modify, R.id.btSave)
        back(modify, set)
        assertEquals("小芳", text(set, R.id.tvMemberNickname))
        // The new name is stored in the owner's profile under the member's id, not in the member's
        // own profile.
        assertEquals("小芳", liMing.o("profile")!!.o("nicknames")!!.str("user-wang-fang"))
    }

    @Test
    fun ownerRemovesAMember() {
        meTab()
        val f = family()
        row(familyRows(f), 1).performClick()
        val set = next(MemberSetActivity::class.java)
        tap(set, R.id.removeMember)
        confirmFamilyDialog(set)
        // The result goes back to the family list, whose adapter must then settle at two items.
        back(set, f)
        assertFalse(home.arr("memberIds").any { it.asString == "user-wang-fang" })
        idleUntil { familyRows(f).adapter!!.itemCount == 1 + 1 }
    }

    @Test
    fun memberLeavesTheHomeAndReturnsToStart() {
        meTab("user-wang-fang", "tok-wang-fang-0001")
        val f = family()
        // For a member the action button appears only after the list loads, so it is waited on
        // before the tap.
        idleUntil { f.findViewById<View>(R.id.bt_action).isShown }
        tap(f, R.id.bt_action)
        confirmFamilyDialog(f)
        next(SplashActivity::class.java)
        assertFalse(home.arr("memberIds").any { it.asString == "user-wang-fang" })
    }

    @Test
    fun operationRecordsListWhoDidWhatAndWhen() {
        (1..21).forEach { cloud.state.addOperation(home, "user-li-ming", "旧操作$it", timestamp = 1_700_000_000_000L - it) }
        meTab()
        val records = tapTo(main, R.id.operateRecord, OperateRecordActivity::class.java)
        idleUntil(what = "the records") { "运行情景模式：离家模式" in texts(records) }
        val t = texts(records)
        // The four texts from the operation name on are the name, the local time, the actor and
        // the result. local() formats the expected instant in the JVM's zone so the check holds on
        // any machine.
        assertEquals(listOf("运行情景模式：离家模式", local("2024-06-10T00:30:00Z"), "芳芳", "部分成功"), t.subList(t.indexOf("运行情景模式：离家模式"), t.indexOf("运行情景模式：离家模式") + 4))
        val list = records.findViewById<RecyclerView>(R.id.operateListView)
        assertEquals(20, (list.adapter as OperateRecordAdapter).data.size)
        // Scrolling to the last row is what triggers loading the next page.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idleUntil(what = "the second page") { (list.adapter as OperateRecordAdapter).data.size == 25 }
        // The oldest added operation comes last, so the list runs newest first.
        assertEquals("旧操作21", (list.adapter as OperateRecordAdapter).data.last().operation)
    }

    /**
     * For example, on a machine at UTC+8 an instant at 00:30 UTC prints as 08:30:00 with the same
     * calendar day.
     */
    private fun local(utc: String) = java.time.Instant.parse(utc).atZone(java.time.ZoneId.systemDefault())
        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    @Test
    fun serviceLineIsCalled() {
        meTab()
        // Granted up front so the call starts without a permission prompt.
        grant(Manifest.permission.CALL_PHONE)
        tap(main, R.id.tvContact)
        chooseItem(0)
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:400-000-0000", call.dataString)
    }

    @Test
    fun aboutShowsVersionAgreementAndPrivacy() {
        meTab()
        val about = tapTo(main, R.id.about, AboutUsActivity::class.java)
        assertEquals("1.0", text(about, R.id.tv_version))
        fun page(row: Int): String? {
            val web = tapTo(about, row, WebActivity::class.java)
            // The WebView sits somewhere below the container, so find searches for it before
            // reading the last URL it loaded.
            return shadowOf(web.findViewById<View>(R.id.container).let { find(it) }).lastLoadedUrl
        }
        assertEquals(cloud.baseUrl + "/static/sc-agreement.html", page(R.id.rl_service_protocol))
        assertEquals(cloud.baseUrl + "/static/sc-privacy.html", page(R.id.rl_private_protect))
    }

    /**
     * Depth-first search. A child that is neither a WebView nor a ViewGroup throws
     * ClassCastException, which runCatching turns into null so the search moves to the next child;
     * first() throws if no WebView exists below v.
     */
    private fun find(v: View): WebView = if (v is WebView) v else
        (0 until (v as android.view.ViewGroup).childCount).asSequence().mapNotNull { runCatching { find(v.getChildAt(it)) }.getOrNull() }.first()

    @Test
    fun repairRequestWithPicturesIsSubmitted() {
        meTab()
        val repair = tapTo(main, R.id.repair, RepairActivity::class.java)
        // The phone field starts pre-filled with the account's phone.
        assertEquals("13800138000", text(repair, R.id.et_phone))
        type(repair, R.id.et_desc, "客厅灯不亮")
        val grid = repair.findViewById<RecyclerView>(R.id.rv_pictures)
        // Before any picture is added, row 0 is the cell that starts picture selection.
        row(grid, 0).findViewById<View>(R.id.iv_picture).performClick()
        allow(repair)
        val album = shadowOf(repair).nextStartedActivityForResult
        assertEquals(PictureConfig.CHOOSE_REQUEST, album.requestCode)
        val pics = (1..2).map { i ->
            val file = File(repair.cacheDir, "p$i.png").apply { writeBytes(Png.make(20, 20, "p$i")) }
            // Both path and realPath point at the written file, with a PNG mime type.
            LocalMedia().apply { path = file.path; realPath = file.path; mimeType = "image/png" }
        }
        shadowOf(repair).receiveResult(album.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION, ArrayList(pics)))
        // Handing back two pictures grows the grid to three items.
        idleUntil { grid.adapter!!.itemCount == 3 }
        row(grid, 0).findViewById<View>(R.id.iv_picture).performClick()
        assertNotNull(shadowOf(repair).nextStartedActivity)
        // Deleting row 0 removes p1, so p2's bytes are what the upload check below expects.
        row(grid, 0).findViewById<View>(R.id.ib_delete).performClick()
        idleUntil { grid.adapter!!.itemCount == 2 }
        val records = tapTo(repair, R.id.tv_submit, RepairRecordActivity::class.java)
        val sent = home.arr("repairs").last().asJsonObject
        assertEquals(listOf("13800138000", "客厅灯不亮"), listOf(sent.str("phone"), sent.str("desc")))
        // The repair's pics value is a single picture id whose stored bytes must match p2.
        assertTrue(cloud.state.pictures[sent.str("pics")]!!.contentEquals(Png.make(20, 20, "p2")))
        idleUntil(what = "the new record") { "客厅灯不亮" in texts(records).joinToString() }
    }

    @Test
    fun repairRecordsOpenFromTheRepairScreen() {
        meTab()
        val repair = tapTo(main, R.id.repair, RepairActivity::class.java)
        val records = tapTo(repair, R.id.tv_records, RepairRecordActivity::class.java)
        // Waits for a record already present in cloud.state to appear.
        idleUntil(what = "the records") { "卫生间地漏返水" in texts(records).joinToString() }
    }
}

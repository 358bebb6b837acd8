package com.rentatro.smarthome

import android.app.Activity
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cloud.arr
import cloud.objMap
import cloud.objs
import cloud.str
import com.rentatro.smarthome.safe.CameraActivity
import com.rentatro.smarthome.safe.OpenLockHistoryActivity
import com.rentatro.smarthome.safe.SecurityActivity
import com.rentatro.smarthome.safe.UserManageActivity
import com.rentatro.smarthome.ui.Main3Activity
import com.videogo.openapi.bean.EZCameraInfo
import com.videogo.util.LocalInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SecurityTest : AppTest() {

    @Test
    fun infraredGuardIsSentToTheHubAndFollowsItsReport() {
        val safe = security()
        idleUntil(what = "the guard modes") { safe.shown("外出布防") != null }
        // Before any click, "撤防" is the checked mode.
        assertTrue((safe.shown("撤防") as CheckedTextView).isChecked)
        safe.shown("外出布防")!!.performClick()
        // The click alone proves nothing, so the test waits until "外出布防" shows as checked. It then
        // reads the cloud's copy of dev-security, whose guard property must have become 1.
        idleUntil(what = "the hub's report") { (safe.shown("外出布防") as CheckedTextView).isChecked }
        assertEquals(1, device("dev-security").objMap("properties").get("guard").asInt)
    }

    @Test
    fun lockOpenRecordsShowWhoOpenedAndHow() {
        val safe = security()
        idleUntil(what = "the lock") { safe.shown("开锁记录") != null }
        safe.shown("开锁记录")!!.performClick()
        val records = next(OpenLockHistoryActivity::class.java)
        // containsAll ignores order and any further rows. The list only has to show both seeded
        // users' names and the "密码开锁" method somewhere.
        idleUntil(what = "the records") { texts(records).containsAll(listOf("开锁用户：爸爸", "开锁用户：妈妈", "密码开锁")) }
    }

    @Test
    fun fingerprintEnrolmentAddsANamedLockUser() {
        val users = lockUsers()
        users.findViewById<View>(R.id.tv_add_user).performClick()
        idleUntil(what = "the open-lock dialog") { dialog(users) != null }
        cloud.hub.openLock("dev-lock", "3")
        // Both dialogs are found under the same fragment tag, so the wait tells them apart by
        // tv_userid showing the reported id "3".
        idleUntil(what = "the add-user dialog") { dialog(users)?.findViewById<TextView>(R.id.tv_userid)?.text == "3" }
        dialog(users)!!.findViewById<EditText>(R.id.et_name).setText("奶奶")
        dialog(users)!!.findViewById<View>(R.id.bt_confirm).performClick()
        idleUntil(what = "the new user") { users.shown("用户昵称：奶奶") != null }
        // lockUsersInCloud keeps the cloud array's order, so the new user comes after the seeded
        // users 1 and 2.
        assertEquals(listOf("1" to "爸爸", "2" to "妈妈", "3" to "奶奶"), lockUsersInCloud())
    }

    @Test
    fun renameLockUser() {
        val users = lockUsers()
        // rowOf climbs from the name text to its RecyclerView row, so this tv_edit belongs to that
        // user's row and not to the first row.
        rowOf(users.shown("用户昵称：爸爸")!!).findViewById<View>(R.id.tv_edit).performClick()
        idleUntil(what = "the name dialog") { dialog(users) != null }
        dialog(users)!!.findViewById<EditText>(R.id.et_name).setText("老爸")
        dialog(users)!!.findViewById<View>(R.id.bt_confirm).performClick()
        idleUntil(what = "the new name") { users.shown("用户昵称：老爸") != null }
        assertEquals(listOf("1" to "老爸", "2" to "妈妈"), lockUsersInCloud())
    }

    @Test
    fun deleteLockUser() {
        val users = lockUsers()
        rowOf(users.shown("用户昵称：妈妈")!!).findViewById<View>(R.id.tv_delete).performClick()
        // find gives null once no shown view carries the text, so the wait ends when the row is
        // gone.
        idleUntil(what = "the user gone") { users.shown("用户昵称：妈妈") == null }
        assertEquals(listOf("1" to "爸爸"), lockUsersInCloud())
    }

    @Test
    fun ownerClearsAllLockUsersFromTheMenu() {
        val users = lockUsers()
        idleUntil(what = "the clear menu") { users.shown("清空用户") != null }
        users.shown("清空用户")!!.performClick()
        idleUntil(what = "the clear dialog") { dialog(users) != null }
        dialog(users)!!.findViewById<View>(R.id.bt_confirm).performClick()
        // After tv_empty appears, the cloud must hold no lock user for dev-lock.
        idleUntil(what = "the empty list") { users.findViewById<View>(R.id.tv_empty).isShown }
        assertEquals(emptyList<Pair<String?, String?>>(), lockUsersInCloud())
    }

    @Test
    fun cameraListNamesTheHomesCamerasWithSnapshots() {
        val safe = security()
        // A row counts only once its iv_camera has a drawable, that is, once its snapshot has
        // loaded. Both cameras must reach that.
        idleUntil(what = "both cameras with snapshots") {
            listOf("入户摄像头", "车库录像机").all { name ->
                safe.shown(name)?.let { rowOf(it).findViewById<ImageView>(R.id.iv_camera).drawable } != null
            }
        }
        assertTrue(safe.shown("监控视频") != null)
    }

    @Test
    fun cameraPlaysLiveWithSoundOnAndOffAndFullScreen() {
        val cam = openCamera("入户摄像头")
        assertTrue(cam.shown("入户摄像头") != null)
        // surface() fires the surface callbacks by hand. playing() then drains the main looper
        // before it checks the spinner and the dialog.
        surface(cam)
        assertTrue(playing(cam))
        // The sound toggle is checked against its value before the click, so the test holds
        // whichever way LocalInfo's setting starts.
        val sound = LocalInfo.getInstance().isSoundOpen
        cam.findViewById<View>(R.id.tv_sound).performClick()
        assertEquals(!sound, LocalInfo.getInstance().isSoundOpen)
        cam.findViewById<View>(R.id.tv_full_screen).performClick()
        // Full screen only requests landscape. rotate() then delivers the change, after which the
        // portrait toolbar must be hidden and the landscape one shown.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, cam.requestedOrientation)
        rotate(cam)
        assertTrue(!cam.findViewById<View>(R.id.toolbar).isShown && cam.findViewById<View>(R.id.land_toolbar).isShown)
    }

    @Test
    fun verifyCodeDialogStoresTheCameraPassword() {
        // This writes into the live seed device (copy = false), so it happens only under the
        // state's lock. With a verifyCode in its "ezviz" data, the test expects the verify-code
        // dialog before playback.
        synchronized(cloud.state) { device("dev-camera", copy = false).objMap("ezviz").addProperty("verifyCode", "K7Q2PX") }
        val cam = openCamera("入户摄像头")
        surface(cam)
        idleUntil(what = "the verify-code dialog") { dialog(cam) != null }
        dialog(cam)!!.findViewById<EditText>(R.id.et_verify_code).setText("K7Q2PX")
        dialog(cam)!!.findViewById<View>(R.id.bt_confirm).performClick()
        idleUntil(what = "the stored password") {
            // Waits until the app's own device manager holds "__yingshi" in the camera's settings,
            // then checks playback and the password the cloud stored.
            MyApplication.deviceManager.deviceMap["dev-camera"]?.settings?.getAsJsonObject("__yingshi") != null
        }
        assertTrue(playing(cam))
        assertEquals("K7Q2PX", device("dev-camera").objMap("settings").objMap("__yingshi").str("password"))
    }

    @Test
    fun pickerOpensTheTappedCameraOfSeveral() {
        val safe = security()
        idleUntil(what = "the recorder") { safe.shown("车库录像机") != null }
        rowOf(safe.shown("车库录像机")!!).performClick()
        // Tapping the recorder's row opens a picker dialog, not the camera. The wait looks for
        // "通道2" inside that dialog's decor view.
        idleUntil(what = "the camera picker") { dialog(safe)?.let { find(it.window!!.decorView, "通道2") } != null }
        rowOf(find(dialog(safe)!!.window!!.decorView, "通道2")!!).performClick()
        val cam = next(CameraActivity::class.java)
        // The chosen channel reaches CameraActivity as the EZCameraInfo extra, whose cameraNo must
        // be 2, the channel tapped.
        assertEquals(2, cam.intent.getParcelableExtra<EZCameraInfo>("com.videogo.EXTRA_CAMERA_INFO")!!.cameraNo)
        surface(cam)
        assertTrue(playing(cam))
    }

    // ---------------------------------------------------------------- the way there, and what a person sees

    private fun security(): SecurityActivity {
        signedIn()
        start()
        val main = next(Main3Activity::class.java)
        // connected: the hub's answers and events reach the app from here on
        idleUntil(what = "the security entry") {
            main.findViewById<View>(R.id.tvEnterSecurity)?.isShown == true && MyApplication.mqttHelper?.mqttConnectStatus == 1
        }
        main.findViewById<View>(R.id.tvEnterSecurity).performClick()
        return next(SecurityActivity::class.java)
    }

    private fun lockUsers(): UserManageActivity {
        val safe = security()
        idleUntil(what = "the lock") { safe.findViewById<View>(R.id.tv_user_man) != null }
        safe.findViewById<View>(R.id.tv_user_man).performClick()
        val users = next(UserManageActivity::class.java)
        // "用户昵称：妈妈" is a seeded user, so waiting for it means the list has loaded before any test
        // acts on it.
        idleUntil(what = "the lock users") { users.shown("用户昵称：妈妈") != null }
        return users
    }

    private fun openCamera(name: String): CameraActivity {
        val safe = security()
        idleUntil(what = "camera $name") { safe.shown(name) != null }
        rowOf(safe.shown(name)!!).performClick()
        return next(CameraActivity::class.java)
    }

    /** Android creates the live view's surface, which starts the player. */
    private fun surface(cam: CameraActivity) {
        val surface = cam.findViewById<SurfaceView>(R.id.surface)
        // toList() copies the callbacks first, so a callback that adds or removes callbacks does
        // not break the loop. Each callback gets surfaceCreated with the view's own holder.
        shadowOf(surface).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(surface.holder) }
    }

    /** Once the player has reported: playing shows no spinner and no dialog. */
    private fun playing(cam: CameraActivity): Boolean {
        // Runs everything posted to the main looper first, so the player's reports have reached
        // the screen before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return cam.findViewById<View>(R.id.realplay_play_loading).visibility == View.GONE && dialog(cam) == null
    }

    /** Turning the phone: a screen that declares it handles orientation is told, not restarted. */
    private fun rotate(a: Activity) {
        val handled = a.packageManager.getActivityInfo(a.componentName, 0).configChanges
        // Fails if the manifest entry lacks CONFIG_ORIENTATION. In that case a real rotation would
        // recreate the activity, and a direct onConfigurationChanged call would not show that.
        assertTrue("the screen would restart", handled and ActivityInfo.CONFIG_ORIENTATION != 0)
        // Copies the current configuration and changes only its orientation.
        a.onConfigurationChanged(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
    }

    /**
     * Only a DialogFragment added under the tag "Dialog" counts, and only while its dialog is
     * showing. A dismissed or absent one gives null.
     */
    private fun dialog(a: FragmentActivity): Dialog? =
        (a.supportFragmentManager.findFragmentByTag("Dialog") as? DialogFragment)?.dialog?.takeIf { it.isShowing }

    private fun Activity.shown(text: String) = find(window.decorView, text)

    /**
     * Searches depth-first in child order. A view that is not shown hides its whole subtree, and
     * the text must equal the view's full text; the first exact match wins.
     */
    private fun find(v: View, text: String): View? {
        if (!v.isShown) return null
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Climbs parents until the view's parent is a RecyclerView and returns that row. The view must
     * lie inside a RecyclerView.
     */
    private fun rowOf(v: View): View = if (v.parent is RecyclerView) v else rowOf(v.parent as View)

    /**
     * Reads the first place of the cloud state. By default it returns a deep copy, which callers
     * can read after the lock is released. copy = false hands out the live object, which may only
     * be touched inside synchronized(cloud.state).
     */
    private fun device(id: String, copy: Boolean = true) = synchronized(cloud.state) {
        cloud.state.device(cloud.state.places[0], id)!!.let { if (copy) it.deepCopy() else it }
    }

    private fun lockUsersInCloud() = synchronized(cloud.state) {
        // Pairs (userId, username) of dev-lock's users in the order the cloud array holds them.
        // Users of other devices are left out.
        cloud.state.places[0].arr("lockUsers").objs().filter { it.str("deviceId") == "dev-lock" }.map { it.str("userId") to it.str("username") }
    }
}

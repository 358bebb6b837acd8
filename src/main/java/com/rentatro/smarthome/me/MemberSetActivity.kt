/*
 * Shows one family member, chosen by the "position" extra from the shared member list in
 * MyApplication.meManager, with avatar, nickname and a remove card. For a loaded member, that card
 * is visible when the current user is owner and the member is someone else, and hidden otherwise.
 * Tapping the nickname opens ModifyNameActivity with request code 105; when it returns OK, the
 * member is read again from the same list and the nickname is redrawn. Removal asks for
 * confirmation in a FamilyDialog, then calls the view model's memberDelete. Both a rename and a
 * removal set RESULT_OK, so the caller knows to refresh its list.
 */
package com.rentatro.smarthome.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.home.User
import com.rentatro.smarthome.me.dialog.FamilyDialog
import de.hdodenhof.circleimageview.CircleImageView

/**
 * 成员设置界面
 */
class MemberSetActivity : BaseActivity() {

    lateinit var memberSetViewModel: MemberSetViewModel
    /**
     * Stays null until a non-negative position resolves to a member; the click handlers and
     * remove() check it, so with no member they do nothing.
     */
    private var member: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_set)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.member_set), true)

        // Must be assigned before any dialog confirmation can call memberDelete.
        memberSetViewModel = ViewModelProvider(this)[MemberSetViewModel::class.java]
        setMemberView()
    }

    private fun setMemberView() {
        // -1 is the default when the extra is missing, and the negative check below skips loading
        // in that case.
        val position = intent.getIntExtra("position", -1)
        if (position >= 0) {
            member = MyApplication.meManager.members?.get(position)
            if (member != null){
                // 加载用户头像
                member?.profile?.avatarUrl?.let {
                    Glide.with(this)
                        .load(it)
                        .placeholder(R.drawable.default_user)
                        .error(R.drawable.default_user)
                        .into(findViewById<CircleImageView>(R.id.memberAvatar))
                }

                // 展示用户昵称
                findViewById<TextView>(R.id.tvMemberNickname).text = member?.displayName

                // 如果是owner且不是设置自己，可移除
                if (MyApplication.meManager.checkOwner(mUserId) && member?._id != mUserId){
                    // For example, an owner opening another member's entry sees this card, but an
                    // owner opening their own entry does not.
                    findViewById<CardView>(R.id.removeView).visibility = View.VISIBLE
                } else {
                    findViewById<CardView>(R.id.removeView).visibility = View.GONE
                }
            }
        }

        findViewById<Button>(R.id.removeMember).setOnClickListener {
            remove()
        }

        findViewById<TextView>(R.id.tvMemberNickname).setOnClickListener{
            if (member != null){
                val nicknameIntent = Intent(this, ModifyNameActivity::class.java)
                nicknameIntent.putExtra("title", getString(R.string.modify_nickname))
                nicknameIntent.putExtra("name", member!!.displayName)
                nicknameIntent.putExtra("id", member!!._id)
                // The original list position is passed on so the rename result can carry it back
                // to onActivityResult.
                nicknameIntent.putExtra("position", intent.getIntExtra("position", -1))
                startActivityForResult(nicknameIntent, 105)
            }
        }
    }

    /**
     * 移除
     */
    fun remove() {
        if (member != null){
            // Clears any fragment already tagged "Dialog" before a new one is shown under that
            // same tag.
            removeFragmentByTag("Dialog")

            val bundle = Bundle()

            bundle.putString("tip1", getString(R.string.remove_member_tip1))
            bundle.putString("tip2", getString(R.string.remove_member_tip2))
            bundle.putString("confirm", getString(R.string.remove_member_confirm))
            bundle.putString("cancel", getString(R.string.remove_member_cancel))

            val dialog = FamilyDialog()
            dialog.setConfirmListener (object: FamilyDialog.OnConfirmListener {
                override fun onConfirm() {
                    // The loading indicator is dismissed in both callbacks, so it never stays up
                    // after the request ends.
                    showLoading()
                    memberSetViewModel.memberDelete(
                        id = member?._id ?: "",
                        successCallback = {
                            dismissLoading()

                            // 通知调用方删除成功
                            setResult(Activity.RESULT_OK)

                            finish()
                        },
                        errorCallback = {
                            dismissLoading()
                            showNetworkActionError(it)
                        }
                    )
                }
            })
            dialog.arguments = bundle
            dialog.show(supportFragmentManager, "Dialog")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK){
            if (requestCode == 105) {
                // 获取修改的成员位置
                val position = data?.getIntExtra("position", -1) ?: -1
                if (position >= 0) {
                    // 获取成员并更新昵称
                    member = MyApplication.meManager.members?.get(position)
                    findViewById<TextView>(R.id.tvMemberNickname).text = member?.displayName
                }
                // This is set for any OK result from request 105, even when the returned position
                // is invalid and the nickname was not redrawn.
                setResult(Activity.RESULT_OK)
            }
        }
    }
}

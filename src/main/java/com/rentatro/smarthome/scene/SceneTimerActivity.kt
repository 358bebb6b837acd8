/*
 * Lets the user choose a start time and a set of weekly repeat days for a scene timer, then saves
 * both through the shared scene manager. The start always begins at the current time, and the
 * repeat comes from the manager when it reports the timer enabled. The time picker and the day
 * list each write changes back into the activity's fields and raise a changed flag. The confirm
 * menu item stays hidden until a flag is set. On confirm, the start is formatted in UTC and saved
 * with the repeat before the activity finishes with RESULT_OK.
 */
package com.rentatro.smarthome.scene

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.scene.ModeRepeat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class SceneTimerActivity : BaseActivity() {
    private var start = 0L
    /**
     * Default repeat is "once" with no days. Its extra list is handed to the adapter, which edits
     * that same list in place.
     */
    private var repeat = ModeRepeat("once", mutableListOf(), "-1")
    lateinit var adapter: FrequencyAdapter

    var startChanged = false

    var repeatChanged = false

    private var item: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout and views are built only when register returns non-null.
        if (SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.activity_scene_timer)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
            setToolBar(getString(R.string.scene_edit_title), true)
            mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
            initView()
        }
    }

    private fun initView() {
        if (MyApplication.sceneManager.getTimerEnable() == 1) {
            start = System.currentTimeMillis()
            // Only an enabled timer replaces the default repeat with the stored one. The start is
            // the current time in both branches.
            MyApplication.sceneManager.getTimerRepeat()?.let { repeat = it }
        } else {
            start = System.currentTimeMillis()
        }
        findViewById<TimerPicker>(R.id.scene_edit_timer).let {
            it.initData(start)
            it.onValueChanged { l ->
                start = l
                startChanged = true
                // The menu update is posted with runOnUiThread, so it runs on the UI thread
                // whichever thread the picker calls back on.
                runOnUiThread { updateSaveView() }
            }
        }
        findViewById<ListView>(R.id.scene_edit_timer_frequency).let {
            // The !! throws if the repeat has no extra list. Selections share this list, so
            // repeat.extra and the adapter see the same edits.
            adapter = FrequencyAdapter(this, repeat.extra!!)
            adapter.setSelectedCallback {
                // An empty selection means "once" and any selected day means "weekly". For
                // example, picking rows 0 and 2 gives "weekly" with extra [0, 2].
                if (it.size < 1) {
                    repeat.frequency = "once"
                } else {
                    repeat.frequency = "weekly"
                }
                repeat.extra = it
                repeatChanged = true
                runOnUiThread { updateSaveView() }
            }
            it.adapter = adapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.scene_confirm, menu)
        item = menu?.findItem(R.id.action_scene_confirm)
        // The item is hidden until something changes. Before this runs, item is null and
        // updateSaveView does nothing.
        item?.isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
        when (item.itemId) {
            R.id.action_scene_confirm -> {
                // With no change, the activity finishes without setting a result, so the caller
                // gets RESULT_CANCELED. A change is saved as the scene's timer, its start in UTC.
                if (!startChanged && !repeatChanged) {
                    finish()
                } else {
                    val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                    MyApplication.sceneManager.saveTimer(utc.format(start), repeat)
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
            }
        }
        // Every menu click is reported as handled, including items other than confirm.
        true
    }

    internal fun updateSaveView() {
        item?.isVisible = startChanged || repeatChanged
    }

    /**
     * Each row is one entry of the manager's weekDays. Selections hold the row positions as ints.
     */
    class FrequencyAdapter(val context: Context, val repeats: MutableList<Int>) : BaseAdapter() {
        val datas = MyApplication.sceneManager.weekDays

        lateinit var inflater: LayoutInflater

        lateinit var selections: MutableList<Int>

        lateinit var onSelected: (MutableList<Int>) -> Unit

        fun setSelectedCallback(callback:(MutableList<Int>)->Unit) {
            onSelected=callback
        }

        init {
            inflater = LayoutInflater.from(context)
            this.selections = repeats
        }

        fun updateSelectioins(position: Int) {

            // Tapping a row toggles its position. With [1, 3], tapping 3 leaves [1], and tapping 0
            // then gives [0, 1] after sorting, before the callback and redraw.
            if (selections.contains(position)) {
                selections.remove(position)
            } else {
                selections.add(position)
            }
            selections.sort()
            onSelected(selections)
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A fresh row is inflated on every call, ignoring convertView, and its click listener
            // is bound to this position.
            val view = inflater.inflate(R.layout.scene_edit_timer_frequency_item, null)
            val layout = view.findViewById<LinearLayout>(R.id.scene_edit_timer_frequency_item_layout)
            layout.setOnClickListener {
                updateSelectioins(position)
            }
            val title = view.findViewById<TextView>(R.id.scene_edit_timer_frequency_item_text)
            val icon = view.findViewById<ImageView>(R.id.scene_edit_timer_frequency_item_icon)
            title.text = "每" + datas[position]
            // The check icon uses INVISIBLE rather than GONE, so rows keep the same layout whether
            // selected or not.
            val selected = selections.find { position == it }
            if (selected != null) {
                icon.visibility = View.VISIBLE
            } else {
                icon.visibility = View.INVISIBLE
            }

            return view
        }

        override fun getItem(position: Int): String {
            // The !! throws if the weekDays entry at this position is null.
            return datas[position]!!
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return datas.size
        }

    }
}

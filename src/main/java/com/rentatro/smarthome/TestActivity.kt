/*
 * Shows a sample list of names in one RecyclerView and a second RecyclerView of index labels;
 * tapping a label scrolls the name list so the matching row sits at the top. onCreate calls
 * getData first. getData fills dataList, adds one header row per first letter, sorts all rows by
 * name ignoring case, and then records in mapIndex the first position of each distinct index
 * value. The index adapter gets a copy of mapIndex keys taken after that, so getData must finish
 * before the adapters are built. selectedIndex uses mapIndex and the shared layoutManager to
 * scroll.
 */
package com.rentatro.smarthome

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class TestActivity : AppCompatActivity(), IndexAdapter.SelectListener {

    /**
     * Maps each distinct Data.index string to its first position in the sorted dataList;
     * LinkedHashMap keeps keys in order of first appearance, which becomes the order of the index
     * list.
     */
    private val mapIndex = LinkedHashMap<String, Int>()

    /**
     * Sample rows plus generated letter header rows, sorted in place by getData, so positions here
     * are the positions rvList scrolls to.
     */
    private val dataList = mutableListOf<Data>()
    /**
     * Attached to rvList and reused by selectedIndex for scrolling; lateinit, so it is set only
     * once onCreate reaches its assignment.
     */
    private lateinit var layoutManager: LinearLayoutManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        // Must run before the adapters are created, because the index list below copies mapIndex
        // keys at that moment.
        getData()
        layoutManager = LinearLayoutManager(this)

        //布局管理器
        findViewById<RecyclerView>(R.id.rvList).layoutManager = layoutManager
        //添加分割线
        val divider = DividerItemDecoration(this,DividerItemDecoration.VERTICAL)
        // The !! throws if the divider drawable cannot be loaded.
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_bf_1)!!)
        findViewById<RecyclerView>(R.id.rvList).addItemDecoration(divider)

        val dataAdapter = DataAdapter(dataList)
        // The copy holds header letters and also every distinct numeric index string, e.g. "A"
        // first (header at position 0), then "22" from anna1 at position 1.
        val listIndex = mapIndex.keys.toMutableList()
        val indexAdapter = IndexAdapter(listIndex,this)

        findViewById<RecyclerView>(R.id.rvList).adapter = dataAdapter

        findViewById<RecyclerView>(R.id.rvIndex).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvIndex).adapter = indexAdapter


    }
    fun getData(){
        //对集合添加一些数据
        dataList.add(Data(name = "anna1", index = "22"))
        dataList.add(Data(name = "anna2", index = "23"))
        dataList.add(Data(name = "anna3", index = "24"))
        dataList.add(Data(name = "anna4", index = "25"))
        dataList.add(Data(name = "anna5", index = "26"))
        dataList.add(Data(name = "anna6", index = "27"))
        dataList.add(Data(name = "anna7", index = "28"))
        dataList.add(Data(name = "anna8", index = "29"))

        dataList.add(Data(name = "bobo1", index = "1"))
        dataList.add(Data(name = "bobo2", index = "2"))
        dataList.add(Data(name = "bobo3", index = "3"))
        dataList.add(Data(name = "bobo4", index = "4"))
        dataList.add(Data(name = "bobo5", index = "5"))
        dataList.add(Data(name = "bobo6", index = "6"))
        dataList.add(Data(name = "bobo7", index = "7"))
        dataList.add(Data(name = "bobo8", index = "8"))

        dataList.add(Data(name = "chen1", index = "18"))
        dataList.add(Data(name = "chen2", index = "29"))
        dataList.add(Data(name = "chen3", index = "25"))
        dataList.add(Data(name = "chen4", index = "22"))
        dataList.add(Data(name = "chen5", index = "29"))
        dataList.add(Data(name = "chen6", index = "28"))
        dataList.add(Data(name = "chen7", index = "32"))

        dataList.add(Data(name = "dada1", index = "42"))
        dataList.add(Data(name = "dada2", index = "22"))
        dataList.add(Data(name = "dada3", index = "50"))
        dataList.add(Data(name = "dada4", index = "12"))
        dataList.add(Data(name = "dada5", index = "22"))
        dataList.add(Data(name = "dada6", index = "22"))
        dataList.add(Data(name = "dada7", index = "23"))

        dataList.add(Data(name = "fan1", index = "22"))
        dataList.add(Data(name = "fan2", index = "23"))
        dataList.add(Data(name = "fan3", index = "24"))
        dataList.add(Data(name = "fan4", index = "25"))
        dataList.add(Data(name = "fan5", index = "26"))
        dataList.add(Data(name = "fan6", index = "27"))
        dataList.add(Data(name = "fan7", index = "28"))
        dataList.add(Data(name = "fan8", index = "29"))

        dataList.add(Data(name = "gege1", index = "1"))
        dataList.add(Data(name = "gege2", index = "2"))
        dataList.add(Data(name = "gege3", index = "3"))
        dataList.add(Data(name = "gege4", index = "4"))
        dataList.add(Data(name = "gege5", index = "5"))
        dataList.add(Data(name = "gege6", index = "6"))
        dataList.add(Data(name = "gege7", index = "7"))
        dataList.add(Data(name = "gege8", index = "8"))

        dataList.add(Data(name = "hai1", index = "18"))
        dataList.add(Data(name = "hai2", index = "29"))
        dataList.add(Data(name = "hai3", index = "25"))
        dataList.add(Data(name = "hai4", index = "22"))
        dataList.add(Data(name = "hai5", index = "29"))
        dataList.add(Data(name = "hai6", index = "28"))
        dataList.add(Data(name = "hai7", index = "32"))

        dataList.add(Data(name = "jing1", index = "42"))
        dataList.add(Data(name = "jing2", index = "22"))
        dataList.add(Data(name = "jing3", index = "50"))
        dataList.add(Data(name = "jing4", index = "12"))
        dataList.add(Data(name = "jing5", index = "22"))
        dataList.add(Data(name = "jing6", index = "22"))
        dataList.add(Data(name = "jing7", index = "23"))

        dataList.add(Data(name = "kan1", index = "22"))
        dataList.add(Data(name = "kan2", index = "23"))
        dataList.add(Data(name = "kan3", index = "24"))
        dataList.add(Data(name = "kan4", index = "25"))
        dataList.add(Data(name = "kan5", index = "26"))
        dataList.add(Data(name = "kan6", index = "27"))
        dataList.add(Data(name = "kan7", index = "28"))
        dataList.add(Data(name = "kan8", index = "29"))

        dataList.add(Data(name = "lei1", index = "22"))
        dataList.add(Data(name = "lei2", index = "23"))
        dataList.add(Data(name = "lei3", index = "24"))
        dataList.add(Data(name = "lei4", index = "25"))
        dataList.add(Data(name = "lei5", index = "26"))
        dataList.add(Data(name = "lei6", index = "27"))
        dataList.add(Data(name = "lei7", index = "28"))
        dataList.add(Data(name = "lei8", index = "29"))

        dataList.add(Data(name = "mei1", index = "22"))
        dataList.add(Data(name = "mei2", index = "23"))
        dataList.add(Data(name = "mei3", index = "24"))
        dataList.add(Data(name = "mei4", index = "25"))
        dataList.add(Data(name = "mei5", index = "26"))
        dataList.add(Data(name = "mei6", index = "27"))
        dataList.add(Data(name = "mei7", index = "28"))
        dataList.add(Data(name = "mei8", index = "29"))



        //对比获取每个的头字母,和下一个头字母如果不相同则就可以作为索引
        val surnameSet = HashSet<String>()
        // A letter is added when the next row starts with a different letter; the last row
        // compares against "#". For example, anna8 is followed by bobo1, so "A" is added, and mei8
        // is last, so "M" is added. The set keeps one entry per letter.
        dataList.forEachIndexed { i, data ->
            val s1 = data.name?.get(0)?.uppercaseChar().toString() //获取首字母
            //避免了i+1越界,使用try catch 处理也行
            val s2 = if(i+1 <dataList.size) dataList[i+1].name?.get(0)?.uppercaseChar().toString() else "#"

            if(!s1.equals(s2,ignoreCase = true)){
                surnameSet.add(s1)
            }
        }

        // Each header uses the letter as both name and index. HashSet order is arbitrary, but the
        // case-insensitive sort then places "A" before "anna1", because it is a prefix of that
        // name. The sort's !! throws on any row with a null name.
        surnameSet.forEach {
            val index = Data()
            index.index = it
            index.name = it
            dataList.add(index)
        }


        // 使用sortWith和比较器来进行不区分大小写的排序
        dataList.sortWith(Comparator { o1: Data, o2: Data ->
            o1.name!!.compareTo(o2.name!!,true)
        })

        // Runs on the already sorted list, so the stored positions match the rows rvList displays.
        getIndexList(dataList)
    }


    /**
     * 获取索引
     */
    private fun getIndexList(dataList: MutableList<Data>) {
        // Only the earliest position of each index value is kept, and rows with a null index are
        // skipped; many rows carry "22", but one position is stored.
        for ((index, data) in dataList.withIndex()) {
            data.index?.let {
                if (mapIndex[it] == null) {
                    mapIndex[it] = index
                }
            }
        }
    }

    /**
     * Called by IndexAdapter with the tapped view, which is cast to TextView. The lookup is an
     * exact, case-sensitive match on mapIndex keys; unknown text leaves the list where it is.
     */
    override fun selectedIndex(view: View) {
        with(view as TextView){
            //这里需要根据返回的文本值来获取对应的索引作为条目滚动到的位置
            val index = mapIndex[view.text.toString()]
            index?.let {
                // Offset 0 puts the target row at the top edge of rvList.
                layoutManager.scrollToPositionWithOffset(index,0)
            }
        }
    }
}

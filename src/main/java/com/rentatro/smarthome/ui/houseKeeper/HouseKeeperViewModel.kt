/*
 * Holds one LiveData text seeded with a fixed message and exposes only its read-only view.
 */
package com.rentatro.smarthome.ui.houseKeeper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HouseKeeperViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is house keeper Fragment"
    }
    val text: LiveData<String> = _text
}

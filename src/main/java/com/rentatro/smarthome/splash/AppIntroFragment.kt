/*
 * Renders one intro page with an image, a description and an optional spacer. newInstance packs
 * the text and drawable id into the arguments bundle, onCreate reads them into fields, and
 * onCreateView binds them to the inflated layout.
 */
package com.rentatro.smarthome.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rentatro.smarthome.R

private const val APP_INTRO_DES = "app_intro_des"
private const val APP_INTRO_IMAGE = "app_intro_image"

class AppIntroFragment : Fragment() {
    private var des: String? = null
    /**
     * Drawable resource id, which stays 0 when no arguments were set.
     */
    private var image = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate((savedInstanceState))
        arguments?.let {
            des = it.getString(APP_INTRO_DES)
            image = it.getInt(APP_INTRO_IMAGE)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_app_intro, container, false)
        val space: View = view.findViewById(R.id.space)
        // The spacer is visible only on the page built with splash_logo.
        if (R.drawable.splash_logo == image) {
            space.visibility = View.VISIBLE
        } else {
            space.visibility = View.GONE
        }
        val ivImage: ImageView = view.findViewById(R.id.iv_image)
        ivImage.setImageResource(image)
        val tvDes: TextView = view.findViewById(R.id.tv_intro)
        // des is null when no arguments were set, and the logo page passes an empty string, so its
        // text is blank.
        tvDes.text = des
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(des: String, image: Int): AppIntroFragment {
            val fragment = AppIntroFragment()
            val args = Bundle()
            args.putString(APP_INTRO_DES, des)
            args.putInt(APP_INTRO_IMAGE, image)
            // Keeping values in arguments lets the system re-create the fragment with the same
            // text and image.
            fragment.arguments = args
            return fragment
        }
    }
}

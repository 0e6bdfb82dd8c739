/*
 * Supplies the five pages of a login intro carousel to a ViewPager, each built from a fixed image,
 * title and description resource. The pager calls instantiateItem to inflate and attach a page,
 * isViewFromObject to match it to its key, and destroyItem to detach it.
 */
package com.velnevel.fishhunter.v2.features.login.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.databinding.ViewpagerLoginIntroItemBinding
import com.velnevel.fishhunter.v2.databinding.setImageSrc

class SonarIntroPagerAdapter(private val context: Context) : PagerAdapter() {

    /**
     * Each Triple holds the image, title and description resource IDs in that order, and the list
     * order is the page order.
     */
    private val sonarIntroList: ArrayList<Triple<Int, Int, Int>> = ArrayList()

    init {
        sonarIntroList.add(Triple(R.drawable.login_graphic1, R.string.know_where_to_cast, R.string.shore_fishing))
        sonarIntroList.add(Triple(R.drawable.login_graphic2, R.string.portable_no_installation, R.string.kayak_fishing))
        sonarIntroList.add(Triple(R.drawable.login_graphic3, R.string.know_what_is_below_you, R.string.boat_fishing))
        sonarIntroList.add(Triple(R.drawable.login_graphic4, R.string.know_where_to_drill, R.string.ice_fishing))
        sonarIntroList.add(Triple(R.drawable.login_graphic5, R.string.catch_more, R.string.maps_and_catches))
    }

    override fun getCount(): Int = sonarIntroList.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val binding = ViewpagerLoginIntroItemBinding.inflate(LayoutInflater.from(context), container, false)
        val (imageRes, titleRes, descriptionRes) = sonarIntroList[position]
        binding.ivIntroImage.setImageSrc(imageRes)
        binding.tvIntroTitle.text = context.getString(titleRes)
        binding.tvIntroDescription.text = context.getString(descriptionRes)
        // The pager expects this method to attach the view itself, and the returned root also
        // serves as the page key.
        container.addView(binding.root)

        return binding.root
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * The key is the page view itself, so comparing the two is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

}

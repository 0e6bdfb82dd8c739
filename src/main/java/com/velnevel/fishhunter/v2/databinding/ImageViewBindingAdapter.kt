/*
 * Binds the imageSrc layout attribute so Glide loads the given drawable resource id into this
 * ImageView.
 */
package com.velnevel.fishhunter.v2.databinding

import android.widget.ImageView

import androidx.databinding.BindingAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

@BindingAdapter("imageSrc")
fun ImageView.setImageSrc(resId: Int){
    // DATA stores only the unmodified source on disk.
    val options = RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.DATA)
    Glide.with(context)
        .load(resId)
        .apply(options)
        .into(this)
}

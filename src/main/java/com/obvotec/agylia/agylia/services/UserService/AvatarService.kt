package com.obvotec.agylia.agylia.services.UserService

import android.widget.ImageView
import com.squareup.picasso.Picasso
import java.security.MessageDigest

/**
 * The avatar picture of an e-mail address, from Gravatar (a generated picture when the address
 * has none).
 */
class AvatarService(private val email: String? = null) {

    /**
     * The URL of the avatar for email at size pixels square.
     */
    fun getProfileImageURL(email: String?, size: Int): String {
        val hash = MessageDigest.getInstance("MD5").digest((email ?: "").trim().lowercase().toByteArray())
                .joinToString("") { String.format("%02x", it) }
        return "https://www.gravatar.com/avatar/$hash?d=identicon&s=" + size.coerceAtLeast(1)
    }

    /**
     * Loads this service's e-mail avatar into imageView, at the view's height.
     */
    fun getProfileImageURL(imageView: ImageView) {
        Picasso.get().load(getProfileImageURL(email, imageView.height)).into(imageView)
    }
}

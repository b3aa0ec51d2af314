package br.com.h20.h20alerts.`object`

import com.google.gson.annotations.SerializedName

data class User(@SerializedName("_links") val links: Links = Links()) {
    data class Links(val self: Link = Link())
    data class Link(val href: String = "")
}

/**
 * A phone registered for push messages; user is the URI of the owning user resource.
 */
data class PhoneDevice(val token: String, val user: String)

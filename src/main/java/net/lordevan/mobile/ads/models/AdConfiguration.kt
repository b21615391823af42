/*
 * Holds one nullable autloLoad flag that defaults to true when not given.
 */
package net.lordevan.mobile.ads.models

class AdConfiguration(
    var autloLoad: Boolean? = true
)

/*
 * Receives ads results: a title-to-id map, or an error.
 */
package com.dalravan.padrepio.tv.view

interface SmvEventListener
{

    fun onAdsLoaded(videos: HashMap<String, String>)
    fun onAdsError()
}

// Stand-in for the Matomo Android SDK (not served): builds screen and event hits and tracks them with a Tracker.
package org.matomo.sdk.extra

import org.matomo.sdk.TrackMe
import org.matomo.sdk.Tracker

/**
 * Chained builders collect screen or event values; with() writes them into one hit and tracks it,
 * doing nothing for a null tracker.
 */
class TrackHelper private constructor() {

    fun screen(path: String?) = Screen(path)

    fun event(category: String?, action: String?) = EventBuilder(category, action)

    class Screen(private val path: String?) {
        private val trackMe = TrackMe()
        private var title: String? = null

        fun title(title: String?): Screen {
            this.title = title
            return this
        }

        fun dimension(id: Int, value: String?): Screen {
            trackMe.set("dimension$id", value)
            return this
        }

        fun with(tracker: Tracker?) {
            tracker?.track(trackMe.set("url", "/" + (path ?: "")).set("action_name", title ?: path))
        }
    }

    class EventBuilder(private val category: String?, private val action: String?) {
        private var name: String? = null
        private var value: Float? = null

        fun name(name: String?): EventBuilder {
            this.name = name
            return this
        }

        fun value(value: Float?): EventBuilder {
            this.value = value
            return this
        }

        fun with(tracker: Tracker?) {
            tracker?.track(TrackMe().set("e_c", category).set("e_a", action).set("e_n", name).set("e_v", value))
        }
    }

    companion object {
        fun track() = TrackHelper()
    }
}

package com.midedex.callback

/**
 * Callbacks from the library
 */
interface SmvLibraryHook {
    /**
     * Takes no arguments, so implementers must fetch any refreshed state themselves.
     */
    fun onRefresh()

}

/*
 * Library setup states: not initialized, initializing, or fully initialized.
 */
package com.midedex.models

enum class LibState {
    LibInitialized,
    LibInitializing,
    LibNotInitialized
}

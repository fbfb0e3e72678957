/*
 * Two-valued flag telling whether analytics has been initialized or not.
 */
package com.midedex.models

enum class AnalyticsState {
    AnalyticsInitialized,
    AnalyticsNotInitialized
}

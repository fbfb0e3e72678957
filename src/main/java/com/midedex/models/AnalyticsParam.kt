/*
 * Analytics parameter names, each paired with the lowercase snake_case key string it maps to,
 * which follows the constant's name.
 */
package com.midedex.models

enum class AnalyticsParam(val key: String) {
    DEVICE_MODEL("device_model"),
    GAID_IDFSA("gaid_idfsa"),
    OS_LANGUAGE("os_language"),
    OS_NAME("os_name"),
    OS_VERSION("os_version"),
    SCREEN_WIDTH("screen_width"),
    SCREEN_HEIGHT("screen_height"),
    SCREEN_DPI("screen_dpi"),
    TIMEZONE("timezone"),
    TIMESTAMP("timestamp")
}

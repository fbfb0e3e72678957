package com.midedex.models

/**
 * Keys into SmvConfig.extras. SmvDataManager.getConfigValue throws if a requested key is
 * absent.
 */
enum class ConfigKey {
    SMV_AnalyticsID,
    SMV_AppID,
    SMV_AppName,
    SMV_AppKey,
    SMV_CompanyKey,
    SMV_OauthClientKey,
    SMV_OauthClientPwd,
    SMV_Analytics_Firebase,
    SMV_Analytics_Google,
    SMV_Analytics_Matomo,
    SMV_Analytics_Dalravan,
    SMV_Counter,
    SMV_Crashlytics,
    SMV_MatomoApiUrl,
    SMV_MatomoSiteID,
    SMV_VersionApp,
    SMV_ReverseProxyUrl,
    SMV_Salt
}

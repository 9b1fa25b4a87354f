package com.github.shadowsocks.network.model

/** The remote config: which ads show, their unit ids and the app's links. */
data class Config(
    val isAdsEnabled: Boolean = false,
    val isConnectInterstitialEnabled: Boolean = false,
    val isDisconnectInterstitialEnabled: Boolean = false,
    val isBannerEnabled: Boolean = false,
    val isNativeEnabled: Boolean = false,
    val isAppopenEnabled: Boolean = false,
    val admobAppId: String = "",
    val admobBannerUnitId: String = "",
    val admobNativeUnitId: String = "",
    val admobConnectInterstitialUnitId: String = "",
    val admobDisconnectInterstitialUnitId: String = "",
    val admobAppOpenUnitId: String = "",
    val aboutUrl: String = "",
    val privacyUrl: String = "",
)

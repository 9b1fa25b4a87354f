package com.github.shadowsocks.utils

/**
 * Holds only string event names; the class is abstract and is used through its companion.
 */
abstract class EventConstants {
    companion object {
        //Ads analitics events
        val NATIVE_AD_REQUEST_SENT = "NATIVE_AD_REQUEST_SENT"
        val BANNER_AD_REQUEST_SENT = "BANNER_AD_REQUEST_SENT"
        val CONNECT_FULL_AD_REQUEST_SENT = "CONNECT_FULL_AD_REQUEST_SENT"
        val DISCONNECT_FULL_AD_REQUEST_SENT = "DISCONNECT_FULL_AD_REQUEST_SENT"
        val APP_OPEN_AD_REQUEST_SENT = "APP_OPEN_AD_REQUEST_SENT"

        val NATIVE_AD_LOAD_FAILED = "NATIVE_AD_LOAD_FAILED"
        val NATIVE_AD_LOAD_SUCCESS = "NATIVE_AD_LOAD_SUCCESS"
        val BANNER_AD_LOAD_SUCCESS = "BANNER_AD_LOAD_SUCCESS"
        val CONNECT_FULL_AD_LOAD_SUCCESS = "CONNECT_FULL_AD_LOAD_SUCCESS"

        /**
         * The string value differs from the constant name ("AD_AD"), so analytics report under
         * that literal text.
         */
        val BANNER_AD_LOAD_FAILED = "BANNER_AD_AD_LOAD_FAILED"
        val CONNECT_FULL_AD_LOAD_FAILED = "CONNECT_FULL_AD_LOAD_FAILED"
        /**
         * The "FAIED" spelling is part of the event value as well as the name, so renaming the
         * value changes the reported event.
         */
        val CONNECT_FULL_AD_FAIED_TO_SHOW = "CONNECT_FULL_AD_FAIED_TO_SHOW"
        val DISCONNECT_FULL_AD_FAIED_TO_SHOW = "DISCONNECT_FULL_AD_FAIED_TO_SHOW"
        val DISCONNECT_FULL_AD_LOAD_FAILED = "DISCONNECT_FULL_AD_LOAD_FAILED"

        /**
         * The value is spelled "DSICONNECT", not matching the constant name; dashboards must query
         * that exact string.
         */
        val DISCONNECT_FULL_AD_LOAD_SUCCESS = "DSICONNECT_FULL_AD_LOAD_SUCCESS"

        val APP_OPEN_AD_LOAD_SUCCESS = "APP_OPEN_AD_LOAD_SUCCESS"
        val APP_OPEN_AD_LOAD_FAILED = "APP_OPEN_AD_LOAD_FAILED"
        val APP_GO_TO_BACKGROUND_AFTER_CONNECT_OR_DISCONNECT="APP_GO_TO_BACKGROUND_AFTER_CONNECT_OR_DISCONNECT"
        private val CONNECT_FULL_AD_LEFT_APPLICATION = "CONNECT_FULL_AD_LEFT_APPLICATION"
        val NATIVE_AD_LEFT_APPLICATION = "NATIVE_AD_LEFT_APPLICATION"
        private val DISCONNECT_FULL_AD_LEFT_APPLICATION = "DISCONNECT_FULL_AD_LEFT_APPLICATION"
        val GET_SERVER_OR_CONFIG_ERROR="GET_SERVER_OR_CONFIG_ERROR"
        val GET_CONFIG_SUCCESS="GET_CONFIG_SUCCESS"
        val GET_SERVER_LIST_SUCCESS="GET_SERVER_LIST_SUCCESS"
        val CURRENT_CONENCTION="CURRENT_CONENCTION"
        val VPN_CONNECTION_TESTING="VPN_CONNECTION_TESTING"
        val VPN_CONNECTION_STATE_CHANGED="VPN_CONNECTION_STATE_CHANGED"
        /**
         * Name spelled "CONENCTED" but the value is "VPN_CONNECTED"; references use the name,
         * logged events use the value.
         */
        private val VPN_CONENCTED="VPN_CONNECTED"
        val VPN_CONENCT_BUTTON_CLICKED="VPN_CONNECT_BUTTON_CLICKED"
        val VPN_DISCONNECT_BUTTON_CLICKED="VPN_DISCONNECT_BUTTON_CLICKED"
        val VPN_CONNECTED_SUCCESS="VPN_CONNECTED_SUCCESS"
        val VPN_CONNECT_FAIL="VPN_CONNECT_FAIL"
        private val VPN_DISCONNECTED="VPN_DISCONNECTED"
    }
}

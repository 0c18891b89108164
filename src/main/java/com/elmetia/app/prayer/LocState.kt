/*
 * States of location permission and device services, as chosen by LocationState.decide.
 */
package com.elmetia.app.prayer

enum class LocState { NOT_ASKED, FINE, COARSE_ONLY, SERVICES_OFF, DENIED_CAN_ASK, DENIED_PERMANENT }

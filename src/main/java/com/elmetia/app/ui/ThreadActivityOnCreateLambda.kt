package com.elmetia.app.ui

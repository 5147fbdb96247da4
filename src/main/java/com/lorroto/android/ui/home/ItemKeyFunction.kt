package com.lorroto.android.ui.home

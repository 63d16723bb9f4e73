package com.bravavio.aiows.android.home.data

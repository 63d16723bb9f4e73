package com.bravavio.aiows.android.box.device.prodemo

package com.bravavio.aiows.android.box.filesync

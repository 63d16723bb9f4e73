package com.bravavio.aiows.android.box.device

// Selector for the total bucket count used when counting matching directories.
internal val matchingCountTotal = DeviceFileChipBuckets.DirectoryBuckets::total

package com.bravavio.aiows.android.box.device

// Selector for the pending bucket count used when counting matching directories.
internal val matchingCountPending = DeviceFileChipBuckets.DirectoryBuckets::pending

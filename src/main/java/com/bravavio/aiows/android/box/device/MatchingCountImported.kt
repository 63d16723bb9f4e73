package com.bravavio.aiows.android.box.device

// Selector for the imported bucket count used when counting matching directories.
internal val matchingCountImported = DeviceFileChipBuckets.DirectoryBuckets::imported

/*
 * Filters prompt keys or items against stored receipts and records acknowledgements through the
 * injected read and write functions.
 */
package com.bravavio.aiows.android.box.ota

internal class FirmwareHomePromptReceipts(
    private val read: (String) -> Boolean,
    private val write: (List<String>) -> Unit,
) {
    /**
     * Duplicates are removed first, so [a, a, b] with b seen gives [a].
     */
    fun unseen(keys: List<String>): List<String> =
        keys.distinct().filterNot(read)

    fun <T> pending(items: List<T>, key: (T) -> String): List<T> =
        items.filter { item -> !read(key(item)) }

    fun acknowledge(offer: FirmwareHomePromptOffer) {
        write(offer.receiptKeys)
    }

    fun acknowledgeInstalled(receiptKey: String) = write(listOf(receiptKey))
}

/*
 * A suspending call that sends a notice for an order draft and its total.
 */
package store.seo.nativeapp

interface OrderNoticeSender {
    suspend fun send(order: OrderDraft, total: Double)
}

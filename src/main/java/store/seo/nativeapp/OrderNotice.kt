package store.seo.nativeapp

import org.json.JSONObject

/** Posts a placed order to the backend's order-notice function, which tells the store's owner. */
class BackendOrderNoticeSender(private val transport: BackendTransport) : OrderNoticeSender {
    override suspend fun send(order: OrderDraft, total: Double) {
        val body = JSONObject()
            .put("id", order.id)
            .put("name", order.name.trim())
            .put("phone", order.phone.trim())
            .put("items", order.items)
            .put("total", total)
        transport.execute(BackendRequest("/functions/v1/order-notice", "POST", body))
    }
}

/*
 * Wraps the shared VolleyClient instance to call the invoice endpoints and turn their replies into
 * callbacks for the caller. Each method builds its parameters, sends a GET or POST, and passes on
 * the listener's result. On failure only the message is forwarded. On success the method either
 * parses response.data as a JSON array into typed objects with fastjson, or just signals
 * completion. Each override calls the ResponseListenerAdapter super method first and then the
 * caller's callback. Results arrive asynchronously, so callers must act inside the callbacks
 * rather than after the call returns.
 */
package com.solleza.fresh.mall.invoice

import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.baen.Invoice
import com.solleza.fresh.mall.baen.OrderGroup4Invoice
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse

class InvoiceRepository {
    fun loadOrderGroups(modelCallback: ModelCallback<List<OrderGroup4Invoice>>) {
        // Fetches the order groups with no query parameters and parses the reply's data array into
        // OrderGroup4Invoice objects.
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.orderGroupsUrl(), null, object : ResponseListenerAdapter() {
            override fun onFailure(code: Int, message: String) {
                super.onFailure(code, message)
                modelCallback.onFailure(message)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                val list = JSON.parseArray(response.data, OrderGroup4Invoice::class.java)
                modelCallback.onSuccess(list)
            }
        })
    }
    fun submitInvoice(type: String, title: String, phone: String, email: String, taxNo: String, companyAddress: String,
                      bankName: String, bankAccount: String, orders: List<GoodsOrder>, modelCallback: ActionCallback) {
        // A LinkedHashMap keeps insertion order, so the JSON body lists the fields in the order
        // they are put below.
        val params = LinkedHashMap<String, String>()
        params.put("ticketType", type)
        params.put("title", title)
        params.put("phone", phone)
        params.put("taxNo", taxNo)
        params.put("address", companyAddress)
        params.put("bankName", bankName)
        params.put("bankNo", bankAccount)
        params.put("email", email)
        // Joins the order numbers with commas: orders A1 and B2 give "A1,B2,", and the substring
        // below drops the trailing comma to send "A1,B2". At least one order is needed, because
        // with an empty list orderNos stays empty and substring(0, -1) throws.
        var orderNos = ""
        for (order in orders) {
            orderNos += (order.orderNo) + ","
        }
        orderNos = orderNos.substring(0, orderNos.length - 1)
        params.put("orderNo", orderNos)

        println("----invoice param = " + JSON.toJSONString(params))

        // Sends the fields as a JSON body rather than as form params. The reply's data is not
        // read; only success or failure is reported.
        VolleyClient.getInstance().postJson(ApiConstants.ApiUrls.submitInvoiceUrl(), JSON.toJSONString(params), object : ResponseListenerAdapter() {
            override fun onFailure(code: Int, message: String) {
                super.onFailure(code, message)
                modelCallback.onFailure(message)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                modelCallback.onSuccess()
            }
        })
    }

    fun loadInvoices(modelCallback: ModelCallback<List<Invoice>>) {
        // Asks for a single page, offset 0 and limit 1000, and makes no follow-up request for
        // later records.
        val params = LinkedHashMap<String, Any>(2)
        params.put("limit", 1000)
        params.put("offset", 0)
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.invoiceListUrl(), params, object : ResponseListenerAdapter() {
            override fun onFailure(code: Int, message: String) {
                super.onFailure(code, message)
                modelCallback.onFailure(message)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                val list = JSON.parseArray(response.data, Invoice::class.java)
                modelCallback.onSuccess(list)
            }
        })
    }

    fun resendInvoice(ticketId: Int, modelCallback: ActionCallback) {
        val params = LinkedHashMap<String, Any>(1)
        params.put("ticketId", ticketId)
        // Resending is a POST whose only param is ticketId.
        VolleyClient.getInstance().post(ApiConstants.ApiUrls.resendInvoiceUrl(), params, object : ResponseListenerAdapter() {
            override fun onFailure(code: Int, message: String) {
                super.onFailure(code, message)
                modelCallback.onFailure(message)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                modelCallback.onSuccess()
            }
        })

    }

    fun loadTicketOrders(ticketId: Int, modelCallback: ModelCallback<List<GoodsOrder>>) {
        val params = LinkedHashMap<String, Any>(1)
        params.put("ticketId", ticketId)
        // Fetches the orders tied to one ticket id and parses them as GoodsOrder objects.
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.ticketOrdersUrl(), params, object : ResponseListenerAdapter() {
            override fun onFailure(code: Int, message: String) {
                super.onFailure(code, message)
                modelCallback.onFailure(message)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                val orders = JSON.parseArray(response.data, GoodsOrder::class.java)
                modelCallback.onSuccess(orders)
            }
        })
    }
}

/*
 * Robolectric tests cover three invoice flows: asking for an invoice for chosen orders, the
 * request form's field checks, and an issued invoice's detail, email resend and linked orders. The
 * server, login and the waitUntil, row, text and fetch helpers come from JobSupport. Each screen
 * is built from the intent the previous screen started, so extras such as KEY_ORDERS pass exactly
 * as the app sends them. Some data is created directly through InvoiceRepository, and the server's
 * stored invoices are edited by reflection before a screen reads them.
 */
package com.solleza.fresh.mall.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import com.alibaba.fastjson.JSONObject;
import com.solleza.common.callback.ActionCallback;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.GoodsOrder;
import com.solleza.fresh.mall.baen.Invoice;
import com.solleza.fresh.mall.baen.OrderGroup4Invoice;
import com.solleza.fresh.mall.invoice.ui.CreateInvoiceActivity;
import com.solleza.fresh.mall.invoice.ui.InvoiceDetailActivity;
import com.solleza.fresh.mall.invoice.ui.InvoiceListActivity;
import com.solleza.fresh.mall.invoice.ui.LinkOrderListActivity;
import com.solleza.fresh.mall.invoice.ui.OrderListForInvoiceActivity;
import com.solleza.fresh.mall.order.ui.activity.OrderDetailActivity;
import com.solleza.fresh.mall.seafood.JobSupport;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class InvoiceTest extends JobSupport {

    /** J54: one order is selected, a company invoice asked for it, and the records show it waiting. */
    @Test
    public void requestInvoiceForSelectedOrder() {
        login("13800138000");
        ActivityController<OrderListForInvoiceActivity> controller = Robolectric.buildActivity(OrderListForInvoiceActivity.class).setup();
        Activity a = controller.get();
        View root = a.getWindow().getDecorView();
        // Calling row for index 1 checks that a second order row exists before any selection is
        // made.
        View first = row(root, 0);
        row(root, 1);
        // The request button stays disabled until at least one order is selected. tv_selected_num
        // selects all orders and a second click clears them, after which only the first row's own
        // checkbox is selected.
        assertFalse(a.findViewById(R.id.tv_cart_operate).isEnabled());
        a.findViewById(R.id.tv_selected_num).performClick();
        assertTrue(a.findViewById(R.id.tv_cart_operate).isEnabled());
        a.findViewById(R.id.tv_selected_num).performClick();
        assertFalse(a.findViewById(R.id.tv_cart_operate).isEnabled());
        first.findViewById(R.id.iv_select).performClick();
        a.findViewById(R.id.tv_cart_operate).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        List<GoodsOrder> orders = (List<GoodsOrder>) next.getSerializableExtra("KEY_ORDERS");
        assertEquals(1, orders.size());
        // The intent carries exactly the one chosen order, and its number matches the number shown
        // in the first row after the prefix.
        assertEquals("订单号:" + orders.get(0).getOrderNo(), text(first, R.id.tv_order_no));

        Activity c = Robolectric.buildActivity(CreateInvoiceActivity.class, next).setup().get();
        // The company type is chosen and the four main fields plus the bank name are filled.
        // Commit then opens a confirm dialog that repeats the type and the title.
        c.findViewById(R.id.tv_type_company).performClick();
        fill(c, "示例科技有限公司", "0591-8888", "a@b.cn", "91350100");
        ((EditText) c.findViewById(R.id.et_bank_name)).setText("招商银行");
        c.findViewById(R.id.tv_commit).performClick();
        View dialog = (View) c.getWindow().getDecorView().findViewById(R.id.tv_title_type).getParent();
        assertEquals("公司", text(dialog, R.id.tv_title_type));
        assertEquals("示例科技有限公司", text(dialog, R.id.tv_title));
        // Confirming submits the request; the activity finishes once the success toast appears.
        dialog.findViewById(R.id.tv_ok).performClick();
        waitUntil(() -> "已成功提交开票申请".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(c.isFinishing());
        // Pausing and resuming the order list makes it reload. The invoiced order drops out,
        // leaving one row with nothing selected.
        controller.pause().resume();
        RecyclerView left = a.findViewById(R.id.recyclerView);
        waitUntil(() -> left.getAdapter().getItemCount() == 1);
        assertFalse(a.findViewById(R.id.tv_cart_operate).isEnabled());

        // tv_action opens the invoice records. The first record shows the waiting status.
        a.findViewById(R.id.tv_action).performClick();
        Activity list = Robolectric.buildActivity(InvoiceListActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("等待开票", text(row(list.getWindow().getDecorView(), 0), R.id.tv_status));
        // Reading back through InvoiceRepository shows the ticket type, bank name and order number
        // as they were stored.
        Invoice invoice = this.<List<Invoice>>fetch(cb -> new InvoiceRepository().loadInvoices(cb)).get(0);
        assertEquals("ENTERPRISE", invoice.getTicketType());
        assertEquals("招商银行", invoice.getBankName());
        assertEquals(orders.get(0).getOrderNo(), invoice.getOrderNo());
    }

    /** Each required field is reported in turn; only a company needs a tax number. */
    @Test
    public void invoiceFormChecksItsFields() {
        ArrayList<GoodsOrder> orders = new ArrayList<>();
        // An empty order list is enough here, since only the form's checks are run.
        Activity c = Robolectric.buildActivity(CreateInvoiceActivity.class, new Intent().putExtra("KEY_ORDERS", orders)).setup().get();
        c.findViewById(R.id.tv_type_company).performClick();
        // Each step fills one more field. The toast names the first empty field, in the order
        // title, phone, email and tax number.
        String[][] steps = {{"", "", "", "", "请填写发票抬头"}, {"张三", "", "", "", "请填写联系电话"},
                {"张三", "138", "", "", "请填写电子邮箱"}, {"张三", "138", "a@b.cn", "", "请填写企业税号"}};
        for (String[] s : steps) {
            fill(c, s[0], s[1], s[2], s[3]);
            c.findViewById(R.id.tv_commit).performClick();
            assertEquals(s[4], ShadowToast.getTextOfLatestToast());
        }
        // Once personal is selected, the empty tax number no longer blocks commit, and the confirm
        // dialog shows the personal type.
        c.findViewById(R.id.tv_type_personal).performClick();
        c.findViewById(R.id.tv_commit).performClick();
        assertEquals("个人", text(c.getWindow().getDecorView(), R.id.tv_title_type));
    }

    /** J55: an issued invoice is opened from the records, resent by email (it stays), and its orders listed. */
    @Test
    public void invoiceRecordDetailResendAndLinkedOrders() {
        login("13800138000");
        ArrayList<GoodsOrder> orders = new ArrayList<>();
        // Every order of every invoiceable group is collected and submitted as one personal
        // invoice.
        for (OrderGroup4Invoice g : this.<List<OrderGroup4Invoice>>fetch(cb -> new InvoiceRepository().loadOrderGroups(cb))) orders.addAll(g.getOrderList());
        boolean[] sent = {false};
        new InvoiceRepository().submitInvoice("PERSONAL", "张三", "138", "a@b.cn", "", "", "", "", orders, new ActionCallback() {
            @Override public void onSuccess() { sent[0] = true; }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        waitUntil(() -> sent[0]);
        List<JSONObject> issued = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "invoices");
        // The first stored invoice's ticketTime is moved 60 000 ms earlier; the records then show
        // it as issued.
        issued.get(0).put("ticketTime", issued.get(0).getLongValue("ticketTime") - 60_000);

        Activity list = Robolectric.buildActivity(InvoiceListActivity.class).setup().get();
        View row = row(list.getWindow().getDecorView(), 0);
        assertEquals("已开票", text(row, R.id.tv_status));
        row.findViewById(R.id.root).performClick();
        Activity d = Robolectric.buildActivity(InvoiceDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The detail status begins with the issued text and a space. The order count reads 2
        // because both orders were submitted.
        assertTrue(text(d, R.id.tv_status).startsWith("已开票 "));
        assertEquals("2 个订单", text(d, R.id.tv_num));
        assertEquals("个人", text(d, R.id.tv_type));
        // After the resend toast, a fresh records list still shows the invoice as issued, so
        // resending leaves its status unchanged.
        d.findViewById(R.id.tv_resend).performClick();
        waitUntil(() -> "已重发电子发票到您邮箱,请注意查收".equals(ShadowToast.getTextOfLatestToast()));
        Activity again = Robolectric.buildActivity(InvoiceListActivity.class).setup().get();
        assertEquals("已开票", text(row(again.getWindow().getDecorView(), 0), R.id.tv_status));

        d.findViewById(R.id.layout_link_order).performClick();
        // The linked-order screen lists the submitted orders in order; row 1 is the second order.
        // Clicking it opens OrderDetailActivity with that order number in EXTRA_KEY_USER_ORDER_NO.
        Activity linked = Robolectric.buildActivity(LinkOrderListActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        View order = row(linked.getWindow().getDecorView(), 1);
        assertEquals(orders.get(1).getOrderNo(), text(order, R.id.tv_order_no));
        order.findViewById(R.id.layout_order).performClick();
        Intent detail = shadowOf(linked).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(orders.get(1).getOrderNo(), detail.getStringExtra("EXTRA_KEY_USER_ORDER_NO"));
    }

    /**
     * Sets the title, phone, email and tax-number fields in that order. An empty string clears a
     * field, which the field-check steps rely on.
     */
    private static void fill(Activity c, String title, String phone, String email, String taxNo) {
        int[] ids = {R.id.et_title, R.id.et_phone, R.id.et_email, R.id.et_tax_no};
        String[] values = {title, phone, email, taxNo};
        for (int i = 0; i < ids.length; i++) ((EditText) c.findViewById(ids[i])).setText(values[i]);
    }
}

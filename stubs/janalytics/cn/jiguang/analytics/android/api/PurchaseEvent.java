// Stand-in for JAnalytics' PurchaseEvent: a purchase, its price and outcome.
package cn.jiguang.analytics.android.api;

public class PurchaseEvent extends Event {
    private double purchasePrice;
    private boolean purchaseSuccess;

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public void setPurchaseSuccess(boolean purchaseSuccess) {
        this.purchaseSuccess = purchaseSuccess;
    }
}

/*
 * Plain data holder for one sale promotion: its id, name, label, an int rule, a countdown value
 * and the list of SaleGoods on offer. Accessors store and return values as given, and items stays
 * null until setItems is called, so callers must check it before iterating.
 */
package com.solleza.fresh.mall.baen;

import java.util.List;

public class SaleInfo extends BaseBean {

    /**
     * Held as a long, unlike the int fields of this class.
     */
    private long countdown;
    private List<SaleGoods> items;
    private String label;
    private String name;
    private int promotionId;
    private int rule;

    public long getCountdown() {
        return countdown;
    }

    public List<SaleGoods> getItems() {
        return items;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public int getPromotionId() {
        return promotionId;
    }

    public int getRule() {
        return rule;
    }

    public void setCountdown(long countdown) {
        this.countdown = countdown;
    }

    public void setItems(List<SaleGoods> items) {
        this.items = items;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPromotionId(int promotionId) {
        this.promotionId = promotionId;
    }

    public void setRule(int rule) {
        this.rule = rule;
    }
}

/*
 * Base for page sections, adding a show flag that starts true; its final accessors cannot be
 * overridden.
 */
package com.solleza.fresh.mall.baen.page;

import com.solleza.fresh.mall.baen.BaseBean;

public class BasePageContent extends BaseBean {

    private boolean show = true;

    public final boolean getShow() {
        return show;
    }

    public final void setShow(boolean show) {
        this.show = show;
    }
}

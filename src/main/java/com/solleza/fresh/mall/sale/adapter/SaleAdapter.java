/*
 * Flattens a list of SaleInfo promotions into one RecyclerView list of cells. Each promotion gets
 * a label cell with its countdown, then its goods cells, then a more cell when it has over three
 * goods. getItemViewType maps each cell class to a view type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder dispatches to the bind method for that holder. The cells
 * list is the shared state: togglePromotion rebuilds it from saleInfos to expand one promotion or
 * cuts it in place to collapse one, and the more cell's click handler calls it. Goods rows and
 * their buy button open the goods page by spec id.
 */
package com.solleza.fresh.mall.sale.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.solleza.common.utils.ToastUtil;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.BaseBean;
import com.solleza.fresh.mall.baen.SaleGoods;
import com.solleza.fresh.mall.baen.SaleInfo;
import com.solleza.fresh.mall.common.helper.ImageLoadUtils;
import com.solleza.fresh.mall.common.helper.NavigationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * @describe 抢购适配器
 */
public class SaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Common base so that label, goods and more rows can share one cells list; the row kind is
     * told apart by instanceof.
     */
    private static class SaleCell extends BaseBean {

    }

    /**
     * Header row of one promotion; its promotionId lets the collapse path find where that
     * promotion's rows begin.
     */
    private static class LabelCell extends SaleCell {

        private String label;
        private String name;
        private long countdown;
        private int promotionId;

        public LabelCell(String label, String name, long countdown, int promotionId) {
            this.label = label;
            this.name = name;
            this.countdown = countdown;
            this.promotionId = promotionId;
        }

        public long getCountdown() {
            return countdown;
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

        public void setCountdown(long countdown) {
            this.countdown = countdown;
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
    }

    /**
     * Footer row, present only for promotions with more than three goods. show is true while all
     * of that promotion's goods are listed, and it selects the text, the arrow and the next toggle
     * direction in bindMore.
     */
    private static class MoreCell extends SaleCell {

        private int promotionId;
        private boolean show;

        public MoreCell(int promotionId, boolean show) {
            this.promotionId = promotionId;
            this.show = show;
        }

        public int getPromotionId() {
            return promotionId;
        }

        public boolean isShow() {
            return show;
        }

        public void setPromotionId(int promotionId) {
            this.promotionId = promotionId;
        }

        public void setShow(boolean show) {
            this.show = show;
        }
    }

    /**
     * One goods row, copied field by field from SaleGoods when the cells are built.
     */
    private static class GoodsCell extends SaleCell {

        private int specId;
        private int goodsId;
        private String goodsName;
        private String picture;
        private String price;
        private int surplus;
        private int saleCount;
        private String specName1;
        private String specName2;

        public GoodsCell(int specId, int goodsId, String goodsName, String picture, String price, int surplus, int saleCount, String specName1, String specName2) {
            this.specId = specId;
            this.goodsId = goodsId;
            this.goodsName = goodsName;
            this.picture = picture;
            this.price = price;
            this.surplus = surplus;
            this.saleCount = saleCount;
            this.specName1 = specName1;
            this.specName2 = specName2;
        }

        public int getGoodsId() {
            return goodsId;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public String getPicture() {
            return picture;
        }

        public String getPrice() {
            return price;
        }

        public int getSaleCount() {
            return saleCount;
        }

        public int getSpecId() {
            return specId;
        }

        public String getSpecName1() {
            return specName1;
        }

        public String getSpecName2() {
            return specName2;
        }

        public int getSurplus() {
            return surplus;
        }

        public void setGoodsId(int goodsId) {
            this.goodsId = goodsId;
        }

        public void setGoodsName(String goodsName) {
            this.goodsName = goodsName;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public void setSaleCount(int saleCount) {
            this.saleCount = saleCount;
        }

        public void setSpecId(int specId) {
            this.specId = specId;
        }

        public void setSpecName1(String specName1) {
            this.specName1 = specName1;
        }

        public void setSpecName2(String specName2) {
            this.specName2 = specName2;
        }

        public void setSurplus(int surplus) {
            this.surplus = surplus;
        }
    }

    private static class LabelHolder extends RecyclerView.ViewHolder {

        private TextView labelView;
        private TextView descriptionView;
        private CountdownView countdownView;

        LabelHolder(View itemView) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(R.id.tv_label);
            descriptionView = (TextView) itemView.findViewById(R.id.tv_sale_description);
            countdownView = (CountdownView) itemView.findViewById(R.id.time_countdown);
        }
    }

    /**
     * Views of one goods row; rootView and buyButton both get click handlers in bindGoods.
     */
    private static class GoodsHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private ImageView picView;
        private TextView nameView;
        private TextView priceView;
        private ProgressBar progressBar;
        private TextView remainView;
        private TextView specView;
        private TextView buyButton;

        GoodsHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root);
            picView = (ImageView) itemView.findViewById(R.id.iv_pic);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            remainView = (TextView) itemView.findViewById(R.id.tv_remain);
            buyButton = (TextView) itemView.findViewById(R.id.tv_buy);
            specView = (TextView) itemView.findViewById(R.id.tv_specification);
        }
    }

    private static class MoreHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private TextView moreText;

        MoreHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root);
            moreText = (TextView) itemView.findViewById(R.id.tv_more);
        }
    }

    private Activity activity;
    /**
     * Source data. The expand path rebuilds every cell from it, while the collapse path works only
     * on cells.
     */
    private List<SaleInfo> saleInfos;
    /**
     * Reference time for every label's countdown, set once in the constructor.
     */
    private long createTime = 0;

    public SaleAdapter(Activity activity, List<SaleInfo> saleInfos) {
        this.activity = activity;
        this.saleInfos = saleInfos;
        // Taken before the first build, so every label counts from the same instant.
        createTime = System.currentTimeMillis();
        // Must exist before togglePromotion runs, because the expand path clears and refills it.
        cells = new ArrayList<>();
        // No promotion is chosen at first, so each shows at most three goods.
        togglePromotion(0, true);
    }

    /**
     * Rows in display order; getItemCount, getItemViewType and the bind methods all index into it.
     */
    private List<SaleCell> cells;

    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder.
     */
    public static final int TYPE_LABEL = 0;
    public static final int TYPE_GOODS = 1;
    public static final int TYPE_MORE  = 2;

    /**
     * With show true, every cell is rebuilt from saleInfos: the matching promotion gets all its
     * goods and every other promotion at most three, so expanding one also closes any other that
     * was open. With show false, rows are removed from the open promotion without a rebuild.
     * Either way, notifyDataSetChanged at the end rebinds every row.
     */
    private void togglePromotion(int promotionId, boolean show) {

        // Inclusive bounds of the cells to remove when collapsing; -1 means not found.
        int start = -1, end = -1;

        if (!show) {
            // Collapse: keep the label and its first three goods, drop the rest up to its more cell
            for (int i = 0; i < cells.size(); i++) {
                if (cells.get(i) instanceof LabelCell) {
                    if (((LabelCell) (cells.get(i))).getPromotionId() == promotionId) {
                        // start skips the label and three goods rows. Example: a label at 0 with
                        // goods at 1 to 5 and its more cell at 6 gives start 4.
                        start = i + 4;
                    } else if (start != -1 && i > start) {
                        // The next label ends the range two rows before it, leaving the more cell
                        // just above it. A next label at 7 gives end 5, so rows 4 and 5 are
                        // removed.
                        end = i - 2;
                        break;
                    }
                }
            }
            // When the promotion is the last one, no later label exists, so the range ends just
            // before the final row, which is its more cell.
            if (start != -1 && end == -1) {
                end = cells.size() - 2;
            }
            List<SaleCell> array = new ArrayList<>();
            for (int i = 0; i < cells.size(); i++) {
                // Rows outside start..end are kept. When no matching label was found, start and
                // end stay -1 and every row is kept.
                if (i < start || i > end) {
                    // The row right after the removed range is the more cell. Marking it closed
                    // flips its text and arrow and makes its next click expand.
                    if (i == (end + 1)) {
                        if (cells.get(i) instanceof MoreCell) {
                            ((MoreCell) (cells.get(i))).setShow(false);
                        }
                    }
                    array.add(cells.get(i));
                }
            }
            cells = array;
        } else {
            // Expanding starts from an empty list, so every cell object, including the more cells
            // and their show flags, is created fresh.
            cells.clear();
            for (SaleInfo info : saleInfos) {
                LabelCell labelCell = new LabelCell(
                        info.getLabel(),
                        info.getName(),
                        info.getCountdown(),
                        info.getPromotionId());
                cells.add(labelCell);

                int max;

                // Example: a promotion with 5 goods shows all 5 when it is the chosen one and 3
                // otherwise; one with 2 goods shows 2 either way.
                if (info.getPromotionId() == promotionId) {
                    max = info.getItems().size();
                } else {
                    if (info.getItems().size() <= 3) {
                        max = info.getItems().size();
                    } else {
                        max = 3;
                    }
                }
                for (int j = 0; j < max; j++) {
                    SaleGoods g = info.getItems().get(j);

                    cells.add(
                            new GoodsCell(
                                    g.getSpecId(),
                                    g.getGoodsId(),
                                    g.getGoodsName(),
                                    g.getPicture(),
                                    g.getPrice(),
                                    g.getSurplus(),
                                    g.getSaleCount(),
                                    g.getSpecName1(),
                                    g.getSpecName2()));
                }
                // The more cell appears only when there are more than three goods, and it is open
                // exactly when this is the chosen promotion.
                if (info.getItems().size() > 3) {
                    cells.add(new MoreCell(info.getPromotionId(), info.getPromotionId() == promotionId));
                }
            }
        }
        notifyDataSetChanged();
    }

    private void bindLabel(final LabelHolder holder, final int position) {
        // Position must hold a LabelCell, as getItemViewType guarantees for a LabelHolder.
        // Example: a countdown of 90 bound 5000 ms after the adapter was built starts at 90000 -
        // 5000 = 85000.
        final LabelCell c = (LabelCell) (cells.get(position));
        // The cell's countdown is scaled by 1000, so 90 becomes 90000. It counts from when the
        // adapter was built, so every bind, including the full rebind after a toggle, takes off
        // the time passed since then.
        holder.countdownView.start(c.getCountdown() * 1000L - (System.currentTimeMillis() - createTime));
        holder.countdownView.restart();
        holder.labelView.setText(c.getLabel());
        holder.descriptionView.setText(c.getName());
    }

    private void bindMore(final MoreHolder holder, int position) {
        final MoreCell c = (MoreCell) (cells.get(position));
        // show picks both the text and the arrow: open rows get the collapse text with an up
        // arrow, and closed rows get the see-more text with a down arrow.
        holder.moreText.setText(c.isShow() ? "点击收回" : "查看更多");
        Drawable drawable = holder.rootView.getContext().getResources().getDrawable(
                c.isShow() ? R.mipmap.ic_action_keyboard_arrow_up : R.mipmap.ic_action_keyboard_arrow_down);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to its minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        holder.moreText.setCompoundDrawables(drawable, null, null, null);
        holder.rootView.setTag(c.getPromotionId());
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler reads the cell's show flag at click time, so a more cell closed in
                // place by a collapse expands on its next click.
                togglePromotion(c.getPromotionId(), !c.isShow());
            }
        });
    }

    private void bindGoods(final GoodsHolder holder, int position) {
        final GoodsCell c = (GoodsCell) (cells.get(position));

        // pic
        ImageLoadUtils.loadImageOrPlaceholder(c.getPicture(), holder.picView, activity);
        // price
        holder.priceView.setText(String.format("$ %s", ToastUtil.formatPrice(c.getPrice())));
        // name
        holder.nameView.setText(c.getGoodsName());
        // progress
        holder.progressBar.setMax(c.getSurplus() + c.getSaleCount());
        // The bar spans all stock, so it fills by the share that is left. Example: surplus 3 and
        // saleCount 7 give max 10 and progress 3.
        holder.progressBar.setProgress(c.getSurplus());
        // remain
        String remainText = c.getSurplus() == 0 ?
                holder.nameView.getContext().getString(R.string.sale_out) :
                String.format("仅剩 %s 件", c.getSurplus());
        // A surplus of 0 shows the sold-out string resource instead of the count.
        holder.remainView.setText(remainText);

        // The second spec name is left blank when it is empty, so only the first one shows.
        holder.specView.setText(
                String.format("规格: %s %s",
                        c.getSpecName1(), ToastUtil.isEmpty(c.getSpecName2()) ? "" : c.getSpecName2()));
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the goods page keyed by spec id; the row click below does the same.
                NavigationHelper.openUrl(activity, "goodsSpecUrl", String.valueOf(c.getSpecId()));
            }
        });
        // Buying is disabled when nothing is left, but the row click still opens the same page.
        holder.buyButton.setEnabled(c.getSurplus() != 0);

        // root
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationHelper.openUrl(activity, "goodsSpecUrl", String.valueOf(c.getSpecId()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return cells.size();
    }

    @Override
    public int getItemViewType(int position) {

        SaleCell cell = cells.get(position);

        // Any cell that is neither a label nor a more cell is treated as a goods row.
        return cell instanceof LabelCell ? TYPE_LABEL : (cell instanceof MoreCell ? TYPE_MORE : TYPE_GOODS);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Dispatches on the holder class that onCreateViewHolder made for this position's view
        // type, so the holder type and the cell type line up.
        if (holder instanceof LabelHolder) {
            bindLabel((LabelHolder) holder, position);
        } else if (holder instanceof MoreHolder) {
            bindMore((MoreHolder) holder, position);
        } else {
            bindGoods((GoodsHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case TYPE_LABEL:
                holder = new LabelHolder(LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.item_sale_countdown, parent, false));
                break;
            case TYPE_GOODS:
                holder = new GoodsHolder(LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.item_sale, parent, false));
                break;
            case TYPE_MORE:
                holder = new MoreHolder(LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.item_sale_more, parent, false));
                break;
        }

        return holder;
    }
}

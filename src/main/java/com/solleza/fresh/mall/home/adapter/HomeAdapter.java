/*
 * Builds the rows of a home screen from the module list in a PageInfo. Each Page's moduleType, or
 * for type 56 its content's compStyle, becomes a view type. onCreateViewHolder inflates the
 * matching layout into a holder, and onBindViewHolder hands that holder to a bind method that
 * casts getRealContent() to the content class for that type. Most tiles store a link string on a
 * view under the R.string.url tag and share the adapter's own onClick, which passes the string to
 * NavigationHelper.handleDeepLink. Goods rows build nested adapters on every bind. The three
 * group-shopping adapters run one-second Timers that count CountdownViews down on the main thread.
 */
package com.solleza.fresh.mall.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.solleza.common.ViewPagerFixed;
import com.solleza.common.listener.ClickTouchListener;
import com.solleza.common.callback.ModelCallback;
import com.solleza.common.utils.ToastUtil;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.Cart;
import com.solleza.fresh.mall.baen.GoodsDetail;
import com.solleza.fresh.mall.baen.page.Content;
import com.solleza.fresh.mall.baen.page.DiscountGoods;
import com.solleza.fresh.mall.baen.page.Page;
import com.solleza.fresh.mall.baen.page.PageContent1;
import com.solleza.fresh.mall.baen.page.PageContent10;
import com.solleza.fresh.mall.baen.page.PageContent11;
import com.solleza.fresh.mall.baen.page.PageContent13;
import com.solleza.fresh.mall.baen.page.PageContent14;
import com.solleza.fresh.mall.baen.page.PageContent15;
import com.solleza.fresh.mall.baen.page.PageContent16;
import com.solleza.fresh.mall.baen.page.PageContent17;
import com.solleza.fresh.mall.baen.page.PageContent2;
import com.solleza.fresh.mall.baen.page.PageContent3;
import com.solleza.fresh.mall.baen.page.PageContent4;
import com.solleza.fresh.mall.baen.page.PageContent5;
import com.solleza.fresh.mall.baen.page.PageContent56;
import com.solleza.fresh.mall.baen.page.PageContent58;
import com.solleza.fresh.mall.baen.page.PageContent59;
import com.solleza.fresh.mall.baen.page.PageContent6;
import com.solleza.fresh.mall.baen.page.PageContent7;
import com.solleza.fresh.mall.baen.page.PageContent8;
import com.solleza.fresh.mall.baen.page.PageContent9;
import com.solleza.fresh.mall.baen.page.PageInfo;
import com.solleza.fresh.mall.cart.CartModel;
import com.solleza.fresh.mall.common.helper.ImageLoadUtils;
import com.solleza.fresh.mall.common.helper.NavigationHelper;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.common.helper.AnalyticsHelper;
import com.solleza.fresh.mall.common.helper.CartManager.CartHelperHolder;
import com.solleza.fresh.mall.event.AddCartInMainEvent;
import com.solleza.fresh.mall.event.CartUpdateEvent;
import com.solleza.fresh.mall.event.ShowNewsEvent;
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity;
import com.solleza.fresh.mall.main.ui.activity.LoginActivity;
import com.solleza.fresh.mall.widget.MarqueeView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as the click listener for every tile that carries a string link. Bind
 * methods register this with setOnClickListener instead of creating a listener per view, so the
 * link has to travel on the view as its R.string.url tag and not in a closure.
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private LayoutInflater inflater;
    /**
     * Used as the Context for inflation, image loading and starting screens. Its isFinishing()
     * state is also what ends the countdown timers of the group-shopping adapters.
     */
    private Activity activity;
    /**
     * May be null until data arrives. getItemCount is the only method that checks for null; the
     * others run only for positions below that count, so they can assume it is set.
     */
    private PageInfo pageInfo;

    /**
     * pageInfo may be passed as null here; the list then shows no rows until setPageInfo supplies
     * data.
     */
    public HomeAdapter(Activity activity, PageInfo pageInfo) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.pageInfo = pageInfo;
        createTime = System.currentTimeMillis();
    }

    /**
     * Replaces the whole module list and calls notifyDataSetChanged, so every visible row is
     * rebound. The goods and group-shopping rows then build fresh nested adapters, and any older
     * group-shopping adapter ends its Timer on its next tick.
     */
    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Empty list or null pageInfo both give 0. For example, modules [1, 2, 57] give 2 rows and
        // [57, 1] give 2 rows. The type-57 check looks only at the last entry, so a 57 earlier in
        // the list still counts as a row.
        int count = 0;
        if (pageInfo != null) {
            int size = pageInfo.getPageList().size();
            if (size == 0) {
                return 0;
            }
            // a trailing module of type 57 is not shown as a row
            count = pageInfo.getPageList().get(size - 1).getModuleType() == 57 ? size - 1 : size;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int res;
        if (pageInfo.getPageList().get(position).getModuleType() == 56) {
            PageContent56 content = (PageContent56) (pageInfo.getPageList().get(position).getRealContent());
            // A null content, or a compStyle other than 1, 2 or 3, falls through and returns 56.
            // onCreateViewHolder has no case for 56, so such a module gets the empty fallback row.
            if (content != null) {
                switch (content.getCompStyle()) {
                    case 1:
                        return 561;
                    case 2:
                        return 562;
                    case 3:
                        return 563;
                    default:
                        break;
                }
            }
            res = pageInfo.getPageList().get(position).getModuleType();
        } else {
            res = pageInfo.getPageList().get(position).getModuleType();
        }
        return res;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }
        if (holder instanceof BannerHolder) {
            bindBanner((BannerHolder) holder, position);
        } else if (holder instanceof AdHolder) {
            bindAd((AdHolder) holder, position);
        } else if (holder instanceof FourNavTitleHolder) {
            bindFourNavTitle((FourNavTitleHolder) holder, position);
        } else if (holder instanceof FourNavHolder) {
            bindFourNav((FourNavHolder) holder, position);
        } else if (holder instanceof FourImageTitle2Holder) {
            bindFourImageTitle2((FourImageTitle2Holder) holder, position);
        } else if (holder instanceof FourImageTitleHolder) {
            bindFourImageTitle((FourImageTitleHolder) holder, position);
        } else if (holder instanceof TwoImageTitleHolder) {
            bindTwoImageTitle((TwoImageTitleHolder) holder, position);
        } else if (holder instanceof FiveImageTitleHolder) {
            bindFiveImageTitle((FiveImageTitleHolder) holder, position);
        } else if (holder instanceof ThreeImageTitleHolder) {
            bindThreeImageTitle((ThreeImageTitleHolder) holder, position);
        } else if (holder instanceof TipGoodsHolder) {
            bindTipGoods((TipGoodsHolder) holder, position);
        } else if (holder instanceof TitleRatioHolder) {
            bindTitleRatio((TitleRatioHolder) holder, position);
        } else if (holder instanceof ThreeGoodsHolder) {
            bindThreeGoods((ThreeGoodsHolder) holder, position);
        } else if (holder instanceof GoodsListHolder) {
            bindGoodsList((GoodsListHolder) holder, position);
        } else if (holder instanceof MarqueeHolder) {
            bindMarquee((MarqueeHolder) holder, position);
        } else if (holder instanceof ThreeImageHolder) {
            bindThreeImage((ThreeImageHolder) holder, position);
        } else if (holder instanceof FourImageHolder) {
            bindFourImage((FourImageHolder) holder, position);
        } else if (holder instanceof ActivityListHolder1) {
            bindActivityList1((ActivityListHolder1) holder, position);
        } else if (holder instanceof ActivityListHolder2) {
            bindActivityList2((ActivityListHolder2) holder, position);
        } else if (holder instanceof ActivityListHolder3) {
            bindActivityList3((ActivityListHolder3) holder, position);
        } else if (holder instanceof TabHolder) {
            bindTab((TabHolder) holder, position);
        } else if (holder instanceof EightImageHolder) {
            bindEightImage((EightImageHolder) holder, position);
        } else if (holder instanceof TitleImageHolder) {
            bindTitleImage((TitleImageHolder) holder, position);
        } else if (holder instanceof CountdownGoodsHolder) {
            bindCountdownGoods((CountdownGoodsHolder) holder, position);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag(R.string.url) == null) {
            return;
        }
        // Only String tags are handled here. Goods id tags, which are Integers, are read by the
        // nested RecommendAdapter's own onClick instead.
        if (v.getTag(R.string.url) instanceof String) {
            String url = (String) v.getTag(R.string.url);
            NavigationHelper.handleDeepLink(activity, url);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                viewHolder = new BannerHolder(inflater.inflate(R.layout.item_home_1, parent, false));
                break;
            case 2:
                viewHolder = new AdHolder(inflater.inflate(R.layout.item_home_2, parent, false));
                break;
            case 3:
                viewHolder = new FourNavTitleHolder(inflater.inflate(R.layout.item_home_3, parent, false));
                break;
            case 4:
                viewHolder = new FourNavHolder(inflater.inflate(R.layout.item_home_4, parent, false));
                break;
            case 5:
                viewHolder = new FourImageTitle2Holder(inflater.inflate(R.layout.item_home_5, parent, false));
                break;
            case 6:
                viewHolder = new FourImageTitleHolder(inflater.inflate(R.layout.item_home_6, parent, false));
                break;
            case 7:
                viewHolder = new TwoImageTitleHolder(inflater.inflate(R.layout.item_home_7, parent, false));
                break;
            case 8:
                viewHolder = new FiveImageTitleHolder(inflater.inflate(R.layout.item_home_8, parent, false));
                break;
            case 9:
                viewHolder = new ThreeImageTitleHolder(inflater.inflate(R.layout.item_home_9, parent, false));
                break;
            case 10:
                viewHolder = new TipGoodsHolder(inflater.inflate(R.layout.item_home_10, parent, false));
                break;
            case 11:
                viewHolder = new TitleRatioHolder(inflater.inflate(R.layout.item_home_11, parent, false));
                break;
            case 13:
                viewHolder = new ThreeGoodsHolder(inflater.inflate(R.layout.item_home_13, parent, false));
                break;
            case 14:
                viewHolder = new GoodsListHolder(inflater.inflate(R.layout.item_home_14, parent, false));
                break;
            case 15:
                viewHolder = new MarqueeHolder(inflater.inflate(R.layout.item_home_15, parent, false));
                break;
            case 16:
                viewHolder = new ThreeImageHolder(inflater.inflate(R.layout.item_home_16, parent, false));
                break;
            case 17:
                viewHolder = new FourImageHolder(inflater.inflate(R.layout.item_home_17, parent, false));
                break;
            case 57:
                viewHolder = new TabHolder(inflater.inflate(R.layout.item_home_57, parent, false));
                break;
            case 58:
                viewHolder = new EightImageHolder(inflater.inflate(R.layout.item_home_58, parent, false));
                break;
            case 59:
                viewHolder = new CountdownGoodsHolder(inflater.inflate(R.layout.item_home_59, parent, false));
                break;
            case 60:
                viewHolder = new TitleImageHolder(inflater.inflate(R.layout.item_home_60, parent, false));
                break;
            // 561, 562 and 563 are never module types in the data; they exist only as values
            // returned by getItemViewType for compStyle 1, 2 and 3.
            case 561:
                viewHolder = new ActivityListHolder1(inflater.inflate(R.layout.item_home_activity_1_list, parent, false));
                break;
            case 562:
                viewHolder = new ActivityListHolder2(inflater.inflate(R.layout.item_home_activity_2_list, parent, false));
                break;
            case 563:
                viewHolder = new ActivityListHolder3(inflater.inflate(R.layout.item_home_activity_3_list, parent, false));
                break;
            default:
                // A module this list has no row for takes an empty row.
                viewHolder = new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
                break;
        }
        return viewHolder;
    }

    private boolean loaded = false;
    private long createTime = 0;
    private boolean countdownStarted = false;

    /**
     * Holds the image carousel of module type 1. Its height is set from its width once, when it is
     * first about to draw.
     */
    private class BannerHolder extends RecyclerView.ViewHolder {
        private ConvenientBanner banner;

        BannerHolder(View view) {
            super(view);
            banner = (ConvenientBanner) view.findViewById(R.id.banner);
            // The width is known only after layout, so the height is computed in a pre-draw pass.
            // For example, a measured width of 1080 px gives 1080 / 2.232 = 483.87, stored as 483
            // px.
            banner.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so the resize runs once per holder and
                    // not on every frame. Because it is registered in the constructor and not in
                    // bindBanner, rebinding a recycled holder does not resize it again.
                    banner.getViewTreeObserver().removeOnPreDrawListener(this);
                    int height = (int) (banner.getMeasuredWidth() / 2.232);
                    ViewGroup.LayoutParams params = banner.getLayoutParams();
                    params.height = height;
                    banner.setLayoutParams(params);
                    // Returning true lets the current frame draw; the new height takes effect
                    // through the layout pass that setLayoutParams requests.
                    return true;
                }
            });
        }
    }

    /**
     * Page view factory for the carousel. The carousel calls createView once for each page view
     * and UpdateUI with that page's URL string, and image is the view made in createView.
     */
    private class BannerImageHolder implements com.bigkoo.convenientbanner.holder.Holder<String> {
        private ImageView image;

        @Override
        public View createView(Context context) {
            image = new ImageView(context);
            image.setBackgroundColor(activity.getResources().getColor(R.color.white));
            // FIT_XY stretches the picture to fill the page, so the image is not cropped but may
            // be distorted if its aspect ratio differs from the carousel's.
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            return image;
        }

        @Override
        public void UpdateUI(Context context, int position, String data) {
            // Loads the URL passed in for this page into the view created by createView on the
            // same holder instance.
            ImageLoadUtils.loadImageOrPlaceholder(data, image, activity);
        }
    }

    /**
     * Feeds the carousel a list of image URLs built from PageContent1's banner items, in the same
     * order as the items, so a page index can be used directly as an index into bannerItems when a
     * page is tapped.
     */
    private void bindBanner(BannerHolder holder, int position) {
        Page page = pageInfo.getPageList().get(position);
        PageContent1 content = (PageContent1) page.getRealContent();
        final List<Content> bannerItems = content.getBannerImgItem();
        List<String> url = new ArrayList<>(bannerItems.size());
        for (int i = 0; i < bannerItems.size(); i++) {
            // String.replace removes every occurrence of the segment, so ".../min_thumbs/a.jpg"
            // becomes ".../a.jpg".
            url.add(bannerItems.get(i).getSrc().replace("min_thumbs/", ""));
        }
        holder.banner.setPages(new com.bigkoo.convenientbanner.holder.CBViewHolderCreator() {
            @Override
            public Object createHolder() {
                return new BannerImageHolder();
            }
        }, url)
                .setPageIndicator(new int[]{R.mipmap.dot_normal, R.mipmap.dot_select});
        //设置点击监听
        holder.banner.setOnItemClickListener(new com.bigkoo.convenientbanner.listener.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position is the carousel's page index, which matches the index in bannerItems
                // because url was built from bannerItems in the same order. The link is handed off
                // before the analytics event is recorded.
                NavigationHelper.handleDeepLink(activity, bannerItems.get(position).getUrl());
                AnalyticsHelper.getInstance().trackEvent(activity, "EVENT_TOP_BANNER_CLICK");
            }
        });
        holder.banner.setPaddingAble(false);
        // A single banner neither auto-turns, loops nor shows indicator dots. With two or more
        // items, the carousel turns every 5000 ms, loops and shows the dots.
        if (bannerItems.size() > 1) holder.banner.startTurning(5000);
        holder.banner.setCanLoop(bannerItems.size() > 1);
        holder.banner.setPointViewVisible(bannerItems.size() > 1);
    }

    /**
     * Holder for one cell of the two-column goods grid under module 14.
     */
    private class RecommendHolder extends RecyclerView.ViewHolder {
        private ImageView pic;
        private TextView name;
        private TextView price;
        private ImageView addCart;

        RecommendHolder(View view) {
            super(view);
            pic = (ImageView) view.findViewById(R.id.iv_pic_recommend);
            name = (TextView) view.findViewById(R.id.tv_name_recommend);
            price = (TextView) view.findViewById(R.id.tv_price_recommend);
            addCart = (ImageView) view.findViewById(R.id.iv_add_recommend);
        }
    }

    /**
     * Same view ids as RecommendHolder, but inflated from the detail layout by
     * RecommendDetailAdapter for the horizontal countdown goods strip.
     */
    private static class RecommendDetailHolder extends RecyclerView.ViewHolder {
        private ImageView pic;
        private TextView name;
        private TextView price;
        private ImageView addCart;

        RecommendDetailHolder(View view) {
            super(view);
            pic = (ImageView) view.findViewById(R.id.iv_pic_recommend);
            name = (TextView) view.findViewById(R.id.tv_name_recommend);
            price = (TextView) view.findViewById(R.id.tv_price_recommend);
            addCart = (ImageView) view.findViewById(R.id.iv_add_recommend);
        }
    }

    /**
     * Nested adapter for the goods grid of module 14. A new instance is created on every bind of
     * that row, and it holds a reference to the caller's GoodsDetail list.
     */
    private class RecommendAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private List<GoodsDetail> goods;

        RecommendAdapter(List<GoodsDetail> goods) {
            this.goods = goods;
        }

        public RecommendHolder createHolder(ViewGroup parent, int viewType) {
            return new RecommendHolder(inflater.inflate(R.layout.item_goods_recommend, parent, false));
        }

        /**
         * Sets picture, name and formatted current price for one GoodsDetail. The picture carries
         * the goods id so that this adapter's onClick can open the detail screen.
         */
        public void bindHolder(final RecommendHolder holder, int position) {
            final GoodsDetail item = goods.get(position);
            ImageLoadUtils.loadImageOrPlaceholder(item.getPicture(), holder.pic, activity);
            holder.name.setText(item.getGoodsName());
            holder.price.setText(String.format("%s", ToastUtil.formatPrice(String.valueOf(item.getCurrentPrice()))));
            // The tag is an Integer goods id, not a link. The outer adapter's onClick ignores it,
            // and the pic's listener here is this inner adapter, which expects an Integer.
            holder.pic.setTag(R.string.url, item.getGoodsId());
            holder.pic.setOnClickListener(this);

            holder.addCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Users who are not logged in are sent to LoginActivity, and no cart request
                    // is made.
                    if (!SessionManager.getInstance().isLoggedIn()) {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                        return;
                    }
                    // getLocationInWindow fills a two-element array with x then y, in window
                    // coordinates. The event carries this start point and the picture URL.
                    int[] start_location = new int[2];
                    holder.pic.getLocationInWindow(start_location);
                    // The event is posted before the server call, so whoever handles it reacts
                    // even if the cart request later fails.
                    EventBus.getDefault().post(new AddCartInMainEvent(start_location[0], start_location[1], item.getPicture()));
                    // The add request is asynchronous. On success the returned Cart is stored
                    // through CartHelperHolder and then broadcast as a CartUpdateEvent; on failure
                    // the error text is shown as a toast.
                    new CartModel().addCartItem(item.getGoodsId(), new ModelCallback<Cart>() {

                        @Override
                        public void onSuccess(Cart cart) {
                            CartHelperHolder.getInstance().addCart(cart);
                            EventBus.getDefault().post(new CartUpdateEvent(cart));
                        }

                        @Override
                        public void onFailure(String error) {
                            ToastUtil.showToast(activity, error);
                        }
                    });

                }
            });
        }


        @Override
        public int getItemCount() {
            // A null goods list gives an empty grid instead of an error.
            return goods == null ? 0 : goods.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((RecommendHolder) holder, position);
        }

        @Override
        public void onClick(View v) {
            if (v.getTag(R.string.url) == null) {
                return;
            }
            if (v.getTag(R.string.url) instanceof Integer) {
                Integer id = (Integer) v.getTag(R.string.url);
                Intent intent = new Intent(activity, GoodsDetailActivity.class);
                intent.putExtra("goodsId", id);
                activity.startActivity(intent);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Nested adapter for the horizontal goods strip of module 59. It reads name and picture from
     * the DiscountGoods' inner goods, and price from the DiscountGoods itself.
     */
    private class RecommendDetailAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private List<DiscountGoods> goods;

        RecommendDetailAdapter(List<DiscountGoods> goods) {
            this.goods = goods;
        }

        public RecommendDetailHolder createHolder(ViewGroup parent, int viewType) {
            return new RecommendDetailHolder(inflater.inflate(R.layout.item_goods_recommend_for_detail, parent, false));
        }

        /**
         * Unlike RecommendAdapter, the picture tap is handled by an anonymous listener that
         * captures item, so no tag is set on the picture.
         */
        public void bindHolder(final RecommendDetailHolder holder, int position) {
            final DiscountGoods item = goods.get(position);
            holder.name.setText(item.getGoods().getGoodsName());
            // The price shown is DiscountGoods.getPrice(), passed straight to formatPrice.
            holder.price.setText(ToastUtil.formatPrice(item.getPrice()));
            ImageLoadUtils.loadImageOrPlaceholder(item.getGoods().getPicture(), holder.pic, activity);
            holder.pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, GoodsDetailActivity.class);
                    intent.putExtra("goodsId", item.getGoodsId());
                    activity.startActivity(intent);
                }
            });

            holder.addCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same login gate and cart flow as RecommendAdapter: login first, then the
                    // fly-to-cart event, then the asynchronous CartModel request.
                    if (!SessionManager.getInstance().isLoggedIn()) {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                        return;
                    }
                    int[] start_location = new int[2];
                    holder.pic.getLocationInWindow(start_location);
                    // The animation image is the inner goods' picture, matching the image drawn in
                    // this cell.
                    EventBus.getDefault().post(new AddCartInMainEvent(start_location[0], start_location[1], item.getGoods().getPicture()));
                    new CartModel().addCartItem(item.getGoodsId(), new ModelCallback<Cart>() {

                        @Override
                        public void onSuccess(Cart cart) {
                            CartHelperHolder.getInstance().addCart(cart);
                            EventBus.getDefault().post(new CartUpdateEvent(cart));
                        }

                        @Override
                        public void onFailure(String error) {
                            ToastUtil.showToast(activity, error);
                        }
                    });

                }
            });
        }

        @Override
        public int getItemCount() {
            // A null discount goods list gives an empty strip.
            return goods == null ? 0 : goods.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((RecommendDetailHolder) holder, position);
        }

        @Override
        public void onClick(View v) {
            if (v.getTag(R.string.url) == null) {
                return;
            }
            if (v.getTag(R.string.url) instanceof Integer) {
                Integer id = (Integer) v.getTag(R.string.url);
                Intent intent = new Intent(activity, GoodsDetailActivity.class);
                intent.putExtra("goodsId", id);
                activity.startActivity(intent);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Holder for the single advert image of module type 2. root and gap let bindAd hide the whole
     * row or the spacing under it.
     */
    private static class AdHolder extends RecyclerView.ViewHolder {
        private ImageView ad;
        private View gap;
        private View root;

        AdHolder(View view) {
            super(view);
            ad = (ImageView) view.findViewById(R.id.iv_ad);
            gap = view.findViewById(R.id.v_gap);
            root = view.findViewById(R.id.root);
            ad.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ad.getViewTreeObserver().removeOnPreDrawListener(this);
                    // For example, a width of 1080 px gives 1080 / 2.43 = 444.44, stored as a
                    // height of 444 px. This is done once per holder, as in BannerHolder.
                    int height = (int) (ad.getMeasuredWidth() / 2.43);
                    ViewGroup.LayoutParams params = ad.getLayoutParams();
                    params.height = height;
                    ad.setLayoutParams(params);
                    return true;
                }
            });
        }
    }

    /**
     * Loads the advert's full-size image, stores its link for the shared onClick, and decides
     * whether the spacing and the row itself are shown.
     */
    private void bindAd(AdHolder holder, int position) {
        PageContent2 content2 = (PageContent2) pageInfo.getPageList().get(position).getRealContent();
        Content ad = content2.getContent();
        ImageLoadUtils.loadImageOrPlaceholder(ad.getSrc().replace("min_thumbs/", ""), holder.ad, activity);
        holder.ad.setTag(R.string.url, ad.getUrl());
        holder.ad.setOnClickListener(this);
        // The gap view below the advert is shown only when the content's marginBottom flag is
        // true.
        if (ad.getMarginBottom()) {
            holder.gap.setVisibility(View.VISIBLE);
        } else {
            holder.gap.setVisibility(View.GONE);
        }
        // An advert flagged oneYuan is hidden, row and image, for a logged-in user whose
        // getNewUser() is false. Any advert without that flag, or any case where no user is logged
        // in, takes the else branch and is shown.
        if (content2.getContent().getOneYuan() && SessionManager.getInstance().isLoggedIn()) {
            if (!SessionManager.getInstance().getUser().getNewUser()) {
                holder.ad.setVisibility(View.GONE);
                holder.root.setVisibility(View.GONE);
            }
        } else {
            holder.ad.setVisibility(View.VISIBLE);
            holder.root.setVisibility(View.VISIBLE);
        }
    }

    private static class FourNavTitleHolder extends RecyclerView.ViewHolder {
        private ImageView pic1;
        private ImageView pic2;
        private ImageView pic3;
        private ImageView pic4;
        private TextView title1;
        private TextView title2;
        private TextView title3;
        private TextView title4;

        FourNavTitleHolder(View view) {
            super(view);
            pic1 = (ImageView) view.findViewById(R.id.iv_pic_1);
            pic2 = (ImageView) view.findViewById(R.id.iv_pic_2);
            pic3 = (ImageView) view.findViewById(R.id.iv_pic_3);
            pic4 = (ImageView) view.findViewById(R.id.iv_pic_4);
            title1 = (TextView) view.findViewById(R.id.tv_title_1);
            title2 = (TextView) view.findViewById(R.id.tv_title_2);
            title3 = (TextView) view.findViewById(R.id.tv_title_3);
            title4 = (TextView) view.findViewById(R.id.tv_title_4);

        }
    }

    /**
     * Module 3 shows four circular icons with titles. Any list size other than exactly 4 binds
     * nothing.
     */
    private void bindFourNavTitle(FourNavTitleHolder holder, int position) {
        PageContent3 content3 = (PageContent3) pageInfo.getPageList().get(position).getRealContent();
        List<Content> navItems = content3.getImgNavitationItem();
        if (navItems.size() == 4) {
            holder.title1.setText(navItems.get(0).getTitle());
            holder.title2.setText(navItems.get(1).getTitle());
            holder.title3.setText(navItems.get(2).getTitle());
            holder.title4.setText(navItems.get(3).getTitle());
            // Images here are loaded as circles; modules 5 and 6 show the same four-tile shape
            // with plain and corner-rounded loading.
            ImageLoadUtils.loadCircleImage(navItems.get(0).getSrc(), holder.pic1, activity);
            ImageLoadUtils.loadCircleImage(navItems.get(1).getSrc(), holder.pic2, activity);
            ImageLoadUtils.loadCircleImage(navItems.get(2).getSrc(), holder.pic3, activity);
            ImageLoadUtils.loadCircleImage(navItems.get(3).getSrc(), holder.pic4, activity);
            holder.pic1.setTag(R.string.url, navItems.get(0).getUrl());
            holder.pic2.setTag(R.string.url, navItems.get(1).getUrl());
            holder.pic3.setTag(R.string.url, navItems.get(2).getUrl());
            holder.pic4.setTag(R.string.url, navItems.get(3).getUrl());
            holder.pic1.setOnClickListener(this);
            holder.pic2.setOnClickListener(this);
            holder.pic3.setOnClickListener(this);
            holder.pic4.setOnClickListener(this);
        }
    }

    private static class FourNavHolder extends RecyclerView.ViewHolder {
        private ImageView pic1;
        private ImageView pic2;
        private ImageView pic3;
        private ImageView pic4;
        private View view1;
        private View view2;
        private View view3;
        private View view4;
        private TextView title1;
        private TextView title2;
        private TextView title3;
        private TextView title4;

        FourNavHolder(View view) {
            super(view);
            pic1 = (ImageView) view.findViewById(R.id.iv_pic_1);
            pic2 = (ImageView) view.findViewById(R.id.iv_pic_2);
            pic3 = (ImageView) view.findViewById(R.id.iv_pic_3);
            pic4 = (ImageView) view.findViewById(R.id.iv_pic_4);
            view1 = view.findViewById(R.id.v_1);
            view2 = view.findViewById(R.id.v_2);
            view3 = view.findViewById(R.id.v_3);
            view4 = view.findViewById(R.id.v_4);
            title1 = (TextView) view.findViewById(R.id.tv_title_1);
            title2 = (TextView) view.findViewById(R.id.tv_title_2);
            title3 = (TextView) view.findViewById(R.id.tv_title_3);
            title4 = (TextView) view.findViewById(R.id.tv_title_4);
        }
    }

    /**
     * Module 4 has the same four-item rule as module 3. The links, however, are stored on the four
     * container views, view1 to view4, which are also the views that receive the touch listeners,
     * and not on the images.
     */
    private void bindFourNav(FourNavHolder holder, int position) {
        PageContent4 content4 = (PageContent4) pageInfo.getPageList().get(position).getRealContent();
        List<Content> navs = content4.getImgNavitationItem();
        if (navs.size() == 4) {
            holder.title1.setText(navs.get(0).getTitle());
            holder.title2.setText(navs.get(1).getTitle());
            holder.title3.setText(navs.get(2).getTitle());
            holder.title4.setText(navs.get(3).getTitle());

            // Each container gets its own ClickTouchListener, built around that container and
            // forwarding clicks to this adapter.
            ClickTouchListener listener1 = new ClickTouchListener(holder.view1);
            listener1.setOnClickListener(this);
            holder.view1.setOnTouchListener(listener1);
            ClickTouchListener listener2 = new ClickTouchListener(holder.view2);
            listener2.setOnClickListener(this);
            holder.view2.setOnTouchListener(listener2);
            ClickTouchListener listener3 = new ClickTouchListener(holder.view3);
            listener3.setOnClickListener(this);
            holder.view3.setOnTouchListener(listener3);
            ClickTouchListener listener4 = new ClickTouchListener(holder.view4);
            listener4.setOnClickListener(this);
            holder.view4.setOnTouchListener(listener4);

            ImageLoadUtils.loadCircleImage(navs.get(0).getSrc(), holder.pic1, activity);
            ImageLoadUtils.loadCircleImage(navs.get(1).getSrc(), holder.pic2, activity);
            ImageLoadUtils.loadCircleImage(navs.get(2).getSrc(), holder.pic3, activity);
            ImageLoadUtils.loadCircleImage(navs.get(3).getSrc(), holder.pic4, activity);
            holder.view1.setTag(R.string.url, navs.get(0).getUrl());
            holder.view2.setTag(R.string.url, navs.get(1).getUrl());
            holder.view3.setTag(R.string.url, navs.get(2).getUrl());
            holder.view4.setTag(R.string.url, navs.get(3).getUrl());

        }
    }

    private static class FourImageTitle2Holder extends RecyclerView.ViewHolder {
        private ImageView pic1;
        private ImageView pic2;
        private ImageView pic3;
        private ImageView pic4;
        private TextView title1;
        private TextView title2;
        private TextView title3;
        private TextView title4;

        FourImageTitle2Holder(View view) {
            super(view);
            pic1 = (ImageView) view.findViewById(R.id.iv_pic_1);
            pic2 = (ImageView) view.findViewById(R.id.iv_pic_2);
            pic3 = (ImageView) view.findViewById(R.id.iv_pic_3);
            pic4 = (ImageView) view.findViewById(R.id.iv_pic_4);
            title1 = (TextView) view.findViewById(R.id.tv_title_1);
            title2 = (TextView) view.findViewById(R.id.tv_title_2);
            title3 = (TextView) view.findViewById(R.id.tv_title_3);
            title4 = (TextView) view.findViewById(R.id.tv_title_4);

        }
    }

    /**
     * Module 5: four tiles loaded with the plain placeholder loader. Each picture holds its link,
     * and the shared onClick follows it. Any size other than exactly 4 binds nothing.
     */
    private void bindFourImageTitle2(FourImageTitle2Holder holder, int position) {
        PageContent5 content5 = (PageContent5) pageInfo.getPageList().get(position).getRealContent();
        List<Content> images = content5.getImgNavitationItem();
        if (images.size() == 4) {
            holder.title1.setText(images.get(0).getTitle());
            holder.title2.setText(images.get(1).getTitle());
            holder.title3.setText(images.get(2).getTitle());
            holder.title4.setText(images.get(3).getTitle());

            ImageLoadUtils.loadImageOrPlaceholder(images.get(0).getSrc(), holder.pic1, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(1).getSrc(), holder.pic2, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(2).getSrc(), holder.pic3, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(3).getSrc(), holder.pic4, activity);
            holder.pic1.setTag(R.string.url, images.get(0).getUrl());
            holder.pic2.setTag(R.string.url, images.get(1).getUrl());
            holder.pic3.setTag(R.string.url, images.get(2).getUrl());
            holder.pic4.setTag(R.string.url, images.get(3).getUrl());
            holder.pic1.setOnClickListener(this);
            holder.pic2.setOnClickListener(this);
            holder.pic3.setOnClickListener(this);
            holder.pic4.setOnClickListener(this);
        }
    }

    private static class FourImageTitleHolder extends RecyclerView.ViewHolder {
        private ImageView pic1;
        private ImageView pic2;
        private ImageView pic3;
        private ImageView pic4;
        private TextView title1;
        private TextView title2;
        private TextView title3;
        private TextView title4;

        FourImageTitleHolder(View view) {
            super(view);
            pic1 = (ImageView) view.findViewById(R.id.iv_pic_1);
            pic2 = (ImageView) view.findViewById(R.id.iv_pic_2);
            pic3 = (ImageView) view.findViewById(R.id.iv_pic_3);
            pic4 = (ImageView) view.findViewById(R.id.iv_pic_4);
            title1 = (TextView) view.findViewById(R.id.tv_title_1);
            title2 = (TextView) view.findViewById(R.id.tv_title_2);
            title3 = (TextView) view.findViewById(R.id.tv_title_3);
            title4 = (TextView) view.findViewById(R.id.tv_title_4);

        }
    }

    /**
     * Module 6 matches module 5 except that the pictures use loadCornerImage. It also needs
     * exactly 4 items.
     */
    private void bindFourImageTitle(FourImageTitleHolder holder, int position) {
        PageContent6 content6 = (PageContent6) pageInfo.getPageList().get(position).getRealContent();
        List<Content> images = content6.getImgNavitationItem();
        if (images.size() == 4) {
            holder.title1.setText(images.get(0).getTitle());
            holder.title2.setText(images.get(1).getTitle());
            holder.title3.setText(images.get(2).getTitle());
            holder.title4.setText(images.get(3).getTitle());
            ImageLoadUtils.loadCornerImage(images.get(0).getSrc(), holder.pic1, activity);
            ImageLoadUtils.loadCornerImage(images.get(1).getSrc(), holder.pic2, activity);
            ImageLoadUtils.loadCornerImage(images.get(2).getSrc(), holder.pic3, activity);
            ImageLoadUtils.loadCornerImage(images.get(3).getSrc(), holder.pic4, activity);

            holder.pic1.setTag(R.string.url, images.get(0).getUrl());
            holder.pic2.setTag(R.string.url, images.get(1).getUrl());
            holder.pic3.setTag(R.string.url, images.get(2).getUrl());
            holder.pic4.setTag(R.string.url, images.get(3).getUrl());
            holder.pic1.setOnClickListener(this);
            holder.pic2.setOnClickListener(this);
            holder.pic3.setOnClickListener(this);
            holder.pic4.setOnClickListener(this);
        }
    }

    private static class TwoImageTitleHolder extends RecyclerView.ViewHolder {
        private View root1;
        private View root2;
        private ImageView pic1;
        private ImageView pic2;
        private TextView title1;
        private TextView title2;
        private TextView subTitle1;
        private TextView subTitle2;

        TwoImageTitleHolder(View view) {
            super(view);
            root1 = view.findViewById(R.id.root1);
            root2 = view.findViewById(R.id.root2);
            pic1 = (ImageView) view.findViewById(R.id.iv_pic_1);
            pic2 = (ImageView) view.findViewById(R.id.iv_pic_2);
            title1 = (TextView) view.findViewById(R.id.tv_title_1);
            title2 = (TextView) view.findViewById(R.id.tv_title_2);
            subTitle1 = (TextView) view.findViewById(R.id.tv_sub_title_1);
            subTitle2 = (TextView) view.findViewById(R.id.tv_sub_title_2);
        }
    }

    /**
     * Module 7 needs exactly two items, each shown as a circular picture with a title and a
     * subtitle. The links sit on root1 and root2, so the whole half-tile is the tap target.
     */
    private void bindTwoImageTitle(TwoImageTitleHolder holder, int position) {
        PageContent7 content7 = (PageContent7) pageInfo.getPageList().get(position).getRealContent();
        List<Content> images = content7.getImgAndTitleCompList();
        if (images.size() == 2) {
            holder.title1.setText(images.get(0).getTitle());
            holder.title2.setText(images.get(1).getTitle());
            holder.subTitle1.setText(images.get(0).getSubTitle());
            holder.subTitle2.setText(images.get(1).getSubTitle());
            ImageLoadUtils.loadCircleImage(images.get(0).getSrc(), holder.pic1, activity);
            ImageLoadUtils.loadCircleImage(images.get(1).getSrc(), holder.pic2, activity);
            holder.root1.setTag(R.string.url, images.get(0).getUrl());
            holder.root2.setTag(R.string.url, images.get(1).getUrl());
            holder.root1.setOnClickListener(this);
            holder.root2.setOnClickListener(this);
        }
    }

    private static class FiveImageTitleHolder extends RecyclerView.ViewHolder {
        private ImageView pic1;
        private ImageView pic2;
        private ImageView pic3;
        private ImageView pic4;
        private ImageView pic5;
        private TextView title;

        FiveImageTitleHolder(View view) {
            super(view);
            pic1 = (ImageView) view.findViewById(R.id.iv_pic_1);
            pic2 = (ImageView) view.findViewById(R.id.iv_pic_2);
            pic3 = (ImageView) view.findViewById(R.id.iv_pic_3);
            pic4 = (ImageView) view.findViewById(R.id.iv_pic_4);
            pic5 = (ImageView) view.findViewById(R.id.iv_pic_5);
            title = (TextView) view.findViewById(R.id.tv_title);
        }
    }

    /**
     * Module 8 binds only when there are exactly four left items and a non-null right item. The
     * heading text comes from the separate textComp, which this code reads without a null check.
     */
    private void bindFiveImageTitle(FiveImageTitleHolder holder, int position) {
        PageContent8 content8 = (PageContent8) pageInfo.getPageList().get(position).getRealContent();
        List<Content> leftImages = content8.getLeftItem();
        Content rightImg = content8.getRightItem();
        if (leftImages.size() == 4 && rightImg != null) {
            ImageLoadUtils.loadImageOrPlaceholder(leftImages.get(0).getSrc(), holder.pic1, activity);
            ImageLoadUtils.loadImageOrPlaceholder(leftImages.get(1).getSrc(), holder.pic2, activity);
            ImageLoadUtils.loadImageOrPlaceholder(leftImages.get(2).getSrc(), holder.pic3, activity);
            ImageLoadUtils.loadImageOrPlaceholder(leftImages.get(3).getSrc(), holder.pic4, activity);
            ImageLoadUtils.loadImageOrPlaceholder(rightImg.getSrc(), holder.pic5, activity);
            holder.title.setText(content8.getTextComp().getText());
            holder.pic1.setTag(R.string.url, leftImages.get(0).getUrl());
            holder.pic2.setTag(R.string.url, leftImages.get(1).getUrl());
            holder.pic3.setTag(R.string.url, leftImages.get(2).getUrl());
            holder.pic4.setTag(R.string.url, leftImages.get(3).getUrl());
            holder.pic5.setTag(R.string.url, rightImg.getUrl());
            holder.pic1.setOnClickListener(this);
            holder.pic2.setOnClickListener(this);
            holder.pic3.setOnClickListener(this);
            holder.pic4.setOnClickListener(this);
            holder.pic5.setOnClickListener(this);
        }
    }

    private static class ThreeImageTitleHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView pic1;
        private ImageView pic2;
        private ImageView pic3;
        private View root;

        ThreeImageTitleHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tv_title);
            pic1 = (ImageView) view.findViewById(R.id.iv_pic_1);
            pic2 = (ImageView) view.findViewById(R.id.iv_pic_2);
            pic3 = (ImageView) view.findViewById(R.id.iv_pic_3);
            root = view.findViewById(R.id.root);

        }
    }

    /**
     * Module 9 shows two stacked pictures on the left and one on the right, whose height follows
     * the loaded image's aspect ratio. The left pictures are then sized to half of that height.
     */
    private void bindThreeImageTitle(final ThreeImageTitleHolder holder, int position) {
        PageContent9 content9 = (PageContent9) pageInfo.getPageList().get(position).getRealContent();
        List<Content> text = content9.getLeftItem();
        final Content img = content9.getRightItem();
        if (text.size() == 2 && img != null) {
            // Removes every occurrence of "min_thumbs" from each source URL, without the trailing
            // slash that some other rows also strip.
            ImageLoadUtils.loadImageOrPlaceholder(text.get(0).getSrc().replace("min_thumbs", ""), holder.pic1, activity);
            ImageLoadUtils.loadImageOrPlaceholder(text.get(1).getSrc().replace("min_thumbs", ""), holder.pic2, activity);
            // The callback gets a ratio that is multiplied by the measured width. For example, a
            // width of 360 px and a ratio of 1.5 make the right picture 540 px tall and each left
            // picture 270 px.
            ImageLoadUtils.loadImageWithRatio(img.getSrc().replace("min_thumbs", ""), holder.pic3, activity,
                    new ModelCallback<Double>() {
                        @Override
                        public void onSuccess(final Double ratio) {
                            // Registered only after the image ratio is known, and removed on the
                            // first pre-draw, so the sizing runs once per successful load.
                            holder.pic3.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    holder.pic3.getViewTreeObserver().removeOnPreDrawListener(this);
                                    int picHeight = (int) (holder.pic3.getMeasuredWidth() * ratio);
                                    ViewGroup.LayoutParams params = holder.pic3.getLayoutParams();
                                    params.height = picHeight;
                                    holder.pic3.setLayoutParams(params);

                                    ViewGroup.LayoutParams p1 = holder.pic1.getLayoutParams();
                                    ViewGroup.LayoutParams p2 = holder.pic2.getLayoutParams();
                                   // Integer division: an odd height such as 541 gives 270 for
                                   // each left picture, one pixel short of the right one.
                                   p1.height = p2.height = picHeight / 2;
                                    holder.pic1.setLayoutParams(p1);
                                    holder.pic2.setLayoutParams(p2);
                                    return true;
                                }
                            });
                            // The row container is set to the same 540-style height computed from
                            // pic3's width, so the row matches the tallest column.
                            holder.root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    holder.root.getViewTreeObserver().removeOnPreDrawListener(this);
                                    int picHeight = (int) (holder.pic3.getMeasuredWidth() * ratio);
                                    ViewGroup.LayoutParams params = holder.root.getLayoutParams();
                                    params.height = picHeight;
                                    holder.root.setLayoutParams(params);
                                    return true;
                                }
                            });

                        }

                        @Override
                        public void onFailure(String error) {

                        }
                    });

            // The links are set right after the load call starts, so taps work before the image or
            // the sizing has finished.
            holder.pic1.setTag(R.string.url, text.get(0).getUrl());
            holder.pic2.setTag(R.string.url, text.get(1).getUrl());
            holder.pic3.setTag(R.string.url, img.getUrl());
            holder.pic1.setOnClickListener(this);
            holder.pic2.setOnClickListener(this);
            holder.pic3.setOnClickListener(this);
            holder.title.setText(content9.getTextComp().getText());
        }
    }

    /**
     * Holder for module type 10: a tip line above a single goods card. The card's picture height
     * is fixed from its width once.
     */
    private static class TipGoodsHolder extends RecyclerView.ViewHolder {
        private View root;
        private TextView tip;
        private ImageView pic;
        private TextView title;
        private TextView subTitle;
        private TextView price;

        TipGoodsHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            tip = (TextView) view.findViewById(R.id.tv_tip);
            pic = (ImageView) view.findViewById(R.id.iv_pic);
            title = (TextView) view.findViewById(R.id.tv_title);
            subTitle = (TextView) view.findViewById(R.id.tv_sub_title);
            price = (TextView) view.findViewById(R.id.tv_price);
            pic.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    pic.getViewTreeObserver().removeOnPreDrawListener(this);
                    // For example, a width of 1080 px gives 1080 / 2.07 = 521.7, stored as 521 px.
                    int height = (int) (pic.getMeasuredWidth() / 2.07);
                    ViewGroup.LayoutParams params = pic.getLayoutParams();
                    params.height = height;
                    pic.setLayoutParams(params);

                    return true;
                }
            });
        }
    }

    /**
     * All fields come from textComp and goodsComp. The whole root view is the tap target, with the
     * goods link stored on it.
     */
    private void bindTipGoods(TipGoodsHolder holder, int position) {
        PageContent10 content10 = (PageContent10) pageInfo.getPageList().get(position).getRealContent();
        holder.tip.setText(content10.getTextComp().getText());
        // String.replace removes every "min_" in the URL, so "x/min_thumbs/a.jpg" becomes
        // "x/thumbs/a.jpg".
        ImageLoadUtils.loadImageOrPlaceholder(content10.getGoodsComp().getSrc().replace("min_", ""), holder.pic, activity);
        holder.title.setText(content10.getGoodsComp().getTitle());
        holder.subTitle.setText(content10.getGoodsComp().getSubTitle());
        // The price is set as given by goodsComp, without the formatPrice call that the goods
        // adapters use.
        holder.price.setText(content10.getGoodsComp().getPrice());
        holder.root.setTag(R.string.url, content10.getGoodsComp().getUrl());
        holder.root.setOnClickListener(this);
    }

    /**
     * Holder for module type 11: a heading and one wide image sized from its width.
     */
    private static class TitleRatioHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView pic;

        TitleRatioHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tv_title);
            pic = (ImageView) view.findViewById(R.id.iv_pic);
            pic.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    pic.getViewTreeObserver().removeOnPreDrawListener(this);
                    int width = pic.getMeasuredWidth();
                    // For example, a width of 1080 px gives 1080 / 2.23 = 484.3, stored as 484 px.
                    int height = (int) (width / 2.23);
                    ViewGroup.LayoutParams params = pic.getLayoutParams();
                    params.height = height;
                    pic.setLayoutParams(params);
                    return true;
                }
            });
        }
    }

    private void bindTitleRatio(final TitleRatioHolder holder, int position) {
        PageContent11 content11 = (PageContent11) pageInfo.getPageList().get(position).getRealContent();
        // The heading is wrapped in dashes, so the text "Fresh" is shown as "- Fresh -".
        holder.title.setText(String.format("- %s -", content11.getTextComp().getText()));
        ImageLoadUtils.loadImageOrPlaceholder(content11.getImgComp().getSrc().replace("min_", ""), holder.pic, activity);
        holder.pic.setTag(R.string.url, content11.getImgComp().getUrl());
        holder.pic.setOnClickListener(this);
    }

    private static class ThreeGoodsHolder extends RecyclerView.ViewHolder {
        private TextView name1;
        private TextView name2;
        private TextView name3;
        private TextView price1;
        private TextView price2;
        private TextView price3;
        private ImageView pic1;
        private ImageView pic2;
        private ImageView pic3;

        ThreeGoodsHolder(View view) {
            super(view);
            name1 = (TextView) view.findViewById(R.id.tv_name_1);
            name2 = (TextView) view.findViewById(R.id.tv_name_2);
            name3 = (TextView) view.findViewById(R.id.tv_name_3);
            price1 = (TextView) view.findViewById(R.id.tv_price_1);
            price2 = (TextView) view.findViewById(R.id.tv_price_2);
            price3 = (TextView) view.findViewById(R.id.tv_price_3);
            pic1 = (ImageView) view.findViewById(R.id.iv_pic_1);
            pic2 = (ImageView) view.findViewById(R.id.iv_pic_2);
            pic3 = (ImageView) view.findViewById(R.id.iv_pic_3);
        }
    }

    /**
     * Module 13 needs exactly three goods items. Name, price, picture and link are set for each,
     * with the price used as given.
     */
    private void bindThreeGoods(ThreeGoodsHolder holder, int position) {
        PageContent13 content13 = (PageContent13) pageInfo.getPageList().get(position).getRealContent();
        List<Content> images = content13.getGoodsItem();
        if (images.size() == 3) {
            holder.name1.setText(images.get(0).getTitle());
            holder.name2.setText(images.get(1).getTitle());
            holder.name3.setText(images.get(2).getTitle());
            holder.price1.setText(images.get(0).getPrice());
            holder.price2.setText(images.get(1).getPrice());
            holder.price3.setText(images.get(2).getPrice());
            ImageLoadUtils.loadImageOrPlaceholder(images.get(0).getSrc(), holder.pic1, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(1).getSrc(), holder.pic2, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(2).getSrc(), holder.pic3, activity);

            holder.pic1.setTag(R.string.url, images.get(0).getUrl());
            holder.pic2.setTag(R.string.url, images.get(1).getUrl());
            holder.pic3.setTag(R.string.url, images.get(2).getUrl());
            holder.pic1.setOnClickListener(this);
            holder.pic2.setOnClickListener(this);
            holder.pic3.setOnClickListener(this);
        }
    }

    private static class GoodsListHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private RecyclerView recyclerView;

        GoodsListHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tv_title);
            recyclerView = (RecyclerView) view.findViewById(R.id.rv_goods);
        }
    }

    /**
     * Builds a new RecommendAdapter on every bind, so rebinding discards the previous one. The
     * grid lays the goods out two per row.
     */
    private void bindGoodsList(GoodsListHolder holder, int position) {
        PageContent14 content14 = (PageContent14) pageInfo.getPageList().get(position).getRealContent();
        List<GoodsDetail> goodsList = content14.getGoods();
        RecommendAdapter recommendAdapter = new RecommendAdapter(goodsList);
        // GridLayoutManager takes the orientation from the LinearLayoutManager constant; both name
        // the same vertical value.
        holder.recyclerView.setLayoutManager(new GridLayoutManager(activity, 2, LinearLayoutManager.VERTICAL, false));
        holder.recyclerView.setAdapter(recommendAdapter);
        holder.recyclerView.setFocusableInTouchMode(false);
        holder.recyclerView.requestFocus();
        holder.title.setText(content14.getTextComp().getText());
    }

    private static class MarqueeHolder extends RecyclerView.ViewHolder {
        private MarqueeView marqueeView;

        MarqueeHolder(View view) {
            super(view);
            marqueeView = (MarqueeView) view.findViewById(R.id.mv_news);
        }
    }

    /**
     * The marquee shows the module's text items. A tap on any item posts the whole PageContent15,
     * not just the tapped item's url, to whoever listens for ShowNewsEvent.
     */
    private void bindMarquee(MarqueeHolder holder, int position) {
        final PageContent15 pageContent = (PageContent15) pageInfo.getPageList().get(position).getRealContent();
        holder.marqueeView.setTextList(pageContent.getTextItem());
        holder.marqueeView.setOnItemClickListener(new MarqueeView.OnItemClickListener() {
            @Override
            public void onItemClick(String url) {
                EventBus.getDefault().post(new ShowNewsEvent(pageContent));
            }
        });

    }

    private static class ThreeImageHolder extends RecyclerView.ViewHolder {
        private ImageView pic1;
        private ImageView pic2;
        private ImageView pic3;

        ThreeImageHolder(View view) {
            super(view);
            pic1 = (ImageView) view.findViewById(R.id.iv_pic_1);
            pic2 = (ImageView) view.findViewById(R.id.iv_pic_2);
            pic3 = (ImageView) view.findViewById(R.id.iv_pic_3);
        }
    }

    /**
     * Module 16 needs exactly three images, each with its own link for the shared onClick.
     */
    private void bindThreeImage(ThreeImageHolder holder, int position) {
        PageContent16 content16 = (PageContent16) pageInfo.getPageList().get(position).getRealContent();
        List<Content> images = content16.getImgItem();
        if (images.size() == 3) {
            ImageLoadUtils.loadImageOrPlaceholder(images.get(0).getSrc(), holder.pic1, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(1).getSrc(), holder.pic2, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(2).getSrc(), holder.pic3, activity);
            holder.pic1.setTag(R.string.url, images.get(0).getUrl());
            holder.pic2.setTag(R.string.url, images.get(1).getUrl());
            holder.pic3.setTag(R.string.url, images.get(2).getUrl());
            holder.pic1.setOnClickListener(this);
            holder.pic2.setOnClickListener(this);
            holder.pic3.setOnClickListener(this);
        }
    }

    private static class FourImageHolder extends RecyclerView.ViewHolder {
        private ImageView pic1;
        private ImageView pic2;
        private ImageView pic3;
        private ImageView pic4;

        FourImageHolder(View view) {
            super(view);
            pic1 = (ImageView) view.findViewById(R.id.iv_pic_1);
            pic2 = (ImageView) view.findViewById(R.id.iv_pic_2);
            pic3 = (ImageView) view.findViewById(R.id.iv_pic_3);
            pic4 = (ImageView) view.findViewById(R.id.iv_pic_4);
        }
    }

    /**
     * Module 17 is the four-image form of module 16 and needs exactly four images.
     */
    private void bindFourImage(FourImageHolder holder, int position) {
        PageContent17 content17 = (PageContent17) pageInfo.getPageList().get(position).getRealContent();
        List<Content> images = content17.getImgItem();
        if (images.size() == 4) {
            ImageLoadUtils.loadImageOrPlaceholder(images.get(0).getSrc(), holder.pic1, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(1).getSrc(), holder.pic2, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(2).getSrc(), holder.pic3, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(3).getSrc(), holder.pic4, activity);

            holder.pic1.setTag(R.string.url, images.get(0).getUrl());
            holder.pic2.setTag(R.string.url, images.get(1).getUrl());
            holder.pic3.setTag(R.string.url, images.get(2).getUrl());
            holder.pic4.setTag(R.string.url, images.get(3).getUrl());

            holder.pic1.setOnClickListener(this);
            holder.pic2.setOnClickListener(this);
            holder.pic3.setOnClickListener(this);
            holder.pic4.setOnClickListener(this);
        }
    }

    private static class ActivityListHolder1 extends RecyclerView.ViewHolder {
        private RecyclerView recyclerView;

        ActivityListHolder1(View view) {
            super(view);
            recyclerView = (RecyclerView) view.findViewById(R.id.rv_activity_1);
        }
    }

    /**
     * compStyle 1 of module 56 becomes a vertical list of group-shopping rows. Nothing is bound if
     * ToastUtil.isEmpty reports the goods list empty.
     */
    private void bindActivityList1(ActivityListHolder1 holder, int position) {
        PageContent56 pageContent56 = (PageContent56) pageInfo.getPageList().get(position).getRealContent();
        ArrayList<DiscountGoods> goods = pageContent56.getGoods();
        if (!ToastUtil.isEmpty(goods)) {
            // A new adapter is built on every bind and starts its own Timer. The adapter it
            // replaces stops its Timer once it no longer has observers.
            GroupShoppingLineAdapter adapter = new GroupShoppingLineAdapter(goods);
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            holder.recyclerView.setAdapter(adapter);
            // With nested scrolling off, this inner list does not take part in the outer list's
            // scrolling.
            holder.recyclerView.setNestedScrollingEnabled(false);
            holder.recyclerView.setFocusableInTouchMode(false);
            holder.recyclerView.requestFocus();
        }
    }

    private static class ActivityListHolder2 extends RecyclerView.ViewHolder {
        private RecyclerView recyclerView;

        ActivityListHolder2(View view) {
            super(view);
            recyclerView = (RecyclerView) view.findViewById(R.id.rv_activity_2);
        }
    }

    /**
     * compStyle 2 of module 56: the same goods laid out in a two-column grid, with a fresh
     * GroupShoppingGridAdapter on each bind.
     */
    private void bindActivityList2(ActivityListHolder2 holder, int position) {
        PageContent56 pageContent56 = (PageContent56) pageInfo.getPageList().get(position).getRealContent();
        ArrayList<DiscountGoods> goods = pageContent56.getGoods();
        if (!ToastUtil.isEmpty(goods)) {
            GroupShoppingGridAdapter adapter = new GroupShoppingGridAdapter(goods);
            holder.recyclerView.setLayoutManager(new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false));
            holder.recyclerView.setAdapter(adapter);
            holder.recyclerView.setFocusableInTouchMode(false);
            holder.recyclerView.setNestedScrollingEnabled(false);
            holder.recyclerView.requestFocus();
        }
    }

    private static class ActivityListHolder3 extends RecyclerView.ViewHolder {
        private RecyclerView recyclerView;

        ActivityListHolder3(View view) {
            super(view);
            recyclerView = (RecyclerView) view.findViewById(R.id.rv_activity_3);
        }
    }

    /**
     * compStyle 3 of module 56: a single-column list of the larger GroupShoppingOne cells.
     */
    private void bindActivityList3(ActivityListHolder3 holder, int position) {
        PageContent56 pageContent56 = (PageContent56) pageInfo.getPageList().get(position).getRealContent();
        ArrayList<DiscountGoods> goods = pageContent56.getGoods();
        if (!ToastUtil.isEmpty(goods)) {
            GroupShoppingOneAdapter adapter = new GroupShoppingOneAdapter(goods);
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            holder.recyclerView.setAdapter(adapter);
            holder.recyclerView.setFocusableInTouchMode(false);
            holder.recyclerView.requestFocus();
        }
    }

    private static class TabHolder extends RecyclerView.ViewHolder {
        private boolean initialized = false;
        private TabLayout tabLayout;
        private ViewPagerFixed viewPager;

        TabHolder(View view) {
            super(view);
            tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
            viewPager = (ViewPagerFixed) view.findViewById(R.id.viewPager);
        }
    }

    private void bindTab(TabHolder holder, int position) {

    }

    /**
     * Holder for module 58: eight icons with titles, where the container views view1 to view8
     * carry the links.
     */
    private static class EightImageHolder extends RecyclerView.ViewHolder {
        private ImageView pic1;
        private ImageView pic2;
        private ImageView pic3;
        private ImageView pic4;
        private ImageView pic5;
        private ImageView pic6;
        private ImageView pic7;
        private ImageView pic8;
        private TextView title1;
        private TextView title2;
        private TextView title3;
        private TextView title4;
        private TextView title5;
        private TextView title6;
        private TextView title7;
        private TextView title8;
        private View view1;
        private View view2;
        private View view3;
        private View view4;
        private View view5;
        private View view6;
        private View view7;
        private View view8;

        EightImageHolder(View view) {
            super(view);
            pic1 = (ImageView) view.findViewById(R.id.iv_pic_1);
            pic2 = (ImageView) view.findViewById(R.id.iv_pic_2);
            pic3 = (ImageView) view.findViewById(R.id.iv_pic_3);
            pic4 = (ImageView) view.findViewById(R.id.iv_pic_4);
            pic5 = (ImageView) view.findViewById(R.id.iv_pic_5);
            pic6 = (ImageView) view.findViewById(R.id.iv_pic_6);
            pic7 = (ImageView) view.findViewById(R.id.iv_pic_7);
            pic8 = (ImageView) view.findViewById(R.id.iv_pic_8);
            title1 = (TextView) view.findViewById(R.id.tv_title_1);
            title2 = (TextView) view.findViewById(R.id.tv_title_2);
            title3 = (TextView) view.findViewById(R.id.tv_title_3);
            title4 = (TextView) view.findViewById(R.id.tv_title_4);
            title5 = (TextView) view.findViewById(R.id.tv_title_5);
            title6 = (TextView) view.findViewById(R.id.tv_title_6);
            title7 = (TextView) view.findViewById(R.id.tv_title_7);
            title8 = (TextView) view.findViewById(R.id.tv_title_8);
            view1 = view.findViewById(R.id.v_1);
            view2 = view.findViewById(R.id.v_2);
            view3 = view.findViewById(R.id.v_3);
            view4 = view.findViewById(R.id.v_4);
            view5 = view.findViewById(R.id.v_5);
            view6 = view.findViewById(R.id.v_6);
            view7 = view.findViewById(R.id.v_7);
            view8 = view.findViewById(R.id.v_8);
        }
    }

    /**
     * Exactly eight items are required, and any other count binds nothing. Item k goes to picK,
     * titleK and viewK, with k counted from 1.
     */
    private void bindEightImage(EightImageHolder holder, int position) {
        PageContent58 pageContent58 = (PageContent58) pageInfo.getPageList().get(position).getRealContent();
        List<Content> images = pageContent58.getImgNavitationItem();
        if (images.size() == 8) {
            holder.title1.setText(images.get(0).getTitle());
            holder.title2.setText(images.get(1).getTitle());
            holder.title3.setText(images.get(2).getTitle());
            holder.title4.setText(images.get(3).getTitle());
            holder.title5.setText(images.get(4).getTitle());
            holder.title6.setText(images.get(5).getTitle());
            holder.title7.setText(images.get(6).getTitle());
            holder.title8.setText(images.get(7).getTitle());
            ImageLoadUtils.loadImageOrPlaceholder(images.get(0).getSrc(), holder.pic1, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(1).getSrc(), holder.pic2, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(2).getSrc(), holder.pic3, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(3).getSrc(), holder.pic4, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(4).getSrc(), holder.pic5, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(5).getSrc(), holder.pic6, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(6).getSrc(), holder.pic7, activity);
            ImageLoadUtils.loadImageOrPlaceholder(images.get(7).getSrc(), holder.pic8, activity);
            // The links are stored on the containers, not the images, matching how module 4 routes
            // its taps.
            holder.view1.setTag(R.string.url, images.get(0).getUrl());
            holder.view2.setTag(R.string.url, images.get(1).getUrl());
            holder.view3.setTag(R.string.url, images.get(2).getUrl());
            holder.view4.setTag(R.string.url, images.get(3).getUrl());
            holder.view5.setTag(R.string.url, images.get(4).getUrl());
            holder.view6.setTag(R.string.url, images.get(5).getUrl());
            holder.view7.setTag(R.string.url, images.get(6).getUrl());
            holder.view8.setTag(R.string.url, images.get(7).getUrl());
            new ClickTouchListener(holder.view1).setOnClickListener(this);
            new ClickTouchListener(holder.view2).setOnClickListener(this);
            new ClickTouchListener(holder.view3).setOnClickListener(this);
            new ClickTouchListener(holder.view4).setOnClickListener(this);
            new ClickTouchListener(holder.view5).setOnClickListener(this);
            new ClickTouchListener(holder.view6).setOnClickListener(this);
            new ClickTouchListener(holder.view7).setOnClickListener(this);
            new ClickTouchListener(holder.view8).setOnClickListener(this);
        }
    }

    /**
     * Holder for module 59: a time-left label, a title banner and a horizontal strip of discount
     * goods.
     */
    private static class CountdownGoodsHolder extends RecyclerView.ViewHolder {
        private TextView time;
        private ImageView pic;
        private RecyclerView recyclerView;

        CountdownGoodsHolder(View view) {
            super(view);
            time = (TextView) view.findViewById(R.id.tv_time);
            pic = (ImageView) view.findViewById(R.id.iv_pic_title);
            recyclerView = (RecyclerView) view.findViewById(R.id.rv_goods);
        }
    }

    /**
     * Unlike the group-shopping rows, the time left is measured against the device clock, and it
     * is computed only when the row binds, not refreshed every second.
     */
    private void bindCountdownGoods(CountdownGoodsHolder holder, int position) {
        PageContent59 pageContent59 = (PageContent59) pageInfo.getPageList().get(position).getRealContent();
        // For example, a closeTime 90,061,000 ms ahead gives 1 day, 25 % 24 = 1 hour and 1501 % 60
        // = 1 minute, shown as 01, 01 and 01. A past closeTime makes remainTime negative.
        long remainTime = pageContent59.getCloseTime() - System.currentTimeMillis();
        // the remaining time is a duration, so it is split into days, hours and minutes
        holder.time.setText(String.format(Locale.getDefault(), "仅剩%02d天%02d小时%02d分",
                remainTime / 86400000L, remainTime / 3600000L % 24, remainTime / 60000L % 60));
        // The banner uses loadImage, not the placeholder loader that most other rows use.
        ImageLoadUtils.loadImage(pageContent59.getBanner(), holder.pic, activity);
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // The strip gets a new RecommendDetailAdapter on every bind, holding a reference to the
        // module's discount goods list.
        RecommendDetailAdapter adapter = new RecommendDetailAdapter(pageContent59.getDiscountGoodsList());
        holder.recyclerView.setAdapter(adapter);
        holder.recyclerView.setFocusableInTouchMode(false);
        holder.recyclerView.requestFocus();
    }

    /**
     * Holder for module type 60: a title and a picture, with the whole root view as the tap
     * target.
     */
    private static class TitleImageHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView pic;
        private View root;

        TitleImageHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tv_title);
            pic = (ImageView) view.findViewById(R.id.iv_pic);
            root = view.findViewById(R.id.root);
        }
    }

    /**
     * Module 60's real content is a Content itself, not a PageContent wrapper. The click listener
     * captures that object, so a tap follows the link from the most recent bind of this holder.
     */
    private void bindTitleImage(TitleImageHolder holder, int position) {
        final Content content = (Content) pageInfo.getPageList().get(position).getRealContent();
        holder.title.setText(content.getTitle());
        ImageLoadUtils.loadImageOrPlaceholder(content.getSrc(), holder.pic, activity);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationHelper.handleDeepLink(activity, content.getUrl());
            }
        });
    }


    //活动1
    private static class GroupShoppingLineHolder extends RecyclerView.ViewHolder {
        /**
         * Set by the first bindHolder on this holder. Later binds skip the one-time setup and
         * refresh only the stock label.
         */
        boolean bound = false;
        private ImageView pic;
        private TextView name;
        private TextView description;
        private TextView originalPrice;
        private TextView currentPrice;
        /**
         * The view registered in the adapter's countdownViews list, which the refresh task counts
         * down every second.
         */
        private CountdownView countdown;
        private TextView addCart;
        private View root;

        GroupShoppingLineHolder(View itemView) {
            super(itemView);
            pic = (ImageView) itemView.findViewById(R.id.iv_pic);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            description = (TextView) itemView.findViewById(R.id.tv_description);
            originalPrice = (TextView) itemView.findViewById(R.id.tv_original_price);
            currentPrice = (TextView) itemView.findViewById(R.id.tv_current_price);
            countdown = (CountdownView) itemView.findViewById(R.id.time_countdown);
            addCart = (TextView) itemView.findViewById(R.id.tv_add_cart);
            root = itemView.findViewById(R.id.root);
        }
    }

    /**
     * Nested adapter for compStyle 1 rows. It owns a Timer and a Handler: the Timer thread fires
     * every 1000 ms and posts refreshTask to the Handler, which moves every registered countdown
     * down by one second on the thread that built the adapter.
     */
    private class GroupShoppingLineAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private List<DiscountGoods> goodsList;
        /**
         * Created and scheduled in startTimer, and cancelled by refreshTask once the adapter is
         * detached or the activity is finishing.
         */
        private Timer timer;
        private boolean first = true;
        /**
         * Created in the constructor, which runs during a RecyclerView bind on the main thread, so
         * refreshTask runs on the main thread where views may be changed.
         */
        private Handler handler = new Handler();

        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                // An adapter whose row was bound again (its list now holds the new adapter) or
                // whose screen is closing ends its Timer.
                if (!hasObservers() || activity.isFinishing()) {
                    timer.cancel();
                    return;
                }
                // countdownViews only holds items whose close time was in the future, so its index
                // i is the i-th registered countdown and not the goods at position i. The loop
                // covers the smaller of the two sizes.
                for (int i = 0; i < goodsList.size(); i++) {
                    if (i < countdownViews.size()) {
                        // The view takes its own remaining time and subtracts 1000. For example,
                        // 2500 ms becomes 1500 and stays visible, then 500 and stays visible, and
                        // on the next tick it is hidden because 500 − 1000 is not positive.
                        if (countdownViews.get(i).getRemainTime() - 1000 > 0) {
                            countdownViews.get(i).setVisibility(View.VISIBLE);
                        } else {
                            countdownViews.get(i).setVisibility(View.GONE);
                        }
                        countdownViews.get(i).updateShow(countdownViews.get(i).getRemainTime() - 1000);
                    }
                }
            }
        };
        /**
         * Holds only countdown views whose item had closeTime after nowTime when first bound. It
         * only grows, and each view is added once per holder because of the bound guard in
         * bindHolder.
         */
        private ArrayList<CountdownView> countdownViews = new ArrayList<>();

        /**
         * The Timer starts at construction with no delay. Its first refreshTask runs after the
         * current main-thread bind has also called setAdapter, so hasObservers() is already true
         * by then; had it run earlier, the Timer would have ended at once.
         */
        GroupShoppingLineAdapter(List<DiscountGoods> goodsList) {
            this.goodsList = goodsList;
            startTimer();
        }

        /**
         * Guarded by first, so the Timer is scheduled once per adapter instance: no delay, then
         * every 1000 ms. A new GroupShoppingLineAdapter is built on every bind of its home row,
         * and each new instance schedules its own Timer; the one it replaces ends on its next tick.
         */
        private void startTimer() {
            if (first) {
                if (timer != null) {
                    timer.cancel();
                }
                first = false;
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The Timer runs on its own background thread, so it only posts. The view
                        // work happens inside refreshTask on the Handler's thread.
                        handler.post(refreshTask);
                    }
                }, 0, 1000);
            }
        }

        public GroupShoppingLineHolder createHolder(ViewGroup parent, int viewType) {
            return new GroupShoppingLineHolder(inflater.inflate(R.layout.item_home_group_shopping_line, parent, false));
        }

        public void bindHolder(GroupShoppingLineHolder holder, int position) {
            final DiscountGoods item = goodsList.get(position);
            // The bound flag limits image, texts, click target and countdown registration to a
            // holder's first bind. Registering twice would put the same view in countdownViews
            // twice, and it would lose 2000 ms per tick. The stock label after this block is
            // refreshed on every bind.
            if (!holder.bound) {
                holder.bound = true;
                // The picture URL has "min_thumbs/" removed, so the full-size image is loaded.
                ImageLoadUtils.loadImageOrPlaceholder(item.getGoods().getPicture().replace("min_thumbs/", ""), holder.pic, activity);
                holder.name.setText(item.getGoods().getGoodsName());
                holder.originalPrice.setText(String.format("%s", ToastUtil.formatPrice(String.valueOf(item.getGoods().getOriginalPrice()))));
                holder.originalPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.currentPrice.setText(String.format("%s", ToastUtil.formatPrice(String.valueOf(item.getPrice()))));
                // The description shows the reduce amount, formatted by formatPrice, after a fixed
                // prefix.
                holder.description.setText(String.format("立减 %s", ToastUtil.formatPrice(item.getReduceAmount())));
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, GoodsDetailActivity.class);
                        intent.putExtra("goodsId", item.getGoodsId());
                        activity.startActivity(intent);
                        // The analytics event records the goods id as a string, after the detail
                        // screen has been started.
                        AnalyticsHelper.getInstance().trackEventWithParam(activity, "EVENT_TOP_TO_GOODS_DETAIL", String.valueOf(item.getGoodsId()));
                    }
                });
                // The first value is the server-side difference closeTime − nowTime. For example,
                // closeTime 5000 and nowTime 2000 show 3000 ms. Items already closed get no
                // countdown and are never ticked.
                if (item.getCloseTime() > item.getNowTime()) {
                    countdownViews.add(holder.countdown);
                    holder.countdown.updateShow(item.getCloseTime() - item.getNowTime());
                }
            }
            // Checked on every bind, outside the bound guard. A total stock of exactly 0 disables
            // the button and shows the restocking label; any other value, negatives included,
            // enables it.
            if (item.getGoods().getTotalStock() == 0) {
                holder.addCart.setText("补货中");
                holder.addCart.setEnabled(false);
            } else {
                holder.addCart.setText("立即抢购");
                holder.addCart.setEnabled(true);
            }
        }


        @Override
        public int getItemCount() {
            // A null goods list gives no rows, and refreshTask would then fail on
            // goodsList.size(), so callers pass a non-empty list (bindActivityList1 checks this).
            return goodsList == null ? 0 : goodsList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((GroupShoppingLineHolder) holder, position);
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    //活动2
    private static class GroupShoppingGridHolder extends RecyclerView.ViewHolder {
        /**
         * Same one-time setup flag as GroupShoppingLineHolder, here for the grid cell.
         */
        private boolean bound = false;
        private ImageView pic;
        private TextView name;
        private TextView description;
        private TextView originalPrice;
        private TextView currentPrice;
        private CountdownView countdown;
        private TextView addCart;
        private View root;

        GroupShoppingGridHolder(View itemView) {
            super(itemView);
            pic = (ImageView) itemView.findViewById(R.id.iv_pic);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            description = (TextView) itemView.findViewById(R.id.tv_description);
            originalPrice = (TextView) itemView.findViewById(R.id.tv_original_price);
            currentPrice = (TextView) itemView.findViewById(R.id.tv_current_price);
            countdown = (CountdownView) itemView.findViewById(R.id.time_countdown);
            addCart = (TextView) itemView.findViewById(R.id.tv_add_cart);
            root = itemView.findViewById(R.id.root);
        }
    }

    /**
     * Grid counterpart of GroupShoppingLineAdapter. It has the same Timer, Handler and countdown
     * list, and the same stop rule, but inflates the grid cell layout.
     */
    private class GroupShoppingGridAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private List<DiscountGoods> goodsList;
        private Timer timer;
        private boolean first = true;
        private Handler handler = new Handler();


        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                // Same end and countdown step as the line adapter. The decrement is 1000 ms per
                // tick, and a view is hidden once the decremented value is no longer positive.
                if (!hasObservers() || activity.isFinishing()) {
                    timer.cancel();
                    return;
                }
                for (int i = 0; i < goodsList.size(); i++) {
                    if (i < countdownViews.size()) {
                        if (countdownViews.get(i).getRemainTime() - 1000 > 0) {
                            countdownViews.get(i).setVisibility(View.VISIBLE);
                        } else {
                            countdownViews.get(i).setVisibility(View.GONE);
                        }
                        countdownViews.get(i).updateShow(countdownViews.get(i).getRemainTime() - 1000);
                    }
                }
            }
        };
        /**
         * Filled by bindHolder with the countdown of each cell whose item closes after its
         * nowTime. Each holder adds its view once, on its first bind.
         */
        private ArrayList<CountdownView> countdownViews = new ArrayList<>();

        GroupShoppingGridAdapter(List<DiscountGoods> goodsList) {
            this.goodsList = goodsList;
            startTimer();
        }

        /**
         * Runs once, from the constructor. It schedules a Timer with no delay and a 1000 ms
         * period, and the Timer posts refreshTask to the main-thread handler.
         */
        private void startTimer() {
            if (first) {
                if (timer != null) {
                    timer.cancel();
                }
                first = false;
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(refreshTask);
                    }
                }, 0, 1000);
            }
        }

        public GroupShoppingGridHolder createHolder(ViewGroup parent, int viewType) {
            return new GroupShoppingGridHolder(inflater.inflate(R.layout.item_home_group_shopping_grid, parent, false));
        }

        /**
         * One-time setup per holder, as in the line adapter: image, name, prices, detail-screen
         * tap, reduce-amount text and countdown registration. The stock label is refreshed on
         * every bind.
         */
        public void bindHolder(GroupShoppingGridHolder holder, int position) {
            final DiscountGoods item = goodsList.get(position);
            if (!holder.bound) {
                holder.bound = true;
                ImageLoadUtils.loadImageOrPlaceholder(item.getGoods().getPicture().replace("min_thumbs/", ""), holder.pic, activity);
                holder.name.setText(item.getGoods().getGoodsName());
                holder.originalPrice.setText(String.format("%s", ToastUtil.formatPrice(String.valueOf(item.getGoods().getOriginalPrice()))));
                holder.originalPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.currentPrice.setText(String.format("%s", ToastUtil.formatPrice(String.valueOf(item.getPrice()))));
                // The picture also carries the goods id as an Integer tag; the detail screen
                // itself is opened from the root view's listener.
                holder.pic.setTag(R.string.url, item.getGoodsId());
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, GoodsDetailActivity.class);
                        intent.putExtra("goodsId", item.getGoodsId());
                        activity.startActivity(intent);
                        AnalyticsHelper.getInstance().trackEventWithParam(activity, "EVENT_TOP_TO_GOODS_DETAIL", String.valueOf(item.getGoodsId()));

                    }
                });
                holder.description.setText(String.format("立减 %s", ToastUtil.formatPrice(item.getReduceAmount())));
                // Only future close times are registered, and the first value shown is closeTime −
                // nowTime from the item.
                if (item.getCloseTime() > item.getNowTime()) {
                    countdownViews.add(holder.countdown);
                    holder.countdown.updateShow(item.getCloseTime() - item.getNowTime());
                }
            }
            // Same stock rule as the line adapter: stock 0 disables the button, and any other
            // stock enables it.
            if (item.getGoods().getTotalStock() == 0) {
                holder.addCart.setText("补货中");
                holder.addCart.setEnabled(false);
            } else {
                holder.addCart.setText("立即抢购");
                holder.addCart.setEnabled(true);
            }
        }

        @Override
        public int getItemCount() {
            return goodsList == null ? 0 : goodsList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((GroupShoppingGridHolder) holder, position);
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    //活动3
    private static class GroupShoppingOneHolder extends RecyclerView.ViewHolder {
        private boolean bound = false;
        private ImageView pic;
        private TextView description;
        private TextView name;
        private TextView originalPrice;
        private TextView currentPrice;
        private CountdownView countdown;
        private TextView addCart;
        private View root;

        GroupShoppingOneHolder(View itemView) {
            super(itemView);
            pic = (ImageView) itemView.findViewById(R.id.iv_pic);
            description = (TextView) itemView.findViewById(R.id.tv_description);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            originalPrice = (TextView) itemView.findViewById(R.id.tv_original_price);
            currentPrice = (TextView) itemView.findViewById(R.id.tv_current_price);
            countdown = (CountdownView) itemView.findViewById(R.id.time_countdown);
            addCart = (TextView) itemView.findViewById(R.id.tv_add_cart);
            root = itemView.findViewById(R.id.root);
        }
    }

    /**
     * Single-column counterpart of the other two group-shopping adapters, inflating
     * item_home_group_shopping_one. Its startTimer also writes the outer adapter's
     * countdownStarted field, which all instances share.
     */
    private class GroupShoppingOneAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private List<DiscountGoods> goodsList;
        private Timer timer;
        private boolean first = true;
        private Handler handler = new Handler();
        private boolean startedFlag = false;

        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                // Same end and per-tick countdown step as the other two group-shopping adapters.
                if (!hasObservers() || activity.isFinishing()) {
                    timer.cancel();
                    return;
                }
                for (int i = 0; i < goodsList.size(); i++) {
                    if (i < countdownViews.size()) {
                        if (countdownViews.get(i).getRemainTime() - 1000 > 0) {
                            countdownViews.get(i).setVisibility(View.VISIBLE);
                        } else {
                            countdownViews.get(i).setVisibility(View.GONE);
                        }
                        countdownViews.get(i).updateShow(countdownViews.get(i).getRemainTime() - 1000);
                    }
                }
            }
        };
        /**
         * Registered countdown views, filled on the first bind of each holder and ticked by
         * refreshTask, as in the other two adapters.
         */
        private ArrayList<CountdownView> countdownViews = new ArrayList<>();

        GroupShoppingOneAdapter(List<DiscountGoods> goodsList) {
            this.goodsList = goodsList;
            startTimer();
        }

        /**
         * Called once from the constructor, like the other two. It schedules the one-second Timer
         * and then marks countdownStarted on the outer HomeAdapter as true.
         */
        private void startTimer() {
            if (first) {
                if (timer != null) {
                    timer.cancel();
                }
                first = false;
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(refreshTask);
                    }
                }, 0, 1000);
                if (!countdownStarted) {
                    startedFlag = true;
                }
                countdownStarted = true;
            }
        }


        public GroupShoppingOneHolder createHolder(ViewGroup parent, int viewType) {
            return new GroupShoppingOneHolder(inflater.inflate(R.layout.item_home_group_shopping_one, parent, false));
        }

        /**
         * Same bound-guarded setup as the other two cells. The description is written twice here,
         * and the reduce-amount text, set last, is what stays shown.
         */
        public void bindHolder(GroupShoppingOneHolder holder, int position) {
            final DiscountGoods item = goodsList.get(position);
            if (!holder.bound) {
                holder.bound = true;
                ImageLoadUtils.loadImageOrPlaceholder(item.getGoods().getPicture().replace("min_thumbs/", ""), holder.pic, activity);
                holder.name.setText(item.getGoods().getGoodsName());
                holder.description.setText(item.getDiscountLabel());
                holder.originalPrice.setText(String.format("%s", ToastUtil.formatPrice(String.valueOf(item.getGoods().getOriginalPrice()))));
                holder.originalPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.currentPrice.setText(String.format("%s", ToastUtil.formatPrice(String.valueOf(item.getPrice()))));
                holder.description.setText(String.format("立减 %s", ToastUtil.formatPrice(item.getReduceAmount())));
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, GoodsDetailActivity.class);
                        intent.putExtra("goodsId", item.getGoodsId());
                        activity.startActivity(intent);
                        AnalyticsHelper.getInstance().trackEventWithParam(activity, "EVENT_TOP_TO_GOODS_DETAIL", String.valueOf(item.getGoodsId()));
                    }
                });
                // A countdown is registered only when the item's closeTime is after its nowTime.
                // For example, closeTime 10,000 and nowTime 4,000 start it at 6,000 ms.
                if (item.getCloseTime() > item.getNowTime()) {
                    countdownViews.add(holder.countdown);
                    holder.countdown.updateShow(item.getCloseTime() - item.getNowTime());
                }
            }
            // The stock label is updated on each bind, and it disables the button when the total
            // stock is 0.
            if (item.getGoods().getTotalStock() == 0) {
                holder.addCart.setText("补货中");
                holder.addCart.setEnabled(false);
            } else {
                holder.addCart.setText("立即抢购");
                holder.addCart.setEnabled(true);
            }
        }


        @Override
        public int getItemCount() {
            return goodsList == null ? 0 : goodsList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((GroupShoppingOneHolder) holder, position);
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}

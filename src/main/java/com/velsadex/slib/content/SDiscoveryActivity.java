/*
 * Shows a paged feed of articles fetched from the server, with time headers between groups and a
 * footer item that shows loading, end-of-list or retry text. onCreate builds the list with only
 * the footer and starts the first load, and scrolling near the end requests further pages. Each
 * reply inserts articles just above the footer and passes the newest update time to SDiscovery.
 * Tapping an article opens it in the in-app browser with share text. mLoadState allows only one
 * request in flight at a time.
 */
package com.velsadex.slib.content;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
public class SDiscoveryActivity extends SActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = SDiscoveryActivity.class.getSimpleName();

    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    // Ten minutes in seconds. An article whose updated_at is further than this from the last
    // header's time gets a new time header.
    private static final int TIMESTAMP_INTERVAL_MIN = 10 * 60;

    private static final int LOAD_STATE_IDLE = 0;
    private static final int LOAD_STATE_LOADING = 1;
    private static final int LOAD_STATE_FAIL = 2;

    // Articles requested per page. A shorter page can mark the end of the list.
    private static final int LOAD_LIST_SIZE = 5;
    // How close to the end the visible range may get before the next page is requested.
    private static final int LOAD_BUFFER_SIZE = 2;

    private SListView mSlvList;
    private List<SListViewItem> mItemList;

    // Starts at LOAD_STATE_IDLE (0). Only LOAD_STATE_LOADING blocks load, so both the idle and
    // failed states allow a new request.
    private int mLoadState;
    // Holds the updated_at of the latest time header. Starting at 0 means the first article gets a
    // header whenever its updated_at is above 600.
    private int mLastTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_discovery_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_discovery);

        mItemList = new ArrayList<>();
        // The footer item is added first and stays the last entry, since every later insertion
        // goes just above it.
        SDiscoveryItem loadingItem = new SDiscoveryItem();
        loadingItem.setText(getString(R.string.slib_loading));
        mItemList.add(loadingItem);
        mSlvList = findViewById(R.id.slib_discovery_slv_cont);
        mSlvList.setScrollHandler(new SListView.ScrollHandler() {
            @Override
            public void onStartScroll(SListView sender) {

            }

            @Override
            public void onEndScroll(SListView sender) {

            }

            @Override
            public void onScrolled(SListView sender, int dx, int dy) {
                // Requests more when the end of the visible range passes the buffer zone. With 8
                // items, position 4 and 3 visible, 7 > 6 triggers load. This runs on every scroll
                // step, and mLoadState drops the repeats.
                if ((mSlvList.getPosition() + mSlvList.getVisibleCount()) > (mItemList.size() - LOAD_BUFFER_SIZE)) {
                    load();
                }
            }
        });
        mSlvList.init(mItemList, SDiscoveryItem.getLayoutResMap());

        findViewById(R.id.slib_discovery_sib_back).setOnClickListener(v -> finish());

        parseIntentExtra();

        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies the slide-out animation on every pause, not only when the activity finishes.
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        // The title view is set only when extras exist, and a missing or null title falls back to
        // the default discover text.
        if (bundle != null) {
            String title = bundle.getString(EXTRA_TITLE, null);
            if (title == null) {
                title = getString(R.string.slib_discover);
            }
            ((TextView) findViewById(R.id.slib_discovery_tv_title)).setText(title);
        }
    }

    private void refresh() {
        load();
    }

    private void load() {
        if (mLoadState == LOAD_STATE_LOADING) {
            return;
        }

        mLoadState = LOAD_STATE_LOADING;
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(this));
        params.put("pkg", getApplicationInfo().packageName);
        params.put("lang", SAppInfo.getLang());
        int count = 0;
        // The paging offset counts only items that hold an article, so time headers and the footer
        // do not shift it. For example, 10 articles plus 3 headers and the footer send start=10.
        for (SListViewItem item : mItemList) {
            SDiscoveryItem di = (SDiscoveryItem) item;
            if (di.article != null) {
                count ++;
            }
        }
        params.put("start", "" + count);
        params.put("total", "" + LOAD_LIST_SIZE);
        httpApi.post("articles/ls", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiArticleList.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                // The state returns to idle on any reply, including a null one that otherwise
                // changes nothing.
                mLoadState = LOAD_STATE_IDLE;
                log("onDone resp ");
                if (resp != null) {
                    ApiArticleList apiArticleList = (ApiArticleList) resp;
                    log("total_pages: " + apiArticleList.total_pages);
                    log("body: " + apiArticleList.body.length);
                    int pos;
                    int ts;
                    int ts_max = 0;
                    SDiscoveryItem item;
                    for (SArticle a : apiArticleList.body) {
                        // pos is recomputed for each article as the footer's index. Articles
                        // therefore keep the server's order, each landing after the ones already
                        // added.
                        pos = mItemList.size() - 1;
                        if (pos < 0) {
                            pos = 0;
                        }
                        if (ts_max < a.updated_at) {
                            ts_max = a.updated_at;
                        }
                        // The distance counts in either direction, so a jump of more than ten
                        // minutes either way opens a new header. With the last header at 5000, an
                        // article at 4200 (800 apart) gets one and an article at 4700 does not.
                        ts = a.updated_at - mLastTimestamp;
                        if (ts < 0) {
                            ts = -ts;
                        }
                        if (ts > TIMESTAMP_INTERVAL_MIN) {
                            item = new SDiscoveryItem(a.getTimestamp(SDiscoveryActivity.this));
                            mItemList.add(pos, item);
                            mLastTimestamp = a.updated_at;
                            // pos moves past the new header so the article itself lands below it.
                            pos ++;
                        }
                        item = new SDiscoveryItem(a);
                        // The handler captures this article. The browser URL is the resource
                        // prefix plus the article's url, and the share text joins name, wx_url and
                        // a fixed welcome line.
                        item.setEventHandler(sender -> {
                            String url = SAppInfo.getResUrl(SDiscoveryActivity.this, a.url) + a.url;
                            String title = getString(R.string.slib_discovery_share_title);
                            String content = a.name + "\n" + a.wx_url + "\n" + getString(R.string.slib_discovery_welcome_to_our_wxgzh);
                            SBrowserActivity.startActivity(SDiscoveryActivity.this, "", url, title, content);
                        });
                        log("Cover: " + a.cover);
                        mItemList.add(pos, item);
                    }
                    // Passes the newest updated_at of this page, which SDiscovery keeps only if it
                    // beats the stored value. An empty page passes 0.
                    SDiscovery.setTimestamp(ts_max);
                    SDiscoveryItem loadItem = (SDiscoveryItem) mItemList.get(mItemList.size() - 1);
                    if (loadItem != null) {
                        // The end of the list is declared when the server reports pages and
                        // returned fewer than LOAD_LIST_SIZE articles. Otherwise the footer keeps
                        // the loading text for the next scroll.
                        if (apiArticleList.total_pages > 0 && apiArticleList.body.length < LOAD_LIST_SIZE) {
                            loadItem.setText(getString(R.string.slib_load_at_bottom));
                        } else {
                            loadItem.setText(getString(R.string.slib_loading));
                        }
                        loadItem.setEventHandler(null);
                    }
                    mSlvList.notifyDataChange();
                }
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                // LOAD_STATE_FAIL still lets the scroll handler retry, as well as the tap handler
                // below.
                mLoadState = LOAD_STATE_FAIL;
                SDiscoveryItem item = (SDiscoveryItem) mItemList.get(mItemList.size() - 1);
                if (item != null) {
                    item.setText(getString(R.string.slib_load_fail_retry));
                    // Tapping the footer retries the same page, because start is recomputed from
                    // the articles already listed.
                    item.setEventHandler(sender -> {
                        sender.setText(getString(R.string.slib_load_fail_retry));
                        mSlvList.notifyDataChanged(mItemList.size() - 1);
                        load();
                    });
                    mSlvList.notifyDataChanged(mItemList.size() - 1);
                }
            }
        });
    }

    private static class ApiArticleList extends SHttpApi.Resp {
        SArticle[] body;
        int total_pages;
    }

    public static void startActivity(SActivityBase host, String title) {
        if (host != null) {
            Intent intent = new Intent(host, SDiscoveryActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            host.startActivity(intent);
            host.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    public static void startActivity(SDialogBase host, String title) {
        if (host != null) {
            Intent intent = new Intent(host.getContext(), SDiscoveryActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            host.startActivity(intent);
            // The dialog's activity is cast to SActivityBase, and the animation is applied only
            // when that activity is present.
            SActivityBase curAct = (SActivityBase) host.getActivity();
            if (curAct != null) {
                curAct.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
            }
        }
    }

    private static void log(String msg) {
    }

    private void update() {
    }
}

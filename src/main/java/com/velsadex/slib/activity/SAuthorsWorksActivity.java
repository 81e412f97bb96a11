/*
 * Shows the team behind the app and a list of its other products, fetched by two server calls in
 * sequence. load hides the team and error panels and opens a waiting window, then loadTeamInfo
 * posts to groups/assets; its success fills the team panel and starts loadProductList, whose
 * success fills the SListView and closes the waiting window. A failure in either call closes the
 * waiting window and shows the error panel, and tapping that panel runs load again. Tapping a
 * product opens its market detail page through SNet.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.SWaitingWindow;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SAuthorsWorksActivity extends SActivityBase {
    private static final String TAG = "SAuthorsWorksActivity";
    static final boolean DEBUG = false;

    private SWaitingWindow mWaitingWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class has this layout id when its onCreate runs.
        passwordProtectLayResId = R.id.slib_awa_lay_password_protect;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_authors_works);

        ViewGroup layBody = findViewById(R.id.slib_awa_lay_body);
        // Created before load is first called, since load opens it and both request callbacks
        // close it.
        mWaitingWindow = new SWaitingWindow(layBody, 1);

        findViewById(R.id.slib_awa_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_awa_lay_net_err).setOnClickListener(v -> load());

        load();
    }

    @Override
    public void onPause() {
        super.onPause();

        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    public void onDestroy() {
        // Closed here so it is not left open when the activity is destroyed, for example while a
        // request is still pending.
        if (mWaitingWindow != null) mWaitingWindow.close();

        super.onDestroy();
    }

    private void updateTeamInfo(String teamName, String teamWebsite, String teamSlogan, String teamLogo) {
        View layInfo = findViewById(R.id.slib_awa_lay_team);
        layInfo.setVisibility(View.VISIBLE);
        TextView tvTeamName = findViewById(R.id.slib_awa_tv_team_name);
        tvTeamName.setText(teamName);
        TextView tvWebsite = findViewById(R.id.slib_awa_tv_website);
        tvWebsite.setText(teamWebsite);
        TextView tvSlogan = findViewById(R.id.slib_awa_tv_slogan);
        tvSlogan.setText(teamSlogan);

        ImageView ivLogo = findViewById(R.id.slib_awa_iv_logo);
        log("logo: " + teamLogo);
        // The prefix from SAppInfo.getResUrl, chosen for this logo name, is joined directly with
        // the name; an empty logo from the response gives just the prefix.
        String url = SAppInfo.getResUrl(this, teamLogo) + teamLogo;
        log("logo url: " + url);
        // Load failures that throw are caught and logged, leaving the team text already set in
        // place.
        try {
            Glide.with(this)                                         //上下文
                    .load(url)                                       //图片资源(path, url, rawId)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivLogo);                                //视图
        }catch(Exception e){
            log("Glide Exception: " + e.getMessage());
        }
    }

    /**
     * Builds one item per product, each opening that product's market detail page by its pkg when
     * clicked, then hands the items and the single view-type layout map to the list.
     */
    private void updateList(SPdtInfo[] list) {
        List<SListViewItem> items = new ArrayList<>();
        for (SPdtInfo info : list) {
            SAuthorsWorksItem item = new SAuthorsWorksItem(info);
            item.setEventHandler(item1 -> SNet.visitMarketDetail(SAuthorsWorksActivity.this, item1.getInfo().pkg));
            items.add(item);
        }

        SListView slv = findViewById(R.id.slib_awa_slv_list);
        slv.init(items, SAuthorsWorksItem.getLayoutResMap());
    }

    private void load() {
        findViewById(R.id.slib_awa_lay_team).setVisibility(View.GONE);
        findViewById(R.id.slib_awa_lay_net_err).setVisibility(View.INVISIBLE);

        String title = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(SAuthorsWorksActivity.this, title);

        loadTeamInfo();
    }

    private void loadTeamInfo() {
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(this));
        params.put("lang", SAppInfo.getLang());
        // Asks only for these four asset types, sent as a JSON array string.
        params.put("types", "[\"NAME\",\"WEBSITE\",\"LOGO\",\"SLOGAN\"]");

        httpApi.post("groups/assets", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                // onDone casts resp to this class, so the two must match.
                return ApiGroupAssets.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp == null) return;
                ApiGroupAssets groupAssets = (ApiGroupAssets)resp;
                log("teamInfo " + groupAssets.body.length);
                // Fields start empty so a type missing from the response shows as blank text.
                // Types not in the switch are ignored, and a repeated type keeps the last entry's
                // content.
                String teamName = "", teamWebsite = "", teamSlogan = "", teamLogo = "";
                for (int i = 0; i < groupAssets.body.length; i++) {
                    String content = groupAssets.body[i].content, type = groupAssets.body[i].type;
                    switch (type) {
                        case "NAME":
                            teamName = content;
                            break;
                        case "LOGO":
                            teamLogo = content;
                            break;
                        case "SLOGAN":
                            teamSlogan = content;
                            break;
                        case "WEBSITE":
                            teamWebsite = content;
                            break;
                    }
                }

                updateTeamInfo(teamName, teamWebsite, teamSlogan, teamLogo);

                // The product list is requested only after team info succeeds, so the waiting
                // window stays open across both calls.
                loadProductList();
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                mWaitingWindow.close();

                findViewById(R.id.slib_awa_lay_net_err).setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadProductList() {
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(this));
        params.put("lang", SAppInfo.getLang());
        params.put("pkg", getApplicationInfo().packageName);
        params.put("platform", SAppInfo.getPlatform(this));

        httpApi.post("products/pdtlist", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiProductPdtList.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp == null) return;
                ApiProductPdtList pdtListResp = (ApiProductPdtList)resp;
                log("pdtListResp " + pdtListResp.body.list.length);

                updateList(pdtListResp.body.list);
                // The waiting window opened in load closes here only on the full success path.
                mWaitingWindow.close();
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                mWaitingWindow.close();

                findViewById(R.id.slib_awa_lay_net_err).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Does nothing for a null host. Stores the current epoch time through SConfigsBase before
     * starting the activity with a slide-in-from-right transition.
     */
    public static void startActivity(SActivityBase host) {
        if (host == null) return;

        SConfigsBase.setAuthWorkCheckTimestamp(SDateTime.getEpochTime());

        Intent intent = new Intent(host, SAuthorsWorksActivity.class);
        host.startActivity(intent);
        host.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_out_to_left);
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Product entry as delivered in the pdtlist response; promotion selects the row's badge and
     * pkg the market page opened on click.
     */
    static class SPdtInfo {
        int id;
        int sn;
        String pkg;
        String name;
        String logo;
        String brief;
        String promotion;
    }

    /**
     * Response shape for groups/assets: one entry per returned asset type, of which only type and
     * content are read.
     */
    private static class ApiGroupAssets extends SHttpApi.Resp {
        _GroupAssets[] body;
        static class _GroupAssets {
            String type;
            String content;
            int value;
            int epoch;
        }
    }

    /**
     * Response shape for products/pdtlist; only body.list is read.
     */
    private static class ApiProductPdtList extends SHttpApi.Resp {
        _PdtList body;
        static class _PdtList {
            String lang;
            int gid;
            SAuthorsWorksActivity.SPdtInfo[] list;
        }
    }
}

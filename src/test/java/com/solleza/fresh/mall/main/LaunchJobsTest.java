/*
 * Exercises app start under Robolectric: the splash screen's choice between the main screen and a
 * cached ad, the ad screen's buttons, the update check with its download, and the location
 * permission request. The splash tests run SplashScreenActivity twice through afterSplash, and
 * where the second start goes depends on the ad that the first MainActivity stored in Hawk under
 * HAWK_KEY_AD. dialogView and field are package-level helpers that AccountJobsTest also imports:
 * one finds views in DialogPlus overlays, the other reads private fields of the test server.
 */
package com.solleza.fresh.mall.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.hawk.Hawk;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.AdDetail;
import com.solleza.fresh.mall.common.AppUpdater;
import com.solleza.fresh.mall.main.ui.activity.AdActivity;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import com.solleza.fresh.mall.main.ui.activity.SplashScreenActivity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchJobsTest extends AppTestSupport {

    /** J01: the splash leads to the home tab, which caches the server's ad; the next start shows it, and a tap follows its link. */
    @Test
    public void launchCachesTheAdAndShowsItOnTheNextStart() {
        // With no ad cached yet, the splash goes straight to MainActivity, whose setup fetches the
        // ad and stores it.
        Intent next = afterSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        waitUntil(() -> Hawk.get("HAWK_KEY_AD") != null);
        assertEquals("goods=5", ((AdDetail) Hawk.get("HAWK_KEY_AD")).getLink());

        // The second start finds the cached ad and shows AdActivity instead.
        Intent toAd = afterSplash();
        assertEquals(AdActivity.class.getName(), toAd.getComponent().getClassName());
        AdActivity adScreen = Robolectric.buildActivity(AdActivity.class, toAd).setup().get();
        // Tapping the ad passes its link on as the ad_link extra and finishes the ad screen.
        adScreen.findViewById(R.id.iv_ad).performClick();
        Intent home = shadowOf(adScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("goods=5", home.getStringExtra("ad_link"));
        assertTrue(adScreen.isFinishing());
    }

    /** An ad past its end is not shown; skipping a live ad goes home without its link. */
    @Test
    public void endedAdIsSkippedAndSkipGoesHome() {
        AdDetail ad = new AdDetail();
        ad.setPath("/sdcard/bj/picCache/ad.png");
        // An end time one second in the past makes the cached ad count as ended, so the splash
        // goes to MainActivity.
        ad.setEndTime(System.currentTimeMillis() - 1000);
        Hawk.put("HAWK_KEY_AD", ad);
        assertEquals(MainActivity.class.getName(), afterSplash().getComponent().getClassName());

        // The same ad, now ending a minute from now, is shown, and tv_skip then opens MainActivity
        // without an ad_link extra.
        ad.setEndTime(System.currentTimeMillis() + 60_000);
        Hawk.put("HAWK_KEY_AD", ad);
        AdActivity adScreen = Robolectric.buildActivity(AdActivity.class, afterSplash()).setup().get();
        adScreen.findViewById(R.id.tv_skip).performClick();
        Intent home = shadowOf(adScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertNull(home.getStringExtra("ad_link"));
    }

    /** J02: a newer version on the server brings the update dialog; "立即更新" hands the APK to the DownloadManager. */
    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        // Editing the seed JSON in place changes what the server reports for the app: version 2
        // and a download link on the same server.
        JSONObject app = ((JSONObject) field(field(server, "db"), "seed")).getJSONObject("app");
        String link = server.baseUrl() + "/img/solleza.apk";
        app.put("version", 2);
        app.put("downloadLink", link);
        Hawk.put("HAWK_KEY_TODAY_RECOMMEND_TIME_RECORD", System.currentTimeMillis()); // today's popup seen
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update dialog is a DialogPlus overlay, found through its tv_ok view once the check
        // answers.
        waitUntil(() -> dialogView(main, R.id.tv_ok) != null);
        dialogView(main, R.id.tv_ok).performClick();
        // The first request recorded by the DownloadManager shadow must carry the server link and
        // a destination ending in download/solleza.apk.
        DownloadManager.Request request = shadowOf(main.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(link, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/download/solleza.apk"));
    }

    /** Location not yet granted: the start asks for it, asks again from the refusal's dialog, and a grant opens the tabs. */
    @Test
    public void missingPermissionIsAskedForThenTheTabsOpen() {
        // Denying the permission makes MainActivity request it during setup.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        // The answer array matches the requested array in length, with every entry denied, and is
        // returned under the same request code.
        int[] answers = new int[asked.length];
        Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(1000, asked, answers);
        // The refusal dialog's positive button asks again for exactly the same permissions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(asked, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        Arrays.fill(answers, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(1000, asked, answers);
        // After the grant the tabs respond: layout_2 selects page index 1 of the ViewPager.
        main.findViewById(R.id.layout_2).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_main_container)).getCurrentItem());
    }

    /** The update rule: 1 offers an update, 2 forces it (below the supported version), 0 none; no link, no answer. */
    @Test
    public void updateStatusFollowsLatestAndSupportedVersions() {
        // (1,1) gives 0, so the build under test counts as up to date at version 1; (2,1) offers
        // version 2; (3,2) raises the minimum above it, which forces the update; an empty url
        // produces no callback at all.
        assertEquals("[1]", status(2, 1, "http://x/a.apk"));
        assertEquals("[0]", status(1, 1, "http://x/a.apk"));
        assertEquals("[2]", status(3, 2, "http://x/a.apk"));
        assertEquals("[]", status(2, 1, ""));
    }

    private static String status(int latest, int min, String url) {
        // Collects every status the callback reports, so the string is "[]" when checkUpdate never
        // calls back and "[1]" for a single offer.
        List<Integer> results = new ArrayList<>();
        new AppUpdater.Builder(RuntimeEnvironment.getApplication()).setUrl(url).setLatestVersion(latest).setMinVersion(min)
                .setCallback((status, updater) -> results.add(status)).build().checkUpdate();
        return results.toString();
    }

    private static Intent afterSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // peekNextStartedActivity lets the wait check without using up the intent;
        // getNextStartedActivity then takes it off the queue.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** A view of the DialogPlus on top of the activity's content, or null when none shows. */
    static View dialogView(Activity activity, int id) {
        // A DialogPlus adds its view as a further child of the content frame. With a single child
        // (just the layout) the result is null; otherwise the last child is searched for the id,
        // which can also return null.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildCount() < 2 ? null : content.getChildAt(content.getChildCount() - 1).findViewById(id);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared in the object's own class, not inherited
        // ones, and setAccessible allows private fields to be read.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

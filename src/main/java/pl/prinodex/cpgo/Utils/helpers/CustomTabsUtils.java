package pl.prinodex.cpgo.Utils.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.R;

public class CustomTabsUtils {

    private static final String TAG = "CustomTabsUtils";

    public static void openUrl(Activity activity, String url){

       // Default browser is checked first since includeDefaultBrowser is false and no extra
       // packages are given.
       String name  = findCustomTabsPackage(activity, null, false);

       if(!url.contains("http")){
            url = "http://" + url;
        }

       // Without a browser offering a custom tabs service, a plain VIEW intent is started instead.
       if(name != null && name.length() > 0) {

           CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
           builder.setToolbarColor(activity.getResources().getColor(R.color.cpgo_background_gray_dark));
           builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
           builder.setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right);
           CustomTabsIntent customTabsIntent = builder.build();
           customTabsIntent.launchUrl(activity, Uri.parse(url));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    /** Chrome Custom Tabs **/

    /**
     * Returns the package name of a bindable custom tabs service. If no such
     * service exists, returns null.
     *
     * @param context
     *         {@link Context} used to query {@link PackageManager}.
     * @param packages
     *         A list of acceptable package names. A {@code null} value is
     *         treated as an empty list.
     * @param includeDefaultBrowser
     *         Pass false to check the default browser first, before the list.
     */
    public static String findCustomTabsPackage(Context context, @Nullable List<String>
            packages, boolean includeDefaultBrowser) {
        PackageManager pm = context.getPackageManager();
        if (packages == null) packages = new ArrayList<>();

        // Get default VIEW intent handler.

        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        if (!includeDefaultBrowser) {
            ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
            if (defaultViewHandlerInfo != null) {
                String defaultViewHandlerPackageName = defaultViewHandlerInfo
                        .activityInfo
                        .packageName;

                // Default handler is put first so it wins over the listed packages when both
                // support custom tabs.
                List<String> packagesSupportingCustomTabs = new ArrayList<>(packages.size() + 1);
                packagesSupportingCustomTabs.add(defaultViewHandlerPackageName);

                packagesSupportingCustomTabs.addAll(packages);
                packages = packagesSupportingCustomTabs;
            }
        }

        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        for (String packageName : packages) {
            serviceIntent.setPackage(packageName);
            // First package with a custom tabs service is returned; duplicates are harmless since
            // the first match ends the loop.
            if (pm.resolveService(serviceIntent, 0) != null) return packageName;
        }
        return null;
    }
}

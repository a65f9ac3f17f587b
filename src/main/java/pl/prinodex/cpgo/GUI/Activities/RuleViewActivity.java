/*
 * Shows a Rule from the intent extra "rule_view_activity_param_rule" in a WebView. It loads the
 * rule's html source, or its txt source on a white background when no html source exists. The
 * title is set to the rule name in upper case. The close button finishes the activity, and the
 * latest created instance can be read through getInstance.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import pl.prinodex.cpgo.Media.Rule;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Network.NetworkStateListener;
import pl.prinodex.cpgo.Utils.AppUtils;

/**
 * Activity being a container for WebView used for displaying rules.
 */
public class RuleViewActivity extends SessionActivity implements NetworkStateListener {
    /**
     * Set in onCreate to the activity being created. Nothing in this class resets it.
     */
    private static RuleViewActivity instance;

    private static final int CLOSE_BUTTON_ID = R.id.rule_view_close_button;

    private static final int TITLE_TEXT_ID = R.id.rule_view_title_text;

    private static final int WEBVIEW_ID = R.id.rule_view_webview;

    private WebView webView;

    private TextView titleText;

    private ImageButton closeButton;

    private View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RuleViewActivity.this.finish();
        }
    };

    public static RuleViewActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so getInstance already returns this activity while the
        // base session checks run.
        instance = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_rule_view);

        // initViews must come before setCloseListener because it assigns closeButton.
        initViews();

        setCloseListener();

        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        closeButton.setOnClickListener(closeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pl.prinodex.cpgo.Utils.Network.NetworkUtils.unregisterListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        pl.prinodex.cpgo.Utils.Network.NetworkUtils.registerListener(this);
    }

    private void initViews() {
        Rule rule = (Rule) getIntent().getSerializableExtra("rule_view_activity_param_rule");

        titleText = (TextView) findViewById(TITLE_TEXT_ID);
        closeButton = (ImageButton) findViewById(CLOSE_BUTTON_ID);
        webView = (WebView) findViewById(WEBVIEW_ID);

        // A plain WebViewClient keeps links that are followed inside the WebView instead of
        // passing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        // Without a rule the WebView loads nothing and the title keeps its layout text.
        if (rule != null) {
            String url = rule.getSourceUrl("html");
            String txtUrl = rule.getSourceUrl("txt");

            // The html source wins. The txt fallback gets a white background, since plain text has
            // no page styling.
            if (url != null) {
                webView.loadUrl(url);
            } else {
                webView.setBackgroundColor(getResources().getColor(R.color.white));
                webView.loadUrl(txtUrl);
            }

            // toUpperCase uses the device's default locale.
            titleText.setText(rule.getName().toUpperCase());
        }
    }

    private void setCloseListener() {
        closeButton.setOnClickListener(closeListener);
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        AppUtils.showNoInternetState(this,isConnected);

    }
}

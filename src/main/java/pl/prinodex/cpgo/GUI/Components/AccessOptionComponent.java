/*
 * A panel that presents one access or payment option: a row of platform icons, a message and an
 * action button or loading view, with a divider above the row. setAccessInfo stores its inputs and
 * works out three column weights from the device class, the orientation and which inputs are null.
 * It then calls rebuildLayout, which removes all children and builds the views again from those
 * fields. Offer and payment options are only held for callers through setPaymentData and
 * getBoundPaymentData. Click listeners must be set after a rebuild, because each rebuild makes a
 * new button and setOnClickListener wraps only the current one.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.util.Pair;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import pl.prinodex.cpgo.Media.Payments.Offer;
import pl.prinodex.cpgo.Media.Payments.PaymentOption;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ButtonIconUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public class AccessOptionComponent extends LinearLayout {

    List<String> platforms;
    CharSequence messageText;
    String actionText;
    int accessType;
    private TextView clickableTextView;
    /**
     * These are the relative widths of the platform, message and button columns. The row's weight
     * sum is their total, so only their ratios matter.
     */
    float platformWeight = 0, messageWeight = 0, buttonWeight = 0;
    private Offer offer;
    private List<PaymentOption> paymentOptions;
    private Button actionButton;

    private boolean loading = false;
    /**
     * This is the view passed to outside click listeners. It is set to this component, not to the
     * inner button, and nothing here reassigns it.
     */
    private View clickTarget = this;

    public AccessOptionComponent(Context context) {
        super(context);
    }

    public AccessOptionComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessOptionComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Draws view based on input data.
     *
     * Providing null as some of components will cause it to not to be displayed.
     *
     * @param infoMsg message displayed in the component. If null, then the message column won't be displayed
     * @param actionMsg content of the action button. If null, then the button won't be displayed
     * @param platforms platforms that information concerns. If null, then no platform icons are displayed.
     * @param accessType informs which type of action the action button is representing.
     * @param loading if true, a loading indicator is shown instead of the action button
     */
    public void setAccessInfo(CharSequence infoMsg, String actionMsg, List<String> platforms, int accessType, boolean loading) {
        this.loading = loading;
        this.actionText = actionMsg;
        this.messageText = infoMsg;
        this.accessType = accessType;
        this.platforms = platforms;
        // Weights are reset first, so each call computes them from zero (for example before the
        // messageWeight += 4 step).
        platformWeight = 0;
        messageWeight = 0;
        buttonWeight = 0;
        // On tablets the button starts at 3. With a message and platforms, the platforms get 2 on
        // extra-large tablets and 3 otherwise. With a message but no platforms, the message gets 8
        // in landscape or 2, and tablets that are not extra-large widen the button to 4. In both
        // message cases the message then gains 5 in landscape or 4 in portrait. For example, a
        // landscape tablet with no platforms gives 0/13/4.
        if (ScreenUtils.isTablet()) {
            buttonWeight = 3;
            if (infoMsg != null) {
                if (platforms != null) {
                    platformWeight = ScreenUtils.isXLargeTablet() ? 2 : 3;
                } else {
                    messageWeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 8 : 2;
                    if (!ScreenUtils.isXLargeTablet()) {
                        buttonWeight += 1;
                    }
                }
                if (ScreenUtils.isLandscape()) {
                    messageWeight += 5;
                } else {
                    messageWeight += 4;
                }
            } else {
                platformWeight = 7;
            }
        } else {
            // On phones the message gets 6, plus 4 for platforms when present; with no message the
            // platforms alone get 10. The button weight stays 0 because on phones the action view
            // sits below the row.
            if (infoMsg != null) {
                if (platforms != null) {
                    platformWeight = 4;
                }
                messageWeight = 6;
            } else {
                platformWeight = 10;
            }
        }

        // With only a message (no platforms, access type -1 and no action), the message takes the
        // whole row at 10. Otherwise a missing action gives its weight to the message; for
        // example, portrait tablet weights 3/4/3 become 3/7/0.
        if (platforms == null && accessType == -1 && actionMsg == null) {
            platformWeight = 0;
            messageWeight = 10;
            buttonWeight = 0;

        } else if (actionMsg == null) {
            messageWeight += buttonWeight;
            buttonWeight = 0;
        }

        rebuildLayout();
    }

    /**
     * Draws view based on input data, without the loading indicator.
     *
     * Providing null as some of components will cause it to not to be displayed.
     *
     * @param infoMsg message displayed in the component. If null, then the message column won't be displayed
     * @param actionMsg content of the action button. If null, then the button won't be displayed
     * @param platforms platforms that information concerns. If null, then no platform icons are displayed.
     * @param accessType informs which type of action the action button is representing.
     */
    public void setAccessInfo(CharSequence infoMsg, String actionMsg, List<String> platforms, int accessType) {
        // Same as the five-argument form with loading set to false.
        this.setAccessInfo(infoMsg, actionMsg, platforms, accessType, false);
    }

    public void setPaymentData(Offer offer, List<PaymentOption> options) {
        this.offer = offer;
        this.paymentOptions = options;
    }

    /**
     * Either part of the pair can be null if setPaymentData was never called.
     */
    public Pair<Offer, List<PaymentOption>> getBoundPaymentData() {
        return new Pair<>(offer, paymentOptions);
    }

    public String getMessageText() {
        return messageText.toString();
    }

    /**
     * Builds a catalogue message from the offers joined by commas, with a check-offer button and
     * the stb icon. A drawable id is passed as the access type, and ButtonIconUtils receives it
     * during the rebuild.
     */
    public void setCatalogueInfo(List<String> userOffers) {
        String joinedString = TextSpanUtils.joinWithComma(userOffers);
        setAccessInfo(String.format(getContext().getString(R.string.catalog_text), joinedString),
                getContext().getString(R.string.check_offer), Arrays.asList("stb"), R.drawable.selector_icon_buy);
    }

    /**
     * Applies updated values to component
     */
    public void rebuildLayout() {

        // Removing every child first lets rebuildLayout run again without duplicating views.
        removeAllViews();
        setOrientation(LinearLayout.VERTICAL);

        LinearLayout infoRow = new LinearLayout(getContext());

        // component default layout
        LayoutParams infoRowLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        infoRowLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.margin_large);
        if (ScreenUtils.isTablet()) {
            infoRowLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.margin_large);
            infoRowLayoutParams.rightMargin = (int) getResources().getDimension(R.dimen.margin_large);
        }

        infoRow.setLayoutParams(infoRowLayoutParams);
        infoRow.setOrientation(LinearLayout.HORIZONTAL);
        infoRow.setWeightSum(platformWeight + messageWeight + buttonWeight);

        // platforms column
        LinearLayout platformsContainer = new LinearLayout(getContext());
        // The platforms column is always added, even with no icons. Its width is 0 plus its
        // weight, so a weight of 0 collapses it.
        platformsContainer.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, platformWeight));
        platformsContainer.setOrientation(LinearLayout.HORIZONTAL);
        if (platforms != null) {
            // A mobile entry implies tablet, and the tablet entry is added to the stored list in
            // place, so the caller's list changes too.
            if (platforms.contains("mobile") && !platforms.contains("tablet")) {
                platforms.add("tablet");
            }
            addPlatformIcons(platformsContainer);
        }
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        infoRow.addView(platformsContainer);

        // message column
        if (messageText != null) {
            TextView message = new TextView(getContext());
            LinearLayout.LayoutParams message_params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, messageWeight);
            message_params.leftMargin = ScreenUtils.dpToPx(4);
            message_params.rightMargin = getContext().getResources().getDimensionPixelSize((ScreenUtils.isTablet() ? R.dimen.margin_xlarge : R.dimen.margin_small));
            message.setText(messageText);
            if (ScreenUtils.isTablet()) {
                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_14));
            } else {
                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_small));
            }
            message.setLayoutParams(message_params);
            message.setTextColor(Color.WHITE);
            message.setMovementMethod(LinkMovementMethod.getInstance());
            infoRow.addView(message);
            clickableTextView = message;
        }

        View divider = new View(getContext());
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(1));
        dividerLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.margin_xlarge);
        divider.setLayoutParams(dividerLayoutParams);
        divider.setBackgroundColor(getResources().getColor(R.color.cpgo_divider_gray));
        // The divider is added to this vertical layout before the row, so it is drawn above the
        // row.
        this.addView(divider);

        View actionViewObject;

        // button column
        if (!loading) {
            actionButton = new Button(getContext());
            actionButton.setText(actionText);
            actionButton.setBackgroundResource(R.drawable.cpgo_orange_button);
            actionButton.setTextAppearance(getContext(), R.style.CPGOOrangeButtonLowerCase);
            actionButton.setAllCaps(false);
            ButtonIconUtils.setButtonIcon(getContext(), actionButton, accessType, 10);
            ButtonIconUtils.setIconPadding(actionButton, 25);

            actionViewObject = actionButton;
        } else {
            actionViewObject = new PaymentLoading(getContext());
        }

        LayoutParams actionLayoutParams;

        // Tablets put the action view inside the row as a weighted column. Phones place it under
        // the row, full width, or centred at its own size while loading.
        if (ScreenUtils.isTablet()) {
            actionLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, buttonWeight);
            actionViewObject.setLayoutParams(actionLayoutParams);
            infoRow.addView(actionViewObject);
            this.addView(infoRow);
        } else {
            if (loading && !ScreenUtils.isTablet()) {
                actionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                actionLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            } else {
                actionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            // The gap above the phone action view is smaller when the platform column has no
            // weight.
            actionLayoutParams.topMargin = platformWeight == 0 ? (int) getResources().getDimension(R.dimen.margin_normal) : (int) getResources().getDimension(R.dimen.margin_xlarge);
            actionViewObject.setLayoutParams(actionLayoutParams);
            this.addView(infoRow);
            this.addView(actionViewObject);
        }


        // Without action text the action view is set to GONE, and this also applies to the loading
        // view.
        if (actionText == null) {
            actionViewObject.setVisibility(View.GONE);
        }

        // For the activation label only, once layout has run the button checks its line count, and
        // if the text wraps it switches to the multiline text. The listener then removes itself,
        // so the check runs once; the older removal call covers API levels below 16.
        if (!loading && actionText != null && actionText.equals(getContext().getString(R.string.payments_otg_activate))) {
            actionButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (actionButton.getLineCount() > 1) {
                        actionButton.setText(getContext().getString(R.string.payments_otg_activate_multiline));
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        //noinspection deprecation
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

    }

    /**
     * Returns null until a rebuild has shown a message.
     */
    public TextView getClickableTextView() {
        return clickableTextView;
    }

    /**
     * Outside listeners receive clickTarget, this component, instead of the button. If no button
     * exists yet, nothing is attached, so call this after rebuildLayout.
     */
    @Override
    public void setOnClickListener(final View.OnClickListener onClick) {
        if (actionButton != null) {
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClick.onClick(clickTarget);
                }
            });
        }
    }

    /**
     * Inserts every platform logo in specified layout
     */
    private void addPlatformIcons(LinearLayout platform_container) {
        // Icons are added in list order, each with a 5 dp right margin. Names other than stb,
        // mobile, tablet and pc get no icon.
        for (String platform : platforms) {
            int platformLogo = 0;

            switch (platform) {
                case "stb":
                    platformLogo = R.drawable.platforms_info_stb;
                    break;
                case "mobile":
                    platformLogo = R.drawable.platforms_info_tel;
                    break;
                case "tablet":
                    platformLogo = R.drawable.platforms_info_tab;
                    break;
                case "pc":
                    platformLogo = R.drawable.platforms_info_pc;
                    break;
            }

            if (platformLogo != 0) {
                ImageView platformImage = new ImageView(getContext());
                platformImage.setBackgroundResource(platformLogo);
                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                imageLayoutParams.rightMargin = ScreenUtils.dpToPx(5);
                platformImage.setLayoutParams(imageLayoutParams);
                platform_container.addView(platformImage);
            }
        }
    }


}

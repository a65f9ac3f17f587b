/*
 * Static helpers that build Android styled text and format or parse display strings. The styled
 * text covers age and TRWA icons, bold ranges, colored "more"/"less" labels, clickable ranges and
 * links. The strings cover resolutions, prices in hundredths, phone numbers, access durations and
 * Polish-style list joins. The three nested ClickableSpan subclasses supply click handling and
 * colors for buildDualCallbackText, buildCallbackText and createLinkSpan. Many methods are
 * synchronized static, so they lock the class object and run one at a time, although the only
 * static field is a constant. Prices travel as hundredths: formatPrice divides by 100 and
 * parsePriceFromText multiplies back by 100.
 */
package pl.prinodex.cpgo.Utils.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.View;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.Platforms;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;

public class TextSpanUtils {
    /**
     * Log tag passed to AppLog.info by parseResolution and by LinkSpan's phone fallback.
     */
    private static final String TAG = "TextUtils";

    public static boolean isEmail(CharSequence target) {
        // Null or an empty String returns false before any matching. Otherwise the whole input
        // must match Android's EMAIL_ADDRESS pattern, because matches() rejects partial hits.
        if (target == null || target.equals("")) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    /**
     * @param word text to check
     * @return true, if word is numeric
     */
    public static boolean isNumeric(String word) {
        try {
            // Anything Double.parseDouble accepts counts as numeric, including surrounding
            // whitespace, exponents such as "1e3", "NaN" and "Infinity". A null word throws
            // NullPointerException, which this catch does not handle.
            Double.parseDouble(word);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
    /**
     * Create SpannableString with icon.
     * @param title string that SpannableString will contain
     * @param height title font height (icon size is 1.5 times this value)
     * @param age age rating selecting the icon
     * @return SpannableString with age icon appended
     */
    public synchronized static SpannableString createAgeSpan(String title, float height, int age, Context context) {
        SpannableString ss;
        try {
            Drawable d = null;
            // Only ages 0, 7, 12, 16 and 18 have an icon. Any other value returns the bare title
            // with no padding.
            switch(age){
                case 0:
                    d = context.getResources().getDrawable(R.drawable.age_bo);
                    break;
                case 7:
                    d = context.getResources().getDrawable(R.drawable.age_7);
                    break;
                case 12:
                    d = context.getResources().getDrawable(R.drawable.age_12);
                    break;
                case 16:
                    d = context.getResources().getDrawable(R.drawable.age_16);
                    break;
                case 18:
                    d = context.getResources().getDrawable(R.drawable.age_18);
                    break;
                default:
                    return new SpannableString(title);
            }
            // The three spaces give the icon a slot. The span covers only the middle space
            // (length-2 to length-1), so the icon sits one space after the title with a space
            // after it. Example: "Film" becomes "Film   ", length 7, with the icon on index 5.
            String newTitle = "" + title +"   ";
            ss = new SpannableString(newTitle);
            // The icon is a square 1.5 times the font height, truncated to int. A height of 20
            // gives a 30×30 icon.
            int widthHeight = (int)(height * 1.5);
            d.setBounds(0, 0, widthHeight, widthHeight);
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            ss.setSpan(span, ss.length() - 2, ss.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return ss;
        } catch (Exception e) {
            String newTitle = "" + title;
            return new SpannableString(newTitle);
        }
    }

    /**
     * Create SpannableString with TRWA icon.
     * @param title string that SpannableString will contain
     * @param multiplier multiplier for scaling icon (scale = icon.width * multiplier, scale = icon.height * multiplier)
     * @return SpannableString with TRWA icon appended
     */
    public synchronized static SpannableString createTrwaSpan(String title, double multiplier) {
        SpannableString ss;
        try {
            // Takes resources from the MainActivity singleton instead of a passed Context, so a
            // null instance ends in the catch and returns the bare title.
            Drawable d = MainActivity.getInstance().getResources().getDrawable(R.drawable.trwa_ico);
            String newTitle = "" + title +"   ";
            ss = new SpannableString(newTitle);
            // Scales the drawable's own size. An intrinsic 40×20 drawable with multiplier 0.5 gets
            // bounds 20×10.
            int width = (int)(d.getIntrinsicWidth() * multiplier);
            int height = (int)(d.getIntrinsicHeight() * multiplier);
            d.setBounds(0, 0, width, height);
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            ss.setSpan(span, ss.length() - 2, ss.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return ss;
        } catch (Exception e) {
            String newTitle = "" + title;
            return new SpannableString(newTitle);
        }
    }

    public synchronized static SpannableString makeBold (String str) {
        // Bolds the whole string. A null str throws here on str.length() before createBoldSpan's
        // null check can run.
        return createBoldSpan(str, 0, str.length());
    }
    /**
     * Create SpannableString with bold text
     * @param title string that SpannableString will contain
     * @param startIndex starting index of bolded text
     * @param endIndex ending index of bolded text
     * @return SpannableString with bolded part of text
     */

    public synchronized static SpannableString createBoldSpan(String title, int startIndex, int endIndex) {
        SpannableString ss = null;
        // A null title yields null, not an empty span.
        if(title==null) return ss;
        try {
            ss = new SpannableString(title);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            // Out-of-range or reversed indices make setSpan throw. The catch then returns the text
            // unstyled.
            ss.setSpan(boldSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        } catch (Exception e) {
            String newTitle = "" + title;
            return new SpannableString(newTitle);
        }
    }

    public static int[] parseResolution(String resolution){
        int width = 0;
        int height = 0;
        if(resolution!=null){
            // The split is case-sensitive and needs exactly two parts. "1920x1080" gives {1920,
            // 1080}, while "1920X1080" or "1x2x3" give {0, 0}.
            String string[] = resolution.split("x");
            if( string != null && string.length == 2 ){
                try{
                    // Width is assigned before height is parsed, so "1920xabc" logs and returns
                    // {1920, 0}.
                    width = Integer.parseInt(string[0]);
                    height = Integer.parseInt(string[1]);
                }
                catch (NumberFormatException e){
                    AppLog.info(TAG, "Format exception for string: " + resolution);
                }
            }
        }
        int[] resolutionDim = { width, height};
        return resolutionDim;
    }

    public static CharSequence createMoreSpan(String title,Context context) {

        // A null context returns null rather than the plain title.
        if(context != null) {
            String more_string = context.getString(R.string.more);
            SpannableString moreString = new SpannableString(more_string);
            int startIndex = 0;
            int endIndex = more_string.length();
            moreString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.cpgo_highlight_orange)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Only the "more" label is colored. The title stays unstyled and one space separates
            // the two.
            return TextUtils.concat(new SpannableString(title), " ", moreString);
        }
        return null;
    }


    public static CharSequence createLessSpan(String title,Context context) {
            // Unlike createMoreSpan there is no null check, so a null context throws here.
            String less_string = context.getString(R.string.less);
            SpannableString lessString = new SpannableString(less_string);
            int startIndex = 0;
            int endIndex = less_string.length();
            lessString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.cpgo_highlight_orange)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return TextUtils.concat(new SpannableString(title), " ", lessString);
    }

    public synchronized static SpannableString createClickableSpan(String channelString, ClickableSpan clickableSpan, int startIndex, int endIndex) {

        if( channelString == null || channelString.length() == 0 ){
            return null;
        }

        // The start is clamped to 0 and the end to the string length. Clamping does not reorder
        // them, so a start past the end still reaches setSpan, which throws without a catch here.
        startIndex = startIndex < 0 ? 0 : startIndex;
        endIndex = endIndex > channelString.length() ? channelString.length() : endIndex;

        if(ScreenUtils.isTablet()) {

            // On tablets the clickable range is widened by three characters and clamped again. In
            // "Channel" (length 7), an end of 4 becomes 7, and an end of 6 becomes 9 and is
            // clamped back to 7.
            endIndex += 3;
            endIndex = endIndex > channelString.length() ? channelString.length() : endIndex;

        }
        SpannableString span = new SpannableString(channelString);
        span.setSpan(clickableSpan , startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    public synchronized static String formatResolution(int width, int height) {
        // Produces the "WIDTHxHEIGHT" form that parseResolution reads back. 1920 and 1080 give
        // "1920x1080".
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(width));
        sb.append("x");
        sb.append(Integer.toString(height));
        return sb.toString();
    }

    public static String removeTitlePrefix (String title, String prefix) {
        if(prefix == null || prefix.equals("") || title == null) {
            return title;
        }
        try {
            String lowerTitle = title.toLowerCase();
            String lowerPrefix = prefix.toLowerCase();
            // Drops one trailing space from the prefix so the test below can add its own " - ".
            // "News " becomes "news".
            if (lowerPrefix.substring(lowerPrefix.length() - 1).equals(" ")) {
                lowerPrefix = lowerPrefix.substring(0, lowerPrefix.length() - 1);
            }
            // The match is case-insensitive because both sides are lowercased, but the cut below
            // is applied to the original title.
            if (lowerTitle.indexOf(lowerPrefix + " - ") == -1) { // if there is no prefix in title, return original title
                return title;
            }
            // Cuts after the first " - " in the title. "News - Evening" with prefix "News" gives
            // index 4+3=7 and returns "Evening".
            int titleIndex = lowerTitle.indexOf(" - ") + 3;
            // When nothing follows the separator, as in "News - " (length 7, index 7), the title
            // is returned unchanged.
            if( title.length() > titleIndex ){
                title = title.substring(titleIndex);
            }
            return title;
        } catch (Exception e) {
            return title;
        }
    }



    public synchronized static boolean isMostlyShortCodes(String[] requiredSystems, boolean allowDashSigns) {

        if( requiredSystems == null || requiredSystems.length == 0 ){
            return false;
        }
        // Null entries are skipped when counting but still count toward the total.
        int totalSystems = requiredSystems.length;
        int countOfShortCodes = 0;
        for (String system : requiredSystems) {

            if(system == null ){
                continue;
            }

            if( system.length() == 1 ){
                countOfShortCodes++;
            }
            else if( allowDashSigns && system.length() == 3 && system.contains("-")){ // special exception for cases like "T-M"

                countOfShortCodes++;
            }
        }
        // Integer division sets the bar. Five systems need 2 short codes, and a single-element
        // array needs 0, so it returns true whatever its content.
        return countOfShortCodes >= (totalSystems / 2 );
    }

    public synchronized static String formatPrice(double price ){
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        // The "0.00" pattern forces one integer digit and exactly two decimals with no grouping. 5
        // becomes "0,05" and 123456 becomes "1234,56".
        DecimalFormat decimalFormat = new DecimalFormat("0.00",symbols);
        return decimalFormat.format((double) price / 100.0);
    }

    public synchronized static String[] formatPriceParts(double price ){
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        DecimalFormat decimalFormat = new DecimalFormat("0.00",symbols);
        String price_string = decimalFormat.format((double) price / 100.0);
        // Splits at the forced comma into whole and fractional parts. 1999 gives ["19", "99"].
        return price_string.split(",");
    }



    public synchronized static String formatPhoneNumber (String number) {
        String formated_number = "";
        if (number != null) {
            // Needs at least 11 characters and groups them as 2+3+3+3 after a plus sign.
            // "48123456789" gives "+48 123 456 789". Shorter input throws, extra characters are
            // dropped and null gives "".
            formated_number = String.format("+%s %s %s %s", number.substring(0, 2), number.substring(2, 5), number.substring(5, 8), number.substring(8, 11));
        }
        return formated_number;
    }

    public synchronized static String formatAccessHours (Context context ,int purchaseTime) {
        // purchaseTime is in seconds, and this double holds the exact hours despite its name. The
        // int below holds whole hours.
        double purchaseDays = (double)((double)purchaseTime / (double)3600);
        int purchaseHours = purchaseTime / 3600;

        // Rounds half up to whole hours. 5400 s is 1.5 h, which becomes 2.
        if (purchaseDays - purchaseHours >= 0.5)
            purchaseHours ++;
        // Above 48 rounded hours the result switches to days, rounded half up again from the exact
        // value. 180000 s is 50 h, 50/24 = 2.08, so the result is 2 days. Exactly 48 h stays in
        // hours.
        if(purchaseHours > 48) {
            double days = purchaseDays / 24.0;
            int dPart = purchaseHours / 24;

            if(days - dPart >= 0.5)
                dPart++;

            StringBuilder days_string = new StringBuilder();
            days_string.append(Integer.toString(dPart));
            days_string.append(" ");
            days_string.append(context.getString(R.string.payments_access_for_days));
            return days_string.toString();
        }
        else {
            // Exactly one hour uses the singular string.
            if(purchaseHours == 1) {
                StringBuilder hours_string = new StringBuilder();
                hours_string.append(Integer.toString(purchaseHours));
                hours_string.append(" ");
                hours_string.append(context.getString(R.string.payments_access_for_hour_1));
                return hours_string.toString();
            }
            // 2–4, and values above 20 ending in 2–4 (22–24, 32–34, 42–44), use the second form.
            // Everything else, such as 0, 5–21 (including 12–14) and 25–31, uses the third.
            if((purchaseHours >= 2 && purchaseHours <= 4) ||
                    ((purchaseHours > 20) && ( purchaseHours % 10 >= 2 ) && ( purchaseHours % 10 <= 4 ))) {
                StringBuilder hours_string = new StringBuilder();
                hours_string.append(Integer.toString(purchaseHours));
                hours_string.append(" ");
                hours_string.append(context.getString(R.string.payments_access_for_hour_2));
                return hours_string.toString();

            }
            else {
                StringBuilder hours_string = new StringBuilder();
                hours_string.append(Integer.toString(purchaseHours));
                hours_string.append(" ");
                hours_string.append(context.getString(R.string.payments_access_for_hour_3));
                return hours_string.toString();
            }
        }
    }

    public synchronized static Integer parseIntOrNull(String value){
        try{
            // Null, blank, non-numeric and out-of-range input such as "2147483648" all give null
            // instead of throwing.
            return Integer.parseInt(value);
        }
        catch (Exception e){
            return null;
        }
    }


    public synchronized static String capitalizeFirst(String input) {
        // Lowercases the rest, so "hELLO" becomes "Hello". Empty or null input gives null, whereas
        // capitalize returns "" for empty.
        if(input != null && input.length() > 0) {
            String capitalizeString = input.toLowerCase();
            String first = capitalizeString.substring(0, 1);
            String afterFirst = capitalizeString.substring(1);
            return first.toUpperCase() + afterFirst;
        }
        return null;
    }

    /**
     * Join list of strings with comma. List of Alpha,Beta,Gamma becomes "Alpha, Beta, Gamma"
     * @param items list of strings to join
     * @return joint string list
     */
    public synchronized static String joinWithComma(List<String> items) {
        String output = "";
        if(items != null) {
            // Each item is followed by ", " except the last. Null or empty lists give "", and a
            // null element appends "null" through string concatenation.
            for (int i = 0; i < items.size(); i++) {
                output += items.get(i);
                if (i < items.size() - 1) {
                    output += ", ";
                }
            }
        }
        return output;
    }

    /**
     * Join list of strings with ", " and with "i" between last two item. List of Alpha,Beta,Gamma becomes "Alpha, Beta i Gamma"
     * @param items list of strings to join
     * @return joint string list
     */
    public synchronized static String joinWithAnd(List<String> items) {
        String output = "";
        if(items != null) {
            for (int i = 0; i < items.size(); i++) {
                output += items.get(i);
                // The second-to-last item gets " i " and earlier items get ", ". For [A, B, C],
                // i=0 adds ", ", i=1 adds " i ", giving "A, B i C". One item gives just "A".
                if( i == ( items.size() - 2 ) ){
                    output += " i ";
                }
                else if( i < ( items.size() - 2 ) ) {
                    output += ", ";
                }
            }
        }
        return output;
    }


    public synchronized static String formatPriceWithCurrency(Context context, double price) {

        StringBuilder price_builder = new StringBuilder();
        // The price is in hundredths: 1999 gives "19,99" followed by a space and the currency
        // string.
        price_builder.append(formatPrice(price));
        price_builder.append(" ");
        price_builder.append(context.getString(R.string.payments_zl));
        return price_builder.toString();
    }


    public synchronized static double parsePriceFromText(Context context, String price_with_currency) {


        // The prefix and suffix are removed by length only; their text is never checked. Input
        // shorter than both together throws StringIndexOutOfBoundsException, and a non-number
        // middle throws NumberFormatException. Neither is caught.
        String prefix = context.getString(R.string.payments_buy) + " ";
        String suffix = " " +  context.getString(R.string.payments_zl);
        String price_string = price_with_currency.substring(prefix.length(), price_with_currency.length() - suffix.length());
        price_string = price_string.replace(',','.');
        // Converts back to hundredths as an unrounded double product, the inverse of formatPrice's
        // division.
        return (Double.valueOf(price_string)) * 100.0;
    }


    public synchronized static SpannedString buildDualCallbackText (Context context, CallbackSpan.OnClickCallback onClickCallback, OptionalCallbackSpan.OnSpanClickListener optionalClickListener, String text1, String text2) {
        SpannableString callbackSpanText1 = new SpannableString(text1);
        SpannableString callbackSpanText2 = new SpannableString(text2);

        // text1 is drawn white and calls onClickCallback directly, so that callback must not be
        // null. text2 is drawn orange and tolerates a null listener.
        callbackSpanText1.setSpan(new  CallbackSpan(context, onClickCallback), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        callbackSpanText2.setSpan(new  OptionalCallbackSpan(context, optionalClickListener), 0, text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // TextUtils.concat returns a SpannedString when any piece is Spanned. Both pieces here are
        // SpannableStrings, so the cast holds.
        return (SpannedString) TextUtils.concat(callbackSpanText1, " ", callbackSpanText2);
    }

    public synchronized static SpannedString buildCallbackText (Context context, OptionalCallbackSpan.OnSpanClickListener optionalClickListener, String textBefore, String textMain, String textAfter) {
        SpannableString callbackSpanTextBefore = new SpannableString(textBefore);
        // textMain is bolded and not clickable. Only textAfter gets the orange clickable span.
        SpannableString callbackSpanTextMain = makeBold(textMain);
        SpannableString callbackSpanTextAfter = new SpannableString(textAfter);

        callbackSpanTextAfter.setSpan(new  OptionalCallbackSpan(context, optionalClickListener), 0, textAfter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A space follows textBefore and textMain only when they are non-empty. "", "Main",
        // "After" gives "Main After". A non-empty main with an empty after leaves a trailing
        // space.
        return (SpannedString) TextUtils.concat(callbackSpanTextBefore, (callbackSpanTextBefore.length() > 0 )? " ":"", callbackSpanTextMain, (callbackSpanTextMain.length() > 0) ? " ":"", callbackSpanTextAfter);
    }

    public static SpannableString createLinkSpan(Context context, String textBefore, String textAfter, String link) {
        // The link text doubles as the target, and the type defaults to a plain web link.
        return createLinkSpan(context, textBefore, textAfter, link, link, LinkSpan.TYPE_WEB);
    }

    public static SpannableString createLinkSpan(Context context, String textBefore, String textAfter, String link, int type) {
        // The link text doubles as the target, with the caller choosing the type.
        return createLinkSpan(context, textBefore, textAfter, link, link, type);
    }

    public static SpannableString createLinkSpan(Context context, String textBefore, String textAfter, String linkText, String link) {
        // Shows linkText but opens link, as a plain web link.
        return createLinkSpan(context, textBefore, textAfter, linkText, link, LinkSpan.TYPE_WEB);
    }

    /**
     * The line is built as "textBefore linkText textAfter", and only linkText is clickable; link is
     * what gets opened.
     */
    public static SpannableString createLinkSpan(Context context, String textBefore, String textAfter, String linkText, final String link, int type) {

        StringBuilder textLineBuilder = new StringBuilder();

        textLineBuilder.append(textBefore);
        if(textBefore.length() > 0 ) {
            textLineBuilder.append(" ");
        }

        textLineBuilder.append(linkText);
        // This space is appended whether or not textAfter is empty, so an empty textAfter leaves a
        // trailing space outside the span.
        textLineBuilder.append(" ");
        textLineBuilder.append(textAfter);
        String textLine = textLineBuilder.toString();
        SpannableString spanText = new SpannableString(textLine);
        LinkSpan spanClickable = new LinkSpan(context, linkText, link, type);
        // Skips textBefore plus its separator space. For example, textBefore "Call" with linkText
        // "123" gives the range 5..8.
        int linkStartIndex = textBefore.length() > 0 ? textBefore.length() + 1 : 0;
        int linkEndIndex = linkStartIndex + linkText.length();
        spanText.setSpan(spanClickable, linkStartIndex, linkEndIndex , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    public static SpannableString appendTrwaBadge(String title) {
        // The badge is always the last four characters, so every span below uses the range
        // length-4 to length. "Film" becomes "Film TRWA" with 5..9 styled.
        String titleWithBadge = title + " TRWA";
        SpannableString spanTitle = new SpannableString(titleWithBadge);

        // White background for the last 4 characters (TRWA)
        spanTitle.setSpan(new BackgroundColorSpan(0xFFFFFFFF),
                          titleWithBadge.length() - 4, titleWithBadge.length(),
                          Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // Set new rendering property - font color
        spanTitle.setSpan(new ForegroundColorSpan(Color.BLACK),
                          titleWithBadge.length() - 4, titleWithBadge.length(),
                          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set new rendering property - font size
        spanTitle.setSpan(new RelativeSizeSpan(0.6f),
                          titleWithBadge.length() - 4, titleWithBadge.length(),
                          Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spanTitle;
    }

    public static String mapPlatformName(String name)  {
        // The cached Platforms object may be null. Each branch checks the whole chain before
        // returning the configured name.
        Platforms platforms = MediaDefCache.getInstance().getPlatforms();
        // A null name throws NullPointerException, as any switch on a String does. Unknown names
        // fall to default and are returned unchanged.
        switch (name) {
            case "tv" :
                if( platforms != null && platforms.tv != null && platforms.tv.name != null ){

                    return platforms.tv.name;
                }
                break;
            case "mobile" :
                if( platforms != null && platforms.mobile != null && platforms.mobile.name != null ){

                    return platforms.mobile.name;
                }
                break;
            case "pc" :
                if( platforms != null && platforms.pc != null && platforms.pc.name != null ){

                    return platforms.pc.name;
                }
                break;
            // "stb_cp" and "stb" share the same configured name.
            case "stb_cp" :
            case "stb" :
                if( platforms != null && platforms.stb != null && platforms.stb.name != null ){

                    return platforms.stb.name;
                }
                break;
            default:
                return name;
        }
        // known platform without a configured name
        return null;
    }

    public static String replaceChar(String string, char charToReplace, char replacementChar) {
        // Replaces every occurrence in a copied char array and keeps the length. A null string
        // throws.
        char[] buffer = string.toCharArray();

        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == charToReplace) {
                buffer[i] = replacementChar;
            }
        }

        return new String(buffer);
    }

    public static String removePolishDiacritics(String input) {
        char[] buffer = input.toCharArray();

        for (int i = 0; i < buffer.length; i++) {
            // Only lowercase Polish letters are mapped, one character for one. Uppercase forms
            // such as 'Ł' are not listed and pass through unchanged.
            switch (buffer[i]) {
                case 'ą':
                    buffer[i] = 'a';
                    break;
                case 'ć':
                    buffer[i] = 'c';
                    break;
                case 'ę':
                    buffer[i] = 'e';
                    break;
                case 'ł':
                    buffer[i] = 'l';
                    break;
                case 'ń':
                    buffer[i] = 'n';
                    break;
                case 'ó':
                    buffer[i] = 'o';
                    break;
                case 'ś':
                    buffer[i] = 's';
                    break;
                case 'ź':
                    buffer[i] = 'z';
                    break;
                case 'ż':
                    buffer[i] = 'z';
                    break;
            }
        }

        return new String(buffer);
    }

    public static String capitalize(String input) {
        if (input == null) {
            return null;
        }

        // Empty input returns "" and a single character is just uppercased.
        if (input.length() <= 1) {
            return input.toUpperCase();
        }

        // Lowercases everything after the first character. "fILM" becomes "Film".
        return input.substring(0, 1).toUpperCase() + input.substring(1).toLowerCase();
    }

    public static boolean isCategoryName(String input) {
        if (input == null) {
            return false;
        }

        // Exact, case-sensitive match against six uppercase labels, so "Film" returns false.
        return  input.equals("FILM") ||
                input.equals("WIEDZA") ||
                input.equals("NEWS") ||
                input.equals("ROZRYWKA") ||
                input.equals("DZIECI") ||
                input.equals("SPORT");
    }

    public static String joinFilterNames(ArrayList<Filter> filters) {
        // Null or empty input returns null, not "".
        if (filters == null || filters.isEmpty()) {
            return null;
        }

        StringBuilder result = new StringBuilder();

        // Add first item.
        if (filters.get(0) != null && filters.get(0).name != null) {
            // Only the first name is capitalized. Later names are lowercased to read as one
            // phrase.
            result.append(TextSpanUtils.capitalize(filters.get(0).name));
        }

        // Two filters join with " i ". For more, the middle ones join with ", " and the last with
        // " i ": ACTION, Drama, COMEDY gives "Action, drama i comedy". A single filter yields just
        // its name.
        if (filters.size() == 2) {
            // Add the second item.
            if (filters.get(1) != null && filters.get(1).name != null) {
                result.append(" i " + filters.get(1).name.toLowerCase());
            }
        } else if (filters.size() > 2) {
            // Add middle items if there are any.
            for (int i = 1; i < filters.size() - 1; i++) {
                if (filters.get(i) != null && filters.get(i).name != null) {
                    result.append(", " + filters.get(i).name.toLowerCase());
                }
            }

            // Add the last item.
            if (filters.get(filters.size() - 1) != null && filters.get(filters.size() - 1).name != null) {
                result.append(" i " + filters.get(filters.size() - 1).name.toLowerCase());
            }
        }

        return result.toString();
    }

    /**
     * Clickable span that always forwards clicks to its callback and draws white without an
     * underline. onClick does no null check, so a null callback throws when tapped.
     */
    static public class CallbackSpan extends ClickableSpan {

        public interface OnClickCallback {
            void handleClick(View view);
        }

        private Context context;
        private OnClickCallback callback;

        public CallbackSpan(Context context, OnClickCallback onClickCallback) {
            this.context = context;
            callback = onClickCallback;
        }

        @Override
        public void onClick(View view) {
            callback.handleClick(view);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setUnderlineText(false);
            tp.setColor(context.getResources().getColor(R.color.white));
        }
    }

    /**
     * Clickable span drawn orange without an underline. Its listener may be null, in which case
     * taps do nothing.
     */
    static public class OptionalCallbackSpan extends ClickableSpan {

        public interface OnSpanClickListener {
            void handleClick(View view);
        }

        private Context context;
        private OnSpanClickListener listener;

        public OptionalCallbackSpan(Context context, OnSpanClickListener onClickListener) {
            this.context = context;
            listener = onClickListener;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.handleClick(view);
            }
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setUnderlineText(false);
            // set link-like color
            tp.setColor(context.getResources().getColor(R.color.cpgo_highlight_orange));
        }
    }

    static public class LinkSpan extends ClickableSpan {

        public static final int TYPE_WEB = 0;
        public static final int TYPE_WEB_SECONDARY = 1;
        public static final int TYPE_ACTIVITY = 2;
        public static final int TYPE_PHONE = 3;
        public static final int TYPE_PHONE_SECONDARY = 4;
        public static final int TYPE_ACTIVITY_SECONDARY = 5;

        Context context;
        String displayText, link;
        int type;

        public LinkSpan(Context context, String textToDisplay, int type) {
            // Uses the display text as the target.
            init(context, textToDisplay, textToDisplay, type);
        }

        public LinkSpan(Context context, String textToDisplay, String linkToClick, int type) {
            init(context, textToDisplay, linkToClick, type);
        }

        private void init(Context context, String textToDisplay, String linkToClick, int type) {
            link = linkToClick;
            displayText = textToDisplay;
            this.type = type;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            Intent intent;

            switch (type) {
                case TYPE_WEB_SECONDARY:
                case TYPE_WEB:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + link));
                    context.startActivity(intent);
                    break;
                case TYPE_ACTIVITY_SECONDARY:
                case TYPE_ACTIVITY:
                    // The context must be an Activity, or the cast throws ClassCastException.
                    CustomTabsUtils.openUrl((Activity)context, link);
                    break;
                case TYPE_PHONE_SECONDARY:
                case TYPE_PHONE:
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + link));
                    try {
                        context.startActivity(intent);
                    }
                    catch(Exception e){
                        // When no dialer handles the intent, the number is copied to the clipboard
                        // and a toast says so.
                        AppLog.info(TAG, "Cannot find any application to handle DIAL intent");
                        AppUtils.copyToClipboard(link);
                        ToastHelper.showShort(context.getString(R.string.settings_help_number_copied),(Activity)context);
                    }
                    break;
            }
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // Only the web and phone SECONDARY types are drawn white and underlined.
            // ACTIVITY_SECONDARY shares the primary orange, non-underlined look.
            if (type == TYPE_WEB_SECONDARY || type == TYPE_PHONE_SECONDARY) {
                tp.setUnderlineText(true);
                tp.setColor(context.getResources().getColor(R.color.white));
            }
            else {
                tp.setUnderlineText(false);
                tp.setColor(context.getResources().getColor(R.color.cpgo_highlight_orange));
            }
        }
    }


}

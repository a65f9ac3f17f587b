/*
 * Builds and launches feedback emails and turns WebView link taps into email or browser intents.
 * ErrorEmailListener, attached as a click listener, walks its RpcException down to the deepest
 * nested RpcException and writes login, error code, sub-code or detail, time and app version into
 * a body passed to sendEmail. The shared WebViewClient sends every URL through handleUrl, which
 * picks sendEmail for mailto links and openUrl for the rest. isReportable lets callers skip
 * reports for network failures.
 */
package pl.prinodex.cpgo.Utils.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.ConnectException;
import java.util.Random;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.Errors.RpcException;

public class FeedbackUtils
{

    private static final String TAG = "FeedbackUtils";
    private static final boolean DEBUG = false;

    /**
     * Because handleUrl always returns true, the WebView never loads a tapped link itself.
     */
    protected static WebViewClient webViewClient = new WebViewClient()
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return handleUrl(view, url);
        }
    };


    /**
     * Holds an RpcException and an optional fallback message; the message reaches the email body
     * only when no root error is found.
     */
    public static class ErrorEmailListener implements View.OnClickListener
    {
        protected RpcException error;
        protected String message;

        public ErrorEmailListener(RpcException error)
        {
            this.error = error;
        }

        public ErrorEmailListener(RpcException error, String message)
        {
            this.error = error;
            this.message = message;
        }

        /**
         * With rootOnly true, follows getOriginalException while it is another RpcException and
         * returns the last one found; e.g. A wrapping B wrapping an IOException returns B. A null
         * error gives null.
         */
        public RpcException getRootError(boolean rootOnly)
        {
            if (!rootOnly)
            {
                return error;
            } else
            {
                Exception currentException = this.error;
                while (currentException != null && currentException instanceof RpcException)
                {
                    if (((RpcException) currentException).getOriginalException() != null
                            && ((RpcException) currentException).getOriginalException() instanceof RpcException)
                        currentException = ((RpcException) currentException).getOriginalException();
                    else
                        break;
                }
                return (RpcException) currentException;
            }
        }

        public void setError(RpcException error)
        {
            this.error = error;
        }

        public String getMessage()
        {
            return this.message;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        @Override
        public void onClick(View v)
        {
            final Context context = v.getContext();

            // The subject ends with a random code between 1000 and 9999.
            String subject = context.getString(R.string.feedback_error_email_title) + randomCode();

            RpcException rootError = getRootError(true);

            StringBuilder builder = new StringBuilder(context.getString(R.string.feedback_error_email_text_id));
            builder.append(AuthManager.getInstance().getLogin()).append("\n");
            if (rootError != null)
            {
                builder.append(context.getString(R.string.feedback_error_email_text_error_code));
                builder.append(rootError.getUserErrorCode()).append("\n");
                // The sub-code takes precedence over the detail; if neither is set, only the error
                // code line is written.
                if (rootError.getSubCode() != null)
                {
                    builder.append(context.getString(R.string.feedback_error_email_text_message_id));
                    builder.append(rootError.getSubCode());
                } else if (rootError.getDetail() != null)
                {
                    builder.append(context.getString(R.string.feedback_error_email_text_message));
                    builder.append(rootError.getDetail());
                }
                builder.append("\n");
            } else if (this.getMessage() != null && this.getMessage().length() > 0)
            {
                // Reached only when there is no root error and the message is non-empty.
                builder.append(context.getString(R.string.feedback_error_email_text_message_id));
                builder.append(this.getMessage()).append("\n");
            }
            builder.append(context.getString(R.string.feedback_error_email_text_date));
            // The error's own formatted time is preferred; otherwise the current server time is
            // formatted as day.month.year hour:minute.
            if (rootError != null && rootError.getFormattedTime() != null)
            {
                builder.append(rootError.getFormattedTime());
            } else
            {
                builder.append(DateUtils.formatServerTime("dd.MM.yyyy HH:mm"));
            }
            builder.append("\n");
            builder.append(context.getString(R.string.feedback_error_email_text_app_version));
            // The version name is a fixed string; the versionCode from PackageManager is appended
            // in parentheses only when that lookup succeeds.
            builder.append("1.1.0");
            try
            {
                int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                builder.append(" (").append(version).append(")");
            } catch (Throwable t)
            {
                //DO NOTHING - APP VERSION NOT SUCCESSFULLY RETRIEVED
            }

            // The recipient comes from the feedback_error_email_address resource, and the chooser
            // title from feedback_email_chooser_title.
            sendEmail(v.getContext(), subject, builder.toString(), context.getString(R.string.feedback_email_chooser_title),
                    context.getString(R.string.feedback_error_email_address));
        }

        private String randomCode()
        {
            // nextInt(9000) gives 0 to 8999, so adding 1000 yields 1000 to 9999.
            return String.valueOf((new Random()).nextInt(9000) + 1000);
        }
    }


    public static WebViewClient getWebViewClient()
    {
        return webViewClient;
    }

    /**
     * Handles the url.
     *
     * @param view          the clicked WebView
     * @param url           the url to handle
     * @return true if url is handled.
     */
    public static boolean handleUrl(WebView view, String url)
    {
        try
        {
            if (url.contains("file://"))
                url = url.substring(7);

            if (url.contains("mailto"))
            {
                // Every mailto: is removed from the decoded link, and the rest becomes the only
                // recipient; with no subject, body or title, sendEmail leaves those extras off and
                // uses the default chooser title.
                String mail = Uri.decode(url);
                mail = mail.replace("mailto:", "");

                sendEmail(view.getContext(), null, null, null, mail);
            } else
            {
                openUrl(view.getContext(), url);
            }

        } catch (Exception e)
        {
            AppLog.info(TAG, "FeedbackUtils shouldOverrideUrlLoading, exp: ", e);
        }

        // True even when handling threw, so the WebView never navigates on its own.
        return true;
    }

    public static void sendEmail(Context context, String subject, String mailBody, String chooserTitle, String... mailToList)
    {
        // Each recipient is followed by a semicolon, so two addresses a and b give a;b; in the
        // mailto part; null or empty varargs give an empty recipient.
        StringBuilder tempRec = new StringBuilder();
        if (mailToList != null && mailToList.length > 0)
        {
            for (String s : mailToList)
            {
                tempRec.append(s).append(";");
            }
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", tempRec.toString(), null));

        // A null or empty subject or body is left off the intent, not sent as a blank extra.
        if (subject != null && subject.length() > 0)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (mailBody != null && mailBody.length() > 0)
            intent.putExtra(Intent.EXTRA_TEXT, mailBody);

        // A chooser is always shown, titled with the feedback_email_chooser_title string when no
        // title is given.
        if (chooserTitle != null && chooserTitle.length() > 0)
            context.startActivity(Intent.createChooser(intent, chooserTitle));
        else
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback_email_chooser_title)));
    }

    public static void openUrl(Context context, String url)
    {
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);

        if (!url.contains("http"))
            openUrlIntent.setData(Uri.parse("http://" + url));
        else
            openUrlIntent.setData(Uri.parse(url));

        context.startActivity(openUrlIntent);
    }

    public static boolean isReportable(Object error)
    {
        // Returns false only for an ErrorEmailListener whose root RpcException wraps a
        // ConnectException or an exception whose message contains Network exception; null, other
        // objects and every other error give true.
        if (error != null && error instanceof ErrorEmailListener)
        {
            RpcException rootError = ((ErrorEmailListener) error).getRootError(true);

            if (rootError != null && rootError.getOriginalException() != null)
            {

                Exception exception = rootError.getOriginalException();
                String errorMessage = rootError.getOriginalException().getMessage();

                if (exception instanceof ConnectException)
                    return false;
                else if (errorMessage != null && errorMessage.contains("Network exception"))
                    return false;
            }

        }
        return true;
    }
}

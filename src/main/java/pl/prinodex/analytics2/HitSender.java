/*
 * Sends hit URLs over HTTP one at a time, each in its own thread, and keeps cookies in the Android
 * WebView cookie store. threadQueue holds the threads in order. enqueue starts the head only when
 * it is the sole entry, and each thread, when done, calls startNextRequest with a non-zero code to
 * remove itself and start the next. A request is retried within a 15-second, five-attempt budget
 * on no response, 408, 419 and 5xx codes. initClient must build the OkHttp client before any hit
 * is sent.
 */
package pl.prinodex.analytics2;

import android.util.Log;
import android.webkit.CookieManager;

import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HitSender {
    // SETTINGS
    private final static int TIMEOUT_SECONDS = 15;
    private final static int MAX_RETRIES = 5;
    private OkHttpClient client = null;
    private String logTag = "GemiusPrismHitSender";
    /**
     * Bridges OkHttp to the shared WebView CookieManager, so cookies from hit responses and
     * cookies set elsewhere in the app are seen by both.
     */
    private CookieJar cookieJar;
    private boolean debug;
    /**
     * Request threads in send order. The head is the running thread, and it stays in the list
     * until it reports completion through startNextRequest.
     */
    private LinkedList<Thread> threadQueue;

    public HitSender() {
        this.cookieJar = new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    for (Cookie cookie : cookies) {
                        // Each cookie is stored under the request URL in its Set-Cookie string
                        // form.
                        cookieManager.setCookie(url.toString(), cookie.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = new ArrayList<Cookie>();
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    if (cookieManager.getCookie(url.toString()) != null) {
                        // CookieManager returns name=value pairs joined by semicolons. Each piece
                        // is trimmed and parsed against the URL, and pieces that fail to parse are
                        // left out.
                        String[] cookiesStrings = cookieManager.getCookie(url.toString()).split("[,;]");
                        for (int i = 0; i < cookiesStrings.length; i++) {
                            Cookie cookie = Cookie.parse(url, cookiesStrings[i].trim());
                            if (cookie != null) {
                                cookies.add(cookie);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return cookies;
            }
        };

        this.debug = GemiusPrismClient.debug;
        this.threadQueue = new LinkedList<Thread>();
    }

    public synchronized void enqueue(String urlString, String referrer) {
        if (this.debug) Log.d(this.logTag, "SEND URL: " + urlString);

        Thread thread = this.createRequestThread(urlString, referrer);
        this.threadQueue.add(thread);
        // A thread is started only when the queue was empty; otherwise the running thread starts
        // this one when it finishes.
        if (this.threadQueue.size() == 1) {
            this.startNextRequest(0);
        }
    }

    /**
     * Code 0 only starts the head. Any other code means the head has finished, so it is removed
     * first: 1 follows success, 2 the end of the retry loop, and negative codes an early exit.
     */
    public synchronized void startNextRequest(int code) {
        try {
            if (code != 0 && !this.threadQueue.isEmpty()) {
                this.threadQueue.removeFirst();
            }
            if (!this.threadQueue.isEmpty()) {
                if (this.debug == true) {
                    Log.d(this.logTag, "Start request http thread with code" + code);
                }

                this.threadQueue.getFirst().start();
            }
        } catch (Throwable ex) {
            if (this.debug == true) {
                Log.e(this.logTag, "Error in starting gemius prism http request thread! Code " + code);
            }
        }
    }

    /**
     * Queues exactly as enqueue does; only the log message differs.
     */
    synchronized void enqueueWifiOnly(String urlString, String referrer) {
        if (this.debug) Log.d(this.logTag, "SEND ONLY WIFI HIT URL: " + urlString);

        Thread thread = this.createRequestThread(urlString, referrer);
        this.threadQueue.add(thread);
        if (this.threadQueue.size() == 1) this.startNextRequest(0);
    }

    private synchronized Thread createRequestThread(final String urlString, final String referrer) {
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The client is read at run time, so a client built by initClient after a hit was
                // enqueued is still used.
                OkHttpClient client = HitSender.this.client;


                // With no client and debug off, the hit is dropped and the queue moves on with
                // code -1.
                if (client == null && GemiusPrismClient.debug == false) {
                    if (HitSender.this.debug == true) {
                        Log.e(logTag, "Http Client null! Hit not sended");
                    }
                    HitSender.this.startNextRequest(-1);
                    return;
                }

                int responseCode = 0;
                Response response = null;
                long startTime = System.nanoTime();
                int retryCount = 0;

                while (true) {
                    if (retryCount > 0 && HitSender.this.debug == true) {
                        Log.i(logTag, "HTTP request retry(" + retryCount + "), last resp code:" + responseCode + ", URL: " + urlString);
                    }

                    try {
                        // The referrer argument, when given, is sent as the User-Agent; otherwise
                        // the system http.agent property or "Android" is used.
                        response = client.newCall(new Request.Builder()
                                .url(urlString)
                                .addHeader("User-Agent", referrer != null ? referrer : System.getProperty("http.agent", "Android"))
                                .addHeader("Connection", "close")
                                .build())
                                .execute();

                        responseCode = response.code();

                        if (responseCode == 200) {
                            if (debug == true) {
                                Log.d(HitSender.this.logTag, "HTTP RESPONSE CODE OK");
                            }

                            HitSender.this.startNextRequest(1);

                            return;
                        } else if (responseCode >= 500 && responseCode != 504 && responseCode != 522) {
                            Thread.sleep(5 * 1000);
                        }
                    } catch (IOException ex) {
                        if (debug == true) {
                            Log.e(logTag, "IO exception: " + ex);
                        }

                        // IOException keeps the last received code, or 0 if none, for the retry
                        // check below. The 1 s pause happens only while under 14 s have passed and
                        // fewer than 4 retries have been made.
                        long currentTime = System.nanoTime();
                        long seconds = (currentTime - startTime) / 1000000000;
                        if (seconds < TIMEOUT_SECONDS - 1 && retryCount < MAX_RETRIES - 1) {
                            try {
                                Thread.sleep(1 * 1000);
                            } catch (InterruptedException ex2)
                            {
                                if (debug == true) {
                                    Log.w(logTag, "Interrupted exception: " + ex2);
                                }

                                HitSender.this.startNextRequest(-4);

                                return;
                            }
                        }
                    } catch (InterruptedException ex3) {
                        if (debug == true) {
                            Log.w(logTag, "Interrupted exception: " + ex3);
                        }

                        HitSender.this.startNextRequest(-5);

                        return;
                    } catch (OutOfMemoryError e) {
                        if (debug == true) {
                            Log.w(logTag, "Out of memory error  " + e);
                        }

                        try {
                            Thread.sleep(1 * 1000);
                        } catch (InterruptedException ex4)
                        {
                            if (debug == true) {
                                HitSender.this.startNextRequest(-6);
                            }

                            return;
                        }
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                    }

                    long currentTime = System.nanoTime();
                    long seconds = (currentTime - startTime) / 1000000000;
                    retryCount++;
                    // Worked example: 503 responses at about 0, 5 and 10 s leave retryCount at 1,
                    // 2 and 3 with 5, 10 and 15 s elapsed. At 15 s the time check fails, so about
                    // three attempts are made. A code such as 404 stops at once.
                    if (seconds < TIMEOUT_SECONDS && retryCount < MAX_RETRIES &&
                            (responseCode == 408 || // timeout
                                    responseCode == 419 || // authentication timeout
                                    responseCode >= 500 || // server errors
                                    responseCode == 0 // no response
                            )) {
                        continue;
                    } else {
                        break;
                    }
                }

                // Reached when retries run out or the code is not retryable; the hit is abandoned
                // and the queue advances with code 2.
                HitSender.this.startNextRequest(2);

            }
        });

        return requestThread;
    }

    public void initClient() {
        // The client is built once, and later calls, including those from
        // HitManager.setHttpClient, keep it. Both timeouts are 15 s, and MODERN_TLS plus CLEARTEXT
        // allow both https and plain http hit URLs.
        if (this.client == null) {
            this.client = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_SECONDS*1000, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT_SECONDS*1000, TimeUnit.MILLISECONDS)
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                    .cookieJar(this.cookieJar)
                    .build();
            if (this.client == null && this.debug == true) {
                Log.e(this.logTag, "HttpClient set to null!");
            }
        }
    }
}

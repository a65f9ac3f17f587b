/*
 * Fetches ad responses for a batch of slots in parallel and hands the parsed adverts back through
 * one callback. fetchAll wraps each AdItem in a Fetch. runAll runs the fetches on a cached thread
 * pool from a separate background thread, waits up to ten seconds, then sorts the adverts by
 * placement into video and overlay lists and a single swirly advert. All fetches share one cookie
 * jar that mirrors cookies into the Android WebView CookieManager. The static buildUrl assembles a
 * slash-separated ad request URL from an AdConfig.
 */
package pl.prinodex.playback.ads;

import android.util.Log;
import android.webkit.CookieManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import pl.prinodex.adapter.advert.Advert;
import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.advert.response.AdvertParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AdRequester {
  private static final String SEPARATOR = ",";

  /**
   * Keeps no state of its own and uses CookieManager's process-wide store instead. Any exception
   * is printed and swallowed, so a failure means no cookies are saved or sent.
   */
  private CookieJar cookieJar = new CookieJar() {
    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
      try {
        CookieManager cm = CookieManager.getInstance();
        for (Cookie cookie : cookies) {
          cm.setCookie(url.toString(), cookie.toString());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
      List<Cookie> cookies = new ArrayList<>();
      try {
        CookieManager cm = CookieManager.getInstance();
        if (cm.getCookie(url.toString()) != null) {
          // getCookie returns all cookies for the URL as one string. It is split on ';' and ',',
          // and each piece is reparsed against the request URL; pieces Cookie.parse rejects are
          // dropped.
          String[] cookiestr = cm.getCookie(url.toString()).split("[,;]");
          for (int i = 0; i < cookiestr.length; i++) {
            Cookie cookie = Cookie.parse(url, cookiestr[i].trim());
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


  /**
   * Returns at once; the callback runs later on a background thread. An empty list still triggers
   * the callback, with empty lists and a null swirly.
   */
  public void fetchAll(List<AdItem> sources, final UrlParams params, final ResultCallback callback) {
    final Fetch[] all = new Fetch[sources.size()];
    for (int i = 0; i < sources.size(); i++) {
      all[i] = new Fetch(sources.get(i), sources.get(i).getSlot(), params);
    }
    runAll(all, callback);
  }

  private void runAll(final Fetch[] fetches, final ResultCallback callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          ExecutorService executor = Executors.newCachedThreadPool();
          for (Fetch fetch : fetches) {
            executor.execute(fetch);
          }
          // shutdown lets awaitTermination finish once the tasks end. After ten seconds, or after
          // an interrupt, collection goes ahead with whatever each Fetch holds.
          executor.shutdown();
          executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        List<Advert> video = new ArrayList<>();
        List<Advert> overlay = new ArrayList<>();
        Advert swirly = null;
        for (Fetch fetch : fetches) {
          if (fetch.getResults() != null) {
            List<Advert> adList = fetch.getResults();
            for (Advert advert : adList) {
              if (advert == null)
                continue;
              switch (advert.placement) {
                case VIDEO:
                  video.add(advert);
                  break;
                case SWIRLY:
                  // Only one swirly advert is kept: a later one, by fetch order and then list
                  // order, replaces an earlier one.
                  swirly = advert;
                  break;
                case OVERLAY:
                  overlay.add(advert);
                  break;
                default:
                  break;
              }
            }
          }
        }
        callback.onResult(video, overlay, swirly);
      }
    }).start();
  }

  /**
   * Returns null when adConfig is null. Example: baseUrl "B", source "S", keys [k1,k2], screen
   * {1920,1080}, time 30, offset 5 and entry p="a b" give
   * "BS/key=k1,k2/aocodetype=1/fmajor=0/fminor=0/screenx=1920/screeny=1080/time=30/plb_offset=5/p=a%20b".
   */
  public static String buildUrl(int time, PlaybackData.AdConfig adConfig, PlaybackData.AdConfig.Slot slot, UrlParams params) {
    if (adConfig != null) {
      String sourceUrl = adConfig.getUrl(slot);
      ArrayList<String> keysList = new ArrayList<>(adConfig.keys);

      StringBuilder keysBuilder = new StringBuilder();

      for (int i = 0; i < keysList.size(); i++) {
        keysBuilder.append(keysList.get(i));
        if (i < keysList.size() - 1) {
          keysBuilder.append(SEPARATOR);
        }
      }
      String keys = keysBuilder.toString();
      //Build VastUrl
      {
        StringBuilder vastUrlBuilder = new StringBuilder();
        vastUrlBuilder.append(adConfig.baseUrl);
        vastUrlBuilder.append(sourceUrl);

        // screenSize needs at least two elements: index 0 is the width and index 1 the height.
        int width = params.getScreenSize()[0];
        int height = params.getScreenSize()[1];


        vastUrlBuilder.append("/key=");
        vastUrlBuilder.append(keys);

        vastUrlBuilder.append("/aocodetype=1");
        vastUrlBuilder.append("/fmajor=0");
        vastUrlBuilder.append("/fminor=0");


        vastUrlBuilder.append("/screenx=");
        vastUrlBuilder.append(width);
        vastUrlBuilder.append("/screeny=");
        vastUrlBuilder.append(height);

        vastUrlBuilder.append("/time=");
        vastUrlBuilder.append(time);
        vastUrlBuilder.append("/plb_offset=");
        vastUrlBuilder.append(params.getPlbOffset());

        Map<String, String> paramsMap = adConfig.getParams();
        if (paramsMap != null && paramsMap.size() > 0) {
          Set<String> keySet = paramsMap.keySet();
          // Entry parameters come from a HashMap, so their order in the URL is not fixed, and a
          // name repeated in entries appears once.
          for (String key : keySet) {
            vastUrlBuilder.append("/");
            vastUrlBuilder.append(key);
            vastUrlBuilder.append("=");
            vastUrlBuilder.append(paramsMap.get(key));
          }
        }

        // Only spaces are encoded; no other characters are escaped.
        String url = vastUrlBuilder.toString().replaceAll(" ", "%20");

        return url;
      }
    }
    return null;
  }

  public static class UrlParams {
    String userAgent;
    int[] screenSize;
    int plbOffset;

    public UrlParams(String userAgent, int[] screenSize, int plbOffset) {
      this.userAgent = userAgent;
      this.screenSize = screenSize;
      this.plbOffset = plbOffset;
    }

    public String getUserAgent() {
      return userAgent;
    }

    public int[] getScreenSize() {
      return screenSize;
    }

    public int getPlbOffset() {
      return plbOffset;
    }
  }

  /**
   * Handles one download for one AdItem. results starts empty, so a request that fails or returns
   * no body contributes nothing.
   */
  private class Fetch implements Runnable {
    String userAgent;
    AdItem source;
    PlaybackData.AdConfig.Slot slot;
    String body;
    List<Advert> results = new ArrayList<>();

    Fetch(AdItem source, PlaybackData.AdConfig.Slot slot, UrlParams params) {
      this.source = source;
      this.slot = slot;
      this.userAgent = params.getUserAgent();
    }

    List<Advert> getResults() {
      return this.results;
    }

    @Override
    public void run() {
      try {
        // Creates a new client for each fetch, but every client shares the outer cookie jar.
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .cookieJar(AdRequester.this.cookieJar)
            .build();

        Request request = new Request.Builder()
            .url(this.source.getUrl())
            .addHeader("User-Agent", this.userAgent)
            .build();


        Response response = client.newCall(request).execute();

        Log.i(AdRequester.class.getSimpleName(), slot + " => " + source.getUrl());

        ResponseBody body = response.body();
        if (body != null) {
          try {
            this.body = body.string();
            // Passes the raw body to the onBody hook before parsing; finally closes the body even
            // if reading or the hook throws.
            AdRequester.this.onBody(this.body);
          } finally {
            body.close();
          }

          AdvertParser parser = new AdvertParser();
          parser.parse(this.body);

          if (parser.getAdverts() != null) {
            results = new ArrayList<>(parser.getAdverts());
          }

          // Gives every parsed advert this fetch's slot as its placement, overwriting the parser's
          // value; runAll sorts on this placement.
          for (Advert advert : results) {
            advert.placement = this.slot;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Empty hook called from pool threads with each raw response body; a subclass can override it to
   * inspect responses.
   */
  public void onBody(String body) {
  }

  public interface ResultCallback {
    void onResult(List<Advert> video, List<Advert> overlay, Advert swirly);
  }
}

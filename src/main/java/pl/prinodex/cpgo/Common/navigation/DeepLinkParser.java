package pl.prinodex.cpgo.Common.navigation;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.prinodex.cpgo.Utils.Network.NetworkUtils;

public class DeepLinkParser {


    /**
     * With this false, parse exceptions are swallowed without a trace and the partly filled map is
     * kept.
     */
    private static final boolean IS_DEBUG = false;

    private static final String SCHEME = "cpgo";

    private static final String HOST_SEPARATOR = "-";

    private static final String CMD_KEY = "cmd";

    private static final String CPID_KEY = "cpid";

    private static final String ID_KEY = "id";

    private static final String PARAM_ALIAS = "a";

    private static final String CHANNEL_ID_KEY = "chanid";

    private static final String PARAM_SEPARATOR = "&";

    private static final String KEY_VALUE_SEPARATOR = "=";

    private static final String TYPE_KEY = "TYPE";

    private static final String TYPE_OLD = "OLD";

    private static final String LIST_SEPARATOR = "|";

    private static final String PACK_ID_KEY = "packid";

    private static final String PACK_TYPE_KEY = "packtype";

    private static final String PACK_SUBTYPE_KEY = "packsubtype";

    private static final String CAT_ID_KEY = "catid";

    private static final String CAT_NAME_KEY = "catname";

    private static final String REG_TYPE_KEY = "regtype";

    private static final String REG_NUMBER_KEY = "regnumber";

    private static final String REG_EMAIL_KEY = "regemail";

    private Uri uri;

    /**
     * Every value put here is a String. It stays null when the scheme is not cpgo or the host is
     * null.
     */
    private Map<String, Object> params;

    /**
     * Set only by parseAction. An unrecognised or absent cmd leaves it null, which makes isValid()
     * false.
     */
    private Action action;

    /**
     * Each value is handled by exactly one navigate method in dispatch().
     */
    public enum Action {
        START_VOD,
        START_CHAN,
        START_PACKET,
        START_LIVE,
        START_CATEGORY,
        START_REGISTER
    }

    public enum ErrorType {
        NO_INTERNET,
        MATERIAL_NOT_FOUND,
        NO_MEDIA_ID,
        ERROR_EMPTY_NAME,
        INCORRECT_CPID
    }

    public DeepLinkParser(Uri data) {
        uri = data;

        parseUri();

        // Without a cmd entry no action is chosen, as happens for a legacy host with no dash.
        if (params != null && params.containsKey(CMD_KEY)) {
            parseAction((String) params.get(CMD_KEY));
        }
    }

    public boolean isValid() {
        return uri != null && uri.getScheme().equalsIgnoreCase(SCHEME) && action != null;
    }

    /**
     * Example: host "cmd-cmd=gotocat&catid=7" contains "cmd-", so parseQuery yields {cmd=gotocat,
     * catid=7}. Host "startvod-0|123" lacks the marker and goes to parseLegacyHost.
     */
    public void parseUri() {
        if (uri.getScheme().equalsIgnoreCase(SCHEME)) {
            String host = uri.getHost();
            if (host != null && host.contains(CMD_KEY + HOST_SEPARATOR)) {
                params = parseQuery(host, CMD_KEY + HOST_SEPARATOR);
            } else if (host != null && !(CMD_KEY + HOST_SEPARATOR).isEmpty()) {
                params = parseLegacyHost(host);
            }
        }
    }

    /**
     * Example: "startchan-0|55" gives cmd "startchan", param0 "0", param1 "55" and TYPE "OLD". A
     * host without a dash makes substring throw before any put, so the returned map is empty.
     */
    private Map<String, Object> parseLegacyHost(String host) {
        Map<String, Object> params = new HashMap<>();
        try {
            String cmd = host.substring(0, host.indexOf(HOST_SEPARATOR));
            List<String> parsedArguments = new ArrayList<>();
            parsedArguments = splitParams(host.substring(host.indexOf(HOST_SEPARATOR) + 1, host.length()), parsedArguments);

            for (int i = 0; i < parsedArguments.size(); i++) {
                params.put("param" + i, parsedArguments.get(i));
            }

            params.put(CMD_KEY, cmd);
            params.put(TYPE_KEY, TYPE_OLD);
        } catch (Exception e) {
            if (IS_DEBUG) {
                e.printStackTrace();
            }
        }

        return params;
    }

    /**
     * Only the text after the last occurrence of the marker is read, then split on & and =, and
     * keys are case-sensitive. A piece without = throws on parts[1], which ends the loop with the
     * earlier pairs kept. For "a=b=c" only "b" is stored.
     */
    private Map<String, Object> parseQuery(String query, String trailingKeyIdentifier) {
        int trailingKeyLength = trailingKeyIdentifier.length();
        int id = query.lastIndexOf(trailingKeyIdentifier);
        String keysWithParameters = query.substring(id + trailingKeyLength);
        String[] keysToPassParams = keysWithParameters.split(PARAM_SEPARATOR);

        Map<String, Object> params = new HashMap<>();
        try {
            for (String item : keysToPassParams) {
                String[] parts = item.split(KEY_VALUE_SEPARATOR);
                params.put(parts[0], parts[1]);
            }
        } catch (Exception e) {
            if (IS_DEBUG) {
                e.printStackTrace();
            }
        }

        return params;
    }

    /**
     * Recurses on the text after each pipe, appending in order into the caller's list, which is
     * also returned. "a|b|c" gives [a, b, c], and a trailing pipe adds an empty string.
     */
    private List<String> splitParams(String params, List<String> list) {
        if (list == null) {
            return null;
        }

        try {
            if (params.contains(LIST_SEPARATOR)) {
                list.add(params.substring(0, params.indexOf(LIST_SEPARATOR)));
                splitParams(params.substring(params.indexOf(LIST_SEPARATOR) + 1, params.length()), list);
            } else {
                list.add(params);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        }
    }

    /**
     * action must be non-null, so call this only after isValid() returns true.
     */
    public void dispatch() {
        switch (action) {
            case START_VOD:
                navigateVod();
                break;
            case START_CHAN:
                navigateChannel();
                break;
            case START_PACKET:
                navigatePacket();
                break;
            case START_LIVE:
                navigateLive();
                break;
            case START_CATEGORY:
                navigateCategory();
                break;
            case START_REGISTER:
                navigateRegister();
                break;
        }
    }

    private void navigateCategory() {
        String catId = (String) params.get(CAT_ID_KEY);
        String catName = (String) params.get(CAT_NAME_KEY);
        openCategory(catId, catName);
    }

    private void navigateRegister() {
        String packtype = (String) params.get(REG_TYPE_KEY);
        String regnumber = (String) params.get(REG_NUMBER_KEY);
        String email = (String) params.get(REG_EMAIL_KEY);

        // Only connectivity is checked here; null registration values are passed on as they are.
        if (!NetworkUtils.isConnected()) {
            StubNavigator.showError(ErrorType.NO_INTERNET);
        } else {
            StubNavigator.openPacket(packtype, regnumber, email);
        }
    }

    private void navigateChannel() {
        // Legacy links carry the channel id as the value after the first pipe; newer ones carry it
        // under chanid.
        if (params.containsKey(TYPE_KEY) && ((String) params.get(TYPE_KEY)).equalsIgnoreCase(TYPE_OLD)) {
            playChannel((String) params.get("param1"));
        } else {
            playChannel((String) params.get(CHANNEL_ID_KEY));
        }
    }

    /**
     * Offline is reported before a missing id, so a link without chanid shows the no-internet
     * message while offline.
     */
    private void playChannel(String mediaId) {
        if (!NetworkUtils.isConnected()) {
            LiveNavigator.showError(mediaId, ErrorType.NO_INTERNET);
        } else if (mediaId == null) {
            ChannelNavigator.showError(null, ErrorType.NO_MEDIA_ID);
        } else {
            ChannelNavigator.playChannel(mediaId);
        }
    }

    private void navigateVod() {
        // Legacy links use param1, the value after the first pipe; newer ones use id.
        if (params.containsKey(TYPE_KEY) && ((String) params.get(TYPE_KEY)).equalsIgnoreCase(TYPE_OLD)) {
            openVod((String) params.get("param1"));
        } else {
            openVod((String) params.get(ID_KEY));
        }
    }

    private void navigateLive() {
        // Same legacy/new choice as navigateVod, read for a live item.
        if (params.containsKey(TYPE_KEY) && ((String) params.get(TYPE_KEY)).equalsIgnoreCase(TYPE_OLD)) {
            openLive((String) params.get("param1"));
        } else {
            openLive((String) params.get(ID_KEY));
        }
    }

    /**
     * Only catId is checked; catName is passed on even when null.
     */
    private void openCategory(String catId, String catName) {
        if (!NetworkUtils.isConnected()) {
            CategoryNavigator.showError(ErrorType.NO_INTERNET);
        } else if (catId == null) {
            CategoryNavigator.showError(ErrorType.NO_MEDIA_ID);
        } else {
            CategoryNavigator.openCategory(catId, catName);
        }
    }

    private void navigatePacket() {
        // A packet link needs a non-null, non-empty packid, while packtype and packsubtype may be
        // null. Connectivity is not checked for packets.
        if (params != null && params.get(PACK_ID_KEY) != null) {
            String packid = (String) params.get(PACK_ID_KEY);
            String packtype = (String) params.get(PACK_TYPE_KEY);
            String packsubtype = (String) params.get(PACK_SUBTYPE_KEY);

            if (!packid.isEmpty()) {
                PacketNavigator.openPacket(packid, packtype, packsubtype);
            } else {
                PacketNavigator.showError(packid, 5, ErrorType.ERROR_EMPTY_NAME);
            }
        } else {
            PacketNavigator.showError(null, 5, ErrorType.ERROR_EMPTY_NAME);
        }
    }

    private void openLive(String mediaId) {
        if (!NetworkUtils.isConnected()) {
            LiveNavigator.showError(mediaId, ErrorType.NO_INTERNET);
        } else if (mediaId == null) {
            LiveNavigator.showError(null, ErrorType.NO_MEDIA_ID);
        } else {
            LiveNavigator.openLive(mediaId);
        }
    }

    private void openVod(String mediaId) {
        if (!NetworkUtils.isConnected()) {
            VodNavigator.showError(mediaId, ErrorType.NO_INTERNET);
        } else if (mediaId == null) {
            VodNavigator.showError(null, ErrorType.NO_MEDIA_ID);
        } else {
            VodNavigator.openVod(mediaId);
        }
    }

    /**
     * Matching is case-insensitive, and three vod command names share START_VOD. An unmatched name
     * leaves the current action unchanged.
     */
    public void parseAction(String action) {
        switch (action.toLowerCase()) {
            case "startvod":
            case "playvod":
            case "startvodinfo":
                this.action = Action.START_VOD;
                break;
            case "startchan":
                this.action = Action.START_CHAN;
                break;
            case "gotopack":
                this.action = Action.START_PACKET;
                break;
            case "startlive":
                this.action = Action.START_LIVE;
                break;
            case "gotocat":
                this.action = Action.START_CATEGORY;
                break;
            case "register":
                this.action = Action.START_REGISTER;
                break;
        }
    }
}

package pl.prinodex.cpgo.GUI.Fragments.TvGuide;

import pl.prinodex.cpgo.Media.MediaDef;

/**
 * Plain holder that pairs a media definition with a request type. The page fragment reads the type
 * to choose between waiting behind a spinner and loading one channel's guide keyed by the media
 * id.
 */
public class TvGuideRequest {

    public enum RequestType {
        TV_CHANNEL,
        SPINNER,
    }

    protected RequestType type;

    protected MediaDef mediaDef;

    public TvGuideRequest(MediaDef mediaDef, RequestType type) {
        this.mediaDef = mediaDef;
        this.type = type;
    }

    // Getters and Setters:

    public RequestType getType() {
        return type;
    }

    public void setType(RequestType type) {
        this.type = type;
    }

    public MediaDef getMediaDef() {
        return mediaDef;
    }

    public void setMediaDef(MediaDef mediaDef) {
        this.mediaDef = mediaDef;
    }
}

/*
 * Callback that TvGuideManager.dispatchMediaClick invokes with the media of a tapped guide row.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.overlay;

import pl.prinodex.cpgo.Media.MediaDef;

public interface OnMediaClickListener
{
    void onMediaClicked(MediaDef mediaDef);
}

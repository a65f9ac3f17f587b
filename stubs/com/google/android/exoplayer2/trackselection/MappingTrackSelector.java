/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): MappingTrackSelector.
 * Maps each track group to the first renderer of the group's track type and keeps per-renderer overrides.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class MappingTrackSelector extends TrackSelector {

    public static final class SelectionOverride {

        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
            this.length = tracks.length;
        }
    }

    public static final class MappedTrackInfo {

        public final int length;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(TrackGroupArray[] trackGroups) {
            this.trackGroups = trackGroups;
            this.length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }

    private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new HashMap<>();
    private MappedTrackInfo currentMappedTrackInfo;

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        if (overrides == null) {
            // Overrides here are keyed by the identity of the TrackGroupArray, so an equal but
            // separate array finds none. ExoPlayer keys them in a HashMap, which matches arrays by
            // equals.
            overrides = new IdentityHashMap<>();
            selectionOverrides.put(rendererIndex, overrides);
        }
        overrides.put(groups, override);
        invalidate();
    }

    public final SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        return overrides != null ? overrides.get(groups) : null;
    }

    public final void clearSelectionOverrides() {
        if (!selectionOverrides.isEmpty()) {
            selectionOverrides.clear();
            invalidate();
        }
    }

    /**
     * Stand-in for selectTracks(RendererCapabilities[], TrackGroupArray): each group goes to the first
     * renderer whose track type matches the group's sample MIME type; groups no renderer takes are dropped.
     */
    public final MappedTrackInfo selectTracks(int[] rendererTrackTypes, TrackGroupArray trackGroups) {
        List<List<TrackGroup>> mapped = new ArrayList<>();
        for (int i = 0; i < rendererTrackTypes.length; i++) {
            mapped.add(new ArrayList<TrackGroup>());
        }
        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup group = trackGroups.get(g);
            // The track type is taken from the group's first format alone, and an empty group gets
            // the unknown type. ExoPlayer instead asks each renderer's capabilities how well it
            // supports every format of the group.
            int type = group.length > 0 ? MimeTypes.getTrackType(group.getFormat(0).sampleMimeType) : C.TRACK_TYPE_UNKNOWN;
            for (int r = 0; r < rendererTrackTypes.length; r++) {
                if (rendererTrackTypes[r] == type) {
                    mapped.get(r).add(group);
                    break;
                }
            }
        }
        TrackGroupArray[] perRenderer = new TrackGroupArray[rendererTrackTypes.length];
        for (int r = 0; r < perRenderer.length; r++) {
            perRenderer[r] = new TrackGroupArray(mapped.get(r).toArray(new TrackGroup[0]));
        }
        currentMappedTrackInfo = new MappedTrackInfo(perRenderer);
        return currentMappedTrackInfo;
    }
}

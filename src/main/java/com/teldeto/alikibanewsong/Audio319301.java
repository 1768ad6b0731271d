package com.teldeto.alikibanewsong;

/**
 * A song-list screen whose list comes through Audio319301_PlaylistManager, and whose track info
 * runs through its own $16-$19 classes.
 */
public class Audio319301 extends SongListActivity {

    @Override
    String screenName() {
        return "Audio319301";
    }

    @Override
    int titleRes() {
        return R.string.Audio319301_activity_title;
    }

    @Override
    int[] trackArrays() {
        return new int[]{R.array.Audio319301_track_files, R.array.Audio319301_track_titles,
                R.array.Audio319301_track_descriptions, R.array.Audio319301_track_types};
    }

    @Override
    Class<?> managerClass() {
        return Audio319301_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio319301_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        return Audio319301_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio319301_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ShoutcastMetadataTask.PlaylistResultListener shoutcastListener(AudioItem item) {
        return new Audio319301ShoutcastListener(this, item);
    }

    @Override
    TrackInfoListener tagListener(AudioItem item) {
        return new Audio319301TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTagsRunnable(AudioItem item) {
        return new Audio319301TrackInfoFallback(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio319301TrackInfoError(this);
    }
}

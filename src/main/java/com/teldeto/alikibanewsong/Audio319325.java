package com.teldeto.alikibanewsong;

/**
 * A song-list screen whose list comes through Audio319325_PlaylistManager, and whose track info
 * runs through its own $16-$19 classes.
 */
public class Audio319325 extends SongListActivity {

    @Override
    String screenName() {
        return "Audio319325";
    }

    @Override
    int titleRes() {
        return R.string.Audio319325_activity_title;
    }

    @Override
    int[] trackArrays() {
        return new int[]{R.array.Audio319325_track_files, R.array.Audio319325_track_titles,
                R.array.Audio319325_track_descriptions, R.array.Audio319325_track_types};
    }

    @Override
    Class<?> managerClass() {
        return Audio319325_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio319325_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        return Audio319325_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio319325_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    ShoutcastMetadataTask.PlaylistResultListener shoutcastListener(AudioItem item) {
        return new Audio319325ShoutcastListener(this, item);
    }

    @Override
    TrackInfoListener tagListener(AudioItem item) {
        return new Audio319325TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTagsRunnable(AudioItem item) {
        return new Audio319325TrackInfoFallback(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audio319325TrackInfoError(this);
    }
}

/*
 * Wires SongListActivity's hooks to this song list: the screen name, title, four track resource
 * arrays, and Audio319325_PlaylistManager's prefix and loaded playlist. Each track-info lookup
 * gets new callbacks bound to this screen and its item. These set the owner's trackInfo fields and
 * swap the progress dialog for the track-info dialog, while the error runnable shows a toast
 * instead.
 */
package com.teldeto.alikibanewsong;

import android.widget.Toast;

/**
 * A song-list screen whose list comes through Audio319325_PlaylistManager, and whose track info
 * runs through its own classes below.
 */
public class Audio319325 extends SongListActivity {

    @Override
    String screenName() {
        // Matches the class's simple name.
        return "Audio319325";
    }

    @Override
    int titleRes() {
        return R.string.Audio319325_activity_title;
    }

    @Override
    int[] trackArrays() {
        // Built afresh on each call, with files, titles, descriptions and types in that order.
        return new int[]{R.array.Audio319325_track_files, R.array.Audio319325_track_titles,
                R.array.Audio319325_track_descriptions, R.array.Audio319325_track_types};
    }

    @Override
    Class<?> managerClass() {
        return Audio319325_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        // Taken from a static method of the manager, not from this instance.
        return Audio319325_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        // getLoadedPlaylist and setLoadedPlaylist are static, so all instances of this screen
        // share one playlist through the manager.
        return Audio319325_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio319325_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    ShoutcastMetadataTask.PlaylistResultListener shoutcastListener(AudioItem item) {
        // A new listener on each call holds this screen and the item, so its answer is applied to
        // the item it was made for.
        return new ShoutcastListener(this, item);
    }

    @Override
    TrackInfoListener tagListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTagsRunnable(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new TrackInfoError(this);
    }

    static final class ShoutcastListener implements ShoutcastMetadataTask.PlaylistResultListener {
        final Audio319325 owner;
        final AudioItem item;

        ShoutcastListener(Audio319325 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override public final void onResult(ShoutcastInfo info) {
            // Passes info to the static showTrackInfo along with the stored owner and item.
            Audio319325.showTrackInfo(owner, item, info);
        }

        /**
         * Only format and connection errors keep the failing HTML on the owner; others are dropped.
         */
        @Override public final void onError(String badHtml, int status) {
            switch (status) {
                case ShoutcastMetadataTask.ERROR_FORMAT :
                case ShoutcastMetadataTask.ERROR_CONNECTION : {
                    owner.lastBadHtml = badHtml;
                    // Any other status leaves lastBadHtml as it was.
                    break;
                }
            }
        }
    }

    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio319325 owner;
        final AudioItem item;

        TrackInfoCallback(Audio319325 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * The progress dialog goes before the info dialog opens, so only one of them shows at a
         * time.
         */
        @Override public final void onTrackInfo(TrackInfo info) {

            owner.removeDialog(Audio319325.PROGRESS_DIALOG_ID);

            // Reset runs before the fields are filled, so nothing from an earlier track survives.
            Audio319325.resetTrackInfo(owner);

            // The title, like the description below, comes from the item and never from info.
            owner.trackInfoTitle = item.title;
            // A null info still opens the dialog, with empty artist, album and year.
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // Runs after every field is assigned, so the views show only the new track.
            Audio319325.updateTrackInfoViews(owner);

            // Set ahead of refreshTrackInfoDisplay, which therefore runs with the flag already
            // true.
            owner.showingTrackInfo = true;

            Audio319325.refreshTrackInfoDisplay(owner);

            // Shown last, once the fields, views and flag are ready.
            owner.showDialog(Audio319325.TRACK_INFO_DIALOG_ID);
        }
    }

    static final class TrackInfoFallback implements Runnable {
        final Audio319325 owner;
        final AudioItem item;

        TrackInfoFallback(Audio319325 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Shows the same fields as a null TrackInfo would, but refreshes the display before the
         * fields are set.
         */
        @Override public final void run() {
            owner.removeDialog(Audio319325.PROGRESS_DIALOG_ID);

            Audio319325.resetTrackInfo(owner);

            Audio319325.refreshTrackInfoDisplay(owner);

            // Nothing but the item's title and description is known; every other field is cleared.
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // Views take the fields set above; the showing flag is set afterwards.
            Audio319325.updateTrackInfoViews(owner);

            owner.showingTrackInfo = true;

            owner.showDialog(Audio319325.TRACK_INFO_DIALOG_ID);
        }
    }

    static final class TrackInfoError implements Runnable {
        final Audio319325 owner;

        TrackInfoError(Audio319325 owner) {
            this.owner = owner;
        }

        /**
         * Removes the progress dialog and shows a long toast; no track-info dialog opens.
         */
        @Override public final void run() {
            owner.removeDialog(Audio319325.PROGRESS_DIALOG_ID);
            Toast.makeText (
                    /*context*/			owner,
                    /*text*/			R.string.unable_to_get_track_info,
                    /*duration*/		Toast.LENGTH_LONG
            ).show();
        }
    }
}

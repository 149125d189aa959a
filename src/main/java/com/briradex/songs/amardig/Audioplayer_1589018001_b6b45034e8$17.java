package com.briradex.songs.amardig;

/**
 * Fills in the track info dialog once the info has been retrieved.
 */
final class Audioplayer_1589018001_b6b45034e8$17 implements InfoCallback {
    final Audioplayer_1589018001_b6b45034e8 owner;

    final AudioItem item;

    /**
     * @param audioPlayer - Owning player.
     * @param audioItem - Current AudioItem.
     */
    Audioplayer_1589018001_b6b45034e8$17(Audioplayer_1589018001_b6b45034e8 audioPlayer,
            AudioItem audioItem) {
        owner = audioPlayer;
        item = audioItem;
    }

    /**
     * Show the info dialog; info fields stay empty if playlistInfo is null.
     */
    @Override
    public void onInfo(PlaylistInfo playlistInfo) {
        // Dialog 3 is removed and the loading indicator hidden before dialog 2 is shown.
        owner.removeDialog(3);
        owner.hideLoadingIndicator();
        // Title and path come from the item, so they are filled even when playlistInfo is null.
        owner.infoTitle = item.title;
        if (playlistInfo != null) {
            owner.infoPrimaryText = playlistInfo.primaryText;
            owner.infoSecondaryText = playlistInfo.secondaryText;
            owner.infoDetailText = playlistInfo.detailText;
        } else {
            owner.infoPrimaryText = "";
            owner.infoSecondaryText = "";
            owner.infoDetailText = "";
        }
        owner.infoExtraText = "";
        owner.infoPath = item.path;
        owner.updateTrackInfoViews();
        // infoReady is set only after the views are updated. Dialog 2 is shown last.
        owner.infoReady = true;
        owner.resetInfoDialog();
        owner.showDialog(2);
    }
}

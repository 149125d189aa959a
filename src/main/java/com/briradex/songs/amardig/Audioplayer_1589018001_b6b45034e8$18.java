package com.briradex.songs.amardig;

/**
 * Shows the track info dialog with empty info fields.
 */
final class Audioplayer_1589018001_b6b45034e8$18 implements Runnable {
    final Audioplayer_1589018001_b6b45034e8 owner;

    final AudioItem item;

    /**
     * @param audioPlayer - Owning player.
     * @param audioItem - Current AudioItem.
     */
    Audioplayer_1589018001_b6b45034e8$18(Audioplayer_1589018001_b6b45034e8 audioPlayer,
            AudioItem audioItem) {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.hideLoadingIndicator();
        // Here the dialog is reset before the fields are filled, and every info text is left
        // empty.
        owner.resetInfoDialog();
        owner.infoTitle = item.title;
        owner.infoPrimaryText = "";
        owner.infoSecondaryText = "";
        owner.infoDetailText = "";
        owner.infoExtraText = "";
        owner.infoPath = item.path;
        owner.updateTrackInfoViews();
        owner.infoReady = true;
        owner.showDialog(2);
    }
}

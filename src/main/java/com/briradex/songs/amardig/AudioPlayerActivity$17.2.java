package com.briradex.songs.amardig;

final class AudioPlayerActivity$17 implements InfoCallback {
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoReceived(PlaylistInfo info) {
        // Dialog 3 is removed before any fields are filled, and dialog 2 is shown only after
        // trackInfoShown is set.
        this.owner.removeDialog(3);
        AudioPlayerActivity.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null info still opens the dialog, with empty fields instead of values left from an
        // earlier item.
        if(info != null) {
            this.owner.infoName = info.name;
            this.owner.infoDescription = info.description;
            this.owner.infoDetails = info.details;
        } else {
            this.owner.infoName = "";
            this.owner.infoDescription = "";
            this.owner.infoDetails = "";
        }

        this.owner.infoNotes = "";
        this.owner.infoPath = this.item.path;
        AudioPlayerActivity.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        AudioPlayerActivity.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}

package com.briradex.songs.amardig;

final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    /**
     * Same result as the null-info case in AudioPlayerActivity$17. Here, though, access$5500 runs
     * before the fields are filled, not after.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        AudioPlayerActivity.access$5300(this.owner);
        AudioPlayerActivity.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoName = "";
        this.owner.infoDescription = "";
        this.owner.infoDetails = "";
        this.owner.infoNotes = "";
        this.owner.infoPath = this.item.path;
        AudioPlayerActivity.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}

package com.briradex.songs.amardig;

/**
 * Listens for the download of an item's track. Hands a finished download over
 * to the owner and remembers the resource path of a failed one.
 */
final class TrackDownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1589018706_e7c7f0c098 owner;

	// the item this listener is for
	final AudioItem item;

	// Constructor
	TrackDownloadListener(final Audioplayer_1589018706_e7c7f0c098 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Hands the finished download over to the owner.
	 */
	@Override
	public final void onDownloadComplete(TrackInfo info) {
		// Passes along the item this listener was created for.
		owner.onDownloadFinished(item, info);
	}

	/**
	 * Remembers the resource path on the owner if the status is -3 or -1.
	 */
	@Override
	public final void onDownloadStatus(String resourcePath, int downloadStatus) {
		// Only statuses -3 and -1 record the path. Any other status leaves failedDownloadPath
		// unchanged, so the last failing path is kept.
		if (downloadStatus == -3
				|| downloadStatus == -1) {
			owner.failedDownloadPath = resourcePath;
		}
	}
}

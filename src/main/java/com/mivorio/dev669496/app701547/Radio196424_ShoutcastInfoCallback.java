/*
 * Listener tied to one item on the Radio196424 screen: resolved Shoutcast info is passed, together
 * with that item, to showTrackInfo, and download failures with certain codes record the URL in
 * lastBadHtml.
 */
package com.mivorio.dev669496.app701547;

/**
 * Listener for one item's Shoutcast lookup, forwarding resolved info to the radio.
 */
final class Radio196424_ShoutcastInfoCallback implements UrlTrackInfoTask.DownloadListener
{
	final Radio196424 radio;
	final AudioItem item;
        
    Radio196424_ShoutcastInfoCallback(Radio196424 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onTrackResolved(ShoutcastInfo trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadStatus(String url, int errCode)
	{
		// Only codes -3 and -1 keep the failing stream url in lastBadHtml; other codes are ignored.
		switch (errCode)
		{
		case -3:
			// fall through
		case -1:
			// Each such failure overwrites the stored URL, so only the latest is kept.
			radio.lastBadHtml = url;
			break;
		}
	}
}

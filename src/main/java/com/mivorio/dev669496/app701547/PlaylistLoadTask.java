package com.mivorio.dev669496.app701547;

/**
 * Type of the screens' pending playlist-load field, which is only ever cleared: loading runs in
 * the playlist managers.
 */
final class PlaylistLoadTask {
}

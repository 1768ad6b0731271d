package com.teldeto.alikibanewsong;

/**
 * A screen's pending request to the cache service; the screen drops it when the service goes.
 */
final class CacheRequest {
}

package analytics.store;

/**
 * Coordinates an {@link EventCrawler} while it crawls stored records.
 * <p>Coordinator will be asked to keep crawling as long as {@link #shouldContinue()} returns true.</p>
 * <p>
 * Coordinator is handed every data chunk the crawler has fetched with {@link #acceptChunk(Iterable)}.</p>
 */
public interface CrawlCoordinator<DBRECORD> {
    boolean shouldContinue();

    /**
     * Accepts the crawled data.
     *
     * @param events chunk data to be accepted.
     * @return <code>true</code> if the coordinator has accepted the chunk of data,
     * false otherwise.
     */
    boolean acceptChunk(Iterable<DBRECORD> events);

    void onCrawlFailed();
}

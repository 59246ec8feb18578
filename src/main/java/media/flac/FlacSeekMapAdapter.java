/*
 * Converts a seek target in microseconds to a sample number through the stream info, so the binary
 * search compares sample numbers.
 */
package media.flac;

import extractor.BinarySearchSeeker;
import extractor.StreamMetadata;

public final class FlacSeekMapAdapter implements BinarySearchSeeker.TimestampConverter {
    public final StreamMetadata streamInfo;

    public FlacSeekMapAdapter(StreamMetadata streamInfo) {
        this.streamInfo = streamInfo;
    }

    @Override
    public final long toTargetTime(long timeUs) {
        return streamInfo.getSampleNumber(timeUs);
    }
}

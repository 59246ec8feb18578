/*
 * Binary-search seeking over FLAC frames when no seek table exists. The search runs from sample 0
 * to the total sample count and from the first frame position to the input length. Each probe
 * peeks frame headers to compare their sample numbers with the target.
 */
package media.flac;

import extractor.BinarySearchSeeker;
import extractor.ExtractorInput;
import extractor.FrameReader;
import extractor.StreamMetadata;
import extractor.TimestampSeekerDefaults;

import java.io.IOException;
import java.util.Objects;

final class FlacSeeker extends BinarySearchSeeker {
    private static final class FrameSeeker implements BinarySearchSeeker.TimestampSeeker {
        private final StreamMetadata streamInfo;
        private final int frameOffset;
        private final FrameReader.SampleNumberHolder frameInfo;

        private FrameSeeker(StreamMetadata streamInfo, int frameOffset) {
            this.streamInfo = streamInfo;
            this.frameOffset = frameOffset;
            this.frameInfo = new FrameReader.SampleNumberHolder();
        }

        private long findTimestamp(ExtractorInput input) throws IOException {
            // Steps one byte at a time until a valid frame header is peeked or fewer than 6 bytes
            // remain before the end.
            while (input.getPeekPosition() < input.getLength() - 6L && !FrameReader.checkFrameHeaderFromPeek(input, streamInfo, frameOffset, frameInfo)) {
                input.advancePeekPosition(1);
            }
            if (input.getPeekPosition() < input.getLength() - 6) {
                return frameInfo.sampleNumber;
            }
            // With no header found, the end of input stands for the total sample count.
            input.advancePeekPosition((int) (input.getLength() - input.getPeekPosition())); // no frame header found, reached the end
            return streamInfo.totalSamples;
        }

        @Override // BinarySearchSeeker.TimestampSeeker
        public BinarySearchSeeker.SearchResult searchForTimestamp(ExtractorInput input, long targetSampleNumber) throws IOException {
            long savedPos = input.getPosition();
            // Reads two successive frame sample numbers; with frames at 4096 and 8192, a target of
            // 5000 lies between them and is found at the first search's end position.
            long candidate1Timestamp = findTimestamp(input);
            long candidate1End = input.getPeekPosition();
            input.advancePeekPosition(Math.max(6, streamInfo.minFrameSize));
            long candidate2Timestamp = findTimestamp(input);
            long candidate2End = input.getPeekPosition();
            if (candidate1Timestamp <= targetSampleNumber && candidate2Timestamp > targetSampleNumber) {
                return BinarySearchSeeker.SearchResult.targetFoundResult(candidate1End);
            }
            // A target at or past the second frame moves the search forward from it; otherwise the
            // target lies before the first frame and the search moves back to the saved position.
            return candidate2Timestamp <= targetSampleNumber ? BinarySearchSeeker.SearchResult.underestimatedResult(candidate2Timestamp, candidate2End) : BinarySearchSeeker.SearchResult.overestimatedResult(candidate1Timestamp, savedPos);
        }

        @Override // BinarySearchSeeker.TimestampSeeker
        public void onSeekFinished() {
            TimestampSeekerDefaults.onSeekFinished(this);
        }
    }

    public FlacSeeker(StreamMetadata streamInfo, int frameOffset, long firstFramePosition, long inputLength) {
        super(new FlacSeekMapAdapter(Objects.requireNonNull(streamInfo)), new FrameSeeker(streamInfo, frameOffset), streamInfo.getDurationUs(), 0L, streamInfo.totalSamples, firstFramePosition, inputLength, streamInfo.getApproxBytesPerFrame(), Math.max(6, streamInfo.minFrameSize));
    }
}

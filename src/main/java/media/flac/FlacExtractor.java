/*
 * Parses a FLAC stream in six steps selected by state: optional ID3 data, a 42-byte peek, the
 * stream marker, the metadata blocks, the first frame position with a seek map, and then audio
 * frames. Frames are found by scanning a 32768-byte scratch buffer for the next valid header. The
 * bytes before that header go to the single track and are emitted as one sample timed from its
 * first sample number. seek resets the buffer and sample state.
 */
package media.flac;

import extractor.BinarySearchSeeker;
import extractor.Extractor;
import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import extractor.ExtractorsFactory;
import extractor.FrameReader;
import extractor.MetadataReader;
import extractor.PositionHolder;
import extractor.SeekMap;
import extractor.SeekTableSeekMap;
import extractor.StreamMetadata;
import extractor.TrackOutput;
import metadata.Metadata;
import util.Assertions;
import util.ParsableByteArray;
import util.Util;

import java.io.IOException;

public final class FlacExtractor implements Extractor {
    private TrackOutput trackOutput;
    private StreamMetadata streamInfo;
    private FlacSeeker seeker;
    private Metadata metadata;
    private final boolean parseId3;
    private ExtractorOutput extractorOutput;
    /**
     * First 42 input bytes, peeked in state 1 and later passed into the track format.
     */
    private final byte[] streamMarkerBytes;
    /**
     * Minimum frame size from stream info, at least 6; that many bytes of a frame are skipped
     * before searching for the next header.
     */
    private int maxFrameSize;
    /**
     * Unread data lies between position and limit; new input is read in behind the limit.
     */
    private final ParsableByteArray scratchBuffer;
    private int firstFrameOffset;
    /**
     * Bytes of the current frame already sent to the track; this becomes the sample size when the
     * frame is emitted.
     */
    private int pendingFrameBytes;
    private int state;
    public static final ExtractorsFactory FACTORY = new FlacExtractorFactory();
    private final FrameReader.SampleNumberHolder frameInfo;
    /**
     * First sample number of the frame being collected; -1 means readSamples must read it from the
     * input first.
     */
    private long sampleTimeUs;

    public FlacExtractor() {
        this(0);
    }

    public FlacExtractor(int flags) {
        this.streamMarkerBytes = new byte[42];
        this.scratchBuffer = new ParsableByteArray(new byte[32768], 0);
        // Bit 1 enables ID3 parsing; readMetadata passes the negation to readId3Metadata.
        this.parseId3 = (flags & 1) != 0;
        this.frameInfo = new FrameReader.SampleNumberHolder();
        this.state = 0;
    }

    public static Extractor[] getExtractors() {
        return createExtractors();
    }

    private long findFrameSync(ParsableByteArray buffer, boolean endOfInput) {
        Assertions.checkStateNotNull(this.streamInfo);
        int position;
        // Each candidate needs 16 bytes after it; on a match the position is rewound to the header
        // start so the caller can count the bytes before it.
        for (position = buffer.getPosition(); position <= buffer.limit() - 16; position++) {
            buffer.setPosition(position);
            if (FrameReader.checkAndReadFrameHeader(buffer, this.streamInfo, this.firstFrameOffset, this.frameInfo)) {
                buffer.setPosition(position);
                return this.frameInfo.sampleNumber;
            }
        }
        // More data may complete a header, so the scan stops at the first untested offset for the
        // next call.
        if (!endOfInput) {
            buffer.setPosition(position);
            return -1L;
        }
        // At the end of input, the last frame header may lie in the final bytes of the buffer.
        while (position <= buffer.limit() - this.maxFrameSize) {
            buffer.setPosition(position);
            boolean frameFound;
            try {
                frameFound = FrameReader.checkAndReadFrameHeader(buffer, this.streamInfo, this.firstFrameOffset, this.frameInfo);
            } catch (IndexOutOfBoundsException e) {
                frameFound = false;
            }
            // A read that threw or ran past the limit used bytes outside the buffer, so it is not
            // a match.
            if (buffer.getPosition() <= buffer.limit() ? frameFound : false) {
                buffer.setPosition(position);
                return this.frameInfo.sampleNumber;
            }
            position++;
        }
        // No header was found, so all remaining bytes belong to the current frame.
        buffer.setPosition(buffer.limit());
        return -1L;
    }

    private void readFrameHeaderAndSeekMap(ExtractorInput input) throws IOException {
        this.firstFrameOffset = MetadataReader.getFrameStartMarker(input);
        ((ExtractorOutput) Util.castNonNull(this.extractorOutput)).seekMap(buildSeekMap(input.getPosition(), input.getLength()));
        this.state = 5;
    }

    private SeekMap buildSeekMap(long firstFramePosition, long inputLength) {
        Assertions.checkStateNotNull(this.streamInfo);
        StreamMetadata streamInfo = this.streamInfo;
        // A seek table is preferred; an unknown length or no sample count gives an unseekable map;
        // otherwise the binary-search seeker is kept for readSamples and seek.
        if (streamInfo.seekTable != null) {
            return new SeekTableSeekMap(streamInfo, firstFramePosition);
        }
        if (inputLength == -1 || streamInfo.totalSamples <= 0) {
            return new SeekMap.Unseekable(streamInfo.getDurationUs());
        }
        FlacSeeker flacSeeker = new FlacSeeker(streamInfo, this.firstFrameOffset, firstFramePosition, inputLength);
        this.seeker = flacSeeker;
        return flacSeeker.getSeekMap();
    }

    private void readStreamMarker(ExtractorInput input) throws IOException {
        byte[] bytes = this.streamMarkerBytes;
        input.peekFully(bytes, 0, bytes.length);
        input.resetPeekPosition();
        this.state = 2;
    }

    private static Extractor[] createExtractors() {
        return new Extractor[]{new FlacExtractor()};
    }

    private void outputFrame() {
        // Converts a sample number to microseconds: sample 88200 at 44100 Hz gives 2,000,000.
        long timeUs = (this.sampleTimeUs * 1000000) / ((StreamMetadata) Util.castNonNull(this.streamInfo)).sampleRate;
        ((TrackOutput) Util.castNonNull(this.trackOutput)).sampleMetadata(timeUs, 1, this.pendingFrameBytes, 0, null);
    }

    private int readSamples(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        boolean endOfInput;
        Assertions.checkStateNotNull(this.trackOutput);
        Assertions.checkStateNotNull(this.streamInfo);
        BinarySearchSeeker currentSeeker = this.seeker;
        if (currentSeeker != null && currentSeeker.isSeeking()) {
            return this.seeker.handlePendingSeek(input, seekPosition);
        }
        // After a seek to a nonzero time the sample number is unknown; this call only reads it.
        if (this.sampleTimeUs == -1) {
            this.sampleTimeUs = FrameReader.getFirstSampleNumber(input, this.streamInfo);
            return 0;
        }
        int limit = this.scratchBuffer.limit();
        if (limit < 32768) {
            int bytesRead = input.read(this.scratchBuffer.getData(), limit, 32768 - limit);
            endOfInput = bytesRead == -1;
            if (!endOfInput) {
                this.scratchBuffer.setLimit(limit + bytesRead);
            } else if (this.scratchBuffer.bytesLeft() == 0) {
                outputFrame();
                return -1;
            }
        } else {
            endOfInput = false;
        }
        int startPosition = this.scratchBuffer.getPosition();
        int pendingBytes = this.pendingFrameBytes;
        int frameSize = this.maxFrameSize;
        // Skipping up to maxFrameSize bytes of the current frame keeps the search from matching
        // its own header; with no pending bytes and a size of 6, six bytes are skipped.
        if (pendingBytes < frameSize) {
            ParsableByteArray buffer = this.scratchBuffer;
            buffer.skipBytes(Math.min(frameSize - pendingBytes, buffer.bytesLeft()));
        }
        long nextSampleNumber = findFrameSync(this.scratchBuffer, endOfInput);
        int consumedBytes = this.scratchBuffer.getPosition() - startPosition;
        this.scratchBuffer.setPosition(startPosition);
        // Every byte scanned, up to the found header or the buffer end, goes to the track and
        // counts toward the current frame.
        this.trackOutput.sampleData(this.scratchBuffer, consumedBytes);
        this.pendingFrameBytes += consumedBytes;
        // A header was found, so the current frame ends here and the next starts at that header's
        // sample number.
        if (nextSampleNumber != -1) {
            outputFrame();
            this.pendingFrameBytes = 0;
            this.sampleTimeUs = nextSampleNumber;
        }
        // Move the unread tail to the start of the buffer so more data fits behind it.
        if (this.scratchBuffer.bytesLeft() < 16) {
            // The 16-byte threshold matches the window findFrameSync needs per candidate.
            int remaining = this.scratchBuffer.bytesLeft();
            System.arraycopy(this.scratchBuffer.getData(), this.scratchBuffer.getPosition(), this.scratchBuffer.getData(), 0, remaining);
            this.scratchBuffer.setPosition(0);
            this.scratchBuffer.setLimit(remaining);
        }
        return 0;
    }

    private void readMetadata(ExtractorInput input) throws IOException {
        this.metadata = MetadataReader.readId3Metadata(input, !this.parseId3);
        this.state = 1;
    }

    private void readStreamInfo(ExtractorInput input) throws IOException {
        MetadataReader.MetadataHolder holder = new MetadataReader.MetadataHolder(this.streamInfo);
        boolean lastBlock = false;
        while (!lastBlock) {
            // Blocks are read until one reports it is the last; the holder carries stream info
            // across them.
            lastBlock = MetadataReader.readMetadataBlock(input, holder);
            this.streamInfo = (StreamMetadata) Util.castNonNull(holder.streamMetadata);
        }
        Assertions.checkStateNotNull(this.streamInfo);
        this.maxFrameSize = Math.max(this.streamInfo.minFrameSize, 6);
        ((TrackOutput) Util.castNonNull(this.trackOutput)).format(this.streamInfo.getFormat(this.streamMarkerBytes, this.metadata));
        this.state = 4;
    }

    private void skipTags(ExtractorInput input) throws IOException {
        MetadataReader.readStreamMarker(input);
        this.state = 3;
    }

    @Override // Extractor
    public void seek(long position, long timeUs) {
        // Position 0 restarts at state 0 and re-reads the headers; otherwise any binary-search
        // seeker gets the target time.
        if (position == 0) {
            this.state = 0;
        } else {
            BinarySearchSeeker currentSeeker = this.seeker;
            if (currentSeeker != null) {
                currentSeeker.setSeekTargetUs(timeUs);
            }
        }
        // Time 0 means sample 0; any other time leaves the sample number to be read from the next
        // frame.
        this.sampleTimeUs = timeUs != 0 ? -1L : 0L;
        this.pendingFrameBytes = 0;
        this.scratchBuffer.reset(0);
    }

    @Override // Extractor
    public void init(ExtractorOutput output) {
        this.extractorOutput = output;
        this.trackOutput = output.track(0, 1);
        output.endTracks();
    }

    @Override // Extractor
    public boolean sniff(ExtractorInput input) throws IOException {
        MetadataReader.peekId3Metadata(input, false);
        return MetadataReader.checkAndPeekStreamMarker(input);
    }

    @Override // Extractor
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        // States run in order: ID3 data, marker bytes, stream marker, metadata blocks, frame start, frames.
        int currentState = this.state;
        if (currentState == 0) {
            readMetadata(input);
            return 0;
        }
        if (currentState == 1) {
            readStreamMarker(input);
            return 0;
        }
        if (currentState == 2) {
            skipTags(input);
            return 0;
        }
        if (currentState == 3) {
            readStreamInfo(input);
            return 0;
        }
        if (currentState == 4) {
            readFrameHeaderAndSeekMap(input);
            return 0;
        }
        if (currentState == 5) {
            return readSamples(input, seekPosition);
        }
        throw new IllegalStateException();
    }

    @Override // Extractor
    public void release() {
    }
}

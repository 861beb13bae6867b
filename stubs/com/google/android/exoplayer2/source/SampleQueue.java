// Stand-in for the player library ExoPlayer 2.5.x (com.google.android.exoplayer2), which no registry serves;
// samples written by a loading thread, read on the playback thread.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.Allocator;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class SampleQueue implements TrackOutput {

	public interface UpstreamFormatChangedListener {
		void onUpstreamFormatChanged(Format format);
	}

	private static final class Sample {
		long timeUs;
		int flags;
		byte[] data;
		Format format;
	}

	private final ArrayList<Sample> samples = new ArrayList<>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private int readIndex;			// relative to the first kept sample
	private int discardedCount;		// samples dropped from the front so far
	private Format upstreamFormat;
	private Format downstreamFormat;
	private UpstreamFormatChangedListener listener;

	/**
	 * The allocator is ignored, and samples are kept as whole byte arrays rather than in memory
	 * taken from the allocator.
	 */
	public SampleQueue(Allocator allocator) {
	}

	public void setUpstreamFormatChangeListener(UpstreamFormatChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void format(Format format) {
		synchronized (this) {
			upstreamFormat = format;
		}
		// Here the listener hears every call, even one that repeats the same format; the library
		// notifies it only when the format differs from the last one.
		if (listener != null) {
			listener.onUpstreamFormatChanged(format);
		}
	}

	// appends sample data
	@Override
	public synchronized void appendSampleData(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		pending.write(bytes, 0, bytes.length);
	}

	// the last size bytes appended (offset bytes before the end) form a sample
	@Override
	public synchronized void sampleMetadata(long timeUs, int flags, int size, int offset, byte[] encryptionKey) {
		byte[] all = pending.toByteArray();
		int end = all.length - offset;
		Sample sample = new Sample();
		sample.timeUs = timeUs;
		sample.flags = flags;
		sample.data = new byte[size];
		System.arraycopy(all, end - size, sample.data, 0, size);
		sample.format = upstreamFormat;
		samples.add(sample);
		pending.reset();
		pending.write(all, end, offset);
	}

	public synchronized void reset() {
		discardedCount += samples.size();
		samples.clear();
		pending.reset();
		readIndex = 0;
	}

	public synchronized void rewind() {
		readIndex = 0;
	}

	// returns the number of samples skipped, or -1 if timeUs is not in the buffer
	public synchronized int advanceTo(long timeUs, boolean toKeyframe, boolean allowTimeBeyondBuffer) {
		if (readIndex >= samples.size() || timeUs < samples.get(readIndex).timeUs
				|| (timeUs > getLargestQueuedTimestampUs() && !allowTimeBeyondBuffer)) {
			return -1;
		}
		int target = -1;
		for (int i = readIndex; i < samples.size() && samples.get(i).timeUs <= timeUs; i++) {
			if (!toKeyframe || (samples.get(i).flags & C.BUFFER_FLAG_KEY_FRAME) != 0) {
				target = i;
			}
		}
		if (target == -1) {
			return -1;
		}
		int skipped = target - readIndex;
		readIndex = target;
		return skipped;
	}

	public synchronized int getReadIndex() {
		return discardedCount + readIndex;
	}

	public synchronized int getWriteIndex() {
		return discardedCount + samples.size();
	}

	public synchronized void discardTo(long timeUs, boolean toKeyframe, boolean stopAtReadPosition) {
		int limit = stopAtReadPosition ? readIndex : samples.size();
		int count = 0;
		for (int i = 0; i < limit && samples.get(i).timeUs < timeUs; i++) {
			if (!toKeyframe || (samples.get(i).flags & C.BUFFER_FLAG_KEY_FRAME) != 0) {
				count = i;
			}
		}
		discard(count);
	}

	public synchronized void discardToRead() {
		discard(readIndex);
	}

	public synchronized void discardToEnd() {
		discard(samples.size());
	}

	private void discard(int count) {
		samples.subList(0, count).clear();
		discardedCount += count;
		readIndex = Math.max(0, readIndex - count);
	}

	public synchronized long getLargestQueuedTimestampUs() {
		// Only samples still kept are counted, so the result can go down after a discard and an
		// empty queue gives Long.MIN_VALUE; the library also counts discarded samples.
		long largest = Long.MIN_VALUE;
		for (Sample sample : samples) {
			largest = Math.max(largest, sample.timeUs);
		}
		return largest;
	}

	public synchronized boolean hasNextSample() {
		return readIndex < samples.size();
	}

	public synchronized int advanceToEnd() {
		int skipped = samples.size() - readIndex;
		readIndex = samples.size();
		return skipped;
	}

	public synchronized Format getUpstreamFormat() {
		return upstreamFormat;
	}

	public synchronized int read(FormatHolder formatHolder, DecoderInputBuffer buffer,
			boolean formatRequired, boolean loadingFinished, long decodeOnlyUntilUs) {
		if (readIndex >= samples.size()) {
			if (loadingFinished) {
				buffer.flags = C.BUFFER_FLAG_END_OF_STREAM;
				return C.RESULT_BUFFER_READ;
			}
			if (upstreamFormat != null && (formatRequired || upstreamFormat != downstreamFormat)) {
				formatHolder.format = downstreamFormat = upstreamFormat;
				return C.RESULT_FORMAT_READ;
			}
			return C.RESULT_NOTHING_READ;
		}
		Sample sample = samples.get(readIndex);
		if (formatRequired || sample.format != downstreamFormat) {
			formatHolder.format = downstreamFormat = sample.format;
			return C.RESULT_FORMAT_READ;
		}
		if (buffer.data == null || buffer.data.capacity() < sample.data.length) {
			buffer.data = ByteBuffer.allocate(sample.data.length);
		}
		buffer.data.put(sample.data);
		buffer.timeUs = sample.timeUs;
		buffer.flags = sample.flags | (sample.timeUs < decodeOnlyUntilUs ? C.BUFFER_FLAG_DECODE_ONLY : 0);
		readIndex++;
		return C.RESULT_BUFFER_READ;
	}
}

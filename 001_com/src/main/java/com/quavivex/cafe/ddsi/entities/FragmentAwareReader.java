/*
 * Reader base that rebuilds fragmented data. Each fragment is matched to a known writer proxy and
 * stored in a FragmentReassembler kept on that proxy under the sample's first sequence number.
 * Once all parts are present, the composed message goes through ReaderBase.handleData like an
 * unfragmented sample. Fragments from unknown writers are logged and dropped. The gap, heartbeat,
 * nack-frag and wait overrides have empty bodies.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.mem.GuidPool;
import com.quavivex.cafe.ddsi.messages.DataFragMessage;
import com.quavivex.cafe.ddsi.messages.DataMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatMessage;
import com.quavivex.cafe.ddsi.messages.InfoSourceMessage;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.protocol.handlers.datafragments.FragmentReassembler;
import com.quavivex.cafe.ddsi.utils.MessageValidator;

import gnu.trove.map.TLongObjectMap;

import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;

public abstract class FragmentAwareReader extends ReaderBase {

	
	public FragmentAwareReader(GUID_t g, boolean r, TLongObjectMap<TypedParameter<?>> propertyList,
			DdsiParticipant<?, ?, ?> participant, DDSIReaderHistoryCache htc, DDSIReaderEventsManager eventsManager) {
		super(g,r,propertyList,participant,htc,eventsManager);
	}

	@Override
	public final void handleGap(DataMessage msg) {
		
	}

	
	@Override
	public final void handleHeartbeat(InfoSourceMessage msg) {
		
	}


	@Override
	public void waitForHistoricalData(Duration timeout) throws TimeoutException {
		
	}

	@Override
	public final void waitUntil(long time) throws TimeoutException {
		
	}

	@Override
	public final void handleNackFrag(HeartbeatMessage msg) {
		
	}

	@Override
	public final synchronized void handleDataFrag(HeartbeatFragMessage msg) {
		// The pooled GUID is released on each exit path, both by the early return below and by the
		// final line, while handleData acquires and releases its own.
		GUID_t wguid = GuidPool.acquire(msg.getGuidPrefix(), msg.getWriterId());
		Writer wp = getWriterProxy(wguid);
		if (wp != null) {
			FragmentReassembler df;
			long writerSN = 0;
			
			// When exceedsFragmentSize returns false, the message is logged as invalid and dropped
			// before any reassembler is created or looked up.
			if(!MessageValidator.exceedsFragmentSize(msg)){
				LOG.warn("Local Reader {} received an invalid DataFrag message from Writer {}: {}", guid, wguid, msg);
				GuidPool.release(wguid);
				return;
				
			}

			writerSN = msg.getFirstSequenceNumber();
			LOG.trace(new StringBuilder("Treat DataFragSubMessage").append(msg.toString()).toString());

			// Fragments of one sample share this sequence number, so the first fragment seen
			// creates the reassembler and later ones join it.
			df = wp.getDataFragment(writerSN);
			if (df == null) {
				df = new FragmentReassembler();
				wp.putDataFragment(writerSN, df);
			}

			df.addFragment(msg);
			if (df.tryAssemble()) {
				DataFragMessage composedData = df.getMessage();
				if (composedData != null) {
					LOG.trace("Reader {} : Data recomposition successful", guid);
					handleData(composedData);
				} else {
					LOG.warn("Local Reader {} failed to re-compose fragmented message from remote Writer {}", guid, wguid);
				}
				
				// The reassembler is removed once tryAssemble succeeds, even when no message could
				// be composed, so a later fragment with the same sequence number starts a fresh
				// one.
				wp.removeDataFragment(writerSN);
			} else {
				LOG.trace("Reader {} : Fragments from {} still missing to recompose data", guid, wguid);
			}

		} else { // proxy not found
			LOG.trace("Reader {} : DataFrag  received from {} : writer_proxy not found", guid, wguid);
		}
		GuidPool.release(wguid);
	}
}

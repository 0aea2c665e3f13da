package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.messages.DataFragSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragSubMessage;

/**
 * This class check the coherency of DataFragSubMessage and
 * HeartbeatFragSubMessage. Each check returns false if an illegal parameter
 * is found.
 */
public class CheckData {

	public static boolean checkDataFrag(DataFragSubMessage dataFrag) {
		if (dataFrag.getWriterSN() <= 0
				||

				dataFrag.getFragmentSize() <= 0 ||

				dataFrag.getDataSize() < dataFrag.getFragmentSize() ||

				dataFrag.getFragmentsInSubmessage() <= 0

		)
			return false;

		// the starting fragment number must be within the total number of
		// fragments of the data
		long fragmentsTotalNumber = (dataFrag.getDataSize()
				+ dataFrag.getFragmentSize() - 1) / dataFrag.getFragmentSize();
		if (dataFrag.getFragmentStartingNum() <= 0
				|| dataFrag.getFragmentStartingNum() > fragmentsTotalNumber)
			return false;

		dataFrag.getOctetsToNextHeader();
		dataFrag.getExtraFlags();

		// the payload must fit in the fragments carried by this submessage
		long size = (long) dataFrag.getFragmentSize() * dataFrag.getFragmentsInSubmessage();
		if (dataFrag.getPayload().readableBytes() > size)
			return false;
		
		return true;
	}

	public static boolean checkHeartBeatFrag(HeartbeatFragSubMessage heartBeatFrag) {
		
		if (heartBeatFrag.getWriterSN() <= 0
				||

				heartBeatFrag.getLastFragmentNum() <= 0)
			return false;

		return true;
	}
}

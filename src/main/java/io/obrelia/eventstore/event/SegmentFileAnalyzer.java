/*
 * Scans a segment held in a ByteBuffer one transaction at a time, after skipping a segment header
 * of one byte and one int. Each transaction is an int data length, one byte, a short event count,
 * the length-prefixed events and a trailing int checksum. analyze walks until it reads a
 * non-positive length, counting events and transactions and, if asked, checksum mismatches.
 * position walks only until the target sequence number is covered. Both reset the buffer to 0 and
 * leave its position where the walk stopped.
 */
package io.obrelia.eventstore.event;

import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SegmentFileAnalyzer {
    private static final Logger log = LoggerFactory.getLogger(SegmentFileAnalyzer.class);
    private int nrOfEvents;
    /**
     * Counts transactions whose stored checksum differs from the computed one; it stays 0 when
     * validate is false.
     */
    private int nrOfErrors;
    private int nrOfTransactions;

    static SegmentFileAnalyzer analyze(ByteBuffer buffer, long segmentNumber, boolean validate) {
        SegmentFileAnalyzer segmentFileAnalyzer = new SegmentFileAnalyzer();
        buffer.position(0);
        // skip the segment header
        buffer.get();
        buffer.getInt();
        int eventsDataLength;
        // A length of zero or less ends the scan.
        while ((eventsDataLength = buffer.getInt()) > 0) {
            buffer.get();
            short nrOfMessages = buffer.getShort();
            segmentFileAnalyzer.nrOfEvents += nrOfMessages;
            segmentFileAnalyzer.nrOfTransactions++;
            int pos = buffer.position();
            for (short i = 0; i < nrOfMessages; i++) {
                int bytes = buffer.getInt();
                // Each event is copied out only to move the position past it, so the distance
                // walked can be checked against the stated length.
                byte[] eventData = new byte[bytes];
                buffer.get(eventData);
            }
            int realEventDataLength = buffer.position() - pos;
            if (realEventDataLength != eventsDataLength) {
                // Stepping back over the transaction header gives the position where the transaction
                // starts.
                log.warn("Wrong event length in segment {} at position {}, file says: {}, data says: {}", segmentNumber, pos - AbstractWriteOnlyStorage.HEADER_BYTES, eventsDataLength, buffer.position() - pos);
                throw new EventStoreException(ErrorCode.DATAFILE_READ_ERROR, "Invalid event length at position: " + (pos - AbstractWriteOnlyStorage.HEADER_BYTES));
            }
            if (validate) {
                // This is an absolute read: the checksum sits right after the event data, and
                // reading it does not move the position.
                int checksumInFile = buffer.getInt(pos + realEventDataLength);
                Checksum checksum = new Checksum();
                checksum.update(buffer, pos, realEventDataLength);
                if (checksumInFile != checksum.get()) {
                    log.info("Expected checksum: {}, calculated is {}", checksumInFile, checksum.get());
                    segmentFileAnalyzer.nrOfErrors++;
                }
            }

            // Moves past the checksum to the next transaction's length field.
            buffer.position(pos + realEventDataLength + AbstractWriteOnlyStorage.TX_CHECKSUM_BYTES);
        }

        return segmentFileAnalyzer;
    }

    int getNrOfEvents() {
        return nrOfEvents;
    }

    int getNrOfTransactions() {
        return nrOfTransactions;
    }

    int getNrOfErrors() {
        return nrOfErrors;
    }

    public static SegmentFileAnalyzer position(ByteBuffer buffer, long segmentNumber, long sequenceNumber) {
        SegmentFileAnalyzer segmentFileAnalyzer = new SegmentFileAnalyzer();
        buffer.position(0);
        // skip the segment header
        buffer.get();
        buffer.getInt();
        // Stops once the events counted so far reach the target. With segment 100, target 105 and
        // three events per transaction, it stops after two transactions (106 >= 105) and is
        // positioned at the start of the third.
        while (segmentNumber + segmentFileAnalyzer.nrOfEvents < sequenceNumber) {
            int eventsDataLength = buffer.getInt();
            buffer.get();
            segmentFileAnalyzer.nrOfEvents += buffer.getShort();
            segmentFileAnalyzer.nrOfTransactions++;

            buffer.position(buffer.position() + eventsDataLength + AbstractWriteOnlyStorage.TX_CHECKSUM_BYTES);
        }
        return segmentFileAnalyzer;
    }
}

/*
 * Walks one segment's buffer in order, decoding transactions and handing out their events singly
 * or as whole transactions. A transaction is a 4-byte size, a version byte, a 2-byte message
 * count, that many length-prefixed messages and 4 trailing bytes. A size of 0 or -1 ends the file.
 * forwardTo moves the reader to a sequence number, and nextEvent or nextTransaction continue from
 * there. All three share position, currentSequenceNumber and the pending event list.
 */
package io.obrelia.eventstore.event.file;

import io.obrelia.eventstore.event.EventMessageWithToken;
import io.obrelia.eventstore.event.TransactionMessageWithToken;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;
import io.obrelia.eventstore.grpc.ProtobufEventMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatafileReader {

    private static final Logger logger = LoggerFactory.getLogger(DatafileReader.class);

    private final ByteBuffer buffer;

    private final Datafile inputDatafile;
    /**
     * Sequence number the next decoded message gets; it starts at the segment number and grows by
     * one per message read or skipped.
     */
    private long currentSequenceNumber;
    /**
     * Messages decoded but not yet handed out, filled by whole transactions or by the tail of one
     * when forwardTo lands inside it.
     */
    private final List<EventMessageWithToken> eventsInTransaction = new LinkedList<>();
    private byte transactionVersion;
    private int position;

    private boolean closed;

    DatafileReader(Datafile inputDatafile, long firstSequenceNumber) {
        this.inputDatafile = inputDatafile;
        this.buffer = inputDatafile.getReadBuffer();
        this.currentSequenceNumber = firstSequenceNumber;
        // The first 5 bytes of the buffer come before the first transaction and are skipped.
        this.position = 5;
    }

    public void forwardTo(long firstSequence, boolean forceStartTransaction) {
        try {
            // Skips whole transactions while they end before firstSequence. Example: at 100 a
            // transaction of 3 messages covers 100 to 102, so for firstSequence 103 it is skipped
            // and the reader moves on to 103.
            while (firstSequence > currentSequenceNumber) {
                int size = buffer.getInt(position);
                position+=4;
                // The end marker closes the reader; a read-only file is expected to end with -1,
                // so a 0 there is logged.
                if (size == -1 || size == 0) {
                    if( ! inputDatafile.isWritable() && size == 0) {
                        logger.warn("Readonly file {} not ended with -1", inputDatafile.getSegment());
                    }
                    closed=true;
                    inputDatafile.close();
                    return;
                }
                // skip the transaction version
                buffer.get(position++);
                short nrOfMessages = buffer.getShort(position);
                position+=2;
                if (firstSequence >= currentSequenceNumber + nrOfMessages) {
                    // The size counts only the message bytes, so skipping adds it plus the 4
                    // trailing bytes, the header having been read already.
                    position+=size+4;
                    currentSequenceNumber += nrOfMessages;
                } else {
                    // Callers that must start on a transaction boundary get an error instead of a
                    // partial transaction.
                    if (forceStartTransaction) {
                        throw new EventStoreException(ErrorCode.INVALID_TRANSACTION_TOKEN, "FirstSequence in middle of transaction, firstSequence=" + firstSequence + ", current="
                                + currentSequenceNumber + ", nrOfMessages="
                                + nrOfMessages);
                    }
                    // Example: at 100 with 3 messages and firstSequence 102, skip is 2, so
                    // messages 100 and 101 are passed over, 102 goes into the pending list and the
                    // loop ends at 103.
                    short skip = (short)(firstSequence - currentSequenceNumber);
                    for (short i = 0; i < skip; i++) {
                        int messageSize = buffer.getInt(position);
                        position+= 4 + messageSize;
                        currentSequenceNumber++;

                    }
                    // we are in the middle of the transaction

                    for (short i = skip; i < nrOfMessages; i++) {
                        addEvent();
                    }
                    // Steps over the transaction's 4 trailing bytes.
                    position+=4;
                }
            }
        } catch (IOException ioe) {
            throw new IllegalArgumentException("error forwarding to " + firstSequence + ",last sequence number was"
                    + currentSequenceNumber + ",position was " + position, ioe);
        }
    }

    /**
     * Decodes the length-prefixed message at position, tags it with the current sequence number
     * and its start offset, then advances both.
     */
    private void addEvent() throws IOException {
        int positionInFile = position;
        int messageSize = buffer.getInt(position);
        position+=4;
        byte[] message = new byte[messageSize];
        for( int i=0; i < messageSize; i++) {
            message[i] = buffer.get(position+i);
        }
        position+= messageSize;
        eventsInTransaction.add(getProtobufEventMessage(message, positionInFile));
        currentSequenceNumber++;
    }

    private EventMessageWithToken getProtobufEventMessage(byte[] message, int positionInFile)
            throws IOException {
        return new EventMessageWithToken(ProtobufEventMessage.readFrom(message), currentSequenceNumber, positionInFile);
    }

    public EventMessageWithToken nextEvent() {
        // Pending events from an earlier transaction or from forwardTo go out first; after that
        // one more transaction is read, and null means the end of the file.
        if (!eventsInTransaction.isEmpty()) {
            return eventsInTransaction.remove(0);
        }
        readTransaction();
        if (!eventsInTransaction.isEmpty()) {
            return eventsInTransaction.remove(0);
        }

        return null;
    }

    public TransactionMessageWithToken nextTransaction() {
        // Captured before reading so the result carries the sequence number of the transaction's
        // first message.
        long sequenceNumber = currentSequenceNumber;
        if( ! readTransaction()) {
            return null;
        }

        TransactionMessageWithToken transactionMessageWithToken = new TransactionMessageWithToken(sequenceNumber,
                                                                                                 transactionVersion,
                                                                                                 eventsInTransaction.stream()
                                                                                                                    .map(ev -> (ProtobufEventMessage) ev
                                                                                                                            .getEventMessage())
                                                                                                                    .toArray(ProtobufEventMessage[]::new));
        // Cleared so the same events are not handed out again by nextEvent.
        eventsInTransaction.clear();
        return transactionMessageWithToken;
    }

    private boolean readTransaction() {
        try {
           // Once the end marker has been seen, further calls return false without reading the
           // buffer.
           if( closed ) return false;
            int size = buffer.getInt(position);
            position+=4;
            if (size == -1 || size == 0) {
                if( ! inputDatafile.isWritable() && size == 0) {
                    logger.warn("Readonly file {} not ended with -1", inputDatafile.getSegment());
                }
                closed=true;
                inputDatafile.close();
                return false;
            }
            transactionVersion = buffer.get(position++);
            short nrOfMessages = buffer.getShort(position);
            position+=2;
            for (int idx = 0; idx < nrOfMessages; idx++) {
                addEvent();
            }

            position+=4;
            return true;
        } catch (IOException ioe) {
            throw new EventStoreException(ErrorCode.DATAFILE_READ_ERROR, ioe.getMessage(), ioe);
        }
    }
}

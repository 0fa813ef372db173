/*
 * Immutable request message with four fields (a 64-bit tracking token, a 64-bit permit count, an
 * optional nested NodeInfo requester and a restart flag) plus its mutable Builder. Instances come
 * either from the Builder, whose buildPartial copies its fields into a new message, or from
 * PARSER, which runs the stream-reading constructor. writeTo and getSerializedSize emit only
 * fields that differ from their defaults, and the immutable message memoizes both its size and its
 * hash code. DEFAULT_INSTANCE is the shared all-default value that newBuilder starts from, and an
 * absent requester reads as NodeInfo's default instance.
 */
package io.obrelia.eventstore.grpc.internal;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

/**
 * Protobuf type {@code io.obrelia.eventstore.grpc.internal.GetTransactionsRequest}
 */
public  final class GetTransactionsRequest extends
        GeneratedMessageV3 implements
        GetTransactionsRequestOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use GetTransactionsRequest.newBuilder() to construct.
    private GetTransactionsRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    /**
     * Sets the zero, false and null defaults. DEFAULT_INSTANCE uses this constructor, and the
     * parsing constructor calls it first so that fields missing from the input keep these values.
     */
    private GetTransactionsRequest() {
        trackingToken_ = 0L;
        numberOfPermits_ = 0L;
        restart_ = false;
    }

    /**
     * Always reports an empty set. Tags that the parser skips are therefore not kept on the
     * message, and the Builder's unknown-field setters below discard their argument as well.
     */
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return UnknownFieldSet.getDefaultInstance();
    }
    /**
     * Reads tag after tag until readTag returns 0 at the end of input. Each known tag overwrites
     * or merges one field, so a field that appears twice keeps its last scalar value.
     */
    private GetTransactionsRequest(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        int mutable_bitField0_ = 0;
        try {
            boolean done = false;
            while (!done) {
                // A tag packs the field number and the wire type as (number << 3) | type. For
                // example, field 2 with varint type 0 gives 2 << 3 | 0 = 16.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        continue;
                    // 8 = 1 << 3 | 0, the varint encoding of tracking_token.
                    case 8: {

                        trackingToken_ = input.readInt64();
                        continue;
                    }
                    case 16: {

                        numberOfPermits_ = input.readInt64();
                        continue;
                    }
                    // 26 = 3 << 3 | 2, the length-delimited encoding of requester. If requester
                    // was already read, the new occurrence is merged into the earlier one instead
                    // of replacing it.
                    case 26: {
                        NodeInfo.Builder subBuilder = null;
                        if (requester_ != null) {
                            subBuilder = requester_.toBuilder();
                        }
                        requester_ = input.readMessage(NodeInfo.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(requester_);
                            requester_ = subBuilder.buildPartial();
                        }

                        continue;
                    }
                    // 32 = 4 << 3 | 0, the varint encoding of restart.
                    case 32: {

                        restart_ = input.readBool();
                        continue;
                    }
                    // Any other tag is skipped. skipField returns false on an end-group tag, which
                    // also ends the loop.
                    default: {
                        if (!input.skipField(tag)) {
                            done = true;
                        }
                        continue;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the fields read so far. Builder.mergeFrom(CodedInputStream, ...) retrieves
            // them through getUnfinishedMessage before it rethrows.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Other I/O failures are wrapped so that callers only ever see
            // InvalidProtocolBufferException, carrying the partial message in the same way.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            makeExtensionsImmutable();
        }
    }
    public static final com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
        return InternalApi.internal_static_io_obrelia_eventstore_grpc_internal_GetTransactionsRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return InternalApi.internal_static_io_obrelia_eventstore_grpc_internal_GetTransactionsRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        GetTransactionsRequest.class, GetTransactionsRequest.Builder.class);
    }

    /**
     * Field-number constants. Each one equals its tag shifted right by 3, and hashCode mixes them
     * in.
     */
    public static final int TRACKING_TOKEN_FIELD_NUMBER = 1;
    private long trackingToken_;
    /**
     * <code>int64 tracking_token = 1;</code>
     */
    public long getTrackingToken() {
        return trackingToken_;
    }

    public static final int NUMBER_OF_PERMITS_FIELD_NUMBER = 2;
    private long numberOfPermits_;
    /**
     * <code>int64 number_of_permits = 2;</code>
     */
    public long getNumberOfPermits() {
        return numberOfPermits_;
    }

    public static final int REQUESTER_FIELD_NUMBER = 3;
    private NodeInfo requester_;
    /**
     * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
     */
    public boolean hasRequester() {
        return requester_ != null;
    }
    /**
     * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
     */
    public NodeInfo getRequester() {
        // Never returns null. When no requester is present it returns NodeInfo's default instance,
        // so callers that must tell absence apart have to check hasRequester.
        return requester_ == null ? NodeInfo.getDefaultInstance() : requester_;
    }
    /**
     * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
     */
    public NodeInfoOrBuilder getRequesterOrBuilder() {
        return getRequester();
    }

    public static final int RESTART_FIELD_NUMBER = 4;
    private boolean restart_;
    /**
     * <code>bool restart = 4;</code>
     */
    public boolean getRestart() {
        return restart_;
    }

    /**
     * Cache of the initialization check: -1 means not yet computed, 1 means true and 0 means
     * false.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // The message has no required fields, so the check always ends with 1 and true.
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes fields in ascending field-number order and skips any field still at its default. The
     * default instance therefore writes no bytes.
     */
    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws java.io.IOException {
        // Example: with trackingToken_ 5 this writes tag 8 followed by varint 5, two bytes in
        // total. With trackingToken_ 0 it writes nothing.
        if (trackingToken_ != 0L) {
            output.writeInt64(1, trackingToken_);
        }
        if (numberOfPermits_ != 0L) {
            output.writeInt64(2, numberOfPermits_);
        }
        if (requester_ != null) {
            output.writeMessage(3, getRequester());
        }
        if (restart_ != false) {
            output.writeBool(4, restart_);
        }
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until first computed. Caching is valid because the message's fields
        // do not change after construction.
        int size = memoizedSize;
        if (size != -1) return size;

        // Applies the same default-skipping conditions as writeTo, so the size matches exactly the
        // bytes that writeTo emits.
        size = 0;
        if (trackingToken_ != 0L) {
            size += com.google.protobuf.CodedOutputStream
                    .computeInt64Size(1, trackingToken_);
        }
        if (numberOfPermits_ != 0L) {
            size += com.google.protobuf.CodedOutputStream
                    .computeInt64Size(2, numberOfPermits_);
        }
        if (requester_ != null) {
            size += com.google.protobuf.CodedOutputStream
                    .computeMessageSize(3, getRequester());
        }
        if (restart_ != false) {
            size += com.google.protobuf.CodedOutputStream
                    .computeBoolSize(4, restart_);
        }
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Non-GetTransactionsRequest arguments fall back to the superclass comparison.
        if (!(obj instanceof GetTransactionsRequest)) {
            return super.equals(obj);
        }
        GetTransactionsRequest other = (GetTransactionsRequest) obj;

        boolean result = true;
        result = result && (getTrackingToken()
                == other.getTrackingToken());
        result = result && (getNumberOfPermits()
                == other.getNumberOfPermits());
        // Presence is compared before content, so an absent requester never equals an explicit
        // default NodeInfo.
        result = result && (hasRequester() == other.hasRequester());
        if (hasRequester()) {
            result = result && getRequester()
                    .equals(other.getRequester());
        }
        result = result && (getRestart()
                == other.getRestart());
        return result;
    }

    @Override
    public int hashCode() {
        // A memoizedHashCode of 0 means not yet computed. A hash that really works out to 0 is
        // recomputed on every call but is still correct.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each field contributes its field number and then its value with fixed multipliers.
        // Requester counts only when present, which keeps hashCode consistent with equals.
        int hash = 41;
        hash = (19 * hash) + getDescriptorForType().hashCode();
        hash = (37 * hash) + TRACKING_TOKEN_FIELD_NUMBER;
        hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
                getTrackingToken());
        hash = (37 * hash) + NUMBER_OF_PERMITS_FIELD_NUMBER;
        hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
                getNumberOfPermits());
        if (hasRequester()) {
            hash = (37 * hash) + REQUESTER_FIELD_NUMBER;
            hash = (53 * hash) + getRequester().hashCode();
        }
        hash = (37 * hash) + RESTART_FIELD_NUMBER;
        hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
                getRestart());
        // unknownFields is the superclass field, not getUnknownFields() above.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each byte-based overload hands the input straight to PARSER, which builds the message
     * through the parsing constructor.
     */
    public static GetTransactionsRequest parseFrom(
            com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static GetTransactionsRequest parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static GetTransactionsRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static GetTransactionsRequest parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * The stream overloads go through GeneratedMessageV3 helpers, so stream read failures surface
     * as IOException.
     */
    public static GetTransactionsRequest parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static GetTransactionsRequest parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * The delimited forms first read a varint length prefix, which lets several messages be read
     * one after another from one stream.
     */
    public static GetTransactionsRequest parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    public static GetTransactionsRequest parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static GetTransactionsRequest parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static GetTransactionsRequest parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * toBuilder on DEFAULT_INSTANCE returns an empty Builder, so new builders start with all
     * defaults.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Starts empty and merges the prototype, so only the prototype's non-default fields are
     * copied.
     */
    public static Builder newBuilder(GetTransactionsRequest prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // Skips the merge for the default instance because it would copy nothing.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * A builder created with a parent notifies that parent through onChanged when it is edited.
     */
    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code io.obrelia.eventstore.grpc.internal.GetTransactionsRequest}
     */
    public  static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            GetTransactionsRequestOrBuilder {
        /**
         * The Builder keeps its own copies of the four fields. Requester lives either in
         * requester_ or, once a nested builder has been requested, in requesterBuilder_, and never
         * in both.
         */
        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return InternalApi.internal_static_io_obrelia_eventstore_grpc_internal_GetTransactionsRequest_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return InternalApi.internal_static_io_obrelia_eventstore_grpc_internal_GetTransactionsRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            GetTransactionsRequest.class, Builder.class);
        }

        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        /**
         * The if-block is empty, so requesterBuilder_ is created only when
         * getRequesterFieldBuilder is first called.
         */
        private void maybeForceBuilderInitialization() {
            if (com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders) {
            }
        }
        /**
         * Resets every field to its default and drops any nested requester builder, which returns
         * the Builder to requester_ mode.
         */
        @Override
        public Builder clear() {
            super.clear();
            trackingToken_ = 0L;

            numberOfPermits_ = 0L;

            if (requesterBuilder_ == null) {
                requester_ = null;
            } else {
                requester_ = null;
                requesterBuilder_ = null;
            }
            restart_ = false;

            return this;
        }

        @Override
        public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
            return InternalApi.internal_static_io_obrelia_eventstore_grpc_internal_GetTransactionsRequest_descriptor;
        }

        @Override
        public GetTransactionsRequest getDefaultInstanceForType() {
            return GetTransactionsRequest.getDefaultInstance();
        }

        /**
         * isInitialized is always true for this message, so build never throws and returns the
         * same result as buildPartial.
         */
        @Override
        public GetTransactionsRequest build() {
            GetTransactionsRequest result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Copies the scalars directly. The requester comes from whichever of the two storage modes
         * is active, and a nested builder is built at this point.
         */
        @Override
        public GetTransactionsRequest buildPartial() {
            GetTransactionsRequest result = new GetTransactionsRequest(this);
            result.trackingToken_ = trackingToken_;
            result.numberOfPermits_ = numberOfPermits_;
            if (requesterBuilder_ == null) {
                result.requester_ = requester_;
            } else {
                result.requester_ = requesterBuilder_.build();
            }
            result.restart_ = restart_;
            // Lets the superclass track that a message has been built from this Builder, which
            // affects how later changes are reported.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return (Builder) super.clone();
        }

        @Override
        public Builder setField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return (Builder) super.setField(field, value);
        }
        @Override
        public Builder clearField(
                com.google.protobuf.Descriptors.FieldDescriptor field) {
            return (Builder) super.clearField(field);
        }
        @Override
        public Builder clearOneof(
                com.google.protobuf.Descriptors.OneofDescriptor oneof) {
            return (Builder) super.clearOneof(oneof);
        }
        @Override
        public Builder setRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                int index, Object value) {
            return (Builder) super.setRepeatedField(field, index, value);
        }
        @Override
        public Builder addRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return (Builder) super.addRepeatedField(field, value);
        }
        /**
         * A message of this same type takes the typed merge below. Any other Message goes to the
         * superclass's descriptor-based merge.
         */
        @Override
        public Builder mergeFrom(com.google.protobuf.Message other) {
            if (other instanceof GetTransactionsRequest) {
                return mergeFrom((GetTransactionsRequest)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Merging the shared default instance changes nothing, so it returns at once.
         */
        public Builder mergeFrom(GetTransactionsRequest other) {
            if (other == GetTransactionsRequest.getDefaultInstance()) return this;
            // Only non-default scalars overwrite. For example, with the builder's token at 5,
            // merging a message whose token is 0 leaves 5, so a merge can never reset a field to
            // zero or false.
            if (other.getTrackingToken() != 0L) {
                setTrackingToken(other.getTrackingToken());
            }
            if (other.getNumberOfPermits() != 0L) {
                setNumberOfPermits(other.getNumberOfPermits());
            }
            // A present requester is merged into the existing one field by field rather than
            // replacing it.
            if (other.hasRequester()) {
                mergeRequester(other.getRequester());
            }
            if (other.getRestart() != false) {
                setRestart(other.getRestart());
            }
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Parses a complete message and merges it. Whatever was parsed before a failure is merged
         * too, in the finally block.
         */
        @Override
        public Builder mergeFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            GetTransactionsRequest parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Recovers the partial message that the parsing constructor attached, then
                // rethrows with the underlying IOException unwrapped.
                parsedMessage = (GetTransactionsRequest) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        private long trackingToken_ ;
        /**
         * <code>int64 tracking_token = 1;</code>
         */
        public long getTrackingToken() {
            return trackingToken_;
        }
        /**
         * <code>int64 tracking_token = 1;</code>
         */
        public Builder setTrackingToken(long value) {

            trackingToken_ = value;
            // Scalar setters accept any long, including negative values. onChanged tells a parent
            // builder, if there is one, that this Builder was edited.
            onChanged();
            return this;
        }
        /**
         * <code>int64 tracking_token = 1;</code>
         */
        public Builder clearTrackingToken() {

            trackingToken_ = 0L;
            onChanged();
            return this;
        }

        private long numberOfPermits_ ;
        /**
         * <code>int64 number_of_permits = 2;</code>
         */
        public long getNumberOfPermits() {
            return numberOfPermits_;
        }
        /**
         * <code>int64 number_of_permits = 2;</code>
         */
        public Builder setNumberOfPermits(long value) {

            numberOfPermits_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>int64 number_of_permits = 2;</code>
         */
        public Builder clearNumberOfPermits() {

            numberOfPermits_ = 0L;
            onChanged();
            return this;
        }

        private NodeInfo requester_ = null;
        private com.google.protobuf.SingleFieldBuilderV3<
                NodeInfo, NodeInfo.Builder, NodeInfoOrBuilder> requesterBuilder_;
        /**
         * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
         */
        public boolean hasRequester() {
            // True once a nested builder exists, even if nothing was set through it, because
            // getRequesterBuilder creates one holding the default NodeInfo.
            return requesterBuilder_ != null || requester_ != null;
        }
        /**
         * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
         */
        public NodeInfo getRequester() {
            // Reads from whichever storage mode is active. When nothing is set, both modes yield
            // NodeInfo's default instance and never null.
            if (requesterBuilder_ == null) {
                return requester_ == null ? NodeInfo.getDefaultInstance() : requester_;
            } else {
                return requesterBuilder_.getMessage();
            }
        }
        /**
         * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
         */
        public Builder setRequester(NodeInfo value) {
            // In requester_ mode a null value throws NullPointerException before any state
            // changes.
            if (requesterBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                requester_ = value;
                onChanged();
            } else {
                requesterBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
         */
        public Builder setRequester(
                NodeInfo.Builder builderForValue) {
            // Builds the passed builder at once, so later edits to builderForValue do not reach
            // this Builder.
            if (requesterBuilder_ == null) {
                requester_ = builderForValue.build();
                onChanged();
            } else {
                requesterBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
         */
        public Builder mergeRequester(NodeInfo value) {
            // If a requester is already stored, the value's set fields are layered over it.
            // Otherwise value is stored as it is.
            if (requesterBuilder_ == null) {
                if (requester_ != null) {
                    requester_ =
                            NodeInfo.newBuilder(requester_).mergeFrom(value).buildPartial();
                } else {
                    requester_ = value;
                }
                onChanged();
            } else {
                requesterBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
         */
        public Builder clearRequester() {
            // In builder mode both slots are nulled, which returns the Builder to requester_ mode.
            // That branch calls no onChanged.
            if (requesterBuilder_ == null) {
                requester_ = null;
                onChanged();
            } else {
                requester_ = null;
                requesterBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
         */
        public NodeInfo.Builder getRequesterBuilder() {

            // Switches to builder mode for the rest of this Builder's life, or until clear or
            // clearRequester. Edits made through the returned builder show up on the next
            // buildPartial.
            onChanged();
            return getRequesterFieldBuilder().getBuilder();
        }
        /**
         * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
         */
        public NodeInfoOrBuilder getRequesterOrBuilder() {
            // Gives a read view without creating a nested builder: the live builder view in
            // builder mode, otherwise the stored value or the default.
            if (requesterBuilder_ != null) {
                return requesterBuilder_.getMessageOrBuilder();
            } else {
                return requester_ == null ?
                        NodeInfo.getDefaultInstance() : requester_;
            }
        }
        /**
         * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
         */
        private com.google.protobuf.SingleFieldBuilderV3<
                NodeInfo, NodeInfo.Builder, NodeInfoOrBuilder>
        getRequesterFieldBuilder() {
            // On first use, moves the current requester value, or the default, into a new
            // SingleFieldBuilderV3 linked to this Builder as its parent.
            if (requesterBuilder_ == null) {
                requesterBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                        NodeInfo, NodeInfo.Builder, NodeInfoOrBuilder>(
                        getRequester(),
                        getParentForChildren(),
                        isClean());
                // Nulling requester_ keeps requesterBuilder_ as the only holder of the value once
                // it exists.
                requester_ = null;
            }
            return requesterBuilder_;
        }

        private boolean restart_ ;
        /**
         * <code>bool restart = 4;</code>
         */
        public boolean getRestart() {
            return restart_;
        }
        /**
         * <code>bool restart = 4;</code>
         */
        public Builder setRestart(boolean value) {

            restart_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>bool restart = 4;</code>
         */
        public Builder clearRestart() {

            restart_ = false;
            onChanged();
            return this;
        }
        /**
         * Both unknown-field methods ignore their argument and return this, matching
         * getUnknownFields on the message.
         */
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            return this;
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return this;
        }
    }

    /**
     * A single shared all-default message. Builder merges compare against it by reference to skip
     * no-op merges.
     */
    private static final GetTransactionsRequest DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new GetTransactionsRequest();
    }

    public static GetTransactionsRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The only parser for this type. parsePartialFrom runs the stream-reading constructor, which
     * fills the message from the input.
     */
    private static final com.google.protobuf.Parser<GetTransactionsRequest>
            PARSER = new com.google.protobuf.AbstractParser<GetTransactionsRequest>() {
        @Override
        public GetTransactionsRequest parsePartialFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new GetTransactionsRequest(input, extensionRegistry);
        }
    };

    /**
     * The static parser() and getParserForType both return the same shared PARSER instance.
     */
    public static com.google.protobuf.Parser<GetTransactionsRequest> parser() {
        return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<GetTransactionsRequest> getParserForType() {
        return PARSER;
    }

    @Override
    public GetTransactionsRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}

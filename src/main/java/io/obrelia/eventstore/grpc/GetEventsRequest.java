/*
 * Immutable protobuf message holding two int64 values, tracking_token (field 1) and
 * number_of_permits (field 2), with a nested mutable Builder. An instance is made in one of two
 * ways: PARSER runs the private stream constructor, which reads tags until end of input, or a
 * Builder's buildPartial copies its two fields into a new object. Zero is the default for both
 * fields, so writeTo, getSerializedSize and Builder.mergeFrom all skip a field holding 0, and an
 * explicit 0 cannot be told apart from an absent field. Unknown fields are skipped while parsing
 * and are not kept: getUnknownFields returns the empty set, and the Builder's unknown-field
 * setters ignore their argument. The descriptor and accessor table come from EventstoreApi.
 */
package io.obrelia.eventstore.grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

/**
 * Protobuf type {@code io.obrelia.eventstore.grpc.GetEventsRequest}
 */
public  final class GetEventsRequest extends
    GeneratedMessageV3 implements
    GetEventsRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use GetEventsRequest.newBuilder() to construct.
  private GetEventsRequest(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and as the first step of stream parsing; both fields start at the
   * protobuf default of 0.
   */
  private GetEventsRequest() {
    trackingToken_ = 0L;
    numberOfPermits_ = 0L;
  }

  @java.lang.Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Always the empty set, whatever was on the wire, because the parsing constructor skips
    // unknown tags instead of recording them; re-serializing a parsed message therefore drops
    // them.
    return UnknownFieldSet.getDefaultInstance();
  }
  private GetEventsRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starting from the defaults means a field missing on the wire reads back as 0.
    this();
    int mutable_bitField0_ = 0;
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at end of input, which case 0 turns into the end of the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Any other tag is skipped. skipField returns false for an end-group tag, which also
            // stops the loop.
            if (!input.skipField(tag)) {
              done = true;
            }
            break;
          }
          // Tag 8 is field 1 with the varint wire type: (1 << 3) | 0.
          case 8: {

            trackingToken_ = input.readInt64();
            break;
          }
          // Tag 16 is field 2 with the varint wire type: (2 << 3) | 0.
          case 16: {

            numberOfPermits_ = input.readInt64();
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached so a caller such as Builder.mergeFrom can still
      // merge what was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Other I/O failures are wrapped, so callers see one exception type that carries the partial
      // message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return EventstoreApi.internal_static_io_obrelia_eventstore_grpc_GetEventsRequest_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return EventstoreApi.internal_static_io_obrelia_eventstore_grpc_GetEventsRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            GetEventsRequest.class, GetEventsRequest.Builder.class);
  }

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

  /**
   * -1 means not yet checked, 0 false and 1 true. With no required fields, the check can only ever
   * store 1.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Fields equal to 0 are not written, so the default message serializes to zero bytes.
   */
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    if (trackingToken_ != 0L) {
      output.writeInt64(1, trackingToken_);
    }
    if (numberOfPermits_ != 0L) {
      output.writeInt64(2, numberOfPermits_);
    }
  }

  public int getSerializedSize() {
    // -1 means the size has not been computed yet. The message is immutable, so the cached size
    // stays valid. Example: a tracking token of 5 costs 1 tag byte plus 1 varint byte, 2 in all. A
    // negative value takes a 10-byte varint, so 11.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (trackingToken_ != 0L) {
      size += CodedOutputStream
        .computeInt64Size(1, trackingToken_);
    }
    if (numberOfPermits_ != 0L) {
      size += CodedOutputStream
        .computeInt64Size(2, numberOfPermits_);
    }
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of any other type fall back to super.equals.
    if (!(obj instanceof GetEventsRequest)) {
      return super.equals(obj);
    }
    GetEventsRequest other = (GetEventsRequest) obj;

    // Equality compares only the two field values.
    boolean result = true;
    result = result && (getTrackingToken()
        == other.getTrackingToken());
    result = result && (getNumberOfPermits()
        == other.getNumberOfPermits());
    return result;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 marks "not computed", so a hash that happens to be 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // The hash mixes in the descriptor, then each field number with its value, so equal messages
    // hash equally.
    int hash = 41;
    hash = (19 * hash) + getDescriptorForType().hashCode();
    hash = (37 * hash) + TRACKING_TOKEN_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getTrackingToken());
    hash = (37 * hash) + NUMBER_OF_PERMITS_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getNumberOfPermits());
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static GetEventsRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload delegates to PARSER. The InputStream and CodedInputStream forms let
    // plain IOExceptions through instead of wrapping them.
    return PARSER.parseFrom(data);
  }
  public static GetEventsRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static GetEventsRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static GetEventsRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static GetEventsRequest parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static GetEventsRequest parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * The delimited forms first read a varint length prefix, then parse exactly that many bytes, so
   * several messages can follow one another on one stream.
   */
  public static GetEventsRequest parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static GetEventsRequest parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static GetEventsRequest parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static GetEventsRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder() yields a fresh Builder with both fields at 0.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(GetEventsRequest prototype) {
    // Only the nonzero fields of the prototype are copied; see mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // The default instance has nothing to merge, so an empty Builder is enough.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A Builder with a parent notifies that parent through onChanged when its fields change.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code io.obrelia.eventstore.grpc.GetEventsRequest}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      GetEventsRequestOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return EventstoreApi.internal_static_io_obrelia_eventstore_grpc_GetEventsRequest_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return EventstoreApi.internal_static_io_obrelia_eventstore_grpc_GetEventsRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              GetEventsRequest.class, GetEventsRequest.Builder.class);
    }

    // Construct using io.obrelia.eventstore.grpc.GetEventsRequest.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    /**
     * Resets both fields to 0, after the base class has cleared its own state.
     */
    public Builder clear() {
      super.clear();
      trackingToken_ = 0L;

      numberOfPermits_ = 0L;

      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return EventstoreApi.internal_static_io_obrelia_eventstore_grpc_GetEventsRequest_descriptor;
    }

    @java.lang.Override
    public GetEventsRequest getDefaultInstanceForType() {
      return GetEventsRequest.getDefaultInstance();
    }

    @java.lang.Override
    public GetEventsRequest build() {
      // isInitialized is always true for this type, so this never throws here.
      GetEventsRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public GetEventsRequest buildPartial() {
      // Values are copied into the new message, so later changes to this Builder do not affect the
      // returned object.
      GetEventsRequest result = new GetEventsRequest(this);
      result.trackingToken_ = trackingToken_;
      result.numberOfPermits_ = numberOfPermits_;
      onBuilt();
      return result;
    }

    @java.lang.Override
    public Builder clone() {
      return (Builder) super.clone();
    }
    @java.lang.Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.setField(field, value);
    }
    @java.lang.Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return (Builder) super.clearField(field);
    }
    @java.lang.Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return (Builder) super.clearOneof(oneof);
    }
    @java.lang.Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return (Builder) super.setRepeatedField(field, index, value);
    }
    @java.lang.Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.addRepeatedField(field, value);
    }
    @java.lang.Override
    public Builder mergeFrom(Message other) {
      // A GetEventsRequest takes the typed merge below; any other Message goes through the base
      // class's field-by-field merge.
      if (other instanceof GetEventsRequest) {
        return mergeFrom((GetEventsRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(GetEventsRequest other) {
      // Merging the default instance changes nothing. Otherwise only nonzero fields overwrite: a
      // builder with token 7 merged with a message holding token 0 and permits 3 ends with token 7
      // and permits 3.
      if (other == GetEventsRequest.getDefaultInstance()) return this;
      if (other.getTrackingToken() != 0L) {
        setTrackingToken(other.getTrackingToken());
      }
      if (other.getNumberOfPermits() != 0L) {
        setNumberOfPermits(other.getNumberOfPermits());
      }
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      GetEventsRequest parsedMessage = null;
      try {
        // The finally block merges whatever was parsed, even a partial message taken from the
        // exception. After a throw, the Builder may therefore hold partly merged data.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (GetEventsRequest) e.getUnfinishedMessage();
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
      
      // Any long is accepted, including negatives. Setting 0 has the same wire effect as clearing
      // the field.
      trackingToken_ = value;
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
    /**
     * Both unknown-field methods discard their argument, consistent with getUnknownFields always
     * returning the empty set.
     */
    @java.lang.Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return this;
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return this;
    }

  }

  private static final GetEventsRequest DEFAULT_INSTANCE;
  static {
    // Created once in the static initializer with both fields at 0; newBuilder, getDefaultInstance
    // and the merge checks compare against this single object.
    DEFAULT_INSTANCE = new GetEventsRequest();
  }

  public static GetEventsRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The parser holds no state. Each parsePartialFrom builds a new message through the private
   * stream constructor.
   */
  private static final Parser<GetEventsRequest>
      PARSER = new AbstractParser<GetEventsRequest>() {
    public GetEventsRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new GetEventsRequest(input, extensionRegistry);
    }
  };

  public static Parser<GetEventsRequest> parser() {
    return PARSER;
  }

  @java.lang.Override
  public Parser<GetEventsRequest> getParserForType() {
    return PARSER;
  }

  public GetEventsRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}

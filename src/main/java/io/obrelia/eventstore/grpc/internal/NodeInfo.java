/*
 * Holds one cluster node's description and converts it to and from the protobuf wire format: three
 * text names, three int32 ports, two int64 counters, a flag, a role kept as its raw enum number,
 * and two more int32 values. Bytes come in through the static parseFrom methods or PARSER, which
 * run the tag-reading constructor, and go out through writeTo, whose byte count getSerializedSize
 * computes and caches. Builder is the mutable side: its setters fill fields, then build or
 * buildPartial copies them into a new NodeInfo, while newBuilder and toBuilder go the other way.
 * In both classes each text field holds either a String or a ByteString, converts to whichever
 * form is asked for and caches it. Fields at their default value are neither written nor merged,
 * and unknown fields met while parsing are skipped rather than kept.
 */
package io.obrelia.eventstore.grpc.internal;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Callers only read the fields; every change goes through Builder, which implements the same
 * NodeInfoOrBuilder getters so code can read either a message or a builder in progress.
 */
public final class NodeInfo extends
  GeneratedMessageV3 implements
  // @@protoc_insertion_point(message_implements:io.obrelia.eventstore.grpc.internal.NodeInfo)
  NodeInfoOrBuilder {
    // Use NodeInfo.newBuilder() to construct.
    private NodeInfo(GeneratedMessageV3.Builder<?> builder) {
      // No fields are copied here; buildPartial assigns every field right after this returns, so
      // until then the string fields are still null.
      super(builder);
    }
    /**
     * Sets every field to its protobuf default. DEFAULT_INSTANCE is built this way, and the
     * parsing constructor calls it first so fields absent from the input read back as these
     * defaults.
     */
    private NodeInfo() {
      nodeName_ = "";
      hostName_ = "";
      internalHostName_ = "";
      grpcPort_ = 0;
      grpcInternalPort_ = 0;
      httpPort_ = 0;
      activeSince_ = 0L;
      sequence_ = 0L;
      master_ = false;
      role_ = 0;
      version_ = 0;
      masterSequenceNumber_ = 0;
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      // Every instance returns the shared empty set, so fields skipped while parsing are not kept
      // and reserialising the message leaves them out.
      return UnknownFieldSet.getDefaultInstance();
    }
    private NodeInfo(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
      // Starting from defaults means a field missing from the input reads back as "", 0, false or
      // role number 0.
      this();
      int mutable_bitField0_ = 0;
      try {
        boolean done = false;
        while (!done) {
          // Each tag is the field number shifted left three bits, OR'd with the wire type; readTag
          // returns 0 once the input is used up, which ends the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 with wire type 2 (length-delimited), i.e. node_name; 18 and 26 are
            // fields 2 and 3 the same way. readStringRequireUtf8 throws
            // InvalidProtocolBufferException on malformed UTF-8, so a parsed text field always
            // starts out as a String.
            case 10: {
              String s = input.readStringRequireUtf8();

              nodeName_ = s;
              break;
            }
            case 18: {
              String s = input.readStringRequireUtf8();

              hostName_ = s;
              break;
            }
            case 26: {
              String s = input.readStringRequireUtf8();

              internalHostName_ = s;
              break;
            }
            // Tag 32 is field 4 with wire type 0 (varint); each later numeric case is 8 higher per
            // field number, up to 96 for field 12.
            case 32: {

              grpcPort_ = input.readInt32();
              break;
            }
            case 40: {

              grpcInternalPort_ = input.readInt32();
              break;
            }
            case 48: {

              httpPort_ = input.readInt32();
              break;
            }
            case 56: {

              activeSince_ = input.readInt64();
              break;
            }
            case 64: {

              sequence_ = input.readInt64();
              break;
            }
            case 72: {

              master_ = input.readBool();
              break;
            }
            case 80: {
              // The raw number is stored without checking it against Role, so an unknown role
              // number is kept, written back unchanged by writeTo, and reported by getRole as
              // UNRECOGNIZED.
              int rawValue = input.readEnum();

              role_ = rawValue;
              break;
            }
            case 88: {

              version_ = input.readInt32();
              break;
            }
            case 96: {

              masterSequenceNumber_ = input.readInt32();
              break;
            }
            default: {
              // Any other tag, including a known field number with an unexpected wire type, is
              // skipped and nothing is stored. skipField returns false on an end-group tag, which
              // also stops the loop.
              if (!input.skipField(tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the fields read so far, so a caller such as Builder.mergeFrom can recover a
        // partial message from the exception.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Other read failures are wrapped into the same exception type, again carrying the partial
        // message.
        throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
      } finally {
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
      // Schema description of NodeInfo held by InternalApi; the reflective field access and the
      // descriptor-based hash both rest on it.
      return InternalApi.internal_static_io_obrelia_eventstore_grpc_internal_NodeInfo_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
      // ensureFieldAccessorsInitialized fills the reflective accessor table for NodeInfo and
      // Builder the first time it is needed and returns the same table afterwards.
      return InternalApi.internal_static_io_obrelia_eventstore_grpc_internal_NodeInfo_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              NodeInfo.class, Builder.class);
    }

    /**
     * Field numbers match the cases in the parsing constructor: tag = number × 8 + wire type, so
     * field 1 with wire type 2 gives tag 10.
     */
    public static final int NODE_NAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString. It is volatile so a conversion cached by one thread
     * is published as a whole reference; both forms are immutable, so two threads racing here at
     * worst convert twice.
     */
    private volatile Object nodeName_;
    /**
     * <code>string node_name = 1;</code>
     */
    public String getNodeName() {
      Object ref = nodeName_;
      // After parsing, the field holds a String and is returned as is; once getNodeNameBytes has
      // run it holds a ByteString, which this branch decodes and caches back as a String.
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        nodeName_ = s;
        return s;
      }
    }
    /**
     * <code>string node_name = 1;</code>
     */
    public ByteString
        getNodeNameBytes() {
      Object ref = nodeName_;
      if (ref instanceof String) {
        // Encodes the String to UTF-8 and caches the bytes in its place; writeTo and
        // getSerializedSize call this, so after serialising the field holds a ByteString.
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        nodeName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int HOST_NAME_FIELD_NUMBER = 2;
    /**
     * Same String/ByteString caching as nodeName_, used by getHostName and getHostNameBytes.
     */
    private volatile Object hostName_;
    /**
     * <code>string host_name = 2;</code>
     */
    public String getHostName() {
      Object ref = hostName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        hostName_ = s;
        return s;
      }
    }
    /**
     * <code>string host_name = 2;</code>
     */
    public ByteString
        getHostNameBytes() {
      Object ref = hostName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        hostName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int INTERNAL_HOST_NAME_FIELD_NUMBER = 3;
    /**
     * Same String/ByteString caching as nodeName_, used by getInternalHostName and
     * getInternalHostNameBytes.
     */
    private volatile Object internalHostName_;
    /**
     * <code>string internal_host_name = 3;</code>
     */
    public String getInternalHostName() {
      Object ref = internalHostName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        internalHostName_ = s;
        return s;
      }
    }
    /**
     * <code>string internal_host_name = 3;</code>
     */
    public ByteString
        getInternalHostNameBytes() {
      Object ref = internalHostName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        internalHostName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int GRPC_PORT_FIELD_NUMBER = 4;
    private int grpcPort_;
    /**
     * <code>int32 grpc_port = 4;</code>
     */
    public int getGrpcPort() {
      return grpcPort_;
    }

    public static final int GRPC_INTERNAL_PORT_FIELD_NUMBER = 5;
    private int grpcInternalPort_;
    /**
     * <code>int32 grpc_internal_port = 5;</code>
     */
    public int getGrpcInternalPort() {
      return grpcInternalPort_;
    }

    public static final int HTTP_PORT_FIELD_NUMBER = 6;
    private int httpPort_;
    /**
     * <code>int32 http_port = 6;</code>
     */
    public int getHttpPort() {
      return httpPort_;
    }

    public static final int ACTIVE_SINCE_FIELD_NUMBER = 7;
    private long activeSince_;
    /**
     * <code>int64 active_since = 7;</code>
     */
    public long getActiveSince() {
      return activeSince_;
    }

    public static final int SEQUENCE_FIELD_NUMBER = 8;
    private long sequence_;
    /**
     * <code>int64 sequence = 8;</code>
     */
    public long getSequence() {
      return sequence_;
    }

    public static final int MASTER_FIELD_NUMBER = 9;
    private boolean master_;
    /**
     * <code>bool master = 9;</code>
     */
    public boolean getMaster() {
      return master_;
    }

    public static final int ROLE_FIELD_NUMBER = 10;
    private int role_;
    /**
     * <code>.io.obrelia.eventstore.grpc.internal.Role role = 10;</code>
     */
    public int getRoleValue() {
      // Returns the stored number even when no Role constant matches it.
      return role_;
    }
    /**
     * <code>.io.obrelia.eventstore.grpc.internal.Role role = 10;</code>
     */
    public Role getRole() {
      // Role.valueOf(int) gives null for a number with no constant; that case is reported as
      // UNRECOGNIZED while getRoleValue still returns the raw number.
      @SuppressWarnings("deprecation")
      Role result = Role.valueOf(role_);
      return result == null ? Role.UNRECOGNIZED : result;
    }

    public static final int VERSION_FIELD_NUMBER = 11;
    private int version_;
    /**
     * <code>int32 version = 11;</code>
     */
    public int getVersion() {
      return version_;
    }

    public static final int MASTER_SEQUENCE_NUMBER_FIELD_NUMBER = 12;
    private int masterSequenceNumber_;
    /**
     * <code>int32 master_sequence_number = 12;</code>
     */
    public int getMasterSequenceNumber() {
      return masterSequenceNumber_;
    }

    /**
     * -1 means not yet checked; isInitialized stores 1 on its first call.
     */
    private byte memoizedIsInitialized = -1;
    private static final long serialVersionUID = 0L;
    /**
     * With no required fields there is nothing to check: the first call stores 1, and every later
     * call takes the early return of true.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes fields in ascending field-number order and skips any field equal to its default. With
     * only grpcPort set to 2113, the output is 3 bytes: tag 32, then 2113 as a two-byte varint.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Calling getNodeNameBytes both tests for emptiness and leaves nodeName_ as a ByteString, so
      // writeString emits the cached bytes instead of encoding again.
      if (!getNodeNameBytes().isEmpty()) {
        GeneratedMessageV3.writeString(output, 1, nodeName_);
      }
      if (!getHostNameBytes().isEmpty()) {
        GeneratedMessageV3.writeString(output, 2, hostName_);
      }
      if (!getInternalHostNameBytes().isEmpty()) {
        GeneratedMessageV3.writeString(output, 3, internalHostName_);
      }
      if (grpcPort_ != 0) {
        output.writeInt32(4, grpcPort_);
      }
      if (grpcInternalPort_ != 0) {
        output.writeInt32(5, grpcInternalPort_);
      }
      if (httpPort_ != 0) {
        output.writeInt32(6, httpPort_);
      }
      if (activeSince_ != 0L) {
        output.writeInt64(7, activeSince_);
      }
      if (sequence_ != 0L) {
        output.writeInt64(8, sequence_);
      }
      if (master_ != false) {
        output.writeBool(9, master_);
      }
      // Role is left out when it equals Role.PASSIVE's number; any other number, including an
      // unrecognised one, is written.
      if (role_ != Role.PASSIVE.getNumber()) {
        output.writeEnum(10, role_);
      }
      if (version_ != 0) {
        output.writeInt32(11, version_);
      }
      if (masterSequenceNumber_ != 0) {
        output.writeInt32(12, masterSequenceNumber_);
      }
    }

    public int getSerializedSize() {
      // memoizedSize is inherited and starts at -1; the first call sums and stores the size and
      // later calls return it. Field values never change after construction, and the
      // String/ByteString caching changes only the form held, not the encoded bytes.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (!getNodeNameBytes().isEmpty()) {
        size += GeneratedMessageV3.computeStringSize(1, nodeName_);
      }
      if (!getHostNameBytes().isEmpty()) {
        size += GeneratedMessageV3.computeStringSize(2, hostName_);
      }
      if (!getInternalHostNameBytes().isEmpty()) {
        size += GeneratedMessageV3.computeStringSize(3, internalHostName_);
      }
      if (grpcPort_ != 0) {
        // computeInt32Size counts the tag plus the varint: grpcPort 2113 costs 1 + 2 = 3 bytes,
        // while a negative value is sign-extended to a 10-byte varint, 11 bytes in all.
        size += CodedOutputStream
          .computeInt32Size(4, grpcPort_);
      }
      if (grpcInternalPort_ != 0) {
        size += CodedOutputStream
          .computeInt32Size(5, grpcInternalPort_);
      }
      if (httpPort_ != 0) {
        size += CodedOutputStream
          .computeInt32Size(6, httpPort_);
      }
      if (activeSince_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(7, activeSince_);
      }
      if (sequence_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(8, sequence_);
      }
      if (master_ != false) {
        size += CodedOutputStream
          .computeBoolSize(9, master_);
      }
      if (role_ != Role.PASSIVE.getNumber()) {
        size += CodedOutputStream
          .computeEnumSize(10, role_);
      }
      if (version_ != 0) {
        size += CodedOutputStream
          .computeInt32Size(11, version_);
      }
      if (masterSequenceNumber_ != 0) {
        size += CodedOutputStream
          .computeInt32Size(12, masterSequenceNumber_);
      }
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // Anything that is not a NodeInfo is handed to the superclass comparison.
      if (!(obj instanceof NodeInfo)) {
        return super.equals(obj);
      }
      NodeInfo other = (NodeInfo) obj;

      boolean result = true;
      // Compares decoded Strings, so a field held as a String in one message and as a ByteString
      // in the other still matches; the call may convert and cache either side.
      result = result && getNodeName()
          .equals(other.getNodeName());
      result = result && getHostName()
          .equals(other.getHostName());
      result = result && getInternalHostName()
          .equals(other.getInternalHostName());
      result = result && (getGrpcPort()
          == other.getGrpcPort());
      result = result && (getGrpcInternalPort()
          == other.getGrpcInternalPort());
      result = result && (getHttpPort()
          == other.getHttpPort());
      result = result && (getActiveSince()
          == other.getActiveSince());
      result = result && (getSequence()
          == other.getSequence());
      result = result && (getMaster()
          == other.getMaster());
      // Compares raw numbers, so two messages carrying the same unrecognised role are equal and
      // two with different unrecognised roles are not.
      result = result && role_ == other.role_;
      result = result && (getVersion()
          == other.getVersion());
      result = result && (getMasterSequenceNumber()
          == other.getMasterSequenceNumber());
      return result;
    }

    @Override
    public int hashCode() {
      // memoizedHashCode is inherited and 0 means not yet computed; a hash that itself comes out
      // as 0 is simply recomputed on each call, with the same result.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Each field number is mixed in before its value, so equal values in different fields
      // contribute differently; the fields hashed are the same ones equals compares, keeping the
      // two consistent.
      int hash = 41;
      hash = (19 * hash) + getDescriptorForType().hashCode();
      hash = (37 * hash) + NODE_NAME_FIELD_NUMBER;
      hash = (53 * hash) + getNodeName().hashCode();
      hash = (37 * hash) + HOST_NAME_FIELD_NUMBER;
      hash = (53 * hash) + getHostName().hashCode();
      hash = (37 * hash) + INTERNAL_HOST_NAME_FIELD_NUMBER;
      hash = (53 * hash) + getInternalHostName().hashCode();
      hash = (37 * hash) + GRPC_PORT_FIELD_NUMBER;
      hash = (53 * hash) + getGrpcPort();
      hash = (37 * hash) + GRPC_INTERNAL_PORT_FIELD_NUMBER;
      hash = (53 * hash) + getGrpcInternalPort();
      hash = (37 * hash) + HTTP_PORT_FIELD_NUMBER;
      hash = (53 * hash) + getHttpPort();
      hash = (37 * hash) + ACTIVE_SINCE_FIELD_NUMBER;
      // Internal.hashLong folds the 64-bit value into an int, and hashBoolean maps the flag to one
      // of two fixed ints.
      hash = (53 * hash) + Internal.hashLong(
          getActiveSince());
      hash = (37 * hash) + SEQUENCE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getSequence());
      hash = (37 * hash) + MASTER_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getMaster());
      hash = (37 * hash) + ROLE_FIELD_NUMBER;
      hash = (53 * hash) + role_;
      hash = (37 * hash) + VERSION_FIELD_NUMBER;
      hash = (53 * hash) + getVersion();
      hash = (37 * hash) + MASTER_SEQUENCE_NUMBER_FIELD_NUMBER;
      hash = (53 * hash) + getMasterSequenceNumber();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static NodeInfo parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      // Throws InvalidProtocolBufferException on malformed input, for example invalid UTF-8 in a
      // text field.
      return PARSER.parseFrom(data);
    }
    public static NodeInfo parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static NodeInfo parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static NodeInfo parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * parseWithIOException unwraps the parser's exception, so a stream read failure reaches the
     * caller as its original IOException instead of InvalidProtocolBufferException.
     */
    public static NodeInfo parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static NodeInfo parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can be
     * read one after another from one stream; returns null when the stream is already at its end.
     */
    public static NodeInfo parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static NodeInfo parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static NodeInfo parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static NodeInfo parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // DEFAULT_INSTANCE.toBuilder takes the first branch and returns a fresh, empty Builder with
      // no merging.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(NodeInfo prototype) {
      // Goes through mergeFrom, which skips default-valued fields; merging into a fresh builder
      // still copies every field that is set.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // Merging the default instance would change nothing, so it gets an empty Builder; for any
      // other message, every non-default field is copied in.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // A builder made with a parent passes its change notifications (onChanged) up to that
      // parent.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code io.obrelia.eventstore.grpc.internal.NodeInfo}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:io.obrelia.eventstore.grpc.internal.NodeInfo)
        NodeInfoOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return InternalApi.internal_static_io_obrelia_eventstore_grpc_internal_NodeInfo_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return InternalApi.internal_static_io_obrelia_eventstore_grpc_internal_NodeInfo_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                NodeInfo.class, Builder.class);
      }

      // Construct using NodeInfo.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (NodeInfo.alwaysUseFieldBuilders) {
        }
      }
      /**
       * super.clear() resets the base builder's state first; the fields then return to the same
       * defaults as NodeInfo's no-argument constructor.
       */
      public Builder clear() {
        super.clear();
        nodeName_ = "";

        hostName_ = "";

        internalHostName_ = "";

        grpcPort_ = 0;

        grpcInternalPort_ = 0;

        httpPort_ = 0;

        activeSince_ = 0L;

        sequence_ = 0L;

        master_ = false;

        role_ = 0;

        version_ = 0;

        masterSequenceNumber_ = 0;

        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return InternalApi.internal_static_io_obrelia_eventstore_grpc_internal_NodeInfo_descriptor;
      }

      @Override
      public NodeInfo getDefaultInstanceForType() {
        return NodeInfo.getDefaultInstance();
      }

      @Override
      public NodeInfo build() {
        // NodeInfo.isInitialized always returns true, so this check never throws and build gives
        // the same result as buildPartial.
        NodeInfo result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public NodeInfo buildPartial() {
        // Copies field by field. The text fields share their String or ByteString reference, and
        // both forms are immutable, so later changes to the builder do not reach the result;
        // onBuilt tells the base builder a message was handed out.
        NodeInfo result = new NodeInfo(this);
        result.nodeName_ = nodeName_;
        result.hostName_ = hostName_;
        result.internalHostName_ = internalHostName_;
        result.grpcPort_ = grpcPort_;
        result.grpcInternalPort_ = grpcInternalPort_;
        result.httpPort_ = httpPort_;
        result.activeSince_ = activeSince_;
        result.sequence_ = sequence_;
        result.master_ = master_;
        result.role_ = role_;
        result.version_ = version_;
        result.masterSequenceNumber_ = masterSequenceNumber_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        // Casts the superclass copy back to Builder so calls can keep chaining; the same goes for
        // the reflective setters below.
        return (Builder) super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (Builder) super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (Builder) super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // A NodeInfo takes the typed merge; any other message is merged by the superclass through
        // descriptors.
        if (other instanceof NodeInfo) {
          return mergeFrom((NodeInfo)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(NodeInfo other) {
        // Compared by identity: merging the default instance would change nothing, so it returns
        // before onChanged.
        if (other == NodeInfo.getDefaultInstance()) return this;
        // A field is overwritten only when the other message holds a non-default value. With
        // grpcPort 2113 here, merging a message whose grpcPort is 0 keeps 2113 and one with 8080
        // gives 8080, so a merge can never reset a field to "", 0 or false.
        if (!other.getNodeName().isEmpty()) {
          // Takes the other message's stored reference in whatever form it holds, avoiding a
          // conversion.
          nodeName_ = other.nodeName_;
          onChanged();
        }
        if (!other.getHostName().isEmpty()) {
          hostName_ = other.hostName_;
          onChanged();
        }
        if (!other.getInternalHostName().isEmpty()) {
          internalHostName_ = other.internalHostName_;
          onChanged();
        }
        if (other.getGrpcPort() != 0) {
          setGrpcPort(other.getGrpcPort());
        }
        if (other.getGrpcInternalPort() != 0) {
          setGrpcInternalPort(other.getGrpcInternalPort());
        }
        if (other.getHttpPort() != 0) {
          setHttpPort(other.getHttpPort());
        }
        if (other.getActiveSince() != 0L) {
          setActiveSince(other.getActiveSince());
        }
        if (other.getSequence() != 0L) {
          setSequence(other.getSequence());
        }
        if (other.getMaster() != false) {
          setMaster(other.getMaster());
        }
        // Copies the raw role number, so an unrecognised value carries over as is.
        if (other.role_ != 0) {
          setRoleValue(other.getRoleValue());
        }
        if (other.getVersion() != 0) {
          setVersion(other.getVersion());
        }
        if (other.getMasterSequenceNumber() != 0) {
          setMasterSequenceNumber(other.getMasterSequenceNumber());
        }
        // Runs even when no field was copied, so listeners are notified on every non-default
        // merge.
        onChanged();
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads one message from the stream and merges it on top of the values already in this
       * builder.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        NodeInfo parsedMessage = null;
        try {
          // parsePartialFrom skips the initialization check that parseFrom would add.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // Recovers the fields read before the failure; the finally block merges them before the
          // exception leaves, so the builder keeps the partial data.
          parsedMessage = (NodeInfo) e.getUnfinishedMessage();
          // unwrapIOException returns the underlying IOException when the failure came from the
          // stream, otherwise this exception itself.
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Same String/ByteString scheme as in NodeInfo; starting as "" makes a new builder read as
       * the default.
       */
      private Object nodeName_ = "";
      /**
       * <code>string node_name = 1;</code>
       */
      public String getNodeName() {
        Object ref = nodeName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          nodeName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string node_name = 1;</code>
       */
      public ByteString
          getNodeNameBytes() {
        Object ref = nodeName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          nodeName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string node_name = 1;</code>
       */
      public Builder setNodeName(
          String value) {
        // Null is rejected, while an empty string is allowed and means the default, which writeTo
        // leaves out.
        if (value == null) {
    throw new NullPointerException();
  }
  
        nodeName_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string node_name = 1;</code>
       */
      public Builder clearNodeName() {
        
        // The default instance's value is "", so this clears the field.
        nodeName_ = getDefaultInstance().getNodeName();
        onChanged();
        return this;
      }
      /**
       * <code>string node_name = 1;</code>
       */
      public Builder setNodeNameBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  // checkByteStringIsUtf8 throws IllegalArgumentException for malformed bytes, so the field only
  // ever holds valid UTF-8 and getNodeName decodes it without loss.
  checkByteStringIsUtf8(value);
        
        nodeName_ = value;
        onChanged();
        return this;
      }

      private Object hostName_ = "";
      /**
       * <code>string host_name = 2;</code>
       */
      public String getHostName() {
        Object ref = hostName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          hostName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string host_name = 2;</code>
       */
      public ByteString
          getHostNameBytes() {
        Object ref = hostName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          hostName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string host_name = 2;</code>
       */
      public Builder setHostName(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        hostName_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string host_name = 2;</code>
       */
      public Builder clearHostName() {
        
        hostName_ = getDefaultInstance().getHostName();
        onChanged();
        return this;
      }
      /**
       * <code>string host_name = 2;</code>
       */
      public Builder setHostNameBytes(
          ByteString value) {
        // Same null and UTF-8 checks as setNodeNameBytes.
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
        
        hostName_ = value;
        onChanged();
        return this;
      }

      private Object internalHostName_ = "";
      /**
       * <code>string internal_host_name = 3;</code>
       */
      public String getInternalHostName() {
        Object ref = internalHostName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          internalHostName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string internal_host_name = 3;</code>
       */
      public ByteString
          getInternalHostNameBytes() {
        Object ref = internalHostName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          internalHostName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string internal_host_name = 3;</code>
       */
      public Builder setInternalHostName(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        internalHostName_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string internal_host_name = 3;</code>
       */
      public Builder clearInternalHostName() {
        
        internalHostName_ = getDefaultInstance().getInternalHostName();
        onChanged();
        return this;
      }
      /**
       * <code>string internal_host_name = 3;</code>
       */
      public Builder setInternalHostNameBytes(
          ByteString value) {
        // Same null and UTF-8 checks as setNodeNameBytes.
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
        
        internalHostName_ = value;
        onChanged();
        return this;
      }

      private int grpcPort_ ;
      /**
       * <code>int32 grpc_port = 4;</code>
       */
      public int getGrpcPort() {
        return grpcPort_;
      }
      /**
       * <code>int32 grpc_port = 4;</code>
       */
      public Builder setGrpcPort(int value) {
        
        // Any int is accepted, including negatives; 0 equals the default and is therefore not
        // written by writeTo.
        grpcPort_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 grpc_port = 4;</code>
       */
      public Builder clearGrpcPort() {
        
        grpcPort_ = 0;
        onChanged();
        return this;
      }

      private int grpcInternalPort_ ;
      /**
       * <code>int32 grpc_internal_port = 5;</code>
       */
      public int getGrpcInternalPort() {
        return grpcInternalPort_;
      }
      /**
       * <code>int32 grpc_internal_port = 5;</code>
       */
      public Builder setGrpcInternalPort(int value) {
        
        grpcInternalPort_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 grpc_internal_port = 5;</code>
       */
      public Builder clearGrpcInternalPort() {
        
        grpcInternalPort_ = 0;
        onChanged();
        return this;
      }

      private int httpPort_ ;
      /**
       * <code>int32 http_port = 6;</code>
       */
      public int getHttpPort() {
        return httpPort_;
      }
      /**
       * <code>int32 http_port = 6;</code>
       */
      public Builder setHttpPort(int value) {
        
        httpPort_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 http_port = 6;</code>
       */
      public Builder clearHttpPort() {
        
        httpPort_ = 0;
        onChanged();
        return this;
      }

      private long activeSince_ ;
      /**
       * <code>int64 active_since = 7;</code>
       */
      public long getActiveSince() {
        return activeSince_;
      }
      /**
       * <code>int64 active_since = 7;</code>
       */
      public Builder setActiveSince(long value) {
        
        // Any long is accepted; 0 is the default and is omitted from the output.
        activeSince_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 active_since = 7;</code>
       */
      public Builder clearActiveSince() {
        
        activeSince_ = 0L;
        onChanged();
        return this;
      }

      private long sequence_ ;
      /**
       * <code>int64 sequence = 8;</code>
       */
      public long getSequence() {
        return sequence_;
      }
      /**
       * <code>int64 sequence = 8;</code>
       */
      public Builder setSequence(long value) {
        
        sequence_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 sequence = 8;</code>
       */
      public Builder clearSequence() {
        
        sequence_ = 0L;
        onChanged();
        return this;
      }

      private boolean master_ ;
      /**
       * <code>bool master = 9;</code>
       */
      public boolean getMaster() {
        return master_;
      }
      /**
       * <code>bool master = 9;</code>
       */
      public Builder setMaster(boolean value) {
        
        master_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bool master = 9;</code>
       */
      public Builder clearMaster() {
        
        master_ = false;
        onChanged();
        return this;
      }

      private int role_ = 0;
      /**
       * <code>.io.obrelia.eventstore.grpc.internal.Role role = 10;</code>
       */
      public int getRoleValue() {
        return role_;
      }
      /**
       * <code>.io.obrelia.eventstore.grpc.internal.Role role = 10;</code>
       */
      public Builder setRoleValue(int value) {
        
        // Any int is stored unchecked; getRole reports UNRECOGNIZED for numbers with no Role
        // constant, while this value is still serialised as is.
        role_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.io.obrelia.eventstore.grpc.internal.Role role = 10;</code>
       */
      public Role getRole() {
        @SuppressWarnings("deprecation")
        Role result = Role.valueOf(role_);
        return result == null ? Role.UNRECOGNIZED : result;
      }
      /**
       * <code>.io.obrelia.eventstore.grpc.internal.Role role = 10;</code>
       */
      public Builder setRole(Role value) {
        if (value == null) {
          throw new NullPointerException();
        }
        
        // Stores the constant's number, the same form getRoleValue and the parsed message use.
        role_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.io.obrelia.eventstore.grpc.internal.Role role = 10;</code>
       */
      public Builder clearRole() {
        
        // Resets to number 0, the same value the no-argument constructor and clear use.
        role_ = 0;
        onChanged();
        return this;
      }

      private int version_ ;
      /**
       * <code>int32 version = 11;</code>
       */
      public int getVersion() {
        return version_;
      }
      /**
       * <code>int32 version = 11;</code>
       */
      public Builder setVersion(int value) {
        
        version_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 version = 11;</code>
       */
      public Builder clearVersion() {
        
        version_ = 0;
        onChanged();
        return this;
      }

      private int masterSequenceNumber_ ;
      /**
       * <code>int32 master_sequence_number = 12;</code>
       */
      public int getMasterSequenceNumber() {
        return masterSequenceNumber_;
      }
      /**
       * <code>int32 master_sequence_number = 12;</code>
       */
      public Builder setMasterSequenceNumber(int value) {
        
        masterSequenceNumber_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 master_sequence_number = 12;</code>
       */
      public Builder clearMasterSequenceNumber() {
        
        masterSequenceNumber_ = 0;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        // The argument is ignored and nothing is stored, matching NodeInfo.getUnknownFields, which
        // always reports an empty set.
        return this;
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Ignored in the same way, so merged unknown fields are dropped.
        return this;
      }


      // @@protoc_insertion_point(builder_scope:io.obrelia.eventstore.grpc.internal.NodeInfo)
    }

    // @@protoc_insertion_point(class_scope:io.obrelia.eventstore.grpc.internal.NodeInfo)
    private static final NodeInfo DEFAULT_INSTANCE;
    static {
      // Built with every field at its default; newBuilder, getDefaultInstance and the identity
      // checks in toBuilder and mergeFrom all use this one object.
      DEFAULT_INSTANCE = new NodeInfo();
    }

    public static NodeInfo getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final Parser<NodeInfo>
        PARSER = new AbstractParser<NodeInfo>() {
      @Override
      public NodeInfo parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // The parsing constructor does the work; parsePartialFrom leaves out the initialization
        // check that AbstractParser's parseFrom methods run afterwards.
        return new NodeInfo(input, extensionRegistry);
      }
    };

    /**
     * parser() and getParserForType return the same shared parser, which keeps no state between
     * calls.
     */
    public static Parser<NodeInfo> parser() {
      return PARSER;
    }

    @Override
    public Parser<NodeInfo> getParserForType() {
      return PARSER;
    }

    @Override
    public NodeInfo getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

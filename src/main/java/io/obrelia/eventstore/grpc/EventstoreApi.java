/*
 * Builds, once when the class is loaded, the protobuf descriptors for this package's gRPC message
 * types and exposes them to the message classes here. A static initializer parses the serialized
 * descriptor data against the descriptor from Messages and stores the result through an assigner
 * callback. It then looks up each message type by its position and pairs it with a
 * FieldAccessorTable that names its fields. After that block finishes, every member is fixed; the
 * positions used must follow the order in which message types appear in the descriptor data.
 */
package io.obrelia.eventstore.grpc;

/**
 * Holds only static members and cannot be instantiated, because the constructor is private.
 */
public final class EventstoreApi {
  private EventstoreApi() {}
  /**
   * The body is empty, so calling this adds nothing to the registry; callers can still invoke it
   * uniformly.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast selects the Lite overload. Without it, overload resolution would pick this same
    // method, and it would recurse until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Each descriptor and accessor-table pair is assigned exactly once in the static block below.
   * They are package-private, so only classes in this package can read them.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_obrelia_eventstore_grpc_EventWithToken_descriptor;
  /**
   * An accessor table gives reflective get and set access to one message's fields. It is only
   * usable once its matching descriptor above has been assigned.
   */
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_obrelia_eventstore_grpc_EventWithToken_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_obrelia_eventstore_grpc_ReadHighestSequenceNrRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_obrelia_eventstore_grpc_ReadHighestSequenceNrRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_obrelia_eventstore_grpc_ReadHighestSequenceNrResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_obrelia_eventstore_grpc_ReadHighestSequenceNrResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_obrelia_eventstore_grpc_ClusterInfo_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_obrelia_eventstore_grpc_ClusterInfo_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_obrelia_eventstore_grpc_NodeInfo_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_obrelia_eventstore_grpc_NodeInfo_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_obrelia_eventstore_grpc_RetrieveClusterInfoRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_obrelia_eventstore_grpc_RetrieveClusterInfoRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_obrelia_eventstore_grpc_Confirmation_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_obrelia_eventstore_grpc_Confirmation_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_obrelia_eventstore_grpc_GetAggregateEventsRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_obrelia_eventstore_grpc_GetAggregateEventsRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_obrelia_eventstore_grpc_GetEventsRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_obrelia_eventstore_grpc_GetEventsRequest_fieldAccessorTable;

  /**
   * Returns the parsed file descriptor. It stays null until the assigner callback inside the
   * static initializer has run.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because it is set from inside the assigner's callback rather than by a direct
   * assignment in the static block.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of eventstore_api.proto
    java.lang.String[] descriptorData = {
      "\n\024eventstore_api.proto\022\032io.obrelia.event" +
      "store.grpc\032\016messages.proto\"L\n\016EventWithT" +
      "oken\022\r\n\005token\030\001 \001(\003\022+\n\005event\030\002 \001(\0132\034.io." +
      "obrelia.eventstore.Event\"N\n\034ReadHighestS" +
      "equenceNrRequest\022\024\n\014aggregate_id\030\001 \001(\t\022\030" +
      "\n\020from_sequence_nr\030\003 \001(\003\"7\n\035ReadHighestS" +
      "equenceNrResponse\022\026\n\016to_sequence_nr\030\001 \001(" +
      "\003\"C\n\013ClusterInfo\0224\n\006master\030\001 \001(\0132$.io.ob" +
      "relia.eventstore.grpc.NodeInfo\"T\n\010NodeIn" +
      "fo\022\021\n\thost_name\030\001 \001(\t\022\021\n\tgrpc_port\030\002 \001(\005" +
      "\022\021\n\thttp_port\030\003 \001(\005\022\017\n\007version\030\004 \001(\005\"\034\n\032" +
      "RetrieveClusterInfoRequest\"\037\n\014Confirmati" +
      "on\022\017\n\007success\030\001 \001(\010\"b\n\031GetAggregateEvent" +
      "sRequest\022\024\n\014aggregate_id\030\001 \001(\t\022\027\n\017initia" +
      "lSequence\030\002 \001(\003\022\026\n\016allowSnapshots\030\003 \001(\010\"" +
      "E\n\020GetEventsRequest\022\026\n\016tracking_token\030\001 " +
      "\001(\003\022\031\n\021number_of_permits\030\002 \001(\0032\262\004\n\nEvent" +
      "Store\022Y\n\013AppendEvent\022\034.io.obrelia.events" +
      "tore.Event\032(.io.obrelia.eventstore.grpc." +
      "Confirmation\"\000(\001\022Z\n\016AppendSnapshot\022\034.io." +
      "obrelia.eventstore.Event\032(.io.obrelia.ev" +
      "entstore.grpc.Confirmation\"\000\022n\n\023ListAggr" +
      "egateEvents\0225.io.obrelia.eventstore.grpc" +
      ".GetAggregateEventsRequest\032\034.io.obrelia." +
      "eventstore.Event\"\0000\001\022l\n\nListEvents\022,.io." +
      "obrelia.eventstore.grpc.GetEventsRequest" +
      "\032*.io.obrelia.eventstore.grpc.EventWithT" +
      "oken\"\000(\0010\001\022\216\001\n\025ReadHighestSequenceNr\0228.i" +
      "o.obrelia.eventstore.grpc.ReadHighestSeq" +
      "uenceNrRequest\0329.io.obrelia.eventstore.g" +
      "rpc.ReadHighestSequenceNrResponse\"\0002\203\001\n\007" +
      "Cluster\022x\n\023RetrieveClusterInfo\0226.io.obre" +
      "lia.eventstore.grpc.RetrieveClusterInfoR" +
      "equest\032\'.io.obrelia.eventstore.grpc.Clus" +
      "terInfo\"\000B\002P\001b\006proto3"
    };
    // The library calls this back with the built root descriptor. Storing it here is what lets
    // getDescriptor() serve the lookups that follow. Returning null means no extension registry is
    // supplied.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            descriptor = root;
            return null;
          }
        };
    // Parses the serialized data and resolves it against the Messages descriptor, which is passed
    // as its only dependency. This must finish before any getDescriptor() call below, or those
    // calls would hit a null descriptor.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          io.obrelia.eventstore.Messages.getDescriptor(),
        }, assigner);
    // Position 0 here, and 1 through 8 below, must match the order of message types in the
    // descriptor data. A mismatch would silently pair a table with the wrong message.
    internal_static_io_obrelia_eventstore_grpc_EventWithToken_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are camel-case field names, listed in the descriptor's field order. The table uses
    // them to find accessor methods such as getToken on the message and its builder.
    internal_static_io_obrelia_eventstore_grpc_EventWithToken_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_obrelia_eventstore_grpc_EventWithToken_descriptor,
        new java.lang.String[] { "Token", "Event", });
    internal_static_io_obrelia_eventstore_grpc_ReadHighestSequenceNrRequest_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_io_obrelia_eventstore_grpc_ReadHighestSequenceNrRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_obrelia_eventstore_grpc_ReadHighestSequenceNrRequest_descriptor,
        new java.lang.String[] { "AggregateId", "FromSequenceNr", });
    internal_static_io_obrelia_eventstore_grpc_ReadHighestSequenceNrResponse_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_io_obrelia_eventstore_grpc_ReadHighestSequenceNrResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_obrelia_eventstore_grpc_ReadHighestSequenceNrResponse_descriptor,
        new java.lang.String[] { "ToSequenceNr", });
    internal_static_io_obrelia_eventstore_grpc_ClusterInfo_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_io_obrelia_eventstore_grpc_ClusterInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_obrelia_eventstore_grpc_ClusterInfo_descriptor,
        new java.lang.String[] { "Master", });
    // Position 4 is paired with four names, one per field, so the table exposes HostName,
    // GrpcPort, HttpPort and Version.
    internal_static_io_obrelia_eventstore_grpc_NodeInfo_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_io_obrelia_eventstore_grpc_NodeInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_obrelia_eventstore_grpc_NodeInfo_descriptor,
        new java.lang.String[] { "HostName", "GrpcPort", "HttpPort", "Version", });
    internal_static_io_obrelia_eventstore_grpc_RetrieveClusterInfoRequest_descriptor =
      getDescriptor().getMessageTypes().get(5);
    // The name array is empty, so this table exposes no field accessors.
    internal_static_io_obrelia_eventstore_grpc_RetrieveClusterInfoRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_obrelia_eventstore_grpc_RetrieveClusterInfoRequest_descriptor,
        new java.lang.String[] { });
    internal_static_io_obrelia_eventstore_grpc_Confirmation_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_io_obrelia_eventstore_grpc_Confirmation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_obrelia_eventstore_grpc_Confirmation_descriptor,
        new java.lang.String[] { "Success", });
    // Three names here; the third, AllowSnapshots, is the last field of this request type.
    internal_static_io_obrelia_eventstore_grpc_GetAggregateEventsRequest_descriptor =
      getDescriptor().getMessageTypes().get(7);
    internal_static_io_obrelia_eventstore_grpc_GetAggregateEventsRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_obrelia_eventstore_grpc_GetAggregateEventsRequest_descriptor,
        new java.lang.String[] { "AggregateId", "InitialSequence", "AllowSnapshots", });
    internal_static_io_obrelia_eventstore_grpc_GetEventsRequest_descriptor =
      getDescriptor().getMessageTypes().get(8);
    internal_static_io_obrelia_eventstore_grpc_GetEventsRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_obrelia_eventstore_grpc_GetEventsRequest_descriptor,
        new java.lang.String[] { "TrackingToken", "NumberOfPermits", });
    // Runs only after every table is set, so every member of this class is ready whichever class
    // triggers initialization.
    io.obrelia.eventstore.Messages.getDescriptor();
  }
}
